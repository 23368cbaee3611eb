/*
 * Keeps the tree as linked Node objects under a hidden root, with a map from id to node for
 * lookup; a null id resolves to that root. A node is visible when every ancestor, root included,
 * is expanded. The visible list is the pre-order walk of expanded subtrees, built on demand and
 * cached. Every mutating method ends in changed(), which drops that cache and then notifies the
 * registered observers, so readers see the new shape. Public methods synchronize on the manager,
 * and observers are called while that lock is held.
 */
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tree state kept in memory. Ids must be unique across the whole tree.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    private static class Node<T> {
        final T id;
        final Node<T> parent;
        /**
         * Parent level plus one, so the root is -1 and top-level nodes are 0.
         */
        final int level;
        final List<Node<T>> children = new ArrayList<Node<T>>();
        boolean expanded;

        Node(final T id, final Node<T> parent, final int level) {
            this.id = id;
            this.parent = parent;
            this.level = level;
        }
    }

    /** The invisible root; it is always expanded so the top level shows. */
    private final Node<T> root = new Node<T>(null, null, -1);
    /**
     * The root is never put in this map; only getNode reaches it, through a null id.
     */
    private final Map<T, Node<T>> nodes = new HashMap<T, Node<T>>();
    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();
    private List<T> visibleCache;

    public InMemoryTreeStateManager() {
        root.expanded = true;
    }

    /**
     * Unknown ids fail with IllegalArgumentException instead of returning null.
     */
    private Node<T> getNode(final T id) {
        if (id == null) {
            return root;
        }
        final Node<T> node = nodes.get(id);
        if (node == null) {
            throw new IllegalArgumentException("No tree node with id " + id);
        }
        return node;
    }

    @Override
    public synchronized void addNode(final T parent, final T id) {
        if (id == null || nodes.containsKey(id)) {
            throw new IllegalArgumentException("Tree node id must be new and not null: " + id);
        }
        final Node<T> parentNode = getNode(parent);
        final Node<T> node = new Node<T>(id, parentNode, parentNode.level + 1);
        // Appending keeps children, and so getChildren and the visible list, in insertion order.
        parentNode.children.add(node);
        nodes.put(id, node);
        changed();
    }

    @Override
    public synchronized Set<T> getChildren(final T id) {
        final Set<T> result = new LinkedHashSet<T>();
        for (final Node<T> child : getNode(id).children) {
            result.add(child.id);
        }
        return result;
    }

    @Override
    public synchronized T getParent(final T id) {
        return getNode(id).parent.id;
    }

    private boolean isVisible(final Node<T> node) {
        for (Node<T> p = node.parent; p != null; p = p.parent) {
            if (!p.expanded) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized TreeNodeInfo<T> getNodeInfo(final T id) {
        final Node<T> node = getNode(id);
        return new TreeNodeInfo<T>(id, node.level, !node.children.isEmpty(), isVisible(node),
                node.expanded);
    }

    @Override
    public synchronized Object[] getHierarchyDescription(final T id) {
        final LinkedList<Object> path = new LinkedList<Object>();
        // For c under b under a, the loop collects a, b, c; the root is excluded, so a null id
        // gives an empty array.
        for (Node<T> n = getNode(id); n != root; n = n.parent) {
            path.addFirst(n.id);
        }
        return path.toArray();
    }

    @Override
    public synchronized void expandDirectChildren(final T id) {
        getNode(id).expanded = true;
        changed();
    }

    @Override
    public synchronized void expandEverythingBelow(final T id) {
        setExpandedRecursively(getNode(id), true);
        changed();
    }

    @Override
    public synchronized void expandEverythingAbove(final T id) {
        for (Node<T> p = getNode(id).parent; p != null; p = p.parent) {
            p.expanded = true;
        }
        changed();
    }

    @Override
    public synchronized void collapseChildren(final T id) {
        setExpandedRecursively(getNode(id), false);
        // Given a null id, the recursion also collapses the root, which must stay expanded or
        // nothing would show.
        root.expanded = true;
        changed();
    }

    private void setExpandedRecursively(final Node<T> node, final boolean expanded) {
        node.expanded = expanded;
        for (final Node<T> child : node.children) {
            setExpandedRecursively(child, expanded);
        }
    }

    @Override
    public synchronized List<T> getVisibleList() {
        if (visibleCache == null) {
            final List<T> list = new ArrayList<T>();
            addVisible(root, list);
            visibleCache = Collections.unmodifiableList(list);
        }
        return visibleCache;
    }

    /**
     * With a expanded holding b and c, and b expanded holding d, the walk yields a, b, d, c; a
     * collapsed node adds itself but none of its descendants.
     */
    private void addVisible(final Node<T> node, final List<T> list) {
        if (!node.expanded) {
            return;
        }
        for (final Node<T> child : node.children) {
            list.add(child.id);
            addVisible(child, list);
        }
    }

    @Override
    public synchronized int getVisibleCount() {
        return getVisibleList().size();
    }

    @Override
    public synchronized void registerDataSetObserver(final DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public synchronized void unregisterDataSetObserver(final DataSetObserver observer) {
        observers.remove(observer);
    }

    private void changed() {
        visibleCache = null;
        // Iterating a copy lets an observer register or unregister during its callback without
        // breaking the loop.
        for (final DataSetObserver observer : new ArrayList<DataSetObserver>(observers)) {
            observer.onChanged();
        }
    }

    @Override
    public synchronized String toString() {
        // May build and cache the visible list as a side effect.
        return "InMemoryTreeStateManager[nodes=" + nodes.size() + ", visible="
                + getVisibleCount() + "]";
    }
}
