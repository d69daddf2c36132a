/*
 * Checks for and downloads a newer app package. downloadFile does all network work on its own
 * thread. It reads the version file through open, compares its version with the installed
 * versionCode, and has save download the named file. Exactly one toast then reports the result on
 * the main thread.
 */
package com.belnenex.update;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zalletia.appupdate.ParseXmlService;
import com.zalletia.hisenseshare.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * App update. The version file is flat XML read by ParseXmlService:
 * &lt;update&gt;&lt;version&gt;versionCode&lt;/version&gt;&lt;name&gt;file&lt;/name&gt;&lt;/update&gt;;
 * the file named there lies in the same folder as the version file.
 */
public class Update {
    public static final String VERSION_URL = "http://update.example/app/version.xml";

    /**
     * On a worker thread: fetches the version file and, when its version is newer than the
     * app's versionCode, downloads the file into the app's external Download folder. A toast
     * says the outcome; the calling screen may close meanwhile.
     */
    public void downloadFile(Activity activity) {
        // The application context outlives the activity, so the worker thread and toast keep no
        // closed screen alive.
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int message;
                try {
                    HashMap<String, String> map = new ParseXmlService().parsePullXml(open(VERSION_URL));
                    int versionCode = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).versionCode;
                    // A missing or non-numeric version makes Integer.valueOf throw, and the catch
                    // turns that into the failure toast. An equal version counts as not newer.
                    if (Integer.valueOf(map.get("version")) <= versionCode) {
                        message = R.string.no_latest_version;
                    } else {
                        String name = map.get("name");
                        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        // The download URL is the version URL cut just after its last slash, plus
                        // the name, so the file is fetched from the same folder.
                        save(VERSION_URL.substring(0, VERSION_URL.lastIndexOf("/") + 1) + name,
                                new File(dir, name));
                        message = R.string.help_update_downloaded;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    message = R.string.help_update_failed;
                }
                final int text = message;
                // Toasts must be shown from a looper thread, so the result is posted to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    private static InputStream open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and each read wait at most 5 s. A stalled server raises a timeout that ends
        // in the failure toast.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        return conn.getInputStream();
    }

    private static void save(String url, File file) throws Exception {
        // The body goes to a ".part" file first, so the final name appears only after the whole
        // download is copied.
        File part = new File(file.getPath() + ".part");
        InputStream is = open(url);
        FileOutputStream fos = new FileOutputStream(part);
        try {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream, and the loop stops on any count that is not
            // positive.
            while ((n = is.read(buf)) > 0) {
                fos.write(buf, 0, n);
            }
        } finally {
            fos.close();
            is.close();
        }
        // renameTo reports failure by returning false, so it is turned into an exception to reach
        // the failure toast.
        if (!part.renameTo(file)) {
            throw new java.io.IOException("cannot rename " + part);
        }
    }
}
