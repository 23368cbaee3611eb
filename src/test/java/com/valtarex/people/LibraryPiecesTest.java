/*
 * Each test builds one library object directly and checks it against fixed inputs, with no screen
 * involved. The status model test connects an AsciiCommander through Robolectric's Bluetooth
 * adapter, hands it and a main-looper Handler to the model, and compares the sequence of message
 * codes the model posts. The remaining checks are pure calls with expected return values.
 */
package com.valtarex.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.valtarex.contextmenu.HesitateInterpolator;
import com.valtarex.material.Colors;
import com.valtarex.material.RegexpValidator;
import com.valtarex.models.DeviceStatusModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/** Library pieces no screen calls: the handheld reader's status model, the text validator, the
 * colour test and the menu's interpolator. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    /**
     * Short aliases for the message codes the model posts to its handler, so the expected
     * sequences below fit on one line.
     */
    static final int BATTERY = DeviceStatusModel.BATTERY_VALUE_CHANGED_NOTIFICATION;
    static final int VERSION = DeviceStatusModel.VERSION_STATUS_CHANGED_NOTIFICATION;
    static final int DATE = DeviceStatusModel.DATE_STATUS_CHANGED_NOTIFICATION;
    static final int COMPLETE = DeviceStatusModel.STATUS_UPDATE_COMPLETE_NOTIFICATION;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, as in LoginScreenTest, so every test starts from the helper's
        // reset state.
        TestSupport.reset();
    }

    @Test
    public void deviceStatusModelReportsVersionDateAndBatteryAndUpdatesTheBatteryPeriodically() {
        AsciiCommander commander = new AsciiCommander(RuntimeEnvironment.getApplication());
        // The connection completes asynchronously, so the test waits for isConnected before the
        // model is given the commander.
        commander.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        TestSupport.waitFor(commander::isConnected);
        // Synchronized because the handler adds to this list while the waits and assertions read
        // it.
        final List<Integer> messages = Collections.synchronizedList(new ArrayList<Integer>());
        DeviceStatusModel model = new DeviceStatusModel();
        model.setCommander(commander);
        // Records only msg.what in arrival order, so the assertEquals calls check both which codes
        // arrive and their order.
        model.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });
        model.start();

        model.updateStatus();
        // Waiting for COMPLETE is enough because it comes last; the three value messages are
        // already in the list by then.
        TestSupport.waitFor(() -> messages.contains(COMPLETE));
        assertEquals(Arrays.asList(VERSION, DATE, BATTERY, COMPLETE), messages);
        assertTrue(model.getVersionStatus().isSuccessful());
        assertTrue(model.getDateTimeStatus().isSuccessful());
        assertEquals(80, model.getBatteryLevel());
        assertEquals(R.string.icon_battery4, model.getBatteryImageId());

        // periodic battery updates: at least every 10 s, the first one at once
        messages.clear();
        // Asking for a 2-second period reads back 10, so the getter returns the clamped value
        // rather than the requested one.
        model.setBatteryStatusUpdatePeriod(2);
        assertEquals(10, model.getBatteryStatusUpdatePeriod());
        TestSupport.waitFor(() -> messages.contains(COMPLETE));
        assertEquals(Arrays.asList(BATTERY, COMPLETE), messages);

        // with the reader gone every value is reported as unknown
        commander.disconnect();
        // Cleared after the disconnect, so only the messages from the next update are compared.
        messages.clear();
        model.updateStatus();
        TestSupport.waitFor(() -> messages.contains(COMPLETE));
        assertEquals(Arrays.asList(VERSION, DATE, BATTERY, COMPLETE), messages);
        assertEquals(R.string.icon_battery0, model.getBatteryImageId());
        // An unknown level is reported as -1 and shown with the icon_battery0 image.
        assertEquals(-1, model.getBatteryStatus().getBatteryLevel());
        model.stop();
    }

    @Test
    public void validatorColoursAndInterpolator() {
        // With "\\d+", the empty string fails because + needs at least one digit.
        RegexpValidator digits = new RegexpValidator("Digits only", "\\d+");
        assertTrue(digits.isValid("2024", false));
        assertFalse(digits.isValid("20a4", false));     // the whole text must match
        assertFalse(digits.isValid("", true));
        assertEquals("Digits only", digits.getErrorMessage());
        // The constructor also takes a compiled Pattern; "AB-123" fits two capitals, a dash, and
        // three digits.
        assertTrue(new RegexpValidator("Code", Pattern.compile("[A-Z]{2}-\\d{3}")).isValid("AB-123", false));

        assertTrue(Colors.isLight(Color.WHITE));
        assertTrue(Colors.isLight(Color.YELLOW));
        assertFalse(Colors.isLight(Color.BLUE));
        assertFalse(Colors.isLight(Color.BLACK));

        HesitateInterpolator hesitate = new HesitateInterpolator();
        // The endpoints map to 0 and 1, and the midpoint maps to itself. At a quarter of the time
        // the value is already 0.4375, ahead of the linear 0.25.
        assertEquals(0f, hesitate.getInterpolation(0f), 1e-6);
        assertEquals(0.4375f, hesitate.getInterpolation(0.25f), 1e-6);
        assertEquals(0.5f, hesitate.getInterpolation(0.5f), 1e-6);
        assertEquals(1f, hesitate.getInterpolation(1f), 1e-6);
    }
}
