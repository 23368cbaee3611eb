/*
 * Drives MainActivity with no server running. It checks the licence dialog of a first start, the
 * stored answer, the login button's empty-field checks, and the remember-me toggle. Agreeing
 * writes EULA to the settings table and leaves the login form usable; declining finishes the
 * activity.
 */
package com.valtarex.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void firstStartShowsLicenceThenLoginFormChecksEmptyFields() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        DatabaseHelper db = new DatabaseHelper(activity);

        // The licence dialog is shown during setup, so it is the latest dialog without any click.
        Dialog eula = ShadowDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        eula.findViewById(R.id.btnAgree).performClick();
        assertEquals("true", db.getValue(DatabaseHelper.SettingKey.EULA));

        TextView lblError = activity.findViewById(R.id.lblError);
        // The checks run in order: the user name is checked before the password, so the password
        // message appears only once a name is typed.
        activity.findViewById(R.id.btnLogin).performClick();
        assertEquals(View.VISIBLE, lblError.getVisibility());
        assertEquals("Username is required!", lblError.getText().toString());

        ((EditText) activity.findViewById(R.id.txtUserName)).setText("foreman");
        activity.findViewById(R.id.btnLogin).performClick();
        assertEquals("Password is required!", lblError.getText().toString());

        // The tick's state lives in its tag. Tapping the label, not the tick itself, flips it and
        // stores RememberMe as "true".
        TextView check = activity.findViewById(R.id.lblCheck1);
        assertEquals("unchecked", check.getTag());
        activity.findViewById(R.id.lblRememberMe).performClick();
        assertEquals("checked", check.getTag());
        assertEquals("true", db.getValue(DatabaseHelper.SettingKey.RememberMe));
    }

    @Test
    public void declineClosesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDecline).performClick();
        // Declining finishes the activity rather than leaving it open behind the dialog.
        assertTrue(activity.isFinishing());
    }
}
