/*
 * Binds tree rows whose Long node ids double as indexes into parallel lists of display text,
 * external ids, checkbox visibility flags and status values. The constructor supplies text and
 * ids, init and initStatus optionally add visibility flags and status lookup, and SetSelected
 * finds the node whose external id equals sharedRespository.FieldId, records it in lastSelectedId
 * and expands its ancestors. updateView then fills each row from these lists and, when type is 0,
 * highlights the row matching lastSelectedId. Tapping a leaf row clicks its checkbox, which stores
 * the view in sharedRespository.view and cancels the dialog, while rows with children use the base
 * class handling.
 */
package pl.polidea.treeview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.StatusRepository;
import com.valtarex.people.R;
import com.valtarex.sync.TypeStatus;
import com.valtarex.sync.sharedRespository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/**
 * Example of tree view adapter.
 */
public class SimpleStandardAdapter extends AbstractTreeViewAdapter<Long> {

    
    /**
     * The four lists are read at the index given by the node id's int value, so each must have an
     * entry for every node id the tree shows.
     */
    ArrayList<Boolean> ListShow;
    ArrayList<Integer> ListStatus;
    ArrayList<String> ListData;
    ArrayList<String> ListIds;
    StatusRepository statusRepo;
    AlertDialog pwDialog;
    TreeStateManager<Long> treeStateManager;

    /**
     * Stays -1 until initStatus or SetSelected sets it to 0, and only 0 turns on the selected-row
     * colouring in updateView.
     */
    int type = -1;
    /**
     * Holds an external id from ListIds, compared against each row's node.id to pick the
     * highlighted row.
     */
    public String lastSelectedId = "";
    int ColorRed, ColorGreen, ColorBlack, ColorWhite, ColorTransparent;
    Drawable bgSelected;
    DatabaseHelper dbHelper;

    /**
     * The caller's set, kept by reference, so changes made through changeSelected are visible to
     * the caller; adding an id twice leaves one entry.
     */
    private final Set<Long> selected;

    private void changeSelected(boolean isChecked, Long id) {
        if (isChecked) {
            selected.add(id);
        } else {
            selected.remove(id);
        }
    }

    private final CompoundButton.OnCheckedChangeListener onCheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        }
    };

    /**
     * The lists are stored as given, not copied, and the tree state manager is kept besides being
     * passed to the base class because FindTreeNodeId and SetSelected walk and expand it.
     */
    public SimpleStandardAdapter(final Activity activity,
                                 final AlertDialog pwDialog,
                                 final Set<Long> selectedIds,
                                 final TreeStateManager<Long> treeStateManager1,
                                 final int numberOfLevels,
                                 ArrayList<String> ListIds1, ArrayList<String> ListData1){
        super(activity, treeStateManager1, numberOfLevels);

        selected = selectedIds;
        ListData = ListData1;
        ListIds = ListIds1;
        this.pwDialog = pwDialog;
        this.treeStateManager = treeStateManager1;
    }



    public void init(ArrayList<Boolean> ListShow1) {
        ListShow = ListShow1;
    }

    /**
     * Must run before rows are bound whenever a status list is given, since updateView then
     * queries statusRepo and uses these colours.
     */
    public void initStatus(Context context, ArrayList<Integer> ListStatus1) {
        type = 0;
        ListStatus = ListStatus1;
        dbHelper = new DatabaseHelper(context);
        statusRepo = new StatusRepository(dbHelper);
        ColorRed = context.getResources().getColor(R.color.error_stroke_color);
        ColorBlack = context.getResources().getColor(R.color.black);
        ColorWhite = context.getResources().getColor(R.color.white);
        ColorGreen = context.getResources().getColor(R.color.greenyellow);
        ColorTransparent = context.getResources().getColor(R.color.float_transparent);
        bgSelected = context.getResources().getDrawable(R.drawable.tab_selected);
    }

    private String getDescription(final long id) {
        final Object[] path = getManager().getHierarchyDescription(id);
        // For example, node 5 yields "Node 5" followed by the bracketed list of its hierarchy
        // description.
        return "Node " + id + Arrays.asList(path);
    }

    @Override
    public View getNewChildView(final TreeNodeInfo<Long> treeNodeInfo) {
        final LinearLayout viewLayout = (LinearLayout) getActivity()
                .getLayoutInflater().inflate(R.layout.tree_view_item, null);
        // New rows go through the same binding as recycled ones, so all per-row state is set in
        // updateView.
        return updateView(viewLayout, treeNodeInfo);
    }



    @Override
    public LinearLayout updateView(final View view,
                                   final TreeNodeInfo<Long> treeNodeInfo) {
        final LinearLayout viewLayout = (LinearLayout) view;
        final TextView descriptionView = (TextView) viewLayout
                .findViewById(R.id.tree_view_item_description);
        final TextView levelView = (TextView) viewLayout
                .findViewById(R.id.tree_view_item_level);
        final TextView statusView = (TextView) viewLayout
                .findViewById(R.id.tree_view_item_status);
        final CheckBox box = (CheckBox) viewLayout.findViewById(R.id.tree_view_item_checkbox);
        // A node id of 3 reads ListData.get(3), and ListIds and ListShow are read at the same
        // index.
        descriptionView.setText(ListData.get(Integer.valueOf(treeNodeInfo.getId().intValue())));
        levelView.setText("");

        NodeInfo node = new NodeInfo();
        node.id = ListIds.get(Integer.valueOf(treeNodeInfo.getId().intValue()));
        node.name = ListData.get(Integer.valueOf(treeNodeInfo.getId().intValue()));
        // The tag lets whoever later reads sharedRespository.view recover the row's external id
        // and name.
        box.setTag(node);

        // A false flag makes the box INVISIBLE, so it keeps its space and the row layout stays
        // aligned.
        if (ListShow != null)
            box.setVisibility(ListShow.get(Integer.valueOf(treeNodeInfo.getId().intValue())) ? View.VISIBLE : View.INVISIBLE);
        else
            box.setVisibility(View.VISIBLE);
        // Recycled views may still be checked from an earlier row, so the state is cleared here
        // and set again only for the selected row.
        box.setChecked(false);
        box.setOnCheckedChangeListener(onCheckedChange);
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown is false for an invisible checkbox, so clicks on hidden boxes are
                // ignored.
                if (box.isShown()) {
                    sharedRespository.view = v;
                    if (SimpleStandardAdapter.this.pwDialog != null)
                    SimpleStandardAdapter.this.pwDialog.cancel();
                }
            }

        });
        if (ListStatus != null) {
            // The status number is looked up as text under the "Project" category, e.g. value 2
            // queries "2".
            TypeStatus statusTemp = statusRepo.getStatusByValue("Project", String.valueOf(ListStatus.get(Integer.valueOf(treeNodeInfo.getId().intValue()))));;
            if (statusTemp != null) {
                statusView.setText("( " + statusTemp.Name + " )");
                // "Active" shows green, "Closed" red, any other name white.
                if (statusTemp.Name.equals("Active"))
                    statusView.setTextColor(ColorGreen);
                else if (statusTemp.Name.equals("Closed"))
                    statusView.setTextColor(ColorRed);
                else statusView.setTextColor(ColorWhite);
            } else {
                statusView.setText("");
            }
            statusView.setVisibility(View.VISIBLE);
        }else
        {
           // GONE, unlike INVISIBLE, removes the status column's space entirely when no statuses
           // were supplied.
           statusView.setVisibility(View.GONE);
        }
        if (type == 0) {
            if (lastSelectedId.equals(node.id)) {
                descriptionView.setTextColor(ColorBlack);
                viewLayout.setBackground(bgSelected);
                box.setChecked(true);
            } else {
                descriptionView.setTextColor(ColorWhite);
                viewLayout.setBackgroundColor(ColorTransparent);
            }
        }

        return viewLayout;
    }

    @Override
    public void handleItemClick(final View view, final Object id) {
        final Long longId = (Long) id;
        final TreeNodeInfo<Long> info = getManager().getNodeInfo(longId);
        // Leaves are routed through the checkbox click so a row tap follows the same path as
        // tapping the box, including the isShown check.
        if (info.isWithChildren()) {
            super.handleItemClick(view, id);
        } else {
            ViewGroup vg = (ViewGroup) view;
            final CheckBox cb = (CheckBox) vg.findViewById(R.id.tree_view_item_checkbox);
            cb.performClick();
        }
    }

    @Override
    public long getItemId(final int position) {
        return getTreeId(position);
    }

    /**
     * Depth-first search over the children of nodeId, which SetSelected starts from null. The
     * return exits only the current level, so callers keep scanning their siblings and a later
     * match overwrites TreeNodeId.
     */
    public void FindTreeNodeId(String fieldId, Long nodeId) {

        Set<Long> nodes = treeStateManager.getChildren(nodeId);

        for(Long id : nodes) {
            if (ListIds.get(Integer.valueOf(id.intValue())).equals(fieldId)) {
                sharedRespository.TreeNodeId = id;
                return;
            }
            FindTreeNodeId(fieldId, id);
        }
    }

    public void SetSelected(Context context) {
        try {
            type = 0;

            ColorRed = context.getResources().getColor(R.color.error_stroke_color);
            ColorBlack = context.getResources().getColor(R.color.black);
            ColorWhite = context.getResources().getColor(R.color.white);
            ColorGreen = context.getResources().getColor(R.color.greenyellow);
            ColorTransparent = context.getResources().getColor(R.color.float_transparent);
            bgSelected = context.getResources().getDrawable(R.drawable.tab_selected);
            // Cleared first so that a non-null value after the search means a match was found.
            sharedRespository.TreeNodeId = null;
            if (sharedRespository.FieldId != null) {
                FindTreeNodeId(sharedRespository.FieldId.toString(), null);
                if (sharedRespository.TreeNodeId != null) {
                    lastSelectedId = sharedRespository.FieldId.toString();
                    // Opens every ancestor so the matched row is visible in the list.
                    treeStateManager.expandEverythingAbove(sharedRespository.TreeNodeId);
                }
            }
        } catch (Exception ex)
        {

        }
    }

    /**
     * Row tag pairing a node's external id with its display name.
     */
    public class NodeInfo {
        public String id;
        public String name;
    }
}
