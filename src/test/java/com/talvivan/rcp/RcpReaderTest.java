package com.talvivan.rcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talvivan.audio.audioReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The reader packet library (com.talvivan): encoding and checking packets, parsing reader bytes,
 * and decoding packets sent as audio. */
@RunWith(RobolectricTestRunner.class)
public class RcpReaderTest {

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /** The iRcpEvent callbacks received, as "name payload" (payload bytes as unsigned hex). */
    static iRcpEvent recorder(final List<String> events) {
        return (iRcpEvent) Proxy.newProxyInstance(iRcpEvent.class.getClassLoader(), new Class<?>[] {iRcpEvent.class},
                (proxy, method, args) -> {
                    StringBuilder sb = new StringBuilder(method.getName());
                    for (int v : (int[]) args[0]) {
                        sb.append(String.format(" %02X", v & 0xFF));
                    }
                    if (args.length > 1) {
                        sb.append(" rssi=").append(args[1]);
                    }
                    events.add(sb.toString());
                    return null;
                });
    }

    static byte[] packet(int type, int code, int... payload) throws RcpException {
        byte[] p = new byte[payload.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = (byte) payload[i];
        }
        RcpPacket packet = RcpPacket.getInstance();
        packet.startEncodePacket((byte) type, (byte) code, p.length, true);
        System.arraycopy(p, 0, packet.packet, RcpPacket.PAYLOAD_INDEX, p.length);
        packet.endEncodePacket();
        return Arrays.copyOf(packet.packet, packet.packet_len);
    }

    /** Loads a received frame into the shared packet and checks it, as the reader code does. */
    static RcpPacket check(byte[] frame) throws RcpException {
        RcpPacket packet = RcpPacket.getInstance();
        packet.checkPacketSize(RcpLib.convertByteArrayToInt(frame, 3, 2), true);
        System.arraycopy(frame, 0, packet.packet, 0, Math.min(frame.length, packet.packet_len));
        packet.checkValidPacket();
        return packet;
    }

    static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }

    @Test
    public void encodesACommandPacketAndChecksReceivedOnes() throws Exception {
        // start reading tags: type 0 (command), code 0x22, payload 02 00; CRC-16 CCITT over type..end mark
        assertArrayEquals(new byte[] {(byte) 0xBB, 0x00, 0x22, 0x00, 0x02, 0x02, 0x00, 0x7E, 0x53, (byte) 0xD7},
                packet(0, 0x22, 0x02, 0x00));

        // a reader-info response to command 0x03 is accepted for 0x03 only
        RcpPacket info = check(packet(1, 0x03, 'P', 'R', '9'));
        info.checkExpectedResponse((byte) 0x03);
        try {
            info.checkExpectedResponse((byte) 0x06);
            fail("a response to another command was accepted");
        } catch (RcpException e) {
            assertEquals(7, e.getCode());
        }
        // a failure response carries the reader's error code
        try {
            check(packet(1, 0xFF, 0x09)).checkExpectedResponse((byte) 0x29);
            fail("a failure response was accepted");
        } catch (RcpException e) {
            assertEquals(9, e.getCode());
        }
        // a notification is not a response; a tag notification is what a multiple read expects
        RcpPacket tag = check(packet(2, 0x22, 0x30, 0x00, 0xE2, 0x00));
        tag.checkExpectedNotification((byte) 0x22);
        try {
            tag.checkExpectedResponse((byte) 0x22);
            fail("a notification was taken as a response");
        } catch (RcpException e) {
            assertEquals(5, e.getCode());
        }
        // a region response must hold one byte
        try {
            check(packet(1, 0x06, 0x11, 0x22));
            fail("a malformed region response passed");
        } catch (RcpException e) {
            assertEquals(3, e.getCode());
        }
    }

    @Test
    public void crcErrorsAreReportedAndSuchPacketsDropped() throws Exception {
        byte[] bad = packet(1, 0x03, 'P', 'R', '9');
        bad[6] ^= 0x01;
        try {
            check(bad);
            fail("a packet with a wrong CRC passed");
        } catch (RcpException e) {
            assertEquals(4, e.getCode());
        }

        List<String> events = new ArrayList<String>();
        RcpResponse response = new RcpResponse(RcpResponse.targetType.PR9200);
        response.setRcpEvent(recorder(events));
        response.getOnBytesAvailableListener().onBytesAvailable(concat(bad, packet(1, 0x06, 0x11)));
        assertEquals(Collections.singletonList("onRegionReceived 11"), events);
    }

    @Test
    public void parsesReaderBytesSplitAcrossCallsIntoEvents() throws Exception {
        byte[] stream = concat(new byte[] {0x00, 0x7E},                 // noise before a packet
                packet(2, 0x22, 0x30, 0x00, 0xE2, 0x00, 0x12, 0x34),    // tag
                packet(1, 0x03, 'P', 'R', '9'),                          // reader info
                packet(1, 0x06, 0x11),                                   // region
                packet(1, 0xB3, 0x00, 0xC8),                             // tx power
                packet(1, 0x29, 0xAB, 0xCD),                             // tag memory
                packet(2, 0x23, 0x30, 0x00, 100, 100, 0, 0),             // tag with RSSI I/Q and attenuation I/Q
                packet(1, 0xFF, 0x09));                                  // failure
        List<String> events = new ArrayList<String>();
        RcpResponse response = new RcpResponse(RcpResponse.targetType.PR9200);
        response.setRcpEvent(recorder(events));
        int at = 0;
        for (int size = 1; at < stream.length; size = size % 7 + 1) {
            int n = Math.min(size, stream.length - at);
            response.getOnBytesAvailableListener().onBytesAvailable(Arrays.copyOfRange(stream, at, at + n));
            at += n;
        }
        assertEquals(Arrays.asList(
                "onTagReceived 30 00 E2 00 12 34",
                "onReaderInfoReceived 50 52 39",
                "onRegionReceived 11",
                "onTxPowerLevelReceived 00 C8",
                "onTagMemoryReceived AB CD",
                "onTagWithRssiReceived 30 00 rssi=-19",
                "onFailureReceived 09"), events);

        // a PR9000 reader reports its channel under the code a PR9200 uses for the beep state
        events.clear();
        RcpResponse pr9000 = new RcpResponse(RcpResponse.targetType.PR9000);
        pr9000.setRcpEvent(recorder(events));
        byte[] channel = packet(1, 0xAA, 0x05, 0x00);
        pr9000.getOnBytesAvailableListener().onBytesAvailable(Arrays.copyOf(channel, 4));
        pr9000.getOnBytesAvailableListener().onBytesAvailable(Arrays.copyOfRange(channel, 4, channel.length));
        response.getOnBytesAvailableListener().onBytesAvailable(channel);
        assertEquals(Arrays.asList("onChannelReceived 05 00", "onBeepStateReceived 05 00"), events);
    }

    /** Audio samples carrying the bytes as the receiver decodes them: every packet after a preamble
     * of short runs and one long run, then each byte's bits least significant first, a 1 bit as
     * two runs of 10 samples and a 0 bit as one run of 20, the level changing after every run. */
    static short[] audio(byte[]... packets) {
        List<Integer> runs = new ArrayList<Integer>();
        for (byte[] p : packets) {
            for (int i = 0; i < 24; i++) {
                runs.add(10);
            }
            runs.add(20);
            for (byte b : p) {
                for (int bit = 0; bit < 8; bit++) {
                    if ((b >> bit & 1) == 1) {
                        runs.add(10);
                        runs.add(10);
                    } else {
                        runs.add(20);
                    }
                }
            }
            runs.add(10);   // ends the last bit's run
            runs.add(100);  // a gap longer than any run of a packet
        }
        int total = 200;
        for (int r : runs) {
            total += r;
        }
        short[] samples = new short[total + 200];
        int at = 200;   // silence first
        short level = 8000;
        for (int r : runs) {
            Arrays.fill(samples, at, at + r, level);
            at += r;
            level = (short) -level;
        }
        return samples;
    }

    @Test
    public void audioReceiverDecodesPacketsFromTheMicrophone() throws Exception {
        final short[] samples = audio(packet(1, 0x03, 'P', 'R', '9'), packet(2, 0x22, 0x30, 0x00, 0xE2, 0x00));
        final int[] fed = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                synchronized (fed) {
                    int n = Math.min(Math.min(sizeInShorts, 512), samples.length - fed[0]);
                    if (n == 0) {
                        try {
                            Thread.sleep(5);   // no more sound: the microphone hears silence
                        } catch (InterruptedException e) {
                            return 0;
                        }
                        n = Math.min(sizeInShorts, 512);
                        Arrays.fill(audioData, offsetInShorts, offsetInShorts + n, (short) 0);
                        return n;
                    }
                    System.arraycopy(samples, fed[0], audioData, offsetInShorts, n);
                    fed[0] += n;
                    return n;
                }
            }
        });
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        RcpResponse response = new RcpResponse(RcpResponse.targetType.PR9200);
        response.setRcpEvent(recorder(events));
        audioReceiver receiver = new audioReceiver();
        receiver.registerBytesAvailableListener(response.getOnBytesAvailableListener());
        receiver.start();
        try {
            long end = System.currentTimeMillis() + 10000;
            while (events.size() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        } finally {
            receiver.stop();
        }
        assertEquals(Arrays.asList("onReaderInfoReceived 50 52 39", "onTagReceived 30 00 E2 00"), events);
    }
}
