/*
 * Drives the photo control screen against a test TV and checks each command the TV receives. The
 * screen is opened on the second file of a three-photo folder. Taps, a pinch, a drag and a long
 * press on the gallery are then checked against the TV messages they should produce. Last, a
 * gallery swipe and the play button are checked to move the shown title to the next photo.
 */
package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ImageControlTest {

    /** Photos from the main screen: the TV shows the chosen one with its neighbours and obeys the controls. */
    @Test
    public void photosAreShownAndControlledOnTheTv() throws Exception {
        // The application is cast to ContextApp because setFileOpened on it is how the screen
        // learns which file to open.
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        // The test expects these photos to be served as 1000 bytes each.
        File dir = FilesTv.listed("DCIM", 1000, "a.jpg", "b.jpg", "c.jpg");
        // Commands carry encoded paths, so expected messages are built from the same encoding
        // rather than raw paths.
        String a = URLHelper.encode(dir + "/a.jpg"), b = URLHelper.encode(dir + "/b.jpg"), c = URLHelper.encode(dir + "/c.jpg");
        FilesTv tv = new FilesTv();
        ActivityController<ImageControl> screen = null;
        try {
            // Index 1 is b.jpg, so the open command names b first, then a and c as its neighbours.
            app.setFileOpened(HisenseClientActivity.fileMedia.get(1));
            screen = Robolectric.buildActivity(ImageControl.class,
                    new Intent(app, ImageControl.class).putExtra("hasmedia", true)).setup();
            ImageControl photos = screen.get();
            tv.await("Openfile\r\nOpen " + b + " image/jpeg " + a + " " + c);
            tv.await("fetched " + dir + "/b.jpg 1000 bytes");
            // The play bar becoming visible is the sign that the screen has finished loading the
            // photo.
            TvFixture.waitFor(() -> photos.findViewById(R.id.l_play).getVisibility() == View.VISIBLE, 10000);
            assertEquals("b.jpg", ((TextView) photos.findViewById(R.id.tv_image_title)).getText().toString());

            photos.findViewById(R.id.l_left).performClick();
            // The left control rotates the picture, sent to the TV as 270 degrees.
            tv.await("ImageControl\r\nrotate 270");
            MyGallery gallery = (MyGallery) photos.findViewById(R.id.gallery);
            long t = SystemClock.uptimeMillis();
            touch(gallery, t, MotionEvent.ACTION_DOWN, 100, 100);
            // A second finger goes down with pointer index 1 packed into the action bits, starting
            // a two-finger gesture at (100,100) and (200,200).
            touch(gallery, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200);
            // The fingers move apart over two steps, so their spread grows and the gallery reports
            // a scale.
            touch(gallery, t + 50, MotionEvent.ACTION_MOVE, 50, 50, 250, 250);
            touch(gallery, t + 100, MotionEvent.ACTION_MOVE, 0, 0, 300, 300);
            tv.await("ImageControl\r\nscale ");
            touch(gallery, t + 150, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 300, 300);
            touch(gallery, t + 200, MotionEvent.ACTION_UP, 0, 0);
            // A single-finger drag from (100,100) to (160,140) after the pinch has ended is
            // reported as a translate.
            touch(gallery, t + 300, MotionEvent.ACTION_DOWN, 100, 100);
            touch(gallery, t + 350, MotionEvent.ACTION_MOVE, 160, 140);
            touch(gallery, t + 400, MotionEvent.ACTION_UP, 160, 140);
            tv.await("ImageControl\r\ntranslate ");
            touch(gallery, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 100);
            // Holding the press for two seconds of looper time makes it a long press, which opens
            // the dialog confirmed on the next line.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            tv.await("ImageControl\r\ntheme");

            gallery.setSelection(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Selecting c, the last photo, leaves its next neighbour empty, hence the trailing
            // space.
            tv.await("Openfile\r\nOpen " + c + " image/jpeg " + b + " ");
            TvFixture.waitFor(() -> ((TextView) photos.findViewById(R.id.tv_image_title)).getText().toString().equals("c.jpg"), 10000);

            photos.findViewById(R.id.l_play).performClick();
            tv.await("ImageControl\r\nplay");
            // After play the TV opens a with an empty slot before it and b after it, which gives
            // two spaces in the message.
            tv.await("Openfile\r\nOpen " + a + " image/jpeg  " + b);
            TvFixture.waitFor(() -> ((TextView) photos.findViewById(R.id.tv_image_title)).getText().toString().equals("a.jpg"), 10000);
        } finally {
            if (screen != null) {
                // The activity is taken through its full teardown so it does not outlive the test,
                // and the TV is stopped even if an assertion failed.
                screen.pause().stop().destroy();
            }
            tv.stop();
        }
    }

    /**
     * Builds one MotionEvent from xy pairs, giving pointer i the id i and coordinates xy[2i],
     * xy[2i+1], then sends it straight to the view. For example, four values make two pointers.
     */
    private static void touch(View v, long time, int action, float... xy) {
        // An odd length drops the last value.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The down time and event time are both set to the given time. Meta state, buttons,
        // device, edges, source and flags are zero, and precision is 1.
        v.dispatchTouchEvent(MotionEvent.obtain(time, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
