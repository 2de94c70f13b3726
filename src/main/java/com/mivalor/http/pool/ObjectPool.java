/*
 * Bounded pool of objects that subclasses make and dispose of through create and destroy. borrow
 * reuses an idle object if one is young enough, creates a new one while under maxSize, and
 * otherwise waits up to waitMillis for a release. size counts every live object, idle or in use.
 * Callers must hand back the exact reference they borrowed, since release matches by identity.
 */
package com.mivalor.http.pool;

import com.mivalor.log.Log;

import java.util.ArrayList;

public abstract class ObjectPool {

    private static final Log log = Log.forName("com.mivalor.util.db.Pool");

    private final int maxSize;
    private final int maxAge;
    private final long waitMillis;

    private int size = 0;
    private ArrayList idle = new ArrayList();
    private ArrayList inUse = new ArrayList();

    protected ObjectPool(int size, int maxAge, int waitMillis) {
        this.maxSize = size;
        this.maxAge = maxAge;
        this.waitMillis = waitMillis;
    }

    protected abstract Object create();

    public synchronized final Object borrow() {

        final Object takeIdle = takeIdle();
        if(takeIdle != null) return takeIdle;

        if(size >= maxSize) {

            // timeout waiting for connection.
            final long start = System.currentTimeMillis();
            while(System.currentTimeMillis() - start < waitMillis) {
                try {
                    // Waits in slices of waitMillis/3 + 1 so the loop rechecks often; the +1
                    // avoids wait(0), which would block with no timeout. With 20,000 ms each slice
                    // is 6,667 ms, and interrupts are swallowed.
                    wait(waitMillis / 3 + 1);
                } catch (InterruptedException ignore) {
                }

                final Object obj = takeIdle();
                if(obj != null) return obj;
            }

            // last chance: force close the oldest connection still in use if it is well over age.

            log.info("Timeout waiting for connection. High load or problem with connections?");

            // As a last resort, the first entry in inUse is destroyed only if its age exceeds
            // waitMillis + maxAge, for example 1,820,000 ms with the defaults. After that, control
            // falls through to create a replacement.
            if(inUse.size() > 0 && ((PooledObject) inUse.get(0)).getAge() > waitMillis + maxAge) {
                destroy(((PooledObject) inUse.remove(0)).object);
                size--;
                log.warning("Forcing close on old connection.");
            } else {
                log.warning("Could not get a connection.");
                throw new RuntimeException("No available Item in pool");
            }

        }

        final Object newobj = create();
        inUse.add(new PooledObject(newobj));
        size++;
        return newobj;

    }

    /**
     * Takes objects from the end of idle, so the most recently released is reused first. Expired
     * ones are destroyed and uncounted until a fresh one is found or the list is empty, which
     * returns null.
     */
    private Object takeIdle() {

        while(idle.size() > 0) {
            final PooledObject po = (PooledObject)idle.remove(idle.size() - 1);
            if(po.getAge() < maxAge) {
                inUse.add(po);
                return po.object;
            }
            size--;
            destroy(po.object);
        }
        return null;
    }

    protected abstract void destroy(Object o);

    /**
     * An object not found in inUse is ignored silently.
     */
    public synchronized final void release(Object obj) {
        for(int i=0; i<inUse.size(); i++) {
            final PooledObject po = (PooledObject) inUse.get(i);
            if(po.object == obj) {
                inUse.remove(i);
                idle.add(po);

                // Waiters exist only while the pool is full, so it notifies only when idle goes
                // from empty to one.
                if(idle.size() == 1 && size >= maxSize) {
                    notifyAll(); //  Notify that an new object is now available.
                }
                return;
            }
        }
    }

}
