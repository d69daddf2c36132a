/*
 * Holds one parsed HTTP request: method, URL, version (default 1.1), headers, parameters, file
 * entries, a session id and the raw body bytes. Setters and add methods fill it in. The map
 * getters return the live maps, so changes made through them change the request.
 */
package com.zalletia.hisenseshare.http;

import java.util.HashMap;
import java.util.Map;

public class Request {

    private String mMethod;
    private String mUrl; // 请求url
    private final Map<String, String> mHeader = new HashMap<String, String>();
    private final Map<String, String> mParms = new HashMap<String, String>();
    private final Map<String, String> mFiles = new HashMap<String, String>();
    private String mHttpVersion = "1.1";
    private String mJsessionid;
    private byte[] mBody;


    public String getHttpVersion() {
        return mHttpVersion;
    }

    public void setHttpVersion(String pHttpVersion) {
        this.mHttpVersion = pHttpVersion;
    }

    public String getMethod() {
        return mMethod;
    }

    public void setMethod(String pMethod) {
        this.mMethod = pMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String pUrl) {
        this.mUrl = pUrl;
    }

    /**
     * Exact-case HashMap lookup: a header stored as "content-length" is found by getHeader but not
     * here. The same holds for getContentType.
     */
    public String getContentLength() {
        return mHeader.get("Content-Length");
    }

    public String getContentType() {
        return mHeader.get("Content-Type");
    }

    /**
     * Case-insensitive linear scan over the headers. Returns null when no key matches.
     */
    public String getHeader(String pKey) {
        for (Map.Entry<String, String> keyValue : mHeader.entrySet()) {
            if (pKey.equalsIgnoreCase(keyValue.getKey())) {
                return keyValue.getValue();
            }
        }
        return null;
    }

    public Map<String, String> getHeaders() {
        return mHeader;
    }

    /**
     * Adding a key that already exists replaces the earlier value.
     */
    public void addHeader(String pKey, String pValue) {
        mHeader.put(pKey, pValue);
    }

    public void addParms(String pKey, String pValue) {
        mParms.put(pKey, pValue);
    }

    public Map<String, String> getParms() {
        return mParms;
    }

    public Map<String, String> getFiles() {
        return mFiles;
    }

    public String getJsessionid() {
        return mJsessionid;
    }

    public void setJsessionid(String pJsessionid) {
        this.mJsessionid = pJsessionid;
    }

    public void setBody(byte[] pBody) {
        this.mBody = pBody;
    }

    public byte[] getBody() {
        return this.mBody;
    }

    /**
     * Case-insensitive lookup over the parameters, null when absent. If two keys differ only in
     * case, HashMap iteration order decides which value is returned.
     */
    public String getParms(String pKey) {
        for (Map.Entry<String, String> keyValue : mParms.entrySet()) {
            if (pKey.equalsIgnoreCase(keyValue.getKey())) {
                return keyValue.getValue();
            }
        }
        return null;
    }
}
