/*
 * Splits a JPEG frame into packets of at most 1400 data bytes behind a 44-byte big-endian header,
 * and joins incoming packets back into frames. pack writes each header and chunk into the caller's
 * buffer nal and hands it to sendPacket, using the same buffer for every packet. unpack appends
 * each packet's data to mBos and, when a packet numbered 0 arrives after earlier data, passes the
 * collected bytes to decodeJpg before starting the next frame. A count of out-of-sequence packets
 * in the finished frame decides needShow.
 */
package com.zalletia.escreen.util;

import java.io.ByteArrayOutputStream;

public class JpgHelper {
    private static final int VERSION = 1;

    private int mJpgLenght;
    /**
     * Number of the last packet appended after the first packet of a frame.
     */
    private int mNum;
    /**
     * Rotation from the previous packet, so a frame handed off uses the rotation its own packets
     * carried.
     */
    private int mRotation;

    private ByteArrayOutputStream mBos = new ByteArrayOutputStream();

    private JpgHelperCallback mJpgHelperCallback;

    private boolean mCanDecode = true;

    // Packet layout: version@0, command@4, timeStamp@8, jpgLength@16, jpgNum@20,
    // lastJpgNum@24, id@28, dataLength@36, rotation@40, data@44 (max 1400 bytes)
    public void pack(int command, long ID, long timeStamp, int rotation, byte[] nal, byte[] jpg) {
        // lastJpgNum is the index of the last packet: 3000 bytes give packets 0 and 1 of 1400 plus
        // packet 2 of 200, so count 2; 2800 bytes give two packets and count 1; an empty array
        // sends nothing.
        int count = jpg.length / 1400;
        if (jpg.length % 1400 > 0) {
            count = jpg.length / 1400;
        } else {
            count = jpg.length / 1400 - 1;
        }
        // nal must hold at least 1444 bytes, and since it is overwritten for each packet,
        // sendPacket must use or copy it before returning.
        for (int i = 0; i < jpg.length / 1400; i++) {
            int2ByteArray(nal, 0, VERSION);
            int2ByteArray(nal, 4, command);
            long2ByteArray(nal, 8, timeStamp);
            int2ByteArray(nal, 16, jpg.length);
            int2ByteArray(nal, 20, i);
            int2ByteArray(nal, 24, count);
            long2ByteArray(nal, 28, ID);
            int2ByteArray(nal, 36, 1400);
            int2ByteArray(nal, 40, rotation);

            System.arraycopy(jpg, i * 1400, nal, 44, 1400);
            if (mJpgHelperCallback != null) {
                mJpgHelperCallback.sendPacket(nal);
            }
        }
        if (jpg.length % 1400 > 0) {
            int i = jpg.length / 1400;
            int2ByteArray(nal, 0, VERSION);
            int2ByteArray(nal, 4, command);
            long2ByteArray(nal, 8, timeStamp);
            int2ByteArray(nal, 16, jpg.length);
            int2ByteArray(nal, 20, i);
            int2ByteArray(nal, 24, count);
            long2ByteArray(nal, 28, ID);
            // The last packet carries only the remainder; the bytes of nal past that data keep
            // their old contents, and receivers read only dataLength bytes.
            int2ByteArray(nal, 36, jpg.length % 1400);
            int2ByteArray(nal, 40, rotation);

            System.arraycopy(jpg, i * 1400, nal, 44, jpg.length % 1400);
            if (mJpgHelperCallback != null) {
                mJpgHelperCallback.sendPacket(nal);
            }
        }
    }

    public void unpack(String path, byte[] nal) {
        // Packets shorter than the header are dropped.
        if (nal == null || nal.length < 44) {
            return;
        }
        int versionOfDoc = byteArray2Int(nal, 0);
        int command = byteArray2Int(nal, 4);
        long timeStamp = byteArray2long(nal, 8);
        int jpgLen = byteArray2Int(nal, 16);
        int jpgNum = byteArray2Int(nal, 20);
        int lastNum = byteArray2Int(nal, 24);
        long id = byteArray2long(nal, 28);
        int dataLenght = byteArray2Int(nal, 36);
        int rotation = byteArray2Int(nal, 40);
        // A data length outside 0..1400 or running past the end of the packet drops the packet
        // before any state changes.
        if (dataLenght < 0 || dataLenght > 1400 || dataLenght > nal.length - 44) {
            return;
        }
        if (versionOfDoc == VERSION) {
            // First packet of the first frame, when nothing is buffered yet.
            if (jpgNum == 0 && mBos.size() == 0) {
                mBos.write(nal, 44, dataLenght);
            } else if (jpgNum > 0 && jpgNum == mNum + 1) {
                mNum = jpgNum;
                mBos.write(nal, 44, dataLenght);
            } else if (jpgNum == 0) {
                mNum = jpgNum;
                byte[] nals = mBos.toByteArray();
                // needShow holds when fewer than 3 packets in the finished frame arrived out of
                // sequence.
                boolean needShow = counter < 3 && mJpgHelperCallback != null;
                mJpgHelperCallback.decodeJpg(mRotation, nals, needShow, path);
                mCanDecode = true;
                counter = 0;
                mBos.reset();
                mBos.write(nal, 44, dataLenght);
            } else {
                counter++;
                mNum = jpgNum;
                mBos.write(nal, 44, dataLenght);
                mCanDecode = false;
            }
            // Stored after any handoff, so decodeJpg above still received the finished frame's
            // rotation.
            mJpgLenght = jpgLen;
            mRotation = rotation;
        }
    }

    /**
     * 将int转为高字节在前，低字节在后的byte数组
     */
    public static void int2ByteArray(byte[] b, int offset, int n) {
        // Big-endian: 1400 becomes the bytes 00 00 05 78.
        b[offset] = (byte) (n >> 24 & 0xff);
        b[offset + 1] = (byte) (n >> 16 & 0xff);
        b[offset + 2] = (byte) (n >> 8 & 0xff);
        b[offset + 3] = (byte) (n & 0xff);
    }

    /**
     * byte数组中取int数值，本方法适用于(高位在前，低位在后)的顺序，和int2ByteArray（）配套使用
     */
    public static int byteArray2Int(byte[] b, int offset) {
        int value = 0;
        // Masks keep the sign of the lower bytes from spreading into the higher bits, and
        // (b[offset + 1] << 24) >>> 8 places the second byte in bits 16 to 23 with zeros above it;
        // 00 00 05 78 gives 1400.
        value = (((b[offset + 3] & 0xff) | ((b[offset + 2] << 8) & 0xff00) // | 表示按位或
        | ((b[offset + 1] << 24) >>> 8)) | (b[offset] << 24));
        return value;
    }

    public static void long2ByteArray(byte[] b, int offset, long l) {
        b[offset + 0] = (byte) ((l >> 56) & 0xFF);
        b[offset + 1] = (byte) ((l >> 48) & 0xFF);
        b[offset + 2] = (byte) ((l >> 40) & 0xFF);
        b[offset + 3] = (byte) ((l >> 32) & 0xFF);
        b[offset + 4] = (byte) ((l >> 24) & 0xFF);
        b[offset + 5] = (byte) ((l >> 16) & 0xFF);
        b[offset + 6] = (byte) ((l >> 8) & 0xFF);
        b[offset + 7] = (byte) ((l >> 0) & 0xFF);
    }

    public static long byteArray2long(byte[] b, int offset) {
        long l = 0;
        for (int i = offset; i < offset + 8; i++) {
            l <<= 8;
            // After the shift the low 8 bits are zero, so the XOR sets them to the masked byte
            // just as OR would.
            l ^= (long) b[i] & 0xFF;
        }
        return l;
    }

    public JpgHelperCallback getJpgHelperCallback() {
        return mJpgHelperCallback;
    }

    public void setJpgHelperCallback(JpgHelperCallback mJpgHelperCallback) {
        this.mJpgHelperCallback = mJpgHelperCallback;
    }

    /**
     * Out-of-sequence packets since the last frame handoff, reset to 0 there.
     */
    private int counter;

    public interface JpgHelperCallback {
        void decodeJpg(int rotation, byte[] nals, boolean needShow, String path);

        void sendPacket(byte[] b);
    }
}
