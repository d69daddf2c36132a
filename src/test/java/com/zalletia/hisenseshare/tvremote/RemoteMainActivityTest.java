package com.zalletia.hisenseshare.tvremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalletia.hisenseshare.R;
import com.zalletia.hisenseshare.TvFixture;
import com.zalletia.hisenseshare.tvremote.widget.KeyCodeButton;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

/** The remote and the TV picture screens, against the TV stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RemoteMainActivityTest {

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** Like TvFixture.waitFor, but the main looper's clock moves on too, so delayed messages run. */
    static void waitFor(BooleanSupplier condition, long ms) {
        TvFixture.waitFor(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, ms);
    }

    static void await(TvFixture f, String prefix) throws InterruptedException {
        assertNotNull(prefix, f.tv.awaitMessage(prefix, 10000));
    }

    private static void keyButtons(View v, java.util.List<View> out) {
        if (v instanceof KeyCodeButton) {
            out.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                keyButtons(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The main screen's remote: keys, d-pad, volume keys and the touch pad (phone width = TV's 1920). */
    @Test
    public void remoteSendsKeysAndTouches() throws Exception {
        TvFixture f = TvFixture.start().connect();
        ActivityController<RemoteMainActivity> c = Robolectric.buildActivity(RemoteMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RemoteMainActivity.class)).setup();
        try {
            RemoteMainActivity a = c.get();
            await(f, "SWICHEVENT\r\n0");
            java.util.List<View> keys = new java.util.ArrayList<View>();
            keyButtons(a.findViewById(R.id.root_mirror_tv), keys);
            for (View k : keys) {
                tap(k, 1, 1);
            }
            for (int code : new int[] {26, 164, 82, 4, 3, 25, 24, 167, 166}) {
                await(f, "KEYEVENT\r\n" + code);
            }
            View dpad = a.findViewById(R.id.remote_dpad);
            tap(dpad, dpad.getWidth() / 2f, 2);
            await(f, "KEYEVENT\r\n19");
            tap(dpad, dpad.getWidth() / 2f, dpad.getHeight() / 2f);
            await(f, "KEYEVENT\r\n66");
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
            await(f, "KEYEVENT\r\n25");
            int phoneWidth = a.getResources().getDisplayMetrics().widthPixels;
            tap(a.findViewById(R.id.touch_pad), phoneWidth / 4f, 0);
            await(f, "TOUCHEVENT\r\n0\r\n[={480.0,0.0,0}]");
            await(f, "TOUCHEVENT\r\n1\r\n[={480.0,0.0,0}]");
        } finally {
            c.pause().stop().destroy();
            f.stop();
        }
    }

    static Bitmap shown(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    /** The TV's picture: frames from the stand-in show and refresh; touches go back; exit disables the mouse. */
    @Test
    public void tvPictureShowsAndTakesTouches() throws Exception {
        TvFixture f = TvFixture.start().connect();
        Intent it = new Intent(RuntimeEnvironment.getApplication(), RemoteMainActivity.class)
                .putExtra("startMirror", true).putExtra("currentSource", 0);
        ActivityController<RemoteMainActivity> c = Robolectric.buildActivity(RemoteMainActivity.class, it).setup();
        try {
            RemoteMainActivity a = c.get();
            await(f, "SWICHEVENT\r\n1");
            final ImageView picture = (ImageView) a.findViewById(R.id.full_touchPad_mouse);
            waitFor(() -> shown(picture) != null, 20000);
            final Bitmap first = shown(picture);
            assertEquals(640, first.getWidth());
            assertEquals(360, first.getHeight());
            waitFor(() -> shown(picture) != first, 20000);
            View root = a.findViewById(R.id.root_mirror_tv);
            tap(root, root.getWidth() / 2f, root.getHeight() / 2f);
            await(f, "MIRRORTOUCHEVENT\r\n0\r\n[={640.0,");
            a.findViewById(R.id.hisense_iv_close).performClick();
            await(f, "MOUSEENABLEEVENT\r\n0");
        } finally {
            c.pause().stop().destroy();
            f.stop();
        }
    }
}
