package com.valtarex.people;

import static com.valtarex.people.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.dialogs.MenuDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The reader quick-settings popup of the scan screens: scan mode and power of the connected reader. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Before
    public void setUp() throws Exception {
        RFIDSetupTest.standInReader();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        readerField("tag " + RFIDSetupTest.EPC1, "barcode " + RFIDSetupTest.BARCODE);
    }

    @After
    public void tearDown() {
        System.clearProperty("reader.tags.file");
        // Leave the stand-in reader in RFID mode, as the next test expects to find it.
        RFIDSetupTest.rfidMode();
    }

    @Test
    public void scanScreenPopupSetsScanModeAndPowerOfTheConnectedReader() {
        // The attendance register opens with the reader setup: the Zebra reader is chosen and
        // connected there (full power, RFID mode), and Save goes on to the register.
        MainMenu menu = LoginTest.loginToMainMenu();
        menu.findViewById(R.id.btnAttendanceRegister).performClick();
        RFIDSetup setup = TestSupport.next(menu, RFIDSetup.class);
        setup.findViewById(R.id.layoutZebra).performClick();
        RFIDSetupTest.connect(setup, com.zebra.rfid.api3.DeviceListActivity.class);
        setup.findViewById(R.id.btnSave).performClick();
        assertTrue(setup.isFinishing());
        AttendanceRegister screen = TestSupport.next(setup, AttendanceRegister.class);
        assertEquals(View.GONE, screen.findViewById(R.id.layoutBarcode).getVisibility());

        screen.findViewById(R.id.btnOptions).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof MenuDialog);
        assertTrue(popup.isShowing());
        // The reader's battery (80 %) and the stored power, 30 dBm.
        TestSupport.waitFor(() -> popup.findViewById(R.id.layoutBattery).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.icon_battery3), text(popup, R.id.lblBattery));
        assertEquals("30 dBm", text(popup, R.id.lblPowerLevel));

        ((SeekBar) popup.findViewById(R.id.sbPower)).setProgress(200);
        assertEquals("20 dBm", text(popup, R.id.lblPowerLevel));
        // Barcode mode has no power setting.
        popup.findViewById(R.id.tgBtnScanMode).performClick();
        assertEquals(View.GONE, popup.findViewById(R.id.layoutPowerLevel).getVisibility());

        popup.findViewById(R.id.btnSet).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(popup.isShowing());
        DatabaseHelper db = new DatabaseHelper(screen);
        assertEquals("false", db.getValue(DatabaseHelper.SettingKey.ScanMode));
        assertEquals("200", db.getValue(DatabaseHelper.SettingKey.PowerLevel));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutBarcode).getVisibility());

        // The reader's trigger now scans barcodes: the second scan of the same one is refused.
        Application.mConnectedReader.pressTrigger();
        TestSupport.waitFor(() -> text(screen, R.id.lblScannedValue).equals("1"));
        Application.mConnectedReader.pressTrigger();
        TestSupport.waitFor(() -> "This barcode has already been scanned before".equals(lastToast()));

        // Cancel leaves the settings as they are.
        screen.findViewById(R.id.btnOptions).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        assertEquals("20 dBm", text(second, R.id.lblPowerLevel));
        ((SeekBar) second.findViewById(R.id.sbPower)).setProgress(100);
        second.findViewById(R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(second.isShowing());
        assertEquals("200", db.getValue(DatabaseHelper.SettingKey.PowerLevel));
    }
}
