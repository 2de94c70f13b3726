/*
 * Named tree node with a parent link; subclasses build Raster children, and propagate passes a
 * folder id upward toward the root.
 */
package com.mivalor.areafiltering;

public abstract class Node {
    private Node parent;
    private final String name;

    protected Node(String name, Node parent) {
        this.name = name;
        this.parent = parent;
    }

    public final Node getParent() {
        return this.parent;
    }

    public final String getName() {
        return this.name;
    }

    public abstract Raster createChild(Bounds aExtent, int dx, int dy, String parentId);

    /**
     * By default each node only forwards to its parent, so the call stops silently at the root,
     * whose parent is null.
     */
    public void propagate(String folderId) {
        if (this.parent != null) {
            this.parent.propagate(folderId);
        }

    }
}
