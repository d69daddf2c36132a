/*
 * Tests each way HisenseQRActivity can connect to a TV run by TvFixture, starting from
 * HisenseClientActivity, which opens the connect screen for a result. startConnectScreen builds
 * the launcher, catches the request it makes and builds the connect screen from that intent,
 * storing main and qrRequest. deliverResult and title rely on those fields, so they must be called
 * after it. All waiting goes through until, which advances the paused main looper while background
 * threads run in real time. Screens built here are kept in connectScreens and torn down in
 * leaveScreens, which also stops the launcher's heartbeat loop.
 */
package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalletia.escreen.util.SharedPreferencesUtil;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import tvstub.TvStandIn;

/** Connecting to the TV stand-in in each way the connect screen offers, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ConnectTest {

    /**
     * The NFC launch test reads this text from a tag, and the write test expects a tag to end up
     * holding exactly this text.
     */
    private static final String NFC_TEXT =
            "ssid=StandInTV&ip=127.0.0.1&password=&mode=1&isAp=false&Registered=true&macAddress=02:00:00:00:00:01";

    private final Context app = RuntimeEnvironment.getApplication();
    private HisenseClientActivity main;
    /**
     * The launcher's request to open the connect screen, kept so that deliverResult can hand the
     * result back under the same intent.
     */
    private ShadowActivity.IntentForResult qrRequest;

    @Before
    public void setUp() throws Exception {
        // frames (the connecting spinner repeats forever) come as the clock moves, not at once
        ShadowChoreographer.setPaused(true);
        // With FIRST_OPEN false the welcome guide is not started; the welcome test sets it back to
        // true for itself.
        SharedPreferencesUtil.putBoolean(app, SharedPreferencesUtil.FIRST_OPEN, false);
        // Every permission the connect paths ask for is granted up front, so no runtime permission
        // request interrupts a test.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.NFC, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // the phone is on the TV's Wi-Fi, at an address of this machine
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.9"));
        // The SSID matches the ssid field that the QR and NFC texts carry.
        shadowOf(wifi).setSSID("StandInTV");
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(wifi);
        shadowOf(wm).setIs5GHzBandSupported(true);
    }

    /** Connect screens started here; leaving them ends their discovery threads. */
    private final List<ActivityController<HisenseQRActivity>> connectScreens = new ArrayList<ActivityController<HisenseQRActivity>>();

    @After
    public void leaveScreens() {
        for (ActivityController<HisenseQRActivity> c : connectScreens) {
            c.pause().stop().destroy();
        }
        // main is null in tests that never start the launcher.
        if (main != null) {
            main.isSendHeartBeat = false; // ends its host channel heartbeat loop
        }
    }

    private HisenseQRActivity openConnectScreen(Intent intent) {
        // The screen is registered before it is returned, so it is torn down even when a test
        // fails later.
        ActivityController<HisenseQRActivity> c = Robolectric.buildActivity(HisenseQRActivity.class, intent).setup();
        connectScreens.add(c);
        return c.get();
    }

    /** Starts the launcher and the connect screen it opens for a result. */
    private HisenseQRActivity startConnectScreen(Intent launch) {
        // The launch intent is null in most tests; the NFC test uses it to hand the launcher a
        // tag.
        main = Robolectric.buildActivity(HisenseClientActivity.class, launch).setup().get();
        // The launcher must start the connect screen for a result within 15 seconds.
        qrRequest = awaitStarted(main, HisenseQRActivity.class.getName());
        return openConnectScreen(qrRequest.intent);
    }

    /**
     * Waits for the connect screen to finish and hands its result to the launcher, which then
     * opens the host channel.
     */
    private int deliverResult(HisenseQRActivity qr, TvFixture f) {
        // Gives the connect screen up to 30 seconds to finish after its connection attempt.
        until(qr::isFinishing, 30000);
        ShadowActivity s = shadowOf(qr);
        // Only the code and intent the screen set are passed on; after this the launcher is
        // expected to open the host channel.
        shadowOf(main).receiveResult(qrRequest.intent, s.getResultCode(), s.getResultIntent());
        // The host channel counts as open once the TV has received any message containing
        // reportClientInfo, within 20 seconds.
        until(() -> f.tv.messages().stream().anyMatch(m -> m.contains("reportClientInfo")), 20000);
        // 200 for the list, QR, PIN and password paths and 201 for the NFC path, as the tests
        // below expect.
        return s.getResultCode();
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.tv_title)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the stand-in to show up in the list and taps it. */
    private static void tapListedTv(HisenseQRActivity qr, String name) {
        final ListView list = qr.findViewById(R.id.device_rv_view);
        // Exactly one entry is required, so a second discovered TV fails the wait instead of
        // picking the wrong row.
        until(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1, 15000);
        // getView with a null convertView builds a fresh row, used both to read the name and as
        // the clicked view.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(name, ((TextView) row.findViewById(R.id.text1)).getText().toString());
        // The item click passes position 0 and id 0 to the list's listener.
        list.performItemClick(row, 0, 0);
    }

    /** Taps the scan button and returns the scanner the connect screen starts for a result. */
    private static ShadowActivity.IntentForResult tapScan(HisenseQRActivity qr) {
        qr.findViewById(R.id.iv_scanqr).performClick();
        return awaitStarted(qr, QRCaptureActivity.class.getName());
    }

    /** Waits until a screen of that class, or with that action, is started for a result. */
    private static ShadowActivity.IntentForResult awaitStarted(Activity from, String classOrAction) {
        // A one-element array lets the lambda hand back the match, since a lambda cannot assign a
        // local variable.
        final ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        until(() -> {
            ShadowActivity.IntentForResult r;
            // Every started intent taken off the queue is consumed, so intents that do not match
            // are gone for later calls.
            while ((r = shadowOf(from).getNextStartedActivityForResult()) != null) {
                // An intent with no component is matched by its action, as with the screen-capture
                // consent below.
                String name = r.intent.getComponent() != null ? r.intent.getComponent().getClassName() : r.intent.getAction();
                if (classOrAction.equals(name)) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        }, 15000);
        return found[0];
    }

    /** Runs the main looper past the next frame (layout waits for it; messages queue behind). */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    static void until(BooleanSupplier condition, long ms) {
        // Real time bounds the wait: with ms at 15000 the loop gives up after about 15 real
        // seconds, while the looper's clock moves 50 ms on each turn.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            // The condition is checked before each idle, so one that already holds returns at once
            // without moving the clock.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The short real sleep lets socket and discovery threads make progress between
                // looper turns.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void listedTvConnectsOnTapAndMainScreenShowsItsName() throws Exception {
        TvFixture f = TvFixture.start("tv.name", "Living Room TV");
        try {
            HisenseQRActivity qr = startConnectScreen(null);
            tapListedTv(qr, "Living Room TV");
            // Waiting for the screen to finish first allows the host socket to be checked before
            // the launcher has the result.
            until(qr::isFinishing, 30000);
            // the stand-in's features mark it Pro: the screen opened its host channel first
            assertNotNull(((ContextApp) app).getmHostSocket());
            assertEquals(200, deliverResult(qr, f));
            assertEquals("Living Room TV", title());
            // After connecting, the TV must also receive a sayHello within a second.
            assertNotNull(f.tv.awaitMessage("sayHello", 1000));
        } finally {
            f.stop();
        }
    }

    @Test
    public void qrCodeInCameraFrameConnectsToItsIp() throws Exception {
        TvFixture f = TvFixture.start("tv.name", "QR TV");
        try {
            HisenseQRActivity qr = startConnectScreen(null);
            ShadowActivity.IntentForResult scan = tapScan(qr);
            ActivityController<QRCaptureActivity> camera = Robolectric.buildActivity(QRCaptureActivity.class, scan.intent).setup();
            android.view.ViewGroup content = camera.get().findViewById(android.R.id.content);
            SurfaceView preview = (SurfaceView) content.getChildAt(0);
            // The preview's holder callbacks are run by hand with that holder, before the screen's
            // camera field is read.
            for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
                c.surfaceCreated(preview.getHolder());
            }
            Camera device = ReflectionHelpers.getField(camera.get(), "mCamera");
            Camera.Size size = device.getParameters().getPreviewSize();
            // The QR text gives the TV's address with port 8121 and a URL-encoded device name,
            // which becomes the title once connected.
            shadowOf(device).invokePreviewCallback(frame("ssid=StandInTV&ip=127.0.0.1:8121&devicename=QR%20TV", size.width, size.height));

            // Decoding the frame is expected to finish the scanner at once, without a looper turn,
            // so its result can be passed on directly.
            assertTrue(camera.get().isFinishing());
            // The scanner's result is handed back to the connect screen by hand, as the system
            // would do on return.
            shadowOf(qr).receiveResult(scan.intent, shadowOf(camera.get()).getResultCode(), shadowOf(camera.get()).getResultIntent());
            assertEquals(200, deliverResult(qr, f));
            assertEquals("QR TV", title());
        } finally {
            f.stop();
        }
    }

    /** An NV21 preview frame showing a QR code of text. */
    private static byte[] frame(String text, int w, int h) throws Exception {
        // The QR code is encoded at the full frame size, so each matrix cell maps to one pixel;
        // get(x, y) is true for a dark module.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
        byte[] nv21 = new byte[w * h * 3 / 2];
        // 128 leaves the chroma bytes after the luma plane neutral; only the first w*h bytes are
        // written afterwards.
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Dark modules become luma 0 and light ones 255; for w=640 the pixel at x=3, y=2
                // is byte 2*640+3 = 1283.
                nv21[y * w + x] = m.get(x, y) ? 0 : (byte) 255;
            }
        }
        return nv21;
    }

    @Test
    public void unregisteredTvInQrIsRefused() throws Exception {
        TvFixture f = TvFixture.start();
        try {
            HisenseQRActivity qr = startConnectScreen(null);
            ShadowActivity.IntentForResult scan = tapScan(qr);
            // The scanner is skipped: its result goes straight to the connect screen, with a
            // SCAN_RESULT that marks the TV as not registered.
            shadowOf(qr).receiveResult(scan.intent, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", "ip=127.0.0.1&LocationIP=127.0.0.1&LANCast=true&Registered=false"));
            // One settle lets the toast and the failure view appear.
            settle();
            assertEquals(app.getString(R.string.tv_qr_tips), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, qr.findViewById(R.id.ll_faild).getVisibility());
            // Waiting 3 seconds for no auth message shows that the refusal comes before any
            // authentication is sent.
            assertNull(f.tv.awaitMessage("auth", 3000));
        } finally {
            f.stop();
        }
    }

    @Test
    public void pinConnectsToTheAddressItEncodes() throws Exception {
        TvFixture f = TvFixture.start("tv.name", "PIN TV");
        try {
            HisenseQRActivity qr = startConnectScreen(null);
            ((EditText) qr.findViewById(R.id.et_pin_code)).setText(TvStandIn.pinOf(InetAddress.getByName("127.0.0.1")));
            // Setting the PIN text alone starts the connection, with no button clicked; the PIN
            // comes from pinOf for 127.0.0.1.
            assertEquals(200, deliverResult(qr, f));
            assertEquals("PIN TV", title());
            // The TV must receive the PIN in a CHECKPASSWORD message; these are the same eight
            // digits the next test types into a TV set to a different PIN.
            assertEquals("CHECKPASSWORD\r\n99942605", f.tv.awaitMessage("CHECKPASSWORD", 1000));
        } finally {
            f.stop();
        }
    }

    @Test
    public void pinTheTvDoesNotShowIsRefused() throws Exception {
        TvFixture f = TvFixture.start("tv.pin", "12345678");
        try {
            HisenseQRActivity qr = startConnectScreen(null);
            ((EditText) qr.findViewById(R.id.et_pin_code)).setText("99942605");
            // The typed PIN does not match the 12345678 this TV is set to, so the failure view
            // must appear within 20 seconds.
            until(() -> qr.findViewById(R.id.ll_faild).getVisibility() == View.VISIBLE, 20000);
            assertEquals(app.getString(R.string.connect_faild_tv), text(qr, R.id.tv_scan_tip_faild));
            // A refused PIN must stop the flow before getserverinfo is requested.
            assertNull(f.tv.awaitMessage("getserverinfo", 500));
        } finally {
            f.stop();
        }
    }

    @Test
    public void passwordDialogRefusesEmptyAndWrongAndTakesTheRightOne() throws Exception {
        TvFixture f = TvFixture.start("tv.name", "Locked TV", "tv.password", "secret");
        try {
            HisenseQRActivity qr = startConnectScreen(null);
            tapListedTv(qr, "Locked TV");
            until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Confirming with an empty field must leave the dialog open and show a toast.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            assertEquals(app.getString(R.string.tv_password_empty), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());

            ((EditText) dialog.findViewById(R.id.et_dialog_input)).setText("guess");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            // A wrong password shows the password error in the connect screen's failure view.
            assertEquals(app.getString(R.string.tv_password_error), text(qr, R.id.tv_scan_tip_faild));

            // After reconnect, the TV has to be listed and tapped a second time.
            qr.findViewById(R.id.bt_reconnect).performClick();
            tapListedTv(qr, "Locked TV");
            // A new dialog instance is awaited, so the old dialog is not mistaken for the second
            // prompt.
            until(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 20000);
            AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) again.findViewById(R.id.et_dialog_input)).setText("secret");
            again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(200, deliverResult(qr, f));
            assertEquals("Locked TV", title());
        } finally {
            f.stop();
        }
    }

    @Test
    public void nfcTagDeliveredToLauncherConnects() throws Exception {
        TvFixture f = TvFixture.start("tv.name", "NFC TV");
        try {
            NdefMessage tag = new NdefMessage(NdefRecord.createMime("text/plain", NFC_TEXT.getBytes(StandardCharsets.UTF_8)));
            // The NDEF message rides on an NDEF_DISCOVERED intent of type text/plain, which the
            // launcher gets as its launch intent; it reaches the connect screen through the
            // request the launcher starts.
            HisenseQRActivity qr = startConnectScreen(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                    .setType("text/plain").putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{tag}));
            // The NFC path finishes with 201, not the 200 of the other paths.
            assertEquals(201, deliverResult(qr, f));
            assertEquals("NFC TV", title());
        } finally {
            f.stop();
        }
    }

    @Test
    public void writesWhatGetNetworkInfoReturnedToTheTag() throws Exception {
        TvFixture f = TvFixture.start().connect();
        try {
            ActivityController<WriteNFCTextActivity> c = Robolectric.buildActivity(WriteNFCTextActivity.class).setup();
            // The screen asks the connected TV for GetNetworkInfo as it starts, before any tag is
            // presented.
            assertNotNull(f.tv.awaitMessage("GetNetworkInfo", 5000));
            final NdefMessage[] written = new NdefMessage[1];
            Tag tag = writableTag(written);
            String done = app.getString(R.string.tv_write_tag_success);
            // the tag is held to the phone until the screen has the TV's answer
            until(() -> {
                c.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
                return done.equals(text(c.get(), R.id.tv_nfc_wirte_title));
            }, 10000);
            // written[0] is filled by the tag's ndefWrite proxy, and only the first record is
            // checked.
            NdefRecord first = written[0].getRecords()[0];
            assertEquals("text/plain", first.toMimeType());
            assertEquals(NFC_TEXT, new String(first.getPayload(), StandardCharsets.UTF_8));
        } finally {
            f.stop();
        }
    }

    /** A blank writable NDEF tag that keeps what is written to it. */
    private static Tag writableTag(final NdefMessage[] written) {
        // A dynamic proxy answers every tag call: for ndefWrite it keeps the second argument, the
        // message, and every other call only gets a default return.
        INfcTag device = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("ndefWrite")) {
                        written[0] = (NdefMessage) args[1];
                    }
                    Class<?> r = method.getReturnType();
                    // Boolean methods answer true, int methods answer 0, and any other return type
                    // gets null.
                    return r == boolean.class ? Boolean.TRUE : r == int.class ? Integer.valueOf(0) : null;
                });
        Bundle ndef = new Bundle();
        // These extras describe a read-write NFC Forum type 2 tag with room for 1024 bytes of
        // NDEF.
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // The tag lists NDEF as its only technology, with the extras above and the proxy as its
        // service.
        Tag tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0, device);
        // Robolectric's Ndef.connect() only sets a flag; the tag records the connection as the
        // NFC service does, so that a write gets through to it
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }

    @Test
    public void heartbeatsOnBothChannelsAndTheTvsInviteAndDisconnect() throws Exception {
        TvFixture f = TvFixture.start("tv.name", "Pro TV");
        try {
            HisenseQRActivity qr = startConnectScreen(null);
            tapListedTv(qr, "Pro TV");
            deliverResult(qr, f);
            // the command channel's heartbeat service, as the system starts it
            Intent service = shadowOf((android.app.Application) app).getNextStartedService();
            // Started services are taken off the queue until the heartbeat one appears, since the
            // app may start others first.
            while (service.getComponent() == null || !service.getComponent().getClassName().equals(HeartBeatServer.class.getName())) {
                service = shadowOf((android.app.Application) app).getNextStartedService();
            }
            // The service is built from the intent the app used and given one start command, with
            // start id 1.
            Robolectric.buildService(HeartBeatServer.class, service).create().startCommand(0, 1);
            // The command channel's beat arrives as HeartBeat followed by live on its own line;
            // the host channel's beat, awaited next, is JSON starting with a heartbeat key.
            until(() -> f.tv.messages().contains("HeartBeat\r\nlive"), 20000);
            until(() -> f.tv.messages().stream().anyMatch(m -> m.startsWith("{\"heartbeat\"")), 20000);

            ShadowSettings.setCanDrawOverlays(true);
            f.tv.sendInNextHeartbeat("inviteCast");
            // The platform's own consent intent is built here only to learn its component or
            // action, which awaitStarted then matches.
            Intent consent = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
            assertNotNull(awaitStarted(main, consent.getComponent() != null ? consent.getComponent().getClassName() : consent.getAction()));

            f.tv.sendInNextHeartbeat("disconnectClient");
            // A disconnect must send the launcher back to the connect screen.
            awaitStarted(main, HisenseQRActivity.class.getName());
            until(() -> app.getString(R.string.disconnect_server).equals(ShadowToast.getTextOfLatestToast()), 5000);
            // the session is over: the app's socket is cleared, so no heartbeat dials the TV again
            until(() -> ContextApp.mSocket == null, 5000);
            // After seven more seconds of looper time, the socket must still be cleared.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            assertNull(ContextApp.mSocket);
        } finally {
            f.stop();
        }
    }

    @Test
    public void stoppedHeartbeatServiceBeatsNoMore() throws Exception {
        TvFixture f = TvFixture.start().connect();
        try {
            ServiceController<HeartBeatServer> service = Robolectric.buildService(HeartBeatServer.class).create().startCommand(0, 1);
            until(() -> f.tv.messages().contains("HeartBeat\r\nlive"), 20000);
            service.destroy();
            // Each 500 ms wait that finds a beat loops again, and the first empty wait ends the
            // loop.
            while (f.tv.awaitMessage("HeartBeat", 500) != null) {
                // the beats sent before the service stopped
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            // After seven seconds of looper time, no beat may arrive within a further second.
            assertNull(f.tv.awaitMessage("HeartBeat", 1000));
        } finally {
            f.stop();
        }
    }

    @Test
    public void leftConnectScreenPollsNoMore() {
        // No TV is started here; only the messages still queued after teardown are checked.
        ActivityController<HisenseQRActivity> c = Robolectric.buildActivity(HisenseQRActivity.class).setup();
        c.pause().stop().destroy();
        // mHandler is read by reflection to reach its message queue.
        Handler handler = ReflectionHelpers.getField(c.get(), "mHandler");
        assertFalse(handler.hasMessages(9999)); // the NFC state poll
        assertFalse(handler.hasMessages(HisenseQRActivity.NOT_FIND_DEVICE));
    }

    @Test
    public void connectionGuidePagesThroughThreePages() {
        HisenseQRActivity qr = startConnectScreen(null);
        qr.findViewById(R.id.iv_button_left).performClick();
        Intent guide = started(ConnectMethodActivity.class);
        ConnectMethodActivity a = Robolectric.buildActivity(ConnectMethodActivity.class, guide).setup().get();
        ViewPager pager = a.findViewById(R.id.vp_guide);
        LinearLayout dots = a.findViewById(R.id.ll);
        assertEquals(3, pager.getAdapter().getCount());
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page);
            for (int i = 0; i < 3; i++) {
                // On each page, exactly the dot at that page's index is enabled and the other two
                // are not.
                assertEquals(i == page, dots.getChildAt(i).isEnabled());
            }
        }
    }

    @Test
    public void welcomeGuideShowsOnFirstStartOnly() {
        SharedPreferencesUtil.putBoolean(app, SharedPreferencesUtil.FIRST_OPEN, true);
        startConnectScreen(null);
        Intent welcome = started(WelcomeGuideActivity.class);
        Robolectric.buildActivity(WelcomeGuideActivity.class, welcome).setup();

        // The second connect screen is opened directly, after the first start has already
        // happened.
        openConnectScreen(null);
        // No welcome guide may be started this time.
        assertNull(started(WelcomeGuideActivity.class));
    }

    /** The next screen of that class the app has started, or null. */
    private Intent started(Class<?> screen) {
        // Settling first lets starts posted to the looper reach the queue.
        settle();
        Intent i;
        // Non-matching started intents are consumed along the way, so a later call does not see
        // them.
        while ((i = shadowOf((android.app.Application) app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                return i;
            }
        }
        return null;
    }
}
