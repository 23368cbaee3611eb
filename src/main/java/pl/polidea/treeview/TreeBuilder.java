package pl.polidea.treeview;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a TreeStateManager from nodes listed in depth-first pre-order, each with its level.
 * A node becomes a child of the nearest earlier node with a lower level, or a top-level node
 * when there is none.
 */
public class TreeBuilder<T> {

    private final TreeStateManager<T> manager;
    /** The path to the last added node: its ids and their given levels. */
    private final List<T> pathIds = new ArrayList<T>();
    private final List<Integer> pathLevels = new ArrayList<Integer>();

    public TreeBuilder(final TreeStateManager<T> manager) {
        this.manager = manager;
    }

    public synchronized void sequentiallyAddNextNode(final T id, final int level) {
        while (!pathLevels.isEmpty() && pathLevels.get(pathLevels.size() - 1) >= level) {
            pathLevels.remove(pathLevels.size() - 1);
            pathIds.remove(pathIds.size() - 1);
        }
        final T parent = pathIds.isEmpty() ? null : pathIds.get(pathIds.size() - 1);
        manager.addNode(parent, id);
        pathIds.add(id);
        pathLevels.add(level);
    }
}
