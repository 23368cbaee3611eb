/*
 * Lets the user edit and store the server URL, handheld id and SSL switch as settings in the local
 * database. onCreate fills the fields from the stored values, and onClick saves them when Save is
 * pressed and closes the screen; Cancel closes it without saving. A handheld id that is not all
 * digits stops the save and shows an error instead.
 */
package com.valtarex.people;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.Utils;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.sync.sharedRespository;
import com.valtarex.toggle.SwitchButton;

/**
 * Connection settings, opened from the login screen: the server URL, the handheld id sent with
 * every login, and whether the connection uses SSL.
 */
public class SyncSetup extends BaseActivity implements View.OnClickListener {

    EditText txtServerURL;
    EditText txtHHID;
    SwitchButton sbEnableSSL;
    TextView lblError;

    DatabaseHelper dbHelper = new DatabaseHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sync_setup);

        ExceptionHandler.Set(this);

        txtServerURL = (EditText) findViewById(R.id.txtServerURL);
        txtHHID = (EditText) findViewById(R.id.txtHHID);
        sbEnableSSL = (SwitchButton) findViewById(R.id.sbEnableSSL);
        lblError = (TextView) findViewById(R.id.lblError);

        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        txtServerURL.setText(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        txtHHID.setText(dbHelper.getValue(DatabaseHelper.SettingKey.HHID));
        // Boolean.valueOf gives true only for the text "true" in any letter case, so a setting
        // that was never stored leaves the switch off.
        sbEnableSSL.setChecked(Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.EnableSSL)));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSave) {
            // The paths the app adds all start with '/', so the URL is stored without a trailing one.
            String url = txtServerURL.getText().toString().trim().replaceAll("/+$", "");
            String hhid = txtHHID.getText().toString().trim();

            // The login sends the handheld id as a number.
            if (!hhid.matches("\\d+")) {
                lblError.setVisibility(View.VISIBLE);
                lblError.setText("Handheld ID must be a number!");
                return;
            }

            // All three values are written only after validation passes, so a rejected id leaves
            // the stored settings unchanged.
            dbHelper.setValue(DatabaseHelper.SettingKey.ServerURL, url);
            dbHelper.setValue(DatabaseHelper.SettingKey.HHID, hhid);
            dbHelper.setValue(DatabaseHelper.SettingKey.EnableSSL, String.valueOf(sbEnableSSL.isChecked()));
            // The in-memory flag is set to the same value as the stored one, so it matches without
            // reading the database again.
            sharedRespository.SSLEnabled = sbEnableSSL.isChecked();

            Utils.ShowToast(this, "Settings saved");
            finish();
        } else if (v.getId() == R.id.btnCancel) {
            finish();
        }
    }
}
