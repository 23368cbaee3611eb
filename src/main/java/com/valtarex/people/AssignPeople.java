/*
 * Drives allocation from start to finish: onCreate reads the task from the intent extras, fills
 * the header labels and the trade spinner, then calls Load, which either fetches people in
 * LoadPeople and then calls Rebind, or reads the saved filter and calls Rebind at once. Rebind
 * builds a SelectPeopleAdapter over the pool cursor and hands it the same selections list, so the
 * adapter, check-all and AddPeople all work on one selection that survives rebinds and searches.
 * Allocate checks access and a non-empty selection, SelectShift asks for a shift, and AddPeople
 * saves, sets RESULT_SUBMITTED and closes the screen.
 */
package com.valtarex.people;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.SelectPeopleAdapter;
import com.valtarex.adapters.SelectShiftAdapter;
import com.valtarex.adapters.TradeAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.AppSecurity;
import com.valtarex.apis.GetAllPeople;
import com.valtarex.db.AssignedPersonRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.TaskRepository;
import com.valtarex.db.TimeSlotRepository;
import com.valtarex.db.TradeRepository;
import com.valtarex.db.UpdatesRepository;
import com.valtarex.dialogs.OptionsDialog;
import com.valtarex.sync.AssignMember;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.Task;
import com.valtarex.sync.Trade;
import com.valtarex.sync.WebService;
import com.valtarex.views.CustomLabel;
import com.valtarex.views.SearchableSpinner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Screen for allocating people to task TK_ID. It offers the members of the free pool (the rows
 * stored under view "-1", i.e. on no task), narrowed by the people filter of OptionsDialog, lets
 * the user tick them and saves them with a shift and an optional trade: posted to
 * /api/task/AssignPeople/ in sync mode, queued as 202/306 updates otherwise.
 */
public class AssignPeople extends BaseActivity implements View.OnClickListener, SearchView.OnQueryTextListener
{
    /** View id of the people that are on no task (see GetAllPeople and GetMembersByPaging). */
    static final String POOL = "-1";

    /**
     * Created when the activity object is built, before onCreate; every repository below shares
     * this one helper.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    AssignedPersonRepository personRepo = new AssignedPersonRepository(dbHelper);
    TaskRepository taskRepo = new TaskRepository(dbHelper);
    TradeRepository tradeRepo = new TradeRepository(dbHelper);
    TimeSlotRepository shiftRepo = new TimeSlotRepository(dbHelper);
    UpdatesRepository updateRepo = new UpdatesRepository(dbHelper);

    /**
     * Chooses whether onCreate looks TK_ID up with SelectMyTaskByRowId or SelectByRowId.
     */
    boolean isMyTask;
    String PO_ID;
    /**
     * PO_ID and TK_ID are parsed with Long.valueOf in AddPeople, so a missing or non-numeric value
     * makes the online allocation end in invalid_server_response.
     */
    String TK_ID;
    String ID;

    TextView lblProject;
    TextView lblWorkPackage;
    TextView lblTask;
    TextView lblMessage;
    TextView lblTotalSelected;
    CustomLabel lblCheckAll;
    SearchView search;
    ListView lstPeople;
    SearchableSpinner spTrade;

    /**
     * Replaced on every Rebind; selections outlives it, so members stay ticked across filter
     * reloads and searches until code 1043 or check-all clears them.
     */
    SelectPeopleAdapter adapter;
    List<String> selections = new ArrayList<String>();
    /**
     * Icon strings from resources; SetCheckAll shows one or the other on lblCheckAll.
     */
    String checked;
    String unchecked;

    /** Filter values for the local query, in the order SelectByViewID takes them. */
    String foremanId, subContractorId, categoryId, tradeId, gradeId;

    /**
     * Codes 0 and 1 come from the list adapter (a member unticked or ticked). 1043 comes from
     * OptionsDialog after its settings were saved: the selection is dropped and the people are
     * loaded again with the new filter.
     */
    OnHandleClickListener mClickListener = new OnHandleClickListener()
    {
        @Override
        public void handleItem(int position, List<String> data)
        {
            // Unticking one member means the list is no longer all ticked, so the check-all icon
            // is reset; the count comes from the shared selections list.
            if (position == 0)
            {
                SetCheckAll(false);
                lblTotalSelected.setText(String.valueOf(selections.size()));
            }
            else if (position == 1)
            {
                // Ticking only updates the count; check-all stays unticked even when the last free
                // member is ticked by hand.
                lblTotalSelected.setText(String.valueOf(selections.size()));
            }
            else if (position == 1043)
            {
                // Cleared before Load so the count Rebind shows starts from zero for the new
                // filter.
                selections.clear();
                SetCheckAll(false);
                Load();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, which is why
        // this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_assign_people);

        ExceptionHandler.Set(this);

        // Read once here; SetCheckAll depends on both being set before its first call below.
        checked = getResources().getString(R.string.icon_check_square);
        unchecked = getResources().getString(R.string.icon_uncheck_square);

        lblProject = (TextView) findViewById(R.id.lblProject);
        lblWorkPackage = (TextView) findViewById(R.id.lblWorkPackage);
        lblTask = (TextView) findViewById(R.id.lblTask);
        lblMessage = (TextView) findViewById(R.id.lblMessage);
        lblTotalSelected = (TextView) findViewById(R.id.lblTotalSelected);

        lblCheckAll = (CustomLabel) findViewById(R.id.lblCheckAll);
        lblCheckAll.setOnClickListener(this);
        // Sets the "unchecked" tag that onClick reads; without it the first check-all tap would
        // find no tag to compare.
        SetCheckAll(false);

        search = (SearchView) findViewById(R.id.search);
        // Recolours the text views inside the SearchView so the query and hint show in white.
        for (TextView txtview : Utils.findChildrenByClass(search, TextView.class))
        {
            txtview.setTextColor(Color.WHITE);
            txtview.setHintTextColor(Color.WHITE);
        }
        search.setOnQueryTextListener(this);

        lstPeople = (ListView) findViewById(R.id.lstPeople);
        spTrade = (SearchableSpinner) findViewById(R.id.spTrade);

        ((Button) findViewById(R.id.btnFilter)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnCancel)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnAllocate)).setOnClickListener(this);

        // With no extras TK_ID and PO_ID stay null and the header labels keep their layout text,
        // but the people are still loaded.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            ID = bundle.getString("ID");
            PO_ID = bundle.getString("PO_ID");
            TK_ID = bundle.getString("TK_ID");
            isMyTask = bundle.getBoolean("MY_TASK", false);

            // A null task leaves all three header labels as the layout defines them.
            Task task = isMyTask ? taskRepo.SelectMyTaskByRowId(TK_ID) : taskRepo.SelectByRowId(TK_ID);
            if (task != null)
            {
                // Each header label reads "name ( # id ) ", with that character sequence removed
                // from the id; a label whose id is null is hidden.
                if (task.mProjectId != null)
                    lblProject.setText(task.mProjectName + " ( # " + task.mProjectId.replace("ï¿½", "") + " ) ");
                else
                    lblProject.setVisibility(View.GONE);

                if (task.mProductionId != null)
                    lblWorkPackage.setText(task.mProductionName + " ( # " + task.mProductionId.replace("ï¿½", "") + " ) ");
                else
                    lblWorkPackage.setVisibility(View.GONE);

                if (task.TaskId != null)
                    lblTask.setText(task.TaskName + " ( # " + task.TaskId.replace("ï¿½", "") + " ) ");
                else
                    lblTask.setVisibility(View.GONE);
            }
        }

        BindListBoxes();
        Load();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btnFilter)
        {
            // The dialog gets mClickListener so it can report code 1043 back after saving new
            // filter settings.
            new OptionsDialog(mClickListener).create(this, v);
        }
        else if (v.getId() == R.id.lblCheckAll)
        {
            // Check-all ticks every member of the list as it is filtered now that can be ticked by
            // hand; a second tap clears the selection.
            boolean checkAll = lblCheckAll.getTag().toString().equals("unchecked");

            // The selection becomes exactly the tickable rows of the cursor shown now, so members
            // hidden by the search are not included; for 5 listed rows with 2 excluded from
            // tracking, selections holds 3 ids and the count reads 3.
            selections.clear();
            if (checkAll)
                selections.addAll(SelectableRowIds());

            SetCheckAll(checkAll);
            lblTotalSelected.setText(String.valueOf(selections.size()));

            // Redraws the rows so their tick marks follow the new selection.
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        else if (v.getId() == R.id.btnCancel)
        {
            finish();
        }
        else if (v.getId() == R.id.btnAllocate)
        {
            // Access is checked before the selection, so a user without the right sees the access
            // message even with nothing ticked.
            if (!AppSecurity.hasAddMembersAccess(dbHelper))
            {
                Utils.ShowToast(this, getString(R.string.InvalidAccess));
                return;
            }

            if (selections.size() == 0)
            {
                Utils.ShowToast(this, "Please select some members first");
                return;
            }

            // AddPeople runs only from the shift dialog's Save, so every allocation carries a
            // shift.
            SelectShift();
        }
    }

    /**
     * Keeps the icon and the tag in step; onClick decides the next action from the tag, not from
     * the text.
     */
    void SetCheckAll(boolean isChecked)
    {
        lblCheckAll.setText(isChecked ? checked : unchecked);
        lblCheckAll.setTag(isChecked ? "checked" : "unchecked");
        Utils.SpanTextView(lblCheckAll);
    }

    /**
     * In sync mode the people matching the saved filter are fetched from the server first (which
     * replaces the local people table); offline the local table is filtered.
     */
    void Load()
    {
        // The same filter fields feed Rebind in both branches; only where they come from differs.
        if (Utils.GetSyncMode(dbHelper))
        {
            // the server applies the filter
            foremanId = subContractorId = categoryId = tradeId = gradeId = "-1";
            // Rebind runs later, from LoadPeople.onPostExecute, and only when the fetch returned
            // "OK".
            new LoadPeople().execute();
        }
        else
        {
            // Read in the order SelectByViewID takes them, so the local query applies the filter
            // saved by OptionsDialog.
            foremanId = dbHelper.getValue(SettingKey.ForemanId);
            subContractorId = dbHelper.getValue(SettingKey.SubContractorId);
            categoryId = dbHelper.getValue(SettingKey.CategoryId);
            tradeId = dbHelper.getValue(SettingKey.TradeId);
            gradeId = dbHelper.getValue(SettingKey.GradeId);
            Rebind();
        }
    }

    public void Rebind()
    {
        // CursorAdapter.changeCursor(null) closes the previous cursor before a new one is queried.
        if (adapter != null)
            adapter.changeCursor(null);

        // Passing selections lets the new adapter show as ticked the members chosen before the
        // reload.
        adapter = new SelectPeopleAdapter(this,
                personRepo.SelectByViewID(POOL, foremanId, subContractorId, categoryId, tradeId, gradeId),
                0, selections, mClickListener);
        lstPeople.setAdapter(adapter);
        // Search text runs the same pool query with the same five filters, adding the typed text
        // as the first argument after the view id.
        adapter.setFilterQueryProvider(new FilterQueryProvider()
        {
            public Cursor runQuery(CharSequence str)
            {
                return personRepo.SelectByViewID(POOL, str.toString(), foremanId, subContractorId, categoryId, tradeId, gradeId);
            }
        });

        // Judged on the unsearched list, so the empty message shows only when the pool itself has
        // no rows for this filter.
        lblMessage.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        lblTotalSelected.setText(String.valueOf(selections.size()));

        // Reapplies the text still in the search box, so a reloaded list matches what the user
        // typed.
        String query = search.getQuery().toString();
        if (query.length() != 0)
            adapter.getFilter().filter(query);
    }

    /**
     * RowIds of the listed members that SelectPeopleAdapter lets the user tick: idle, inactive or
     * active and not excluded from tracking.
     */
    List<String> SelectableRowIds()
    {
        // No adapter or an empty cursor gives an empty list, so check-all then selects nothing.
        List<String> rowIds = new ArrayList<String>();
        Cursor c = adapter == null ? null : adapter.getCursor();
        if (c == null || !c.moveToFirst())
            return rowIds;

        do
        {
            // Status must match in lower case exactly; "Idle" would not count as tickable.
            String status = c.getString(c.getColumnIndex("ProductivityStatus"));
            // ExcludeTracking is stored as text; Boolean.valueOf gives true only for "true" in any
            // case, so null or other text counts as not excluded.
            boolean exclude = Boolean.valueOf(c.getString(c.getColumnIndex("ExcludeTracking")));

            if (!exclude && ("idle".equals(status) || "inactive".equals(status) || "active".equals(status)))
                rowIds.add(c.getString(c.getColumnIndex("RowId")));
        }
        while (c.moveToNext());

        return rowIds;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Filtering already happened on each change; submitting only drops focus from the box, and
        // true marks the submit as handled.
        search.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // Each keystroke refilters through the provider set in Rebind, which swaps the adapter's
        // cursor.
        if (adapter != null)
            adapter.getFilter().filter(newText);
        return true;
    }

    /**
     * Optional trade for the allocation. The "Select Trade" entry (Id -1) leaves the tag null, so
     * no trade is sent.
     */
    public void BindListBoxes()
    {
        // The placeholder is always the first entry, so position 0 means no trade.
        List<Trade> items = new ArrayList<Trade>();
        Trade t = new Trade();
        t.Id = -1l;
        t.Value = "Select Trade";
        items.add(t);
        items.addAll(tradeRepo.SelectAll());

        final TradeAdapter tradeAdapter = new TradeAdapter(this, android.R.layout.simple_spinner_item, items);
        spTrade.setAdapter(tradeAdapter);
        spTrade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id)
            {
                // The first selection callback, while init is set, only clears the flag, so the
                // initial position never sets the tag.
                if (tradeAdapter.init)
                    tradeAdapter.init = false;
                else
                {
                    // The tag holds the chosen trade id as text; AddPeople parses it into
                    // TradeRowId for every member.
                    tradeAdapter.selected = position;
                    Trade trade = tradeAdapter.getItem(position);
                    // String.valueOf(-1L) is "-1", so the placeholder maps to a null tag and any
                    // other trade to its id.
                    if (String.valueOf(trade.Id).equals("-1"))
                        spTrade.setTag(null);
                    else
                        spTrade.setTag(String.valueOf(trade.Id));
                }
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }

    /**
     * Shows the shift picker. Saving starts AddPeople with the chosen shift.
     */
    public void SelectShift()
    {
        final Dialog dialog = new Dialog(this, R.style.TransparentProgressDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_select_shift, null, true);
        final ListView lstShifts = (ListView) dialogView.findViewById(R.id.lstShifts);

        // The shift cursor is closed in the dismiss listener below, whether the dialog ends by
        // Save, Cancel or back.
        final SelectShiftAdapter shiftAdapter = new SelectShiftAdapter(this, shiftRepo.Select(), 0);
        lstShifts.setAdapter(shiftAdapter);
        shiftAdapter.setFilterQueryProvider(new FilterQueryProvider()
        {
            public Cursor runQuery(CharSequence constraint)
            {
                return shiftRepo.Select(constraint.toString());
            }
        });

        final SearchView searchShift = (SearchView) dialogView.findViewById(R.id.search);
        for (TextView tv : Utils.findChildrenByClass(searchShift, TextView.class))
        {
            tv.setTextColor(Color.WHITE);
            tv.setHintTextColor(Color.WHITE);
        }
        searchShift.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            public boolean onQueryTextSubmit(String query)
            {
                searchShift.clearFocus();
                return true;
            }

            // Filters through the list's adapter, which is shiftAdapter, with the provider above.
            public boolean onQueryTextChange(String newText)
            {
                ((SelectShiftAdapter) lstShifts.getAdapter()).getFilter().filter(newText);
                return true;
            }
        });

        ((Button) dialogView.findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // selected is "" until a shift row is tapped; the row id it then holds is what
                // AddPeople receives.
                if (shiftAdapter.selected.equals(""))
                    Utils.ShowToast(AssignPeople.this, "Please select a shift!");
                else
                {
                    // Dismissing first closes the shift cursor; the shift id is passed as a
                    // String, so AddPeople no longer needs the adapter.
                    dialog.dismiss();
                    new AddPeople().execute(shiftAdapter.selected);
                }
            }
        });
        ((Button) dialogView.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface d)
            {
                shiftAdapter.changeCursor(null);
            }
        });

        dialog.setContentView(dialogView);
        Utils.showFullScreen(dialog);
    }

    /**
     * Sync mode only: fetches the people matching the saved filter (GetAllPeople), then binds them.
     */
    private class LoadPeople extends AsyncTask<Void, Integer, Void>
    {
        /**
         * Not cancelable, so the user waits for the fetch to end before touching the list.
         */
        private final CustomAlertDialog dialog = new CustomAlertDialog(AssignPeople.this, 5);
        String serverStatus = "";

        @Override
        protected void onPreExecute()
        {
            dialog.setTitleText("Loading...");
            dialog.setContentText("Members");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // On failure the list keeps whatever it showed before, empty on first load, and the
            // message is shown as a toast.
            if (serverStatus.equals("OK"))
                Rebind();
            else
                Utils.ShowToast(AssignPeople.this, serverStatus);

            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... nothing)
        {
            try
            {
                // A missing Wi-Fi entry is not checked for null, so that case ends in the catch
                // and shows invalid_server_response.
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfoWIFI = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo networkInfodata = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (!networkInfoWIFI.isConnected() && (networkInfodata == null || !networkInfodata.isConnected()))
                {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                // The Gson instance carries the project's date deserializer so GetAllPeople can
                // parse dates in the people it stores.
                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
                serverStatus = GetAllPeople.Load(AssignPeople.this, dbHelper, dbHelper.getValue(SettingKey.APIKey), gson);
            }
            catch (Exception ex) { serverStatus = getString(R.string.invalid_server_response); }

            return null;
        }
    }

    /**
     * Allocates the selected members to TK_ID with the given shift id. Offline it queues the
     * allocation and moves the local rows; otherwise it posts to the server.
     */
    private class AddPeople extends AsyncTask<String, Integer, Void>
    {
        /**
         * Cancelable, unlike LoadPeople's dialog, so the user can abort the request.
         */
        private final CustomAlertDialog dialog = new CustomAlertDialog(AssignPeople.this, 5);
        String serverStatus = "";
        /**
         * A base-URL client exists from the start so onCancel always has a connection manager to
         * shut down, even before the real request client is made.
         */
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));

        @Override
        protected void onPreExecute()
        {
            dialog.setTitleText("Updating");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface sDialog)
                {
                    // Shuts down the connections of the client held now and swaps in a fresh
                    // base-URL client.
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            // Progress 1 is published just before the request is built and only resets the dialog
            // text.
            if (progress[0] == 1)
            {
                dialog.setTitleText("Updating");
                dialog.setContentText("Please wait...");
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // On success the caller gets RESULT_SUBMITTED and the screen closes; any other status
            // keeps the screen open with the selection intact.
            if (serverStatus.equals("OK"))
            {
                Utils.ShowToast(AssignPeople.this, "Allocated Successfully");
                setResult(CODES.RESULT_SUBMITTED);
                finish();
            }
            else
                Utils.ShowToast(AssignPeople.this, serverStatus);

            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(String... params)
        {
            try
            {
                // Shift row id chosen in SelectShift, as text.
                String shift = params[0];
                // The ids the repository returns for the ticked entries in the pool; both branches
                // below work from this list.
                List<Long> ids = personRepo.SelectAllItemRowIds(POOL, selections);

                // offline mode: queue one add-member update per member and move the local rows
                if (!Utils.GetSyncMode(dbHelper))
                {
                    // Formatted once, so every update queued in this allocation carries the same
                    // timestamp.
                    String date = Utils.getDateFormat(dbHelper).format(new Date());
                    // One queued update per member, each with the task, the add-member action and
                    // the shift.
                    for (Long id : ids)
                        updateRepo.Create(String.valueOf(id), TK_ID, CODES.TASK, CODES.ACTION_ADD_MEMBER, shift, date);

                    // Rows are moved to the task before counting, so the task's stored count
                    // includes them; a task with 3 people gaining 2 is stored as 5.
                    personRepo.Update(TK_ID, ids);
                    taskRepo.Update(TK_ID, personRepo.Count(TK_ID));

                    serverStatus = "OK";
                    return null;
                }

                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfoWIFI = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo networkInfodata = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (!networkInfoWIFI.isConnected() && (networkInfodata == null || !networkInfodata.isConnected()))
                {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                // Sent before building the request, so the dialog reads "Updating" while the post
                // runs.
                publishProgress(1);
                webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/task/AssignPeople/");
                webService.ApiKey = dbHelper.getValue(SettingKey.APIKey);
                webService.site = dbHelper.getValue(SettingKey.SelectedSiteId);

                GeneralRequest request = new GeneralRequest();
                // Long.valueOf throws on a null or non-numeric value, which the catch turns into
                // invalid_server_response.
                request.ProductionRowId = Long.valueOf(PO_ID);
                request.TaskRowId = Long.valueOf(TK_ID);
                request.ShiftRowId = Long.valueOf(shift);
                request.memberRowIds = new ArrayList<Long>();
                request.memberRowIds.addAll(ids);

                // One trade for the whole allocation: null when the placeholder is chosen,
                // otherwise the same id for each member.
                Long TradeRowId = null;
                if (spTrade.getTag() != null)
                    TradeRowId = Long.valueOf(spTrade.getTag().toString());

                // The member ids go out twice, as memberRowIds and inside Members with their
                // trade.
                request.Members = new ArrayList<AssignMember>();
                for (Long id : ids)
                {
                    AssignMember m = new AssignMember();
                    m.MemberRowId = id;
                    m.TradeRowId = TradeRowId;
                    request.Members.add(m);
                }

                String response = webService.webInvoke("POST", request);

                // Either text is treated as the server not being reached, not as a parse failure.
                if (response.contains("File or directory not found") || response.equals("{}"))
                {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                Type type = new TypeToken<GeneralResponse>() {}.getType();
                GeneralResponse assignResponse = new Gson().fromJson(response, type);

                // The server's message is shown with a leading "*"; a status of 400 with message
                // "X" shows "*X".
                if (assignResponse.status != 200)
                {
                    serverStatus = "*" + assignResponse.message;
                    return null;
                }

                // AssignedPeople reloads the task's people and its count when this screen closes.
                serverStatus = "OK";
            }
            catch (Exception ex) { serverStatus = getString(R.string.invalid_server_response); }

            return null;
        }
    }
}
