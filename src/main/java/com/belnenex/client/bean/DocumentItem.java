/*
 * Document file entry that adds its size, a display date, first/last flags, an index and an icon
 * id to FileItem's snapshot.
 */
package com.belnenex.client.bean;

import android.content.Context;
import android.text.format.Formatter;

import com.zalletia.hisenseshare.R;
import com.belnenex.client.util.CommonUtils;
import com.belnenex.client.util.FileUtils;

import java.io.File;

public class DocumentItem extends FileItem {
    /**
     * Read from the file at construction and final, so getSize does not follow later changes or
     * setLength; formatFileSize turns the byte count into a short readable string for the
     * context's locale.
     */
    private final long size;
    private final int resId;
    private String date;
    private boolean isFirst;
    /**
     * Starts true until setLast changes it; isFirst and index start at false and 0.
     */
    private boolean isLast = true;
    private int index;

    public DocumentItem(File file) {
        super(file);
        size = file.length();
        FileUtils.getExtension(file);
        // Every document gets the txt icon whatever its extension.
        resId = R.drawable.txt;
    }

    public DocumentItem(String pathName) {
        this(new File(pathName));
    }

    public String getSize(Context context) {
        return Formatter.formatFileSize(context, size);
    }

    public String getDate() {
        return date;
    }

    /**
     * Call before getDate, which is null until then; today and yesterday get their own strings,
     * other days are formatted with the media_date pattern.
     */
    public void parseDate(Context context) {
        if (CommonUtils.isToday(lastModified))
            date = context.getString(R.string.media_today);
        else if (CommonUtils.isYesterday(lastModified))
            date = context.getString(R.string.media_yesterday);
        else date = CommonUtils.getFormatTime(context
                    .getString(R.string.media_date), lastModified);
    }

    public boolean isFirst() {
        return isFirst;
    }

    public void setFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }

    public boolean isLast() {
        return isLast;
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

    public int getResId() {
        return resId;
    }

    @Override
    public String toString() {
        return "DocumentItem <" + pathName + " - " + date + ">";
    }
}
