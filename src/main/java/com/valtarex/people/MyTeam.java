/*
 * Shows a foreman's team in four tabs: a collapsible group tree, all members, present members and
 * absent members. On start the local team table is emptied and LoadMyTeam fetches the team from
 * the server, stores absents and presents in MyTeamRepository, and then starts BuildGroupTree.
 * BuildGroupTree walks parent row ids into three parallel lists from which the tree is built.
 * Rebind rebuilds the tab counts and the three list adapters from the repository. Each tab keeps
 * its own selection list, shared with its adapter, and the adapter callback, check-all labels and
 * Clear button keep the counters in step. Reports-to opens SelectManagerDialog, whose callback
 * starts Update; Update posts the current tab's selected ids, deletes them locally, clears all
 * selections and reloads.
 */
package com.valtarex.people;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.MyTeamAdapter;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.Utils;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.AppSecurity;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.ManagerRepository;
import com.valtarex.db.MyTeamRepository;
import com.valtarex.dialogs.SelectManagerDialog;
import com.valtarex.sync.MassUpdateResponse;
import com.valtarex.sync.MyTeamResponse;
import com.valtarex.sync.UpdateRequest;
import com.valtarex.sync.WebService;
import com.valtarex.sync.sharedRespository;
import com.valtarex.views.CustomLabel;
import com.valtarex.views.IconLabel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.MyTeamGroupAdapter;
import pl.polidea.treeview.SimpleStandardAdapter;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

/**
 * Several fields here are written by the AsyncTasks below as well as by the UI thread, so the
 * order in which those tasks run decides what Rebind and the tree adapter see.
 */
public class MyTeam extends Activity implements View.OnClickListener {
    private TreeViewList treeView;
    private MyTeamGroupAdapter multipleAdapter;
    TextView lblGroup;
    TextView lblTotal1;
    TextView lblTotal2;
    TextView lblTotal3;
    CustomLabel lblCheckAll;
    CustomLabel lblCheckAll1;
    CustomLabel lblCheckAll2;
    CustomLabel lblCheckAll3;
    Typeface font;
    boolean isTextView = false;
    /**
     * Glyph strings shown as the text of the check-all labels; the label tag carries the matching
     * "checked" or "unchecked" word, and onClick reads the tag, not the text.
     */
    String checked;
    String unchecked;
    Button btnReportsTo;
    Button btnClear;
    SearchView search1;
    SearchView search2;
    SearchView search3;
    TextView lblMessage;
    TextView lblMessagePresent;
    TextView lblMessageAbsent;
    MyTeamAdapter adapter1;
    MyTeamAdapter adapter2;
    MyTeamAdapter adapter3;
    /**
     * Tree state for the group tab. It is null while BuildGroupTree is running, and Rebind
     * rebuilds the tree adapter only when it is non-null.
     */
    private TreeStateManager<Long> manager = null;
    /**
     * Deepest level seen while building the tree; the tree adapter gets maxLevel + 1 as its level
     * count. It is only ever raised, never reset between reloads.
     */
    int maxLevel = 0;
    TextView lblTotalSelected;
    TextView lblTotalSelected1;
    TextView lblTotalSelected2;
    TextView lblTotalSelected3;

    ListView lstAll;
    ListView lstPresent;
    ListView lstAbsent;

    /**
     * ListData, ListIds and tempList are filled in step by BuildGroupTree, so element N of each
     * refers to the same member. tempList holds that member's depth as a string.
     */
    ArrayList<MyTeamResponse.ResponseMember> ListData;
    ArrayList<String> ListIds;
    ArrayList<String> tempList;

    /**
     * Foreman row id read from settings in onCreate; it is sent as the GetMyTeam query parameter,
     * and BuildGroupTree maps "-1" to "0".
     */
    String ForemanRowId;

    TabHost tabHost;
    /**
     * One selection list per tab, indexed like the tabs: 0 group, 1 all, 2 present, 3 absent. Each
     * holds member ItemRowId values as strings and is handed to that tab's adapter.
     */
    List<String> selections = new ArrayList<String>();
    List<String> selections1 = new ArrayList<String>();
    List<String> selections2 = new ArrayList<String>();
    List<String> selections3 = new ArrayList<String>();

    /**
     * The helper is built with the activity as context at field initialisation; both repositories
     * share this one helper.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    ManagerRepository managerRepo = new ManagerRepository(dbHelper);
    MyTeamRepository teamRepo = new MyTeamRepository(dbHelper);

    /**
     * Callback shared by the list adapters, the tree adapter and the manager dialog; it always
     * acts on whichever tab is current.
     */
    OnHandleClickListener mClickListener = new OnHandleClickListener() {
        @Override
        public void handleItem(int flag, List<String> selections) {
            // Flag 0 drops the check-all label back to unchecked and refreshes the count. Flag 1
            // only refreshes the count, because selecting one row does not mean every row is
            // selected. Flag 1067 passes the list's first element to Update, which parses it as a
            // manager row id.
            if (flag == 0) {
                SetSelections(tabHost.getCurrentTab(), false);
            } else if (flag == 1) {
                SetSelections(tabHost.getCurrentTab(), true);
            } else if (flag == 1067) {
                new Update().execute(selections.get(0));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView; the framework rejects it
        // afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_team);
        ExceptionHandler.Set(this);

        font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        checked = getResources().getString(R.string.icon_check_square);
        unchecked = getResources().getString(R.string.icon_uncheck_square);

        IconLabel lblRefresh = (IconLabel) findViewById(R.id.lblRefresh);
        lblRefresh.setOnClickListener(this);

        lblTotalSelected = (TextView) findViewById(R.id.lblTotalSelected);
        lblTotalSelected1 = (TextView) findViewById(R.id.lblTotalSelected1);
        lblTotalSelected2 = (TextView) findViewById(R.id.lblTotalSelected2);
        lblTotalSelected3 = (TextView) findViewById(R.id.lblTotalSelected3);

        lblMessage = (TextView) findViewById(R.id.lblMessage);
        lblMessagePresent = (TextView) findViewById(R.id.lblMessagePresent);
        lblMessageAbsent = (TextView) findViewById(R.id.lblMessageAbsent);

        treeView = (TreeViewList) findViewById(R.id.treeList);

        lstAll = (ListView) findViewById(R.id.lstAll);
        lstPresent = (ListView) findViewById(R.id.lstPresent);
        lstAbsent = (ListView) findViewById(R.id.lstAbsent);

        tabHost = (TabHost) findViewById(R.id.tabHost);
        // setup() is required before tabs are added when the TabHost is looked up by id rather
        // than hosted by a TabActivity.
        tabHost.setup();

        // Tab for the group tree
        TabSpec groupTab = tabHost.newTabSpec("Group");
        // setting Title for the Tab
        groupTab.setIndicator("Group");
        groupTab.setContent(R.id.tabGroup);

        TabSpec listTab = tabHost.newTabSpec("List");
        listTab.setIndicator("List");
        listTab.setContent(R.id.tabAll);

        TabSpec presentTab = tabHost.newTabSpec("Present");
        presentTab.setIndicator("Present");
        presentTab.setContent(R.id.tabPresent);

        TabSpec absentTab = tabHost.newTabSpec("Absent");
        absentTab.setIndicator("Absent");
        absentTab.setContent(R.id.tabAbsent);

        tabHost.addTab(groupTab);
        tabHost.addTab(listTab);
        tabHost.addTab(presentTab);
        tabHost.addTab(absentTab);

        // Styles every tab indicator: an unselected background, and a centred title allowed onto
        // several lines, so that the "Name\n count" text set by Rebind shows as two lines.
        for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
        {
            tabHost.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_not_selected));
            final View view = tabHost.getTabWidget().getChildTabViewAt(i);
            if (view != null) {
                final View tv = view.findViewById(android.R.id.title);
                if (tv instanceof TextView) {
                    ((TextView)tv).setGravity(Gravity.CENTER);
                    ((TextView)tv).setSingleLine(false);
                    tv.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
                    tv.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;

                }
            }
        }
        // Tab 0 starts selected, so it gets the selected background by hand; the change listener
        // below only runs on later switches.
        tabHost.getTabWidget().setCurrentTab(0);
        tabHost.getTabWidget().getChildAt(0).setBackground(getResources().getDrawable(R.drawable.tab_selected));
        tabHost.getTabWidget().getChildAt(0).setFocusable(false);
        // On every switch all backgrounds are reset and then the current tab is highlighted, so
        // exactly one tab looks selected.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
                {
                    tabHost.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_not_selected));
                }
                tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_selected));
            }
        });

        // Each title's tag holds a format template that Rebind fills with a count; for example
        // "Present\n %1$d " with 7 present members gives "Present\n 7 ".
        lblGroup = (TextView) tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        lblGroup.setTag("Group\n %1$d ");
        lblTotal1 = (TextView) tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        lblTotal1.setTag("List\n %1$d ");
        lblTotal2 = (TextView) tabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
        lblTotal2.setTag("Present\n %1$d ");
        lblTotal3 = (TextView) tabHost.getTabWidget().getChildAt(3).findViewById(android.R.id.title);
        lblTotal3.setTag("Absent\n %1$d ");

        // Every check-all label starts tagged "unchecked", because onClick decides between
        // select-all and clear from the tag.
        lblCheckAll = (CustomLabel) findViewById(R.id.lblCheckAll);
        lblCheckAll.setTag("unchecked");
        lblCheckAll.setOnClickListener(this);
        lblCheckAll1 = (CustomLabel) findViewById(R.id.lblCheckAll1);
        lblCheckAll1.setTag("unchecked");
        lblCheckAll1.setOnClickListener(this);
        lblCheckAll2 = (CustomLabel) findViewById(R.id.lblCheckAll2);
        lblCheckAll2.setTag("unchecked");
        lblCheckAll2.setOnClickListener(this);
        lblCheckAll3 = (CustomLabel) findViewById(R.id.lblCheckAll3);
        lblCheckAll3.setTag("unchecked");
        lblCheckAll3.setOnClickListener(this);

        btnReportsTo = (Button) findViewById(R.id.btnReportsTo);
        btnReportsTo.setOnClickListener(this);

        btnClear = (Button) findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);

        // Recolours every TextView inside each SearchView, query text and hint, to white.
        search1 = (SearchView) findViewById(R.id.search1);
        List<TextView> editTextList = (List<TextView>) Utils.findChildrenByClass(search1, TextView.class);
        for (TextView txtEdit : editTextList) {
            txtEdit.setTextColor(Color.WHITE);
            txtEdit.setHintTextColor(Color.WHITE);
        }

        search2 = (SearchView) findViewById(R.id.search2);
        editTextList = (List<TextView>) Utils.findChildrenByClass(search2, TextView.class);
        for (TextView txtEdit : editTextList) {
            txtEdit.setTextColor(Color.WHITE);
            txtEdit.setHintTextColor(Color.WHITE);
        }

        search3 = (SearchView) findViewById(R.id.search3);
        editTextList = (List<TextView>) Utils.findChildrenByClass(search3, TextView.class);
        for (TextView txtEdit : editTextList) {
            txtEdit.setTextColor(Color.WHITE);
            txtEdit.setHintTextColor(Color.WHITE);
        }

        // Filtering runs on each keystroke. The null check covers typing before Rebind has
        // attached an adapter, and the query itself runs through the FilterQueryProvider that
        // Rebind installs.
        search1.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search1.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (lstAll.getAdapter() != null) ((MyTeamAdapter) lstAll.getAdapter()).getFilter().filter(newText);
                return true;
            }
        });

        search2.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search2.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (lstPresent.getAdapter() != null) ((MyTeamAdapter) lstPresent.getAdapter()).getFilter().filter(newText);
                return true;
            }
        });

        search3.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search3.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (lstAbsent.getAdapter() != null) ((MyTeamAdapter) lstAbsent.getAdapter()).getFilter().filter(newText);
                return true;
            }
        });

        // Read before the first load, because LoadMyTeam's URL and BuildGroupTree's root lookup
        // both use it.
        ForemanRowId = dbHelper.getValue(DatabaseHelper.SettingKey.ForemanId);

        // Empties the local table before the first load, so a failed load shows zero counts and
        // the empty-list messages rather than stale members.
        teamRepo.Delete();
        new LoadMyTeam().execute();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.lblRefresh) {
            new LoadMyTeam().execute();
        } else if (v.getId() == R.id.lblCheckAll || v.getId() == R.id.lblCheckAll1 || v.getId() == R.id.lblCheckAll2 || v.getId() == R.id.lblCheckAll3) {
            // The tag toggles the state: a "checked" label clears the current tab, anything else
            // selects every member it lists. Rebind follows so the rows are redrawn against the
            // new selection list.
            if (v.getTag().toString().equals("checked")) {
                ClearSelections(tabHost.getCurrentTab(), false);
                Rebind();
            } else {
                ClearSelections(tabHost.getCurrentTab(), true);
                Rebind();
            }
        } else if (v.getId() == R.id.btnReportsTo) {
            ReportsTo();
        } else if (v.getId() == R.id.btnClear) {
            // Clear does nothing when the current tab has no selections, which skips a needless
            // Rebind.
            if ((tabHost.getCurrentTab() == 0 && selections.size() == 0)
                    || (tabHost.getCurrentTab() == 1 && selections1.size() == 0)
                    || (tabHost.getCurrentTab() == 2 && selections2.size() == 0)
                    || (tabHost.getCurrentTab() == 3 && selections3.size() == 0)
                    ) {
                return;
            }

            ClearSelections(tabHost.getCurrentTab(), false);
            Rebind();
        }
    }

    /**
     * Resets the selection list of one tab and, when checkAll is true, fills it from the
     * repository. Tabs 0 and 1 take every member and tabs 2 and 3 only members with status
     * "Present" or "Absent". It then sets that tab's check-all glyph, tag and selected count; the
     * other tabs are untouched. For example, select-all on the Present tab with 3 present members
     * leaves selections2 holding their 3 ids and the label showing 3. Callers run Rebind
     * afterwards to redraw the rows.
     */
    void ClearSelections(int tabIndex, boolean checkAll) {
        String icon = checkAll ? checked : unchecked;
        String tag = checkAll ? "checked" : "unchecked";

        switch (tabIndex) {
            case 0:
                selections.clear();
                if (checkAll) {
                    List<MyTeamResponse.ResponseMember> members = teamRepo.SelectAll();
                    for (MyTeamResponse.ResponseMember member : members) {
                        selections.add(String.valueOf(member.ItemRowId));
                    }
                }
                lblCheckAll.setText(icon);
                lblCheckAll.setTag(tag);
                Utils.SpanTextView(lblCheckAll);

                lblTotalSelected.setText(String.valueOf(selections.size()));

                break;
            case 1:
                selections1.clear();
                if (checkAll) {
                    List<MyTeamResponse.ResponseMember> members = teamRepo.SelectAll();
                    for (MyTeamResponse.ResponseMember member : members) {
                        selections1.add(String.valueOf(member.ItemRowId));
                    }
                }
                lblCheckAll1.setText(icon);
                lblCheckAll1.setTag(tag);
                Utils.SpanTextView(lblCheckAll1);

                lblTotalSelected1.setText(String.valueOf(selections1.size()));

                break;
            case 2:
                selections2.clear();
                if (checkAll) {
                    List<MyTeamResponse.ResponseMember> members = teamRepo.SelectAllByStatus("Present");
                    for (MyTeamResponse.ResponseMember member : members) {
                        selections2.add(String.valueOf(member.ItemRowId));
                    }
                }
                lblCheckAll2.setText(icon);
                lblCheckAll2.setTag(tag);
                Utils.SpanTextView(lblCheckAll2);

                lblTotalSelected2.setText(String.valueOf(selections2.size()));

                break;
            case 3:
                selections3.clear();
                if (checkAll) {
                    List<MyTeamResponse.ResponseMember> members = teamRepo.SelectAllByStatus("Absent");
                    for (MyTeamResponse.ResponseMember member : members) {
                        selections3.add(String.valueOf(member.ItemRowId));
                    }
                }
                lblCheckAll3.setText(icon);
                lblCheckAll3.setTag(tag);
                Utils.SpanTextView(lblCheckAll3);

                lblTotalSelected3.setText(String.valueOf(selections3.size()));

                break;
        }
    }

    /**
     * Called through the adapter callback after a row's checkbox changed; it does not touch the
     * selection list itself. When checkAll is false the tab's check-all label is reset to
     * unchecked. In every case the count is re-read from the list size.
     */
    void SetSelections(int tabIndex, boolean checkAll) {
        switch (tabIndex) {
            case 0:
                if (!checkAll) {
                    lblCheckAll.setText(unchecked);
                    lblCheckAll.setTag("unchecked");
                    Utils.SpanTextView(lblCheckAll);
                }

                lblTotalSelected.setText(String.valueOf(selections.size()));

                break;
            case 1:
                if (!checkAll) {
                    lblCheckAll1.setText(unchecked);
                    lblCheckAll1.setTag("unchecked");
                    Utils.SpanTextView(lblCheckAll1);
                }

                lblTotalSelected1.setText(String.valueOf(selections1.size()));

                break;
            case 2:
                if (!checkAll) {
                    lblCheckAll2.setText(unchecked);
                    lblCheckAll2.setTag("unchecked");
                    Utils.SpanTextView(lblCheckAll2);
                }

                lblTotalSelected2.setText(String.valueOf(selections2.size()));

                break;
            case 3:
                if (!checkAll) {
                    lblCheckAll3.setText(unchecked);
                    lblCheckAll3.setTag("unchecked");
                    Utils.SpanTextView(lblCheckAll3);
                }

                lblTotalSelected3.setText(String.valueOf(selections3.size()));

                break;
        }
    }

    /**
     * Checks run in order: mass-update access first, then a non-empty selection on the current
     * tab, and only then the manager dialog. The dialog answers through mClickListener, which
     * starts Update.
     */
    void ReportsTo() {
        if (!AppSecurity.hasMassUpdateAccess(dbHelper)) {
            Utils.ShowToast(this, getString(R.string.InvalidAccess));
            return;
        }

        if ((tabHost.getCurrentTab() == 0 && selections.size() == 0)
                || (tabHost.getCurrentTab() == 1 && selections1.size() == 0)
                || (tabHost.getCurrentTab() == 2 && selections2.size() == 0)
                || (tabHost.getCurrentTab() == 3 && selections3.size() == 0)
                ) {
            Utils.ShowToast(this, "Please select some members first");
            return;
        }

        new SelectManagerDialog(MyTeam.this, mClickListener).create();
    }

    /**
     * Rebuilds every view from the local table. Counts come from the repository, not from the
     * lists, and a zero count shows that tab's empty message.
     */
    void Rebind() {
        int total = teamRepo.Count();
        int totalPresent = teamRepo.Count("Present");
        int totalAbsent = teamRepo.Count("Absent");

        lblGroup.setText(String.format(lblGroup.getTag().toString(), total));
        lblTotal1.setText(String.format(lblTotal1.getTag().toString(), total));
        lblTotal2.setText(String.format(lblTotal2.getTag().toString(), totalPresent));
        lblTotal3.setText(String.format(lblTotal3.getTag().toString(), totalAbsent));

        lblMessage.setVisibility(total == 0 ? View.VISIBLE : View.GONE);
        lblMessagePresent.setVisibility(totalPresent == 0 ? View.VISIBLE : View.GONE);
        lblMessageAbsent.setVisibility(totalAbsent == 0 ? View.VISIBLE : View.GONE);

        // The old adapters are given a null cursor before new adapters are made over fresh
        // queries.
        if (adapter1 != null) adapter1.changeCursor(null);
        if (adapter2 != null) adapter2.changeCursor(null);
        if (adapter3 != null) adapter3.changeCursor(null);
        // Each new list adapter receives its tab's selection list, so rows keep their checked
        // state across rebinds.
        adapter1 = new MyTeamAdapter(this, teamRepo.Select(), 0, selections1, mClickListener);
        adapter1.ViewType("Current Shift");
        lstAll.setAdapter(adapter1);
        // Search text on the all-members tab is turned into a repository query over all members;
        // the two status tabs below add their status to the same kind of filter.
        adapter1.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                return teamRepo.SelectByFilter(constraint.toString());
            }
        });

        adapter2 = new MyTeamAdapter(this, teamRepo.SelectByStatus("Present"), 0, selections2, mClickListener);
        adapter2.ViewType("Current Shift");
        lstPresent.setAdapter(adapter2);
        adapter2.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                return teamRepo.SelectByFilter_Status(constraint.toString(), "Present");
            }
        });

        adapter3 = new MyTeamAdapter(this, teamRepo.SelectByStatus("Absent"), 0, selections3, mClickListener);
        adapter3.ViewType("Current Shift");
        lstAbsent.setAdapter(adapter3);
        adapter3.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                return teamRepo.SelectByFilter_Status(constraint.toString(), "Absent");
            }
        });

        // The tree adapter is rebuilt from the lists of the last BuildGroupTree, and only when a
        // manager exists; collapseChildren(null) folds the tree back to its top level.
        if (manager != null) {
            multipleAdapter = new MyTeamGroupAdapter(MyTeam.this, selections, manager, maxLevel + 1, ListIds, ListData, mClickListener);
            treeView.setAdapter(multipleAdapter);
            treeView.setCollapsible(true);
            manager.collapseChildren(null);
        }
    }

    public void onClickCheckBox(View view) {
        if (view == null)
            return;

        Object tag = view.getTag();
        SimpleStandardAdapter.NodeInfo children = (SimpleStandardAdapter.NodeInfo) tag;
    }

    /**
     * Depth-first walk that appends each child of parentRowId and then, right away, that child's
     * own descendants, so every member follows its parent in the lists. This order is what
     * sequentiallyAddNextNode needs. Children get level + 1; for example top member A at 0, with
     * child B and grandchild C, yields levels "0", "1", "2". Recursion depth equals tree depth.
     */
    public void PopulateGroupTree(String parentRowId, int level) {
        List<MyTeamResponse.ResponseMember> members = teamRepo.SelectByParentItemRowId(String.valueOf(parentRowId));
        level = level + 1;

        for (MyTeamResponse.ResponseMember member : members) {
            tempList.add(String.valueOf(level));
            ListIds.add(String.valueOf(member.ItemRowId.longValue()));
            ListData.add(member);
            PopulateGroupTree(String.valueOf(member.ItemRowId.longValue()), level);
        }
    }

    /**
     * Fetches the team for ForemanRowId and replaces the local table. serverStatus is "OK" only
     * after a status 200 reply has been stored.
     */
    private class LoadMyTeam extends AsyncTask<Void, Integer, Void> {
        String serverStatus;
        private final CustomAlertDialog dialog = new CustomAlertDialog(MyTeam.this, 5);
        WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

        protected void onPreExecute() {
            dialog.setTitleText("Connecting to server");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            // Cancelling shuts down the current HTTP client's connection manager and installs a
            // fresh WebService on the base server URL.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
                }
            });
        }

        /**
         * execute() runs BuildGroupTree's onPreExecute at once on this thread, setting manager to
         * null, so the Rebind that follows refreshes the lists but leaves the tree until
         * BuildGroupTree finishes.
         */
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("OK")) {
                new BuildGroupTree().execute();
                Rebind();
            } else {
                // On failure the local table was not replaced, because only a 200 reply deletes
                // it, so Rebind re-attaches the lists to whatever rows it still holds. A status
                // other than 200, 400 or 500 leaves serverStatus empty, and an empty toast is
                // shown.
                lstAll.setAdapter(null);
                lstPresent.setAdapter(null);
                lstAbsent.setAdapter(null);
                Rebind();
                Utils.ShowToast(MyTeam.this, serverStatus);
            }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        protected Void doInBackground(Void... nope) {
            try {
                ConnectivityManager cm = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo isWifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo isCellularnetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // The device counts as offline only when Wi-Fi is not connected and mobile data is
                // not connected. A null Wi-Fi NetworkInfo throws here and lands in the catch below.
                if (!isWifiNetwork.isConnected() && (isCellularnetwork == null || !isCellularnetwork.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                // Progress 1 switches the dialog text from connecting to loading once a network is
                // available.
                publishProgress(1);
                serverStatus = "";

                String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                // This Gson instance parses Date fields with Utils.JsonDateDeserializer.
                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();

                webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/mobile/GetMyTeam?ForemanRowId=" + ForemanRowId);

                String APIkey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String SiteId = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                webService.ApiKey = APIkey;
                webService.site = SiteId;

                // A reply containing the "File or directory not found" text, or exactly "{}", is
                // treated as no communication with the server.
                String serverResponse = webService.webInvoke("GET", APIKey);
                if (serverResponse.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                if (serverResponse.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                // Gson returns null for empty input, which is reported as an invalid response.
                MyTeamResponse response = gson.fromJson(serverResponse, new TypeToken<MyTeamResponse>() {
                }.getType());
                if (response == null) {
                    serverStatus = getString(R.string.invalid_server_response);
                    return null;
                }

                // On 200 the table is emptied and refilled, absents first and then presents, each
                // row stored with its status string; those strings are what the Present and Absent
                // tabs query.
                if (response.status == 200) {
                    teamRepo.Delete();
                    teamRepo.Create(response.Data.Absents, "Absent");
                    teamRepo.Create(response.Data.Presents, "Present");
                    serverStatus = "OK";
                } else if (response.status == 400) {
                    serverStatus = "No data found";
                } else if (response.status == 500) {
                    serverStatus = "Internal Server Error";
                }

                System.gc();

            } catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }

        public void onProgressUpdate(Integer... progress) {
            if (progress[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }
        }
    }

    private class BuildGroupTree extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(MyTeam.this, 5);

        /**
         * Shows a loading dialog that cannot be cancelled while the tree lists are rebuilt.
         */
        @Override
        protected void onPreExecute() {
            this.dialog.setTitleText("Loading...");
            this.dialog.setContentText("Members");
            this.dialog.setCancelable(false);
            this.dialog.show();
            // The lists are rebuilt in the background, so Rebind leaves the tree alone until
            // onPostExecute installs the new manager.
            manager = null;
        }

        /**
         * Builds the tree from tempList in order, giving node N the id N. Node N therefore matches
         * element N of ListIds and ListData, which are handed to the adapter together with the
         * manager.
         */
        @Override
        protected void onPostExecute(Void result) {
            manager = new InMemoryTreeStateManager<Long>();
            final TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);
            int cnt = 0;
            for (String level : tempList) {
                // The level string is parsed back to an int; levels must arrive in depth-first
                // order with each child one deeper than its parent, which PopulateGroupTree
                // guarantees.
                treeBuilder.sequentiallyAddNextNode(Long.valueOf(cnt), Integer.valueOf(level));
                // For example, levels "0", "1", "2" raise maxLevel to 2, so the adapter is built
                // for 3 levels.
                if (Integer.valueOf(level) > maxLevel) maxLevel = Integer.valueOf(level);

                cnt++;
            }

            multipleAdapter = new MyTeamGroupAdapter(MyTeam.this, selections, manager, maxLevel + 1, ListIds, ListData, mClickListener);
            treeView.setAdapter(multipleAdapter);
            treeView.setCollapsible(true);
            manager.collapseChildren(null);

            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        /**
         * Flattens the team into ListIds, ListData and tempList from the local table written by
         * LoadMyTeam.
         */
        @Override
        protected Void doInBackground(Void... nope) {
            sharedRespository.view = null;
            // Fresh lists are assigned rather than the old ones cleared. Rebind only reads them
            // while manager is non-null, and manager stays null until onPostExecute.
            ListIds = new ArrayList<String>();
            ListData = new ArrayList<MyTeamResponse.ResponseMember>();
            tempList = new ArrayList<String>();

            // A foreman id of "-1" is looked up as parent "0". If that parent has no children, the
            // parent of the first stored member is used instead; an empty table leaves the id
            // unchanged and the tree empty.
            String ForemanRowId1 = ForemanRowId;
            if (ForemanRowId1.equals("-1")) ForemanRowId1 = "0";
            List<MyTeamResponse.ResponseMember> rootMembers = teamRepo.SelectByParentItemRowId(String.valueOf(ForemanRowId1));
            if (rootMembers.size() == 0) {
                // no direct reports under the foreman: start from the first member's parent
                List<MyTeamResponse.ResponseMember> members = teamRepo.SelectAll();
                if (members.size() != 0) ForemanRowId1 = String.valueOf(members.get(0).ParentItemRowId);
            }

            List<MyTeamResponse.ResponseMember> members = teamRepo.SelectByParentItemRowId(String.valueOf(ForemanRowId1));
            System.gc();

            // Top-level members are added at level 0 and the walk is seeded with 0, so their
            // children land at level 1.
            for (MyTeamResponse.ResponseMember member : members) {
                tempList.add(String.valueOf(0));
                ListIds.add(String.valueOf(member.ItemRowId.longValue()));
                ListData.add(member);
                PopulateGroupTree(String.valueOf(member.ItemRowId.longValue()), 0);
            }

            System.gc();
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
        }
    }

    /**
     * Posts a mass update that moves the current tab's selected members under the manager id it is
     * given.
     */
    private class Update extends AsyncTask<String, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(MyTeam.this, 5);
        WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        String serverStatus = "";

        protected void onPreExecute() {
            dialog.setTitleText("Updating");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
                }
            });
        }

        /**
         * On success all four selection lists and check-all labels are reset, the views redrawn,
         * and a full LoadMyTeam follows so the tree and lists reflect the server.
         */
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("OK")) {
                ClearSelections(0, false);
                ClearSelections(1, false);
                ClearSelections(2, false);
                ClearSelections(3, false);
                Rebind();
                Utils.ShowToast(MyTeam.this, "Update Successfull");
                new LoadMyTeam().execute();
            } else {
                Utils.ShowToast(MyTeam.this, serverStatus);
            }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * ManagerId[0] is the id delivered through the flag 1067 callback. A value of -1 leaves
         * request.ManagerId unset, and ForceUpdate is always false.
         */
        protected Void doInBackground(String... ManagerId) {
            try {
                ConnectivityManager cm = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo isWifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo isCellularnetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (!isWifiNetwork.isConnected() && (isCellularnetwork == null || !isCellularnetwork.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                publishProgress(1);
                serverStatus = "";

                webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/MassUpdate/Update/");
                String APIkey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String SiteId = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                webService.ApiKey = APIkey;
                webService.site = SiteId;

                UpdateRequest request = new UpdateRequest();
                Long managerRowId = Long.valueOf(ManagerId[0]);
                if (managerRowId != -1) request.ManagerId = String.valueOf(managerRowId);
                request.ForceUpdate = false;
                request.ItemRowId = new ArrayList<Long>();

                // The current tab's selection is copied into a new list, so the ids posted and the
                // ids deleted locally afterwards are one and the same set.
                List<String> mmbrRowIds = new ArrayList<String>();
                switch (tabHost.getCurrentTab()) {
                    case 0:
                        mmbrRowIds.addAll(selections);
                        break;
                    case 1:
                        mmbrRowIds.addAll(selections1);
                        break;
                    case 2:
                        mmbrRowIds.addAll(selections2);
                        break;
                    case 3:
                        mmbrRowIds.addAll(selections3);
                        break;
                }

                // Each id is parsed with Long.valueOf; a non-numeric entry throws and ends up in
                // the catch as an invalid response.
                for (String rowId : mmbrRowIds) {
                    request.ItemRowId.add(Long.valueOf(rowId));
                }

                String serverResponse = webService.webInvoke("POST", request);
                if (serverResponse.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                if (serverResponse.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                Type listType = new TypeToken<MassUpdateResponse>() {
                }.getType();
                Gson gson = new Gson();
                // A null parse result throws at the status read below and is reported through the
                // catch. Any status other than 200 shows the server's message.
                MassUpdateResponse response = gson.fromJson(serverResponse, listType);
                if (response.status != 200) {
                    serverStatus = response.message;
                    return null;
                }

                // A non-empty result list is treated as a validation failure: only its first
                // ValidationMessage is shown, and nothing is deleted locally.
                if (response != null && response.result != null && response.result.size() > 0) {
                    serverStatus = response.result.get(0).ValidationMessage;
                    return null;
                }

                // Moved members are removed from the local table at once, so the Rebind in
                // onPostExecute no longer lists them before the reload finishes.
                for (String rowId : mmbrRowIds) {
                    teamRepo.DeleteByItemRowId(rowId);
                }

                System.gc();
                serverStatus = "OK";

            } catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }

        /**
         * Progress 1 is published once the network check passes; it sets the same text the dialog
         * opened with.
         */
        public void onProgressUpdate(Integer... progress) {
            if (progress[0] == 1) {
                dialog.setTitleText("Updating");
                dialog.setContentText("Please wait...");
            }
        }
    }
}
