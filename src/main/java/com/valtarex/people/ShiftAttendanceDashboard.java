/*
 * Shows a shift attendance dashboard with totals, a per-location bar chart of present counts and a
 * list of arrived members, filtered by a shift spinner. Each load runs a FetchData task that calls
 * three server endpoints in order (active shifts, per-location status, detail list) and refills
 * the local member table for this view. On success, the task's UI-thread step fills the spinner,
 * totals and chart, then rebinds the list from that table. Shared state lives in the activity
 * fields: shifts is refilled by each task, the spinner tag holds the chosen shift id for refresh,
 * and the button tags record the toggle and view modes.
 */
package com.valtarex.people;

import android.database.Cursor;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.MusteringAdapter;
import com.valtarex.adapters.ShiftAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.MemberRepository;
import com.valtarex.graph.charts.BarChart;
import com.valtarex.graph.components.AxisBase;
import com.valtarex.graph.components.XAxis;
import com.valtarex.graph.components.YAxis;
import com.valtarex.graph.data.BarData;
import com.valtarex.graph.data.BarDataSet;
import com.valtarex.graph.data.BarEntry;
import com.valtarex.graph.data.Entry;
import com.valtarex.graph.formatter.IAxisValueFormatter;
import com.valtarex.graph.formatter.IValueFormatter;
import com.valtarex.graph.interfaces.datasets.IBarDataSet;
import com.valtarex.graph.utils.ViewPortHandler;
import com.valtarex.sync.AttendanceData;
import com.valtarex.sync.DashboardResponse;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.Member;
import com.valtarex.sync.Shift;
import com.valtarex.sync.ShiftAttendanceResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ShiftAttendanceDashboard extends BaseActivity implements View.OnClickListener {

	TextView lblRefresh, lblTotalPresent, lblTotalAbsent, lblTotalMembers,
			lblShowPresent, lblShowAbsent;
	Button btnToggle, btnSearch;
	BarChart chart;
	ListView lstAttendance;
	LinearLayout layoutShowView;
	/**
	 * Filled from resources in onCreate: red and blue mark the two toggle states, and blue also
	 * colours the bars.
	 */
	int ColorOrange, ColorBlue, ColorRed, ColorTransparent;
	Boolean isScaled = false;
	/**
	 * Supplies the server URL and API key that FetchData reads before each call, and backs
	 * memberRepo's local member table.
	 */
	DatabaseHelper dbHelper = new DatabaseHelper(this);
	MemberRepository memberRepo = new MemberRepository(dbHelper);
	Spinner spShifts;
	ShiftAdapter shiftAdapter;
	/**
	 * Reset to an empty list by each FetchData.onPreExecute, filled in the background, then read
	 * by LoadActiveShifts.
	 */
	List<Shift> shifts;
	/**
	 * The cursor behind the current list adapter, kept so Rebind can close it once a new one
	 * replaces it.
	 */
	private Cursor attendanceCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shift_attendance_dashboard);
		ExceptionHandler.Set(this);
		ColorRed = getResources().getColor(R.color.error_stroke_color);
		ColorBlue = getResources().getColor(R.color.label);
		ColorOrange = getResources().getColor(R.color.labelhighlight);
		ColorTransparent = getResources().getColor(R.color.float_transparent);

		lblRefresh = (TextView) findViewById(R.id.lblRefresh);
		lblRefresh.setOnClickListener(this);
		lblTotalPresent = (TextView) findViewById(R.id.lblTotalPresent);
		lblTotalAbsent = (TextView) findViewById(R.id.lblTotalAbsent);
		lblTotalMembers = (TextView) findViewById(R.id.lblTotalMembers);
		chart = (BarChart) findViewById(R.id.graph);
		lstAttendance = (ListView) findViewById(R.id.lstAttendance);

		layoutShowView = (LinearLayout) findViewById(R.id.layoutShowView);
		lblShowPresent = (TextView) findViewById(R.id.lblShowPresent);
		lblShowPresent.setOnClickListener(this);
		lblShowAbsent = (TextView) findViewById(R.id.lblShowAbsent);
		lblShowAbsent.setOnClickListener(this);
		spShifts = (Spinner) findViewById(R.id.spShifts);
		btnToggle = (Button) findViewById(R.id.btnToggle);
		btnToggle.setOnClickListener(this);
		// onClick decides which way to flip from this tag, not from the button text, so "Absent"
		// is the starting mode.
		btnToggle.setTag("Absent");
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		// "Graph" means the chart is showing; the tag flips to "List" when the list is shown, so
		// the next tap reverses it.
		btnSearch.setTag("Graph");

		// With no shift id, the first load asks for all shifts and also builds the spinner.
		new FetchData().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.lblRefresh) {
			// The spinner tag is set only by a user selection in LoadActiveShifts. While it is
			// null, or -1 for "All Shifts", refresh runs without an id. A real id makes the task
			// skip rebuilding the spinner.
			Long ShiftID = spShifts.getTag() == null ? -1 : Long
					.valueOf(spShifts.getTag().toString());
			if (ShiftID == -1)
				new FetchData().execute();
			else
				new FetchData().execute(ShiftID);
		} else if (v.getId() == R.id.btnToggle || v.getId() == R.id.lblShowPresent || v.getId() == R.id.lblShowAbsent) {
			String status = btnToggle.getTag().toString();

			// Tapping the label of the mode already active does nothing, while the button itself
			// always flips.
			if (v.getId() == R.id.lblShowPresent && status.equals("Present"))
				return;
			if (v.getId() == R.id.lblShowAbsent && status.equals("Absent"))
				return;
			
			// For example, with the tag at "Absent", tapping lblShowPresent passes both guards and
			// reaches the else branch: the tag becomes "Present", the button turns -180 degrees
			// and Rebind(true) runs.
			if (status.equals("Present")) {
				btnToggle.setTag("Absent");
				btnToggle.setRotation(0f);
				btnToggle.setTextColor(ColorRed);
				lblShowPresent.setTypeface(null, Typeface.NORMAL);
				lblShowAbsent.setTypeface(null, Typeface.BOLD);
				Rebind(false);
			} else {
				btnToggle.setTag("Present");
				btnToggle.setRotation(-180f);
				btnToggle.setTextColor(ColorBlue);
				lblShowPresent.setTypeface(null, Typeface.BOLD);
				lblShowAbsent.setTypeface(null, Typeface.NORMAL);
				Rebind(true);
			}
		} else if (v.getId() == R.id.btnSearch) {
			if (btnSearch.getTag().toString().equals("Graph")) {
				btnSearch.setText(getString(R.string.GraphView));
				btnSearch.setTag("List");
				
				chart.setVisibility(View.GONE);
				lstAttendance.setVisibility(View.VISIBLE);
			} else {
				btnSearch.setText(getString(R.string.ListView));
				btnSearch.setTag("Graph");

				chart.setVisibility(View.VISIBLE);
				layoutShowView.setVisibility(View.GONE);
				lstAttendance.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Takes zero or one Long shift id. A new instance is created for every load because an
	 * AsyncTask runs only once.
	 */
	private class FetchData extends AsyncTask<Long, Integer, Void> {
		/**
		 * Set to "OK" on success, to "*" plus the server message on a non-200 status, or to a
		 * string resource; every return path of doInBackground sets it.
		 */
		String serverStatus;
		private final CustomAlertDialog dialog = new CustomAlertDialog(
				ShiftAttendanceDashboard.this, 5);
		List<ShiftAttendanceResponse> list;
		/**
		 * Cleared when a shift id is passed, so the spinner and the user's selection are left as
		 * they are.
		 */
		Boolean LoadShifts = true;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground appends to shifts, so shifts never holds
			// the previous load's entries.
			shifts = new ArrayList<Shift>();
			list = new ArrayList<ShiftAttendanceResponse>();
			dialog.setTitleText("Connecting to server");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			if (serverStatus.equals("OK")) {
				if (LoadShifts)
					LoadActiveShifts();
				setData(list);
			} else {
				// A leading "*" marks text taken from the server reply and is stripped before
				// display; resource messages are shown unchanged.
				Toast.makeText(ShiftAttendanceDashboard.this,
						serverStatus.startsWith("*") ? serverStatus.substring(1) : serverStatus,
						Toast.LENGTH_LONG).show();
			}
			if (dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected Void doInBackground(Long... params) {
			try {
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifi = connMgr
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobile = connMgr
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				// The fetch goes ahead when wifi or mobile data is connected.
				if (!wifi.isConnected() && (mobile == null || !mobile.isConnected())) {
					serverStatus = getString(R.string.no_internet_connection);
					return null;
				} else
					publishProgress(1);

				serverStatus = "";

				WebService shiftsService = new WebService(
						dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL)
								+ "/api/AttendanceDashboard/GetActiveShifts/");
				String apiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
				shiftsService.ApiKey = apiKey;
				// The shift list request never carries a shift id, so the spinner always offers
				// every active shift.
				String s = shiftsService
						.webInvoke("POST", new GeneralRequest());

				// Both a "File or directory not found" page and an empty JSON object count as no
				// server communication and end the task.
				if (s.contains("File or directory not found")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				} else if (s.equals("{}")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				}

				Gson gson = new GsonBuilder().registerTypeAdapter(Date.class,
						new Utils.JsonDateDeserializer()).create();

				java.lang.reflect.Type responseType = new TypeToken<DashboardResponse>() {
				}.getType();
				// All three replies parse as DashboardResponse, and each call reads a different
				// field: shifts, list, then Details.
				DashboardResponse response = gson.fromJson(s, responseType);
				if (response.status != 200) {
					serverStatus = "*" + response.message;
					return null;
				}

				if (response.shifts != null)
					shifts.addAll(response.shifts);

				WebService statusService = new WebService(
						dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL)
								+ "/api/AttendanceDashboard/Status/");

				statusService.ApiKey = apiKey;
				GeneralRequest statusRequest = new GeneralRequest();
				// When a shift id was given, the status and detail requests both carry it, so
				// totals, chart and list cover the same shift.
				if (params.length == 1) {
					LoadShifts = false;
					statusRequest.ShiftId = params[0];
				}

				s = statusService.webInvoke("POST", statusRequest);

				if (s.contains("File or directory not found")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				} else if (s.equals("{}")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				}

				responseType = new TypeToken<DashboardResponse>() {
				}.getType();
				response = gson.fromJson(s, responseType);
				if (response.status != 200) {
					serverStatus = "*" + response.message;
					return null;
				}
				// These per-location rows feed setData's totals and bars in onPostExecute.
				if (response.list != null)
					list.addAll(response.list);

				System.gc();
				WebService dashboardService = new WebService(
						dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL)
								+ "/api/AttendanceDashboard/GetDashboardDataList/");
				dashboardService.ApiKey = apiKey;
				GeneralRequest dashboardRequest = new GeneralRequest();
				if (params.length == 1) {
					LoadShifts = false;
					dashboardRequest.ShiftId = params[0];
				}

				s = dashboardService.webInvoke("POST", dashboardRequest);

				if (s.contains("File or directory not found")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				} else if (s.equals("{}")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				}

				java.lang.reflect.Type dashboardType = new TypeToken<DashboardResponse>() {
				}.getType();
				DashboardResponse dashboardResponse = gson.fromJson(s, dashboardType);
				if (dashboardResponse.status != 200) {
					serverStatus = "*" + dashboardResponse.message;
					return null;
				}

				String PicUrl = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL)
						+ "//Controls/DisplayImage.ashx?Id=%1$s&Table=Attachemnt";

				// Old rows for this view are deleted only after all three calls succeed, so a
				// failed load leaves the previous list readable.
				memberRepo.DeleteByViewId(CODES.VIEW_SHIFT_ATTENDANCE);
				List<Member> arrivals = new ArrayList<Member>();
				List<Member> departures = new ArrayList<Member>();

				// Only members with an arrival time are stored
				for (AttendanceData arrival : dashboardResponse.Details) {

					// The full name goes into FirstName with an empty LastName, and the arrival
					// time fills both date fields.
					Member m = new Member();

					m.FirstName = arrival.FullName;
					m.LastName = "";
					m.Location = arrival.LocationName;
					m.ItemTypeName = arrival.ItemTypeName;
					m.ModifiedDate = arrival.ArrivalTime;
					m.ActionDate = arrival.ArrivalTime;

					if (arrival.ArrivalTime != null)
						arrivals.add(m);
				}

				// Rebind reads these Present rows back for the list.
				memberRepo.Create(arrivals, CODES.VIEW_SHIFT_ATTENDANCE, Member.MemberStatus.Present);
				memberRepo.Create(departures, CODES.VIEW_SHIFT_ATTENDANCE, Member.MemberStatus.Absent);
				System.gc();
				serverStatus = "OK";
			} catch (Exception e) {
				// Any exception in the sequence, such as a malformed JSON reply, ends with this
				// generic message instead of crashing the task.
				serverStatus = getString(R.string.invalid_server_response);
			}

			return null;
		}

		@Override
		public void onProgressUpdate(Integer... params) {
			// 1 is the only value published, so other values leave the dialog unchanged.
			if (params[0] == 1) {
				dialog.setTitleText("Fetching Data");
				dialog.setContentText("Please wait...");
			}
		}

	}

	/**
	 * Reads the text in UTC with an English locale; returns null after printing the stack trace
	 * when parsing fails.
	 */
	private Date convertDate(String strDate) {
		Date date = null;
		try {
			SimpleDateFormat format = new SimpleDateFormat(
					"MM/dd/yyyy HH:mm:ss a", Locale.ENGLISH);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));

			date = (Date) format.parse(strDate);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return date;
	}
	/**
	 * Totals add up every location, but only locations with a nonzero present count get a bar, at
	 * consecutive x positions from 0. For example, A (3 of 10), B (0 of 5) and C (2 of 4) give
	 * bars at x 0 for A (3) and x 1 for C (2), with present 5, members 19 and absent 14.
	 */
	private void setData(final List<ShiftAttendanceResponse> list) {
		int totalPresent = 0;
		int totalMembers = 0;
		ArrayList<String> xLabel = new ArrayList<String>();
		final ArrayList<Float> xValue = new ArrayList<Float>();
		ArrayList<Integer> yValue = new ArrayList<Integer>();
		int index = -1;
		for (ShiftAttendanceResponse obj : list) {
			if (obj.TotalPresent != 0) {
				xLabel.add(obj.LocationName);
				xValue.add(Float.valueOf(++index));
				yValue.add(obj.TotalPresent);
			}
			totalMembers += obj.TotalMembers;
			totalPresent += obj.TotalPresent;
		}
		lblTotalPresent.setText(String.valueOf(totalPresent));
		lblTotalAbsent.setText(String.valueOf(totalMembers - totalPresent));
		lblTotalMembers.setText(String.valueOf(totalMembers));

		// BarChart
		chart.setDrawBarShadow(false);
		chart.setDrawValueAboveBar(true);
		chart.setDescription(null);
		chart.setMaxVisibleValueCount(50);
		chart.setPinchZoom(false);
		chart.setDrawGridBackground(false);
		chart.getLegend().setEnabled(false);

		final List<String> labels = xLabel;
		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTextColor(Color.WHITE);
		xAxis.setGranularity(1f);
		xAxis.setDrawGridLines(false);
		xAxis.setValueFormatter(new IAxisValueFormatter() {
			@Override
			public String getFormattedValue(float value, AxisBase axis) {
				// indexOf compares boxed Floats, so only exact bar positions find a label. Axis
				// ends such as -1 or Count aren't in xValue and show blank.
				int valueIndex = xValue.indexOf(value);
				if (valueIndex < 0 || valueIndex >= labels.size())
					return "";
				return labels.get(valueIndex);
			}
		});

		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setTextColor(Color.WHITE);
		leftAxis.setDrawGridLines(false);
		leftAxis.setSpaceTop(10f);
		leftAxis.setAxisMinValue(0f);
		// Left-axis numbers are blanked because each bar's count is drawn above it.
		leftAxis.setValueFormatter(new IAxisValueFormatter() {
			@Override
			public String getFormattedValue(float value, AxisBase axis) {
				return "";
			}
		});

		YAxis rightAxis = chart.getAxisRight();
		rightAxis.setEnabled(false);

		// data
		int Count = xLabel.size();
		List<BarEntry> yVals1 = new ArrayList<BarEntry>();
		int i = 0;
		for (float xvalue : xValue) {
			yVals1.add(new BarEntry(xvalue, yValue.get(i++)));
		}

		// With the range from -1 to Count there is one empty slot on each side; two bars give a
		// range of -1 to 2.
		chart.getXAxis().setAxisMinValue(-1);
		chart.getXAxis().setAxisMaxValue(Count);
		chart.getXAxis().setLabelRotationAngle(-30f);
		// At most five slots show at once, and wider data scrolls sideways.
		chart.setVisibleXRangeMaximum(5);
		chart.getXAxis().setTextSize(13f);
		chart.setExtraBottomOffset(10f);
		chart.invalidate();

		// On a later load only the existing data set's entries are replaced. Colours, text size
		// and formatter are set once, in the else branch.
		if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
			BarDataSet set1 = (BarDataSet) chart.getData().getDataSetByIndex(0);
			set1.setValues(yVals1);

			chart.getData().notifyDataChanged();
			chart.notifyDataSetChanged();
		} else {
			BarDataSet set1 = new BarDataSet(yVals1, "Total Present");
			set1.setColor(ColorBlue);
			set1.setValueTextColor(ColorBlue);
			set1.setValueTextSize(15f);
			set1.setValueFormatter(new IValueFormatter() {
				@Override
				public String getFormattedValue(float value, Entry entry,
						int dataSetIndex, ViewPortHandler viewPortHandler) {
					// Bar values are counts, so they are printed without decimals.
					return String.valueOf((int) value);
				}
			});

			ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
			dataSets.add(set1);

			BarData data = new BarData(dataSets);
			data.setBarWidth(.9f);
			data.setHighlightEnabled(false);
			chart.setData(data);
		}

		// The list is rebound after every successful load because the repository rows for this
		// view were just replaced.
		Rebind(false);
	}

	public void Rebind(Boolean isPresent) {
		// The list always shows present members, whatever is requested
		Boolean showPresent = true;
		Member.MemberStatus status = Member.MemberStatus.Absent;
		if (showPresent) {
			status = Member.MemberStatus.Present;
		}
		// Queries this view's rows from the local table, which FetchData refills on each
		// successful load.
		Cursor list = memberRepo.SelectByViewID_MemberStatus(CODES.VIEW_SHIFT_ATTENDANCE, status);
		MusteringAdapter mAdapter = new MusteringAdapter(
				ShiftAttendanceDashboard.this, list, 0, showPresent);
		mAdapter.setView(showPresent);
		lstAttendance.setAdapter(mAdapter);
		// The old cursor is closed only after the ListView holds the new adapter, and the identity
		// check keeps the just-installed cursor open.
		if (attendanceCursor != null && attendanceCursor != list)
			attendanceCursor.close();
		attendanceCursor = list;
	}

	/**
	 * Puts a synthetic "All Shifts" entry with Id -1 ahead of the server's shifts and rebuilds the
	 * spinner adapter and listener.
	 */
	public void LoadActiveShifts() {

		List<Shift> shifts2 = new ArrayList<Shift>();

		Shift s = new Shift();
		s.Id = -1l;
		s.Name = "All Shifts";

		shifts2.add(s);
		shifts2.addAll(shifts);

		shiftAdapter = new ShiftAdapter(this,
				android.R.layout.simple_spinner_item, shifts2);

		spShifts.setAdapter(shiftAdapter);
		spShifts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// While the adapter's init flag is set, the callback only clears it, so the
				// selection Android reports after attaching the adapter doesn't start another
				// load.
				if (shiftAdapter.init)
					shiftAdapter.init = false;
				else {
					shiftAdapter.selected = position;
					Shift shift = shiftAdapter.getItem(position);
					// Storing the id in the tag lets refresh repeat the same shift's query.
					spShifts.setTag(shift.Id);
					// Choosing "All Shifts" runs without an id, so that load rebuilds the spinner
					// through LoadActiveShifts.
					if(shift.Id==-1l)
						new FetchData().execute();
					else
						new FetchData().execute(shift.Id);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}
}
