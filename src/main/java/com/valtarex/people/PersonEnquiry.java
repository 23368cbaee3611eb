/*
 * Extends the offline enquiry and replaces its lookups with server calls. onCreate swaps in a new
 * adapter, Search hands each scanned code to threadPool, and SearchServer posts the code and
 * appends the people found to mMembers on the UI thread. A tap on a row starts LoadPerson, which
 * fetches that person through post and then shows a full-screen dialog. Errors on either path
 * become a toast, and post turns an empty or not-found reply into an IOException so both callers
 * report it the same way. mMembers, gdMembers, threadPool, dbHelper and ReBind are inherited.
 */
package com.valtarex.people;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valtarex.adapters.ItemMovementAdapter;
import com.valtarex.adapters.OfflineMemberAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.apis.AppSecurity;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.sync.AssignedPerson;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.Item;
import com.valtarex.sync.ItemMovement;
import com.valtarex.sync.Member;
import com.valtarex.sync.WebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The online person enquiry. It reads tags and barcodes as PersonEnquiryOffline does (the reader
 * as RFIDSetup leaves it, a typed or camera barcode, BLE), but looks each code up on the server
 * with MemberMaster/SearchMember instead of in the local tables. Tapping a person shows their
 * details (LoadItem, LoadInfo) and, with access, their movements (SearchMovement).
 */
public class PersonEnquiry extends PersonEnquiryOffline {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent's setup runs first, so the setAdapter call below replaces any adapter the
        // parent put on gdMembers.
        super.onCreate(savedInstanceState);
        // The offline rows, each opening the person's details from the server.
        mAdapter = new OfflineMemberAdapter(this, mMembers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // The person is captured on each bind, so when rows are recycled a click still
                // loads the person now shown at that position.
                final AssignedPerson person = getItem(position);
                // The listener is set again on every getView call, which replaces any listener
                // left on a recycled row.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap runs a separate LoadPerson, passing that row's person as its
                        // only argument.
                        new LoadPerson().execute(person);
                    }
                });
                return row;
            }
        };
        gdMembers.setAdapter(mAdapter);
    }

    /** The code is looked up on the server, off the UI thread that barcodes come on. */
    @Override
    void Search(final String code) {
        // post does blocking network I/O, which Android does not allow on the main thread, so the
        // work is handed to the parent's threadPool.
        threadPool.execute(new Runnable() {
            public void run() {
                SearchServer(code);
            }
        });
    }

    /** The people holding the code join the list, each recording the code that found them. */
    void SearchServer(String code) {
        // This list is filled on the worker thread and handed to the UI thread only when complete,
        // so mMembers is changed on the UI thread alone.
        final List<AssignedPerson> found = new ArrayList<>();
        // The status stays empty on success. The UI step treats any non-empty text as an error to
        // toast.
        String serverStatus = "";
        try {
            GeneralRequest request = new GeneralRequest();
            request.TagID = new ArrayList<>();
            request.TagID.add(code);
            // The request carries only this one code in TagID.
            GeneralResponse response = new Gson().fromJson(post("/api/MemberMaster/SearchMember/", request), GeneralResponse.class);
            String hostURL = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL);
            // A reply without items adds nobody instead of failing.
            for (Member m : response.items == null ? new ArrayList<Member>() : response.items) {
                AssignedPerson person = new AssignedPerson();
                person.RowId = m.RowId;
                person.MemberId = m.ItemId;
                // String concatenation turns a null part into the text null; for example, a
                // FirstName of Ann with a null LastName gives "Ann null".
                person.FullName = m.FirstName + " " + m.LastName;
                person.CategoryName = m.ItemTypeName;
                person.AccessCardId = code;
                // ImageSource is joined directly onto the ServerURL setting with no separator
                // added, and a null source leaves the row without an image.
                person.ImageID = m.ImageSource == null ? null : hostURL + m.ImageSource;
                found.add(person);
            }
        } catch (IOException e) {
            // An IOException carries its own message, including the no_server_communication text
            // that post throws.
            serverStatus = e.getMessage();
        } catch (Exception e) {
            // Any other failure, such as JSON that does not parse or a null parsed reply, is shown
            // as an invalid server response.
            serverStatus = getString(R.string.invalid_server_response);
        }

        final String status = serverStatus;
        runOnUiThread(new Runnable() {
            public void run() {
                if (!status.equals("")) {
                    Utils.ShowToast(PersonEnquiry.this, status);
                }
                // After a failure the found list is empty, so only the toast appears. Codes
                // scanned again are not filtered, and the same person can be added twice.
                mMembers.addAll(found);
                ReBind();
            }
        });
    }

    /** Posts the request to the api path of the server, for the selected site. */
    String post(String api, GeneralRequest request) throws IOException {
        // A new WebService is built for each call with the full URL of the api path. The ApiKey
        // and site are read from settings every time, so a site change takes effect on the next
        // call.
        WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + api);
        webService.ApiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
        webService.site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        String result = webService.webInvoke("POST", request);
        // These two bodies mean the server was not reached or sent nothing. They become an
        // IOException so that callers report them like any other I/O error.
        if (result.contains("File or directory not found") || result.equals("{}")) {
            throw new IOException(getString(R.string.no_server_communication));
        }
        return result;
    }

    /** Loads the person's item and info (as PeopleViolation does) and their movements, then shows them. */
    private class LoadPerson extends AsyncTask<AssignedPerson, Void, Void> {
        String serverStatus = "";
        AssignedPerson person;
        Item item;
        List<ItemMovement> movements = new ArrayList<>();
        /**
         * This flag is read once when the task is created on the UI thread, so doInBackground and
         * onPostExecute use the same answer.
         */
        boolean hasMovements = AppSecurity.hasEnquireMovementAccess(dbHelper);

        @Override
        protected Void doInBackground(AssignedPerson... people) {
            person = people[0];
            try {
                GeneralRequest request = new GeneralRequest();
                // One request, holding only itemRowId, is reused for all three calls.
                request.itemRowId = person.RowId;
                GeneralResponse response = new Gson().fromJson(post("/api/MemberMaster/LoadItem/", request), GeneralResponse.class);
                // A status other than 200 ends the task, and the server's message is shown with a
                // leading asterisk.
                if (response.status != 200) {
                    serverStatus = "*" + response.message;
                    return null;
                }
                item = response.item;
                // The LoadInfo reply is parsed as an Item, and only its info part is kept, on the
                // item returned by LoadItem.
                item.info = new Gson().fromJson(post("/api/MemberMaster/LoadInfo/", request), Item.class).info;

                if (hasMovements) {
                    response = new Gson().fromJson(post("/api/MemberMaster/SearchMovement/", request), GeneralResponse.class);
                    // A reply without movements leaves the list empty.
                    if (response.movements != null) {
                        movements.addAll(response.movements);
                    }
                }
            } catch (IOException e) {
                serverStatus = e.getMessage();
            } catch (Exception e) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Any error, including a status other than 200, shows a toast and no dialog.
            if (!serverStatus.equals("")) {
                Utils.ShowToast(PersonEnquiry.this, serverStatus);
                return;
            }
            Dialog dialog = new Dialog(PersonEnquiry.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            View view = getLayoutInflater().inflate(R.layout.dialog_person_details, null);
            ((TextView) view.findViewById(R.id.lblName)).setText(person.FullName);
            ((TextView) view.findViewById(R.id.lblID)).setText(item.ItemId);
            ((TextView) view.findViewById(R.id.lblCategory)).setText(item.ItemTypeName);
            ((TextView) view.findViewById(R.id.lblTagId)).setText(person.AccessCardId);
            ((TextView) view.findViewById(R.id.lblLocation)).setText(item.CurrentLocationName);
            // The info block can be absent, and each of its fields can be null on its own; either
            // case shows a dash.
            boolean noInfo = item.info == null;
            ((TextView) view.findViewById(R.id.lblMobile)).setText(noInfo || item.info.MobilePhone == null ? "-" : item.info.MobilePhone);
            ((TextView) view.findViewById(R.id.lblEmail)).setText(noInfo || item.info.Email == null ? "-" : item.info.Email);
            ListView lstMovements = view.findViewById(R.id.lstMovements);
            lstMovements.setAdapter(new ItemMovementAdapter(PersonEnquiry.this, R.layout.datarow_member_movement, movements));
            // Without movement access, the list is still given its empty adapter but is hidden.
            lstMovements.setVisibility(hasMovements ? View.VISIBLE : View.GONE);
            dialog.setContentView(view);
            Utils.showFullScreen(dialog);
        }
    }
}
