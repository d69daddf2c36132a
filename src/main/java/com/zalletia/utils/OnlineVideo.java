package com.zalletia.utils;

import java.util.ArrayList;

/**
 * One entry of the online lists read by XmlReaderHelper: a category (is_category, id, title) or
 * an item with its stream url, the backup urls after it and an icon.
 */
public class OnlineVideo {
    public String title;
    public String id;
    public String icon_url;
    public String url;
    public ArrayList<String> backup_url;
    public int category;
    public int level;
    public boolean is_category;
}
