/*
 * Robolectric tests of the Settings screen, which the main menu opens after a login made through
 * LoginTest.loginToMainMenu while the server rule is running. They check what the screen shows:
 * the reader, the server URL built from the rule's port, and the count of pending updates. They
 * check that each switch writes its setting at once and that a new instance reads it back, and
 * that Update Defaults downloads the reference data again or reports a lost server. They also
 * check that Erase and Logout both ask first, and that on Yes each finishes with result 1 and
 * clears LoggedIn; only Erase also clears Defaults and the stored locations. The openSettings and
 * assertBackAtLogin helpers carry the navigation that the four tests share.
 */
package com.valtarex.people;

import static com.valtarex.people.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.UpdatesRepository;
import com.valtarex.db.inv_LocationRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings, opened from MainMenu for a result: reader, server, switches, defaults, erase, logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Each test gets its own server; its port appears in the expected sync URL, and one test stops
     * it partway through to produce the failure toast.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Test
    public void showsReaderServerAndPendingUpdatesAndKeepsTheSwitches() {
        MainMenu menu = LoginTest.loginToMainMenu();
        DatabaseHelper db = new DatabaseHelper(menu);
        // Stores one update row, so the label below reads "( 1 update(s) pending )"; without it
        // the status line would have nothing to count.
        new UpdatesRepository(db).Create("7", "1", 1, 1);

        Settings settings = openSettings(menu);
        // With no reader connected in this test, the type label ends in ": " with nothing after it
        // and the status reads Not Connected.
        assertEquals("TSL 1128 : ", text(settings, R.id.lblReaderType));
        assertEquals("Not Connected", text(settings, R.id.lblReaderStatus));
        // The URL is the rule's local address and port, with no trailing slash.
        assertEquals("http://127.0.0.1:" + server.port, text(settings, R.id.lblSyncURL));
        assertEquals("( 1 update(s) pending )", text(settings, R.id.lblUpdateStatus));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.lblUpdateStatus).getVisibility());

        CompoundButton images = settings.findViewById(R.id.sbEnableImage);
        CompoundButton autoClose = settings.findViewById(R.id.sbEnableTaskClose);
        // The defaults differ: image download starts off and auto-close of tasks starts on, so one
        // click flips each to the opposite value.
        assertFalse(images.isChecked());
        assertTrue(autoClose.isChecked());
        images.performClick();
        autoClose.performClick();
        // Each click writes its setting to the database as the text "true" or "false" at once,
        // with no separate save step.
        assertEquals("true", db.getValue(DatabaseHelper.SettingKey.DownloadImages));
        assertEquals("false", db.getValue(DatabaseHelper.SettingKey.AutoCloseTask));

        // This second instance is built directly rather than through the menu, so its checked
        // states can only come from the values stored by the clicks above.
        Settings again = Robolectric.buildActivity(Settings.class).setup().get();
        assertTrue(((CompoundButton) again.findViewById(R.id.sbEnableImage)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.sbEnableTaskClose)).isChecked());
    }

    /**
     * The locations are deleted first, so a non-empty list afterwards can only come from the
     * download the button starts.
     */
    @Test
    public void updateDefaultsDownloadsTheReferenceDataAgain() {
        MainMenu menu = LoginTest.loginToMainMenu();
        inv_LocationRepository locations = new inv_LocationRepository(new DatabaseHelper(menu));
        locations.Delete();

        Settings settings = openSettings(menu);
        settings.findViewById(R.id.layoutUpdateDefaults).performClick();
        // The download runs in the background, so the test waits for the success toast before it
        // reads the locations.
        TestSupport.waitFor(() -> "Defaults Updated".equals(lastToast()));
        assertFalse(locations.SelectAll().isEmpty());

        // With the server down the toast says so, not the exception's text.
        server.stop();
        // The second press waits only until the toast is no longer the earlier success text; the
        // next line then requires the no-server string itself.
        settings.findViewById(R.id.layoutUpdateDefaults).performClick();
        TestSupport.waitFor(() -> !"Defaults Updated".equals(lastToast()));
        assertEquals(settings.getString(R.string.no_server_communication), lastToast());
    }

    /**
     * The first answer is No, which must leave the screen open and the locations in place; the
     * second answer is Yes, which must wipe the data.
     */
    @Test
    public void eraseAsksThenWipesTheDataAndEndsTheSession() {
        MainMenu menu = LoginTest.loginToMainMenu();
        DatabaseHelper db = new DatabaseHelper(menu);
        Settings settings = openSettings(menu);

        // "No" keeps everything.
        settings.findViewById(R.id.layoutEraseDatabase).performClick();
        // Answers the confirmation that the Erase row opens; false stands for No.
        confirm(false);
        assertFalse(settings.isFinishing());
        assertFalse(new inv_LocationRepository(db).SelectAll().isEmpty());

        settings.findViewById(R.id.layoutEraseDatabase).performClick();
        confirm(true);
        assertTrue(settings.isFinishing());
        // Result code 1 is the value assertBackAtLogin later hands to MainMenu to make it close.
        assertEquals(1, shadowOf(settings).getResultCode());
        assertEquals("false", db.getValue(DatabaseHelper.SettingKey.LoggedIn));
        // Erase also resets Defaults, unlike Logout, which keeps it "true".
        assertEquals("false", db.getValue(DatabaseHelper.SettingKey.Defaults));
        assertTrue(new inv_LocationRepository(db).SelectAll().isEmpty());

        assertBackAtLogin(menu);
    }

    /**
     * Logout and Erase end the session the same way; the difference is checked in Defaults and in
     * the locations, which Logout leaves as they are.
     */
    @Test
    public void logoutAsksThenEndsTheSessionAndKeepsTheData() {
        MainMenu menu = LoginTest.loginToMainMenu();
        DatabaseHelper db = new DatabaseHelper(menu);
        Settings settings = openSettings(menu);

        settings.findViewById(R.id.layoutLogout).performClick();
        confirm(false);
        assertFalse(settings.isFinishing());
        assertEquals("true", db.getValue(DatabaseHelper.SettingKey.LoggedIn));

        settings.findViewById(R.id.layoutLogout).performClick();
        confirm(true);
        assertTrue(settings.isFinishing());
        assertEquals(1, shadowOf(settings).getResultCode());
        assertEquals("false", db.getValue(DatabaseHelper.SettingKey.LoggedIn));
        // Defaults stays "true" and the location list stays non-empty, which tells Logout apart
        // from Erase with the same result code.
        assertEquals("true", db.getValue(DatabaseHelper.SettingKey.Defaults));
        assertFalse(new inv_LocationRepository(db).SelectAll().isEmpty());

        assertBackAtLogin(menu);
    }

    // ---- helpers ----

    static Settings openSettings(MainMenu menu) {
        // Clicks the menu's Settings button and returns the Settings activity that the click
        // started.
        menu.findViewById(R.id.btnSettings).performClick();
        return TestSupport.next(menu, Settings.class);
    }

    /**
     * MainMenu, given Settings' result 1, closes and leaves the login screen below it; a new start
     * stays on the login screen too, the session having ended.
     */
    static void assertBackAtLogin(MainMenu menu) {
        // Delivers result 1 for a Settings intent to MainMenu, as if Settings had just finished
        // with it; the menu must then be finishing.
        shadowOf(menu).receiveResult(new Intent(menu, Settings.class), 1, null);
        assertTrue(menu.isFinishing());
        // A new login screen built from scratch stands for the next start of the app, which must
        // not move on to the menu now that LoggedIn is "false".
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> true);
        Intent started;
        // Takes every intent the login screen started, one by one; none may name a component, so
        // none of them opens another screen of the app.
        while ((started = shadowOf(login).getNextStartedActivity()) != null) {
            assertNull(started.getComponent());
        }
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
    }
}
