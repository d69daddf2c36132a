/*
 * Tests the remote screen, both TV picture screens and the keyboard screen against TvFixture's TV,
 * with a paused main looper. Each test starts the fixture, builds the activity with setup and
 * drives it with synthetic touches, clicks or key events. It then waits for a TV message starting
 * with a given prefix. The finally blocks destroy the activity before stopping the fixture.
 * Because the looper is paused, the local waitFor moves its clock while polling so posted and
 * delayed work runs, and services the app queues are run by hand.
 */
package com.zalletia.hisenseshare.tvremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.belnenex.util.MsgPassService;
import com.zalletia.escreen.handle.InputHandler;
import com.zalletia.escreen.util.ShellHelper;
import com.zalletia.hisenseshare.ContextApp;
import com.zalletia.hisenseshare.ProFileActivity;
import com.zalletia.hisenseshare.R;
import com.zalletia.hisenseshare.TvFixture;
import com.zalletia.hisenseshare.tvremote.widget.KeyCodeButton;
import com.zalletia.hisenseshare.tvremote.widget.MinimumFloatView;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The remote and the TV picture screens, against the TV stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RemoteMainActivityTest {

    /**
     * Down time and event time share one timestamp, with meta state 0. The event goes straight to
     * the view rather than through the window.
     */
    public static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * Press and release at one point with no time between them.
     */
    public static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** Like TvFixture.waitFor, but the main looper's clock moves on too, so delayed messages run. */
    public static void waitFor(BooleanSupplier condition, long ms) {
        TvFixture.waitFor(() -> {
            // Each poll moves the main looper's clock by 20 ms and runs what falls due, then
            // checks the condition.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, ms);
    }

    public static void await(TvFixture f, String prefix) throws InterruptedException {
        // The prefix doubles as the failure message, so a missing message is named in the report.
        assertNotNull(prefix, f.tv.awaitMessage(prefix, 10000));
    }

    /**
     * Depth-first walk that collects KeyCodeButtons; it does not search the children of a
     * KeyCodeButton.
     */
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
            // The plain remote sends SWICHEVENT 0; the picture screens below send 1.
            await(f, "SWICHEVENT\r\n0");
            java.util.List<View> keys = new java.util.ArrayList<View>();
            keyButtons(a.findViewById(R.id.root_mirror_tv), keys);
            for (View k : keys) {
                // Tapping at (1,1) stays inside each button whatever its size.
                tap(k, 1, 1);
            }
            // Each listed code must reach the TV; buttons sending further codes are not checked.
            for (int code : new int[] {26, 164, 82, 4, 3, 25, 24, 167, 166}) {
                await(f, "KEYEVENT\r\n" + code);
            }
            View dpad = a.findViewById(R.id.remote_dpad);
            // A tap near the top edge of the d-pad's centre column gives 19. Its centre gives 66,
            // KEYCODE_ENTER.
            tap(dpad, dpad.getWidth() / 2f, 2);
            await(f, "KEYEVENT\r\n19");
            tap(dpad, dpad.getWidth() / 2f, dpad.getHeight() / 2f);
            await(f, "KEYEVENT\r\n66");
            // Hardware volume keys are forwarded: KEYCODE_VOLUME_DOWN is 25.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
            await(f, "KEYEVENT\r\n25");
            int phoneWidth = a.getResources().getDisplayMetrics().widthPixels;
            // The phone's width spans the TV's 1920, so a quarter of it gives x = 1920 / 4 = 480,
            // and y 0 stays 0. Action 0 is down and 1 is up; the trailing 0 in each point is the
            // pointer id.
            tap(a.findViewById(R.id.touch_pad), phoneWidth / 4f, 0);
            await(f, "TOUCHEVENT\r\n0\r\n[={480.0,0.0,0}]");
            await(f, "TOUCHEVENT\r\n1\r\n[={480.0,0.0,0}]");
        } finally {
            c.pause().stop().destroy();
            f.stop();
        }
    }

    static Bitmap shown(ImageView v) {
        // Null while nothing, or a drawable that is not a bitmap, is set, so polling this tells
        // when the first frame appears.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    /** The TV's picture: frames from the stand-in show and refresh; touches go back; exit disables the mouse. */
    @Test
    public void tvPictureShowsAndTakesTouches() throws Exception {
        TvFixture f = TvFixture.start().connect();
        ActivityController<RemoteMainActivity> c = Robolectric.buildActivity(RemoteMainActivity.class, mirror()).setup();
        try {
            RemoteMainActivity a = c.get();
            await(f, "SWICHEVENT\r\n1");
            final ImageView picture = (ImageView) a.findViewById(R.id.full_touchPad_mouse);
            waitFor(() -> shown(picture) != null, 20000);
            final Bitmap first = shown(picture);
            // The first frame shown must keep the fixture's 640x360 size.
            assertEquals(640, first.getWidth());
            assertEquals(360, first.getHeight());
            // Compares by identity: the wait ends only once a different Bitmap object is shown.
            waitFor(() -> shown(picture) != first, 20000);
            View root = a.findViewById(R.id.root_mirror_tv);
            tap(root, root.getWidth() / 2f, root.getHeight() / 2f);
            // Picture touches are scaled to 1280x720, as the two-finger test shows, so the root's
            // centre gives x 640; only x is in the checked prefix.
            await(f, "MIRRORTOUCHEVENT\r\n0\r\n[={640.0,");
            a.findViewById(R.id.hisense_iv_close).performClick();
            await(f, "MOUSEENABLEEVENT\r\n0");
        } finally {
            c.pause().stop().destroy();
            f.stop();
        }
    }

    /** With no connection, or once the TV hangs up, the TV picture's reader and the command drain end. */
    @Test
    public void readersEndWhenTheTvHangsUp() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        // No fixture is connected yet, so the reader must end on its own within 10 s. The empty
        // lambda ignores its flag.
        Thread reader = new Thread(new InputHandler(flg -> { }, app));
        reader.start();
        reader.join(10000);
        assertFalse(reader.isAlive());
        TvFixture f = TvFixture.start().connect();
        reader = new Thread(new InputHandler(flg -> { }, app));
        reader.start();
        // Hanging up while the connected reader runs; it must notice and end.
        f.stop();
        reader.join(10000);
        assertFalse(reader.isAlive());
        // Runs after the hang-up, so clearSocketBuffer must return rather than block on the
        // dropped connection.
        Thread drain = new Thread(() -> new CommandHanler(app).clearSocketBuffer());
        drain.start();
        drain.join(10000);
        assertFalse(drain.isAlive());
    }

    /** The screen side's shell helper runs the command it is given. */
    @Test
    public void shellHelperRunsTheCommand() {
        // The command's output must come back as exactly "tv".
        assertEquals("tv", ShellHelper.shellCmd("echo tv", 1));
    }

    /** Lets the system start the services the app asked for (MsgPassService writes CLEAR to the TV). */
    public static void startServices() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Unlike PlayControlTest.runServices, every queued Intent is built as MsgPassService
            // without checking its component.
            Robolectric.buildService(MsgPassService.class, i).create().startCommand(0, 1);
        }
    }

    static Intent mirror() {
        // With startMirror true the screen opens on the TV picture (it sends SWICHEVENT 1).
        // Callers switch to V2 with setClass, which keeps these extras.
        return new Intent(RuntimeEnvironment.getApplication(), RemoteMainActivity.class)
                .putExtra("startMirror", true).putExtra("currentSource", 0);
    }

    /** Drawing on the TV's picture: pen, colour, size, a stroke and the eraser reach the TV; the stroke shows. */
    @Test
    public void drawingReachesTheTv() throws Exception {
        TvFixture f = TvFixture.start().connect();
        ActivityController<RemoteMainActivity> c = Robolectric.buildActivity(RemoteMainActivity.class, mirror()).setup();
        try {
            RemoteMainActivity a = c.get();
            View pen = a.findViewById(R.id.btn_pen);
            pen.performClick();
            // The first pen click turns drawing on and opens the settings dialog. The second sends
            // DRAW 0, and the third sends DRAW 1 and opens the dialog again.
            await(f, "DRAW\r\n1");
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.bcb_back_color_11).performClick();
            // Colour button 11 is red, sent as the signed int Color.RED, -65536.
            await(f, "PEN_COLOR\r\n" + Color.RED);
            pen.performClick();
            await(f, "DRAW\r\n0");
            pen.performClick();
            await(f, "DRAW\r\n1");
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.bsb_back_size_02).performClick();
            await(f, "PEN_SIZE\r\n12");
            // Runs what the clicks posted before the paint view is touched.
            shadowOf(Looper.getMainLooper()).idle();
            View paint = a.findViewById(R.id.my_paint_view);
            touch(paint, MotionEvent.ACTION_DOWN, 10, 20);
            touch(paint, MotionEvent.ACTION_MOVE, 60, 20);
            touch(paint, MotionEvent.ACTION_UP, 60, 20);
            // Down, move and up must produce these four messages: IS_PAINT true, PAINT_MSG, POINTS
            // and IS_PAINT false.
            await(f, "IS_PAINT\r\ntrue");
            await(f, "PAINT_MSG\r\n0 ");
            await(f, "POINTS\r\n[");
            await(f, "IS_PAINT\r\nfalse");
            // Robolectric's canvas records drawing calls as text. Drawing the paint view into it
            // exposes the stroke's path: a move to (10,20), then a point at (60,20).
            Canvas canvas = new Canvas(Bitmap.createBitmap(paint.getWidth(), paint.getHeight(), Bitmap.Config.ARGB_8888));
            paint.draw(canvas);
            assertTrue(shadowOf(canvas).getDescription().contains("Path [Point(10.0,20.0,MOVE_TO), Point(60.0,20.0,"));
            a.findViewById(R.id.btn_eraser).performClick();
            // The eraser's CLEAR goes through MsgPassService, so it reaches the TV only once the
            // queued service runs.
            startServices();
            await(f, "CLEAR\r\ntrue");
        } finally {
            c.pause().stop().destroy();
            f.stop();
        }
    }

    /** V2, the screen a TV with feature bit 21 opens: the pen shows its settings; colour and size reach the TV; the stroke is red. */
    @Test
    public void penSettingsOnTheSecondTvScreen() throws Exception {
        TvFixture f = TvFixture.start("tv.features", "sn=0x200000").connect();
        ActivityController<RemoteMainActivityV2> c = Robolectric.buildActivity(RemoteMainActivityV2.class,
                mirror().setClass(RuntimeEnvironment.getApplication(), RemoteMainActivityV2.class)).setup();
        try {
            RemoteMainActivityV2 a = c.get();
            View pen = a.findViewById(R.id.btn_pen);
            pen.performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.bcb_back_color_11).performClick();
            await(f, "PEN_COLOR\r\n" + Color.RED);
            // No DRAW message is checked for V2. The two clicks switch the pen off and on so the
            // settings dialog opens again for the size.
            pen.performClick();
            pen.performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.bsb_back_size_02).performClick();
            await(f, "PEN_SIZE\r\n12");
            shadowOf(Looper.getMainLooper()).idle();
            View paint = a.findViewById(R.id.my_paint_view);
            touch(paint, MotionEvent.ACTION_DOWN, 10, 20);
            touch(paint, MotionEvent.ACTION_MOVE, 60, 20);
            // There is no ACTION_UP, so the path still in progress is what gets drawn; its paint
            // must carry the red picked above.
            Canvas canvas = new Canvas(Bitmap.createBitmap(paint.getWidth(), paint.getHeight(), Bitmap.Config.ARGB_8888));
            paint.draw(canvas);
            assertEquals(Color.RED, shadowOf(canvas).getDrawnPathPaint(0).getColor());
        } finally {
            c.pause().stop().destroy();
            f.stop();
        }
    }

    /** Scrolls the tools panel to the tool, checks it lies whole in the window and taps it there. */
    static void tapInWindow(Activity a, int id) {
        Rect shown = reach(a, id);
        // Tapping the decor view goes through normal hit-testing, so the tap reaches whatever view
        // lies on top at that point.
        tap(a.getWindow().getDecorView(), shown.exactCenterX(), shown.exactCenterY());
        shadowOf(Looper.getMainLooper()).idle(); // the click is posted
    }

    /** Scrolls the tools panel to the tool and checks it lies whole in the window; returns where. */
    static Rect reach(Activity a, int id) {
        View tool = a.findViewById(id);
        // With immediate true, the scrolling parents move to the tool without animating.
        tool.requestRectangleOnScreen(new Rect(0, 0, tool.getWidth(), tool.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        Rect shown = new Rect();
        // getGlobalVisibleRect is false when nothing of the tool shows. Equal heights mean it is
        // not clipped at top or bottom.
        assertTrue(tool.getGlobalVisibleRect(shown));
        assertEquals(tool.getHeight(), shown.height());
        return shown;
    }

    /**
     * The ten tools each picture screen must show whole whenever the panel is open.
     */
    static final int[] TOOLS = {R.id.btn_pen, R.id.btn_touch, R.id.btn_eraser, R.id.btn_screen_pro, R.id.btn_screen,
            R.id.btn_home_pro, R.id.btn_back_pro, R.id.btn_file, R.id.btn_app_pro, R.id.btn_min};

    /** A phone held landscape (780x360 dp): in both TV picture screens each tool can be tapped; Apps and Minimize do their jobs. */
    @Test
    @Config(qualifiers = "w780dp-h360dp-land-xhdpi")
    public void toolsCanBeTappedOnAPhoneHeldLandscape() throws Exception {
        TvFixture f = TvFixture.start().connect();
        try {
            for (Class<? extends Activity> screen : Arrays.asList(RemoteMainActivity.class, RemoteMainActivityV2.class)) {
                ActivityController<? extends Activity> c = Robolectric.buildActivity(screen,
                        mirror().setClass(RuntimeEnvironment.getApplication(), screen)).setup();
                try {
                    Activity a = c.get();
                    // a finger taps the ball where it starts (bottom right): the first and the third tap open the panel, every tool whole in the window
                    shadowOf(Looper.getMainLooper()).idle();
                    View ball = a.findViewById(R.id.dv_main);
                    // Pass one taps once; pass two taps twice more. Tap one opens the panel, tap
                    // two closes it and tap three opens it again, and every tool must then show at
                    // full width and height.
                    for (int taps = 1; taps <= 2; taps++) {
                        for (int i = 0; i < taps; i++) {
                            tap(ball, 10, 10);
                        }
                        shadowOf(Looper.getMainLooper()).idle();
                        for (int id : TOOLS) {
                            View tool = a.findViewById(id);
                            Rect shown = new Rect();
                            assertTrue(tool.getGlobalVisibleRect(shown));
                            assertEquals(tool.getWidth() + "x" + tool.getHeight(), shown.width() + "x" + shown.height());
                        }
                    }
                    // The pen goes first so the Apps tap can be seen hiding the paint view.
                    a.findViewById(R.id.btn_pen).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    assertEquals(View.VISIBLE, a.findViewById(R.id.my_paint_view).getVisibility());
                    tapInWindow(a, R.id.btn_app_pro);
                    assertEquals(View.GONE, a.findViewById(R.id.my_paint_view).getVisibility());
                    assertEquals(ProFileActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
                    // MinimumFloatView is a shared instance, so in the V2 pass this also checks
                    // that the first screen's teardown hid it again.
                    assertFalse(MinimumFloatView.getInstance().getMVisibility());
                    tapInWindow(a, R.id.btn_min);
                    assertEquals(View.GONE, a.findViewById(R.id.btn_min).getVisibility());
                    // Minimize hides its own button and shows the float view.
                    assertTrue(MinimumFloatView.getInstance().getMVisibility());
                } finally {
                    c.pause().stop().destroy();
                }
            }
        } finally {
            f.stop();
        }
    }

    /** Screenshot of the TV: the stand-in's picture is saved in Pictures and shown in the dialog. */
    @Test
    public void screenshotIsSavedAndShown() throws Exception {
        TvFixture f = TvFixture.start().connect();
        ActivityController<RemoteMainActivity> c = Robolectric.buildActivity(RemoteMainActivity.class, mirror()).setup();
        try {
            c.get().findViewById(R.id.btn_screen_pro).performClick();
            // the progress dialog shown while the TV takes the picture is an AlertDialog too
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.iv_capture_image) != null, 20000);
            ImageView shown = (ImageView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.iv_capture_image);
            assertNotNull(shown(shown));
            File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
            // Pictures must hold exactly one file, the saved screenshot.
            assertEquals(1, saved.length);
            BitmapFactory.Options size = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the size without decoding pixels. The width must match
            // the fixture's 640.
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(saved[0].getPath(), size);
            assertEquals(640, size.outWidth);
        } finally {
            c.pause().stop().destroy();
            f.stop();
        }
    }

    /** Leaving either TV picture screen while its screenshot is taken: the capture ends, and no dialog opens on the closed screen. */
    @Test
    public void screenshotAfterLeavingOpensNoDialog() throws Exception {
        TvFixture f = TvFixture.start().connect();
        try {
            for (Class<? extends Activity> screen : Arrays.asList(RemoteMainActivity.class, RemoteMainActivityV2.class)) {
                ActivityController<? extends Activity> c = Robolectric.buildActivity(screen,
                        mirror().setClass(RuntimeEnvironment.getApplication(), screen)).setup();
                c.get().findViewById(R.id.btn_screen_pro).performClick();
                // Right after the click, the latest dialog is the progress dialog.
                final android.app.Dialog progress = ShadowDialog.getLatestDialog();
                c.get().findViewById(R.id.hisense_iv_close).performClick();
                c.pause().stop().destroy();
                waitFor(() -> !progress.isShowing(), 20000);
                // No dialog opened later: the latest is still the progress dialog, now dismissed.
                assertEquals(progress, ShadowDialog.getLatestDialog());
            }
        } finally {
            f.stop();
        }
    }

    /** Both TV picture screens: two fingers reach the TV each at its own place; closing the screen lets go of the accelerometer. */
    @Test
    public void twoFingersAndTheAccelerometer() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        // Without an added accelerometer, the shadow sensor manager has none to hand the screens.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        TvFixture f = TvFixture.start().connect();
        try {
            for (Class<? extends Activity> screen : Arrays.asList(RemoteMainActivity.class, RemoteMainActivityV2.class)) {
                ActivityController<? extends Activity> c = Robolectric.buildActivity(screen,
                        mirror().setClass(RuntimeEnvironment.getApplication(), screen)).setup();
                try {
                    // The activity itself registers as the sensor listener.
                    assertTrue(sensors.hasListener((SensorEventListener) c.get()));
                    View root = c.get().findViewById(R.id.root_mirror_tv);
                    MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
                    MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
                    for (int i = 0; i < 2; i++) {
                        ids[i].id = i;
                        // Finger 0 sits at a quarter of the root and finger 1 at three quarters,
                        // on both axes.
                        at[i].x = root.getWidth() * (1 + 2 * i) / 4f;
                        at[i].y = root.getHeight() * (1 + 2 * i) / 4f;
                    }
                    long t = SystemClock.uptimeMillis();
                    // One ACTION_MOVE carries both pointers. The remaining arguments are meta and
                    // button state 0, precision 1, and zero for device, edge flags, source and
                    // flags.
                    root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
                    // Scaled to 1280x720: a quarter gives (320,180) and three quarters (960,540).
                    // Each point ends with its pointer id.
                    await(f, "MIRRORTOUCHEVENT\r\n2\r\n[={320.0,180.0,0}={960.0,540.0,1}]");
                } finally {
                    c.pause().stop().destroy();
                }
                // After destroy, the activity must no longer be registered.
                assertFalse(sensors.hasListener((SensorEventListener) c.get()));
            }
        } finally {
            f.stop();
        }
    }

    /** A key button made in code takes a label and draws. */
    @Test
    public void keyButtonMadeInCodeDraws() {
        KeyCodeButton button = new KeyCodeButton(RuntimeEnvironment.getApplication());
        button.setText("OK");
        // There is no assertion: the test passes if construction and drawing throw nothing.
        button.draw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
    }

    static void ask(TvFixture f) {
        try {
            // Wraps IOException so ask can run inside waitFor's BooleanSupplier, which cannot
            // throw checked exceptions.
            f.tv.sendControl(1536);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * At xhdpi, as phones are: the TV asks for the keyboard (1536 on UDP 12305): it opens, and
     * text, one Enter a press and Delete go to the TV; the menu ball lies whole inside the window.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void typingWhenTheTvAsks() throws Exception {
        TvFixture f = TvFixture.start().connect();
        ActivityController<RemoteMainActivity> c = Robolectric.buildActivity(RemoteMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RemoteMainActivity.class)).setup();
        try {
            RemoteMainActivity a = c.get();
            final ShadowInputMethodManager ime = shadowOf((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE));
            waitFor(() -> {
                // The request is sent again on each poll until the soft keyboard shows, so a
                // single lost UDP packet does not fail the test.
                ask(f);
                return ime.isSoftInputVisible();
            }, 20000);
            View field = a.findViewById(R.id.pesudo_edittest);
            assertTrue(field.isFocused());
            // Text committed through the field's input connection counts as typing. The TV gets
            // CONTENT 1 and then CONTENT 0, each with the text.
            field.onCreateInputConnection(new EditorInfo()).commitText("tv", 1);
            await(f, "CONTENT\r\n1\r\n0 tv");
            await(f, "CONTENT\r\n0\r\n0 tv");
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            // Enter's down and up together must yield exactly one KEYEVENT 66, as the count below
            // checks.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            await(f, "KEYEVENT\r\n66");
            // Delete is sent on ACTION_UP alone.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            await(f, "KEYEVENT\r\n67");
            assertEquals(1, f.tv.messages().stream().filter(m -> m.startsWith("KEYEVENT\r\n66")).count());
            View ball = a.findViewById(R.id.dv_main);
            assertTrue(ball.getBottom() <= ((View) ball.getParent()).getHeight());
            // At xhdpi the density is 2, so the ball must be at least 80 px tall.
            assertTrue(ball.getHeight() >= 40 * a.getResources().getDisplayMetrics().density);
        } finally {
            c.pause().stop().destroy();
            f.stop();
        }
    }

    /** The keyboard screen sends what is typed and closes when the soft keyboard goes away. */
    @Test
    public void keyboardScreenTypesAndClosesWithTheKeyboard() throws Exception {
        TvFixture f = TvFixture.start().connect();
        ActivityController<KeyboardActivity> c = Robolectric.buildActivity(KeyboardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), KeyboardActivity.class)).setup();
        try {
            KeyboardActivity a = c.get();
            View field = a.findViewById(R.id.text_feedback_chars);
            field.onCreateInputConnection(new EditorInfo()).commitText("ok", 1);
            await(f, "CONTENT\r\n1\r\n0 ok");
            // The soft keyboard takes the lower part of the window: Robolectric's visible frame is the display's.
            View decor = a.getWindow().getDecorView();
            ShadowDisplay display = shadowOf(a.getWindowManager().getDefaultDisplay());
            // Halving the display height leaves the visible frame smaller than the window, which
            // the screen reads as the keyboard showing; it must stay open.
            display.setHeight(decor.getHeight() / 2);
            decor.getViewTreeObserver().dispatchOnGlobalLayout();
            assertFalse(a.isFinishing());
            // At full height again, the keyboard counts as gone and the screen finishes.
            display.setHeight(decor.getHeight());
            decor.getViewTreeObserver().dispatchOnGlobalLayout();
            assertTrue(a.isFinishing());
        } finally {
            c.pause().stop().destroy();
            f.stop();
        }
    }
}
