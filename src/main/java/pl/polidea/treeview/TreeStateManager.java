package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.List;
import java.util.Set;

/**
 * Holds the structure of a tree and which of its nodes are expanded. A null id stands for the
 * invisible root above the top-level nodes. Registered observers are told about every change.
 */
public interface TreeStateManager<T> {

    /**
     * Appends id as the last child of parent (null for a new top-level node). The new node is
     * collapsed and shows whenever its parent is expanded.
     */
    void addNode(T parent, T id);

    /**
     * The direct children of id in insertion order; for null, the top-level nodes.
     */
    Set<T> getChildren(T id);

    /**
     * The parent of id, or null for a top-level node.
     */
    T getParent(T id);

    TreeNodeInfo<T> getNodeInfo(T id);

    /**
     * The ids on the path from the top level down to id, id included.
     */
    Object[] getHierarchyDescription(T id);

    /**
     * Expands id so that its direct children show; their own expansion is left as it was.
     */
    void expandDirectChildren(T id);

    /**
     * Expands id and all its descendants; null expands the whole tree.
     */
    void expandEverythingBelow(T id);

    /**
     * Expands every ancestor of id so that id itself becomes visible.
     */
    void expandEverythingAbove(T id);

    /**
     * Collapses id and all its descendants; null collapses the whole tree down to its top level.
     */
    void collapseChildren(T id);

    /**
     * The visible nodes in display order.
     */
    List<T> getVisibleList();

    int getVisibleCount();

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);
}
