/*
 * Routes list item clicks to the tree adapter and keeps the collapsible setting in step with it.
 * Each constructor installs an item-click listener that maps a list position to an adapter index
 * and passes that row's node id to handleItemClick. The collapsible flag is stored here and pushed
 * into the adapter whenever either one is set, so setCollapsible and setAdapter may be called in
 * any order.
 */
package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView showing a tree through an AbstractTreeViewAdapter. Item clicks go to the adapter's
 * handleItemClick with the clicked node's id.
 */
public class TreeViewList extends ListView {

    private AbstractTreeViewAdapter<?> treeAdapter;
    private boolean collapsible = true;

    public TreeViewList(final Context context) {
        super(context);
        init();
    }

    public TreeViewList(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TreeViewList(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                                    final int position, final long id) {
                // Header rows shift positions: with one header, position 3 is adapter index 2.
                // Headers give a negative index and footers one at or past the count, and both are
                // ignored.
                final int index = position - getHeaderViewsCount();
                if (treeAdapter != null && index >= 0 && index < treeAdapter.getCount()) {
                    treeAdapter.handleItemClick(view, treeAdapter.getTreeId(index));
                }
            }
        });
    }

    /**
     * Only AbstractTreeViewAdapter instances are accepted.
     */
    @Override
    public void setAdapter(final ListAdapter adapter) {
        if (adapter != null && !(adapter instanceof AbstractTreeViewAdapter)) {
            throw new IllegalArgumentException("TreeViewList needs an AbstractTreeViewAdapter");
        }
        // A null adapter clears the reference, so later clicks are dropped.
        treeAdapter = (AbstractTreeViewAdapter<?>) adapter;
        if (treeAdapter != null) {
            treeAdapter.setCollapsible(collapsible);
        }
        super.setAdapter(adapter);
    }

    /**
     * When false, expanded nodes cannot be collapsed by clicking them.
     */
    public void setCollapsible(final boolean collapsible) {
        this.collapsible = collapsible;
        if (treeAdapter != null) {
            treeAdapter.setCollapsible(collapsible);
        }
    }

    public boolean isCollapsible() {
        return collapsible;
    }
}
