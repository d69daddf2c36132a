package com.zalletia.hisenseshare.tvmirror.airtune;

/**
 * STAND-IN. RTSPResponder only declares a field of this type and never sets or reads it; the
 * AirTunes audio session it would describe is not implemented (see AudioServer).
 */
public final class AudioSession {
    private AudioSession() {
    }
}
