package com.belnenex.util;

/**
 * A TV found by the discovery broadcast: its name, its address and the feature word ("sn=0x...")
 * from its reply. The score is topped up on every reply and counts down once per packet seen.
 */
public class DeviceInfo {

    private static final int FULL_SCORE = 10;

    public String name;
    public String ip;
    public String mSF;
    private int mScore;
    private long mOnlineTime;

    /**
     * field2 and field3 are the reply's second and third fields; nothing reads them.
     */
    public DeviceInfo(String name, String ip, String field2, String field3, String sf) {
        this.name = name;
        this.ip = ip;
        this.mSF = sf;
    }

    public void fullScore() {
        mScore = FULL_SCORE;
    }

    public void decScore() {
        if (mScore > 0) {
            mScore--;
        }
    }

    public long getOnlineTime() {
        return mOnlineTime;
    }

    public void setOnlineTime(long onlineTime) {
        mOnlineTime = onlineTime;
    }
}
