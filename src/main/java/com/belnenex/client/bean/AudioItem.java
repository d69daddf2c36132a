/*
 * Audio file entry with artist, duration and an index letter; the letter is recomputed from the
 * title each time setTitle runs.
 */
package com.belnenex.client.bean;

import android.text.TextUtils;

import com.belnenex.client.util.CommonUtils;
import com.github.promeg.pinyinhelper.Pinyin;

import java.io.File;

public class AudioItem extends FileItem {
    private String letter;
    private long duration;
    private boolean isFirst;
    private String artist;

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        // Stores "" in place of null, so getArtist does not return null after this call.
        this.artist = (artist == null) ? "" : artist;
    }

    public AudioItem(File file) {
        super(file);
    }

    public AudioItem(String filePath) {
        super(filePath);
    }

    public String getDuration() {
        return CommonUtils.formatDuration(duration);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        // parseLetter runs only here, so getLetter is null until setTitle is called; an empty
        // title leaves the file name in place and the letter comes from it.
        parseLetter();
    }

    public String getLetter() {
        return letter;
    }

    /**
     * Examples: "apple" gives "A", "Zed" gives "Z", "3am" or "_x" give "#"; a Chinese first
     * character gives the first character of its pinyin from the Pinyin library.
     */
    private void parseLetter() {
        if (TextUtils.isEmpty(title)) {
            letter = "#";
            return;
        }
        char ch = title.charAt(0);
        if (Pinyin.isChinese(ch)) {
            letter = Pinyin.toPinyin(ch).substring(0, 1);
        } else if (ch >= 'A' && ch <= 'Z') {
            letter = title.substring(0, 1);
        } else if (ch >= 'a' && ch <= 'z') {
            letter = title.substring(0, 1).toUpperCase();
        } else {
            letter = "#";
        }
    }

    public boolean isFirst() {
        return isFirst;
    }

    public void setFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }

    @Override
    public String toString() {
        return "VideoItem <" + pathName + " - " + title + " - "
                + duration + ">";
    }
}
