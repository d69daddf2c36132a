package com.belnenex.client.bean;

import com.belnenex.client.Consts;
import com.belnenex.client.util.CommonUtils;

import java.io.File;

/**
 * Video entry: dated and placed in its grid like a photo; duration and title come from the media
 * store, and the thumbnail is cached under Consts.VIDEO_THUMB_FOLDER, named by the hash of the path.
 */
public class VideoItem extends PhotoItem {
    private long duration;

    public VideoItem(String pathName) {
        super(pathName);
    }

    public String getDuration() {
        return CommonUtils.formatDuration(duration);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getThumbPath() {
        return String.format(Consts.VIDEO_THUMB_PATH, pathName.hashCode());
    }

    public boolean isThumbExists() {
        return new File(getThumbPath()).exists();
    }

    @Override
    public String toString() {
        return "VideoItem <" + pathName + " - " + title + " - "
                + duration + ">";
    }
}
