package com.valtarex.people;

import static com.valtarex.people.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.atid.lib.ATRfidManager;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.models.ZebraReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

/**
 * RFIDSetup, from Settings: pick the reader type, connect it through its picker, see its battery
 * and what its trigger reads (from the stand-in's tags file), set power and scan mode, save.
 */
@RunWith(RobolectricTestRunner.class)
public class RFIDSetupTest {

    static final String READER_ADDRESS = "00:11:22:AA:BB:CC";
    static final String EPC1 = "E2003412DC03011922185412";
    static final String EPC2 = "3005FB63AC1F3681EC880468";
    static final String BARCODE = "9780201379624";

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Before
    public void setUp() throws Exception {
        // The reader state of the stand-ins outlives a test.
        ATRfidManager.getInstance().disconnectDevice();
        standInReader();
        readerField("tag " + EPC1 + " -48", "tag " + EPC2, "barcode " + BARCODE);
    }

    @After
    public void tearDown() {
        System.clearProperty("reader.tags.file");
        // Leave the stand-in readers as the next test expects to find them.
        ATRfidManager.getInstance().disconnectDevice();
        rfidMode();
    }

    @Test
    public void tslReaderConnectsReadsTagsAndBarcodesAndTheSettingsAreSaved() {
        Settings settings = openSettings();
        RFIDSetup setup = openRFIDSetup(settings);
        assertEquals("TSL 1128", text(setup, R.id.lblReaderName));

        connect(setup, com.uk.tsl.rfid.DeviceListActivity.class);
        // Battery 80 % is reported as 8 of 10: the full icon.
        TestSupport.waitFor(() -> setup.findViewById(R.id.layoutBattery).getVisibility() == View.VISIBLE);
        assertEquals(setup.getString(R.string.icon_battery4), text(setup, R.id.lblBattery));

        // One press reads the tags in the field, a double press the barcode.
        tslCommander().pressTrigger();
        TestSupport.waitFor(() -> text(setup, R.id.lblTagID).equals(EPC2));
        tslCommander().doublePressTrigger();
        TestSupport.waitFor(() -> text(setup, R.id.lblTagID).equals(BARCODE));

        // Power (10 to 29 dBm on this reader) and scan mode, then Save.
        SeekBar power = setup.findViewById(R.id.sbPower);
        assertEquals(19, power.getMax());
        power.setProgress(10);
        assertEquals("20 dBm", text(setup, R.id.lblPowerLevel));
        ((ToggleButton) setup.findViewById(R.id.tgBtnScanMode)).performClick();
        setup.findViewById(R.id.btnSave).performClick();
        DatabaseHelper db = new DatabaseHelper(setup);
        assertEquals("5001", db.getValue(DatabaseHelper.SettingKey.RFIDReader));
        assertEquals("20", db.getValue(DatabaseHelper.SettingKey.PowerLevel));
        assertEquals("false", db.getValue(DatabaseHelper.SettingKey.ScanMode));

        // Back in Settings, the reader shows connected.
        backTo(settings, setup);
        assertEquals("TSL 1128 : ", text(settings, R.id.lblReaderType));
        assertEquals("Connected", text(settings, R.id.lblReaderStatus));

        // Disconnect.
        RFIDSetup again = openRFIDSetup(settings);
        Button connect = again.findViewById(R.id.btnConnect);
        TestSupport.waitFor(() -> "ON".equals(connect.getTag()));
        connect.performClick();
        TestSupport.waitFor(() -> !tslCommander().isConnected());
        assertEquals("CONNECT", connect.getText().toString());
    }

    @Test
    public void atidReaderConnectsAndItsTriggerReadsTagsOrBarcodes() {
        RFIDSetup setup = openRFIDSetup(openSettings());
        setup.findViewById(R.id.layoutBlaster).performClick();
        assertEquals("RF Prisma", text(setup, R.id.lblReaderName));
        DatabaseHelper db = new DatabaseHelper(setup);
        assertEquals("5000", db.getValue(DatabaseHelper.SettingKey.RFIDReader));
        // A new reader type starts at its full power: 30 dBm, on a 5 to 30 dBm bar.
        assertEquals("300", db.getValue(DatabaseHelper.SettingKey.PowerLevel));
        assertEquals(250, ((SeekBar) setup.findViewById(R.id.sbPower)).getProgress());

        connect(setup, com.atid.lib.device.DeviceListActivity.class);
        TestSupport.waitFor(() -> setup.findViewById(R.id.layoutBattery).getVisibility() == View.VISIBLE);
        assertEquals(setup.getString(R.string.icon_battery3), text(setup, R.id.lblBattery));

        ATRfidManager.getInstance().pressTrigger();
        TestSupport.waitFor(() -> text(setup, R.id.lblTagID).equals(EPC2));

        // Barcode mode: the reader is switched in the background, then its trigger scans.
        ((ToggleButton) setup.findViewById(R.id.tgBtnScanMode)).performClick();
        TestSupport.waitFor(() -> {
            if (text(setup, R.id.lblTagID).equals(BARCODE))
                return true;
            ATRfidManager.getInstance().pressTrigger();
            return false;
        });
    }

    @Test
    public void zebraReaderConnectsAndItsTriggerReadsTagsOrBarcodes() {
        RFIDSetup setup = openRFIDSetup(openSettings());
        setup.findViewById(R.id.layoutZebra).performClick();
        assertEquals("Zebra RFD8500", text(setup, R.id.lblReaderName));
        assertEquals("5002", new DatabaseHelper(setup).getValue(DatabaseHelper.SettingKey.RFIDReader));

        connect(setup, com.zebra.rfid.api3.DeviceListActivity.class);
        assertTrue(Application.mConnectedReader.isConnected());
        // Battery 80 % is step 3 of 4.
        TestSupport.waitFor(() -> setup.findViewById(R.id.layoutBattery).getVisibility() == View.VISIBLE);
        assertEquals(setup.getString(R.string.icon_battery3), text(setup, R.id.lblBattery));

        Application.mConnectedReader.pressTrigger();
        TestSupport.waitFor(() -> text(setup, R.id.lblTagID).equals(EPC2));

        ((ToggleButton) setup.findViewById(R.id.tgBtnScanMode)).performClick();
        Application.mConnectedReader.pressTrigger();
        TestSupport.waitFor(() -> text(setup, R.id.lblTagID).equals(BARCODE));
    }

    // ---- helpers ----

    static Settings openSettings() {
        return SettingsTest.openSettings(LoginTest.loginToMainMenu());
    }

    /** The stand-in Zebra reader in RFID mode; Bluetooth on, with the reader bonded. */
    static void standInReader() {
        rfidMode();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice reader = adapter.getRemoteDevice(READER_ADDRESS);
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
    }

    /** Puts the stand-in Zebra reader in RFID (not barcode) mode. */
    static void rfidMode() {
        new ZebraReader(Robolectric.buildActivity(Activity.class).get()).ChangeMode(false);
    }

    static RFIDSetup openRFIDSetup(Settings settings) {
        settings.findViewById(R.id.btnRFIDSetup).performClick();
        return TestSupport.next(settings, RFIDSetup.class);
    }

    /**
     * Connect opens the reader type's picker; the bonded reader is chosen there and the picker's
     * answer handed back; waits for the screen to show the reader connected.
     */
    static void connect(Activity screen, Class<? extends Activity> picker) {
        Button button = screen.findViewById(R.id.btnConnect);
        button.performClick();
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(screen).getNextStartedActivityForResult();
        } while (request.intent.getComponent() == null);
        assertEquals(picker.getName(), request.intent.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(picker, request.intent).setup().get();
        ListView devices = (ListView) ((android.view.ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, devices.getAdapter().getCount());
        devices.performItemClick(null, 0, 0);
        assertTrue(list.isFinishing());
        shadowOf(screen).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        TestSupport.waitFor(() -> "ON".equals(button.getTag()));
        assertEquals("DISCONNECT", button.getText().toString());
    }

    /** Back from the screen to the one that started it for a result. */
    static void backTo(Activity caller, Activity screen) {
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(new Intent(caller, screen.getClass()),
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
