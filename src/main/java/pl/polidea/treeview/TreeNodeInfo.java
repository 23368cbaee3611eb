/*
 * Immutable copy of one node's state, taken when it is requested; later expansions or additions in
 * the manager do not update it, so a fresh one is needed after each change.
 */
package pl.polidea.treeview;

/**
 * Snapshot of one node's state, handed to the adapters when a row is bound.
 */
public class TreeNodeInfo<T> {

    private final T id;
    private final int level;
    /**
     * Whether the node had at least one child when captured; the adapter uses it to decide on the
     * expand marker.
     */
    private final boolean withChildren;
    private final boolean visible;
    private final boolean expanded;

    public TreeNodeInfo(final T id, final int level, final boolean withChildren,
                        final boolean visible, final boolean expanded) {
        this.id = id;
        this.level = level;
        this.withChildren = withChildren;
        this.visible = visible;
        this.expanded = expanded;
    }

    public T getId() {
        return id;
    }

    /**
     * Depth in the tree: 0 for a top-level node.
     */
    public int getLevel() {
        return level;
    }

    public boolean isWithChildren() {
        return withChildren;
    }

    public boolean isVisible() {
        // True when every ancestor was expanded at the moment this snapshot was made.
        return visible;
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public String toString() {
        return "TreeNodeInfo[id=" + id + ", level=" + level + ", withChildren=" + withChildren
                + ", visible=" + visible + ", expanded=" + expanded + "]";
    }
}
