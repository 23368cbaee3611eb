/*
 * Shows the members allocated to one task in two tabs, the foreman's own team and everyone else,
 * and lets the user select, deallocate, reassign or add members. onCreate reads the production and
 * task row ids from the intent. It then either builds the foreman's member tree straight from the
 * local database (BuildGroupTree), or first fetches defaults through Defaults, whose callback
 * starts that build. BuildGroupTree fills FormanIds, which every repository query in Rebind
 * filters by, so Rebind is meant to run after a build. RemovePeople deallocates the selected
 * members either as queued local updates or through a POST, then refreshes and may pass the
 * remaining selection to ReassignPeople.
 */
package com.valtarex.people;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.valtarex.adapters.AssignedPeopleAdapter;
import com.valtarex.adapters.AssignedPeopleOthersAdapter;
import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.AppSecurity;
import com.valtarex.apis.Defaults;
import com.valtarex.db.AssignedPersonRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.MemberCategoryRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.db.UpdatesRepository;
import com.valtarex.sync.AssignedPerson;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.Task;
import com.valtarex.sync.WebService;
import com.valtarex.views.CustomLabel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AssignedPeople extends BaseActivity implements View.OnClickListener, SearchView.OnQueryTextListener
{
    /**
     * Field initializers run before onCreate, so the helper gets the activity as its context, and
     * all four repositories share that one helper.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    MemberCategoryRepository memberCategoryRepo = new MemberCategoryRepository(dbHelper);
    AssignedPersonRepository personRepo = new AssignedPersonRepository(dbHelper);
    TaskRepository taskRepo = new TaskRepository(dbHelper);
    UpdatesRepository updateRepo = new UpdatesRepository(dbHelper);

    /**
     * Set from the MY_TASK extra. It picks which task query onCreate uses, where the project row
     * id comes from, and whether Init sends that id to Defaults.
     */
    boolean isMyTask;
    String serverStatus;
    
    /**
     * PO_ID and TK_ID are row ids kept as strings. RemovePeople parses both with Long.valueOf when
     * it builds the server request, and any parse failure ends up in its catch block.
     */
    String PO_ID;
    String TK_ID;
    /**
     * Project row id. It is taken from the task itself for my-task rows, and otherwise from the
     * selected-project setting. It is passed on to Defaults and to both child activities.
     */
    String ID;

    Button btnRefresh;   
    TabHost tabHost;

    LinearLayout layoutActions;

    TextView lblProject;
    TextView lblWorkPackage; 
    TextView lblTask;
    
    TextView lblMessage;

    CustomLabel lblCheckAll;
    TextView lblTotalAssigned;
    TextView lblTotalSelected;

    SearchView search;
    ListView lstMyTeam;
    ListView lstOthers;

    Button btnAllocate;
    Button btnReassign;
    Button btnDelete;

    /**
     * Cached number of members allocated to the task, recomputed from the repository by Rebind and
     * by the refresh paths.
     */
    long totalPeople = 0;
    Typeface font;
    /**
     * Icon glyph strings from resources. lblCheckAll's tag, "checked" or "unchecked", mirrors
     * which glyph is shown, and onClick tests that tag rather than the text.
     */
    String checked;
    String unchecked;
    
    /**
     * Row ids of the ticked members. Several handlers replace it with a new ArrayList instead of
     * clearing it, and each AssignedPeopleAdapter built in Rebind receives whichever list is
     * current at that moment.
     */
    List<String> selections;
    /**
     * Split of a selection made by the reassign button. RemovePeople reads mRemoveRowIds when it
     * runs without arguments, and its onPostExecute opens ReassignPeople for mAssignRowIds when
     * that list is not empty.
     */
    List<String> mAssignRowIds;
    List<String> mRemoveRowIds;
    
    /**
     * ParentRowID values of the foreman and of everyone below him, filled by BuildGroupTree. Count
     * and SelectByViewID use it to tell "My Team" rows from the others, and the check-all handler
     * uses it too. It stays null until the first build runs.
     */
    List<String> FormanIds;
    /**
     * Foreman setting read in onCreate. The value "-1" means no foreman, and BuildGroupTree then
     * puts "-1" into FormanIds.
     */
    String ForemanRowId; 
    
    TextView lblMyTeam;
    TextView lblOther;

    /**
     * Listener for the Defaults fetch made at start-up and by the refresh button. It only starts
     * the tree build once Defaults reports the task-people code.
     */
    OnHandleClickListener dClickListener = new OnHandleClickListener()
    {
        @Override
        public void handleItem(int position, List<String> data)
        {
            if (position == CODES.DEFAULTS_TASK_PEOPLE)
                new BuildGroupTree().execute();
        }
    };
   
    /**
     * Receives callbacks from the my-team adapter, and from Defaults when it runs after a child
     * activity returns. Any tick change resets the check-all glyph, because the selection may no
     * longer be complete.
     */
    OnHandleClickListener mClickListener = new OnHandleClickListener()
    {
        @Override
        public void handleItem(int position, List<String> data)
        {
            if (position == 0)
            {
                lblCheckAll.setText(unchecked);
                lblCheckAll.setTag("unchecked");
                Utils.SpanTextView(lblCheckAll);
                lblTotalSelected.setText(String.valueOf(selections.size()));
            }
            else if (position == 1)
            {
                lblTotalSelected.setText(String.valueOf(selections.size()));
            }
            else if (position == CODES.DEFAULTS_TASK_PEOPLE)
            {
                // After a sync fetch the stored task total may be stale, so it is recounted from
                // the people table before the tree is rebuilt.
                totalPeople = personRepo.CountAllocated(TK_ID);
                taskRepo.Update(TK_ID, totalPeople);

                new BuildGroupTree().execute();
            }
            else if (position == 1045)
            {
                // Passing ids as arguments makes doInBackground remove exactly these row ids
                // instead of mRemoveRowIds. Code 1045 passes two ids and 1046 passes one.
                new RemovePeople().execute(data.get(0), data.get(1));
            }
            else if (position == 1046)
            {
                new RemovePeople().execute(data.get(0));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The no-title window feature must be requested before setContentView, or the framework
        // rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_assigned_people);

        ExceptionHandler.Set(this);

        font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        checked = getResources().getString(R.string.icon_check_square);
        unchecked = getResources().getString(R.string.icon_uncheck_square);

        lblProject = (TextView) findViewById(R.id.lblProject);
        lblWorkPackage = (TextView) findViewById(R.id.lblWorkPackage);
        lblTask = (TextView) findViewById(R.id.lblTask);

        lblCheckAll = (CustomLabel) findViewById(R.id.lblCheckAll);
        lblCheckAll.setTag("unchecked");
        lblCheckAll.setOnClickListener(this);

        lblTotalAssigned = (TextView) findViewById(R.id.lblTotalAssigned);
        lblTotalSelected = (TextView) findViewById(R.id.lblTotalSelected);

        lblMessage = (TextView) findViewById(R.id.lblMessage);
        search = (SearchView) findViewById(R.id.search);
        
        // Recolours every TextView inside the SearchView, which covers both the query text and its
        // hint, to white on the dark header.
        for (TextView txtview : Utils.findChildrenByClass(search, TextView.class))
        {
            txtview.setTextColor(Color.WHITE);
            txtview.setHintTextColor(Color.WHITE);
        }
        search.setOnQueryTextListener(this);

        lstMyTeam = (ListView) findViewById(R.id.lstMyTeam);
        lstOthers = (ListView) findViewById(R.id.lstOthers);

        btnRefresh = (Button) findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);

        btnReassign = (Button) findViewById(R.id.btnReassign);
        btnReassign.setOnClickListener(this);

        btnDelete = (Button) findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);

        btnAllocate = (Button) findViewById(R.id.btnAllocate);
        btnAllocate.setOnClickListener(this);

        layoutActions = (LinearLayout) findViewById(R.id.layoutActions);

        tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec spec = tabHost.newTabSpec("My Team");
        spec.setIndicator("My Team");
        spec.setContent(R.id.tabMyTeam);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("View Others");
        spec2.setIndicator("View Others");
        spec2.setContent(R.id.tabOther);

        tabHost.addTab(spec);
        tabHost.addTab(spec2);

        // Every tab starts with the unselected background. Its title is centred and allowed to
        // wrap, so the "\n" in the count formats set below shows as a second line.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
        {
            tabHost.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_not_selected));

            View tabView = tabHost.getTabWidget().getChildTabViewAt(i);
            if (tabView != null)
            {
                View view = tabView.findViewById(android.R.id.title);
                if (view instanceof TextView)
                {
                    TextView tv = (TextView) view;
                    tv.setGravity(Gravity.CENTER);
                    tv.setSingleLine(false);

                    view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
        }

        // The first tab is highlighted by hand, because the change listener below fires only when
        // the tab changes, not for the initial tab.
        tabHost.getTabWidget().setCurrentTab(0);
        tabHost.getTabWidget().getChildAt(0).setBackground(getResources().getDrawable(R.drawable.tab_selected));
        tabHost.getTabWidget().getChildAt(0).setFocusable(false);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                // Resets every tab to the unselected background and then highlights only the
                // current one, so exactly one tab looks selected.
                for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
                    tabHost.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_not_selected));

                tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_selected));
            }
        });

        // Each title view's tag holds a format string that Rebind fills with a count. For example,
        // 7 team members display as "My Team\n 7 ".
        lblMyTeam = (TextView) tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        lblMyTeam.setTag("My Team\n %1$d ");
        
        lblOther = (TextView) tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        lblOther.setTag("View Others\n %1$d ");

        // Read before the extras because BuildGroupTree calls equals on it, whichever sync mode is
        // active.
        ForemanRowId = dbHelper.getValue(DatabaseHelper.SettingKey.ForemanId);
        
        // All per-task state comes from the launching intent's extras, and the selection lists are
        // created only inside this branch.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            PO_ID = bundle.getString("PO_ID");
            TK_ID = bundle.getString("TK_ID");
            isMyTask = bundle.getBoolean("MY_TASK", false);

            selections = new ArrayList<String>();
            mAssignRowIds = new ArrayList<String>();
            mRemoveRowIds = new ArrayList<String>();

            Task task;
            // My-task rows come from a separate query and carry their own project row id. For
            // other tasks the project id comes from the selected-project setting instead.
            if (isMyTask)
            {
                task = taskRepo.SelectMyTaskByRowId(TK_ID);
                ID = String.valueOf(task.mProjectRowId);
            }
            else
            {
                task = taskRepo.SelectByRowId(TK_ID);
                ID = dbHelper.getValue(DatabaseHelper.SettingKey.Project);
            }

            // Each header line shows "name ( # id )" with a fixed character sequence removed from
            // the id, and is hidden when that id is null.
            if (task.mProjectId != null)
                lblProject.setText(task.mProjectName + " ( # " + task.mProjectId.replace("ï¿½", "") + " ) ");
            else
                lblProject.setVisibility(View.GONE);

            if (task.mProductionId != null)
                lblWorkPackage.setText(task.mProductionName + " ( # " + task.mProductionId.replace("ï¿½","") + " ) ");
            else
                lblWorkPackage.setVisibility(View.GONE);

            if (task.TaskId != null)
                lblTask.setText(task.TaskName + " ( # " + task.TaskId.replace("ï¿½", "") + " ) ");
            else
                lblTask.setVisibility(View.GONE);
        }

        // Without sync mode there is nothing to fetch, so the refresh button is hidden and the
        // tree is built from local data. With sync mode, Init fetches first and dClickListener
        // starts the build.
        if (!Utils.GetSyncMode(dbHelper))
        {
            btnRefresh.setVisibility(View.GONE);
            new BuildGroupTree().execute();
        }
        else Init(dClickListener);
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_settings) return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btnRefresh)
        {
            // Refresh clears the selection in place and re-runs the fetch, which rebuilds the tree
            // through dClickListener.
            selections.clear();
            lblTotalSelected.setText(String.valueOf(selections.size()));
            Init(dClickListener);
        }
        else if (v.getId() == R.id.lblCheckAll)
        {
            // Check-all toggle. From "checked" it empties the selection. Otherwise it selects
            // every row id SelectAllTotalRowIds returns for this task and the current FormanIds.
            // In both cases Rebind rebuilds the adapters so the ticks match the new list.
            if (lblCheckAll.getTag().toString().equals("checked"))
            {
                selections = new ArrayList<String>();
                lblCheckAll.setText(unchecked);
                lblCheckAll.setTag("unchecked");
                Utils.SpanTextView(lblCheckAll);
                lblTotalSelected.setText(String.valueOf(selections.size()));

                Rebind();
            }
            else
            {
                selections = new ArrayList<String>();

                selections.addAll(personRepo.SelectAllTotalRowIds(String.valueOf(TK_ID),FormanIds));

                lblCheckAll.setText(checked);
                lblCheckAll.setTag("checked");
                Utils.SpanTextView(lblCheckAll);

                lblTotalSelected.setText(String.valueOf(selections.size()));

                Rebind();
            }

            // Any split left over from an earlier reassign is discarded, so a later RemovePeople
            // without arguments cannot act on stale ids.
            mAssignRowIds = new ArrayList<String>();
            mRemoveRowIds = new ArrayList<String>();
        }
        else if (v.getId() == R.id.btnReassign)
        {
            // Reassigning needs add-members access and at least one selected member; otherwise a
            // toast is shown and nothing changes.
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

            // members that are missing or offsite are deallocated, the rest reassigned
            mAssignRowIds = new ArrayList<String>();
            mRemoveRowIds = new ArrayList<String>();
            for (String id : selections)
            {
                AssignedPerson person = personRepo.SelectByRowId(id);
                if (person == null || person.ProductivityStatus.equals("offsite"))
                    mRemoveRowIds.add(id);
                else
                    mAssignRowIds.add(id);
            }

            // When some members must be removed, the user confirms first. Yes runs RemovePeople
            // without arguments, so it removes mRemoveRowIds and then opens ReassignPeople for
            // mAssignRowIds. For example, 5 selected with 2 offsite shows "2 member(s) absent!"
            // and, on Yes, removes 2 and reassigns 3. Cancel changes nothing.
            if (mRemoveRowIds.size() != 0)
            {
                final CustomAlertDialog dialog = new CustomAlertDialog(this, 3);
                dialog.setTitleText("Remove?")
                        .setContentText(String.valueOf(mRemoveRowIds.size()) + " member(s) absent!\nDeallocate them?")
                        .showCancelButton(true)
                        .setConfirmText("Yes")
                        .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(CustomAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                new RemovePeople().execute();
                            }
                        })
                        .setCancelText("Cancel")
                        .setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(CustomAlertDialog sDialog) {
                                sDialog.cancel();
                            }
                        })
                        .show();
            }
            else
                Reassign();
        }
        else if (v.getId() == R.id.btnDelete)
        {
            // Deleting needs delete-members access and a non-empty selection. All selected ids go
            // to mRemoveRowIds and mAssignRowIds stays empty, so RemovePeople refreshes the lists
            // instead of opening ReassignPeople.
            if (!AppSecurity.hasDeleteMembersAccess(dbHelper))
            {
                Utils.ShowToast(this, getString(R.string.InvalidAccess));
                return;
            }

            if (selections.size() == 0)
            {
                Utils.ShowToast(this, "Please select some members first");
                return;
            }

            mAssignRowIds = new ArrayList<String>();
            mRemoveRowIds = new ArrayList<String>();

            mRemoveRowIds.addAll(selections);

            new RemovePeople().execute();
        }
        else if (v.getId() == R.id.btnAllocate)
        {
            if (!AppSecurity.hasAddMembersAccess(dbHelper))
            {
                Utils.ShowToast(this, getString(R.string.InvalidAccess));
                return;
            }

            // AssignPeople and ReassignPeople both use request code 9, so onActivityResult treats
            // their return the same way.
            Intent allocate = new Intent(this, AssignPeople.class);
            allocate.putExtra("ID", ID);
            allocate.putExtra("TK_ID", TK_ID);
            allocate.putExtra("PO_ID", PO_ID);
            allocate.putExtra("MY_TASK", isMyTask);

            this.startActivityForResult(allocate, 9);
        }
    }

    @Override
    public void onBackPressed()
    {
        this.finish();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked: any return from either child activity clears the
        // selection, resets the check-all glyph and reloads. The reload is a local Rebind without
        // sync mode, or a fetch whose mClickListener callback recounts and rebuilds the tree with
        // sync mode.
        if (requestCode == 9)
        {
            selections = new ArrayList<String>();
            mAssignRowIds = new ArrayList<String>();

            lblCheckAll.setText(unchecked);
            lblCheckAll.setTag("unchecked");
            Utils.SpanTextView(lblCheckAll);

            lblTotalSelected.setText("0");
            
            if (!Utils.GetSyncMode(dbHelper))
                Rebind();
            else
                Init(mClickListener);
        }
    }

    /**
     * Defaults runs with the task-people code and reports back to the given listener. Only my-task
     * rows send the project row id as a third argument.
     */
    public void Init(OnHandleClickListener oClickListener)
    {
        Defaults defaults = new Defaults(this, CODES.DEFAULTS_TASK_PEOPLE, oClickListener);
        if (isMyTask == true)
            defaults.execute(PO_ID, TK_ID, ID);
        else
            defaults.execute(PO_ID, TK_ID);
    }

    /**
     * The cast is valid because every assignment to selections in this class creates an ArrayList.
     * The child activity receives the selected row ids as a string array list.
     */
    public void Reassign()
    {
        Intent reassign = new Intent(this, ReassignPeople.class);
        reassign.putExtra("ID", ID);
        reassign.putExtra("PO_ID", PO_ID);
        reassign.putExtra("TK_ID", TK_ID);
        reassign.putExtra("MY_TASK", isMyTask);
        reassign.putStringArrayListExtra("SELECTIONS", (ArrayList<String>) selections);

        this.startActivityForResult(reassign, 9);
    }

    /**
     * Builds FormanIds, the set of group keys for the foreman's team, behind a blocking dialog.
     * onPostExecute then calls Rebind on the UI thread once the set is complete.
     */
    private class BuildGroupTree extends AsyncTask<Void, Integer, Void>
    {
        private final CustomAlertDialog dialog = new CustomAlertDialog(AssignedPeople.this, 5);
        List<String> ListIds;

        @Override
        protected void onPreExecute()
        {
            dialog.setTitleText("Loading...");
            dialog.setContentText("Members");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {

        }

        @Override
        protected void onPostExecute(Void result)
        {
            Rebind();

            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... nothing)
        {
            // ListIds records every RowId already visited, so a member reached twice, or a parent
            // chain that loops, is expanded only once.
            ListIds = new ArrayList<String>();

            FormanIds = new ArrayList<>();
            if (!ForemanRowId.equals("-1"))
            {
                AssignedPerson user = personRepo.SelectByItemRowId(ForemanRowId);
                if (user != null)
                {
                    // A foreman with no parent is given the negative of his own RowId as
                    // ParentRowID, and that value is stored, so his group key cannot match any
                    // positive id. For example, RowId 42 becomes -42, and "-42" goes into
                    // FormanIds.
                    if (user.ParentRowID == null)
                    {
                        user.ParentRowID = user.RowId * -1;

                        personRepo.Update(user.RowId, user.ParentRowID);
                    }
                    FormanIds.add(String.valueOf(user.ParentRowID));
                }

                int index = 0;

                // populate the group tree
                List<AssignedPerson> list = personRepo.SelectByParentRowId(ForemanRowId);

                System.gc();

                // Direct children of the foreman. Each unseen row adds its ParentRowID as a group
                // key, then its subtree is walked using its ItemRowId as the next parent key.
                for (AssignedPerson row : list)
                {
                    if (!ListIds.contains(String.valueOf(row.RowId)))
                    {
                        ListIds.add(String.valueOf(row.RowId));

                        if (!FormanIds.contains(String.valueOf(row.ParentRowID)))
                            FormanIds.add(String.valueOf(row.ParentRowID));

                        // populate the group tree
                        PopulateGroupTree(String.valueOf(row.ItemRowId), index);
                    }
                }

                System.gc();
            }
            else
                FormanIds.add("-1");

            return null;
        }

        /**
         * Depth-first walk of one subtree, reusing the same ListIds and FormanIds, so keys
         * collected here add to those from doInBackground. index only grows with depth; the
         * recursion goes as deep as the tree.
         */
        public void PopulateGroupTree(String ParentRowId, int index)
        {
            // populate the group tree
            List<AssignedPerson> list = personRepo.SelectByParentRowId(String.valueOf(ParentRowId));
            for (AssignedPerson row : list)
            {
                if (!ListIds.contains(String.valueOf(row.RowId)))
                {
                    ListIds.add(String.valueOf(row.RowId));

                    if (!FormanIds.contains(String.valueOf(row.ParentRowID)))
                        FormanIds.add(String.valueOf(row.ParentRowID));

                    PopulateGroupTree(String.valueOf(row.ItemRowId), index + 1);
                }
            }
        }
    }
    
    /**
     * Recounts the allocated total, shows the empty message when it is zero, and fills both tab
     * titles from their tag formats. It then replaces both list adapters with fresh cursors, so it
     * must run on the UI thread after FormanIds is built.
     */
    public void Rebind()
    {
        totalPeople = personRepo.CountAllocated(TK_ID);

        lblMessage.setVisibility(totalPeople == 0? View.VISIBLE : View.GONE);
        lblTotalAssigned.setText(String.valueOf(totalPeople));

        int total = personRepo.Count(TK_ID, FormanIds, true);
        int totalOthers = personRepo.Count(TK_ID, FormanIds, false);

        lblMyTeam.setText(String.format(lblMyTeam.getTag().toString(), total));
        lblOther.setText(String.format(lblOther.getTag().toString(), totalOthers));

        final AssignedPeopleAdapter adapter = new AssignedPeopleAdapter(this, personRepo.SelectByViewID(TK_ID, FormanIds, true), 0, selections, mClickListener);
        final AssignedPeopleAdapter oldAdapter = (AssignedPeopleAdapter) lstMyTeam.getAdapter();
        lstMyTeam.setAdapter(adapter);
        // changeCursor(null) on the replaced adapter closes its old cursor once the new adapter is
        // in place.
        if (oldAdapter != null) oldAdapter.changeCursor(null);
        // Filtering re-queries the repository with the typed text, rather than filtering rows
        // already in memory.
        adapter.setFilterQueryProvider(new FilterQueryProvider()
        {
            public Cursor runQuery(CharSequence str) {
                return personRepo.SelectByViewID(TK_ID, FormanIds, true, str.toString());
            }
        });

        final AssignedPeopleOthersAdapter adapterOthers = new AssignedPeopleOthersAdapter(this, personRepo.SelectByViewID(TK_ID, FormanIds, false), 0);
        final AssignedPeopleOthersAdapter oldAdapterOthers = (AssignedPeopleOthersAdapter) lstOthers.getAdapter();
        lstOthers.setAdapter(adapterOthers);
        if (oldAdapterOthers != null) oldAdapterOthers.changeCursor(null);
        adapterOthers.setFilterQueryProvider(new FilterQueryProvider()
        {
            public Cursor runQuery(CharSequence str) {
                return personRepo.SelectByViewID(TK_ID, FormanIds, false, str.toString());
            }
        });
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        search.clearFocus();

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // Empty text rebinds both lists unfiltered. Any other text filters only the My Team
        // adapter through its query provider.
        if (TextUtils.isEmpty(newText))
            Rebind();
        else
            ((AssignedPeopleAdapter)lstMyTeam.getAdapter()).getFilter().filter(newText);

        return true;
    }

    /**
     * Deallocates members, given either as row-id arguments or, with no arguments, as
     * mRemoveRowIds. The result is reported through serverStatus, where "OK" means success and
     * anything else is shown as a toast.
     */
    private class RemovePeople extends AsyncTask<String, Integer, Void>
    {
        private final CustomAlertDialog dialog = new CustomAlertDialog(AssignedPeople.this, 5);
        /**
         * Built with the base URL when the task is created. doInBackground replaces it with the
         * endpoint URL before posting.
         */
        WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        String serverStatus = "";

        @Override
        protected void onPreExecute()
        {
            dialog.setTitleText("Updating");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();
            // Cancelling the dialog shuts down the client's connection manager, then swaps in a
            // fresh WebService so later use does not touch the closed one.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface sDialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            // Progress 1 is published once the network check passes, just before the request is
            // sent.
            if(progress[0] == 1)
            {
                dialog.setTitleText("Updating");
                dialog.setContentText("Please wait...");
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // On success, members kept back from a reassign (mAssignRowIds) become the new
            // selection, and ReassignPeople opens for them. The lists and task total are then
            // refreshed: rebuilt locally without sync mode, or fetched again through Init with
            // sync mode unless ReassignPeople opened (it reads the current rows by RowId; they
            // are fetched again when it returns).
            if (serverStatus.equals("OK"))
            {
                Utils.ShowToast(AssignedPeople.this, "Deallocated Successfully");

                selections = new ArrayList<String>();
                mRemoveRowIds = new ArrayList<String>();

                lblTotalSelected.setText("0");
                
                if (mAssignRowIds.size() != 0)
                {
                    selections.addAll(mAssignRowIds);
                    Reassign();
                }

                Rebind();

                if (!Utils.GetSyncMode(dbHelper))
                {
                    totalPeople = personRepo.CountAllocated(TK_ID);
                    taskRepo.Update(TK_ID, totalPeople);
                    new BuildGroupTree().execute();
                }
                else if (mAssignRowIds.size() == 0) Init(mClickListener);
            }
            else Utils.ShowToast(AssignedPeople.this, serverStatus);

            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(String... data)
        {
            try
            {
                // Explicit arguments take priority over the shared mRemoveRowIds list.
                List<String> rowIds = data.length > 0 ? Arrays.asList(data) : mRemoveRowIds;

                // offline mode: record the removal locally
                if (!Utils.GetSyncMode(dbHelper))
                {
                    // Offline, each removal is queued in the updates table under the member's item
                    // row id with a shared timestamp. Those rows are then updated with "-1" and
                    // the task total is recounted, so the change is recorded for a later upload.
                    String dateTaken = Utils.getDateFormat(dbHelper).format(new Date());
                    List<Long> mRemoveRowIds2 = new ArrayList<Long>();
                    mRemoveRowIds2.addAll(personRepo.SelectAllItemRowIds(TK_ID, rowIds));
                    for (Long id : mRemoveRowIds2)
                        updateRepo.Create(String.valueOf(id), TK_ID, CODES.TASK, CODES.ACTION_REMOVE_MEMBER, dateTaken);

                    personRepo.Update(String.valueOf(-1), mRemoveRowIds2);

                    // update total
                    int total = personRepo.Count(TK_ID);
                    taskRepo.Update(TK_ID, total);

                    serverStatus = "OK";
                    return null;
                }
            
                // check internet connection
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfoWIFI = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo networkInfodata = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // The request is sent only when Wi-Fi or mobile data reports a connection. The
                // mobile info may be null on devices without that network type.
                if (!networkInfoWIFI.isConnected() && (networkInfodata == null || !networkInfodata.isConnected()))
                {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                publishProgress(1);
                serverStatus = "";
                webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Production/RemovePeople/");

                String ApiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String SiteId = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);

                webService.ApiKey = ApiKey;
                webService.site = SiteId;

                // The body carries the production and task row ids as numbers, plus the item row
                // ids of the members being removed.
                GeneralRequest params = new GeneralRequest();
                params.ProductionRowId = Long.valueOf(PO_ID);
                params.TaskRowId = Long.valueOf(TK_ID);

                params.memberRowIds = new ArrayList<>();
                params.memberRowIds.addAll(personRepo.SelectAllItemRowIds(String.valueOf(TK_ID), rowIds));

                String response = webService.webInvoke("POST", params);

                Log.d("TASK-PEOPLE:DELETE",response);
                // A body containing "File or directory not found", or an empty JSON object, is
                // treated as no server communication rather than parsed.
                if (response.contains("File or directory not found"))
                {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                if (response.equals("{}"))
                {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                java.lang.reflect.Type type = new TypeToken<GeneralResponse>() {}.getType();
                // Status 200 means success. Any other status shows the server's message, and any
                // exception on the way is reported as an invalid server response.
                GeneralResponse productionResponse = new Gson().fromJson(response, type);

                if (productionResponse.status == 200) // 200 for success
                {
                    System.gc();
                    serverStatus = "OK";
                }
                else serverStatus = productionResponse.message;
            }
            catch (Exception ex) { serverStatus = getString(R.string.invalid_server_response); }

            return null;
        }
    }
}
