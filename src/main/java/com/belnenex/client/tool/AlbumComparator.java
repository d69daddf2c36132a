/*
 * Sorts albums so camera albums come ahead of the rest, then by title.
 */
package com.belnenex.client.tool;

import com.belnenex.client.bean.AlbumItem;

import java.util.Comparator;

/**
 * 相册比较器，比较相机，将相机放在相册的最前面
 *
 */
public class AlbumComparator implements Comparator<AlbumItem> {

    @Override
    public int compare(AlbumItem album1, AlbumItem album2) {
        if (album1.isCamera() && !album2.isCamera()) {
            return -1;
        }
        if (!album1.isCamera() && album2.isCamera()) {
            return 1;
        }
        // Both or neither are camera albums, so titles decide, compared by character code, with
        // uppercase before lowercase.
        return album1.getTitle().compareTo(album2.getTitle());
    }

}
