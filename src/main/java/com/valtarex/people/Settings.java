/*
 * Shows and edits the app's device settings, reading each value from the database helper and
 * writing user changes straight back to it. On creation the screen wires every control, then fills
 * the reader status, the stored settings and the pending-update count in that order. The
 * communication-mode button's tag string holds the current mode, and both the mode switch and the
 * save step read and write it. Update, erase and logout actions run through confirmation dialogs;
 * defaults downloads report back through one shared callback, which refreshes the pending count
 * and may show the offline exceptions list.
 */
package com.valtarex.people;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.OfflineExceptionsAdapter;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.Defaults;
import com.valtarex.db.AttachmentRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.UpdatesRepository;
import com.valtarex.image.ImageLoader;
import com.valtarex.sync.sharedRespository;
import com.valtarex.toggle.SwitchButton;

import java.util.List;

/**
 * Click and checked-change events from this screen's views arrive here, and each handler branches
 * on the view id.
 */
public class Settings extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

    //Layout
    LinearLayout layoutCommunicationMode;

    //TextView
    TextView lblReaderType;
    TextView lblReaderStatus;

    TextView lblOnline;
    TextView lblOffline;
    TextView lblSyncURL;
    TextView lblUpdateStatus;


    //Switch
    SwitchButton sbEnableImage;
    SwitchButton sbEnableTaskClose;

    //Button
    Button btnCommunicationMode;
    Button btnCommunicationHelp;

    //Color
    int ColorRed;
    int ColorGreen;

    /**
     * Set to false while stored values are loaded into the switches, so the checked-change
     * callbacks that setChecked fires do not write those same values back.
     */
    boolean isChange = true;
    /**
     * Sum of pending update rows and created attachments from the last status load. Switching to
     * online mode is allowed only while it is zero.
     */
    int updateCount = 0;
    //Image Loader
    public ImageLoader imageLoader = new ImageLoader(this);

    //Database Helper
    DatabaseHelper dbHelper = new DatabaseHelper(this);

    /**
     * Both repositories share the one database helper above.
     */
    AttachmentRepository attachRepo = new AttachmentRepository(dbHelper);
    UpdatesRepository updateRepo = new UpdatesRepository(dbHelper);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings_new);

        ExceptionHandler.Set(this);
        // The colors must be loaded before the reader status and settings are applied, because
        // those steps use them.
        ColorRed =getResources().getColor(R.color.error_stroke_color);
        ColorGreen =getResources().getColor(R.color.green);

        lblReaderType = (TextView)findViewById(R.id.lblReaderType);
        lblReaderStatus = (TextView)findViewById(R.id.lblReaderStatus);

        Button btnRFIDSetup = (Button)findViewById(R.id.btnRFIDSetup);
        btnRFIDSetup.setOnClickListener(this);
        btnCommunicationMode = (Button)findViewById(R.id.btnCommunicationMode);
        btnCommunicationMode.setOnClickListener(this);
        // Initial tag only. LoadSettings later replaces it with the stored mode.
        btnCommunicationMode.setTag("Online");

        btnCommunicationHelp = (Button)findViewById(R.id.btnCommunicationHelp);
        btnCommunicationHelp.setOnClickListener(this);

        lblOnline = (TextView)findViewById(R.id.lblOnline);
        lblOnline.setOnClickListener(this);

        lblOffline = (TextView)findViewById(R.id.lblOffline);
        lblOffline.setOnClickListener(this);


        lblSyncURL = (TextView)findViewById(R.id.lblSyncURL);

        lblUpdateStatus = (TextView)findViewById(R.id.lblUpdateStatus);

        sbEnableImage = (SwitchButton) findViewById(R.id.sbEnableImage);
        sbEnableImage.setOnCheckedChangeListener(this);
        sbEnableTaskClose = (SwitchButton) findViewById(R.id.sbEnableTaskClose);
        sbEnableTaskClose.setOnCheckedChangeListener(this);

        layoutCommunicationMode = (LinearLayout)findViewById(R.id.layoutCommunicationMode);
        // Boolean.valueOf returns false for null or any text other than "true" (case ignored), so
        // a missing setting hides the mode controls.
        String isProductivity = dbHelper.getValue(DatabaseHelper.SettingKey.IsProductivity);
        layoutCommunicationMode.setVisibility(Boolean.valueOf(isProductivity) ? View.VISIBLE : View.GONE);

        LinearLayout layoutUpdateDefaults = (LinearLayout)findViewById(R.id.layoutUpdateDefaults);
        layoutUpdateDefaults.setOnClickListener(this);

        LinearLayout layoutEraseDatabase = (LinearLayout)findViewById(R.id.layoutEraseDatabase);
        layoutEraseDatabase.setOnClickListener(this);

        LinearLayout layoutEULA = (LinearLayout)findViewById(R.id.layoutEULA);
        layoutEULA.setOnClickListener(this);

        LinearLayout layoutLogout = (LinearLayout)findViewById(R.id.layoutLogout);
        layoutLogout.setOnClickListener(this);

        // The order of these three loads matters: the labels and switches must all be bound first,
        // and updateCount is only valid once LoadUpdateStatus has run.
        LoadReaderSettings();

        LoadSettings();

        LoadUpdateStatus();

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.sbEnableImage) {
            // While LoadSettings fills the switches, isChange is false, so nothing is written back
            // to the database.
            if(isChange) {
                dbHelper.setValue(DatabaseHelper.SettingKey.DownloadImages, String.valueOf(sbEnableImage.isChecked()));
            }
        } else if (buttonView.getId() == R.id.sbEnableTaskClose) {
            if(isChange) {
                dbHelper.setValue(DatabaseHelper.SettingKey.AutoCloseTask, String.valueOf(sbEnableTaskClose.isChecked()));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnRFIDSetup){
            startActivityForResult(new Intent(this, RFIDSetup.class), CODES.REQUEST_SETTINGS);
        }
        else if (v.getId() == R.id.btnCommunicationMode || v.getId() == R.id.lblOnline || v.getId() == R.id.lblOffline) {
            // The tag names the current mode, and the bold label always matches it. Tapping the
            // label of the mode already in use does nothing. The toggle button or the other label
            // switches modes.
            String communicationMode = btnCommunicationMode.getTag().toString();
            if (v.getId() == R.id.lblOnline && communicationMode.equals("Online")) {
                return;
            }
            if (v.getId() == R.id.lblOffline && communicationMode.equals("Offline")) {
                return;
            }
            // From online, the user must confirm. Confirming calls SwitchCommunicationMode(true),
            // which sets the tag to "Offline" and stores SyncMode "false", then starts a basic
            // defaults download whose result reaches dClickListener.
            if (communicationMode.equals("Online")) {
                new CustomAlertDialog(this, 3)
                        .setTitleText("Confirm")
                        .setContentText("This action requires an initial update with the cloud.\nContinue?")
                        .showCancelButton(true)
                        .setConfirmText("Yes")
                        .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(CustomAlertDialog sAlertDialog) {
                                sAlertDialog.dismissWithAnimation();
                                SwitchCommunicationMode(true);
                                new Defaults(Settings.this, CODES.DEFAULTS_BASIC, dClickListener).execute();
                            }
                        }).setCancelText("No").setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(CustomAlertDialog sAlertDialog) {
                        sAlertDialog.cancel();
                    }
                })
                        .show();
            } else {
                // From offline, the switch to online is refused while any update is pending. For
                // example, with 2 update rows and 1 created attachment, updateCount is 3 and only
                // the toast appears.
                if (updateCount == 0) {
                    SwitchCommunicationMode(false);
                } else {
                    Utils.ShowToast(Settings.this, "Cannot change communication mode.\nSync your pending updates!");
                }
            }
        }
        else if(v.getId() == R.id.btnCommunicationHelp){
            Utils.showMessage(this, "Help", "In on-line mode, the mobile must have active Wi-Fi or Cellular data connection with the server. All data are in real-time.\n\nIn off-line mode, mobile sync it's data with the server when the user is ready to do so. The data is not in real-time.This mode is ideal when the constant data communication with the server is neither reliable nor possible.");
        }
        else if(v.getId() == R.id.layoutUpdateDefaults){
            // In offline mode with listed exceptions, the exceptions dialog is shown instead, and
            // its Refresh button starts the same download.
            if (LoadExceptions()) return;
            new Defaults(this, CODES.DEFAULTS_BASIC, dClickListener).execute();
        }
        else if(v.getId() == R.id.layoutEraseDatabase){
            new CustomAlertDialog(this, 3)
                    .setTitleText("Confirm")
                    .setContentText("Delete all data in the device?")
                    .showCancelButton(true)
                    .setConfirmText("Yes")
                    .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            // The logged-in flag is cleared before the erase. The activity then
                            // finishes with result code 1, as logout does.
                            dbHelper.setValue(DatabaseHelper.SettingKey.LoggedIn, "false");
                            EraseSettings();
                            Utils.ShowToast(Settings.this, "All internal databases erased successfully");
                            setResult(1);
                            finish();

                        }
                    })
                    .setCancelText("No")
                    .setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            sDialog.cancel();
                        }
                    })
                    .show();
        }
        else if(v.getId() == R.id.layoutEULA){
            // Reuses the license dialog layout, with the notice and the Agree/Decline buttons
            // hidden, so it only displays the text.
            final Dialog dialog = new Dialog(this,R.style.TransparentProgressDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(null);
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_end_user_license_agreement, null, true);
            (layout.findViewById(R.id.lblNotice)).setVisibility(View.GONE);
            (layout.findViewById(R.id.layoutNotice1)).setVisibility(View.GONE);
            (layout.findViewById(R.id.layoutNotice2)).setVisibility(View.GONE);
            (layout.findViewById(R.id.btnAgree)).setVisibility(View.GONE);
            (layout.findViewById(R.id.btnDecline)).setVisibility(View.GONE);
            dialog.setContentView(layout);
            Utils.showFullScreen(dialog);
        }
        else if(v.getId() == R.id.layoutLogout){
            new CustomAlertDialog(this, 3)
                    .setTitleText("Are you sure?")
                    .setContentText("Log Out!")
                    .showCancelButton(true)
                    .setConfirmText("Yes")
                    .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            dbHelper.setValue(DatabaseHelper.SettingKey.LoggedIn, "false");
                            setResult(1);
                            finish();

                        }
                    })
                    .setCancelText("No")
                    .setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            sDialog.cancel();
                        }
                    })
                    .show();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 0 is Activity.RESULT_CANCELED. Only that return from the RFID setup
        // screen reloads the reader type and connection labels.
        if (requestCode == CODES.REQUEST_SETTINGS){
            if (resultCode == 0){
                LoadReaderSettings();
            }
        }
    }

    /**
     * Passing true sets the offline look and tag, red text with rotation 0 and "Offline" in bold;
     * passing false sets online. Then SaveSettings stores SyncMode from the new tag. These visuals
     * must stay in step with the two branches of LoadSettings.
     */
    public void SwitchCommunicationMode(boolean online){

        if(online){
            btnCommunicationMode.setTag("Offline");
            btnCommunicationMode.setRotation(0);
            btnCommunicationMode.setTextColor(ColorRed);

            lblOnline.setTypeface(null, Typeface.NORMAL);
            lblOffline.setTypeface(null, Typeface.BOLD);
        }
        else {
            btnCommunicationMode.setTag("Online");
            btnCommunicationMode.setRotation(-180);
            btnCommunicationMode.setTextColor(ColorGreen);

            lblOnline.setTypeface(null, Typeface.BOLD);
            lblOffline.setTypeface(null, Typeface.NORMAL);
        }

        // Persisting from the tag means SyncMode becomes "true" only after the false branch.
        SaveSettings();
    }

    /**
     * The stored reader code is parsed as an integer. Integer.valueOf throws NumberFormatException
     * on a null or non-numeric value. A code that matches none of the cases leaves both labels
     * unchanged.
     */
    public void LoadReaderSettings(){
        String readerType = dbHelper.getValue(DatabaseHelper.SettingKey.RFIDReader);
        switch (Integer.valueOf(readerType)) {
            case CODES.RFBlaster:
                lblReaderType.setText("RF Prisma : ");
                // If no shared device object exists, the status shows "Not Connected" rather than
                // reading a flag.
                if (sharedRespository.RFBlasterDevice != null){
                    ShowReaderConnection(sharedRespository.RFBlasterDevice.IsConnected);
                }else{
                    ShowReaderConnection(false);
                }
                break;
            case CODES.TSLReader:
                lblReaderType.setText("TSL 1128 : ");
                if (sharedRespository.TSLDevice != null){
                    ShowReaderConnection(sharedRespository.TSLDevice.getCommander().isConnected());
                }else{
                    ShowReaderConnection(false);
                }
                break;
            case CODES.ZebraReader:
                lblReaderType.setText("Zebra RFD8500 : ");
                // Zebra status needs both the shared device and the application's connected
                // reader. If either is missing, the status shows not connected.
                if (sharedRespository.ZebraDevice != null && Application.mConnectedReader != null){
                    ShowReaderConnection(Application.mConnectedReader.isConnected());
                }else {
                    ShowReaderConnection(false);
                }
                break;
        }
    }


    /**
     * Green "Connected" or red "Not Connected". The colors come from onCreate.
     */
    public void ShowReaderConnection(boolean isConnected){
        if (isConnected){
            lblReaderStatus.setText("Connected");
            lblReaderStatus.setTextColor(ColorGreen);
        }else {
            lblReaderStatus.setText("Not Connected");
            lblReaderStatus.setTextColor(ColorRed);
        }
    }

    public void LoadSettings(){

        // Blocks the write-back in onCheckedChanged until every switch is filled, and is set to
        // true again at the end.
        isChange = false;

        //--------- Initialize SyncMode control values
        String syncMode = dbHelper.getValue(DatabaseHelper.SettingKey.SyncMode);
        // A stored "true" (or "TRUE") means online. A null or any other value falls to the offline
        // branch.
        if(Boolean.valueOf(syncMode)){
            btnCommunicationMode.setTag("Online");
            btnCommunicationMode.setRotation(-180);
            btnCommunicationMode.setTextColor(ColorGreen);
            lblOnline.setTypeface(null, Typeface.BOLD);
            lblOffline.setTypeface(null, Typeface.NORMAL);
        }
        else{
            btnCommunicationMode.setTag("Offline");
            btnCommunicationMode.setRotation(0);
            btnCommunicationMode.setTextColor(ColorRed);
            lblOnline.setTypeface(null, Typeface.NORMAL);
            lblOffline.setTypeface(null, Typeface.BOLD);
        }
        //--------- Initialize switch and SyncURL control values
        boolean isEnable = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.DownloadImages));
        sbEnableImage.setChecked(isEnable);

        boolean isActive = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.AutoCloseTask));
        sbEnableTaskClose.setChecked(isActive);

        // Shows the stored server URL as read-only text.
        lblSyncURL.setText(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        isChange =true;
    }

    public void LoadUpdateStatus(){

        // The pending count is the number of update rows plus the attachment repository's created
        // count. For example, 4 rows and 1 attachment give "( 5 update(s) pending )". At zero, the
        // label is hidden.
        updateCount = updateRepo.SelectAll().size() + attachRepo.getCreatedCount();
        if(updateCount != 0){
            lblUpdateStatus.setText("( " + String.valueOf(updateCount) + " update(s) pending )");
            lblUpdateStatus.setVisibility(View.VISIBLE);
        }
        else {
            lblUpdateStatus.setVisibility(View.GONE);
        }

    }

    /**
     * Writes SyncMode as the string "true" or "false" from the current tag. Any tag other than
     * "Online" counts as offline.
     */
    public void SaveSettings() {
        if(btnCommunicationMode.getTag().toString().equals("Online")){
            dbHelper.setValue(DatabaseHelper.SettingKey.SyncMode, "true");
        }
        else{
            dbHelper.setValue(DatabaseHelper.SettingKey.SyncMode, "false");
        }

    }

    public void EraseSettings(){
        // The settings below are written after the erase, so these reset values are what the
        // settings hold once it finishes. Image downloads end up off and task auto-close on. The
        // project is set to null, not to an empty string.
        dbHelper.eraseDatabase();

        dbHelper.setValue(DatabaseHelper.SettingKey.Defaults, "false");
        dbHelper.setValue(DatabaseHelper.SettingKey.ReceiveLocation, "");
        dbHelper.setValue(DatabaseHelper.SettingKey.AssetId, "0");
        dbHelper.setValue(DatabaseHelper.SettingKey.Project, null);
        dbHelper.setValue(DatabaseHelper.SettingKey.ProjectStatus, "1");
        dbHelper.setValue(DatabaseHelper.SettingKey.SubContractorId, "-1");
        dbHelper.setValue(DatabaseHelper.SettingKey.SubContractorName, "");
        dbHelper.setValue(DatabaseHelper.SettingKey.CategoryId, "-1");
        dbHelper.setValue(DatabaseHelper.SettingKey.CategoryName, "");
        dbHelper.setValue(DatabaseHelper.SettingKey.GradeId, "-1");
        dbHelper.setValue(DatabaseHelper.SettingKey.GradeName, "");
        dbHelper.setValue(DatabaseHelper.SettingKey.TradeId, "-1");
        dbHelper.setValue(DatabaseHelper.SettingKey.TradeName, "");

        dbHelper.setValue(DatabaseHelper.SettingKey.DownloadImages, "false");
        dbHelper.setValue(DatabaseHelper.SettingKey.AutoCloseTask, "true");

        // Clears the image loader's cache along with the database.
        imageLoader.clearCache();
    }

    /**
     * Returns true only when the saved mode is offline and the update repository's selection gives
     * the adapter at least one row. In that case the exceptions dialog is shown and the caller
     * must stop. In online mode, or with no rows, it returns false without showing anything.
     */
    private boolean LoadExceptions() {

        if(!Utils.GetSyncMode(dbHelper)){
            // The adapter gets the shared callback, so a delete inside the list reaches
            // dClickListener as RESULT_DELETE and refreshes the pending count.
            OfflineExceptionsAdapter exceptionsAdapter = new OfflineExceptionsAdapter(this, updateRepo.Select(),0, dClickListener);
            if(exceptionsAdapter.getCount() != 0){
                final Dialog dialog = new Dialog(this, R.style.TransparentProgressDialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(null);
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.dialog_exceptions, null, true);
                ListView lstExceptions = (ListView)layout.findViewById(R.id.lstExceptions);
                lstExceptions.setAdapter(exceptionsAdapter);

                Button btnRefresh = (Button)layout.findViewById(R.id.btnRefresh);
                btnRefresh.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Refresh dismisses the dialog first, then runs the basic defaults
                        // download again. That download reports back through dClickListener, which
                        // may reopen this dialog.
                        new Defaults(Settings.this, CODES.DEFAULTS_BASIC, dClickListener).execute();
                    }
                });

                Button btnCancel = (Button)layout.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.setContentView(layout);
                Utils.showFullScreen(dialog);
                // Consumed: callers skip their own download or success toast.
                return true;
            }
        }
        return  false;
    }

    /**
     * Shared callback for defaults downloads and the exceptions adapter. It is an instance field,
     * so it already exists when onCreate and the click handlers pass it on.
     */
    OnHandleClickListener dClickListener = new OnHandleClickListener() {
        @Override
        public void handleItem(int requestCode, List<String> dir) {
            // After a basic defaults download, the pending count is reloaded first. Then either
            // the exceptions dialog appears, or, when there is nothing to show, the success toast.
            if(requestCode == CODES.DEFAULTS_BASIC){
                LoadUpdateStatus();
                if (LoadExceptions()) return;

                Utils.ShowToast(Settings.this, "Defaults Updated");
            }
            else if(requestCode == CODES.RESULT_DELETE){
                LoadUpdateStatus();
            }
        }
    };
}
