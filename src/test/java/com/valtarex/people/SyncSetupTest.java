/*
 * One Robolectric test covers the sync setup screen that the login screen's settings button
 * starts. The test types a server URL with a trailing slash, a handheld id and the SSL switch,
 * then saves. It checks that the database holds the URL without the slash, the id and "true", that
 * the static sharedRespository.SSLEnabled flag is set as well, and that the screen finishes.
 */
package com.valtarex.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.sync.sharedRespository;
import com.valtarex.toggle.SwitchButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncSetupTest {

    @Before
    public void setUp() throws Exception {
        // This class has no server rule; the URL typed below is only stored and compared, not
        // called.
        TestSupport.reset();
    }

    @Test
    public void savesServerUrlHandheldIdAndSsl() {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        login.findViewById(R.id.btnSettings).performClick();
        // The intent the button started is passed into the built SyncSetup, so the screen receives
        // whatever extras the login screen put in it.
        Intent started = shadowOf(login).getNextStartedActivity();
        SyncSetup activity = Robolectric.buildActivity(SyncSetup.class, started).setup().get();
        ((EditText) activity.findViewById(R.id.txtServerURL)).setText("http://127.0.0.1:8080/");
        ((EditText) activity.findViewById(R.id.txtHHID)).setText("7");
        ((SwitchButton) activity.findViewById(R.id.sbEnableSSL)).setChecked(true);
        activity.findViewById(R.id.btnSave).performClick();

        DatabaseHelper db = new DatabaseHelper(activity);
        // The trailing slash typed above is dropped before the URL is stored.
        assertEquals("http://127.0.0.1:8080", db.getValue(DatabaseHelper.SettingKey.ServerURL));
        assertEquals("7", db.getValue(DatabaseHelper.SettingKey.HHID));
        assertEquals("true", db.getValue(DatabaseHelper.SettingKey.EnableSSL));
        // Saving also sets the static flag that sharedRespository exposes, not only the stored
        // setting.
        assertTrue(sharedRespository.SSLEnabled);
        assertTrue(activity.isFinishing());
    }
}
