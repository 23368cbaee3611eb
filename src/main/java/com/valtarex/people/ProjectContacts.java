/*
 * Keeps one project's contacts in step with the server and edits them there. onCreate reads the
 * project row id and runs LoadProjectContacts with action -1. The Add button and the adapter's
 * edit callback run LoadTitles, which opens the AddProjectContact form; the form's Save runs
 * LoadProjectContacts with 0 or 1, and the delete callback runs it with 2. Each successful
 * LoadProjectContacts run rebuilds the adapter from the contacts it read, and that list is what
 * edit and delete positions point into. Both tasks report through the shared serverStatus field,
 * which is written on the worker thread and read in onPostExecute.
 */
package com.valtarex.people;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.ProjectContactsAdapter;
import com.valtarex.adapters.TitleAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.AppSecurity;
import com.valtarex.apis.GetTitles;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.ProjectContactRepository;
import com.valtarex.db.ProjectRepository;
import com.valtarex.db.TitleRepository;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.Project;
import com.valtarex.sync.ProjectContact;
import com.valtarex.sync.ProjectContactResponse;
import com.valtarex.sync.Title;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Contacts of one project, given by the ROW_ID extra (project row id). Online the list comes from
 * the server and replaces the project's local rows; contacts can then be added, edited (1053) and
 * deleted (1054). Offline the local table is shown read-only.
 */
public class ProjectContacts extends BaseActivity implements View.OnClickListener {

    TextView lblProject;
    Button btnAdd;
    ListView lstContacts;

    /**
     * The project row id from the ROW_ID extra, kept as text. Requests and new contacts parse it
     * with Long.valueOf, so it has to be numeric.
     */
    String ProjectRowId;
    /**
     * Shared by both tasks: it is set in doInBackground and read in onPostExecute. "OK" means
     * success, and any other text is shown as a toast.
     */
    String serverStatus;

    /**
     * Replaced as a whole by each successful LoadProjectContacts run. The positions the adapter
     * sends index into this list.
     */
    List<ProjectContact> projectContacts = new ArrayList<>();
    ProjectContactsAdapter pContactsAdapter;

    /**
     * The field initializers run when the activity is constructed, and all three repositories
     * share this one helper.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    ProjectRepository projectRepo = new ProjectRepository(dbHelper);
    ProjectContactRepository contactRepo = new ProjectContactRepository(dbHelper);
    TitleRepository titleRepo = new TitleRepository(dbHelper);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_project_contacts);

        ExceptionHandler.Set(this);

        lblProject = (TextView) findViewById(R.id.lblProject);
        lstContacts = (ListView) findViewById(R.id.lstContacts);

        btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);

        // Contacts are only changed on the server, so adding is not offered offline.
        if (!Utils.GetSyncMode(dbHelper)) {
            btnAdd.setVisibility(View.GONE);
        }

        Bundle b = getIntent().getExtras();
        if (b != null) {
            ProjectRowId = b.getString("ROW_ID");
        }

        // Without a project there is nothing to show.
        if (ProjectRowId == null) {
            finish();
            return;
        }

        // A project missing from the local table only hides the heading; its contacts are still
        // loaded.
        Project project = projectRepo.SelectByRowId(ProjectRowId);
        if (project != null) {
            lblProject.setText(project.ProjectName + " ( # " + project.ProjectId.replace("\u00ef\u00bf\u00bd", "") + " )");
        } else {
            lblProject.setVisibility(View.GONE);
        }

        // Action -1 with no contact only lists, with no create, update or delete call first.
        new LoadProjectContacts(-1, null).execute();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnAdd) {
            // A denied user gets a toast, and the titles are not loaded.
            if (!AppSecurity.hasAddContactAccess(dbHelper)) {
                Utils.ShowToast(this, getString(R.string.InvalidAccess));
                return;
            }
            // An index of -1 tells LoadTitles to open an empty form.
            new LoadTitles().execute(-1);
        }
    }

    /**
     * Built once as a field and handed to each new adapter. It receives the adapter's edit (1053)
     * and delete (1054) taps.
     */
    OnHandleClickListener mClickListener = new OnHandleClickListener() {

        @Override
        public void handleItem(int objectType, List<String> params) {
            // params[0] is the row position in projectContacts; the adapter has checked access.
            if (objectType == 1053) {
                int index = Integer.valueOf(params.get(0));
                // The position is passed on so that LoadTitles can fill the form with that contact
                // once the titles are in.
                new LoadTitles().execute(index);
            } else if (objectType == 1054) {
                int index = Integer.valueOf(params.get(0));
                // The contact object is taken from the list now, and the delete request posts that
                // stored object as its body.
                new LoadProjectContacts(2, projectContacts.get(index)).execute();
            }
        }
    };

    /** True when Wi-Fi or mobile data is connected. */
    boolean isConnected() {
        // Only the Wi-Fi and mobile types are checked. A null NetworkInfo for a type the device
        // lacks counts as not connected.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (info != null && info.isConnected()) || (mobile != null && mobile.isConnected());
    }

    /**
     * Loads the titles for the contact form (from the server when online, then from the Title
     * table) and opens the form: index -1 for a new contact, otherwise the contact at that
     * position.
     */
    private class LoadTitles extends AsyncTask<Integer, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(ProjectContacts.this, 5);
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
        int Index;

        List<Title> titles = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Connecting to server");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            // Cancelling closes and shuts down the client's connections, then puts a fresh
            // WebService in place. The task itself is not cancelled, so onPostExecute still runs.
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
        protected Void doInBackground(Integer... values) {
            try {
                // Index is stored first so that onPostExecute knows which form to open.
                Index = values[0];

                // Offline, the stored titles are used directly and count as success.
                if (!Utils.GetSyncMode(dbHelper)) {
                    titles = titleRepo.SelectAll();
                    serverStatus = "OK";
                    return null;
                }

                // With no network, no request is made and the form is not opened.
                if (!isConnected()) {
                    serverStatus = getString(R.string.no_internet_connection);
                } else {
                    // publishProgress runs onProgressUpdate on the UI thread, which changes the
                    // dialog's title.
                    publishProgress(1);

                    String apiKey = dbHelper.getValue(SettingKey.APIKey);
                    GsonBuilder builder = new GsonBuilder();
                    // Dates in the JSON are parsed by the app's own deserializer.
                    builder.registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer());
                    Gson gson = builder.create();

                    // The Title table is read back only when Load returns "OK". Any other status
                    // is passed through unchanged to the toast.
                    String status = GetTitles.Load(ProjectContacts.this, webService, dbHelper, apiKey, gson);

                    if (status.equals("OK")) {
                        titles = titleRepo.SelectAll();
                    }
                    serverStatus = status;
                }
            } catch (Exception ex) {
                // Any exception on this path ends in the invalid server response toast, and the
                // form is not opened.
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

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed only if it is still showing, because a cancel has already
            // closed it.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (serverStatus.equals("OK")) {
                if (Index == -1) {
                    AddProjectContact(null, titles);
                } else {
                    // The form gets the contact at Index in projectContacts as that list stands
                    // when the titles arrive.
                    AddProjectContact(projectContacts.get(Index), titles);
                }
            } else {
                Utils.ShowToast(ProjectContacts.this, serverStatus);
            }
        }
    }

    /**
     * Action -1 only lists, 0 creates, 1 updates, 2 deletes the given contact; after a change the
     * project's contacts are fetched again and replace the local rows. Offline only the local
     * table is read.
     */
    private class LoadProjectContacts extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(ProjectContacts.this, 5);
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
        int action;
        ProjectContact contact;
        List<ProjectContact> contacts;

        LoadProjectContacts(int action, ProjectContact contact) {
            this.action = action;
            this.contact = contact;
        }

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
        protected Void doInBackground(Void... values) {
            try {
                // Offline, the action is ignored and only the project's local rows are read, so
                // nothing is sent to the server.
                if (!Utils.GetSyncMode(dbHelper)) {
                    contacts = contactRepo.SelectByProjectId(ProjectRowId);
                    serverStatus = "OK";
                    return null;
                }

                if (!isConnected()) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                publishProgress(1);

                String serverURL = dbHelper.getValue(SettingKey.ServerURL);
                String apiKey = dbHelper.getValue(SettingKey.APIKey);
                GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer());
                Gson gson = builder.create();

                // For a change, the contact object itself is posted to an endpoint picked by
                // action. Any action other than 0 or 1 is sent to Delete.
                if (action != -1) {
                    if (action == 0) {
                        publishProgress(2);
                        webService = new WebService(serverURL + "/api/ProjectContact/Create/");
                    } else if (action == 1) {
                        publishProgress(3);
                        webService = new WebService(serverURL + "/api/ProjectContact/Update/");
                    } else {
                        publishProgress(4);
                        webService = new WebService(serverURL + "/api/ProjectContact/Delete/");
                    }
                    webService.ApiKey = apiKey;

                    String responseData = webService.webInvoke("POST", contact);

                    if (responseData.contains("File or directory not found") || responseData.equals("{}")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }

                    // A TypeToken over a non-generic type gives the same Type as
                    // GeneralResponse.class.
                    Type presponse = new TypeToken<GeneralResponse>() {
                    }.getType();
                    GeneralResponse response = gson.fromJson(responseData, presponse);

                    // The server confirms a change with a message.
                    if (response == null || response.message == null) {
                        serverStatus = getString(R.string.invalid_server_response);
                        return null;
                    }
                }

                // After any change the list is fetched again, so the screen shows the server's
                // state and not the edited copy.
                webService = new WebService(serverURL + "/api/ProjectContact/GetAllByProjectRowId/");
                webService.ApiKey = apiKey;
                GeneralRequest request = new GeneralRequest();
                // Long.valueOf throws on a non-numeric ROW_ID, and the catch below turns that into
                // the invalid server response message.
                request.ProjectRowId = Long.valueOf(ProjectRowId);

                String responseData = webService.webInvoke("POST", request);

                if (responseData.contains("File or directory not found") || responseData.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                Type pResponse = new TypeToken<ProjectContactResponse>() {
                }.getType();
                ProjectContactResponse infoResponse = gson.fromJson(responseData, pResponse);

                // A reply with a null ContactList is refused before the local rows are touched, so
                // the stored contacts stay as they were.
                if (infoResponse == null || infoResponse.ContactList == null) {
                    serverStatus = getString(R.string.invalid_server_response);
                    return null;
                }

                // The local rows of the project mirror the server's list.
                contactRepo.DeleteByProjectId(ProjectRowId);
                contactRepo.Create(infoResponse.ContactList);

                // The list is read back from the table, the same source the offline path reads.
                contacts = contactRepo.SelectByProjectId(ProjectRowId);

                serverStatus = "OK";
            } catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // Codes 2 to 4 arrive after code 1 and replace its Loading title.
            if (values[0] == 1) {
                dialog.setTitleText("Loading");
            } else if (values[0] == 2) {
                dialog.setTitleText("Adding Contact");
            } else if (values[0] == 3) {
                dialog.setTitleText("Updating Contact");
            } else if (values[0] == 4) {
                dialog.setTitleText("Deleting Contact");
            }
            dialog.setContentText("Please wait...");
        }

        @Override
        protected void onPostExecute(Void result) {
            // Checked because a cancel may already have closed the dialog.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // On success the adapter is rebuilt on the new list, so positions taken from the old
            // list no longer apply.
            if (serverStatus.equals("OK")) {
                projectContacts = contacts;
                pContactsAdapter = new ProjectContactsAdapter(ProjectContacts.this, projectContacts, mClickListener);
                lstContacts.setAdapter(pContactsAdapter);
            } else {
                Utils.ShowToast(ProjectContacts.this, serverStatus);
            }
        }
    }

    /**
     * The add / edit form (dialog_add_contact). A null contact creates a new one for this project.
     */
    public void AddProjectContact(final ProjectContact contact, List<Title> titles) {
        final Dialog dialog = new Dialog(this, R.style.TransparentProgressDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        View popupView = LayoutInflater.from(this).inflate(R.layout.dialog_add_contact, null, false);

        TextView lblTitle = (TextView) popupView.findViewById(R.id.lblTitle);
        final EditText txtContactName = (EditText) popupView.findViewById(R.id.txtContactName);
        final EditText txtContactMobile = (EditText) popupView.findViewById(R.id.txtContactMobile);
        final EditText txtContactEmail = (EditText) popupView.findViewById(R.id.txtContactEmail);
        final CheckBox chkExcludeNotification = (CheckBox) popupView.findViewById(R.id.chkExcludeNotification);
        final Spinner spTitle = (Spinner) popupView.findViewById(R.id.spTitle);

        List<Title> entities = new ArrayList<>();

        // A placeholder with id -1 sits at position 0, so the titles from the table start at
        // position 1.
        Title allT = new Title();
        allT.Id = "-1";
        allT.Value = "Select";

        entities.add(allT);
        entities.addAll(titles);

        final TitleAdapter entityAdapter = new TitleAdapter(this, android.R.layout.simple_spinner_item, entities);
        spTitle.setAdapter(entityAdapter);
        spTitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // While the adapter's init flag is set, the next selection event only clears the
                // flag and changes nothing else.
                if (entityAdapter.init) {
                    entityAdapter.init = false;
                } else {
                    entityAdapter.selected = position;
                    Title item = entityAdapter.getItem(position);
                    // The "Select" entry clears the tag, so Save asks for a real title.
                    if (String.valueOf(item.Id).equals("-1")) {
                        spTitle.setTag(null);
                    } else {
                        spTitle.setTag(String.valueOf(item.Id));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (contact == null) {
            lblTitle.setText(R.string.AddContact);
        } else {
            lblTitle.setText(R.string.EditContact);

            txtContactName.setText(contact.ContactName == null ? "" : contact.ContactName);
            txtContactMobile.setText(contact.Mobile == null ? "" : contact.Mobile);
            txtContactEmail.setText(contact.Email == null ? "" : contact.Email);
            // A null flag leaves the check box at its layout default.
            if (contact.ExcludeFromNotifications != null) {
                chkExcludeNotification.setChecked(contact.ExcludeFromNotifications);
            }
            // A title of null or -1 leaves the spinner on Select and the tag null, so Save will
            // ask for a title.
            if (contact.TitleId != null && contact.TitleId != -1) {
                entityAdapter.selected = entityAdapter.getItemPosition(String.valueOf(contact.TitleId));
                spTitle.setSelection(entityAdapter.selected);
                // The tag is set here directly because Save reads the tag, not the spinner
                // position.
                spTitle.setTag(String.valueOf(contact.TitleId));
            }
        }

        Button btnSave = (Button) popupView.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order and stop at the first failure. All four fields are
                // required, and only text that is empty after trimming fails; for example, "  "
                // fails.
                if (txtContactName.getText().toString().trim().equals("")) {
                    Utils.ShowToast(ProjectContacts.this, "Please enter a Contact Name");
                    return;
                }

                if (spTitle.getTag() == null) {
                    Utils.ShowToast(ProjectContacts.this, "Please select a Title");
                    return;
                }

                if (txtContactMobile.getText().toString().trim().equals("")) {
                    Utils.ShowToast(ProjectContacts.this, "Please enter a Mobile Number");
                    return;
                }

                if (txtContactEmail.getText().toString().trim().equals("")) {
                    Utils.ShowToast(ProjectContacts.this, "Please enter an Email Address");
                    return;
                }

                // The form closes before the request is sent. On a server error a toast is shown
                // and the typed values are not kept.
                dialog.dismiss();

                // Edits go to a copy, so the shown list is unchanged until the server answers.
                ProjectContact item = new ProjectContact();
                if (contact != null) {
                    // RowId and ContactId identify the existing row for Update. TitleName is
                    // copied from the old contact as it was.
                    item.RowId = contact.RowId;
                    item.ContactId = contact.ContactId;
                    item.TitleName = contact.TitleName;
                }
                item.ContactName = txtContactName.getText().toString().trim();
                item.Email = txtContactEmail.getText().toString().trim();
                item.Mobile = txtContactMobile.getText().toString().trim();
                item.TitleId = spTitle.getTag().toString().equals("-1") ? null : Long.valueOf(spTitle.getTag().toString());
                // ProjectId gets the project's row id, the same value that the list request sends
                // as ProjectRowId.
                item.ProjectId = Long.valueOf(ProjectRowId);
                item.ExcludeFromNotifications = chkExcludeNotification.isChecked();

                // A null contact means create (0); otherwise the action is update (1).
                new LoadProjectContacts(contact == null ? 0 : 1, item).execute();
            }
        });

        Button btnCancel = (Button) popupView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(popupView);
        Utils.showFullScreen(dialog);
    }
}
