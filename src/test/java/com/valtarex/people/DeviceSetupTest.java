package com.valtarex.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.ReaderDataRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import pl.polidea.treeview.TreeViewList;
import stubs.server.StubServer;

/** DeviceSetup: a fixed reader's ports get a zone and a location, online or kept for later. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {

    StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        int port = server.start(0);
        TestSupport.pointAt(RuntimeEnvironment.getApplication(), port);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void portsGetAZoneAndALocationAndAreSavedOnTheServer() {
        DeviceSetup screen = openDeviceSetup();

        Dialog ports = openReader(screen, "1001");
        assertEquals("Reader : 1001", text(ports, R.id.lblTitle));
        assertEquals("North Tower Site", text(ports, R.id.lblSubTitle));
        assertEquals("Gate", text(ports, R.id.txtZone1));
        assertEquals("Main Gate", text(ports, R.id.txtLocation1));
        assertEquals(View.VISIBLE, ports.findViewById(R.id.layoutPort4).getVisibility());

        // Rename port 2, move port 3 (its zone left blank takes the location's name), clear port 4.
        ((EditText) ports.findViewById(R.id.txtZone2)).setText("Stair North");
        ((EditText) ports.findViewById(R.id.txtZone3)).setText("");
        pickLocation(screen, ports.findViewById(R.id.txtLocation3), "North Tower Site", "Level 1", "Level 1 - Zone B");
        assertEquals("Level 1 - Zone B", text(ports, R.id.txtLocation3));
        ((EditText) ports.findViewById(R.id.txtZone4)).setText("");
        ((EditText) ports.findViewById(R.id.txtLocation4)).setText("");
        ports.findViewById(R.id.btnSave).performClick();

        TestSupport.waitFor(() -> screen.findViewById(R.id.layoutStatus).getVisibility() == View.VISIBLE);
        assertEquals("1001", ((TextView) screen.findViewById(R.id.lblReaderID)).getText().toString());
        assertEquals("Reader 1001 saved successfully", lastToast());

        // Opened again, the reader comes from the server as saved.
        Dialog again = openReader(screen, "1001");
        assertEquals("Gate", text(again, R.id.txtZone1));
        assertEquals("Stair North", text(again, R.id.txtZone2));
        assertEquals("Level 1", text(again, R.id.txtLocation2));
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

        network(false);
        Dialog ports = openReader(screen, "1001");
        assertEquals("Gate", text(ports, R.id.txtZone1));
        ((EditText) ports.findViewById(R.id.txtZone1)).setText("Gate East");
        ports.findViewById(R.id.btnSave).performClick();

        ListView pending = screen.findViewById(R.id.lstReaders);
        TestSupport.waitFor(() -> pending.getVisibility() == View.VISIBLE);
        assertEquals(1, pending.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnSubmit).getVisibility());
        assertEquals(1, new ReaderDataRepository(new DatabaseHelper(screen)).getPendingCount());

        // A refresh would drop the pending change: refused.
        screen.findViewById(R.id.btnRefreshReaders).performClick();
        assertEquals("Submit unsaved changes first", lastToast());

        // Offline, the submit keeps it pending.
        screen.findViewById(R.id.btnSubmit).performClick();
        TestSupport.waitFor(() -> screen.getString(R.string.no_internet_connection).equals(lastToast()));
        assertEquals(1, new ReaderDataRepository(new DatabaseHelper(screen)).getPendingCount());

        network(true);
        screen.findViewById(R.id.btnSubmit).performClick();
        TestSupport.waitFor(() -> pending.getVisibility() == View.GONE);
        assertEquals("Reader 1001 saved successfully", lastToast());
        assertEquals(0, new ReaderDataRepository(new DatabaseHelper(screen)).getPendingCount());

        // With nothing pending, Refresh downloads the site's readers again.
        screen.findViewById(R.id.btnRefreshReaders).performClick();
        TestSupport.waitFor(() -> "List updated successfully".equals(lastToast()));
        assertEquals(2, new ReaderDataRepository(new DatabaseHelper(screen)).SelectAll().size());

        Dialog again = openReader(screen, "1001");
        assertEquals("Gate East", text(again, R.id.txtZone1));
        assertEquals("Main Gate", text(again, R.id.txtLocation1));
    }

    @Test
    public void checksOfTheReaderIdAndThePorts() {
        DeviceSetup screen = openDeviceSetup();

        // Only the readers of the site's list are found.
        ((EditText) screen.findViewById(R.id.txtReaderID)).setText("9999");
        screen.findViewById(R.id.btnSearchBarcode).performClick();
        assertEquals("Incorrect Reader ID!", lastToast());

        // A one-port model shows one port; a zone needs a location.
        Dialog ports = openReader(screen, "1002");
        assertEquals(View.GONE, ports.findViewById(R.id.layoutPort2).getVisibility());
        assertEquals("", text(ports, R.id.txtLocation1));
        ((EditText) ports.findViewById(R.id.txtZone1)).setText("Hoist");
        ports.findViewById(R.id.btnSave).performClick();
        assertEquals("Select physical location for Port 1", lastToast());
        assertTrue(ports.isShowing());

        // The site itself is a location its ports may read into.
        pickLocation(screen, ports.findViewById(R.id.txtLocation1), "North Tower Site");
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
        TestSupport.waitFor(() -> readers.SelectAll().size() == 2 && !progressShowing());
        return screen;
    }

    /** Searches the reader id and returns its ports dialog. */
    static Dialog openReader(DeviceSetup screen, String readerId) {
        Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) screen.findViewById(R.id.txtReaderID)).setText(readerId);
        screen.findViewById(R.id.btnSearchBarcode).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtZone1) != null
                && !progressShowing());
        return ShadowDialog.getLatestDialog();
    }

    static boolean progressShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof com.valtarex.alertdialog.CustomAlertDialog && d.isShowing())
                return true;
        }
        return false;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Touches the location field and picks the location from the tree, opening the rows on the path. */
    static void pickLocation(DeviceSetup screen, View field, String... path) {
        long now = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.mainTreeView) != null
                && !progressShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TreeViewList tree = dialog.findViewById(R.id.mainTreeView);
        for (int step = 0; step < path.length; step++) {
            String name = path[step];
            final View[] row = new View[1];
            final int[] position = new int[1];
            // Rows below the dialog's height are not laid out: scroll the row into view first.
            for (int p = 0; p < tree.getAdapter().getCount(); p++) {
                View v = tree.getAdapter().getView(p, null, tree);
                if (((TextView) v.findViewById(R.id.tree_view_item_description)).getText().toString().equals(name))
                    tree.setSelection(p);
            }
            TestSupport.waitFor(() -> {
                for (int i = 0; i < tree.getChildCount(); i++) {
                    View child = tree.getChildAt(i);
                    TextView text = child.findViewById(R.id.tree_view_item_description);
                    if (text != null && text.getText().toString().equals(name)) {
                        row[0] = child;
                        position[0] = tree.getFirstVisiblePosition() + i;
                        return true;
                    }
                }
                return false;
            });
            if (step < path.length - 1) {
                tree.performItemClick(row[0], position[0], tree.getItemIdAtPosition(position[0]));
            } else {
                ((CheckBox) row[0].findViewById(R.id.tree_view_item_checkbox)).performClick();
            }
        }
        TestSupport.waitFor(() -> !dialog.isShowing());
    }

    /** Wi-Fi and mobile data both connected, or both down. */
    static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null)
            return null;
        if (toast.getView() instanceof TextView)
            return ((TextView) toast.getView()).getText().toString();
        return ShadowToast.getTextOfLatestToast();
    }
}
