package com.valtarex.people;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.Utils;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.GetProduction;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.ProductionRepository;
import com.valtarex.db.ProjectRepository;
import com.valtarex.db.StatusRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.db.UoMRepository;
import com.valtarex.sync.Production;
import com.valtarex.sync.ProductionStatus;
import com.valtarex.sync.Project;
import com.valtarex.sync.ProjectNew;
import com.valtarex.sync.Task;
import com.valtarex.sync.TypeStatus;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.text.DecimalFormat;
import java.util.Hashtable;

/**
 * Read-only dashboard of one row: a work package (STATE_TYPE 3002, PO_ID), a task of a work
 * package (3003, PO_ID and TK_ID) or one of my tasks (3008, PO_ID and TK_ID). It shows status,
 * progress, dates and planned / actual / deviation of quantity, productivity, hours and cost.
 * The figures come from the local tables first; in sync mode the work package is then fetched
 * from the server (mobile/GetProduction, the call the dashboard permission allows) and the live
 * figures replace them. Nothing is written to the local tables.
 */
public class ProductivityStatus extends BaseActivity {

    TextView lblProject, lblWorkPackage, lblTask, lblStatus, lblMessage;
    TextView lblPercent, lblDaysRemaining, lblStartDate, lblEndDate, lblFinishedDate;
    TextView lblPlannedQty, lblActualQty, lblDeviationQty;
    TextView lblPlannedProductivity, lblActualProductivity, lblDeviationProductivity;
    TextView lblTargetHours, lblActualHours, lblDeviationHours;
    TextView lblTargetCost, lblActualCost, lblDeviationCost;

    int STATE_TYPE;
    String PO_ID, TK_ID;
    String serverStatus;

    int ColorGreen, ColorRed, ColorBlack;

    DatabaseHelper dbHelper;
    ProjectRepository projectRepo;
    ProductionRepository productionRepo;
    TaskRepository taskRepo;
    StatusRepository statusRepo;
    Hashtable<String, String> hUoM;

    DecimalFormat numberFormat = new DecimalFormat("0.##");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_productivity_status);
        ExceptionHandler.Set(this);

        dbHelper = new DatabaseHelper(this);
        projectRepo = new ProjectRepository(dbHelper);
        productionRepo = new ProductionRepository(dbHelper);
        taskRepo = new TaskRepository(dbHelper);
        statusRepo = new StatusRepository(dbHelper);
        hUoM = new UoMRepository(dbHelper).SelectHash();

        ColorGreen = getResources().getColor(R.color.green);
        ColorRed = getResources().getColor(R.color.error_stroke_color);
        ColorBlack = getResources().getColor(R.color.black);

        lblProject = (TextView) findViewById(R.id.lblProject);
        lblWorkPackage = (TextView) findViewById(R.id.lblWorkPackage);
        lblTask = (TextView) findViewById(R.id.lblTask);
        lblStatus = (TextView) findViewById(R.id.lblStatus);
        lblMessage = (TextView) findViewById(R.id.lblMessage);
        lblPercent = (TextView) findViewById(R.id.lblPercent);
        lblDaysRemaining = (TextView) findViewById(R.id.lblDaysRemaining);
        lblStartDate = (TextView) findViewById(R.id.lblStartDate);
        lblEndDate = (TextView) findViewById(R.id.lblEndDate);
        lblFinishedDate = (TextView) findViewById(R.id.lblFinishedDate);
        lblPlannedQty = (TextView) findViewById(R.id.lblPlannedQty);
        lblActualQty = (TextView) findViewById(R.id.lblActualQty);
        lblDeviationQty = (TextView) findViewById(R.id.lblDeviationQty);
        lblPlannedProductivity = (TextView) findViewById(R.id.lblPlannedProductivity);
        lblActualProductivity = (TextView) findViewById(R.id.lblActualProductivity);
        lblDeviationProductivity = (TextView) findViewById(R.id.lblDeviationProductivity);
        lblTargetHours = (TextView) findViewById(R.id.lblTargetHours);
        lblActualHours = (TextView) findViewById(R.id.lblActualHours);
        lblDeviationHours = (TextView) findViewById(R.id.lblDeviationHours);
        lblTargetCost = (TextView) findViewById(R.id.lblTargetCost);
        lblActualCost = (TextView) findViewById(R.id.lblActualCost);
        lblDeviationCost = (TextView) findViewById(R.id.lblDeviationCost);

        Bundle b = getIntent().getExtras();
        if (b == null) {
            lblMessage.setVisibility(View.VISIBLE);
            return;
        }
        // STATE_TYPE is an int code sent as text: 3002 work package, 3003 task, 3008 my task.
        STATE_TYPE = Integer.valueOf(b.getString("STATE_TYPE", "3002"));
        PO_ID = b.getString("PO_ID");
        TK_ID = b.getString("TK_ID");

        if (STATE_TYPE == 3002) BindLocalProduction();
        else BindLocalTask();

        // Offline the local figures are all there is; online they are replaced by the server's.
        if (Utils.GetSyncMode(dbHelper) && PO_ID != null) {
            new LoadStatus().execute();
        }
    }

    /**
     * Work package from the Production table. Actual hours and cost are stored as LaborHours and
     * LaborCost; productivity is not stored locally.
     */
    void BindLocalProduction() {
        Production p = PO_ID == null ? null : productionRepo.SelectByRowId(PO_ID);
        if (p == null) {
            lblMessage.setVisibility(View.VISIBLE);
            return;
        }

        Project project = p.ProjectId == null ? null : projectRepo.SelectByRowId(String.valueOf(p.ProjectId.longValue()));
        SetHeader(project == null ? null : Title(project.ProjectName, project.ProjectId),
                Title(p.ProductionName, p.ProductionId), null);
        SetStatus(p.mStatusName);
        SetDates(p.StartDate, p.EndDate, p.FinishedDate);

        ProductionStatus s = new ProductionStatus();
        s.PercentOfCompleted = ProductionPercent(ToDouble(p.PercentOfCompleted));
        s.DaysRemaining = p.DaysRemaining;
        s.PlannedQuantity = Number(p.TargetQty);
        s.ActualQuantity = Number(p.CapturedQty);
        s.TargetHours = p.TargetHours;
        s.ActualHours = p.LaborHours;
        s.TargetCost = p.TargetCosts;
        s.ActualCosts = p.LaborCost;
        Bind(s, p.UomName);
    }

    /**
     * Task from the Task table. Tasks of a work package (3003) are joined to their production and
     * project; my tasks (3008) carry the project and production columns on the task row itself.
     * Actual hours, cost and productivity are not stored locally for tasks.
     */
    void BindLocalTask() {
        Task t = null;
        if (TK_ID != null) {
            t = STATE_TYPE == 3008 ? taskRepo.SelectMyTaskByRowId(TK_ID) : taskRepo.SelectByRowId(TK_ID);
        }
        if (t == null) {
            lblMessage.setVisibility(View.VISIBLE);
            return;
        }

        String projectText;
        if (STATE_TYPE == 3008) {
            projectText = Title(t.mProjectName, t.mProjectId);
        } else {
            Project project = projectRepo.SelectByRowId(dbHelper.getValue(SettingKey.Project));
            projectText = project == null ? null : Title(project.ProjectName, project.ProjectId);
        }
        SetHeader(projectText, Title(t.mProductionName, t.mProductionId), Title(t.TaskName, t.TaskId));
        SetStatus(t.mStatusName);
        SetDates(t.StartDate, t.EndDate, t.FinishedDate);

        ProductionStatus s = new ProductionStatus();
        s.PercentOfCompleted = TaskPercent(t.TargetQty, t.CapturedQty, t.mStatusName);
        s.PlannedQuantity = Number(t.TargetQty);
        s.ActualQuantity = Number(t.CapturedQty);
        s.TargetHours = t.TargetHours;
        s.TargetCost = t.TargetCost;
        Bind(s, t.UOMId == null ? null : hUoM.get(t.UOMId));
    }

    /**
     * Work package as answered by mobile/GetProduction. Its deviation fields are shown as sent;
     * missing ones are worked out as planned minus actual.
     */
    void BindServerProduction(ProjectNew.Production p) {
        SetHeader(null, Title(p.ProductionName, p.ProductionId), null);
        SetStatus(StatusName(p.ProductionStatus));
        SetDates(p.StartDate, p.EndDate, p.FinishedDate);

        ProductionStatus s = new ProductionStatus();
        s.PercentOfCompleted = ProductionPercent(p.PercentOfCompletion);
        s.DaysRemaining = p.DaysRemaining;
        s.PlannedQuantity = Number(p.TargetQty);
        s.ActualQuantity = Number(p.CapturedQty);
        s.DeviationQuantity = p.DeviationQty;
        s.PlannedProductivity = p.PlannedProductivity;
        s.ActualProductivity = p.ActualProductivity;
        s.DeviationProductivity = p.DeviationProductivity;
        s.TargetHours = p.Hours;
        s.ActualHours = p.ActualHours;
        s.HoursDeviation = p.DeviationHour;
        s.TargetCost = p.TargetCost;
        s.ActualCosts = p.ActualCost;
        s.CostDeviation = p.DeviationCost;
        Bind(s, p.UoMId == null ? null : hUoM.get(String.valueOf(p.UoMId.longValue())));
    }

    /**
     * Task as found in the Tasks of the mobile/GetProduction answer.
     */
    void BindServerTask(ProjectNew.Production p, ProjectNew.Task t) {
        SetHeader(null, Title(p.ProductionName, p.ProductionId), Title(t.TaskName, t.TaskId));
        String statusName = StatusName(t.TaskStatus);
        SetStatus(statusName);
        SetDates(t.StartDate, t.EndDate, t.FinishedDate);

        ProductionStatus s = new ProductionStatus();
        s.PercentOfCompleted = TaskPercent(t.TargetQty, t.CapturedQty, statusName);
        s.DaysRemaining = t.DaysRemaining;
        s.PlannedQuantity = Number(t.TargetQty);
        s.ActualQuantity = Number(t.CapturedQty);
        s.DeviationQuantity = t.DeviationQuantity;
        s.PlannedProductivity = t.PlannedProductivity;
        s.ActualProductivity = t.ActualProductivity;
        s.DeviationProductivity = t.DeviationProductivity;
        s.TargetHours = t.TargetHours;
        s.ActualHours = t.ActualHours;
        s.HoursDeviation = t.DeviationHour;
        s.TargetCost = t.TargetCost;
        s.ActualCosts = t.ActualCost;
        s.CostDeviation = t.DeviationCost;
        Bind(s, t.UOMId == null ? null : hUoM.get(t.UOMId));
    }

    /**
     * Shows the figures. A deviation the source did not give is planned minus actual when both are
     * numbers, so a negative value means more than planned.
     */
    void Bind(ProductionStatus s, String uom) {
        lblMessage.setVisibility(View.GONE);

        lblPercent.setText(s.PercentOfCompleted == null ? "-" : Number(s.PercentOfCompleted) + " %");
        lblDaysRemaining.setText(s.DaysRemaining == null ? "-" : String.valueOf(s.DaysRemaining.longValue()));

        String unit = (uom == null || uom.isEmpty() || uom.equals("null")) ? "" : " " + uom;
        lblPlannedQty.setText(Text(s.PlannedQuantity, unit));
        lblActualQty.setText(Text(s.ActualQuantity, unit));
        lblDeviationQty.setText(Text(Deviation(s.DeviationQuantity, s.PlannedQuantity, s.ActualQuantity), unit));

        lblPlannedProductivity.setText(Text(s.PlannedProductivity, ""));
        lblActualProductivity.setText(Text(s.ActualProductivity, ""));
        lblDeviationProductivity.setText(Text(Deviation(s.DeviationProductivity, s.PlannedProductivity, s.ActualProductivity), ""));

        lblTargetHours.setText(Text(s.TargetHours, ""));
        lblActualHours.setText(Text(s.ActualHours, ""));
        lblDeviationHours.setText(Text(Deviation(s.HoursDeviation, s.TargetHours, s.ActualHours), ""));

        lblTargetCost.setText(Text(s.TargetCost, ""));
        lblActualCost.setText(Text(s.ActualCosts, ""));
        lblDeviationCost.setText(Text(Deviation(s.CostDeviation, s.TargetCost, s.ActualCosts), ""));
    }

    /**
     * A null line is hidden and the others are left as they are.
     */
    void SetHeader(String project, String workPackage, String task) {
        if (project != null) lblProject.setText(project);
        else if (lblProject.getText().length() == 0) lblProject.setVisibility(View.GONE);

        if (workPackage != null) lblWorkPackage.setText(workPackage);

        if (task != null) {
            lblTask.setText(task);
            lblTask.setVisibility(View.VISIBLE);
        } else if (lblTask.getText().length() == 0) {
            lblTask.setVisibility(View.GONE);
        }
    }

    /**
     * Same wording and colours as the list rows: Active green, Closed red.
     */
    void SetStatus(String statusName) {
        if (statusName == null) {
            lblStatus.setText("( No Status Defined )");
            lblStatus.setTextColor(ColorBlack);
        } else {
            lblStatus.setText("( " + statusName + " )");
            if (statusName.equals("Active")) lblStatus.setTextColor(ColorGreen);
            else if (statusName.equals("Closed")) lblStatus.setTextColor(ColorRed);
            else lblStatus.setTextColor(ColorBlack);
        }
    }

    void SetDates(String start, String end, String finished) {
        lblStartDate.setText(DateText(start));
        lblEndDate.setText(DateText(end));
        lblFinishedDate.setText(DateText(finished));
    }

    String StatusName(Integer value) {
        if (value == null) return null;
        TypeStatus status = statusRepo.getStatusByValue("Project", String.valueOf(value.intValue()));
        return status == null ? null : status.Name;
    }

    /**
     * The rule of WorkPackageAdapter: the stored percentage kept within 0 to 100.
     */
    Double ProductionPercent(Double percent) {
        if (percent == null) return 0.0;
        if (percent >= 100) return 100.0;
        if (percent <= 0) return 0.0;
        return percent;
    }

    /**
     * The rule of the task lists: a Closed task is 100 %, otherwise captured of target capped at
     * 100, or the captured quantity itself when there is no target.
     */
    Double TaskPercent(Double targetQty, Double capturedQty, String statusName) {
        if ("Closed".equals(statusName)) return 100.0;
        double target = targetQty == null ? 0 : targetQty;
        double captured = capturedQty == null ? 0 : capturedQty;
        if (target == 0) return captured;
        double percent = (int) ((captured * 100) / target);
        return percent > 100 ? 100.0 : percent;
    }

    String Title(String name, String id) {
        if (name == null && id == null) return null;
        String code = id == null ? "" : id.replace("\u00ef\u00bf\u00bd", "");
        return (name == null ? "" : name) + " ( # " + code + " )";
    }

    String Deviation(String given, String planned, String actual) {
        if (!IsEmpty(given)) return given;
        Double p = ToDouble(planned);
        Double a = ToDouble(actual);
        if (p == null || a == null) return null;
        return Number(p - a);
    }

    String Text(String value, String unit) {
        if (IsEmpty(value)) return "-";
        Double d = ToDouble(value);
        return (d == null ? value : Number(d)) + unit;
    }

    String Number(Double value) {
        return value == null ? null : numberFormat.format(value);
    }

    Double ToDouble(String value) {
        if (IsEmpty(value)) return null;
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    boolean IsEmpty(String value) {
        return value == null || value.isEmpty() || value.equals("null");
    }

    /**
     * Dates arrive as server date-times; they are shown in the app's date format, or as they are
     * when they do not parse.
     */
    String DateText(String value) {
        if (IsEmpty(value)) return "-";
        try {
            return Utils.parseDate(dbHelper, value);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * GET mobile/GetProduction for PO_ID, as GetProduction.Load does, but the answer is only shown:
     * the work package itself for 3002, or its task TK_ID for 3003 and 3008.
     */
    private class LoadStatus extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(ProductivityStatus.this, 5);
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
        ProjectNew.Production production;
        ProjectNew.Task task;

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Connecting to server");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("OK")) {
                if (STATE_TYPE == 3002) BindServerProduction(production);
                else BindServerTask(production, task);
            } else {
                Utils.ShowToast(ProductivityStatus.this, serverStatus);
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (!wifi.isConnected() && !mobile.isAvailable()) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
                publishProgress(1);
                serverStatus = "";

                String apiKey = dbHelper.getValue(SettingKey.APIKey);
                webService = new WebService(dbHelper.getValue(SettingKey.ServerURL)
                        + "/api/mobile/GetProduction?ProductionRowId=" + Long.valueOf(PO_ID) + "&IncludeClosed=true");
                webService.ApiKey = apiKey;
                webService.site = dbHelper.getValue(SettingKey.SelectedSiteId);

                String data = webService.webInvoke("GET", apiKey);
                if (data.contains("File or directory not found") || data.equals("{}") || data.equals("")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                Gson gson = new GsonBuilder().create();
                GetProduction.Response response = gson.fromJson(data, new TypeToken<GetProduction.Response>() {
                }.getType());
                if (response == null || response.status == null || response.status != 200 || response.Data == null) {
                    serverStatus = getString(R.string.invalid_server_response);
                    return null;
                }
                production = response.Data;

                if (STATE_TYPE != 3002) {
                    long taskRowId = Long.valueOf(TK_ID);
                    if (production.Tasks != null) {
                        for (ProjectNew.Task t : production.Tasks) {
                            if (t.RowId != null && t.RowId.longValue() == taskRowId) {
                                task = t;
                                break;
                            }
                        }
                    }
                    if (task == null) {
                        serverStatus = getString(R.string.invalid_server_response);
                        return null;
                    }
                }

                serverStatus = "OK";
            } catch (Exception e) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (values[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }
        }
    }
}
