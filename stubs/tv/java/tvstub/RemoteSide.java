package tvstub;

/** The remote-control channels (screen pictures on UDP 48689, UDP 12305, voice): issue 7. */
class RemoteSide {

    private final TvStandIn tv;

    RemoteSide(TvStandIn tv) {
        this.tv = tv;
    }

    void start() {
    }

    void stop() {
    }
}
