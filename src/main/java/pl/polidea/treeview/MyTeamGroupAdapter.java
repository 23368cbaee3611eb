/*
 * Builds the rows of a tree list of team members. Each row's Long node id is used directly as an
 * index into the parallel ListData and ListIds lists. updateView fills a row from the member
 * record: name and id, title and category, a productivity color on the online button, the task,
 * and, for present members, the location with hours and minutes split from an "hh:mm" duration.
 * Ticking a row's check label updates the shared selected list for that node and, through
 * ChangeState, for every descendant. It then expands or collapses the subtree, refreshes the list
 * and reports the id to the click listener with code 1 or 0. Tapping a row opens a full-screen
 * dialog of the member's stored movements, but only for members who are present.
 */
package pl.polidea.treeview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtarex.adapters.MyTeamDetailAdapter;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.Utils;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.MyTeamRepository;
import com.valtarex.people.R;
import com.valtarex.sync.MyTeamResponse;
import com.valtarex.views.CustomLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tree ids double as positions in ListData and ListIds, so both lists must hold an entry at every
 * id the tree state manager hands out.
 */
public class MyTeamGroupAdapter extends AbstractTreeViewAdapter<Long> {

    /**
     * Ids of ticked members, owned by the caller; this adapter adds and removes entries in place,
     * so the caller's list always reflects the current ticks.
     */
    private final List<String> selected;

    public MyTeamGroupAdapter(final Context context,
                              final List<String> selected,
                              TreeStateManager<Long> treeStateManager,
                              final int numberOfLevels,
                              ArrayList<String> ListId,
                              ArrayList<MyTeamResponse.ResponseMember> ListData,
                              OnHandleClickListener clickListener
    ) {
        // The context is cast to Activity for the base adapter, so passing any other kind of
        // context throws ClassCastException here.
        super((Activity) context, treeStateManager, numberOfLevels);
        this.context = context;
        this.selected = selected;
        this.ListData = ListData;
        this.ListIds = ListId;
        this.treeStateManager = treeStateManager;
        // This adapter opens its own DatabaseHelper, which feeds the movement repository and also
        // supplies the DownloadImages setting read at the end of the constructor.
        dbHelper = new DatabaseHelper(context);
        movementRepo = new MyTeamRepository(dbHelper);
        mClickListener = clickListener;
        // Colors, the selected background and the two check icon strings are resolved once here,
        // so row binding only reads fields.
        ColorRed = context.getResources().getColor(R.color.error_stroke_color);
        ColorBlack = context.getResources().getColor(R.color.black);
        ColorWhite = context.getResources().getColor(R.color.white);
        ColorGreen = context.getResources().getColor(R.color.greenyellow);
        ColorTransparent = context.getResources().getColor(R.color.float_transparent);
        ColorYellow = context.getResources().getColor(R.color.yellow);
        ColorGray = context.getResources().getColor(R.color.gray);
        bgSelected = context.getResources().getDrawable(R.drawable.tab_selected);
        checked = context.getResources().getString(R.string.icon_check_square);
        unchecked = context.getResources().getString(R.string.icon_uncheck_square);
        // Boolean.valueOf gives true only for the text "true", ignoring case; any other stored
        // value, including null, gives false.
        DownloadImages = Boolean.valueOf(this.dbHelper.getValue(DatabaseHelper.SettingKey.DownloadImages));

    }

    boolean DownloadImages;
    Context context;
    ArrayList<String> ListIds;
    ArrayList<MyTeamResponse.ResponseMember> ListData;
    TreeStateManager<Long> treeStateManager;
    MyTeamRepository movementRepo;
    DatabaseHelper dbHelper;
    public String lastSelectedId = "";
    int ColorRed;
    int ColorBlack;
    int ColorWhite;
    int ColorGreen;
    int ColorTransparent;
    int ColorYellow;
    int ColorGray;
    Drawable bgSelected;
    String unchecked;
    String checked;
    OnHandleClickListener mClickListener;

    /**
     * Binds one row from the member record at index treeNodeInfo.getId(), and is used both for
     * freshly inflated rows and for views handed back in. The view must contain every id looked up
     * below.
     */
    public LinearLayout updateView(final View view,
                                   final TreeNodeInfo<Long> treeNodeInfo) {
        final LinearLayout viewLayout = (LinearLayout) view;

        final CustomLabel lblCheck = (CustomLabel) viewLayout
                .findViewById(R.id.lblCheck1);

        final TextView level = (TextView) viewLayout
                .findViewById(R.id.tree_view_item_level);
        TextView lblName = (TextView) viewLayout
                .findViewById(R.id.lblColumn1);
        TextView lblTime = (TextView) viewLayout
                .findViewById(R.id.lblColumn2);

        TextView txtHours = (TextView) viewLayout
                .findViewById(R.id.lblColumn3);
        TextView txtHoursLabel = (TextView) viewLayout
                .findViewById(R.id.lblColumn4);
        TextView txtMinutes = (TextView) viewLayout
                .findViewById(R.id.lblColumn5);
        TextView txtMinutesLabel = (TextView) viewLayout
                .findViewById(R.id.lblColumn6);


        TextView title = (TextView) view.findViewById(R.id.lblTitle);
        TextView category = (TextView) view.findViewById(R.id.lblCategory);
        TextView lblTask = (TextView) viewLayout
                .findViewById(R.id.lblTask);

        Button btnOnline = (Button) viewLayout.findViewById(R.id.btnOnline);

        LinearLayout layoutLocation = (LinearLayout) viewLayout.findViewById(R.id.layoutLocation);
        LinearLayout layoutStatus = (LinearLayout) viewLayout.findViewById(R.id.layoutStatus);
        LinearLayout layoutAbsentStatus = (LinearLayout) viewLayout.findViewById(R.id.layoutAbsentStatus);
        LinearLayout layoutHours = (LinearLayout) viewLayout.findViewById(R.id.layoutHours);
        LinearLayout layoutMinutes = (LinearLayout) viewLayout.findViewById(R.id.layoutMinutes);
        // Both layouts are made visible first because the non-present branch hides the location
        // layout; without this, a reused view would keep it hidden for a present member.
        layoutLocation.setVisibility(View.VISIBLE);
        layoutStatus.setVisibility(View.VISIBLE);

        // Each field is read by turning the Long node id into an int index; an id beyond the list
        // size throws IndexOutOfBoundsException.
        final String rowid = ListData.get(Integer
                .valueOf(treeNodeInfo.getId().intValue())).ItemRowId.toString();
        final String memberid = ListData.get(Integer
                .valueOf(treeNodeInfo.getId().intValue())).MemberId;
        final String mName = ListData.get(Integer
                .valueOf(treeNodeInfo.getId().intValue())).MemberName;
        String Status = ListData.get(Integer
                .valueOf(treeNodeInfo.getId().intValue())).Status;
        String CurrentLocation = ListData.get(Integer
                .valueOf(treeNodeInfo.getId().intValue())).CurrentLocation;
        String TimeInLocation = ListData.get(Integer
                .valueOf(treeNodeInfo.getId().intValue())).DurationString;
        String ProductivityStatus = ListData.get(Integer
                .valueOf(treeNodeInfo.getId().intValue())).ProductivityStatus;
        String TaskName = ListData.get(Integer
                .valueOf(treeNodeInfo.getId().intValue())).TaskName;
        String TaskId = ListData.get(Integer
                .valueOf(treeNodeInfo.getId().intValue())).TaskID;
        String TaskLocation = ListData.get(Integer
                .valueOf(treeNodeInfo.getId().intValue())).TaskLocation;
        String Category = ListData.get(Integer
                .valueOf(treeNodeInfo.getId().intValue())).CategoryName;
        String TitleName = ListData.get(Integer
                .valueOf(treeNodeInfo.getId().intValue())).TitleName;

        lblName.setText(mName + " ( " + memberid + " )");

        // The literal text "null" is treated like a missing value, so both cases show an empty
        // title; the category below gets the same handling.
        if (TitleName != null) {
            if (TitleName.equals("null")) {
                TitleName = "";
            }
        } else {
            TitleName = "";
        }
        title.setText(TitleName);

        if (Category != null) {
            if (Category.equals("null")) {
                Category = "";
            }
        } else {
            Category = "";
        }


        category.setText(Category);
        level.setText("");

        // The comparison is case-insensitive through toLowerCase. For example, "Idle" gives red,
        // "INACTIVE" gives yellow, "Active" gives green, and any other value such as "away" gives
        // gray.
        if (ProductivityStatus.toLowerCase().equals("idle")) {
            btnOnline.setTextColor(ColorRed);
        } else if (ProductivityStatus.toLowerCase().equals("inactive")) {
            btnOnline.setTextColor(ColorYellow);
        } else if (ProductivityStatus.toLowerCase().equals("active")) {
            btnOnline.setTextColor(ColorGreen);
        } else {
            btnOnline.setTextColor(ColorGray);
        }

        // A task named "Packing" with id "42" shows as "Packing(#42)"; a member with no task shows
        // "Not Allocated".
        if (TaskName == null) {
            TaskName = "Not Allocated";
        } else {
            TaskName = TaskName + "(#" + TaskId + ")";
        }
        lblTask.setText(TaskName);

        // Only the exact, case-sensitive text "Present" shows location and duration; every other
        // status hides them and shows the absent layout instead.
        if (Status.equals("Present")) {
            layoutAbsentStatus.setVisibility(View.GONE);
            lblTime.setText(CurrentLocation);
            // duration is "hh:mm"
            String time[] =TimeInLocation.split(":");

            // Parsing through Integer drops leading zeros. For example, "03:05" shows 3 hours and
            // 5 mins, "00:40" hides the hours part, and "02:00" hides the minutes part.
            if (!time[0].equals("00")) {
                String HoursLabel = String.valueOf(Integer.valueOf(time[0]));
                txtHours.setText(HoursLabel);
                txtHoursLabel.setText("hours");
                layoutHours.setVisibility(View.VISIBLE);
            } else {
                layoutHours.setVisibility(View.GONE);

            }

            if (!time[1].equals("00") ) {
                String MinutesLabel = String.valueOf(Integer.valueOf(time[1]));
                txtMinutes.setText(MinutesLabel);
                txtMinutesLabel.setText("mins");
                layoutMinutes.setVisibility(View.VISIBLE);
            } else {
                layoutMinutes.setVisibility(View.GONE);

            }
        } else {
            layoutLocation.setVisibility(View.GONE);
            layoutAbsentStatus.setVisibility(View.VISIBLE);
            layoutHours.setVisibility(View.GONE);
            layoutMinutes.setVisibility(View.GONE);

        }


        // Pairs the row's list id with the member name; the final copy below is what the click
        // handler captures.
        MyTeamGroupAdapter.NodeInfo info = new MyTeamGroupAdapter.NodeInfo();
        info.id = ListIds.get(Integer.valueOf(treeNodeInfo.getId().intValue()));
        info.name = ListData.get(Integer.valueOf(treeNodeInfo.getId().intValue())).MemberName;
        final MyTeamGroupAdapter.NodeInfo newNode = info;
        // The tick state is taken from the shared selected list on every bind rather than from the
        // view, so it is correct on reused views.
        if (this.selected.contains(info.id)) {
            // check the checkbox
            lblCheck.setText(checked);
            lblCheck.setTag("checked");
            Utils.SpanTextView(lblCheck);
        } else {
            // uncheck the checkbox
            lblCheck.setText(unchecked);
            lblCheck.setTag("unchecked");
            Utils.SpanTextView(lblCheck);
        }

        final CustomLabel checkLabel = lblCheck;

        // The label's tag, not its text, records the current state, and the handler flips it.
        // Unticking removes this id and all descendant ids from selected; ticking adds them. The
        // listener then receives code 0 or 1 with a one-element list holding only this node's id.
        lblCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (checkLabel.getTag().toString().equals("checked")) {
                    changeSelected(false, newNode.id);
                    ChangeState(treeNodeInfo.getId(), false);

                    // Refreshes the list so descendant rows, whose ids ChangeState just changed,
                    // rebind with their new tick state and new expanded or collapsed layout.
                    notifyDataSetChanged();

                    checkLabel.setText(unchecked);
                    checkLabel.setTag("unchecked");
                    Utils.SpanTextView(checkLabel);
                    List<String> names = new ArrayList<String>();
                    names.add(newNode.id);
                    mClickListener.handleItem(0, names);
                } else {
                    changeSelected(true, newNode.id);
                    ChangeState(treeNodeInfo.getId(), true);

                    notifyDataSetChanged();

                    checkLabel.setText(checked);
                    checkLabel.setTag("checked");
                    Utils.SpanTextView(checkLabel);
                    List<String> names = new ArrayList<String>();
                    names.add(newNode.id);
                    mClickListener.handleItem(1, names);
                }
            }
        });
        // Tapping anywhere else on the row opens the movement dialog; showMovement itself does
        // nothing for members who are not "Present".
        viewLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showMovement(Status, memberid, mName, rowid);
            }
        });
        return viewLayout;

    }


    /**
     * Opens the movement dialog for the clicked member, then passes the click to the base adapter
     * only for nodes with children. The id is converted through its text, so a Long id of 3 reads
     * ListData index 3.
     */
    public void handleItemClick(View view, Object id) {
        final Long idLong = (Long) id;
        final TreeStateManager<Long> manager = (TreeStateManager<Long>) getManager();
        showMovement(ListData.get(Integer
                .valueOf(id.toString())).Status, ListData.get(Integer
                .valueOf(id.toString())).MemberId, ListData.get(Integer
                .valueOf(id.toString())).MemberName, ListData.get(Integer
                .valueOf(id.toString())).ItemRowId.toString());
        if (manager.getNodeInfo(idLong).isWithChildren()) {
            super.handleItemClick(view, id);
        }
    }

    /**
     * Inflates the member row layout without a parent and binds it through updateView.
     */
    @Override
    public View getNewChildView(final TreeNodeInfo<Long> treeNodeInfo) {
        final LinearLayout viewLayout = (LinearLayout) getActivity()
                .getLayoutInflater().inflate(R.layout.tree_view_item_my_team, null);
        return updateView(viewLayout, treeNodeInfo);
    }

    /**
     * Reports the base adapter's tree id for the position, so the list's item ids match the node
     * ids used as data indexes.
     */
    @Override
    public long getItemId(int position) {
        return getTreeId(position);
    }

    /**
     * Produces text such as "Node 5" followed by the list form of the ancestor description
     * returned by the tree manager.
     */
    private String getDescription(long id) {
        final Object[] ancestors = getManager().getHierarchyDescription(id);
        return "Node " + id + Arrays.asList(ancestors);
    }

    /**
     * A non-static inner class, so each instance keeps a reference to its adapter.
     */
    public class NodeInfo {
        public String id;
        public String name;
    }

    /**
     * selected is a List, so an id is added only when it is not already present, and remove drops a
     * single occurrence.
     */
    private void changeSelected(boolean flag, String id) {
        if (flag) {
            if (!selected.contains(id)) {
                selected.add(id);
            }
        } else {
            selected.remove(id);
        }
    }


    // Applies the selection state to all descendants and expands or collapses the node
    public void ChangeState(final Long parentid, Boolean status) {

        // Depth-first recursion over every child gives all levels below parentid the new state.
        // parentid itself is not changed here; the click handler updates it separately.
        for (final Long id : treeStateManager.getChildren(parentid)) {

            // A child's node id indexes ListIds to get the string id that selected stores.
            String fieldID = ListIds.get(id.intValue());
            changeSelected(status, fieldID);
            ChangeState(id, status);
        }

        // Runs after the recursion at every level, so the manager is asked to expand or collapse
        // once for each node in the subtree, deepest first.
        if (status)
            treeStateManager.expandEverythingBelow(parentid);
        else
            treeStateManager.collapseChildren(parentid);
    }

    /**
     * Does nothing unless Status is exactly "Present". Otherwise it builds a cancellable dialog
     * with no title, fills in the member's name and id, and loads the movements stored under RowId
     * from the repository into a list backed by MyTeamDetailAdapter. That adapter gets the same
     * click listener.
     */
    public void showMovement(String Status, final String MemberId, final String MemberName, final String RowId){
        if(Status.equals("Present")){
        final  Dialog dialog = new Dialog(context, R.style.TransparentProgressDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.dialog_member_detail_shift, null, true);

            TextView lblMemberName = (TextView) view.findViewById(R.id.lblMemberName);
            TextView lblMemberID = (TextView) view.findViewById(R.id.lblMemberID);
            TextView lblShiftName = (TextView) view.findViewById(R.id.lblShiftName);
            lblMemberName.setText(MemberName);
            lblMemberID.setText(MemberId);
            lblShiftName.setText("Current Shift");

            List<MyTeamResponse.MemberMovement> movements = new ArrayList<MyTeamResponse.MemberMovement>();
            final List<String> ListData = new ArrayList<String>();
            movements.addAll(movementRepo.SelectMovement(RowId));
            ListView lstView = (ListView) view.findViewById(R.id.lstDetail);
            MyTeamDetailAdapter adapter;
            adapter = new MyTeamDetailAdapter(context, movements,mClickListener);
            lstView.setAdapter(adapter);
            dialog.setContentView(view);
        Utils.showFullScreen(dialog);}
    }

    /**
     * Normalizes hours and minutes into "HH:MM" by counting seconds as ticks, so surplus minutes
     * carry into hours. For example, sumtime(1, 75) gives 4500 + 3600 = 8100 ticks, which is 2
     * hours and 900 left over, or 15 minutes, and returns "02:15". The int arguments are
     * multiplied by long constants, so the sum is computed in long.
     */
    public String sumtime(int hr, int min) {
        final long ticksPerSecond = 1;
        final long secondsPerMinute = 60;
        final long ticksPerMinute = ticksPerSecond * secondsPerMinute;

        final long minutesPerHour = 60;
        final long ticksPerHour = ticksPerMinute * minutesPerHour;

        long ticks = 0;

        ticks += 0;
        ticks += min * ticksPerMinute;
        ticks += hr * ticksPerHour;

        long hours = ticks / ticksPerHour;
        ticks = ticks % ticksPerHour;

        long minutes = ticks / ticksPerMinute;
        ticks = ticks % ticksPerMinute;

        long seconds = ticks / ticksPerSecond;

        return format(hours) + ":" + format(minutes);
    }

    /**
     * Pads only values below 10: 7 gives "07" and 12 gives "12".
     */
    String format(long hours) {
        if (hours < 10)
            return "0" + hours;

        return "" + hours;
    }
}
