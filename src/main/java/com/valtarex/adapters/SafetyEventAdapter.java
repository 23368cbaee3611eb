/*
 * Shows safety events as swipeable rows, each with a Fall or SOS badge, a colour-coded status
 * label, a map button and a checkbox backed by a list of selected row ids. getView builds every
 * row from scratch and binds its SwipeRevealLayout through ViewBinderHelper under the row's
 * position. Its click handlers edit the caller's selections list in place and report each change
 * to the listener. saveStates and restoreStates forward the helper's per-key swipe state to and
 * from a Bundle.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.swipe.SwipeRevealLayout;
import com.valtarex.swipe.ViewBinderHelper;
import com.valtarex.sync.SafetyData;
import com.valtarex.views.CustomLabel;
import com.valtarex.views.LabelImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SafetyEventAdapter extends ArrayAdapter<SafetyData.SafetyEvent> {

    Context context;
    List<SafetyData.SafetyEvent> events;
    List<String> selections;
    OnHandleClickListener mClickListener;

    String checked;
    String unchecked;
    int ColorRed;
    int ColorOrange;
    int ColorGreen;

    /**
     * Keeps the open or closed state of each row's swipe layout under the string key passed to
     * bind, so the state outlives the freshly inflated row views.
     */
    private final ViewBinderHelper binderHelper;

    DatabaseHelper dbHelper;
    private final LayoutInflater mInflater;

    /**
     * selections is kept by reference, so every toggle below changes the caller's own list; its
     * entries are event RowId values as strings.
     */
    public SafetyEventAdapter(Context context, List<SafetyData.SafetyEvent> events, List<String> selections, OnHandleClickListener listener) {
        super(context, R.layout.datarow_safety_event, events);

        this.context= context;
        this.events= events;
        this.selections= selections;
        this.mClickListener = listener;

        binderHelper = new ViewBinderHelper();

        mInflater = LayoutInflater.from(context);
        dbHelper = new DatabaseHelper(context);

        checked =context.getResources().getString(R.string.icon_check_square);
        unchecked=context.getResources().getString(R.string.icon_uncheck_square);

        ColorRed=context.getResources().getColor(R.color.error_stroke_color);
        ColorOrange=context.getResources().getColor(R.color.orange);
        ColorGreen=context.getResources().getColor(R.color.greenyellow);
    }

    @Override
    public View getView(final int position, View oldView, ViewGroup parent) {
        LayoutInflater inflater = mInflater;
        // A new row is inflated on every call and oldView is ignored, so the listeners set below
        // always belong to this position's row.
        View newView = inflater.inflate(R.layout.datarow_safety_event, parent,false);

        View layoutView= newView.findViewById(R.id.layoutView);

        final CustomLabel lblCheck1= newView.findViewById(R.id.lblCheck1);

        TextView lblColumn1= newView.findViewById(R.id.lblColumn1);
        TextView lblColumn2= newView.findViewById(R.id.lblColumn2);
        TextView lblColumn3= newView.findViewById(R.id.lblColumn3);
        TextView lblColumn4= newView.findViewById(R.id.lblColumn4);

        Button btnStatus= newView.findViewById(R.id.btnStatus);
        Button btnLocation= newView.findViewById(R.id.btnLocation);
        LabelImageView imgImage= newView.findViewById(R.id.imgImage);
        SwipeRevealLayout swipeLayout= newView.findViewById(R.id.swipe_layout);
        TextView lblColumn01= newView.findViewById(R.id.lblColumn01);
        TextView lblColumn02= newView.findViewById(R.id.lblColumn02);
        TextView lblColumn03= newView.findViewById(R.id.lblColumn03);
        TextView lblColumn04= newView.findViewById(R.id.lblColumn04);

        // The key is the position, not the event, so a row's swipe state stays with its slot if
        // the events list is reordered.
        String key= String.valueOf(position);
        if (key != null)
            binderHelper.bind(swipeLayout, key);

        // RowId is turned into a string to match the form used in selections, so a RowId of 42 is
        // stored and compared as "42".
        final String RowId= String.valueOf(events.get(position).RowId);

        lblColumn1.setText(events.get(position).MemberName);
        lblColumn2.setText(events.get(position).LocationName);
        lblColumn3.setText("20:00 @ 28-Jan-19");

        lblColumn01.setText(events.get(position).MemberId);
        lblColumn02.setText(events.get(position).Title);
        lblColumn03.setText(events.get(position).Category);
        lblColumn04.setText("");

        // EventType and Status are unboxed here, so both must be non-null. EventType 1 gives a red
        // "Fall" badge and any other value gives an orange "SOS" badge.
        if(events.get(position).EventType.intValue() == 1) {
            imgImage.setLabelText("Fall");
            imgImage.setLabelBackgroundColor(ColorRed);
        }
        else {
            imgImage.setLabelText("SOS");
            imgImage.setLabelBackgroundColor(ColorOrange);
        }
        // Status 1 is a blinking red "New", 2 an orange "Responded" and 3 a green "Closed". Any
        // other value leaves the label text and both colours as the layout sets them.
        if (events.get(position).Status.intValue() == 1) {
            lblColumn4.setText("New");
            lblColumn4.setTextColor(ColorRed);
            btnStatus.setTextColor(ColorRed);

            // The alpha runs from 0 to 1, then reverses, and repeats without end, so the label and
            // the button blink. Both share one Animation object, so they pulse in step.
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(500); //You can manage the time of the blink with this parameter
            animation.setStartOffset(20);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);
            lblColumn4.startAnimation(animation);
            btnStatus.startAnimation(animation);
        }
        else if (events.get(position).Status.intValue() == 2) {
            lblColumn4.setText("Responded");
            lblColumn4.setTextColor(ColorOrange);
            btnStatus.setTextColor(ColorOrange);
        }
        else if (events.get(position).Status.intValue() == 3) {
            lblColumn4.setText("Closed");
            lblColumn4.setTextColor(ColorGreen);
            btnStatus.setTextColor(ColorGreen);
        }

        // The tag records the state shown, so the click handlers can read the current state from
        // the label without searching selections again.
        if (selections.contains(RowId)) {
            lblCheck1.setText(checked);
            lblCheck1.setTag("checked");
            Utils.SpanTextView(lblCheck1);
        }
        else {
            lblCheck1.setText(unchecked);
            lblCheck1.setTag("unchecked");
            Utils.SpanTextView(lblCheck1);
        }

        // A checkbox tap removes or adds RowId, flips the glyph and the tag, then calls the
        // listener with 0 for a deselect or 1 for a select, plus a one-element list holding RowId.
        lblCheck1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lblCheck1.getTag().toString().equals("checked")) {
                    selections.remove(RowId);
                    lblCheck1.setText(unchecked);
                    lblCheck1.setTag("unchecked");
                    Utils.SpanTextView(lblCheck1);
                    List<String> rowIds= new ArrayList<>();
                    rowIds.add(RowId);
                    mClickListener.handleItem(0, rowIds);
                }
                else if (lblCheck1.getTag().toString().equals("unchecked")) {
                    selections.add(RowId);
                    lblCheck1.setText(checked);
                    lblCheck1.setTag("checked");
                    Utils.SpanTextView(lblCheck1);
                    List<String> rowIds= new ArrayList<>();
                    rowIds.add(RowId);
                    mClickListener.handleItem(1, rowIds);
                }
            }
        });

        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The coordinates are read at tap time, so they reflect the event object as it is
                // then.
                final Double Lat = events.get(position).Lat;
                final Double Lng = events.get(position).Lng;
                // If either coordinate is null, the tap does nothing.
                if (Lat != null && Lng != null)
                {
                    // Locale.ENGLISH keeps the decimal separator a dot, and %f writes six
                    // decimals. For example, 51.5 and -0.12 become
                    // "geo:51.500000,-0.120000?q=51.500000,-0.120000(GPS Coordinates)".
                    final String url = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f(GPS Coordinates)", Lat, Lng, Lat, Lng);
                    final Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // startActivity throws ActivityNotFoundException if no installed app handles a
                    // geo URI.
                    context.startActivity(mapIntent);
                }
            }
        });

        // A tap anywhere on the row body runs the same toggle and listener call as a tap on the
        // checkbox.
        layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lblCheck1.getTag().toString().equals("checked")) {
                    selections.remove(RowId);
                    lblCheck1.setText(unchecked);
                    lblCheck1.setTag("unchecked");
                    Utils.SpanTextView(lblCheck1);
                    List<String> rowIds= new ArrayList<>();
                    rowIds.add(RowId);
                    mClickListener.handleItem(0, rowIds);
                }
                else if (lblCheck1.getTag().toString().equals("unchecked")) {
                    selections.add(RowId);
                    lblCheck1.setText(checked);
                    lblCheck1.setTag("checked");
                    Utils.SpanTextView(lblCheck1);
                    List<String> rowIds= new ArrayList<>();
                    rowIds.add(RowId);
                    mClickListener.handleItem(1, rowIds);
                }

            }
        });

        return newView;
    }

    // Save SwipeLayout Item Open State
    public void saveStates(Bundle outState) {
        // The saved keys are positions, so the state refers to row slots and not to particular
        // events.
        binderHelper.saveStates(outState);
    }

    // Restore SwipeLayout Item Open State
    public void restoreStates(Bundle inState) {
        // Restored open states apply to whichever events occupy those positions once the list is
        // redrawn.
        binderHelper.restoreStates(inState);
    }
}
