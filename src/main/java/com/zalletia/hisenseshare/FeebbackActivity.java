/*
 * Starts a background thread when created. The thread uploads a text file from external storage,
 * with a fixed set of form fields, to a feedback server as a multipart/form-data POST, and logs
 * the reply body. multipartRequest writes the body by hand onto the connection stream.
 * convertStreamToString reads the reply, and getMap supplies the fields.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class FeebbackActivity extends Activity {

    private TextView tv;
    /**
     * Upload endpoint, built from a scheme, a host and a service path.
     */
    private static String SERVER_ADDRESS = "http://" + "feedback.example" + "/HiClassRestfulServices/YXuploadLogFile.json";
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
 
        // Android refuses network calls on the main thread, so the upload runs here.
        new Thread(new Runnable() {
            public void run() {
                String filePath = Environment.getExternalStorageDirectory() + "/test_feedback.txt";
                Log.d("feedback", "file path=" + filePath);
                Map<String, String> params = getMap();
                
                //multipartRequest(url，请求参数，本地文件路径，表单字段名， 文件类型)
                String strRet = multipartRequest(SERVER_ADDRESS, params, filePath, "file",
                        "application/octet-stream");
                // An empty result means the upload failed or the reply was empty; nothing is
                // logged for it.
                if (!TextUtils.isEmpty(strRet)) {
                    Log.e("feedback", "ret is" + strRet);
                }
            }
        }).start();
    }

    /**
     * Returns the response body, or "" when any step throws, since every exception is caught and
     * logged. The request is streamed as it is built, so nothing is buffered beyond one chunk of
     * the file.
     */
    public String multipartRequest(String urlTo, Map<String, String> params, String filepath,
            String filefield, String fileMimeType) {
        String crlf = "\r\n";
        String twoHyphens = "--";
        // The boundary is the current time in milliseconds between asterisks; a time of 12345
        // gives "*****12345*****".
        String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
        String result = "";
        InputStream is = null;
        DataOutputStream os = null;
        URL url = null;
       
        // The filename sent is the last "/" segment, so "/sdcard/a/log.txt" sends "log.txt".
        String[] filefullname = filepath.split("/");
        int length = filefullname.length;
        
        try {
            File file = new File(filepath);
            // A missing file throws here, before any connection is opened, and the method returns
            // "".
            FileInputStream fileInputStream = new FileInputStream(file);
            url = new URL(urlTo);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="
                    + boundary);
            os = new DataOutputStream(connection.getOutputStream());
            // Part layout: one part per params entry ("--boundary", its name, blank line, value,
            // CRLF), then the file part ("--boundary", headers, blank line, file bytes, CRLF), then
            // "--boundary--".
            for (Map.Entry<String, String> param : params.entrySet()) {
                os.writeBytes(twoHyphens + boundary + crlf);
                os.writeBytes("Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + crlf);
                os.writeBytes(crlf);
                // Names and headers go through writeBytes, which keeps only the low byte of each
                // char, so they must be ASCII. Only values are UTF-8 encoded.
                os.write((param.getValue() + crlf).getBytes("UTF-8"));
            }
            os.writeBytes(twoHyphens + boundary + crlf);
            String disposition = "Content-Disposition: form-data; name=\"" + filefield
                    + "\"; filename=\"" + filefullname[length - 1] + "\"" + crlf;
            os.writeBytes(disposition);
            Log.d("feedback", "fileFNN=" + disposition);
            os.writeBytes("Content-Type: " + fileMimeType + "" + crlf);
            os.writeBytes("Content-Transfer-Encoding: binary" + crlf);
            os.writeBytes(crlf);
 
            // file part
            int bytesAvailable = fileInputStream.available();
            Log.d("feedback", "fileInputStream.available=" + bytesAvailable);
            int maxBufferSize = 1024 * 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            Log.d("feedback", "bytesRead=" + bytesRead);
            while (bytesRead > 0) {
                os.write(buffer, 0, bytesRead);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
 
            // closing boundary
           os.writeBytes(crlf);
           os.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
 
            // Reading the status sends the request and waits for the reply. A non-200 code is only
            // logged; for error codes getInputStream then throws, and the result stays "".
            int responseCode = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK != responseCode) {
                Log.e("feedback", "cant connect to server");
            }
            is = connection.getInputStream();
            result = convertStreamToString(is);
            fileInputStream.close();
            is.close();
            os.flush();
            os.close();
        } catch (Exception e) {
            Log.d("feedback", "error=" + e.getMessage());
        }
        return result;
    }
 
    /**
     * Joins the reply lines with no separator, so "a\nb" becomes "ab". The stream is closed even
     * when a read fails.
     */
    private String convertStreamToString(InputStream is) {
 
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
 
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
 
    }
    
    
    /**
     * Feedback parameters, all set to the same fixed value.
     * */
    private Map<String, String> getMap(){
		Map<String, String> params = new HashMap<String, String>();
		// These keys become the form field names. A HashMap gives no fixed order, so the order of
		// the parts can vary.
		String value = "interl i4";
		params.put("cpu", value);
		params.put("memory", value);
		params.put("pc_info", value);
		params.put("mac", value);
		params.put("ip", value);
		params.put("user", value);
		params.put("os_info", value);
		params.put("firmware_version", value);
		params.put("hisenseshare_version", value);
		params.put("hisenseshare_mac", value);
		params.put("user_description", value);
		params.put("user_enterprise", value);
		params.put("user_telephone", value);
    	return params;
    }
    
 
}
