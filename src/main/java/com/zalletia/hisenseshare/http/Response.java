/*
 * Describes an HTTP response before it is written: status code (default 200), version, header map,
 * and a body kept as an InputStream with its length stored separately. getDate formats the current
 * time in GMT with US day and month names for use as a Date value.
 */
package com.zalletia.hisenseshare.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Response {

    private int mStatusCode = 200;
    private String mHttpVersion = "1.1";
    private final Map<String, String> mHeader = new HashMap<String, String>();
    private InputStream mBody;
    private long mBodySize = 0;
    /**
     * A single formatter shared by every Response. The static block sets it to GMT once, when the
     * class loads.
     */
    private static SimpleDateFormat gmtFrmt =  new SimpleDateFormat(
            "E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    static {
        gmtFrmt.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public Response() {}

    public Response(int pCode) {
        this.mStatusCode = pCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(int pCode) {
        this.mStatusCode = pCode;
    }

    public String getHttpVersion() {
        return mHttpVersion;
    }

    public void setHttpVersion(String pHttpVersion) {
        this.mHttpVersion = pHttpVersion;
    }

    public InputStream getBody() {
        return mBody;
    }

    /**
     * The length is stored as given and is not checked against the stream.
     */
    public void setBody(InputStream pBody,long length) {
        this.mBody = pBody;
        this.mBodySize = length;
    }

    /**
     * A null array leaves the previous body and size unchanged. Otherwise the size is the array
     * length.
     */
    public void setBody(byte[] pBody) {
        if(pBody!=null) {
            this.mBody = new ByteArrayInputStream(pBody);
            this.mBodySize = pBody.length;
        }
    }

    public long getBodySize() {
        return mBodySize;
    }

    public void addHeader(String pKey, String pValue) {
        mHeader.put(pKey, pValue);
    }

    public Map<String, String> getHeaders() {
        return mHeader;
    }

    /**
     * Replaces any Content-Type set earlier.
     */
    public void setContentType(String pMimeType) {
        mHeader.put("Content-Type", pMimeType);
    }

    public void removeHeader(String pKey) {
        mHeader.remove(pKey);
    }

    public String getDate() {
        return gmtFrmt.format(new Date());
    }
}
