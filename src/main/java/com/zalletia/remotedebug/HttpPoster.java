/*
 * Sends one crash report to the fixed server URL as a URL-encoded UTF-8 form and reports whether
 * it arrived. RemoteServer calls sendStackTrace from its retry loop. Each call builds a new client
 * with 3 s connect and read timeouts, sends a token plus five report fields, and returns true only
 * when the reply status is 200. Encoding, protocol and I/O failures are printed and return false.
 */
package com.zalletia.remotedebug;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class HttpPoster {
    /**
     * Static use only; the private constructor blocks instances.
     */
    private HttpPoster() {}

    /**
     * Post a crash report with its stacktrace to the report server.
     * 
     * @return true if the server answered with status 200
     */
    public static boolean sendStackTrace(String apkName, String versionCode, String mainPackage, String deviceMsg, String stackTrace) {
        boolean ret = false;

        HttpParams httpParams = new BasicHttpParams();
        // Both timeouts are 3000 ms, so an unreachable server fails one attempt within seconds
        // rather than blocking the retry loop.
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
        HttpConnectionParams.setSoTimeout(httpParams, 3000);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.setParams(httpParams);
        HttpPost httppost = new HttpPost(Constants.SERVER_DOMAIN);
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // The token is a fixed literal sent with every report. The other keys come from
            // Constants, so they match the intent extras RemoteServer reads.
            nameValuePairs.add(new BasicNameValuePair(Constants.SECURITY_TOKEN, "YOUR_SECURITY_TOKEN"));
            nameValuePairs.add(new BasicNameValuePair(Constants.APK_NAME, apkName));
            nameValuePairs.add(new BasicNameValuePair(Constants.VERSION_CODE, versionCode));
            nameValuePairs.add(new BasicNameValuePair(Constants.MAIN_PACKAGE, mainPackage));
            nameValuePairs.add(new BasicNameValuePair(Constants.DEVICE_MSG, deviceMsg));
            nameValuePairs.add(new BasicNameValuePair(Constants.STACK_TRACE, stackTrace));
            // UTF-8 keeps non-ASCII text in traces and device details intact in the form body.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            HttpResponse response = httpClient.execute(httppost);
            if (null != response) {
                StatusLine status = response.getStatusLine();
                // Any other status, including redirects and server errors, leaves ret false, so
                // RemoteServer tries again.
                if (null != status && status.getStatusCode() == HttpStatus.SC_OK) {
                    ret = true;
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
