/*
 * Logs in through MainActivity against the local test server. typeAndLogin fills the form and taps
 * login without waiting. loginAs then waits for the site dialog, picks a site, confirms, and
 * returns the MainMenu that was started; LoadersTest and OfflineTest start from this helper. The
 * tests check what a login stores, the error text each refusal shows, that a refused login leaves
 * stored credentials alone, and that WebService renews an expired key and repeats the call.
 */
package com.valtarex.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.StatusRepository;
import com.valtarex.db.SubcontractorRepository;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.sync.WebService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /**
     * Returns straight after the click; the server answers later, so callers wait on the result
     * they expect.
     */
    static MainActivity typeAndLogin(String user, String password) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtUserName)).setText(user);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    /** Logs in as the foreman through the site dialog and the defaults download; returns MainMenu. */
    static MainMenu loginToMainMenu() {
        return loginAs("foreman");
    }

    /** Logs in as the user (password = user name) at North Tower Site; returns MainMenu. */
    static MainMenu loginAs(String user) {
        MainActivity activity = typeAndLogin(user, user);
        // The site dialog opens only after the server has accepted the login, hence the wait.
        TestSupport.waitFor(() -> TestSupport.dialogWith(R.id.spSite) != null);
        Dialog sites = TestSupport.dialogWith(R.id.spSite);
        ((Spinner) sites.findViewById(R.id.spSite)).setSelection(1);
        TestSupport.waitFor(() -> true);
        sites.findViewById(R.id.confirm_button).performClick();
        // Returns the MainMenu started from the login activity once the defaults download ends.
        return TestSupport.next(activity, MainMenu.class);
    }

    @Test
    public void logsInDownloadsDefaultsAndOpensMainMenu() {
        MainMenu menu = loginToMainMenu();
        DatabaseHelper db = new DatabaseHelper(menu);

        // Both labels are filled from the server's answer, not from the typed user name.
        assertEquals("Ravi Kumar", ((TextView) menu.findViewById(R.id.lblUserName)).getText().toString());
        assertEquals("North Tower Site", ((TextView) menu.findViewById(R.id.lblSiteName)).getText().toString());
        assertEquals("true", db.getValue(DatabaseHelper.SettingKey.Defaults));
        assertEquals("true", db.getValue(DatabaseHelper.SettingKey.LoggedIn));
        // The foreman's row id "3" is the value OfflineTest later finds in Task.ForemanRowId.
        assertEquals("3", db.getValue(DatabaseHelper.SettingKey.ForemanId));
        assertTrue(new StatusRepository(db).getStatusByName("Project", "Active") != null);
        assertFalse(new inv_LocationRepository(db).SelectAll().isEmpty());
        assertFalse(new SubcontractorRepository(db).SelectAll().isEmpty());

        // A new start logs in again by itself while the session is logged in.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No typing here: the stored LoggedIn state alone leads the new start on to MainMenu.
        TestSupport.next(again, MainMenu.class);
    }

    @Test
    public void loginErrorsShowTheReason() {
        // Each refusal shows a different text: a wrong password, a user without default access,
        // and an unauthorized user. Only the first comparison is exact; the other two check the
        // start of the text.
        MainActivity activity = typeAndLogin("foreman", "wrong");
        TextView error = activity.findViewById(R.id.lblError);
        TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Invalid user name or password.", error.getText().toString());

        activity = typeAndLogin("viewer", "viewer");
        TextView error2 = activity.findViewById(R.id.lblError);
        TestSupport.waitFor(() -> error2.getVisibility() == View.VISIBLE);
        assertTrue(error2.getText().toString().startsWith("Default access not provided."));

        activity = typeAndLogin("guest", "guest");
        TextView error3 = activity.findViewById(R.id.lblError);
        TestSupport.waitFor(() -> error3.getVisibility() == View.VISIBLE);
        assertTrue(error3.getText().toString().startsWith("Unauthorized Access."));

        // Stopped last, because every earlier login in this test needs the server. With it gone,
        // the app shows its no_server_communication text.
        server.stop();
        activity = typeAndLogin("foreman", "foreman");
        TextView error4 = activity.findViewById(R.id.lblError);
        TestSupport.waitFor(() -> error4.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.no_server_communication), error4.getText().toString());
    }

    @Test
    public void refusedLoginKeepsTheStoredUserNameAndPassword() {
        // Stored before the screen opens, through the same application database the activity uses.
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.setValue(DatabaseHelper.SettingKey.ServerUserName, "foreman");
        db.setValue(DatabaseHelper.SettingKey.ServerPassword, "foreman");

        MainActivity activity = typeAndLogin("admin", "wrong");
        TextView error = activity.findViewById(R.id.lblError);
        TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Invalid user name or password.", error.getText().toString());
        // The typed "admin" and its password are not kept: a refused login leaves the saved name
        // and password unchanged.
        assertEquals("foreman", db.getValue(DatabaseHelper.SettingKey.ServerUserName));
        assertEquals("foreman", db.getValue(DatabaseHelper.SettingKey.ServerPassword));
    }

    @Test
    public void expiredKeyIsRenewedAndTheCallRepeated() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.setValue(DatabaseHelper.SettingKey.ServerUserName, "foreman");
        db.setValue(DatabaseHelper.SettingKey.ServerPassword, "foreman");
        db.setValue(DatabaseHelper.SettingKey.APIKey, "expired-key");
        // No screen is started in this test, so the shared context that WebService works with is
        // set by hand.
        com.valtarex.sync.sharedRespository.appContext = RuntimeEnvironment.getApplication();

        WebService ws = new WebService("http://127.0.0.1:" + server.port + "/api/TimeSlot/GetAllShifts/");
        // The server refuses "expired-key". WebService logs in again with the stored name and
        // password, stores the new key, and repeats the request, so the answer and the status 200
        // come from the repeated call.
        String answer = ws.webInvoke("GET", "expired-key");

        assertTrue(answer, answer.contains("\"shifts\""));
        String renewed = db.getValue(DatabaseHelper.SettingKey.APIKey);
        assertFalse(renewed.equals("expired-key"));
        assertEquals(200, ws.StatusCode);
    }
}
