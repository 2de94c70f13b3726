/*
 * Pairs a pooled value with the wall-clock time of its creation so its age can be checked.
 */
package com.mivalor.http.pool;

final class PooledObject {

    final Object object;
    private final long createdAt;

    PooledObject(Object object) {
        this.createdAt = System.currentTimeMillis();
        this.object = object;
    }

    public final long getAge() {
        // Milliseconds since construction, e.g. created at 1000 and read at 1500 gives 500.
        return System.currentTimeMillis() - createdAt;
    }
}
