/*
 * Robolectric tests drive the DeviceSetup screen. Each test logs in through MainMenu, opens a
 * reader's ports dialog by typing its id and pressing search, edits zones and locations, saves,
 * and then checks the views, the last toast and the local reader repository. network(false) and
 * network(true) switch the shadowed connectivity, so a save made offline stays pending on the
 * device until a later online submit. openDeviceSetup comes first in every test, because
 * openReader and the count checks rely on the two site readers it waits for. After clicks that
 * load or save, the tests poll with TestSupport.waitFor instead of asserting at once.
 */
package com.valtarex.people;

import static com.valtarex.people.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.ReaderDataRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** DeviceSetup: a fixed reader's ports get a zone and a location, online or kept for later. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Test
    public void portsGetAZoneAndALocationAndAreSavedOnTheServer() {
        DeviceSetup screen = openDeviceSetup();

        // openReader returns only once the dialog has its port fields and busy() is false, so
        // these values are the ones loaded for reader 1001.
        Dialog ports = openReader(screen, "1001");
        assertEquals("Reader : 1001", text(ports, R.id.lblTitle));
        assertEquals("North Tower Site", text(ports, R.id.lblSubTitle));
        assertEquals("Gate", text(ports, R.id.txtZone1));
        assertEquals("Main Gate", text(ports, R.id.txtLocation1));
        // A visible fourth port means reader 1001's model has at least four ports, unlike the
        // one-port reader 1002 further down.
        assertEquals(View.VISIBLE, ports.findViewById(R.id.layoutPort4).getVisibility());

        // Rename port 2, move port 3 (its zone left blank takes the location's name), clear port 4.
        ((EditText) ports.findViewById(R.id.txtZone2)).setText("Stair North");
        ((EditText) ports.findViewById(R.id.txtZone3)).setText("");
        // Touching the location field opens the picker, and pickTreeNode walks from the site down
        // to the leaf, whose name then fills the field.
        touch(ports.findViewById(R.id.txtLocation3));
        pickTreeNode("North Tower Site", "Level 1", "Level 1 - Zone B");
        assertEquals("Level 1 - Zone B", text(ports, R.id.txtLocation3));
        ((EditText) ports.findViewById(R.id.txtZone4)).setText("");
        ((EditText) ports.findViewById(R.id.txtLocation4)).setText("");
        ports.findViewById(R.id.btnSave).performClick();

        // Waiting for the status layout, not for the toast, makes sure the save has finished
        // before the toast and the reader id are checked.
        TestSupport.waitFor(() -> screen.findViewById(R.id.layoutStatus).getVisibility() == View.VISIBLE);
        assertEquals("1001", text(screen, R.id.lblReaderID));
        assertEquals("Reader 1001 saved successfully", lastToast());

        // Opened again, the reader comes from the server as saved.
        Dialog again = openReader(screen, "1001");
        assertEquals("Gate", text(again, R.id.txtZone1));
        assertEquals("Stair North", text(again, R.id.txtZone2));
        assertEquals("Level 1", text(again, R.id.txtLocation2));
        // Port 3's blank zone comes back as its location's name, while port 2 keeps its earlier
        // location "Level 1".
        assertEquals("Level 1 - Zone B", text(again, R.id.txtZone3));
        assertEquals("Level 1 - Zone B", text(again, R.id.txtLocation3));
        assertEquals("", text(again, R.id.txtZone4));
        assertEquals("", text(again, R.id.txtLocation4));
    }

    @Test
    public void offlineSavesArePendingUntilSubmitted() {
        DeviceSetup screen = openDeviceSetup();
        // Opened once online, the reader's ports are kept on the device.
        openReader(screen, "1001").findViewById(R.id.btnCancel).performClick();

        // The network goes down only after 1001 was opened online once, so the dialog can be
        // filled from the copy kept on the device.
        network(false);
        Dialog ports = openReader(screen, "1001");
        assertEquals("Gate", text(ports, R.id.txtZone1));
        ((EditText) ports.findViewById(R.id.txtZone1)).setText("Gate East");
        ports.findViewById(R.id.btnSave).performClick();

        ListView pending = screen.findViewById(R.id.lstReaders);
        TestSupport.waitFor(() -> pending.getVisibility() == View.VISIBLE);
        // Exactly one pending row, the edited reader 1001.
        assertEquals(1, pending.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnSubmit).getVisibility());
        // A fresh repository reads the database itself, which checks more than the list adapter.
        assertEquals(1, new ReaderDataRepository(new DatabaseHelper(screen)).getPendingCount());

        // A refresh would drop the pending change: refused.
        screen.findViewById(R.id.btnRefreshReaders).performClick();
        // The refusal is asserted with no wait, so the test expects it at the moment of the click.
        assertEquals("Submit unsaved changes first", lastToast());

        // Offline, the submit keeps it pending.
        screen.findViewById(R.id.btnSubmit).performClick();
        // The offline submit ends with the no_internet_connection toast, and the change is still
        // counted as pending.
        TestSupport.waitFor(() -> screen.getString(R.string.no_internet_connection).equals(lastToast()));
        assertEquals(1, new ReaderDataRepository(new DatabaseHelper(screen)).getPendingCount());

        network(true);
        screen.findViewById(R.id.btnSubmit).performClick();
        // Once nothing is pending, the list is hidden again.
        TestSupport.waitFor(() -> pending.getVisibility() == View.GONE);
        assertEquals("Reader 1001 saved successfully", lastToast());
        assertEquals(0, new ReaderDataRepository(new DatabaseHelper(screen)).getPendingCount());

        // With nothing pending, Refresh downloads the site's readers again.
        screen.findViewById(R.id.btnRefreshReaders).performClick();
        TestSupport.waitFor(() -> "List updated successfully".equals(lastToast()));
        // The download brings back the same two site readers that openDeviceSetup waited for.
        assertEquals(2, new ReaderDataRepository(new DatabaseHelper(screen)).SelectAll().size());

        Dialog again = openReader(screen, "1001");
        // The edit submitted earlier comes back from the server, and port 1's location is
        // unchanged.
        assertEquals("Gate East", text(again, R.id.txtZone1));
        assertEquals("Main Gate", text(again, R.id.txtLocation1));
    }

    @Test
    public void checksOfTheReaderIdAndThePorts() {
        DeviceSetup screen = openDeviceSetup();

        // Only the readers of the site's list are found.
        ((EditText) screen.findViewById(R.id.txtReaderID)).setText("9999");
        screen.findViewById(R.id.btnSearchBarcode).performClick();
        // 9999 is not in the site's list, so the search shows a toast and opens no ports dialog.
        assertEquals("Incorrect Reader ID!", lastToast());

        // A one-port model shows one port; a zone needs a location.
        Dialog ports = openReader(screen, "1002");
        assertEquals(View.GONE, ports.findViewById(R.id.layoutPort2).getVisibility());
        assertEquals("", text(ports, R.id.txtLocation1));
        ((EditText) ports.findViewById(R.id.txtZone1)).setText("Hoist");
        ports.findViewById(R.id.btnSave).performClick();
        // With a zone but no location, the save is refused and the dialog stays open.
        assertEquals("Select physical location for Port 1", lastToast());
        assertTrue(ports.isShowing());

        // The site itself is a location its ports may read into.
        touch(ports.findViewById(R.id.txtLocation1));
        // Choosing only the root node is accepted as the location.
        pickTreeNode("North Tower Site");
        ports.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> "Reader 1002 saved successfully".equals(lastToast()));
        assertFalse(ports.isShowing());
        assertEquals("Hoist", text(openReader(screen, "1002"), R.id.txtZone1));
    }

    // ---- helpers ----

    /** Logs in and opens DeviceSetup from MainMenu; waits for the site's reader list. */
    static DeviceSetup openDeviceSetup() {
        MainMenu menu = LoginTest.loginToMainMenu();
        menu.findViewById(R.id.btnDeviceSetup).performClick();
        DeviceSetup screen = TestSupport.next(menu, DeviceSetup.class);
        ReaderDataRepository readers = new ReaderDataRepository(new DatabaseHelper(screen));
        // The tests count on exactly two readers, with no load still running.
        TestSupport.waitFor(() -> readers.SelectAll().size() == 2 && !busy());
        return screen;
    }

    /** Searches the reader id and returns its ports dialog. */
    static Dialog openReader(DeviceSetup screen, String readerId) {
        // The dialog shown before the search is recorded so that the wait below can tell a new
        // dialog from one ShadowDialog still reports.
        Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) screen.findViewById(R.id.txtReaderID)).setText(readerId);
        screen.findViewById(R.id.btnSearchBarcode).performClick();
        // Requiring txtZone1 keeps the wait from returning some other dialog.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtZone1) != null
                && !busy());
        return ShadowDialog.getLatestDialog();
    }

    /** Wi-Fi and mobile data both connected, or both down. */
    static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting both types the same way means the app sees one state whichever of the two types
        // it checks.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // The arguments are the detailed state, the type, subtype 0, available true, and the
            // coarse state that matches up.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }
}
