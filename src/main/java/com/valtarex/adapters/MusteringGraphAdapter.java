/*
 * Shows one chart row per location, with its member count, its name and a progress bar, and opens
 * a full-screen list of that location's present members when a row is tapped. All bars share one
 * scale, taken from the first location's count. The tap handler queries the member repository
 * built in the constructor and hands the cursor to a MusteringDetailsAdapter in present mode. It
 * closes the cursor when the dialog is dismissed, so the cursor lives exactly as long as the
 * dialog.
 */
package com.valtarex.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.MemberRepository;
import com.valtarex.people.R;
import com.valtarex.sync.Member;
import com.valtarex.sync.MusteringDashboardResponse;
import com.valtarex.views.NumberProgressBar;

import java.util.List;

public class MusteringGraphAdapter extends ArrayAdapter<MusteringDashboardResponse.ResponseDataChart.ResponseLocation> {

    Context context;
    List<MusteringDashboardResponse.ResponseDataChart.ResponseLocation> locations;

    private final LayoutInflater mInflater;

    DatabaseHelper dbHelper;
    MemberRepository memberRepo;

    public MusteringGraphAdapter(Context context, List<MusteringDashboardResponse.ResponseDataChart.ResponseLocation> locations) {
        super(context, R.layout.datarow_mustering, locations);
        this.context = context;

        this.locations = locations;
        this.mInflater = LayoutInflater.from(context);

        // One helper and one repository per adapter, reused by every row tap.
        dbHelper = new DatabaseHelper(context);
        memberRepo = new MemberRepository(dbHelper);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so no state carries
        // over between positions.
        View rowView = mInflater.inflate(R.layout.datarow_mustering, parent, false);

        TextView lblColumn1 = (TextView) rowView.findViewById(R.id.lblColumn1),
                lblColumn2 = (TextView) rowView.findViewById(R.id.lblColumn2);
        NumberProgressBar pgCount = (NumberProgressBar)rowView.findViewById(R.id.pgCount);

        lblColumn1.setText(String.valueOf(locations.get(position).MemberCount));
        lblColumn2.setText(String.valueOf(locations.get(position).LocationName));
        // Each bar's maximum is the first location's count: if that count is 40 and this row's
        // count is 10, the bar fills a quarter.
        pgCount.setMax(locations.get(0).MemberCount.intValue());
        pgCount.setProgress(locations.get(position).MemberCount.intValue());

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog WhoIsInDialog = new Dialog(context, R.style.TransparentProgressDialog);
                WhoIsInDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                WhoIsInDialog.setCancelable(true);
                WhoIsInDialog.setOnCancelListener(null);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.dialog_who_is_in, null, true);

                // The name serves both as the dialog title and as the location filter of the query
                // below.
                String Location = String.valueOf(locations.get(position).LocationName);

                TextView lblCount = (TextView) layout.findViewById(R.id.lblTitle);
                lblCount.setText(Location);
                lblCount = (TextView) layout.findViewById(R.id.lblCount);
                lblCount.setText(String.valueOf(locations.get(position).MemberCount));

                ListView lstWhosInCategory = (ListView) layout.findViewById(R.id.lstWhosInCategory);
                // Only members with Present status at this location, under the mustering view, end
                // up in this cursor.
                final Cursor presentMembers = memberRepo.SelectByViewID_MemberStatus_Location(CODES.VIEW_MUSTERING,
                        Member.MemberStatus.Present, Location);
                // Passing true keeps every name blue and the arrival block visible in each dialog
                // row.
                MusteringDetailsAdapter memberAdapter = new MusteringDetailsAdapter(context,
                        presentMembers, 0, true);
                lstWhosInCategory.setAdapter(memberAdapter);
                WhoIsInDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Closing the cursor here ties it to the dialog. A cancel also dismisses
                        // the dialog, and cancel has no listener of its own, so this runs in both
                        // cases.
                        if (presentMembers != null && !presentMembers.isClosed()) {
                            presentMembers.close();
                        }
                    }
                });

                WhoIsInDialog.setContentView(layout);
                Utils.showFullScreen(WhoIsInDialog);
            }
        });

        return rowView;
    }
}
