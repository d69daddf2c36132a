package tvstub;

/** The mirroring receivers (RTSP 51040, stream 51030, audio) and the TV-to-phone RTSP client: issue 8. */
class MirrorSide {

    private final TvStandIn tv;

    MirrorSide(TvStandIn tv) {
        this.tv = tv;
    }

    void start() {
    }

    void stop() {
    }
}
