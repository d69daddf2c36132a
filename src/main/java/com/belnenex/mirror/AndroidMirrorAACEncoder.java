package com.belnenex.mirror;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC-LC encoder on MediaCodec for the mirror audio: 16-bit stereo PCM at 44100 Hz in, ADTS
 * frames out (7-byte header, then the raw AAC frame), so the TV needs no setup to decode them.
 * EncodeFrame takes any amount of PCM and returns the length of at most one finished frame
 * written to out, or 0 while the encoder still collects its 1024 samples.
 * finalize() is public because the senders call it themselves when they stop; it releases the
 * codec and may be called more than once.
 */
public class AndroidMirrorAACEncoder {
    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLE_RATE_INDEX = 4; // ADTS index of 44100 Hz
    private static final int CHANNELS = 2;
    private static final int BIT_RATE = 128000;
    private static final int ADTS_HEADER_SIZE = 7;

    private MediaCodec mCodec;
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
    private long mPtsUs = 0;

    public AndroidMirrorAACEncoder() {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
        try {
            mCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException e) {
            throw new IllegalStateException("no AAC encoder", e);
        }
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mCodec.start();
    }

    public int EncodeFrame(byte[] pcm, int len, byte[] out) {
        int inIndex = mCodec.dequeueInputBuffer(10000);
        if (inIndex >= 0) {
            ByteBuffer input = mCodec.getInputBuffer(inIndex);
            input.clear();
            input.put(pcm, 0, len);
            mCodec.queueInputBuffer(inIndex, 0, len, mPtsUs, 0);
            mPtsUs += len * 1000000L / (SAMPLE_RATE * CHANNELS * 2);
        }

        int outIndex;
        do {
            outIndex = mCodec.dequeueOutputBuffer(mInfo, 0);
        } while (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED);
        if (outIndex < 0) {
            return 0;
        }
        int size = 0;
        // The codec-config buffer (AudioSpecificConfig) is not sent: every ADTS header carries it.
        if ((mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            size = ADTS_HEADER_SIZE + mInfo.size;
            out[0] = (byte) 0xFF;
            out[1] = (byte) 0xF1; // MPEG-4, no CRC
            out[2] = (byte) ((1 << 6) | (SAMPLE_RATE_INDEX << 2) | (CHANNELS >> 2)); // profile LC
            out[3] = (byte) (((CHANNELS & 3) << 6) | (size >> 11));
            out[4] = (byte) ((size >> 3) & 0xFF);
            out[5] = (byte) (((size & 7) << 5) | 0x1F);
            out[6] = (byte) 0xFC;
            ByteBuffer output = mCodec.getOutputBuffer(outIndex);
            output.position(mInfo.offset);
            output.get(out, ADTS_HEADER_SIZE, mInfo.size);
        }
        mCodec.releaseOutputBuffer(outIndex, false);
        return size;
    }

    @Override
    public void finalize() {
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mCodec.release();
            mCodec = null;
        }
    }
}
