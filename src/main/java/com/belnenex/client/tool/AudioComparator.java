/*
 * Sorts audio items by their letter, pushing every "#" item to the end of the list, then by title
 * within one letter.
 */
package com.belnenex.client.tool;

import com.belnenex.client.bean.AudioItem;

import java.util.Comparator;

/**
 * 音乐比较器，将所有的“#”分类聚集到列表的尾部
 *
 */
public class AudioComparator implements Comparator<AudioItem> {

    @Override
    public int compare(AudioItem audio1, AudioItem audio2) {
        String letter1 = audio1.getLetter();
        String letter2 = audio2.getLetter();
        if (letter1.equals("#") && !letter2.equals("#")) {
            return 1;
        } else if (!letter1.equals("#") && letter2.equals("#")) {
            return -1;
        }

        // Letters that differ decide the order, e.g. "A" against "B" gives a negative value; equal
        // letters fall through to the title.
        if (!letter1.equals(letter2)) {
            return letter1.compareTo(letter2);
        }
        return audio1.getTitle().compareTo(audio2.getTitle());
    }

}
