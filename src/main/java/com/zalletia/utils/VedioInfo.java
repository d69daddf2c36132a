/*
 * Plain data holder for a video entry: a name, a URL, an icon given either as a remote URL or as a
 * drawable resource id, a visit count and an id. The constructor chosen decides the icon source.
 * The no-argument one sets a default drawable, the URL one leaves the resource id at 0, and the
 * resource one leaves the icon URL null. There is no getter for the icon URL.
 */
package com.zalletia.utils;

import com.zalletia.hisenseshare.R;

public class VedioInfo {

    private String mName;
    private String mUrl;
    private int mID;
    private String mIconURL;
    /**
     * A resource id of 0 means no drawable is set. mID and mVisitCount also stay 0 until their
     * setters are called.
     */
    private int mIconResId= 0;
    private int mVisitCount= 0;
    public VedioInfo(String Name,String Url,String IconUrl){
        mName = Name;
        mUrl = Url;
        mIconURL = IconUrl;
    }

    public VedioInfo() {
        mIconResId = R.drawable.webvideo_default;
    }

    public VedioInfo(String Name,String Url,int IconResId){
        mName = Name;
        mUrl = Url;
        mIconResId = IconResId;
    }

    public void setIconResId(int IconResId){
        mIconResId = IconResId;
    }

    public int getIconResId(){
        return mIconResId;
    }

    public void setName(String Name){
        mName = Name;
    }

    public String getName(){
        return mName;
    }

    public void setURL(String Url){
        mUrl = Url;
    }

    public String getURL(){
        return mUrl;
    }

    public int getVisitCount() {
        return mVisitCount;
    }

    public void setVisitCount(int mVisitCount) {
        this.mVisitCount = mVisitCount;
    }

    public int getID() {
        return mID;
    }

    public void setID(int mID) {
        this.mID = mID;
    }
}
