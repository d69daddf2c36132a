package com.zalletia.hisenseshare.tvmirror.airtune;

import com.belnenex.mirror.bean.MediaDevice;

import java.net.InetAddress;

/**
 * STAND-IN. Receiving AirTunes audio (RTP over UDP, decryption, ALAC/AAC decoding, timing and
 * playback) would outgrow every caller, and no library does it, so it is not implemented.
 * create() always throws; RTSPResponder catches that and replies without an audio stream, so
 * no instance ever exists. The methods below are only the ones RTSPResponder calls.
 */
public abstract class AudioServer {
    public static AudioServer create(MediaDevice device, byte[] key, byte[] iv, int audioFormat,
                                     InetAddress address, int controlPort, int timingPort, float sourceVersion) {
        throw new UnsupportedOperationException("AirTunes audio receiving is not implemented");
    }

    public abstract void start(long rtptime);

    public abstract void flush(long rtptime);

    public abstract void setVolume(double volume);

    public abstract int getServerPort();

    public abstract int getControlPort();

    public abstract int getAudioQueneSize();

    public abstract void close();
}
