package tvstub;

/**
 * What the TV shows: nothing, a photo, or a playing audio/video, and its volume (0..30, the scale
 * the main screen assumes). Every audio or video lasts tv.mediaLength ms; its position advances
 * while playing. The replies the players read are built here from that state.
 */
class Player {

    static final int MAX_VOLUME = 30;

    private final TvStandIn tv;
    private int volume;
    // the media: path null when none is open
    private String mediaPath;
    private int duration;
    private long basePos;
    private long playingSince = -1;
    private boolean endReported;
    // the photo on screen and the neighbours the phone sent with it; null when none
    private String image, prevImage, nextImage;

    Player(TvStandIn tv) {
        this.tv = tv;
        volume = clampVolume(tv.intSetting("tv.volume", 15));
    }

    private static int clampVolume(int v) {
        return Math.max(0, Math.min(MAX_VOLUME, v));
    }

    synchronized void openMedia(String path) {
        image = prevImage = nextImage = null;
        mediaPath = path;
        duration = tv.intSetting("tv.mediaLength", 240000);
        basePos = 0;
        playingSince = System.currentTimeMillis();
        endReported = false;
    }

    synchronized void showImage(String path, String prev, String next) {
        mediaPath = null;
        image = path;
        prevImage = prev;
        nextImage = next;
    }

    /** A document or other file: the TV shows it, so no player and no photo. */
    synchronized void showOther() {
        mediaPath = null;
        image = null;
    }

    private long position() {
        long pos = basePos + (playingSince >= 0 ? System.currentTimeMillis() - playingSince : 0);
        return Math.min(pos, duration);
    }

    /** MediaControl play / pause / finish / seekTo ms / setVolume n. */
    synchronized void control(String verb, String arg) {
        switch (verb) {
            case "play":
                if (mediaPath != null && playingSince < 0) {
                    basePos = position() >= duration ? 0 : position();
                    playingSince = System.currentTimeMillis();
                    endReported = false;
                }
                break;
            case "pause":
                if (mediaPath != null && playingSince >= 0) {
                    basePos = position();
                    playingSince = -1;
                }
                break;
            case "finish":
                mediaPath = null;
                break;
            case "seekTo":
                if (mediaPath != null) {
                    basePos = Math.max(0, Math.min(duration, Long.parseLong(arg)));
                    if (playingSince >= 0) {
                        playingSince = System.currentTimeMillis();
                    }
                    endReported = false;
                }
                break;
            case "setVolume":
                volume = clampVolume(Integer.parseInt(arg));
                break;
            default:
                break;
        }
    }

    /** KEYEVENT 24 / 25 (volume up / down); other keys do not touch the player. */
    synchronized void key(int code) {
        if (code == 24 || code == 25) {
            volume = clampVolume(volume + (code == 24 ? 1 : -1));
        }
    }

    /**
     * "<duration> <position> <volume> <max volume> <playing 1/0>", only these digits. Position -1:
     * no player (nothing open, or finished); -2 once when the track has run to its end, after that
     * the end position, not playing.
     */
    synchronized String playingInfo() {
        if (mediaPath == null) {
            return "0 -1 " + volume + " " + MAX_VOLUME + " 0";
        }
        long pos = position();
        if (pos >= duration && playingSince >= 0) {
            basePos = duration;
            playingSince = -1;
            if (!endReported) {
                endReported = true;
                return duration + " -2 " + volume + " " + MAX_VOLUME + " 0";
            }
        }
        return duration + " " + pos + " " + volume + " " + MAX_VOLUME + " " + (playingSince >= 0 ? 1 : 0);
    }

    /** A bare integer, the position in ms, -1 with no player. */
    synchronized String currentPos() {
        return mediaPath == null ? "-1" : String.valueOf(position());
    }

    /** "CurrentVolume:<cur>/<max>", nothing else (the main screen's reader must not see a position). */
    synchronized String currentVolume() {
        return "CurrentVolume:" + volume + "/" + MAX_VOLUME;
    }

    /** "<cur>/<max>", for the 10-byte getVolume read. */
    synchronized String volume() {
        return volume + "/" + MAX_VOLUME;
    }

    /** "<photo>@<previous>@<next>" (decoded paths; the '@' says a photo is on screen), or "none". */
    synchronized String imagePos() {
        return image == null ? "none" : image + "@" + prevImage + "@" + nextImage;
    }
}
