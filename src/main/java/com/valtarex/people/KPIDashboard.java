/*
 * Shows a six-page swipeable dashboard of site KPIs fetched from the server's KPIDashboard API,
 * and caches each summary response in dashboardResponse. A Load task posts to the requested
 * summary endpoints in a fixed order. It stores each response that carries status 200 and queues
 * LoadData on the UI thread, which rebinds only the page currently selected in the pager.
 * Selecting a page also calls LoadData, so a page is drawn from the cache without a request. Each
 * page's Init method raises loading overlays and starts a new Load when a refresh button is
 * pressed, and hides an overlay once its cache field is filled. Tapping a figure starts one of the
 * Load…List tasks, which GET a detail list behind a cancellable loading dialog and show it in a
 * full-screen searchable popup, or toast the failure.
 */
package com.valtarex.people;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.valtarex.adapters.AvailableResourcesAdapter;
import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.IdleMembersAdapter;
import com.valtarex.adapters.KPIActiveListAdapter;
import com.valtarex.adapters.KPIArrivalDelayListAdapter;
import com.valtarex.adapters.KPIDelayedListAdapter;
import com.valtarex.adapters.KPIEarlyDepartureListAdapter;
import com.valtarex.adapters.KPIInProcessListAdapter;
import com.valtarex.adapters.KPILaborCostsListAdapter;
import com.valtarex.adapters.KPILaborHoursListAdapter;
import com.valtarex.adapters.KPILateArrivalListAdapter;
import com.valtarex.adapters.KPIPresentListAdapter;
import com.valtarex.adapters.KPIProductivityZoneListAdapter;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.SubcontractorsAdapter;
import com.valtarex.adapters.TextViewTouchListener;
import com.valtarex.adapters.Utils;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.sort.SortResourceName;
import com.valtarex.speedviewlib.SpeedView;
import com.valtarex.sync.KPIActiveList;
import com.valtarex.sync.KPIArrivalDelayList;
import com.valtarex.sync.KPIDelayedList;
import com.valtarex.sync.KPILaborCostList;
import com.valtarex.sync.KPILaborHoursList;
import com.valtarex.sync.KPILateArrivalList;
import com.valtarex.sync.KPIPresentList;
import com.valtarex.sync.KPIProductivityZoneList;
import com.valtarex.sync.KPIResponse;
import com.valtarex.sync.KPITodayEarlyDepartureList;
import com.valtarex.sync.WebService;
import com.valtarex.sync.sharedRespository;
import com.valtarex.views.ArcProgress;
import com.valtarex.views.NavigationTabBar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

/**
 * onCreate builds the pager and starts the first full load. Every refresh button replaces
 * dmService with a new Load, so onDestroy reaches only the latest dashboard task. Earlier refresh
 * tasks and any detail-list tasks are not cancelled by this activity.
 */
public class KPIDashboard extends Activity implements View.OnClickListener {

    /**
     * Every task reads the server URL, API key and selected site id from this helper again for
     * each request, so a changed setting applies to the next request without recreating the
     * activity.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    /**
     * The current item of the pager decides which Init method LoadData runs. Refresh buttons and
     * page selection both go through LoadData, which reads this field.
     */
    ViewPager viewPager;
    /**
     * Index i is the layout for pager position i. The order must match the tab models built in
     * initUI and the case numbers in LoadData. Each layout must contain the root id that LoadData
     * looks up for its case; for example, position 2 inflates page_project_status and LoadData
     * searches it for R.id.pageProjectStatus.
     */
    int []page_layouts = {
            R.layout.page_site_status,
            R.layout.page_attendance,
            R.layout.page_project_status,
            R.layout.page_available_resources,
            R.layout.page_idle_members,
            R.layout.page_subcontractors
    };
    int last=0;
    /**
     * Used only for the site completion percentage text. The pattern has no required integer digit
     * but two required decimals, so 45.678 formats as "45.68" and 0.5 as ".50".
     */
    DecimalFormat f = new DecimalFormat("##.00");
    /**
     * Cache with one field per summary endpoint. A field stays null until its endpoint first
     * answers with status 200, and later successes replace it. Nothing here clears a field, so a
     * failed refresh leaves the previous values on screen. Load writes it from its worker thread
     * and the Init methods read it on the UI thread.
     */
    KPIResponse dashboardResponse=new KPIResponse();
    /**
     * Passed to the available-resources, idle-members and subcontractors adapters. Its handleItem
     * body does nothing, so item callbacks from those adapters change nothing in this activity.
     */
    OnHandleClickListener mClickListener = new OnHandleClickListener() {
        @Override
        public void handleItem(int id,List<String> object) {
        }
    };

    /**
     * A single animation instance shared by every refresh button on all six pages. A button spins
     * from startAnimation until its Init method runs clearAnimation on the next rebind of its
     * page.
     */
    RotateAnimation anim;
    /**
     * Holds the most recently started dashboard Load. Each refresh button overwrites it, so older
     * Load instances are no longer referenced here.
     */
    Load dmService;
    String serverStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, because Android rejects window
        // feature requests after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_kpi_dashboard);
        ExceptionHandler.Set(this);

        // One full turn from 0 to 360 degrees around the view's own centre (pivot 0.5 of its width
        // and height), at a linear speed, repeating without end, one turn every 1000 ms.
        anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(1000);

        // initUI has to come before the first Load, because each successful endpoint queues
        // LoadData, which reads viewPager and the pages it holds.
        initUI();

        dmService=new Load();
        // The "All" argument makes every endpoint block in Load.doInBackground run. The first
        // launch therefore tries to fill all ten cache fields, and each one the server answers
        // with status 200 triggers a rebind of the current page.
        dmService.execute("All");
    }

    @Override
    public void onDestroy(){
        // cancel(true) also interrupts the worker thread. A cancelled AsyncTask skips
        // onPostExecute, so no toast from that task appears after the activity is destroyed.
        dmService.cancel(true);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The menu is inflated, but returning false tells Android not to display it, so this
        // activity shows no options menu.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
        }
    }

    /**
     * Wires the pager adapter, the page-change callback and the tab bar. It binds no KPI values
     * itself; pages are filled later through LoadData.
     */
    private void initUI(){
        viewPager=(ViewPager) findViewById(R.id.vp_vertical_ntb);

        // Pages are inflated when the pager asks for them and removed when it drops them. A page
        // that comes back is a fresh layout without its earlier values, and gets them again when
        // LoadData rebinds it from dashboardResponse.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // instantiateItem returns the page view itself as the key, so equality between the
                // view and the key is the whole test.
                return arg0.equals(arg1);
            }

            // Removes the same view that instantiateItem added for this position, keeping the
            // container's children in step with the pages the pager tracks.
            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Inflated with a null root, so the layout's root layout_* attributes are not
                // turned into layout params. The addView on the next line then gives it the
                // container's default params. position indexes page_layouts directly, so getCount
                // must never exceed that array's length.
                View page = LayoutInflater.from(getBaseContext()).inflate(page_layouts[position], null, false);
                container.addView(page);
                return page;
            }

            @Override
            public int getCount() {
                // Six pages, one per entry of page_layouts. Adding a page means adding a layout
                // here, a tab model in initUI and a case in LoadData, all at the same index.
                return page_layouts.length;
            }
        });

        // Only page selection is handled. Scroll offsets and scroll-state changes are ignored.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Rebinds the newly selected page from the cache without a network request. A page
                // whose cache fields are still null gets its refresh buttons wired but no values.
                LoadData();
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // The array must hold at least six colour strings that Color.parseColor accepts. Index i
        // colours tab i, so a shorter array throws while the models below are built.
        String[] colors = getResources().getStringArray(R.array.default_preview);

        final NavigationTabBar navigationTabBar = (NavigationTabBar) findViewById(R.id.ntb);
        final ArrayList<NavigationTabBar.Model> models = new ArrayList<>();
        // Tab order must match page_layouts: Status, Attendc, Project, Res, Idle and Subs map to
        // positions 0 to 5. Every tab uses the same drawable for its normal and selected icon.
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.icon_status),
                        Color.parseColor(colors[0]))
                        .title("Status")
                        .selectedIcon(getResources().getDrawable(R.drawable.icon_status))
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.icon_attendance),
                        Color.parseColor(colors[1]))
                        .selectedIcon(getResources().getDrawable(R.drawable.icon_attendance))
                        .title("Attendc")
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.icon_project),
                        Color.parseColor(colors[2]))
                        .selectedIcon(getResources().getDrawable(R.drawable.icon_project))
                        .title("Project")
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.icon_resources),
                        Color.parseColor(colors[3]))
                        .selectedIcon(getResources().getDrawable(R.drawable.icon_resources))
                        .title("Res")
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.icon_idle),
                        Color.parseColor(colors[4]))
                        .selectedIcon(getResources().getDrawable(R.drawable.icon_idle))
                        .title("Idle")
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.icon_subcontractor),
                        Color.parseColor(colors[5]))
                        .selectedIcon(getResources().getDrawable(R.drawable.icon_subcontractor))
                        .title("Subs")
                        .build()
        );

        navigationTabBar.setModels(models);
        // Links the tab bar to the pager, starting at index 0, which is the site status page.
        navigationTabBar.setViewPager(viewPager, 0);
    }

    /**
     * Binds page 0: site completion, labor hours and labor costs. It runs on every LoadData while
     * page 0 is current, so the listeners are re-registered each time. Because setOnClickListener
     * keeps only the latest listener, they do not pile up.
     */
    void InitSiteStatus(View v) {
        // Each overlay covers one card while its data is missing or being refreshed. An overlay is
        // hidden only in the block further down whose cache field is non-null.
        final RelativeLayout rlayoutSiteStatus = (RelativeLayout) v.findViewById(R.id.rlayoutSiteStatus);
        final RelativeLayout rlayoutLaborHours = (RelativeLayout) v.findViewById(R.id.rlayoutLaborHours);
        final RelativeLayout rlayoutLaborCosts = (RelativeLayout) v.findViewById(R.id.rlayoutLaborCosts);

        final Button btnRefreshSiteStatus = (Button) v.findViewById(R.id.btnRefreshSiteStatus);
        // The section-wide refresh fetches both endpoints this page uses, so it raises all three
        // overlays.
        btnRefreshSiteStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the shared spin on this button. The spin lasts until a later rebind of
                // this page reaches clearAnimation, which happens after the next successful
                // endpoint while page 0 is current, or when the page is selected again.
                btnRefreshSiteStatus.setAnimation(anim);
                btnRefreshSiteStatus.startAnimation(anim);
                rlayoutSiteStatus.setVisibility(View.VISIBLE);
                rlayoutLaborHours.setVisibility(View.VISIBLE);
                rlayoutLaborCosts.setVisibility(View.VISIBLE);
                dmService=new Load();
                // Only the endpoints for this page are requested. The other cache fields keep
                // whatever they held.
                dmService.execute("GetKPISiteCompletion","GetKPILaborHoursLaborCost");
            }
        });
        // Runs on every bind. After a refresh succeeds and LoadData rebinds the page, the spin
        // stops. If the refresh fails, no rebind is queued: the button keeps spinning and the
        // overlays stay up until the page is bound some other way, for example by selecting it
        // again.
        btnRefreshSiteStatus.clearAnimation();

        final ArcProgress arcStatusCompletion = (ArcProgress) v.findViewById(R.id.arcStatusCompletion);
        final ArcProgress arcStatusDaysRemaining = (ArcProgress) v.findViewById(R.id.arcStatusDaysRemaining);

        final Button btnStatusRefreshHours = (Button) v.findViewById(R.id.btnStatusRefreshHours);
        btnStatusRefreshHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnStatusRefreshHours.setAnimation(anim);
                btnStatusRefreshHours.startAnimation(anim);
                // Labor hours and labor costs come from the same endpoint. Refreshing either card
                // therefore raises both overlays and fetches GetKPILaborHoursLaborCost once.
                rlayoutLaborHours.setVisibility(View.VISIBLE);
                rlayoutLaborCosts.setVisibility(View.VISIBLE);
                dmService=new Load();
                dmService.execute("GetKPILaborHoursLaborCost");
            }
        });
        btnStatusRefreshHours.clearAnimation();
        final TextView lblStatusHours1Title = (TextView) v.findViewById(R.id.lblStatusHours1Title);
        final TextView lblStatusManDays1 = (TextView) v.findViewById(R.id.lblStatusManDays1);
        final TextView lblStatusManDays2 = (TextView) v.findViewById(R.id.lblStatusManDays2);
        final TextView lblStatusManDays3 = (TextView) v.findViewById(R.id.lblStatusManDays3);
        final TextView lblStatusHours1 = (TextView) v.findViewById(R.id.lblStatusHours1);
        final TextView lblStatusHours2 = (TextView) v.findViewById(R.id.lblStatusHours2);
        final TextView lblStatusHours3 = (TextView) v.findViewById(R.id.lblStatusHours3);

        final Button btnStatusRefreshCosts = (Button) v.findViewById(R.id.btnStatusRefreshCosts);
        btnStatusRefreshCosts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnStatusRefreshCosts.setAnimation(anim);
                btnStatusRefreshCosts.startAnimation(anim);
                // This is the same request as the hours button above, and both cards are refilled
                // from the one response.
                rlayoutLaborHours.setVisibility(View.VISIBLE);
                rlayoutLaborCosts.setVisibility(View.VISIBLE);
                dmService=new Load();
                dmService.execute("GetKPILaborHoursLaborCost");
            }
        });
        btnStatusRefreshCosts.clearAnimation();
        final TextView lblStatusCosts1Title = (TextView) v.findViewById(R.id.lblStatusCosts1Title);
        final TextView lblStatusCosts1 = (TextView) v.findViewById(R.id.lblStatusCosts1);
        final TextView lblStatusCosts2 = (TextView) v.findViewById(R.id.lblStatusCosts2);
        final TextView lblStatusCosts3 = (TextView) v.findViewById(R.id.lblStatusCosts3);

        // The completion card is filled only once a site completion response is cached. Until then
        // its overlay keeps whatever visibility it was last given.
        if (dashboardResponse.KPISiteCompletion!= null) {
            arcStatusDaysRemaining.setMax(100);
            // The arc's progress truncates the percentage with intValue, while the text rounds it
            // through f. A value of 72.679 gives progress 72 and the text "72.68 %".
            arcStatusCompletion.setProgress(dashboardResponse.KPISiteCompletion.data.PercentOfCompletion.intValue());
            arcStatusCompletion.setBottomText(f.format(dashboardResponse.KPISiteCompletion.data.PercentOfCompletion)+" %");
            // The days arc takes TotalDays as its maximum. With 120 total days and 30 remaining,
            // it gets progress 30 out of a max of 120.
            arcStatusDaysRemaining.setMax(dashboardResponse.KPISiteCompletion.data.TotalDays.intValue());
            // Negative remaining days are clamped to 0 for the arc only. The text on the next line
            // keeps the raw value, so -5 gives progress 0 with the label "-5 Days".
            arcStatusDaysRemaining.setProgress(dashboardResponse.KPISiteCompletion.data.RemaningDays.intValue()<0?0:dashboardResponse.KPISiteCompletion.data.RemaningDays.intValue());
            arcStatusDaysRemaining.setBottomText(String.valueOf(dashboardResponse.KPISiteCompletion.data.RemaningDays.intValue())+ " Days");
            rlayoutSiteStatus.setVisibility(View.GONE);
        }

        // Hours and costs share one response, so both cards are filled and uncovered together.
        if (dashboardResponse.KPILaborHoursLaborCost != null) {
            // The two actual figures, yesterday's and the site total, are divided by 60.0 before
            // formatting. The planned figure is passed as received. For example, an actual value
            // of 90000 becomes withSuffix(1500.0), which is "1.50 k".
            lblStatusManDays1.setText(withSuffix(dashboardResponse.KPILaborHoursLaborCost.data.YesterdayActualHoursManDays.doubleValue()/60.0));
            lblStatusManDays2.setText(withSuffix(dashboardResponse.KPILaborHoursLaborCost.data.ActualHoursManDays.doubleValue()/60.0));
            lblStatusManDays3.setText(withSuffix(dashboardResponse.KPILaborHoursLaborCost.data.PlannedHoursManDays));

            // The hours line goes in parentheses under the man-days figure and uses the same
            // division. An actual value of 45000 becomes 750.0 and shows "(750.00)".
            lblStatusHours1.setText("("+withSuffix(dashboardResponse.KPILaborHoursLaborCost.data.YesterdayActualHours.doubleValue()/60.0)+")");
            lblStatusHours2.setText("("+withSuffix(dashboardResponse.KPILaborHoursLaborCost.data.SiteActualHours.doubleValue()/60.0)+")");
            lblStatusHours3.setText("("+withSuffix(dashboardResponse.KPILaborHoursLaborCost.data.PlannedHours)+")");

            // Costs are not divided. They get an AED prefix, so 2500000 shows "AED 2.50 M".
            lblStatusCosts1.setText("AED "+withSuffix(dashboardResponse.KPILaborHoursLaborCost.data.YesterdayActualCosts));
            lblStatusCosts2.setText("AED "+withSuffix(dashboardResponse.KPILaborHoursLaborCost.data.SiteActualCosts));
            lblStatusCosts3.setText("AED "+withSuffix(dashboardResponse.KPILaborHoursLaborCost.data.PlannedCost));

            rlayoutLaborHours.setVisibility(View.GONE);
            rlayoutLaborCosts.setVisibility(View.GONE);

            // The titles become tappable only after hours and costs data exist.
            // TextViewTouchListener is attached next to the click listener, and a tap opens
            // yesterday's per-item hours in a popup.
            lblStatusHours1Title.setOnTouchListener(new TextViewTouchListener());
            lblStatusHours1Title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A new task is created on each tap, since an AsyncTask instance can execute
                    // only once.
                    new LoadLaborHoursList().execute();
                }
            });
            lblStatusCosts1Title.setOnTouchListener(new TextViewTouchListener());
            lblStatusCosts1Title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Opens the matching per-item cost list in the same popup style.
                    new LoadLaborCostList().execute();
                }
            });
        }
    }

    /**
     * Binds page 1: attendance counts, the direct/subcontractor split, productive and unproductive
     * zone hours, and arrival and departure delays. Each of the four cards has its own overlay,
     * refresh button and cache field, and one further button refreshes all four.
     */
    void InitAttendance(View v){
        // Four overlays, one per card. The section button raises all of them; each card button
        // raises only its own.
        final RelativeLayout rlayoutAttendance = (RelativeLayout) v.findViewById(R.id.rlayoutAttendance);
        final RelativeLayout rlayoutWorkforceStatus = (RelativeLayout) v.findViewById(R.id.rlayoutWorkforceStatus);
        final RelativeLayout rlayoutLocationZoneHours = (RelativeLayout) v.findViewById(R.id.rlayoutLocationZoneHours);
        final RelativeLayout rlayoutDelay = (RelativeLayout) v.findViewById(R.id.rlayoutDelay);

        // The section-wide refresh raises all four overlays and requests the four endpoints that
        // feed this page in one Load.
        final Button btnRefreshAttend = (Button) v.findViewById(R.id.btnRefreshAttend);
        btnRefreshAttend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRefreshAttend.setAnimation(anim);
                btnRefreshAttend.startAnimation(anim);
                rlayoutAttendance.setVisibility(View.VISIBLE);
                rlayoutWorkforceStatus.setVisibility(View.VISIBLE);
                rlayoutLocationZoneHours.setVisibility(View.VISIBLE);
                rlayoutDelay.setVisibility(View.VISIBLE);
                dmService=new Load();
                dmService.execute("GetKPIAttendance","GetKPIWorkforceStatus","GetKPIWorkforceProductivity","GetKPIArrivalDepartureDelays");
            }
        });
        btnRefreshAttend.clearAnimation();

        // Card-level refresh for the attendance counts only.
        final Button btnRefreshAttendance = (Button) v.findViewById(R.id.btnRefreshAttendance);
        btnRefreshAttendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRefreshAttendance.setAnimation(anim);
                btnRefreshAttendance.startAnimation(anim);
                rlayoutAttendance.setVisibility(View.VISIBLE);
                dmService=new Load();
                dmService.execute("GetKPIAttendance");
            }
        });
        btnRefreshAttendance.clearAnimation();

        final TextView lblPresentTitle = (TextView) v.findViewById(R.id.lblPresentTitle);
        final TextView lblPresent = (TextView) v.findViewById(R.id.lblPresent);
        final TextView lblLateArrivalTitle = (TextView) v.findViewById(R.id.lblLateArrivalTitle);
        final TextView lblLateArrival = (TextView) v.findViewById(R.id.lblLateArrival);
        final TextView lblTodayEarlyDepartureTitle = (TextView) v.findViewById(R.id.lblTodayEarlyDepartureTitle);
        final TextView lblTodayEarlyDeparture = (TextView) v.findViewById(R.id.lblTodayEarlyDeparture);
        final TextView lblYesterdayEarlyDepartureTitle = (TextView) v.findViewById(R.id.lblYesterdayEarlyDepartureTitle);
        final TextView lblYesterdayEarlyDeparture = (TextView) v.findViewById(R.id.lblYesterdayEarlyDeparture);

        final Button btnRefreshWorkforceStatus = (Button) v.findViewById(R.id.btnRefreshWorkforceStatus);
        btnRefreshWorkforceStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRefreshWorkforceStatus.setAnimation(anim);
                btnRefreshWorkforceStatus.startAnimation(anim);
                // Workforce status is also read by the project status page. Refreshing it here
                // changes what that page shows the next time it is bound.
                rlayoutWorkforceStatus.setVisibility(View.VISIBLE);
                dmService=new Load();
                dmService.execute("GetKPIWorkforceStatus");
            }
        });
        btnRefreshWorkforceStatus.clearAnimation();

        final TextView lblDirect = (TextView) v.findViewById(R.id.lblDirect);
        final TextView lblSubcontractor = (TextView) v.findViewById(R.id.lblSubcontractor);
        final TextView lblWorkforcePresent = (TextView) v.findViewById(R.id.lblWorkforcePresent);

        final Button btnRefreshZoneHours = (Button) v.findViewById(R.id.btnRefreshZoneHours);
        btnRefreshZoneHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRefreshZoneHours.setAnimation(anim);
                btnRefreshZoneHours.startAnimation(anim);
                // Refreshes only the productive and unproductive zone card.
                rlayoutLocationZoneHours.setVisibility(View.VISIBLE);
                dmService=new Load();
                dmService.execute("GetKPIWorkforceProductivity");
            }
        });
        btnRefreshZoneHours.clearAnimation();

        final TextView lblProductiveHours = (TextView) v.findViewById(R.id.lblProductiveHours);
        final TextView lblProductivePercent = (TextView) v.findViewById(R.id.lblProductivePercent);
        final TextView lblUnproductiveHours = (TextView) v.findViewById(R.id.lblUnproductiveHours);
        final TextView lblUnproductivePercent = (TextView) v.findViewById(R.id.lblUnproductivePercent);
        final TextView lblProductiveTitle = (TextView) v.findViewById(R.id.lblProductiveTitle);
        final TextView lblUnproductiveTitle = (TextView) v.findViewById(R.id.lblUnproductiveTitle);

        final Button btnRefreshDelay = (Button) v.findViewById(R.id.btnRefreshDelay);
        btnRefreshDelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRefreshDelay.setAnimation(anim);
                btnRefreshDelay.startAnimation(anim);
                // Refreshes only the two delay gauges.
                rlayoutDelay.setVisibility(View.VISIBLE);
                dmService=new Load();
                dmService.execute("GetKPIArrivalDepartureDelays");
            }
        });
        btnRefreshDelay.clearAnimation();

        final SpeedView arcArrivalDelay = (SpeedView) v.findViewById(R.id.arcArrivalDelay);
        final TextView lblCurrentDelay = (TextView) v.findViewById(R.id.lblCurrentDelay);
        final SpeedView arcDepartureDelay = (SpeedView) v.findViewById(R.id.arcDepartureDelay);
        final TextView lblYesterdayDelay = (TextView) v.findViewById(R.id.lblYesterdayDelay);
        final TextView lblArrivalZoneTitle = (TextView) v.findViewById(R.id.lblArrivalZoneTitle);
        final TextView lblDepartureZoneTitle = (TextView) v.findViewById(R.id.lblDepartureZoneTitle);

        // The four counts are shown as they are, through String.valueOf. The four titles are wired
        // to their detail lists only after this response exists.
        if (dashboardResponse.KPIAttendance!= null) {
            lblPresent.setText(String.valueOf(dashboardResponse.KPIAttendance.data.Present));
            lblLateArrival.setText(String.valueOf(dashboardResponse.KPIAttendance.data.LateArrival));
            lblTodayEarlyDeparture.setText(String.valueOf(dashboardResponse.KPIAttendance.data.EarlyDeparture));
            lblYesterdayEarlyDeparture.setText(String.valueOf(dashboardResponse.KPIAttendance.data.YesterdayEarlyDeparture));
            rlayoutAttendance.setVisibility(View.GONE);

            lblPresentTitle.setOnTouchListener(new TextViewTouchListener());
            lblPresentTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new LoadPresentList().execute();
                }
            });
            lblLateArrivalTitle.setOnTouchListener(new TextViewTouchListener());
            lblLateArrivalTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new LoadLateArrivalList().execute();
                }
            });
            lblTodayEarlyDepartureTitle.setOnTouchListener(new TextViewTouchListener());
            lblTodayEarlyDepartureTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // "Today" and "Yesterday" are passed as the type. LoadEarlyDepartureList tests
                    // only for "Today", so any other string fetches yesterday's list.
                    new LoadEarlyDepartureList().execute("Today");
                }
            });
            lblYesterdayEarlyDepartureTitle.setOnTouchListener(new TextViewTouchListener());
            lblYesterdayEarlyDepartureTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new LoadEarlyDepartureList().execute("Yesterday");
                }
            });
        }
        // Both percentages use Present as the base. Present 200, Direct 150 and SubContractor 50
        // give 75 % and 25 %. Each figure is rounded on its own, so the two can miss 100: Present
        // 8, Direct 1 and SubContractor 7 give 13 % and 88 %.
        if (dashboardResponse.KPIWorkforceStatus != null) {
            long total = dashboardResponse.KPIWorkforceStatus.data.Present;
            int direct =  (int)Math.round(dashboardResponse.KPIWorkforceStatus.data.Direct*100/(double)total);
            int sub = (int)Math.round(dashboardResponse.KPIWorkforceStatus.data.SubContractor*100/(double)total);

            lblDirect.setText(String.valueOf(dashboardResponse.KPIWorkforceStatus.data.Direct)+" ( "+String.valueOf(direct)+" % )");
            lblSubcontractor.setText(String.valueOf(dashboardResponse.KPIWorkforceStatus.data.SubContractor)+" ( "+String.valueOf(sub)+" % )");
            lblWorkforcePresent.setText(String.valueOf(dashboardResponse.KPIWorkforceStatus.data.Present));
            rlayoutWorkforceStatus.setVisibility(View.GONE);
        }
        // Hours come from Utils.convertTimeToString and are split on ':'. Index 0 is shown as
        // hours and index 1 as minutes, so the converted text must contain at least one colon;
        // otherwise reading index 1 throws.
        if(dashboardResponse.KPIWorkforceProductivity!=null){
            String productiveHours = Utils.convertTimeToString(String.valueOf(dashboardResponse.KPIWorkforceProductivity.data.ProductiveZoneHrs));
            String unproductiveHours = Utils.convertTimeToString(String.valueOf(dashboardResponse.KPIWorkforceProductivity.data.UnProductiveZoneHrs));
            String [] productiveHoursParsed = productiveHours.split(":");
            String [] unproductiveHoursParsed = unproductiveHours.split(":");
            // Percentages are rounded half up for display, so 49.5 shows "50 %" and 49.4 shows "49
            // %".
            int productivePercent = (int)Math.round(dashboardResponse.KPIWorkforceProductivity.data.ProductiveZonePercent.doubleValue());
            int unproductivePercent = (int)Math.round(dashboardResponse.KPIWorkforceProductivity.data.UnProductiveZonePercent.doubleValue());

            lblProductiveHours.setText(productiveHoursParsed[0]+" Hrs "+productiveHoursParsed[1]+" Mins");
            lblProductivePercent.setText(String.valueOf(productivePercent)+" %");
            lblUnproductiveHours.setText(unproductiveHoursParsed[0]+" Hrs "+unproductiveHoursParsed[1]+" Mins");
            lblUnproductivePercent.setText(String.valueOf(unproductivePercent)+" %");

            // The zone card is uncovered only after both hour strings have been split and all four
            // labels set.
            rlayoutLocationZoneHours.setVisibility(View.GONE);

            lblProductiveTitle.setOnTouchListener(new TextViewTouchListener());
            lblProductiveTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // "Productive" and "Unproductive" choose the endpoint, the popup title and the
                    // row filter inside LoadProductivityZoneList. Any value other than
                    // "Productive" is treated as unproductive.
                    new LoadProductivityZoneList().execute("Productive");
                }
            });
            lblUnproductiveTitle.setOnTouchListener(new TextViewTouchListener());
            lblUnproductiveTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new LoadProductivityZoneList().execute("Unproductive");
                }
            });
        }
        // Both gauges and labels take the integer part of the delay, so 12.9 sets the arrival
        // gauge to 12 and shows "12 Min.".
        if(dashboardResponse.KPIArrivalDepartureDelays!=null){
            arcArrivalDelay.setSpeedAt(dashboardResponse.KPIArrivalDepartureDelays.data.FromArrivalToWorkzone.intValue());
            lblCurrentDelay.setText(String.valueOf(dashboardResponse.KPIArrivalDepartureDelays.data.FromArrivalToWorkzone.intValue())+" Min.");
            arcDepartureDelay.setSpeedAt(dashboardResponse.KPIArrivalDepartureDelays.data.FromWorkzoneToDeparture.intValue());
            lblYesterdayDelay.setText(String.valueOf(dashboardResponse.KPIArrivalDepartureDelays.data.FromWorkzoneToDeparture.intValue())+" Min.");
            rlayoutDelay.setVisibility(View.GONE);

            lblArrivalZoneTitle.setOnTouchListener(new TextViewTouchListener());
            lblArrivalZoneTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // "Arrival" opens the arrival-to-work-zone list. "Departure", like any other
                    // string, opens the work-zone-to-departure list.
                    new LoadArivalDelayList().execute("Arrival");
                }
            });
            lblDepartureZoneTitle.setOnTouchListener(new TextViewTouchListener());
            lblDepartureZoneTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new LoadArivalDelayList().execute("Departure");
                }
            });
        }
    }

    /**
     * Binds page 2: the allocated-workforce arc and total, a three-by-three grid of counts
     * (delayed, in-process and active-now for tasks, work packages and projects), and the
     * idle/allocated split. The split reads the same KPIWorkforceStatus cache that the attendance
     * page uses.
     */
    void InitProjectStatus(View v){
        // The first two overlays follow the project status response; the third follows the
        // workforce status response.
        final RelativeLayout rlayoutTotalAllocated = (RelativeLayout) v.findViewById(R.id.rlayoutTotalAllocated);
        final RelativeLayout rlayoutTotalGrid = (RelativeLayout) v.findViewById(R.id.rlayoutTotalGrid);
        final RelativeLayout rlayoutAllocationStatus = (RelativeLayout) v.findViewById(R.id.rlayoutAllocationStatus);

        // Fetches project status and also workforce status, because the allocation card on this
        // page is drawn from the latter.
        final Button btnRefreshProjectStatus = (Button) v.findViewById(R.id.btnRefreshProjectStatus);
        btnRefreshProjectStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRefreshProjectStatus.setAnimation(anim);
                btnRefreshProjectStatus.startAnimation(anim);
                rlayoutTotalAllocated.setVisibility(View.VISIBLE);
                rlayoutTotalGrid.setVisibility(View.VISIBLE);
                rlayoutAllocationStatus.setVisibility(View.VISIBLE);
                dmService=new Load();
                dmService.execute("GetKPIProjectStatus","GetKPIWorkforceStatus");
            }
        });
        btnRefreshProjectStatus.clearAnimation();

        final ArcProgress arcTotalWorkforce = (ArcProgress) v.findViewById(R.id.arcTotalWorkforce);
        final TextView lblTotalWorkforceAllocated = (TextView) v.findViewById(R.id.lblTotalWorkforceAllocated);

        final TextView lblTask1 = (TextView) v.findViewById(R.id.lblTask1);
        final TextView lblTask2 = (TextView) v.findViewById(R.id.lblTask2);
        final TextView lblTask3 = (TextView) v.findViewById(R.id.lblTask3);
        final TextView lblWorkPackage1 = (TextView) v.findViewById(R.id.lblWorkPackage1);
        final TextView lblWorkPackage2 = (TextView) v.findViewById(R.id.lblWorkPackage2);
        final TextView lblWorkPackage3 = (TextView) v.findViewById(R.id.lblWorkPackage3);
        final TextView lblProject1 = (TextView) v.findViewById(R.id.lblProject1);
        final TextView lblProject2 = (TextView) v.findViewById(R.id.lblProject2);
        final TextView lblProject3 = (TextView) v.findViewById(R.id.lblProject3);

        final Button btnRefreshAllocationStatus = (Button) v.findViewById(R.id.btnRefreshAllocationStatus);
        btnRefreshAllocationStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRefreshAllocationStatus.setAnimation(anim);
                btnRefreshAllocationStatus.startAnimation(anim);
                rlayoutAllocationStatus.setVisibility(View.VISIBLE);
                dmService=new Load();
                // The allocation card refresh fetches only workforce status, which the attendance
                // page reads as well.
                dmService.execute("GetKPIWorkforceStatus");
            }
        });
        btnRefreshAllocationStatus.clearAnimation();

        final TextView lblIdle = (TextView) v.findViewById(R.id.lblIdle);
        final TextView lblAllocated = (TextView) v.findViewById(R.id.lblAllocated);
        final TextView lblTotal = (TextView) v.findViewById(R.id.lblTotal);

        // Nothing on this card appears until a project status response is cached.
        if (dashboardResponse.KPIProjectStatus!= null) {
            // The text is rounded while the progress is truncated, so 66.7 gives "67 %" with
            // progress 66.
            int percent = (int)Math.round(dashboardResponse.KPIProjectStatus.data.WorkforceAllocatedPercent.doubleValue());
            arcTotalWorkforce.setMax(100);
            arcTotalWorkforce.setProgress(dashboardResponse.KPIProjectStatus.data.WorkforceAllocatedPercent.intValue());
            arcTotalWorkforce.setBottomText(String.valueOf(percent)+" %");

            // The total allocated figure is plain text. Only the grid counts below are underlined
            // and tappable.
            lblTotalWorkforceAllocated.setText(String.valueOf(dashboardResponse.KPIProjectStatus.data.TotalWorkforceAllocated));
            // Each grid count is wrapped in an UnderlineSpan over its full length, with no flags.
            // These nine underlined values are the ones wired below to open detail popups.
            SpannableString task1 = new SpannableString(String.valueOf(dashboardResponse.KPIProjectStatus.data.TaskDelayed));
            task1.setSpan(new UnderlineSpan(), 0, task1.length(), 0);
            lblTask1.setText(task1);
            SpannableString task2 = new SpannableString(String.valueOf(dashboardResponse.KPIProjectStatus.data.InProccessTask));
            task2.setSpan(new UnderlineSpan(), 0, task2.length(), 0);
            lblTask2.setText(task2);
            SpannableString task3 = new SpannableString(String.valueOf(dashboardResponse.KPIProjectStatus.data.TaskWorkforceActiveNow));
            task3.setSpan(new UnderlineSpan(), 0, task3.length(), 0);
            lblTask3.setText(task3);
            SpannableString package1 = new SpannableString(String.valueOf(dashboardResponse.KPIProjectStatus.data.ProductionDelayed));
            package1.setSpan(new UnderlineSpan(), 0, package1.length(), 0);
            lblWorkPackage1.setText(package1);
            SpannableString package2 = new SpannableString(String.valueOf(dashboardResponse.KPIProjectStatus.data.InProccessProduction));
            package2.setSpan(new UnderlineSpan(), 0, package2.length(), 0);
            lblWorkPackage2.setText(package2);
            SpannableString package3 = new SpannableString(String.valueOf(dashboardResponse.KPIProjectStatus.data.ProductionWorkforceActiveNow));
            package3.setSpan(new UnderlineSpan(), 0, package3.length(), 0);
            lblWorkPackage3.setText(package3);
            SpannableString project1 = new SpannableString(String.valueOf(dashboardResponse.KPIProjectStatus.data.ProjectDelayed));
            project1.setSpan(new UnderlineSpan(), 0, project1.length(), 0);
            lblProject1.setText(project1);
            SpannableString project2 = new SpannableString(String.valueOf(dashboardResponse.KPIProjectStatus.data.InProccessProject));
            project2.setSpan(new UnderlineSpan(), 0, project2.length(), 0);
            lblProject2.setText(project2);
            SpannableString project3 = new SpannableString(String.valueOf(dashboardResponse.KPIProjectStatus.data.ProjectWorkforceActiveNow));
            project3.setSpan(new UnderlineSpan(), 0, project3.length(), 0);
            lblProject3.setText(project3);

            // The allocation card's overlay is handled separately, in the workforce status block
            // below.
            rlayoutTotalAllocated.setVisibility(View.GONE);
            rlayoutTotalGrid.setVisibility(View.GONE);

            // Column rule for the grid: the first label in each row opens delayed items, the
            // second in-process items and the third active-now items. The row decides the type
            // string, which is Task, Work Package or Project.
            lblTask1.setOnTouchListener(new TextViewTouchListener());
            lblTask1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new LoadDelayedList().execute("Task");
                }
            });
            lblTask2.setOnTouchListener(new TextViewTouchListener());
            lblTask2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new LoadInProcessList().execute("Task");
                }
            });
            lblTask3.setOnTouchListener(new TextViewTouchListener());
            lblTask3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new LoadActiveList().execute("Task");
                }
            });

            lblWorkPackage1.setOnTouchListener(new TextViewTouchListener());
            lblWorkPackage1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // "Work Package" is matched exactly in each task class, so spelling or spacing
                    // changes here fall through to the project endpoint.
                    new LoadDelayedList().execute("Work Package");
                }
            });
            lblWorkPackage2.setOnTouchListener(new TextViewTouchListener());
            lblWorkPackage2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new LoadInProcessList().execute("Work Package");
                }
            });
            lblWorkPackage3.setOnTouchListener(new TextViewTouchListener());
            lblWorkPackage3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new LoadActiveList().execute("Work Package");
                }
            });

            lblProject1.setOnTouchListener(new TextViewTouchListener());
            lblProject1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // "Project" has no branch of its own in the task classes. It reaches the
                    // project endpoint as their final else.
                    new LoadDelayedList().execute("Project");
                }
            });
            lblProject2.setOnTouchListener(new TextViewTouchListener());
            lblProject2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new LoadInProcessList().execute("Project");
                }
            });
            lblProject3.setOnTouchListener(new TextViewTouchListener());
            lblProject3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new LoadActiveList().execute("Project");
                }
            });

        }
        // Here the base is Direct, not Present as on the attendance page. Direct 150, Idle 30 and
        // Allocated 120 give 20 % and 80 %.
        if (dashboardResponse.KPIWorkforceStatus != null) {
            long total = dashboardResponse.KPIWorkforceStatus.data.Direct;
            int idle = (int)Math.round(dashboardResponse.KPIWorkforceStatus.data.Idle*100/(double)total);
            int allocated = (int)Math.round(dashboardResponse.KPIWorkforceStatus.data.Allocated*100/(double)total);

            lblIdle.setText(String.valueOf(dashboardResponse.KPIWorkforceStatus.data.Idle)+" ( "+String.valueOf(idle)+" % )");
            lblAllocated.setText(String.valueOf(dashboardResponse.KPIWorkforceStatus.data.Allocated)+" ( "+String.valueOf(allocated)+" % )");
            lblTotal.setText(String.valueOf(dashboardResponse.KPIWorkforceStatus.data.Direct));
            rlayoutAllocationStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Binds page 3: the total available workforce and the list of resources. One overlay and one
     * refresh button cover both.
     */
    void InitAvailableResources(View v){
        final RelativeLayout rlayoutAvailableResources = (RelativeLayout) v.findViewById(R.id.rlayoutAvailableResources);
        final Button btnRefreshAvailableResources = (Button) v.findViewById(R.id.btnRefreshAvailableResources);
        final TextView lblTotalWorkforceAvailable = (TextView) v.findViewById(R.id.lblTotalWorkforceAvailable);
        final ListView lstAvailableResources = (ListView) v.findViewById(R.id.lstAvailableResources);

        // The spin and the overlay set here stay until a successful GetKPIAvailableResources
        // rebinds the page.
        btnRefreshAvailableResources.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRefreshAvailableResources.setAnimation(anim);
                btnRefreshAvailableResources.startAnimation(anim);
                rlayoutAvailableResources.setVisibility(View.VISIBLE);
                dmService=new Load();
                dmService.execute("GetKPIAvailableResources");
            }
        });

        btnRefreshAvailableResources.clearAnimation();

        if (dashboardResponse.KPIAvailableResources != null) {
            // A response without a data list is given an empty list, and that list is stored back
            // in the cache. The loop below then sums to 0, the adapter gets a non-null list, and
            // later rebinds reuse the same list.
            if(dashboardResponse.KPIAvailableResources.data==null){
                dashboardResponse.KPIAvailableResources.data=new ArrayList<>();
            }

            // The total is the sum of Available over all rows; rows of 4, 0 and 7 show "11".
            long total=0;
            for(KPIResponse.GetKPIAvailableResources.Response response:dashboardResponse.KPIAvailableResources.data){
                total+=response.Available;
            }

            lblTotalWorkforceAvailable.setText(String.valueOf(total));
            // The list arrives already sorted by SortResourceName in Load, and the adapter is
            // handed the cached list.
            lstAvailableResources.setAdapter(new AvailableResourcesAdapter(this, dashboardResponse.KPIAvailableResources.data,mClickListener));
            rlayoutAvailableResources.setVisibility(View.GONE);
        }
    }

    /**
     * Binds page 4: the idle percentage arc, the total member count and the list of idle members.
     */
    void InitIdleMembers(View v){
        final RelativeLayout rlayoutTotalIdle = (RelativeLayout) v.findViewById(R.id.rlayoutTotalIdle);
        final RelativeLayout rlayoutIdleMembers = (RelativeLayout) v.findViewById(R.id.rlayoutIdleMembers);
        final Button btnRefreshIdleMembers = (Button) v.findViewById(R.id.btnRefreshIdleMembers);
        final ArcProgress arcTotalIdle = (ArcProgress) v.findViewById(R.id.arcTotalIdle);
        final TextView lblTotalIdle = (TextView) v.findViewById(R.id.lblTotalIdle);
        final ListView lstIdleMembers = (ListView) v.findViewById(R.id.lstIdleMembers);

        btnRefreshIdleMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRefreshIdleMembers.setAnimation(anim);
                btnRefreshIdleMembers.startAnimation(anim);
                rlayoutTotalIdle.setVisibility(View.VISIBLE);
                rlayoutIdleMembers.setVisibility(View.VISIBLE);
                dmService=new Load();
                dmService.execute("GetKPIIdleMembers");
            }
        });

        btnRefreshIdleMembers.clearAnimation();

        if (dashboardResponse.KPIIdleMembers != null) {
            // TotalIdlePercent 33.5 shows the text "34 %" with progress 33.
            int percent = (int)Math.round(dashboardResponse.KPIIdleMembers.data.TotalIdlePercent.doubleValue());
            arcTotalIdle.setMax(100);
            arcTotalIdle.setProgress(dashboardResponse.KPIIdleMembers.data.TotalIdlePercent.intValue());
            arcTotalIdle.setBottomText(String.valueOf(percent)+" %");
            lblTotalIdle.setText(String.valueOf(dashboardResponse.KPIIdleMembers.data.TotalMember));

            // A missing member list becomes an empty one stored back in the cache, so the adapter
            // always gets a list.
            if(dashboardResponse.KPIIdleMembers.data.IdleMembers==null){
                dashboardResponse.KPIIdleMembers.data.IdleMembers=new ArrayList<>();
            }

            lstIdleMembers.setAdapter(new IdleMembersAdapter(this, dashboardResponse.KPIIdleMembers.data.IdleMembers,mClickListener));

            rlayoutTotalIdle.setVisibility(View.GONE);
            rlayoutIdleMembers.setVisibility(View.GONE);
        }
    }

    /**
     * Binds page 5: the combined headcount and percentage of all subcontractors, plus the
     * per-subcontractor list.
     */
    void InitSubcontractors(View v){
        final RelativeLayout rlayoutTotalSubcontractors = (RelativeLayout) v.findViewById(R.id.rlayoutTotalSubcontractors);
        final RelativeLayout rlayoutSubcontractors = (RelativeLayout) v.findViewById(R.id.rlayoutSubcontractors);
        final Button btnRefreshSubcontractors = (Button) v.findViewById(R.id.btnRefreshSubcontractors);
        final ArcProgress arcTotalSubcontractors = (ArcProgress) v.findViewById(R.id.arcTotalSubcontractors);
        final TextView lblTotalAtSite = (TextView) v.findViewById(R.id.lblTotalAtSite);
        final ListView lstSubcontractors = (ListView) v.findViewById(R.id.lstSubcontractors);

        btnRefreshSubcontractors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRefreshSubcontractors.setAnimation(anim);
                btnRefreshSubcontractors.startAnimation(anim);
                rlayoutTotalSubcontractors.setVisibility(View.VISIBLE);
                rlayoutSubcontractors.setVisibility(View.VISIBLE);
                dmService=new Load();
                dmService.execute("GetKPISubcontractors");
            }
        });

        btnRefreshSubcontractors.clearAnimation();

        if (dashboardResponse.KPISubcontractors != null) {
            // A missing list becomes an empty, cached list. In that case both sums stay 0, the arc
            // shows "0 %" and the total shows "0".
            if(dashboardResponse.KPISubcontractors.data==null){
                dashboardResponse.KPISubcontractors.data=new ArrayList<>();
            }

            // Both sums run over every row. Totals of 18 and 40 show "58". Percentages of 12.4 and
            // 30.3 add to 42.7, which gives progress 42 and the text "43 %".
            Long total=0l;
            Double percent=0d;
            for(KPIResponse.GetKPISubcontractors.Response response:dashboardResponse.KPISubcontractors.data){
                total+=response.Total;
                percent+=response.TotalPercent;
            }

            int roundedPercent=(int)Math.round(percent.doubleValue());
            arcTotalSubcontractors.setMax(100);
            arcTotalSubcontractors.setProgress(percent.intValue());
            arcTotalSubcontractors.setBottomText(String.valueOf(roundedPercent)+" %");
            lblTotalAtSite.setText(String.valueOf(total));

            lstSubcontractors.setAdapter(new SubcontractorsAdapter(this, dashboardResponse.KPISubcontractors.data,mClickListener));

            rlayoutTotalSubcontractors.setVisibility(View.GONE);
            rlayoutSubcontractors.setVisibility(View.GONE);
        }
    }

    /**
     * The single place that rebinds a page. It is called when a page is selected and after each
     * endpoint result that Load stores. Only the page at the current index is redrawn; the others
     * are drawn when they are next selected.
     */
    void LoadData(){
        // Each case looks up that page's root view by id inside the pager and hands it to the
        // page's Init method. The case numbers must match the indices in page_layouts.
        switch (viewPager.getCurrentItem()) {
            case 0:
                InitSiteStatus(viewPager.findViewById(R.id.pageSiteStatus));
                break;
            case 1:
                InitAttendance(viewPager.findViewById(R.id.pageAttendance));
                break;
            case 2:
                InitProjectStatus(viewPager.findViewById(R.id.pageProjectStatus));
                break;
            case 3:
                InitAvailableResources(viewPager.findViewById(R.id.pageAvailableResources));
                break;
            case 4:
                InitIdleMembers(viewPager.findViewById(R.id.pageIdleMembers));
                break;
            case 5:
                InitSubcontractors(viewPager.findViewById(R.id.pageSubcontractors));
                break;
            default:
                break;
        }
    }

    /**
     * Formats a number with two decimals. From 1000 upwards it divides by a power of 1000 and
     * appends a letter: 950 gives "950.00", 1500 gives "1.50 k" and 2500000 gives "2.50 M". Values
     * below 1000, including negatives, get no suffix. String.format uses the default locale, so
     * the decimal separator follows the device.
     */
    public static String withSuffix(double count) {
        if(count<1000) return String.format ("%.2f", count);
        // Integer part of the base-1000 logarithm. For 1234567 the ratio is about 2.03, so exp is
        // 2 and the value is divided by 1000 squared, giving "1.23 M".
        int exp = (int) (Math.log(count) / Math.log(1000));
        // exp - 1 indexes the six suffix letters, k for exp 1 up to E for exp 6. That covers
        // counts below 10^21; a larger exp would index past the end of the string.
        return String.format ("%.2f %c", count / Math.pow(1000, exp), "kMGTPE".charAt(exp-1));
    }

    /**
     * Background fetch of the dashboard summary endpoints. Its string arguments name the endpoints
     * to call, or "All" for every one. The blocks run in the fixed order below, whatever order the
     * arguments come in. A response is stored and followed by a queued LoadData only when its
     * status is 200. onPostExecute toasts serverStatus unless it is "OK".
     */
    private class Load extends AsyncTask<String, Integer, Void> {
        /**
         * Starts null. doInBackground assigns it on every path before returning: the offline
         * message, a server or parse message, "OK", or invalid_server_response from the catch
         * block.
         */
        String serverStatus;
        /**
         * Replaced by a new client inside each endpoint block, so every request in one run uses
         * its own client for its own URL.
         */
        WebService webService;

        Load() {
            // This base-URL client is used for no request, because every block builds its own
            // endpoint client before calling webInvoke.
            webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // Runs on the UI thread, so the toast can be shown directly. It is not reached for a
            // task that was cancelled.
            if (!serverStatus.equals("OK")) Utils.ShowToast(KPIDashboard.this, serverStatus);
        }

        @Override
        protected Void doInBackground(final String... params) {
            try {
                // A request goes ahead when Wi-Fi or mobile data is connected. With neither, the
                // method returns before any request and every cache field stays as it was.
                ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // A null Wi-Fi NetworkInfo makes this test throw, and the catch block reports it
                // as invalid_server_response.
                if (!(netInfo.isConnected()) && (mobile == null || !mobile.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }


                // The varargs are wrapped in a list for the contains checks below. For example,
                // ("GetKPIProjectStatus", "GetKPIWorkforceStatus") runs exactly those two blocks,
                // in the order the file lists them.
                List<String> list=new ArrayList<>(Arrays.asList(params));
                publishProgress(1);
                // An empty string means that no message has been set yet.
                serverStatus = "";

                // The key and site are read once and applied to every endpoint client in this run.
                String apiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                // Each parsed response lives only inside its block. Only those with status 200
                // reach dashboardResponse.
                KPIResponse.GetKPISiteCompletion getKPISiteCompletion;
                KPIResponse.GetKPILaborHoursLaborCost getKPILaborHoursLaborCost;
                KPIResponse.GetKPIAttendance getKPIAttendance;
                KPIResponse.GetKPIWorkforceStatus getKPIWorkforceStatus;
                KPIResponse.GetKPIWorkforceProductivity getKPIWorkforceProductivity;
                KPIResponse.GetKPIArrivalDepartureDelays getKPIArrivalDepartureDelays;

                KPIResponse.GetKPIProjectStatus getKPIProjectStatus;
                KPIResponse.GetKPIAvailableResources getKPIAvailableResources;
                KPIResponse.GetKPIIdleMembers getKPIIdleMembers;
                KPIResponse.GetKPISubcontractors getKPISubcontractors;

                String response;
                // One Gson instance serves all blocks. Date fields are parsed by
                // Utils.JsonDateDeserializer.
                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();

                // Every block takes the same steps: build a client for its endpoint, POST an empty
                // body, flag a not-found or "{}" reply, parse into its response type, and on
                // status 200 store the result and queue LoadData.
                if(list.contains("GetKPISiteCompletion")||list.contains("All")) {
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPISiteCompletion/");
                    webService.ApiKey = apiKey;
                    webService.site = site;
                    // The call returns the whole reply as a string on this worker thread, and the
                    // checks below run on that text.
                    response = webService.webInvoke("POST", "");
                    // A bad response only sets a message here; parsing still continues. The
                    // message is then overwritten by invalid_server_response if parsing yields
                    // null, and otherwise kept, so it is shown at the end.
                    if (response.contains("File or directory not found"))
                        serverStatus = getString(R.string.no_server_communication);
                    else if (response.equals("{}"))
                        serverStatus = getString(R.string.no_server_communication);
                    // Gson returns null for an empty body, and that null is reported as
                    // invalid_server_response.
                    getKPISiteCompletion = gson.fromJson(response, new TypeToken<KPIResponse.GetKPISiteCompletion>() {
                    }.getType());
                    if (getKPISiteCompletion == null) {
                        serverStatus = getString(R.string.invalid_server_response);
                    } else {
                        // A parsed response with any status other than 200 is dropped without a
                        // message. The cache keeps its old value and no rebind is queued, so the
                        // page's overlays and spinning button stay as they are.
                        if (getKPISiteCompletion.status == 200) {
                            // The cache field is written before the rebind is posted, so the
                            // Runnable sees the new value when it runs.
                            dashboardResponse.KPISiteCompletion = getKPISiteCompletion;
                            // LoadData touches views and must run on the UI thread, so it is
                            // posted from this worker. A full "All" run can queue up to ten
                            // rebinds of the current page.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadData();
                                }
                            });
                        }
                    }
                }

                // Labor hours and labor costs arrive together and feed both the hours card and the
                // costs card on page 0.
                if(list.contains("GetKPILaborHoursLaborCost")||list.contains("All")) {
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPILaborHoursLaborCost/");
                    webService.ApiKey = apiKey;
                    webService.site = site;
                    response = webService.webInvoke("POST", "");
                    if (response.contains("File or directory not found"))
                        serverStatus = getString(R.string.no_server_communication);
                    else if (response.equals("{}"))
                        serverStatus = getString(R.string.no_server_communication);
                    getKPILaborHoursLaborCost = gson.fromJson(response, new TypeToken<KPIResponse.GetKPILaborHoursLaborCost>() {
                    }.getType());
                    if (getKPILaborHoursLaborCost == null) {
                        serverStatus = getString(R.string.invalid_server_response);
                    } else {
                        if (getKPILaborHoursLaborCost.status == 200) {
                            dashboardResponse.KPILaborHoursLaborCost = getKPILaborHoursLaborCost;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadData();
                                }
                            });
                        }
                    }
                }

                // Attendance counts for page 1. The same response also enables the four attendance
                // detail popups.
                if(list.contains("GetKPIAttendance")||list.contains("All")) {
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPIAttendance/");
                    webService.ApiKey = apiKey;
                    webService.site = site;
                    response = webService.webInvoke("POST", "");
                    if (response.contains("File or directory not found"))
                        serverStatus = getString(R.string.no_server_communication);
                    else if (response.equals("{}"))
                        serverStatus = getString(R.string.no_server_communication);
                    getKPIAttendance = gson.fromJson(response, new TypeToken<KPIResponse.GetKPIAttendance>() {
                    }.getType());
                    if (getKPIAttendance == null) {
                        serverStatus = getString(R.string.invalid_server_response);
                    } else {
                        if (getKPIAttendance.status == 200) {
                            dashboardResponse.KPIAttendance = getKPIAttendance;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadData();
                                }
                            });
                        }
                    }
                }

                // Workforce status feeds the split on page 1 and the allocation card on page 2.
                // The queued rebind redraws whichever page is current.
                if(list.contains("GetKPIWorkforceStatus")||list.contains("All")) {
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPIWorkforceStatus/");
                    webService.ApiKey = apiKey;
                    webService.site = site;
                    response = webService.webInvoke("POST", "");
                    if (response.contains("File or directory not found"))
                        serverStatus = getString(R.string.no_server_communication);
                    else if (response.equals("{}"))
                        serverStatus = getString(R.string.no_server_communication);
                    getKPIWorkforceStatus = gson.fromJson(response, new TypeToken<KPIResponse.GetKPIWorkforceStatus>() {
                    }.getType());
                    if (getKPIWorkforceStatus == null) {
                        serverStatus = getString(R.string.invalid_server_response);
                    } else {
                        if (getKPIWorkforceStatus.status == 200) {
                            dashboardResponse.KPIWorkforceStatus = getKPIWorkforceStatus;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadData();
                                }
                            });
                        }
                    }
                }

                // Productive and unproductive zone hours and percentages for page 1.
                if(list.contains("GetKPIWorkforceProductivity")||list.contains("All")) {
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPIWorkforceProductivity/");
                    webService.ApiKey = apiKey;
                    webService.site = site;
                    response = webService.webInvoke("POST", "");
                    if (response.contains("File or directory not found"))
                        serverStatus = getString(R.string.no_server_communication);
                    else if (response.equals("{}"))
                        serverStatus = getString(R.string.no_server_communication);
                    getKPIWorkforceProductivity = gson.fromJson(response, new TypeToken<KPIResponse.GetKPIWorkforceProductivity>() {
                    }.getType());
                    if (getKPIWorkforceProductivity == null) {
                        serverStatus = getString(R.string.invalid_server_response);
                    } else {
                        if (getKPIWorkforceProductivity.status == 200) {
                            dashboardResponse.KPIWorkforceProductivity = getKPIWorkforceProductivity;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadData();
                                }
                            });
                        }
                    }
                }

                // Arrival and departure delay values for the two gauges on page 1.
                if(list.contains("GetKPIArrivalDepartureDelays")||list.contains("All")) {
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPIArrivalDepartureDelays/");
                    webService.ApiKey = apiKey;
                    webService.site = site;
                    response = webService.webInvoke("POST", "");
                    if (response.contains("File or directory not found"))
                        serverStatus = getString(R.string.no_server_communication);
                    else if (response.equals("{}"))
                        serverStatus = getString(R.string.no_server_communication);
                    getKPIArrivalDepartureDelays = gson.fromJson(response, new TypeToken<KPIResponse.GetKPIArrivalDepartureDelays>() {
                    }.getType());
                    if (getKPIArrivalDepartureDelays == null) {
                        serverStatus = getString(R.string.invalid_server_response);
                    } else {
                        if (getKPIArrivalDepartureDelays.status == 200) {
                            dashboardResponse.KPIArrivalDepartureDelays = getKPIArrivalDepartureDelays;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadData();
                                }
                            });
                        }
                    }
                }

                // Allocation percentage and the nine grid counts for page 2.
                if(list.contains("GetKPIProjectStatus")||list.contains("All")) {
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPIProjectStatus/");
                    webService.ApiKey = apiKey;
                    webService.site = site;
                    response = webService.webInvoke("POST", "");
                    if (response.contains("File or directory not found"))
                        serverStatus = getString(R.string.no_server_communication);
                    else if (response.equals("{}"))
                        serverStatus = getString(R.string.no_server_communication);
                    getKPIProjectStatus = gson.fromJson(response, new TypeToken<KPIResponse.GetKPIProjectStatus>() {
                    }.getType());
                    if (getKPIProjectStatus == null) {
                        serverStatus = getString(R.string.invalid_server_response);
                    } else {
                        if (getKPIProjectStatus.status == 200) {
                            dashboardResponse.KPIProjectStatus = getKPIProjectStatus;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadData();
                                }
                            });
                        }
                    }
                }

                // Available resources for page 3. This is the only block that reorders its data
                // before storing it.
                if(list.contains("GetKPIAvailableResources")||list.contains("All")) {
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPIAvailableResources/");
                    webService.ApiKey = apiKey;
                    webService.site = site;
                    response = webService.webInvoke("POST", "");
                    if (response.contains("File or directory not found"))
                        serverStatus = getString(R.string.no_server_communication);
                    else if (response.equals("{}"))
                        serverStatus = getString(R.string.no_server_communication);
                    getKPIAvailableResources = gson.fromJson(response, new TypeToken<KPIResponse.GetKPIAvailableResources>() {
                    }.getType());
                    if (getKPIAvailableResources == null) {
                        serverStatus = getString(R.string.invalid_server_response);
                    } else {
                        if (getKPIAvailableResources.status == 200) {
                            // sharedRespository.sortAsc is set to true just before the list is
                            // sorted with SortResourceName. The sort runs on this worker thread,
                            // so the list is already in order when LoadData hands it to the
                            // adapter.
                            sharedRespository.sortAsc=true;
                            dashboardResponse.KPIAvailableResources = getKPIAvailableResources;
                            // A null data list is left unsorted. InitAvailableResources later
                            // replaces it with an empty list.
                            if (dashboardResponse.KPIAvailableResources.data != null)
                                Collections.sort(dashboardResponse.KPIAvailableResources.data, new SortResourceName());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadData();
                                }
                            });
                        }
                    }
                }

                // Idle member percentage, count and list for page 4.
                if(list.contains("GetKPIIdleMembers")||list.contains("All")) {
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPIIdleMembers/");
                    webService.ApiKey = apiKey;
                    webService.site = site;
                    response = webService.webInvoke("POST", "");
                    if (response.contains("File or directory not found"))
                        serverStatus = getString(R.string.no_server_communication);
                    else if (response.equals("{}"))
                        serverStatus = getString(R.string.no_server_communication);
                    getKPIIdleMembers = gson.fromJson(response, new TypeToken<KPIResponse.GetKPIIdleMembers>() {
                    }.getType());
                    if (getKPIIdleMembers == null) {
                        serverStatus = getString(R.string.invalid_server_response);
                    } else {
                        if (getKPIIdleMembers.status == 200) {
                            dashboardResponse.KPIIdleMembers = getKPIIdleMembers;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadData();
                                }
                            });
                        }
                    }
                }

                // Subcontractor rows for page 5. This is the last block, so with "All" page 5
                // receives its data last.
                if(list.contains("GetKPISubcontractors")||list.contains("All")) {
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPISubcontractors/");
                    webService.ApiKey = apiKey;
                    webService.site = site;
                    response = webService.webInvoke("POST", "");
                    if (response.contains("File or directory not found"))
                        serverStatus = getString(R.string.no_server_communication);
                    else if (response.equals("{}"))
                        serverStatus = getString(R.string.no_server_communication);
                    getKPISubcontractors = gson.fromJson(response, new TypeToken<KPIResponse.GetKPISubcontractors>() {
                    }.getType());
                    if (getKPISubcontractors == null) {
                        serverStatus = getString(R.string.invalid_server_response);
                    } else {
                        if (getKPISubcontractors.status == 200) {
                            dashboardResponse.KPISubcontractors = getKPISubcontractors;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadData();
                                }
                            });
                        }
                    }
                }

                System.gc();

                // Reaching this line sets "OK" only when no endpoint block above set a message,
                // so any such message, the missing-connection early return and the catch block
                // raise a toast.
                if (serverStatus.isEmpty()) serverStatus = "OK";
            } catch (final Exception e) {
                // Any exception from the connectivity check, a request or the parsing stops the
                // remaining blocks. Results stored before the failure stay in the cache, and their
                // queued rebinds still run.
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(final Integer... values) {
            // publishProgress(1) arrives here on the UI thread. Both branches do nothing, so Load
            // shows no progress display of its own.
            switch (values[0].intValue()) {
                case 1:
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fetches the list behind an active-now count on the project status page and shows it in a
     * full-screen searchable popup. The argument "Task", "Work Package" or anything else selects
     * the task, work package or project endpoint, and also forms the popup title.
     */
    private class LoadActiveList extends AsyncTask<String, Integer, Void> {
        /**
         * Modal loading dialog for the whole request. It is shown in onPreExecute and closed in
         * onPostExecute, or closed by the user cancelling it.
         */
        private final CustomAlertDialog dialog = new CustomAlertDialog(KPIDashboard.this, 5);
        /**
         * Starts as a base-URL client and is replaced by the endpoint client in doInBackground.
         * The cancel listener acts on whichever client it holds at that moment.
         */
        WebService webService;
        /**
         * Decides what onPostExecute does. "Sync Complete" opens the popup; any other value is
         * toasted.
         */
        String serverStatus = "";
        /**
         * The parsed response. It is set only after Gson returns a non-null object.
         */
        KPIActiveList data;
        /**
         * Set from params[0] on the worker thread and read in onPostExecute to build the title and
         * to pass to the adapter.
         */
        String type="";

        LoadActiveList() {
            // Gives webService a value from construction onwards, so the cancel listener
            // registered in onPreExecute has a client to shut down even if the dialog is cancelled
            // before doInBackground builds the endpoint client.
            this.webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        }

        /**
         * Runs on the UI thread before doInBackground starts, so the dialog is already up while
         * the connectivity check and the request run.
         */
        @Override
        protected void onPreExecute() {
            this.dialog.setTitleText("Loading");
            this.dialog.setContentText("Please wait...");
            // The dialog is cancellable, so pressing back cancels it and triggers the listener
            // below, which stops the request.
            this.dialog.setCancelable(true);
            this.dialog.show();
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dlgInterface) {
                    // This shuts down whichever WebService the field holds at that moment. That is
                    // the constructor's base-URL instance if doInBackground has not yet replaced
                    // it, otherwise the endpoint instance. The task is then cancelled, so
                    // onPostExecute does not run.
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    LoadActiveList.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // Only the exact "Sync Complete" status opens the popup. Every other value is toasted,
            // including the literal "Error" and the resource-string messages.
            if (serverStatus.equals("Sync Complete")) {
                // With a successful status but no data list, neither the popup nor a toast
                // appears. The loading dialog is still dismissed below.
                if (data != null && data.data != null) {
                    // The adapter is built before the dialog because the search listener captures
                    // it to filter the rows.
                    final KPIActiveListAdapter mAdapter = new KPIActiveListAdapter(KPIDashboard.this, data.data, type);
                    // A separate full-screen Dialog holds the results. This local name hides the
                    // loading-dialog field, which is why the field is reached as this.dialog
                    // further down.
                    final Dialog dialog = new Dialog(KPIDashboard.this, R.style.TransparentProgressDialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    // The popup can be closed with back, and nothing runs when that happens.
                    dialog.setOnCancelListener(null);
                    LayoutInflater inflater = (LayoutInflater) KPIDashboard.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    // Inflated without a parent. The view is attached later through
                    // dialog.setContentView.
                    View popupView = inflater.inflate(R.layout.popup_details, null, true);
                    TextView lblTitle = (TextView) popupView.findViewById(R.id.lblTitle);
                    // The plural is built by appending "s", giving "Active Tasks", "Active Work
                    // Packages" and "Active Projects".
                    lblTitle.setText("Active "+type+"s");
                    SearchView search = (SearchView) popupView.findViewById(R.id.search);
                    // Every TextView found inside the SearchView is recoloured, so both the typed
                    // query and the hint show in white.
                    List<TextView> textViewColor = Utils.findChildrenByClass(search, TextView.class);
                    for (TextView textView : textViewColor) {
                        textView.setTextColor(Color.WHITE);
                        textView.setHintTextColor(Color.WHITE);
                    }
                    // Each keystroke and each submit refilters the adapter with the current text.
                    // Returning false leaves the SearchView's own default handling in place.
                    search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(final String query) {
                            mAdapter.getFilter().filter(query);
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(final String newText) {
                            mAdapter.getFilter().filter(newText);
                            return false;
                        }
                    });
                    RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.recycler_view);
                    // The layout manager gets the application context, while the popup itself is
                    // built with the activity's inflater and themed Dialog.
                    recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                    recyclerView.setAdapter(mAdapter);
                    dialog.setContentView(popupView);
                    // Utils.showFullScreen displays the popup. The popup stays open until the user
                    // closes it, independent of this task.
                    Utils.showFullScreen(dialog);
                }
            } else
                Utils.ShowToast(KPIDashboard.this, serverStatus);

            // Dismissal comes after the popup or toast is prepared, so the loading dialog stays
            // until a result is ready. The isShowing check avoids dismissing a dialog that is
            // already closed.
            if (this.dialog.isShowing())
                this.dialog.dismiss();
        }

        /**
         * Every failure path returns normally with a message in serverStatus, so onPostExecute
         * runs and reports it unless the task was cancelled.
         */
        @Override
        protected Void doInBackground(final String... params) {
            try {
                // type is stored first, so it is set even when the connectivity check returns
                // early.
                this.type=params[0];

                ConnectivityManager conMgr = (ConnectivityManager) KPIDashboard.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // The request proceeds when Wi-Fi or mobile data is connected. If getNetworkInfo
                // returns null for Wi-Fi, the NullPointerException lands in the catch block and is
                // reported as invalid_server_response.
                if ((netInfo.isConnected()) || (mobile != null && mobile.isConnected()))
                    this.serverStatus = "";
                else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
                // Once a connection is confirmed, progress code 1 rewrites the loading text on the
                // UI thread.
                publishProgress(1);
                String response;

                // "Task" and "Work Package" are matched exactly. Any other value, including
                // "Project", falls to the project list endpoint.
                if(params[0].equals("Task")){
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetCurrentActivitiesTaskDetailsList/");
                }else if(params[0].equals("Work Package")) {
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetCurrentActivitiesWorkPackageDetailsList/");
                } else {
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPICurrentActivitiesProjectList/");
                }

                // The key and site are read after the endpoint is chosen and applied only to the
                // new client, not to the one built in the constructor.
                String apiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                webService.ApiKey = apiKey;
                webService.site = site;
                // GET request. The API key is set as the client's ApiKey and also passed as
                // webInvoke's second argument.
                response = webService.webInvoke("GET", apiKey);
                // A not-found reply or a bare "{}" ends the task here with
                // no_server_communication, before any parsing.
                if (response.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (response.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                // A fresh Gson per task, with the same date deserializer that Load uses.
                final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
                // An empty body parses to null and is reported as "Error". Malformed JSON throws
                // instead and is reported by the catch block.
                final KPIActiveList KPIActiveList = gson.fromJson(response, new TypeToken<KPIActiveList>() {
                }.getType());

                if (KPIActiveList == null) {
                    serverStatus = "Error";
                    return null;
                } else {
                    data = KPIActiveList;
                }
                // Reached only after data has been set, so "Sync Complete" always comes with a
                // non-null data object.
                serverStatus = "Sync Complete";
            } catch (final Exception e) {
                // Covers a null Wi-Fi NetworkInfo, network failures, JSON errors, and a request
                // cut off by the cancel listener. In that last case the task is already cancelled,
                // so no toast follows.
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(final Integer... values) {
            // Only code 1 is ever published. It writes the same texts that onPreExecute set.
            switch (values[0].intValue()) {
                case 1:
                    dialog.setTitleText("Loading");
                    dialog.setContentText("Please wait...");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same flow as LoadActiveList, for in-process items. It parses into KPIDelayedList and calls
     * the project-status list endpoints with Type=1. Titles read "In-Process Tasks", "In-Process
     * Work Packages" or "In-Process Projects".
     */
    private class LoadInProcessList extends AsyncTask<String, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(KPIDashboard.this, 5);
        WebService webService;
        String serverStatus = "";
        /**
         * In-process and delayed lists share the KPIDelayedList response type. The two tasks
         * differ only in the Type query value and the title.
         */
        KPIDelayedList data;
        String type="";

        LoadInProcessList() {
            this.webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setTitleText("Loading");
            this.dialog.setContentText("Please wait...");
            this.dialog.setCancelable(true);
            this.dialog.show();
            // Cancelling the loading dialog shuts down the current client's connection manager and
            // cancels the task, so onPostExecute and its toast are skipped.
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dlgInterface) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    LoadInProcessList.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(final Void unused) {
            if (serverStatus.equals("Sync Complete")) {
                if (data != null && data.data != null) {
                    // type goes to the adapter as well as into the title below.
                    final KPIInProcessListAdapter mAdapter = new KPIInProcessListAdapter(KPIDashboard.this, data.data, type);
                    final Dialog dialog = new Dialog(KPIDashboard.this, R.style.TransparentProgressDialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(null);
                    LayoutInflater inflater = (LayoutInflater) KPIDashboard.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    View popupView = inflater.inflate(R.layout.popup_details, null, true);
                    TextView lblTitle = (TextView) popupView.findViewById(R.id.lblTitle);
                    // The plural is built as in the active list: "In-Process " + type + "s".
                    lblTitle.setText("In-Process "+type+"s");
                    SearchView search = (SearchView) popupView.findViewById(R.id.search);
                    List<TextView> textViewColor = Utils.findChildrenByClass(search, TextView.class);
                    for (TextView textView : textViewColor) {
                        textView.setTextColor(Color.WHITE);
                        textView.setHintTextColor(Color.WHITE);
                    }
                    search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(final String query) {
                            mAdapter.getFilter().filter(query);
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(final String newText) {
                            mAdapter.getFilter().filter(newText);
                            return false;
                        }
                    });
                    RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.recycler_view);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                    recyclerView.setAdapter(mAdapter);
                    dialog.setContentView(popupView);
                    Utils.showFullScreen(dialog);

                }
            } else
                Utils.ShowToast(KPIDashboard.this, serverStatus);

            if (this.dialog.isShowing())
                this.dialog.dismiss();
        }

        @Override
        protected Void doInBackground(final String... params) {
            try {
                // Set before the connectivity check, so onPostExecute always has a type to read.
                this.type=params[0];
                ConnectivityManager conMgr = (ConnectivityManager) KPIDashboard.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if ((netInfo.isConnected()) || (mobile != null && mobile.isConnected()))
                    this.serverStatus = "";
                else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
                publishProgress(1);
                String response;

                // Type=1 separates these requests from LoadDelayedList's Type=2 against the same
                // three endpoints. "Work Package" maps to the production list endpoint.
                if(params[0].equals("Task")){
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPIProjectStatusTaskList?Type=1");
                }else if(params[0].equals("Work Package")) {
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPIProjectStatusProductionList?Type=1");
                } else {
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPIProjectStatusProjectList?Type=1");
                }

                String apiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                webService.ApiKey = apiKey;
                webService.site = site;
                // The response text is checked for a not-found marker and "{}" before parsing,
                // exactly as in the other detail tasks.
                response = webService.webInvoke("GET", apiKey);
                if (response.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (response.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
                KPIDelayedList KPIDelayedList = gson.fromJson(response, new TypeToken<KPIDelayedList>() {
                }.getType());

                // A null parse is reported as "Error" and not as invalid_server_response, so the
                // two messages tell an empty body apart from a thrown exception.
                if (KPIDelayedList == null) {
                    serverStatus = "Error";
                    return null;
                } else {
                    data = KPIDelayedList;
                }
                serverStatus = "Sync Complete";
            } catch (final Exception e) {
                // Any exception, including a null Wi-Fi NetworkInfo or broken JSON, ends here with
                // invalid_server_response.
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(final Integer... values) {
            switch (values[0].intValue()) {
                case 1:
                    dialog.setTitleText("Loading");
                    dialog.setContentText("Please wait...");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same flow as LoadInProcessList, with Type=2. Titles read "Delayed Tasks", "Delayed Work
     * Packages" or "Delayed Projects".
     */
    private class LoadDelayedList extends AsyncTask<String, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(KPIDashboard.this, 5);
        WebService webService;
        String serverStatus = "";
        /**
         * Parsed into the same KPIDelayedList type that the in-process task uses.
         */
        KPIDelayedList data;
        String type="";

        LoadDelayedList() {
            this.webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setTitleText("Loading");
            this.dialog.setContentText("Please wait...");
            this.dialog.setCancelable(true);
            this.dialog.show();
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dlgInterface) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    LoadDelayedList.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(final Void unused) {
            if (serverStatus.equals("Sync Complete")) {
                // A successful status with no data list shows nothing and toasts nothing.
                if (data != null && data.data != null) {
                    final KPIDelayedListAdapter mAdapter = new KPIDelayedListAdapter(KPIDashboard.this, data.data, type);
                    final Dialog dialog = new Dialog(KPIDashboard.this, R.style.TransparentProgressDialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(null);
                    LayoutInflater inflater = (LayoutInflater) KPIDashboard.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    View popupView = inflater.inflate(R.layout.popup_details, null, true);
                    TextView lblTitle = (TextView) popupView.findViewById(R.id.lblTitle);
                    // The title is "Delayed " followed by the type and an "s".
                    lblTitle.setText("Delayed "+type+"s");
                    SearchView search = (SearchView) popupView.findViewById(R.id.search);
                    List<TextView> textViewColor = Utils.findChildrenByClass(search, TextView.class);
                    for (TextView textView : textViewColor) {
                        textView.setTextColor(Color.WHITE);
                        textView.setHintTextColor(Color.WHITE);
                    }
                    search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(final String query) {
                            mAdapter.getFilter().filter(query);
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(final String newText) {
                            mAdapter.getFilter().filter(newText);
                            return false;
                        }
                    });
                    RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.recycler_view);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                    recyclerView.setAdapter(mAdapter);
                    dialog.setContentView(popupView);
                    Utils.showFullScreen(dialog);
                }
            } else
                Utils.ShowToast(KPIDashboard.this, serverStatus);

            if (this.dialog.isShowing())
                this.dialog.dismiss();
        }

        @Override
        protected Void doInBackground(final String... params) {
            try {
                this.type=params[0];
                ConnectivityManager conMgr = (ConnectivityManager) KPIDashboard.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if ((netInfo.isConnected()) || (mobile != null && mobile.isConnected()))
                    this.serverStatus = "";
                else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
                publishProgress(1);
                String response;

                // Type=2 is used on the task, production and project list endpoints that
                // LoadInProcessList calls with Type=1.
                if(params[0].equals("Task")){
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPIProjectStatusTaskList?Type=2");
                }else if(params[0].equals("Work Package")) {
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPIProjectStatusProductionList?Type=2");
                } else {
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPIProjectStatusProjectList?Type=2");
                }

                String apiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                webService.ApiKey = apiKey;
                webService.site = site;
                response = webService.webInvoke("GET", apiKey);
                if (response.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (response.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
                // An empty body parses to null and ends with "Error"; anything else non-null
                // becomes data.
                KPIDelayedList KPIDelayedList = gson.fromJson(response, new TypeToken<KPIDelayedList>() {
                }.getType());

                if (KPIDelayedList == null) {
                    serverStatus = "Error";
                    return null;
                } else {
                    data = KPIDelayedList;
                }
                serverStatus = "Sync Complete";
            } catch (final Exception e) {
                // A request cut off by cancelling the dialog lands here too, but a cancelled task
                // skips onPostExecute.
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(final Integer... values) {
            switch (values[0].intValue()) {
                case 1:
                    dialog.setTitleText("Loading");
                    dialog.setContentText("Please wait...");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fetches the per-item labor hours list opened from the hours title on page 0. It takes no
     * arguments, so the endpoint and the title "Yesterday's Labor Hours" are fixed.
     */
    private class LoadLaborHoursList extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(KPIDashboard.this, 5);
        WebService webService;
        String serverStatus = "";
        /**
         * The parsed hours list. Its data rows go straight to KPILaborHoursListAdapter.
         */
        KPILaborHoursList data;

        LoadLaborHoursList() {
            this.webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setTitleText("Loading");
            this.dialog.setContentText("Please wait...");
            this.dialog.setCancelable(true);
            this.dialog.show();
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dlgInterface) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    LoadLaborHoursList.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // As in the other detail tasks, only "Sync Complete" opens the popup.
            if (serverStatus.equals("Sync Complete")) {
                if (data != null && data.data != null) {
                    // Unlike the typed lists, this adapter is built without a type argument.
                    final KPILaborHoursListAdapter mAdapter = new KPILaborHoursListAdapter(KPIDashboard.this, data.data);
                    final Dialog dialog = new Dialog(KPIDashboard.this, R.style.TransparentProgressDialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(null);
                    LayoutInflater inflater = (LayoutInflater) KPIDashboard.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    View popupView = inflater.inflate(R.layout.popup_details, null, true);
                    TextView lblTitle = (TextView) popupView.findViewById(R.id.lblTitle);
                    lblTitle.setText("Yesterday's Labor Hours");
                    SearchView search = (SearchView) popupView.findViewById(R.id.search);
                    List<TextView> textViewColor = Utils.findChildrenByClass(search, TextView.class);
                    for (TextView textView : textViewColor) {
                        textView.setTextColor(Color.WHITE);
                        textView.setHintTextColor(Color.WHITE);
                    }
                    search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(final String query) {
                            mAdapter.getFilter().filter(query);
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(final String newText) {
                            mAdapter.getFilter().filter(newText);
                            return false;
                        }
                    });
                    RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.recycler_view);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                    recyclerView.setAdapter(mAdapter);
                    dialog.setContentView(popupView);
                    Utils.showFullScreen(dialog);
                }
            } else
                Utils.ShowToast(KPIDashboard.this, serverStatus);

            if (this.dialog.isShowing())
                this.dialog.dismiss();
        }

        /**
         * Same connectivity check, request and parse steps as the typed detail tasks, with one
         * fixed URL.
         */
        @Override
        protected Void doInBackground(final Void... params) {
            try {
                ConnectivityManager conMgr = (ConnectivityManager) KPIDashboard.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if ((netInfo.isConnected()) || (mobile != null && mobile.isConnected()))
                    this.serverStatus = "";
                else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
                publishProgress(1);
                String response;
                // The query string carries excludeCalc=true, and the path has no trailing slash.
                webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPILaborHoursList?excludeCalc=true");
                String apiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                webService.ApiKey = apiKey;
                webService.site = site;
                // GET with the API key passed as the second argument and also set on the client.
                response = webService.webInvoke("GET", apiKey);
                if (response.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (response.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
                final KPILaborHoursList KPILaborHoursList = gson.fromJson(response, new TypeToken<KPILaborHoursList>() {
                }.getType());

                if (KPILaborHoursList == null) {
                    serverStatus = "Error";
                    return null;
                } else {
                    data = KPILaborHoursList;
                }
                // Set only once data holds the parsed list.
                serverStatus = "Sync Complete";
            } catch (final Exception e) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(final Integer... values) {
            switch (values[0].intValue()) {
                case 1:
                    dialog.setTitleText("Loading");
                    dialog.setContentText("Please wait...");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fetches the per-item labor cost list opened from the costs title on page 0. It takes no
     * arguments and uses the fixed title "Yesterday's Labor Costs".
     */
    private class LoadLaborCostList extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(KPIDashboard.this, 5);
        WebService webService;
        String serverStatus = "";
        /**
         * The parsed cost list. Its rows go to KPILaborCostsListAdapter.
         */
        KPILaborCostList data;

        LoadLaborCostList() {
            this.webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setTitleText("Loading");
            this.dialog.setContentText("Please wait...");
            this.dialog.setCancelable(true);
            this.dialog.show();
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dlgInterface) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    LoadLaborCostList.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(final Void unused) {
            if (serverStatus.equals("Sync Complete")) {
                if (data != null && data.data != null) {
                    // Built only when both the response and its data list are non-null.
                    final KPILaborCostsListAdapter mAdapter = new KPILaborCostsListAdapter(KPIDashboard.this, data.data);
                    final Dialog dialog = new Dialog(KPIDashboard.this, R.style.TransparentProgressDialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(null);
                    LayoutInflater inflater = (LayoutInflater) KPIDashboard.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    View popupView = inflater.inflate(R.layout.popup_details, null, true);
                    TextView lblTitle = (TextView) popupView.findViewById(R.id.lblTitle);
                    // The title is fixed, because this task has no type argument.
                    lblTitle.setText("Yesterday's Labor Costs");
                    SearchView search = (SearchView) popupView.findViewById(R.id.search);
                    List<TextView> textViewColor = Utils.findChildrenByClass(search, TextView.class);
                    for (TextView textView : textViewColor) {
                        textView.setTextColor(Color.WHITE);
                        textView.setHintTextColor(Color.WHITE);
                    }
                    search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(final String query) {
                            mAdapter.getFilter().filter(query);
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(final String newText) {
                            mAdapter.getFilter().filter(newText);
                            return false;
                        }
                    });
                    RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.recycler_view);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                    recyclerView.setAdapter(mAdapter);
                    dialog.setContentView(popupView);
                    Utils.showFullScreen(dialog);
                }
            } else
                Utils.ShowToast(KPIDashboard.this, serverStatus);

            if (this.dialog.isShowing())
                this.dialog.dismiss();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                ConnectivityManager conMgr = (ConnectivityManager) KPIDashboard.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if ((netInfo.isConnected()) || (mobile != null && mobile.isConnected()))
                    this.serverStatus = "";
                else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
                publishProgress(1);
                String response;
                // The cost detail endpoint, also called with excludeCalc=true.
                webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPILaborCostDetailList?excludeCalc=true");
                String apiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                webService.ApiKey = apiKey;
                webService.site = site;
                response = webService.webInvoke("GET", apiKey);
                if (response.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (response.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
                final KPILaborCostList KPILaborCostList = gson.fromJson(response, new TypeToken<KPILaborCostList>() {
                }.getType());

                // A null parse, such as from an empty body, is reported as "Error".
                if (KPILaborCostList == null) {
                    serverStatus = "Error";
                    return null;
                } else {
                    data = KPILaborCostList;
                }
                serverStatus = "Sync Complete";
            } catch (final Exception e) {
                // Exceptions end with invalid_server_response, which onPostExecute toasts unless
                // the task was cancelled.
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(final Integer... values) {
            switch (values[0].intValue()) {
                case 1:
                    dialog.setTitleText("Loading");
                    dialog.setContentText("Please wait...");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fetches the list of people counted as present, opened from the present title on page 1. It
     * takes no arguments.
     */
    private class LoadPresentList extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(KPIDashboard.this, 5);
        WebService webService;
        String serverStatus = "";
        /**
         * The parsed present list, passed to KPIPresentListAdapter.
         */
        KPIPresentList data;

        LoadPresentList() {
            this.webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setTitleText("Loading");
            this.dialog.setContentText("Please wait...");
            this.dialog.setCancelable(true);
            this.dialog.show();
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dlgInterface) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    LoadPresentList.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(final Void unused) {
            if (serverStatus.equals("Sync Complete")) {
                if (data != null && data.data != null) {
                    // The adapter is also the filter target for the search box below.
                    final KPIPresentListAdapter mAdapter = new KPIPresentListAdapter(KPIDashboard.this, data.data);
                    final Dialog dialog = new Dialog(KPIDashboard.this, R.style.TransparentProgressDialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(null);
                    LayoutInflater inflater = (LayoutInflater) KPIDashboard.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    View popupView = inflater.inflate(R.layout.popup_details, null, true);
                    TextView lblTitle = (TextView) popupView.findViewById(R.id.lblTitle);
                    // Fixed title "Attendance - Present".
                    lblTitle.setText("Attendance - Present");
                    SearchView search = (SearchView) popupView.findViewById(R.id.search);
                    List<TextView> textViewColor = Utils.findChildrenByClass(search, TextView.class);
                    for (TextView textView : textViewColor) {
                        textView.setTextColor(Color.WHITE);
                        textView.setHintTextColor(Color.WHITE);
                    }
                    search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(final String query) {
                            mAdapter.getFilter().filter(query);
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(final String newText) {
                            mAdapter.getFilter().filter(newText);
                            return false;
                        }
                    });
                    RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.recycler_view);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                    recyclerView.setAdapter(mAdapter);
                    dialog.setContentView(popupView);
                    Utils.showFullScreen(dialog);
                }
            } else
                Utils.ShowToast(KPIDashboard.this, serverStatus);

            if (this.dialog.isShowing())
                this.dialog.dismiss();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                ConnectivityManager conMgr = (ConnectivityManager) KPIDashboard.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if ((netInfo.isConnected()) || (mobile != null && mobile.isConnected()))
                    this.serverStatus = "";
                else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
                publishProgress(1);
                String response;
                // Single fixed endpoint ending in a slash, requested with GET.
                webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPIPresentList/");
                String apiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                webService.ApiKey = apiKey;
                webService.site = site;
                response = webService.webInvoke("GET", apiKey);
                if (response.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (response.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
                final KPIPresentList KPIPresentList = gson.fromJson(response, new TypeToken<KPIPresentList>() {
                }.getType());

                // Null means an empty body and gives "Error". A thrown parse error gives
                // invalid_server_response.
                if (KPIPresentList == null) {
                    serverStatus = "Error";
                    return null;
                } else {
                    data = KPIPresentList;
                }
                serverStatus = "Sync Complete";
            } catch (final Exception e) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(final Integer... values) {
            switch (values[0].intValue()) {
                case 1:
                    dialog.setTitleText("Loading");
                    dialog.setContentText("Please wait...");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fetches the late-arrival list opened from the late-arrival title on page 1. It takes no
     * arguments.
     */
    private class LoadLateArrivalList extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(KPIDashboard.this, 5);
        WebService webService;
        String serverStatus = "";
        /**
         * The parsed late-arrival list, passed to KPILateArrivalListAdapter.
         */
        KPILateArrivalList data;

        LoadLateArrivalList() {
            this.webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setTitleText("Loading");
            this.dialog.setContentText("Please wait...");
            this.dialog.setCancelable(true);
            this.dialog.show();
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dlgInterface) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    LoadLateArrivalList.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // Any other status, including the offline message, is toasted.
            if (serverStatus.equals("Sync Complete")) {
                if (data != null && data.data != null) {
                    final KPILateArrivalListAdapter mAdapter = new KPILateArrivalListAdapter(KPIDashboard.this, data.data);
                    final Dialog dialog = new Dialog(KPIDashboard.this, R.style.TransparentProgressDialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(null);
                    LayoutInflater inflater = (LayoutInflater) KPIDashboard.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    View popupView = inflater.inflate(R.layout.popup_details, null, true);
                    TextView lblTitle = (TextView) popupView.findViewById(R.id.lblTitle);
                    // Fixed title "Attendance - Late Arrival".
                    lblTitle.setText("Attendance - Late Arrival");
                    SearchView search = (SearchView) popupView.findViewById(R.id.search);
                    List<TextView> textViewColor = Utils.findChildrenByClass(search, TextView.class);
                    for (TextView textView : textViewColor) {
                        textView.setTextColor(Color.WHITE);
                        textView.setHintTextColor(Color.WHITE);
                    }
                    search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(final String query) {
                            mAdapter.getFilter().filter(query);
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(final String newText) {
                            mAdapter.getFilter().filter(newText);
                            return false;
                        }
                    });
                    RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.recycler_view);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                    recyclerView.setAdapter(mAdapter);
                    dialog.setContentView(popupView);
                    Utils.showFullScreen(dialog);
                }
            } else
                Utils.ShowToast(KPIDashboard.this, serverStatus);

            if (this.dialog.isShowing())
                this.dialog.dismiss();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                ConnectivityManager conMgr = (ConnectivityManager) KPIDashboard.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if ((netInfo.isConnected()) || (mobile != null && mobile.isConnected()))
                    this.serverStatus = "";
                else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
                publishProgress(1);
                String response;
                // Single fixed endpoint for late arrivals.
                webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPILateArrivalList/");
                String apiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                webService.ApiKey = apiKey;
                webService.site = site;
                response = webService.webInvoke("GET", apiKey);
                if (response.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (response.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
                final KPILateArrivalList KPILateArrivalList = gson.fromJson(response, new TypeToken<KPILateArrivalList>() {
                }.getType());

                if (KPILateArrivalList == null) {
                    serverStatus = "Error";
                    return null;
                } else {
                    data = KPILateArrivalList;
                }
                // Reached only after data has been set.
                serverStatus = "Sync Complete";
            } catch (final Exception e) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(final Integer... values) {
            switch (values[0].intValue()) {
                case 1:
                    dialog.setTitleText("Loading");
                    dialog.setContentText("Please wait...");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fetches today's or yesterday's early-departure list, depending on the argument. Only "Today"
     * selects today's list; any other string selects yesterday's.
     */
    private class LoadEarlyDepartureList extends AsyncTask<String, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(KPIDashboard.this, 5);
        WebService webService;
        String serverStatus = "";
        /**
         * Both days parse into KPITodayEarlyDepartureList, whichever endpoint answered.
         */
        KPITodayEarlyDepartureList data;
        /**
         * Holds "Today" or another value from params[0]. It chooses the endpoint in doInBackground
         * and the title in onPostExecute.
         */
        String type="";

        LoadEarlyDepartureList() {
            this.webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setTitleText("Loading");
            this.dialog.setContentText("Please wait...");
            this.dialog.setCancelable(true);
            this.dialog.show();
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dlgInterface) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    LoadEarlyDepartureList.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(final Void unused) {
            if (serverStatus.equals("Sync Complete")) {
                if (data != null && data.data != null) {
                    // type goes to the adapter as well as deciding the title.
                    final KPIEarlyDepartureListAdapter mAdapter = new KPIEarlyDepartureListAdapter(KPIDashboard.this, data.data, type);
                    final Dialog dialog = new Dialog(KPIDashboard.this, R.style.TransparentProgressDialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(null);
                    LayoutInflater inflater = (LayoutInflater) KPIDashboard.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    View popupView = inflater.inflate(R.layout.popup_details, null, true);
                    TextView lblTitle = (TextView) popupView.findViewById(R.id.lblTitle);
                    // "Today" gives "Attendance - Today's Early Departure"; any other value gives
                    // the yesterday title.
                    lblTitle.setText(type.equals("Today")?"Attendance - Today's Early Departure":"Attendance - Yesterday's Early Departure");
                    SearchView search = (SearchView) popupView.findViewById(R.id.search);
                    List<TextView> textViewColor = Utils.findChildrenByClass(search, TextView.class);
                    for (TextView textView : textViewColor) {
                        textView.setTextColor(Color.WHITE);
                        textView.setHintTextColor(Color.WHITE);
                    }
                    search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(final String query) {
                            mAdapter.getFilter().filter(query);
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(final String newText) {
                            mAdapter.getFilter().filter(newText);
                            return false;
                        }
                    });
                    RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.recycler_view);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                    recyclerView.setAdapter(mAdapter);
                    dialog.setContentView(popupView);
                    Utils.showFullScreen(dialog);
                }
            } else
                Utils.ShowToast(KPIDashboard.this, serverStatus);

            if (this.dialog.isShowing())
                this.dialog.dismiss();
        }

        @Override
        protected Void doInBackground(final String... params) {
            try {
                // Stored before the connectivity check, so onPostExecute can build the title even
                // on an early return.
                type=params[0];
                ConnectivityManager conMgr = (ConnectivityManager) KPIDashboard.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if ((netInfo.isConnected()) || (mobile != null && mobile.isConnected()))
                    this.serverStatus = "";
                else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
                publishProgress(1);
                String response;
                // The endpoint follows the same test as the title, so title and data always refer
                // to the same day.
                webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + (type.equals("Today")?"/api/KPIDashboard/GetKPITodaysEarlyDepartureList/":"/api/KPIDashboard/GetKPIYesterdaysEarlyDepartureList/"));
                String apiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                webService.ApiKey = apiKey;
                webService.site = site;
                response = webService.webInvoke("GET", apiKey);
                if (response.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (response.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
                // One response type serves both endpoints.
                final KPITodayEarlyDepartureList KPITodayEarlyDepartureList = gson.fromJson(response, new TypeToken<KPITodayEarlyDepartureList>() {
                }.getType());

                if (KPITodayEarlyDepartureList == null) {
                    serverStatus = "Error";
                    return null;
                } else {
                    data = KPITodayEarlyDepartureList;
                }
                serverStatus = "Sync Complete";
            } catch (final Exception e) {
                // Exceptions, including a cut-off request after cancelling, end with
                // invalid_server_response.
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(final Integer... values) {
            switch (values[0].intValue()) {
                case 1:
                    dialog.setTitleText("Loading");
                    dialog.setContentText("Please wait...");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fetches per-person arrival or departure delay details for the gauges on page 1. "Arrival"
     * selects the arrival-to-work-zone list; any other string selects work-zone-to-departure.
     */
    private class LoadArivalDelayList extends AsyncTask<String, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(KPIDashboard.this, 5);
        WebService webService;
        String serverStatus = "";
        /**
         * The parsed delay list, passed with type to KPIArrivalDelayListAdapter.
         */
        KPIArrivalDelayList data;
        String type="";

        LoadArivalDelayList() {
            this.webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setTitleText("Loading");
            this.dialog.setContentText("Please wait...");
            this.dialog.setCancelable(true);
            this.dialog.show();
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dlgInterface) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    LoadArivalDelayList.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(final Void unused) {
            if (serverStatus.equals("Sync Complete")) {
                if (data != null && data.data != null) {
                    // The same adapter class serves both directions, with type passed in.
                    final KPIArrivalDelayListAdapter mAdapter = new KPIArrivalDelayListAdapter(KPIDashboard.this, data.data, type);
                    final Dialog dialog = new Dialog(KPIDashboard.this, R.style.TransparentProgressDialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(null);
                    LayoutInflater inflater = (LayoutInflater) KPIDashboard.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    View popupView = inflater.inflate(R.layout.popup_details, null, true);
                    TextView lblTitle = (TextView) popupView.findViewById(R.id.lblTitle);
                    // "Arrival" gives "From Arrival to Work Zone (Current)"; anything else gives
                    // "From Work zone to Departure (Yesterday)".
                    lblTitle.setText(type.equals("Arrival")?"From Arrival to Work Zone (Current)":"From Work zone to Departure (Yesterday)");
                    SearchView search = (SearchView) popupView.findViewById(R.id.search);
                    List<TextView> textViewColor = Utils.findChildrenByClass(search, TextView.class);
                    for (TextView textView : textViewColor) {
                        textView.setTextColor(Color.WHITE);
                        textView.setHintTextColor(Color.WHITE);
                    }
                    search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(final String query) {
                            mAdapter.getFilter().filter(query);
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(final String newText) {
                            mAdapter.getFilter().filter(newText);
                            return false;
                        }
                    });
                    RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.recycler_view);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                    recyclerView.setAdapter(mAdapter);
                    dialog.setContentView(popupView);
                    Utils.showFullScreen(dialog);
                }
            } else
                Utils.ShowToast(KPIDashboard.this, serverStatus);

            if (this.dialog.isShowing())
                this.dialog.dismiss();
        }

        @Override
        protected Void doInBackground(final String... params) {
            try {
                // Stored first, so both the endpoint choice below and the title in onPostExecute
                // use it.
                type=params[0];
                ConnectivityManager conMgr = (ConnectivityManager) KPIDashboard.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if ((netInfo.isConnected()) || (mobile != null && mobile.isConnected()))
                    this.serverStatus = "";
                else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
                publishProgress(1);
                String response;
                // The endpoint is chosen by the same test as the title: GetKPIArrivalDelayList for
                // "Arrival", GetKPIDepartureDelayList otherwise.
                webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + (type.equals("Arrival")?"/api/KPIDashboard/GetKPIArrivalDelayList/":"/api/KPIDashboard/GetKPIDepartureDelayList/"));
                String apiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                webService.ApiKey = apiKey;
                webService.site = site;
                response = webService.webInvoke("GET", apiKey);
                if (response.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (response.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
                final KPIArrivalDelayList KPIArrivalDelayList = gson.fromJson(response, new TypeToken<KPIArrivalDelayList>() {
                }.getType());

                // An empty body parses to null and ends with "Error".
                if (KPIArrivalDelayList == null) {
                    serverStatus = "Error";
                    return null;
                } else {
                    data = KPIArrivalDelayList;
                }
                serverStatus = "Sync Complete";
            } catch (final Exception e) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(final Integer... values) {
            switch (values[0].intValue()) {
                case 1:
                    dialog.setTitleText("Loading");
                    dialog.setContentText("Please wait...");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fetches per-member zone productivity and keeps only the rows relevant to the requested zone
     * type. "Productive" selects productive zones; any other string selects unproductive ones.
     */
    private class LoadProductivityZoneList extends AsyncTask<String, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(KPIDashboard.this, 5);
        WebService webService;
        String serverStatus = "";
        /**
         * Holds the parsed list, which is pruned in place before the popup shows it.
         */
        KPIProductivityZoneList data;
        String type="";

        LoadProductivityZoneList() {
            this.webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setTitleText("Loading");
            this.dialog.setContentText("Please wait...");
            this.dialog.setCancelable(true);
            this.dialog.show();
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dlgInterface) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    LoadProductivityZoneList.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(final Void unused) {
            if (serverStatus.equals("Sync Complete")) {
                if (data != null && data.data != null) {
                    // The adapter gets the filtered list and the type.
                    final KPIProductivityZoneListAdapter mAdapter = new KPIProductivityZoneListAdapter(KPIDashboard.this, data.data, type);
                    final Dialog dialog = new Dialog(KPIDashboard.this, R.style.TransparentProgressDialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(null);
                    LayoutInflater inflater = (LayoutInflater) KPIDashboard.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    View popupView = inflater.inflate(R.layout.popup_details, null, true);
                    TextView lblTitle = (TextView) popupView.findViewById(R.id.lblTitle);
                    // "Productive" gives the title "Productive Zones"; any other value gives
                    // "Unproductive Zones".
                    lblTitle.setText(type.equals("Productive")?"Productive Zones":"Unproductive Zones");
                    SearchView search = (SearchView) popupView.findViewById(R.id.search);
                    List<TextView> textViewColor = Utils.findChildrenByClass(search, TextView.class);
                    for (TextView textView : textViewColor) {
                        textView.setTextColor(Color.WHITE);
                        textView.setHintTextColor(Color.WHITE);
                    }
                    search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(final String query) {
                            mAdapter.getFilter().filter(query);
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(final String newText) {
                            mAdapter.getFilter().filter(newText);
                            return false;
                        }
                    });
                    RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.recycler_view);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                    recyclerView.setAdapter(mAdapter);
                    dialog.setContentView(popupView);
                    Utils.showFullScreen(dialog);
                }
            } else
                Utils.ShowToast(KPIDashboard.this, serverStatus);

            if (this.dialog.isShowing())
                this.dialog.dismiss();
        }

        @Override
        protected Void doInBackground(final String... params) {
            try {
                // Stored first, because both the endpoint and the row filter below depend on it.
                type=params[0];
                ConnectivityManager conMgr = (ConnectivityManager) KPIDashboard.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if ((netInfo.isConnected()) || (mobile != null && mobile.isConnected()))
                    this.serverStatus = "";
                else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
                publishProgress(1);
                String response;
                // One endpoint with IsProductivityZone=true for "Productive" and false otherwise.
                webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + (type.equals("Productive")?"/api/KPIDashboard/GetKPIWorkforceProductivityDetailList?IsProductivityZone=true/":"/api/KPIDashboard/GetKPIWorkforceProductivityDetailList?IsProductivityZone=false/"));
                String apiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                webService.ApiKey = apiKey;
                webService.site = site;
                response = webService.webInvoke("GET", apiKey);
                if (response.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (response.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
                final KPIProductivityZoneList KPIProductivityZoneList = gson.fromJson(response, new TypeToken<KPIProductivityZoneList>() {
                }.getType());

                if (KPIProductivityZoneList == null) {
                    serverStatus = "Error";
                    return null;
                } else {
                    // A response without a data list makes listIterator throw, and the catch block
                    // reports invalid_server_response. For this task, "Sync Complete" is therefore
                    // only reached with a non-null list.
                    data = KPIProductivityZoneList;

                    // Keep only members with hours and a non-zero percentage for the requested zone type
                    ListIterator<KPIProductivityZoneList.Member> i = data.data.listIterator();
                    // Removal goes through the iterator, so rows are dropped in place without a
                    // ConcurrentModificationException.
                    while (i.hasNext()) {
                        KPIProductivityZoneList.Member each = i.next();
                        if(type.equals("Productive")){
                            // A row with ProductiveHrs set and PercentProductive 0.0 is removed,
                            // while one at 0.01 is kept. For the unproductive type, the two
                            // Unproductive fields decide instead.
                            if (each.ProductiveHrs == null || each.PercentProductive == null || each.PercentProductive.floatValue() == 0)
                                i.remove();
                        }else{
                            if (each.UnproductiveHrs == null || each.PercentUnproductive == null || each.PercentUnproductive.floatValue() == 0)
                                i.remove();
                        }
                    }
                }
                // The popup shows the pruned list, so every row kept has non-null hours and a
                // non-zero percentage for the requested type.
                serverStatus = "Sync Complete";
            } catch (final Exception e) {
                // Also covers a null data list and a request cut off by cancelling the loading
                // dialog.
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(final Integer... values) {
            switch (values[0].intValue()) {
                case 1:
                    dialog.setTitleText("Loading");
                    dialog.setContentText("Please wait...");
                    break;
                default:
                    break;
            }
        }
    }
}
