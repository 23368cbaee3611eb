/*
 * Builds rows of a project tree whose Long node ids index the parallel ListIds, ListData and
 * optional ListStatus and ListShow lists. updateView sets each row's text, an optional checkbox
 * and a colored status label looked up in the status repository. It also highlights the row whose
 * id matches lastSelectedId. A leaf tap is turned into a checkbox click, which stores the view in
 * sharedRespository and reports the node's string id to the click listener with code 6; taps on
 * nodes with children go to the base adapter. SetSelected reads sharedRespository.FieldId,
 * searches the tree for the matching node, records it as lastSelectedId and asks the manager to
 * expand everything above it.
 */
package pl.polidea.treeview;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.StatusRepository;
import com.valtarex.people.R;
import com.valtarex.sync.TypeStatus;
import com.valtarex.sync.sharedRespository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class ProjectTreeAdapter extends AbstractTreeViewAdapter<Long> {

    /**
     * Node ids owned by the caller and changed in place by changeSelected.
     */
    private final Set<Long> selected;

    public ProjectTreeAdapter(final Context context,
                              final Set<Long> selected,
                              TreeStateManager<Long> treeStateManager,
                              final int numberOfLevels,
                              ArrayList<String> Ids,
                              ArrayList<String> ListData,
                              ArrayList<Integer> ListStatus,
                              OnHandleClickListener clickListener
    ) {
        super((Activity) context, treeStateManager, numberOfLevels);
        this.context = context;
        this.selected = selected;
        this.ListIds = Ids;
        this.ListData = ListData;
        this.ListStatus = ListStatus;
        this.mClickListener = clickListener;
        this.treeStateManager = treeStateManager;
        dbHelper = new DatabaseHelper(context);
        statusRepo = new StatusRepository(dbHelper);
        ColorRed = context.getResources().getColor(R.color.error_stroke_color);
        ColorBlack = context.getResources().getColor(R.color.black);
        ColorWhite = context.getResources().getColor(R.color.white);
        ColorGreen = context.getResources().getColor(R.color.greenyellow);
        ColorTransparent = context.getResources().getColor(R.color.float_transparent);
        bgSelected = context.getResources().getDrawable(R.drawable.tab_selected);

    }

    Context context;
    ArrayList<String> ListIds;
    ArrayList<String> ListData;
    ArrayList<Integer> ListStatus;
    TreeStateManager<Long> treeStateManager;
    DatabaseHelper dbHelper;
    StatusRepository statusRepo;
    public String lastSelectedId = "";
    int ColorRed;
    int ColorBlack;
    int ColorWhite;
    int ColorGreen;
    int ColorTransparent;
    Drawable bgSelected;
    ArrayList<Boolean> ListShow;
    OnHandleClickListener mClickListener;

    /**
     * Because selected is a Set, adding an id already present or removing one that is absent
     * leaves it unchanged.
     */
    private void changeSelected(boolean flag, Long id) {
        if (flag) {
            selected.add(id);
        } else {
            selected.remove(id);
        }
    }

    /**
     * Only the value 0 enables the last-selected highlight in updateView; SetSelected sets it back
     * to 0.
     */
    int type = 0;

    public LinearLayout updateView(final View view,
                                   final TreeNodeInfo<Long> treeNodeInfo) {
        final LinearLayout viewLayout = (LinearLayout) view;
        final TextView description = (TextView) viewLayout
                .findViewById(R.id.tree_view_item_description);
        final TextView level = (TextView) viewLayout
                .findViewById(R.id.tree_view_item_level);

        final TextView lblStatus = (TextView) viewLayout
                .findViewById(R.id.tree_view_item_status);
        final CheckBox checkBox = (CheckBox) viewLayout
                .findViewById(R.id.tree_view_item_checkbox);
        // The node id is the data index, so the row text, the NodeInfo id and the name all come
        // from the same position.
        description.setText(ListData.get(Integer.valueOf(treeNodeInfo.getId().intValue())));
        level.setText("");
        ProjectTreeAdapter.NodeInfo info = new ProjectTreeAdapter.NodeInfo();
        info.id = ListIds.get(Integer.valueOf(treeNodeInfo.getId().intValue()));
        info.name = ListData.get(Integer.valueOf(treeNodeInfo.getId().intValue()));

        checkBox.setTag(info);
        // When ListShow is set, each node's flag shows its checkbox or makes it INVISIBLE, which
        // keeps its space; without ListShow every checkbox is shown.
        if (ListShow != null) {
            checkBox.setVisibility(ListShow.get(Integer
                    .valueOf(treeNodeInfo.getId().intValue())) ? View.VISIBLE : View.INVISIBLE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
        }
        // The checkbox is reset to unchecked on every bind, and only the highlight branch below
        // ticks the row matching lastSelectedId, so tick state is not kept across rebinds.
        checkBox.setChecked(false);
        checkBox.setOnCheckedChangeListener(onCheckedChange);

        // Reports only clicks on a shown checkbox: the clicked view goes to sharedRespository.view
        // and the row's string id goes to the listener with code 6. isShown is false for an
        // INVISIBLE box, so a leaf tap that calls performClick on a hidden box reports nothing.
        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkBox.isShown()) {
                    sharedRespository.view = v;
                    List<String> names = new ArrayList<String>();
                    names.add(ListIds.get(Integer
                            .valueOf(treeNodeInfo.getId().intValue())));
                    mClickListener.handleItem(6, names);
                }
            }
        });
        if (ListStatus != null) {
            // The status is looked up by type "Project" and the numeric value as text. With no
            // match, the label stays visible but its text is cleared.
            TypeStatus status = statusRepo.getStatusByValue("Project", String.valueOf(ListStatus.get(Integer
                    .valueOf(treeNodeInfo.getId().intValue()))));
            if (status != null) {
                lblStatus.setText("( " + status.Name + " )");
                // "Active" is shown green, "Closed" red, and any other status name white.
                if (status.Name.equals("Active")) {
                    lblStatus.setTextColor(ColorGreen);
                } else if (status.Name.equals("Closed")) {
                    lblStatus.setTextColor(ColorRed);
                } else {
                    lblStatus.setTextColor(ColorWhite);
                }
            } else {
                lblStatus.setText("");
            }
            lblStatus.setVisibility(View.VISIBLE);
        } else {
            lblStatus.setVisibility(View.GONE);
        }
        // With type 0, the row matching lastSelectedId gets black text on the selected background
        // and a ticked box, while every other row gets white text on a transparent background. For
        // other type values the text color and background are left as they are.
        if (type == 0) {
            if (lastSelectedId.equals(info.id)) {
                description.setTextColor(ColorBlack);
                viewLayout.setBackground(bgSelected);

                checkBox.setChecked(true);
            } else {

                description.setTextColor(ColorWhite);
                viewLayout.setBackgroundColor(ColorTransparent);

            }
        }

        return viewLayout;
    }

    @Override
    public View getNewChildView(final TreeNodeInfo<Long> treeNodeInfo) {
        final LinearLayout viewLayout = (LinearLayout) getActivity()
                .getLayoutInflater().inflate(R.layout.tree_view_item, null);
        return updateView(viewLayout, treeNodeInfo);
    }

    /**
     * Nodes with children go to the base adapter. A leaf tap finds the row's checkbox and clicks
     * it, so leaf taps run the same handler as taps on the checkbox itself.
     */
    public void handleItemClick(View view, Object id) {
        final Long idLong = (Long) id;
        final TreeStateManager<Long> manager = (TreeStateManager<Long>) getManager();
        if (manager.getNodeInfo(idLong).isWithChildren()) {
            super.handleItemClick(view, id);
        } else {
            ViewGroup viewLayout = (ViewGroup) view;
            final CheckBox ch = (CheckBox) viewLayout
                    .findViewById(R.id.tree_view_item_checkbox);

            ch.performClick();
        }
    }

    @Override
    public long getItemId(int position) {
        return getTreeId(position);
    }

    private String getDescription(long id) {
        final Object[] ancestors = getManager().getHierarchyDescription(id);
        return "Node " + id + Arrays.asList(ancestors);
    }

    public class NodeInfo {
        public String id;

        public String name;
    }

    private final CompoundButton.OnCheckedChangeListener onCheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView,
                                     final boolean isChecked) {

        }
    };

    // Searches the subtree below parentid for the node with the given id and stores it in sharedRespository
    public void FindTreeNodeId(final String fieldId, final Long parentid) {

        // Depth-first search. A matching child stores its id and ends the current call, but a
        // match found in a deeper call does not stop the loop in its caller, so later subtrees are
        // still searched and a later match overwrites TreeNodeId.
        for (final Long id : treeStateManager.getChildren(parentid)) {
            if (ListIds.get(id.intValue()).equals(fieldId)) {
                sharedRespository.TreeNodeId = id.longValue();
                return;
            }
            FindTreeNodeId(fieldId, id);
        }
    }

    /**
     * Re-resolves colors from the given context and clears TreeNodeId, then searches from parent
     * null for the node whose ListIds entry equals FieldId's text. Only when a node is found does
     * it become lastSelectedId and have the nodes above it expanded. Any exception is swallowed,
     * leaving whatever fields were set before it.
     */
    public void SetSelected(Context context) {
        try {
            type = 0;
            ColorRed = context.getResources().getColor(R.color.error_stroke_color);
            ColorBlack = context.getResources().getColor(R.color.black);
            ColorWhite = context.getResources().getColor(R.color.white);
            ColorGreen = context.getResources().getColor(R.color.greenyellow);
            ColorTransparent = context.getResources().getColor(R.color.float_transparent);
            bgSelected = context.getResources().getDrawable(R.drawable.tab_selected);

            sharedRespository.TreeNodeId = null;

            if (sharedRespository.FieldId != null) {
                FindTreeNodeId(sharedRespository.FieldId.toString(), null);
                if (sharedRespository.TreeNodeId != null) {
                    lastSelectedId = sharedRespository.FieldId.toString();
                    treeStateManager.expandEverythingAbove(sharedRespository.TreeNodeId);
                }
            }
        } catch (Exception ex) {
        }
    }
}
