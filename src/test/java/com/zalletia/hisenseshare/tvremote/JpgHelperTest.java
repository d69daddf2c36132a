package com.zalletia.hisenseshare.tvremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The TV's picture arrives as numbered packets that JpgHelper puts back together. */
@RunWith(RobolectricTestRunner.class)
public class JpgHelperTest {

    private final List<byte[]> packets = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();
    private final List<Boolean> complete = new ArrayList<>();

    private JpgHelper helper() {
        JpgHelper helper = new JpgHelper();
        helper.setJpgHelperCallback(new JpgHelper.JpgHelperCallback() {
            @Override
            public void sendPacket(byte[] buff, SocketAddress target) {
                packets.add(buff.clone());
            }

            @Override
            public void decodeJpg(int rotation, ByteArrayOutputStream bos, boolean done, String ip) {
                frames.add(bos.toByteArray());
                complete.add(done);
            }
        });
        return helper;
    }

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
        helper.unpack("tv", packets.get(0));
        helper.unpack("tv", packets.get(2));
        helper.unpack("tv", packets.get(3));
        assertEquals(1, frames.size());
        assertFalse(complete.get(0));
    }
}
