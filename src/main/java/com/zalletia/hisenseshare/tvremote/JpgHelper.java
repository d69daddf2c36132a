/*
 * Splits an encoded image into numbered packets and, on the receiving side, puts the packets of a
 * frame back together. pack writes a 44-byte big-endian header and up to 1400 payload bytes into
 * the caller's buffer for each piece, and hands it to the callback's sendPacket. unpack parses
 * that same header and appends payloads to a buffer until it judges a frame finished, then hands
 * the buffer to decodeJpg. The static conversion helpers define the byte order both sides share.
 * unpack keeps reassembly state between calls.
 */
package com.zalletia.hisenseshare.tvremote;

import java.io.ByteArrayOutputStream;
import java.net.SocketAddress;

public class JpgHelper {


    private JpgHelperCallback mJpgHelperCallback;


    private static final int VERSION = 1;
    /**
     * Static, so all instances append to and reset the same stream; 500 KB is only its starting
     * capacity and it grows past that.
     */
    private static final ByteArrayOutputStream mBos = new ByteArrayOutputStream(500 * 1024);
    /**
     * Cleared when a packet skips ahead of the expected index, which marks the buffered frame as
     * having a gap; set again after each flush.
     */
    private boolean mCanDecode = true;
    /**
     * Index of the last packet appended in order for the current frame; it stays 0 until the
     * second packet and returns to 0 after a frame ends on its last packet.
     */
    private int mNum;
    private int mRotation;
    private int mJpgLenght;

    public void pack(long currentTimeNS, long id, int rotation, byte[] writebuff, byte[] data, SocketAddress target) {

        // writebuff must hold at least 1444 bytes (44 header plus 1400 payload) and is reused for
        // every packet, so sendPacket must send or copy it before returning. The whole buffer is
        // passed each time, and the payload-size field tells the receiver how many bytes after the
        // header are valid.
        int sendBuffSize = 1400;
        // Example: 3000 bytes give packnum 2 full packets, m 1 for the 200-byte remainder, and
        // maxid 2; 2800 bytes give packnum 2, m 0 and maxid 1. Empty data sends no packet.
        int packnum = data.length / sendBuffSize;
        int m = 0;
        if (data.length % sendBuffSize > 0) {
            m = 1;
        }
        int maxid = packnum - 1 + m;
        for (int i = 0; i < packnum; i++) {
            int position = 0;

            int2ByteArray(writebuff, position, VERSION);
            position += 4;//4
            // Stream field, always written as 1.
            int2ByteArray(writebuff, position, 1);
            position += 4;//8
            long2ByteArray(writebuff, position, id);
            position += 8;//16
            int2ByteArray(writebuff, position, data.length);
            position += 4;//20
            int2ByteArray(writebuff, position, i);
            position += 4;//24
            int2ByteArray(writebuff, position, maxid);//帧最大id
            position += 4;//28
            long2ByteArray(writebuff, position, currentTimeNS);
            position += 8;//36
            int2ByteArray(writebuff, position, sendBuffSize);//分包大小
            position += 4;//40
            int2ByteArray(writebuff, position, rotation);//旋转角度
            position += 4;//44
            System.arraycopy(data, i * sendBuffSize, writebuff, position, sendBuffSize);
            if (mJpgHelperCallback != null) {
                mJpgHelperCallback.sendPacket(writebuff, target);
            }
        }
        if (m > 0) {
            int leftSize = data.length % sendBuffSize;
            int position = 0;
            int2ByteArray(writebuff, position, VERSION);
            position += 4;//4
            int2ByteArray(writebuff, position, 1);
            position += 4;
            long2ByteArray(writebuff, position, id);
            position += 8;//16
            int2ByteArray(writebuff, position, data.length);
            position += 4;//20
            // The remainder packet takes index packnum, which equals maxid.
            int2ByteArray(writebuff, position, packnum);//分包编号
            position += 4;//24
            int2ByteArray(writebuff, position, maxid);//帧最大id
            position += 4;//28
            long2ByteArray(writebuff, position, currentTimeNS);
            position += 8;//36
            int2ByteArray(writebuff, position, leftSize);//分包大小
            position += 4;//40
            int2ByteArray(writebuff, position, rotation);//旋转角度
            position += 4;//44
            System.arraycopy(data, packnum * sendBuffSize, writebuff, position, leftSize);
            if (mJpgHelperCallback != null) {
                mJpgHelperCallback.sendPacket(writebuff, target);
            }
        }

    }

    public void unpack(String ip, byte[] readBuff) {

        // Expects the layout written by pack; ip is only passed through to decodeJpg.
        if (readBuff == null || readBuff.length < 44) {
            return;
        }
        int position = 0;
        int version = byteArray2Int(readBuff, position);//version
        position += 4;
        int stream = byteArray2Int(readBuff, position);//streamId
        position += 4;
        long id = byteArray2long(readBuff, position);
        position += 8;
        int totalSize = byteArray2Int(readBuff, position);
        position += 4;
        int offset = byteArray2Int(readBuff, position);
        position += 4;
        int max = byteArray2Int(readBuff, position);
        position += 4;
        long timeStamp = byteArray2long(readBuff, position);
        position += 8;
        int size = byteArray2Int(readBuff, position);
        position += 4;
        int rotation = byteArray2Int(readBuff, position);
        position += 4;
        // Rejects a payload size that would read past the received bytes, so the writes below stay
        // inside readBuff.
        if (size < 0 || size > readBuff.length - 44) {
            return;
        }
        if (version == 1) {
            // Ends a frame on its last index, whether or not earlier packets were missed. Example
            // with 3000 bytes (max 2): offset 0 starts the buffer, offset 1 sets mNum to 1, and
            // offset 2 matches here and flushes 3000 bytes as complete. The mNum > 0 test keeps
            // frames of one or two packets out of this branch.
            if (mNum > 0 && mNum < max && max == offset) {//只丢了结束的帧
                mNum = 0;
                mBos.write(readBuff, 44, size);
                int curr = mBos.size();
                boolean complete = false;
                if (mCanDecode) {
                    complete = totalSize == curr;
                }
                if (mJpgHelperCallback != null) {
                    // decodeJpg receives the stream itself, which is reset right after it returns,
                    // so the callback must read or copy the bytes first.
                    mJpgHelperCallback.decodeJpg(mRotation, mBos, complete, ip);
                }
                mCanDecode = true;
                mBos.reset();
            } else {
                // First packet of a frame, taken only when nothing is buffered.
                if (offset == 0 && mBos.size() == 0) {
                    mBos.write(readBuff, 44, size);
                } else if (offset > 0 && (offset == (mNum + 1))) {
                    mNum = offset;
                    mBos.write(readBuff, 44, size);
                } else {
                    // A new frame started while the previous one is still buffered, as a frame of
                    // one or two packets always is. The previous frame is flushed with its own
                    // length and rotation, which is why those are stored only at the end. It counts
                    // as complete only if no gap was seen and its byte count equals its length.
                    if (offset == 0) {
                        mNum = offset;
                        int curr = mBos.size();
                        boolean complete = false;
                        if (mCanDecode) {
                            if (mJpgLenght == curr) {
                                complete = true;
                            }
                        }
                        if (mJpgHelperCallback != null) {
                            mJpgHelperCallback.decodeJpg(mRotation, mBos, complete, ip);
                        }
                        mCanDecode = true;
                        mBos.reset();
                        mBos.write(readBuff, 44, size);
                    } else {
                        // A skipped index: this payload is dropped, mNum jumps ahead so later
                        // packets can follow on, and the frame can no longer count as complete.
                        mNum = offset;
                        mCanDecode = false;
                    }
                }
            }
            mJpgLenght = totalSize;
            mRotation = rotation;
        }
    }

    //byte 与 int 的相互转换
    public static void int2ByteArray(byte[] buffer, int position, int x) {
        // Writes x big-endian into four bytes from position; for example, 1500 becomes 00 00 05
        // DC.
        int index = 0;
        buffer[position + index++] = (byte) ((x >> 24) & 0xFF);
        buffer[position + index++] = (byte) ((x >> 16) & 0xFF);
        buffer[position + index++] = (byte) ((x >> 8) & 0xFF);
        buffer[position + index++] = (byte) (x & 0xFF);
    }

    public static int byteArray2Int(byte[] b, int position) {
        // Reads four bytes big-endian. The << 24 >>> 8 on the second byte drops its sign bits, so
        // 00 00 05 DC reads back as 1500 and FF FF FF FF as -1.
        return b[position + 3] & 0xFF | b[position + 2] << 8 & 0xFF00 | b[position + 1] << 24 >>> 8 | b[position] << 24;
    }

    public static void long2ByteArray(byte[] buffer, int position, long x) {
        // Same big-endian order as int2ByteArray, over eight bytes.
        int index = 0;

        buffer[position + index++] = (byte) (x >> 56 & 0xFF);
        buffer[position + index++] = (byte) (x >> 48 & 0xFF);
        buffer[position + index++] = (byte) (x >> 40 & 0xFF);
        buffer[position + index++] = (byte) (x >> 32 & 0xFF);
        buffer[position + index++] = (byte) (x >> 24 & 0xFF);
        buffer[position + index++] = (byte) (x >> 16 & 0xFF);
        buffer[position + index++] = (byte) (x >> 8 & 0xFF);
        buffer[position + index++] = (byte) (x & 0xFF);

    }

    public static long byteArray2long(byte[] b, int position) {
        long s = 0;

        // Shifts in one byte per step, most significant first; the XOR acts as an OR because the
        // low eight bits are zero after each shift.
        for (int i = position; i < 8 + position; i++) {
            s <<= 8;
            s ^= b[i] & 0x0ff;
        }

        return s;
    }


    public JpgHelperCallback getJpgHelperCallback() {
        return mJpgHelperCallback;
    }

    public void setJpgHelperCallback(JpgHelperCallback mJpgHelperCallback) {
        this.mJpgHelperCallback = mJpgHelperCallback;
    }

    /**
     * sendPacket is called once per packet with the reused write buffer. decodeJpg is called once
     * per finished frame, with isComplete true only when no gap was seen and the byte count
     * matched the frame length.
     */
    public interface JpgHelperCallback {
        void sendPacket(byte[] packet, SocketAddress target);

        void decodeJpg(int rotation, ByteArrayOutputStream out, boolean isComplete, String ip);
    }

}
