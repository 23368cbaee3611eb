/*
 * Drives the login screen. On creation it prepares the local settings database and shows a license
 * dialog until that is accepted. It also restores the remember-me state and any saved credentials.
 * Pressing login validates the fields and runs LoginProcess off the UI thread, which posts the
 * credentials, stores the returned key, identity, access list and sites, and checks the device
 * clock against the server's date header. The outcome travels through the shared serverStatus
 * field to onPostExecute, which either shows an error or continues through optional site selection
 * into login(), which opens MainMenu once defaults are synced and an API key is stored.
 */
package com.valtarex.people;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.MyPermissions;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.SiteSpinnerAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.AppSecurity;
import com.valtarex.apis.Defaults;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.SiteRepository;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.Site;
import com.valtarex.sync.WebService;
import com.valtarex.sync.sharedRespository;
import com.valtarex.views.CustomLabel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MainActivity extends Activity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    TextView lblError;
    TextView lblVersion;
    TextView lblRememberMe;
    CustomLabel lblCheck1;
    EditText txtUserName, txtPassword;
    /**
     * Written on the background thread by doInBackground and SetDateTime, and read in
     * onPostExecute. The exact text "OK" means success, "Invalid Certificate Exception" and
     * "Incorrect System Time" each select a special dialog, and any other text is shown to the
     * user as the error.
     */
    String serverStatus;
    /**
     * Icon glyphs loaded from resources for the remember-me box; the real state lives in
     * lblCheck1's tag ("checked" or "unchecked"), which onClick tests instead of the text.
     */
    String checked, unchecked;

    /**
     * Built during field initialisation with the activity as context, before onCreate runs;
     * siteRepo shares this same helper.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    SiteRepository siteRepo = new SiteRepository(dbHelper);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        //Register Exception Handler
        ExceptionHandler.Set(MainActivity.this);

        checked = getResources().getString(R.string.icon_check_square);
        unchecked = getResources().getString(R.string.icon_uncheck_square);

        lblError = (TextView) findViewById(R.id.lblError);
        lblVersion = (TextView) findViewById(R.id.lblVersion);

        lblVersion.setText(Utils.getVersionInfo(MainActivity.this));

        lblRememberMe = (TextView) findViewById(R.id.lblRememberMe);
        lblRememberMe.setOnClickListener(this);

        txtUserName = (EditText) findViewById(R.id.txtUserName);
        txtPassword = (EditText) findViewById(R.id.txtPassword);

        lblCheck1 = (CustomLabel) findViewById(R.id.lblCheck1);
        lblCheck1.setOnClickListener(this);

        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);

        Button btnSettings = (Button) findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(this);

        // Has to run before any getValue call below, since every setting read in onCreate comes
        // from this database.
        dbHelper.initialiseDatabase();

        // Static shared state used later by the web layer; Boolean.valueOf yields false for null
        // or any text other than "true" (ignoring case), so a missing setting means SSL off.
        sharedRespository.appContext = MainActivity.this.getApplicationContext();
        sharedRespository.SSLEnabled = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.EnableSSL));

        // Init runs now only if the agreement was accepted earlier; otherwise the dialog's agree
        // button calls Init later. The remember-me code below runs in both cases, so the fields
        // are filled even while the dialog is showing.
        if (Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.EULA))) {
            Init();
        } else {
            EULA();
        }

        boolean rememberMe = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.RememberMe));

        if (rememberMe) {
            lblCheck1.setText(checked);
            lblCheck1.setTag("checked");
            Utils.SpanTextView(lblCheck1);
            loadMe();
        } else {
            lblCheck1.setText(unchecked);
            lblCheck1.setTag("unchecked");
            Utils.SpanTextView(lblCheck1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The menu is inflated, but returning false tells Android not to display it.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Tapping either the box icon or its text label toggles the state. The choice is persisted
        // at once as "true" or "false", so it sticks even if no login is attempted.
        if (v.getId() == R.id.lblCheck1 || v.getId() == R.id.lblRememberMe) {
            if (lblCheck1.getTag().toString().equals("checked")) {
                lblCheck1.setText(unchecked);
                lblCheck1.setTag("unchecked");
                Utils.SpanTextView(lblCheck1);
                dbHelper.setValue(DatabaseHelper.SettingKey.RememberMe, "false");
            } else {
                lblCheck1.setText(checked);
                lblCheck1.setTag("checked");
                Utils.SpanTextView(lblCheck1);
                dbHelper.setValue(DatabaseHelper.SettingKey.RememberMe, "true");
            }
        } else if (v.getId() == R.id.btnLogin) {
            //username and password must not be empty; show the error label otherwise
            if (txtUserName.getText().toString().equals("")) {
                // Only exactly empty text is rejected; a whitespace-only username or password
                // still reaches the server.
                lblError.setVisibility(View.VISIBLE);
                lblError.setText("Username is required!");
            } else if (txtPassword.getText().toString().equals("")) {
                lblError.setVisibility(View.VISIBLE);
                lblError.setText("Password is required!");
            } else {
                // A fresh task is created on each press because an AsyncTask instance can execute
                // only once.
                new LoginProcess().execute();
            }
        } else if (v.getId() == R.id.btnSettings) {
            Intent intent = new Intent(MainActivity.this, SyncSetup.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (returns true) so the activity does not close directly; exitApp asks
        // for confirmation first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Exit App
            exitApp();
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this result code leads to MainMenu; any other result returned to this activity is
        // ignored.
        if (resultCode == CODES.RESULT_FRIST_UPDATE) {
            // Navigate to Main Menu
            Intent intent = new Intent(MainActivity.this, MainMenu.class);
            startActivity(intent);
        }

    }

    /**
     * Re-reads the setting itself, so callers such as Init need not check it first. The
     * credentials come from the values doInBackground saves after each successful login.
     */
    public void loadMe() {
        boolean rememberMe = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.RememberMe));

        if (rememberMe) {
            String strUsername = dbHelper.getValue(DatabaseHelper.SettingKey.ServerUserName);
            String strPassword = dbHelper.getValue(DatabaseHelper.SettingKey.ServerPassword);
            txtUserName.setText(strUsername);
            txtPassword.setText(strPassword);
        }
    }

    /**
     * When the stored LoggedIn setting is "true", the saved credentials are restored and login()
     * proceeds without the login button or the server call. Otherwise only the storage permission
     * is checked, and the user logs in manually.
     */
    public void Init() {
        if (Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.LoggedIn))) {
            loadMe();
            login();
        } else
            MyPermissions.checkStoragePermission(MainActivity.this);
    }

    /**
     * The dialog is cancelable, so pressing back closes it without setting EULA. The next onCreate
     * then shows it again, and Init is not run in between.
     */
    public void EULA() {
        final Dialog dialog = new Dialog(MainActivity.this, R.style.TransparentProgressDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_end_user_license_agreement, null, true);

        Button btnAgree = (Button) v.findViewById(R.id.btnAgree);

        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The acceptance is stored before Init so it persists whatever Init goes on to do.
                dbHelper.setValue(DatabaseHelper.SettingKey.EULA, "true");
                Init();
            }
        });

        Button btnDecline = (Button) v.findViewById(R.id.btnDecline);

        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Declining closes the activity without storing anything.
                finish();
            }
        });

        dialog.setContentView(v);

        Utils.showFullScreen(dialog);
    }

    public void exitApp() {
        // Confirm finishes this activity; cancel only closes the dialog and leaves the login
        // screen as it was.
        new CustomAlertDialog(MainActivity.this, 3)
                .setTitleText("Are you sure?")
                .setContentText("Close the application!")
                .showCancelButton(true)
                .setConfirmText("Yes")
                .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(CustomAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        MainActivity.this.finish();
                    }
                })
                .setCancelText("No")
                .setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(CustomAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.cancel();
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 103) {
            return;
        }
        if (grantResults.length > 0) {
            int res = grantResults[0];
        }
    }

    /**
     * Runs one login attempt. onPreExecute runs on the UI thread and shows a non-cancelable
     * progress dialog. doInBackground does the network call and persistence, onProgressUpdate
     * retitles the dialog, and onPostExecute acts on serverStatus and then dismisses the dialog.
     */
    private class LoginProcess extends AsyncTask<Void, Integer, Void> {

        String ApiKey;
        /**
         * Created when the task is constructed on the UI thread, so the same dialog is shown,
         * retitled and dismissed across all three phases.
         */
        private final CustomAlertDialog dialog = new CustomAlertDialog(MainActivity.this, 5);

        @Override
        protected void onPreExecute() {
            ApiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);

            // Clears any error from a previous attempt before the new one starts.
            lblError.setVisibility(View.GONE);
            lblError.setText("");

            dialog.setTitleText("Connecting to server");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {

            // On success the password field is cleared unless remember-me is on; the username
            // stays. The user must pick a site before login() when any sites are stored; otherwise
            // login() runs directly.
            if (serverStatus.equals("OK")) {
                boolean rememberMe = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.RememberMe));

                if (!rememberMe) {
                    txtPassword.setText("");
                }

                // Reads what doInBackground just stored. When the response carried no site list,
                // the sites saved by an earlier login are still here.
                List<Site> siteList = siteRepo.SelectAll();
                if (siteList != null && siteList.size() > 0) {
                    SelectSite(siteList);
                } else {
                    login();
                }
            } else if (serverStatus.equals("Invalid Certificate Exception")) {
                lblError.setVisibility(View.VISIBLE);
                lblError.setText("Your Connection is Not Secure\nTo continue without secure connection, please disable SSL connection in mobile settings.");

                new CustomAlertDialog(MainActivity.this, 3)
                        .setTitleText("Your Connection is Not Secure!")
                        .setContentText("To continue without secure connection, please disable SSL connection in mobile settings.")
                        .showCancelButton(true)
                        .setConfirmText("OK")
                        .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(CustomAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        })
                        .show();
            } else if (serverStatus.equals("Incorrect System Time")) {
                lblError.setVisibility(View.VISIBLE);
                lblError.setText("Your device time is incorrect\nTo continue, please correct it.");

                new CustomAlertDialog(MainActivity.this, 3)
                        .setTitleText("Your device time is incorrect!")
                        .setContentText("To continue, please correct it.")
                        .showCancelButton(true)
                        .setConfirmText("OK")
                        .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(CustomAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();

                                Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                                startActivity(intent);
                            }
                        })
                        .show();
            } else {
                // Covers the server's own message, the resource strings for connection or response
                // failures, and the access messages.
                lblError.setVisibility(View.VISIBLE);
                lblError.setText(serverStatus);
            }

            // Runs after SelectSite or login() has already been started, so the progress dialog
            // closes after those are launched.
            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // A connected Wi-Fi or mobile network is required. Mobile info is null-checked
                // because a device may have no mobile network.
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (wifiNetwork.isConnected() || (mobileNetwork != null && mobileNetwork.isConnected())) {
                    // Switches the progress dialog title to "Authenticating" via onProgressUpdate
                    // on the UI thread.
                    publishProgress(1);
                    // Reset so a result from an earlier run cannot leak into this one.
                    serverStatus = "";

                    // The stored server base URL has "/api/login/login/" appended to form the
                    // login endpoint.
                    WebService ws = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/login/login/");

                    GeneralRequest request = new GeneralRequest();

                    request.Username = txtUserName.getText().toString();
                    request.Password = txtPassword.getText().toString();

                    // A missing or non-numeric HHID setting throws NumberFormatException, which
                    // the catch below turns into the invalid-response message.
                    request.HandheldId = Integer.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.HHID));

                    String response = ws.webInvoke("POST", request);

                    // The response text is matched against literal values before being treated as
                    // JSON. This marker anywhere in it, an empty body, or "{}" all count as no
                    // server communication.
                    if (response.contains("File or directory not found")) {
                        serverStatus = getString(R.string.no_server_communication);
                    } else if (response.equals("{}") || response.equals("")) {
                        serverStatus = getString(R.string.no_server_communication);
                    } else if (response.equals("Invalid Certificate Exception")) {
                        // The client's connections are closed and its manager shut down before the
                        // certificate failure is reported.
                        ws.httpClient.getConnectionManager().closeExpiredConnections();
                        ws.httpClient.getConnectionManager().shutdown();
                        serverStatus = "Invalid Certificate Exception";
                    } else {
                        Gson gson = new Gson();

                        Type generalRequestType = new TypeToken<GeneralRequest>() {
                        }.getType();
                        // The reply is parsed into the same GeneralRequest type used for the
                        // request, and status is compared as the text "200".
                        GeneralRequest regRequest = gson.fromJson(response, generalRequestType);

                        if (regRequest.status.equals("200")) {
                            // Credentials are saved on every successful login whatever remember-me
                            // says; remember-me only controls whether loadMe puts them back into
                            // the fields.
                            dbHelper.setValue(DatabaseHelper.SettingKey.ServerUserName, request.Username);
                            dbHelper.setValue(DatabaseHelper.SettingKey.ServerPassword, request.Password);
                            dbHelper.setValue(DatabaseHelper.SettingKey.APIKey, regRequest.apiKey);

                            // "-1" marks no value. A foreman login stores its id and resets the
                            // subcontractor id; any other login resets the foreman id and clears
                            // the foreman name.
                            if (regRequest.ForemanRowId != null) {
                                dbHelper.setValue(DatabaseHelper.SettingKey.ForemanId, String.valueOf(regRequest.ForemanRowId));
                                dbHelper.setValue(DatabaseHelper.SettingKey.SubContractorId, "-1");
                            } else {
                                dbHelper.setValue(DatabaseHelper.SettingKey.ForemanId, "-1");
                                dbHelper.setValue(DatabaseHelper.SettingKey.ForemanName, "");
                            }

                            if (regRequest.itemRowId != null) {
                                dbHelper.setValue(DatabaseHelper.SettingKey.ItemRowId, String.valueOf(regRequest.itemRowId));
                            }

                            dbHelper.setValue(DatabaseHelper.SettingKey.userFullName, String.valueOf(regRequest.fullName));
                            dbHelper.setValue(DatabaseHelper.SettingKey.isAdmin, String.valueOf(regRequest.isAdmin));

                            // Access rows are cleared on every success, so the table holds only
                            // what this response grants.
                            dbHelper.DeleteAccess();

                            // Sites are replaced only when the response carries a list; otherwise
                            // the previously stored sites stay.
                            if (regRequest.SiteListName != null) {
                                siteRepo.Delete();
                                siteRepo.Create(regRequest.SiteListName);
                            }

                            // With a non-empty API list, the list is stored and default access is
                            // still required, even for admins. With no list, only an admin may
                            // continue.
                            if (regRequest.apiList != null && regRequest.apiList.size() != 0) {
                                // API List received successfully and saving to database
                                dbHelper.CreateAccess(regRequest.apiList);

                                // The user must have the default access
                                if (!AppSecurity.hasDefaultAccess(dbHelper)) {
                                    serverStatus = "Default access not provided.\nPlease contact your IT department.";
                                    return null;
                                }
                            } else if (!regRequest.isAdmin) {
                                serverStatus = "Unauthorized Access.\nPlease contact your IT department.";
                                return null;
                            }

                            // The clock check runs last and decides the final status; "OK" is
                            // reassigned afterwards only on that passing path.
                            serverStatus = SetDateTime();

                            if (!serverStatus.equals("OK"))
                                return null;

                            System.gc();
                            serverStatus = "OK";

                        } else {
                            // A non-200 status shows the server's message when present, or a
                            // generic invalid-response text otherwise.
                            serverStatus = regRequest.message != null ? regRequest.message : getString(R.string.invalid_server_response);
                        }
                    }
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                }
            } catch (Exception ex) {
                // Any exception here, including parsing, number format, network and null values,
                // becomes the generic invalid-response status.
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            // Only progress value 1 is published, and it marks the moment the request starts.
            if (progress[0] == 1) {
                dialog.setTitleText("Authenticating");
                dialog.setContentText("Please wait...");
            }
        }
    }

    /**
     * Compares the server time from the shared date header with the device clock. Any difference
     * of more than five whole minutes fails. The difference is truncated toward zero: a device 6
     * min 30 s ahead gives -390000 ms, so -390 s and -6 min, 6 exceeds 5 and the check fails. At 5
     * min 59 s it gives -5 and passes. The result is written to serverStatus and also returned. A
     * missing or unparsable header lands in the catch.
     */
    public String SetDateTime() {
        try {
            // The " GMT" suffix is removed so the rest matches the pattern below; the UTC time
            // zone restores its meaning.
            String requestDate = sharedRespository.mDateHeader.replace(" GMT", "");
            // Locale.ENGLISH is required so day and month names parse regardless of the device
            // language.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date d1 = dateFormat.parse(requestDate);
            Date d2 = new Date();

            // Get msec from each, and subtract.
            long diff = d1.getTime() - d2.getTime();
            long diffSeconds = diff / 1000;
            long diffMinutes = diffSeconds / 60;
            if (diffMinutes < 0)
                diffMinutes = diffMinutes * -1;

            if (diffMinutes > 5) {
                serverStatus = "Incorrect System Time";
            } else
                serverStatus = "OK";

        } catch (Exception ex) {
            serverStatus = getString(R.string.invalid_server_response);
        }

        return serverStatus;
    }

    /**
     * Shared completion handler that ignores both of its parameters. It opens MainMenu only when a
     * non-empty API key is stored, and it hides the error label in either case.
     */
    OnHandleClickListener dClickListener = new OnHandleClickListener() {
        @Override
        public void handleItem(int _closeWindow, List<String> _data) {
            String strApiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);

            if (strApiKey != null && !strApiKey.equals("")) {
                // Navigate to main Menu
                Intent intent1 = new Intent(MainActivity.this, MainMenu.class);
                startActivity(intent1);
            }

            lblError.setVisibility(View.GONE);
            lblError.setText("");
        }
    };

    /**
     * The shared view reference is cleared first. While the Defaults setting is not "true", a
     * Defaults task runs with dClickListener passed in. Otherwise the handler is called directly
     * with DEFAULTS_BASIC and an empty list.
     */
    void login() {
        sharedRespository.view = null;

        boolean isDefaultsSynced = Boolean.valueOf(Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.Defaults)));

        if (!isDefaultsSynced) {
            Defaults df = new Defaults(this, CODES.DEFAULTS_BASIC, dClickListener);
            df.execute();
        } else {
            dClickListener.handleItem(CODES.DEFAULTS_BASIC, new ArrayList<String>());
        }
    }

    /**
     * The chosen Site is kept in the spinner's tag, or null while nothing real is chosen. A
     * placeholder "Select" entry with id -1 is put first. Pressing confirm with no real site, or
     * pressing cancel, just closes the dialog without login.
     */
    void SelectSite(List<Site> siteList) {
        final Dialog dialog = new Dialog(MainActivity.this, R.style.TransparentProgressDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_select_site, null, true);

        final Spinner spSite = (Spinner) v.findViewById(R.id.spSite);

        List<Site> siteListFull = new ArrayList<Site>();

        Site tmpSite = new Site();
        tmpSite.id = (long) -1;
        tmpSite.name = "Select";
        siteListFull.add(tmpSite);
        siteListFull.addAll(siteList);

        final SiteSpinnerAdapter siteAdapter = new SiteSpinnerAdapter(MainActivity.this, android.R.layout.simple_spinner_item, siteListFull);

        spSite.setAdapter(siteAdapter);

        spSite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Spinner fires onItemSelected once when the adapter is attached; the adapter's
                // init flag swallows that first call so it is not taken as a user choice.
                if (siteAdapter.init) {
                    siteAdapter.init = false;
                } else {
                    siteAdapter.selected = position;

                    Site s = siteAdapter.getItem(position);
                    // Picking the placeholder clears the tag, so confirm then does nothing.
                    if (s.id == -1) {
                        spSite.setTag(null);
                    } else {
                        spSite.setTag(s);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        Button btnConfirm = (Button) v.findViewById(R.id.confirm_button);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Go to next window
                if (spSite.getTag() != null) {
                    Site tmp_site = (Site) spSite.getTag();
                    // The chosen site is persisted before login() so later screens can read it
                    // from the settings.
                    dbHelper.setValue(DatabaseHelper.SettingKey.SelectedSiteId, String.valueOf(tmp_site.id));
                    dbHelper.setValue(DatabaseHelper.SettingKey.SelectedSiteName, tmp_site.name);
                    login();
                }
            }
        });

        Button btnCancel = (Button) v.findViewById(R.id.cancel_button);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(v);

        Utils.showFullScreen(dialog);
    }
}
