/*
 * Checks both JpgHelper classes by packing frames with the helper's own pack and feeding the
 * emitted packets back into unpack. The callbacks record packets, rebuilt frames and each frame's
 * done flag in the lists below, and the assertions read only those lists. The cases are a whole
 * frame, a lost packet, short frames handed on when the next one starts, and the screen-side
 * helper's one-packet images.
 */
package com.zalletia.hisenseshare.tvremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The TV's picture arrives as numbered packets that JpgHelper puts back together. */
@RunWith(RobolectricTestRunner.class)
public class JpgHelperTest {

    /**
     * JUnit creates a new instance per test, so these lists start empty each time.
     */
    private final List<byte[]> packets = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();
    private final List<Boolean> complete = new ArrayList<>();

    private JpgHelper helper() {
        JpgHelper helper = new JpgHelper();
        helper.setJpgHelperCallback(new JpgHelper.JpgHelperCallback() {
            @Override
            public void sendPacket(byte[] buff, SocketAddress target) {
                // Cloned so a stored packet keeps its bytes even if the helper reuses the array
                // for the next packet.
                packets.add(buff.clone());
            }

            @Override
            public void decodeJpg(int rotation, ByteArrayOutputStream bos, boolean done, String ip) {
                // toByteArray copies the stream's contents at this moment, so later writes can't
                // alter a recorded frame.
                frames.add(bos.toByteArray());
                complete.add(done);
            }
        });
        return helper;
    }

    /**
     * Byte i is i*7 cut to 8 bits, e.g. i=37 gives 259, stored as 3. The pattern repeats every 256
     * bytes, so a packet placed at a wrong offset that is not a multiple of 256 fails the
     * comparison.
     */
    private static byte[] frame(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    @Test
    public void packedFrameIsRebuiltWhole() {
        JpgHelper helper = helper();
        byte[] data = frame(3000);
        helper.pack(1L, 1L, 0, new byte[1444], data, null);
        // With these arguments a 3000-byte frame becomes three packets.
        assertEquals(3, packets.size());
        for (byte[] p : packets) {
            helper.unpack("tv", p);
        }
        assertEquals(1, frames.size());
        assertArrayEquals(data, frames.get(0));
        assertTrue(complete.get(0));
    }

    @Test
    public void lostPacketMarksFrameIncomplete() {
        JpgHelper helper = helper();
        helper.pack(1L, 1L, 0, new byte[1444], frame(5000), null);
        // Packet 1 is skipped, and the 5000-byte frame must yield at least four packets. The frame
        // is still handed on once, with done false.
        helper.unpack("tv", packets.get(0));
        helper.unpack("tv", packets.get(2));
        helper.unpack("tv", packets.get(3));
        assertEquals(1, frames.size());
        assertFalse(complete.get(0));
    }

    /** A frame of one or two packets is handed on whole, and complete, when the next frame starts. */
    @Test
    public void shortFramesAreRebuiltWhole() {
        JpgHelper helper = helper();
        for (int size : new int[] {1000, 2000, 3000}) {
            helper.pack(1L, 1L, 0, new byte[1444], frame(size), null);
        }
        for (byte[] p : packets) {
            helper.unpack("tv", p);
        }
        // All three frames are packed before any unpacking. Only the first two are compared byte
        // for byte, but all three must be marked complete.
        assertEquals(3, frames.size());
        assertArrayEquals(frame(1000), frames.get(0));
        assertArrayEquals(frame(2000), frames.get(1));
        assertEquals(Arrays.asList(true, true, true), complete);
    }

    /** The screen side's helper: images of one packet each are handed on one by one. */
    @Test
    public void screenImagesOfOnePacketAreHandedOn() {
        final List<byte[]> sent = new ArrayList<>();
        com.zalletia.escreen.util.JpgHelper helper = new com.zalletia.escreen.util.JpgHelper();
        helper.setJpgHelperCallback(new com.zalletia.escreen.util.JpgHelper.JpgHelperCallback() {
            @Override
            public void decodeJpg(int rotation, byte[] nals, boolean needShow, String path) {
                frames.add(nals);
            }

            @Override
            public void sendPacket(byte[] b) {
                sent.add(b.clone());
            }
        });
        for (int size : new int[] {1000, 900, 800}) {
            helper.pack(0, 1L, 1L, 0, new byte[1444], frame(size));
        }
        for (byte[] p : sent) {
            helper.unpack("tv", p);
        }
        // Of the three images packed, only the 1000- and 900-byte ones are expected at decodeJpg;
        // the last, with nothing after it, is not.
        assertEquals(2, frames.size());
        assertArrayEquals(frame(1000), frames.get(0));
        assertArrayEquals(frame(900), frames.get(1));
    }
}
