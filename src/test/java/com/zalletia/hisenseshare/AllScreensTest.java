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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** Every screen of the manifest is created and resumed with its layout and classes in place. */
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {

    @Test
    public void everyActivityOfTheManifestStarts() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : activities) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(info.name);
                Activity a = Robolectric.buildActivity(c, new Intent(context, c)).setup().get();
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                a.finish();
            } catch (Throwable t) {
                t.printStackTrace();
                failed.add(info.name + ": " + t);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
    }
}
