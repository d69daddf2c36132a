/*
 * Reads every activity declared in the app's package info and builds each one under Robolectric,
 * setting it up through create, start and resume. It then runs the main looper's queued work,
 * finishes the screen and tears it down. Screens that need a file or an extra get it from the
 * extras map, which is keyed by class name, and the shared files are prepared beforehand. Each
 * failure is caught and recorded, so one broken screen does not hide the rest, and the test fails
 * at the end listing them all.
 */
package com.zalletia.hisenseshare;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Every screen of the manifest is created and resumed with its layout and classes in place. */
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {

    @Test
    public void everyActivityOfTheManifestStarts() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // the screens that are only ever opened with a file get one, as their callers give it
        File photo = new File(context.getFilesDir(), "photo.jpg");
        File song = new File(context.getFilesDir(), "song.mp3");
        // Both files are created empty, with zero length; only their presence and paths are handed
        // to the screens.
        new FileOutputStream(photo).close();
        new FileOutputStream(song).close();
        ((ContextApp) context).setFileOpened(song);
        // The same song is set as the opened file and added to the launcher's fileMedia list
        // before any screen is built.
        HisenseClientActivity.fileMedia.add(song);
        Map<String, Intent> extras = new HashMap<>();
        // Keyed by the fully qualified class name, which is what ActivityInfo.name holds for each
        // manifest entry.
        extras.put(ImageControl.class.getName(), new Intent().putExtra("save_path", photo.getPath()));
        extras.put(RemotePlayerBackward.class.getName(), new Intent().putExtra("hasmedia", true));
        extras.put(CopyFileActivity.class.getName(), new Intent().putExtra("saveFile", song.getPath()));
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : activities) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(info.name);
                Intent intent = new Intent(context, c);
                if (extras.containsKey(info.name)) {
                    intent.putExtras(extras.get(info.name));
                }
                ActivityController<? extends Activity> a = Robolectric.buildActivity(c, intent).setup();
                // Running the looper after setup makes work that the screen posted while starting
                // happen inside the try, where its exceptions are recorded.
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                a.get().finish();
                a.pause().stop().destroy(); // ends what the screen started (e.g. the connect screen's discovery loop)
            } catch (Throwable t) {
                t.printStackTrace();
                failed.add(info.name + ": " + t);
            }
        }
        // The message lists each failed screen with its exception, and the stack traces were
        // printed as they happened.
        assertTrue(failed.toString(), failed.isEmpty());
    }
}
