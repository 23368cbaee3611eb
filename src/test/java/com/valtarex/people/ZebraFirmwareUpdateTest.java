/*
 * Checks the radio firmware update of an RFIDReader that is connected in setUp. A valid image file
 * takes the update status from 0 to 100 percent. A null, empty or nonexistent path throws
 * InvalidUsageException and leaves the status at 0. Once the reader is disconnected, both reading
 * the status and starting an update throw InvalidUsageException.
 */
package com.valtarex.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.RadioFirmwareUpdate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The radio firmware update of a handheld reader (com.zebra.rfid.api3.RadioFirmwareUpdate). */
@RunWith(RobolectricTestRunner.class)
public class ZebraFirmwareUpdateTest {

    RFIDReader reader;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        reader = new RFIDReader("00:11:22:33:44:55");
        reader.connect();
    }

    @Test
    public void updatesTheRadioFirmwareAndReportsItsStatus() throws Exception {
        RadioFirmwareUpdate firmware = reader.getRadioFirmwareUpdate();
        assertEquals(0, firmware.getUpdateStatus().getPercentage());

        // A three-byte temporary file. The test checks only the percentage reported, not the
        // content.
        File image = File.createTempFile("radio", ".bin");
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        firmware.update(image.getPath());

        assertEquals(100, firmware.getUpdateStatus().getPercentage());
    }

    @Test
    public void rejectsMissingUpdateInformationAndADisconnectedReader() throws Exception {
        RadioFirmwareUpdate firmware = reader.getRadioFirmwareUpdate();
        // Each of the three paths has to throw. Any that is accepted fails the test with that path
        // named.
        for (String info : new String[] {null, "", new File("no-such-radio.bin").getAbsolutePath()}) {
            try {
                firmware.update(info);
                fail("update(" + info + ") was accepted");
            } catch (InvalidUsageException expected) {
            }
        }
        assertEquals(0, firmware.getUpdateStatus().getPercentage());

        // Status and update are both checked after disconnect, each in its own try block.
        reader.disconnect();
        try {
            firmware.getUpdateStatus();
            fail("the status of a disconnected reader was read");
        } catch (InvalidUsageException expected) {
        }
        try {
            firmware.update("radio.bin");
            fail("a disconnected reader was updated");
        } catch (InvalidUsageException expected) {
        }
    }
}
