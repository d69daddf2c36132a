/*
 * Groups DocumentItems that share one file extension, keeping them in insertion order with a
 * running count.
 */
package com.belnenex.client.bean;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DocumentFolderItem {
    private int count;
    private String extention;
    private List<DocumentItem> documents;

    public DocumentFolderItem(String extention) {
        this.extention = extention;
        documents = new ArrayList<DocumentItem>();
    }

    public String getTitle() {
        return extention;
    }

    public String getExtention() {
        return extention;
    }

    public void setExtention(String extention) {
        this.extention = extention;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void insertDocumentItem(DocumentItem item) {
        // Case-insensitive, so "PDF" joins a "pdf" folder; a mismatch is logged and dropped
        // without changing count.
        if (!item.getExtention().equalsIgnoreCase(extention)) {
            Log.w("belnenex", "the insert document extention is error");
            return;
        }

        documents.add(item);
        count ++;
    }

    /**
     * Returns the internal list itself; adding to it directly skips the extension check and the
     * count.
     */
    public List<DocumentItem> getDocumentItems() {
        return documents;
    }
}
