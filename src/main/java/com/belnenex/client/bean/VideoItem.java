package com.belnenex.client.bean;

import android.content.Context;

import com.zalletia.hisenseshare.R;
import com.belnenex.client.Consts;
import com.belnenex.client.util.CommonUtils;

import java.io.File;

/**
 * Video entry: duration and title come from the media store, the date is filled in later, and
 * the thumbnail is cached under Consts.VIDEO_THUMB_FOLDER, named by the hash of the path.
 */
public class VideoItem extends FileItem {
    private long duration;
    private String date;
    private boolean isFirst;
    /**
     * Stays true until setLast(false) is called.
     */
    private boolean isLast = true;
    private int index;

    public VideoItem(String pathName) {
        super(pathName);
    }

    public String getDuration() {
        return CommonUtils.formatDuration(duration);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getDate() {
        return date;
    }

    /**
     * date stays null until this runs; then it is "today", "yesterday", or lastModified formatted
     * with the media_date pattern.
     */
    public void parseDate(Context context) {
        if (CommonUtils.isToday(lastModified))
            date = context.getString(R.string.media_today);
        else if (CommonUtils.isYesterday(lastModified))
            date = context.getString(R.string.media_yesterday);
        else date = CommonUtils.getFormatTime(context
                    .getString(R.string.media_date), lastModified);
    }

    public String getThumbPath() {
        return String.format(Consts.VIDEO_THUMB_PATH, pathName.hashCode());
    }

    public boolean isThumbExists() {
        return new File(getThumbPath()).exists();
    }

    public void setFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }

    public void setLast(boolean isLast) {
        this.isLast = isLast;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return "VideoItem <" + pathName + " - " + title + " - "
                + duration + ">";
    }
}
