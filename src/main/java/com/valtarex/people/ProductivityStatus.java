package com.valtarex.people;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.ProductionRepository;
import com.valtarex.db.ProjectRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.db.UoMRepository;
import com.valtarex.sync.Production;
import com.valtarex.sync.ProductionStatus;
import com.valtarex.sync.Project;
import com.valtarex.sync.Task;

import java.text.DecimalFormat;
import java.util.Hashtable;

/**
 * Read-only dashboard of one row: a work package (STATE_TYPE 3002, PO_ID), a task of a work
 * package (3003, PO_ID and TK_ID) or one of my tasks (3008, PO_ID and TK_ID). It shows status,
 * progress, dates and planned / actual / deviation of quantity, hours and cost, from the local
 * tables the list screens were built from. Nothing is written.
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

    int ColorGreen, ColorRed, ColorBlack;

    DatabaseHelper dbHelper;
    ProjectRepository projectRepo;
    ProductionRepository productionRepo;
    TaskRepository taskRepo;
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

        if (STATE_TYPE == CODES.DEFAULTS_PRODUCTIONS) BindLocalProduction();
        else BindLocalTask();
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
        s.PlannedQuantity = p.TargetQty == null ? null : String.valueOf(p.TargetQty);
        s.ActualQuantity = p.CapturedQty == null ? null : String.valueOf(p.CapturedQty);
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
            t = STATE_TYPE == CODES.DEFAULTS_MY_TASKS ? taskRepo.SelectMyTaskByRowId(TK_ID) : taskRepo.SelectByRowId(TK_ID);
        }
        if (t == null) {
            lblMessage.setVisibility(View.VISIBLE);
            return;
        }

        String projectText;
        if (STATE_TYPE == CODES.DEFAULTS_MY_TASKS) {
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
        s.PlannedQuantity = t.TargetQty == null ? null : String.valueOf(t.TargetQty);
        s.ActualQuantity = t.CapturedQty == null ? null : String.valueOf(t.CapturedQty);
        s.TargetHours = t.TargetHours;
        s.TargetCost = t.TargetCost;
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
}
