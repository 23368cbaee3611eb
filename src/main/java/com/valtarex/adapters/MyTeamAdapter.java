/*
 * Shows team members from a cursor, one row per member. Each row has name and id, title, category
 * and allocated task, colours the online button by productivity, and shows either location plus
 * time spent or an absent marker. getView builds every row straight from the cursor columns by
 * name, and the shiftName set through ViewType decides whether the location and status sections
 * appear. A check label toggles the member's ItemRowId in the caller's selections list and reports
 * each change to the listener. Tapping a present member opens a full-screen dialog that lists that
 * member's movements through MyTeamDetailAdapter.
 */
package com.valtarex.adapters;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.MyTeamRepository;
import com.valtarex.image.ImageLoader;
import com.valtarex.people.R;
import com.valtarex.sync.MyTeamResponse;
import com.valtarex.views.CustomLabel;

import java.util.ArrayList;
import java.util.List;

public class MyTeamAdapter extends CursorAdapter {

    /**
     * The default equals the value compared in getView, so the location and status sections show
     * until ViewType sets another name.
     */
    String shiftName = "Current Shift";
    Context context;
    List<String> selections;

    DatabaseHelper dbHelper;
    /**
     * Reads a member's movements by ItemRowId for the detail dialog.
     */
    MyTeamRepository movementRepo;

    OnHandleClickListener mClickListener;
    ImageLoader imageLoader;

    LayoutInflater inflater;

    /**
     * Icon strings shown in the check label for selected and unselected members.
     */
    String checked;
    String unchecked;

    int ColorRed;
    int ColorYellow;
    int ColorGreen;
    int ColorGray;

    public MyTeamAdapter(Context context, Cursor cursor, int flags,List<String> selections,OnHandleClickListener clickListener) {
        super(context, cursor, flags);

        this.context = context;
        this.selections = selections;
        this.dbHelper = new DatabaseHelper(context);
        this.movementRepo = new MyTeamRepository(dbHelper);
        this.mClickListener = clickListener;
        this.inflater = LayoutInflater.from(context);

        this.checked = context.getResources().getString(R.string.icon_check_square);
        this.unchecked = context.getResources().getString(R.string.icon_uncheck_square);

        ColorRed = context.getResources().getColor(R.color.error_stroke_color);
        ColorYellow = context.getResources().getColor(R.color.yellow);
        ColorGreen = context.getResources().getColor(R.color.greenyellow);
        ColorGray = context.getResources().getColor(R.color.gray);

    }

    /**
     * Applies only to rows built after the call; rows already on screen keep their layout until
     * the list redraws.
     */
    public void ViewType(String ShiftName) {

        this.shiftName = ShiftName;
    }



    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }


    /**
     * Inflates a new row on each call and reads its data from the cursor, which getItem has moved
     * to this position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = inflater.inflate(R.layout.datarow_member_current_shift, parent, false);

        CustomLabel lblCheck1 = (CustomLabel)rowView.findViewById(R.id.lblCheck1);
        TextView lblColumn1 = (TextView)rowView.findViewById(R.id.lblColumn1);
        TextView lblColumn2 = (TextView)rowView.findViewById(R.id.lblColumn2);
        TextView lblColumn3 = (TextView)rowView.findViewById(R.id.lblColumn3);
        TextView lblColumn4 = (TextView)rowView.findViewById(R.id.lblColumn4);
        TextView lblColumn5 = (TextView)rowView.findViewById(R.id.lblColumn5);
        TextView lblColumn6 = (TextView)rowView.findViewById(R.id.lblColumn6);

        TextView lblTitle = (TextView)rowView.findViewById(R.id.lblTitle);
        TextView lblCategory = (TextView)rowView.findViewById(R.id.lblCategory);
        TextView lblTask = (TextView)rowView.findViewById(R.id.lblTask);

        Button btnOnline = (Button)rowView.findViewById(R.id.btnOnline);

        LinearLayout layoutLocation = (LinearLayout)rowView.findViewById(R.id.layoutLocation);
        LinearLayout layoutStatus = (LinearLayout)rowView.findViewById(R.id.layoutStatus);
        LinearLayout layoutAbsentStatus = (LinearLayout)rowView.findViewById(R.id.layoutAbsentStatus);
        LinearLayout layoutHours = (LinearLayout)rowView.findViewById(R.id.layoutHours);
        LinearLayout layoutMinutes = (LinearLayout)rowView.findViewById(R.id.layoutMinutes);

        Cursor c = (Cursor) getItem(position);

        // Every value is read as a string, and Status, ProductivityStatus, TaskName and
        // DurationString are used below without null checks, so those columns must hold values.
        final String ItemRowId = c.getString(c.getColumnIndex("ItemRowId"));
        final String MemberName = c.getString(c.getColumnIndex("MemberName"));
        final String MemberId = c.getString(c.getColumnIndex("MemberId"));
        final String CurrentLocation = c.getString(c.getColumnIndex("CurrentLocation"));
        final String DurationString = c.getString(c.getColumnIndex("DurationString"));
        final String DurationMinutes = c.getString(c.getColumnIndex("DurationMinutes"));

        final String ActionDate = c.getString(c.getColumnIndex("ActionDate"));
        final String Status = c.getString(c.getColumnIndex("Status"));
        final String DurationHH = c.getString(c.getColumnIndex("DurationHH"));
        final String DurationMM = c.getString(c.getColumnIndex("DurationMM"));
        final String ProductivityStatus = c.getString(c.getColumnIndex("ProductivityStatus"));
        final String TaskName = c.getString(c.getColumnIndex("TaskName"));
        final String TaskId = c.getString(c.getColumnIndex("TaskId"));
        final String TaskLocation = c.getString(c.getColumnIndex("TaskLocation"));
        final String CategoryName = c.getString(c.getColumnIndex("CategoryName"));
        final String TitleName = c.getString(c.getColumnIndex("TitleName"));

        layoutLocation.setVisibility(shiftName.equals("Current Shift")?View.VISIBLE:View.GONE);
        layoutStatus.setVisibility(shiftName.equals("Current Shift")?View.VISIBLE:View.GONE);

        lblColumn1.setText(MemberName + " ( " + MemberId + " )");
        // Title and category treat both null and the literal text "null" as empty.
        lblTitle.setText(TitleName==null?"": TitleName.equals("null")?"":TitleName);
        lblCategory.setText(CategoryName==null?"":CategoryName.equals("null")?"":CategoryName);

        // Matching ignores case: idle is red, inactive is yellow, active is green and any other
        // value is gray.
        if (ProductivityStatus.toLowerCase().equals("idle"))
        {
            btnOnline.setTextColor(ColorRed);
        }
        else if (ProductivityStatus.toLowerCase().equals("inactive"))
        {
            btnOnline.setTextColor(ColorYellow);
        }
        else if (ProductivityStatus.toLowerCase().equals("active"))
        {
            btnOnline.setTextColor(ColorGreen);
        }
        else
        {
            btnOnline.setTextColor(ColorGray);
        }

        // A task name stored as the text "null" means no allocation; otherwise name Packing with
        // id 12 reads "Packing(#12)".
        String TaskNameLabel = TaskName.equals("null")?"Not Allocated":TaskName + "(#" + TaskId + ")";

        lblTask.setText(TaskNameLabel);

        if (Status.equals("Present")) {

            layoutAbsentStatus.setVisibility(View.GONE);

            lblColumn2.setText(CurrentLocation);

            // DurationString needs at least two colon-separated parts. "02:05" shows "2" hours and
            // "5" mins because Integer.valueOf drops the leading zero, and a part of "00" hides
            // its hours or minutes section.
            String[] parts = DurationString.split(":");
            if (!parts[0].equals("00")) {
                lblColumn3.setText(String.valueOf(Integer.valueOf(parts[0])));
                lblColumn4.setText("hours");
            }
            else {
                layoutHours.setVisibility(View.GONE);
            }

            if (!parts[1].equals("00")) {
                lblColumn5.setText(String.valueOf(Integer.valueOf(parts[1])));
                lblColumn6.setText("mins");
            } else {
                layoutMinutes.setVisibility(View.GONE);
            }

        }
        else {
            // An absent member shows only the absent marker, with location and both duration
            // sections hidden.
            layoutLocation.setVisibility(View.GONE);
            layoutAbsentStatus.setVisibility(View.VISIBLE);
            layoutHours.setVisibility(View.GONE);
            layoutMinutes.setVisibility(View.GONE);

        }

        // The check state is read from the shared selections list each time a row is built, and
        // the tag mirrors it for the click handler below.
        if(selections.contains(ItemRowId))
        {
            lblCheck1.setText(checked);
            lblCheck1.setTag("checked");
            Utils.SpanTextView(lblCheck1);
        }
        else
        {
            lblCheck1.setText(unchecked);
            lblCheck1.setTag("unchecked");
            Utils.SpanTextView(lblCheck1);
        }

        final CustomLabel finalLblCheck1 = lblCheck1;

        // Several members can be selected at once. Each toggle updates the list, icon and tag in
        // place and reports code 1 when a member is added or 0 when removed, without redrawing the
        // list.
        lblCheck1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {


                if(finalLblCheck1.getTag().toString().equals("checked"))
                {
                    selections.remove(ItemRowId);
                    finalLblCheck1.setText(unchecked);
                    finalLblCheck1.setTag("unchecked");
                    Utils.SpanTextView(finalLblCheck1);
                    List<String> values = new ArrayList<String>();
                    values.add(ItemRowId);
                    mClickListener.handleItem(0, values);

                }
                else
                {
                    selections.add(ItemRowId);
                    finalLblCheck1.setText(checked);
                    finalLblCheck1.setTag("checked");
                    Utils.SpanTextView(finalLblCheck1);

                    List<String> values = new ArrayList<String>();
                    values.add(ItemRowId);
                    mClickListener.handleItem(1, values);
                }
            }
        });

        // Only present members open the detail dialog; taps on any other row do nothing.
        rowView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                if (Status.equals("Present")) {

                    final Dialog alert = new Dialog(context, R.style.TransparentProgressDialog);

                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.setCancelable(true);
                    alert.setOnCancelListener(null);

                    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.dialog_member_detail_shift,null,true);

                    TextView lblMemberName = (TextView)layout.findViewById(R.id.lblMemberName);
                    lblMemberName.setText(MemberName);

                    TextView lblId = (TextView)layout.findViewById(R.id.lblMemberID);
                    lblId.setText(MemberId);

                    TextView lblShift = (TextView)layout.findViewById(R.id.lblShiftName);
                    lblShift.setText(shiftName);

                    // The movements are copied into a new list before it is handed to the detail
                    // adapter.
                    List<MyTeamResponse.MemberMovement> values = new ArrayList<MyTeamResponse.MemberMovement>();
                    values.addAll(movementRepo.SelectMovement(ItemRowId));

                    ListView lst = (ListView)layout.findViewById(R.id.lstDetail);
                    MyTeamDetailAdapter adapter = new MyTeamDetailAdapter(context,values,mClickListener);
                    lst.setAdapter(adapter);

                    alert.setContentView(layout);
                    Utils.showFullScreen(alert);

                }
            }
        });

        return rowView;
    }



    /**
     * Normalises hours and minutes into a zero-padded "HH:MM" string through a total in seconds:
     * hours 1 and minutes 75 give 8100 seconds, which is 2 hours and 15 minutes, or "02:15". The
     * leftover seconds are always zero because only whole minutes go in.
     */
    public String sumtime(int hours, int minutes) {
        long sec = 0;
        sec += minutes * 60;
        sec += hours * 3600;
        long hour = sec / 3600;
        sec = sec % 3600;
        long min = sec / 60;
        sec = sec % 60;
        return format(hour) + ":" + format(min);
    }

    /**
     * Pads values below 10 with one leading zero: 5 becomes "05" and 12 stays "12".
     */
    String format(long number) {
        return (number < 10 ? "0" : "") + number;
    }


}
