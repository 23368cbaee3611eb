/*
 * Drives the BLE device picker activity under Robolectric and checks what it lists, what Done and
 * Cancel leave behind, and its permission and Bluetooth-enable steps. The test feeds the shadow LE
 * scanner with advertisements it builds itself. Each test resets shared state in setUp, then
 * starts the activity through start(), which hands in one key as already held, and reads rows back
 * through position() and row(). In both tests advertise() runs before the step that starts the
 * scan, so the results are waiting when scanning begins.
 */
package com.valtarex.people;

import static com.valtarex.people.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import com.valtarex.sync.sharedRespository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * BLEScan, as the scan screens start it for result 49375 with the keys they already hold in
 * "hashScanned": it lists the BLE devices around, and Done leaves the ones checked in
 * sharedRespository.mBles.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEScanTest {

    /**
     * The three addresses differ only in their last byte. SCANNED is the one start() hands in as
     * already held, so its row must be listed but must not be pickable.
     */
    static final String SCANNED = "AA:BB:CC:DD:EE:01";
    static final String BADGE = "AA:BB:CC:DD:EE:02";
    static final String BEACON = "AA:BB:CC:DD:EE:03";

    /**
     * The default adapter, fetched in setUp. Each test steers its shadow's enabled flag and its LE
     * scanner.
     */
    BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // Runs before the adapter is touched, so each test begins from TestSupport's reset state.
        TestSupport.reset();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off. The first test turns it on before start(); the second leaves it
        // off so the activity has to ask for it.
        shadowOf(adapter).setEnabled(false);
        // The device reports BLE support in both tests.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @Test
    public void listsTheDevicesFoundAndReturnsTheOnesChecked() {
        // Both permissions are granted before start(), so this test expects no permission step and
        // polls for results straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);

        // The scanner hands over what is advertising around when the scan starts.
        advertise(SCANNED, "Old tag");
        advertise(BADGE, "Badge 7");
        // With no name, the record is parsed from zero bytes, and the row below falls back to
        // "Unknown device".
        advertise(BEACON, null);
        // BADGE is advertised a second time. The total of 3 below shows that repeated results for
        // one address are listed once.
        advertise(BADGE, "Badge 7");
        BLEScan scan = start();
        // Results reach the list through the scan callback, so the test polls the found-count
        // label instead of reading it right after start().
        TestSupport.waitFor(() -> text(scan, R.id.lblTotalFound).equals("3"));

        ListView list = scan.findViewById(R.id.lvDevices);
        assertEquals(3, list.getAdapter().getCount());
        // The device the caller holds already is offered but cannot be checked.
        int scanned = position(list, SCANNED);
        int badge = position(list, BADGE);
        int beacon = position(list, BEACON);
        assertFalse(list.getAdapter().isEnabled(scanned));
        assertTrue(row(list, scanned).contains("(already scanned)"));
        assertEquals("Badge 7\n" + BADGE, row(list, badge));
        assertEquals("Unknown device\n" + BEACON, row(list, beacon));

        // Done without a choice asks for one.
        scan.findViewById(R.id.btnDone).performClick();
        assertEquals("Please select some devices first", lastToast());
        assertFalse(scan.isFinishing());

        // SCANNED is clicked even though its row is disabled. The result below shows it is still
        // not returned.
        list.performItemClick(null, scanned, scanned);
        list.performItemClick(null, badge, badge);
        list.performItemClick(null, beacon, beacon);
        scan.findViewById(R.id.btnDone).performClick();
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        List<String> chosen = new ArrayList<>();
        for (BluetoothDevice d : sharedRespository.mBles) {
            chosen.add(d.getAddress());
        }
        // Sorting with a null comparator uses String natural order, so the check does not depend
        // on the order mBles keeps.
        chosen.sort(null);
        assertEquals(List.of(BADGE, BEACON), chosen);
        // No callbacks are left on the shadow scanner, which shows that Done also stopped the
        // scan.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void asksForThePermissionsAndBluetoothBeforeScanningAndCancelReturnsNothing() {
        // Nothing is granted here, so the activity starts by asking for permissions instead of
        // scanning.
        BLEScan scan = start();
        assertFalse(adapter.isEnabled());

        // The permissions are asked for first; a refusal starts no scan.
        ShadowActivity.PermissionsRequest request = shadowOf(scan).getLastRequestedPermission();
        assertTrue(List.of(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));
        // The result is delivered by calling the callback directly, with the same request code and
        // both entries denied.
        scan.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Bluetooth scan permission denied", lastToast());

        // Granted, Bluetooth still off: the user is asked to turn it on; on that the scan starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The grants are held both by the application and in the result array, so a re-check and
        // the delivered result agree.
        scan.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // This intent is handed back to receiveResult below as the answer to the enable request.
        Intent enable = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Bluetooth is enabled and BADGE advertised before receiveResult, so the scan started on
        // that result finds exactly one device.
        shadowOf(adapter).setEnabled(true);
        advertise(BADGE, "Badge 7");
        shadowOf(scan).receiveResult(enable, Activity.RESULT_OK, null);
        TestSupport.waitFor(() -> text(scan, R.id.lblTotalFound).equals("1"));

        scan.findViewById(R.id.btnCancel).performClick();
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        // After Cancel, mBles is still null; Done is what fills it.
        assertNull(sharedRespository.mBles);
    }

    // ---- helpers ----

    /** BLEScan as the scan screens start it: with the keys (addresses without colons) they hold. */
    static BLEScan start() {
        Hashtable<String, Integer> tagHash = new Hashtable<>();
        // Keys are addresses with the colons removed, so SCANNED becomes AABBCCDDEE01, stored
        // against -1.
        tagHash.put(SCANNED.replace(":", ""), -1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BLEScan.class)
                .putExtra("hashScanned", tagHash);
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        return Robolectric.buildActivity(BLEScan.class, intent).setup().get();
    }

    /** A BLE advertisement of the device, with its name when given. */
    void advertise(String address, String name) {
        // An empty array yields a record that carries no name.
        byte[] data = new byte[0];
        if (name != null) {
            byte[] text = name.getBytes(StandardCharsets.UTF_8);
            // One advertising structure: a length byte, a type byte, then the name. For "Badge 7"
            // (7 bytes) the array is 9 bytes and data[0] is 8, because the length counts the type
            // byte plus the text.
            data = new byte[text.length + 2];
            data[0] = (byte) (text.length + 1);
            data[1] = 0x09; // complete local name
            System.arraycopy(text, 0, data, 2, text.length);
        }
        // parseFromBytes is hidden API on ScanRecord, so the test reaches it through
        // ReflectionHelpers.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, data));
        // The RSSI of -60 and the current elapsed-realtime timestamp are fixed values that no
        // assertion reads.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(
                adapter.getRemoteDevice(address), record, -60, SystemClock.elapsedRealtimeNanos()));
    }

    static int position(ListView list, String address) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are BluetoothDevice objects. If no address matches, the loop ends and
            // the test fails naming the address.
            if (((BluetoothDevice) list.getAdapter().getItem(i)).getAddress().equals(address))
                return i;
        }
        throw new AssertionError(address + " not listed");
    }

    static String row(ListView list, int position) {
        // Each row is a single TextView, so its text holds both the name line and the address
        // line.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }
}
