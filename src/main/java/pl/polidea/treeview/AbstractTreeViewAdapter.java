package pl.polidea.treeview;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * List adapter over the visible nodes of a tree. Each row wraps the subclass's view in a
 * layout that indents it by the node's level and shows an expand/collapse marker for nodes
 * with children. Clicking a row with children expands or collapses it (handleItemClick).
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {

    private static final int INDENT_DP = 20;
    private static final int MARKER_DP = 24;

    private final Activity activity;
    private final TreeStateManager<T> treeStateManager;
    private final int numberOfLevels;
    private boolean collapsible = true;

    private final DataSetObserver managerObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public AbstractTreeViewAdapter(final Activity activity,
                                   final TreeStateManager<T> treeStateManager,
                                   final int numberOfLevels) {
        this.activity = activity;
        this.treeStateManager = treeStateManager;
        this.numberOfLevels = numberOfLevels;
        treeStateManager.registerDataSetObserver(managerObserver);
    }

    /**
     * Creates and binds the content view of a row.
     */
    public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

    /**
     * Binds a recycled content view (one made by getNewChildView) to another node.
     */
    public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

    public Activity getActivity() {
        return activity;
    }

    public TreeStateManager<T> getManager() {
        return treeStateManager;
    }

    public int getNumberOfLevels() {
        return numberOfLevels;
    }

    /**
     * When false, expanded nodes can no longer be collapsed by clicks.
     */
    public void setCollapsible(final boolean collapsible) {
        this.collapsible = collapsible;
        notifyDataSetChanged();
    }

    public boolean isCollapsible() {
        return collapsible;
    }

    public T getTreeId(final int position) {
        return treeStateManager.getVisibleList().get(position);
    }

    @Override
    public int getCount() {
        return treeStateManager.getVisibleCount();
    }

    @Override
    public Object getItem(final int position) {
        return getTreeId(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    /**
     * Called with the clicked row and its node id. A node with children is expanded, or
     * collapsed when it is expanded and the tree is collapsible.
     */
    public void handleItemClick(final View view, final Object id) {
        @SuppressWarnings("unchecked")
        final T treeId = (T) id;
        toggle(treeId);
    }

    private void toggle(final T id) {
        final TreeNodeInfo<T> info = treeStateManager.getNodeInfo(id);
        if (!info.isWithChildren()) {
            return;
        }
        if (!info.isExpanded()) {
            treeStateManager.expandDirectChildren(id);
        } else if (collapsible) {
            treeStateManager.collapseChildren(id);
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final TreeNodeInfo<T> info = treeStateManager.getNodeInfo(getTreeId(position));
        final RowLayout row;
        if (convertView instanceof RowLayout) {
            row = (RowLayout) convertView;
            final View content = updateView(row.content, info);
            if (content != row.content) {
                row.setContent(content);
            }
        } else {
            row = new RowLayout(activity);
            row.setContent(getNewChildView(info));
        }
        bindRow(row, info);
        return row;
    }

    private void bindRow(final RowLayout row, final TreeNodeInfo<T> info) {
        final float density = activity.getResources().getDisplayMetrics().density;
        row.setPadding((int) (Math.max(0, info.getLevel()) * INDENT_DP * density), 0, 0, 0);
        if (info.isWithChildren() && (collapsible || !info.isExpanded())) {
            row.marker.setText(info.isExpanded() ? "\u25BE" : "\u25B8");
            row.marker.setVisibility(View.VISIBLE);
            row.marker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    toggle(info.getId());
                }
            });
        } else {
            row.marker.setOnClickListener(null);
            row.marker.setClickable(false);
            row.marker.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Row wrapper: expand marker followed by the subclass's content view. Descendant focus is
     * blocked so rows holding check boxes still get list item clicks.
     */
    private static class RowLayout extends LinearLayout {
        final TextView marker;
        View content;

        RowLayout(final Activity activity) {
            super(activity);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            final float density = activity.getResources().getDisplayMetrics().density;
            marker = new TextView(activity);
            marker.setGravity(Gravity.CENTER);
            marker.setTextSize(18);
            marker.setTextColor(Color.GRAY);
            addView(marker, new LayoutParams((int) (MARKER_DP * density),
                    LayoutParams.MATCH_PARENT));
        }

        void setContent(final View view) {
            if (content != null) {
                removeView(content);
            }
            content = view;
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
