/*
 * Runs the main screen against a TV fixture and checks its tabs, file lists, cast panel and help
 * rows end to end. start builds the fixture with a tv.name of "Living room" plus the test's own
 * settings, sets the screen up, connects and hands it the connect screen's result. Helpers then
 * click views, wait for RecyclerView rows to be laid out and read what reached the TV. Messages
 * the app sends through MsgPassService reach the TV only when sent() passes the queued service
 * starts to the one service created in setUp; received() only idles the looper and polls. stop()
 * tears down the screens, service, fixture and server and restores SDK_INT.
 */
package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.SeekBar;

import com.belnenex.tools.HisenseStorageUtils;
import com.zalletia.emylive.EMyLiveProActivity;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivity;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivityTest;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivityV2;

import java.net.Socket;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import serverstub.ServerStub;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;

import com.belnenex.adapter.AudioAdapter;
import com.belnenex.adapter.DocumentFolderAdapter;
import com.belnenex.adapter.DocumentItemAdapter;
import com.belnenex.adapter.ImageAlbumAdapter;
import com.belnenex.client.bean.AudioItem;
import com.belnenex.util.MsgPassService;
import com.belnenex.adapter.PhotoGridAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs, from the app's start, connected to the TV stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HisenseClientActivityTest {

    /**
     * The TV fixture. It stays null until start, so stop() checks it first.
     */
    private TvFixture f;
    private ActivityController<HisenseClientActivity> controller;
    // the photo screen a test opens polls the TV until it is left
    private ActivityController<ImageControl> photoScreen;
    /**
     * The screen under test; the language test reads it again from the controller.
     */
    private HisenseClientActivity a;
    /**
     * Created in setUp but never started by the system. sent() calls onStartCommand on it for each
     * start the app queues.
     */
    private ServiceController<MsgPassService> msgPass;
    /**
     * Set only by the tests that need the update or feedback server; stop() stops it when present.
     */
    private ServerStub server;

    @Before
    public void setUp() throws Exception {
        // the phone's storage and media database
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        // The app's media queries and the test's media() inserts both go to this provider,
        // registered under the MediaStore authority.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        ProFileActivity.isOnMirror = false; // a fresh start: no file screen open
        // Only create() runs here. Robolectric queues the app's startService calls rather than
        // running them, which is why sent() forwards them.
        msgPass = Robolectric.buildService(MsgPassService.class).create();
    }

    /**
     * The app's start with the TV stand-in (its settings as "key", "value", ...); the connect
     * screen (request 10) connects to it, reads its features, and answers 200.
     */
    private void start(String features, String... settings) throws Exception {
        // The array is padded with nulls to fit, then the settings are copied in after the name.
        // With settings "tv.castMode", "0" it becomes "tv.name", "Living room", "tv.castMode",
        // "0".
        String[] all = Arrays.copyOf(new String[]{"tv.name", "Living room"}, 2 + settings.length);
        System.arraycopy(settings, 0, all, 2, settings.length);
        f = TvFixture.start(all);
        // The screen is fully set up before connect, so it starts with no connection and learns of
        // it through the result below.
        controller = Robolectric.buildActivity(HisenseClientActivity.class).setup();
        a = controller.get();
        f.connect();
        if (features != null) {
            ((ContextApp) a.getApplication()).setFeatures(features);
        }
        shadowOf(a).receiveResult(new Intent(a, HisenseQRActivity.class), 200, new Intent());
        // The title shows the TV's name once the screen is connected, and the test waits up to
        // 5000 for it.
        TvFixture.waitFor(() -> "Living room".equals(text(R.id.tv_title)), 5000);
        while (shadowOf(a).getNextStartedActivity() != null) {
            // the connect screen and the permission requests of the start are behind us
        }
    }

    @After
    public void stop() {
        // SDK_INT is restored first, so the documents test's value of 32 cannot leak into later
        // tests even if the teardown below throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
        try {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            if (photoScreen != null) {
                photoScreen.pause().stop().destroy();
            }
            msgPass.destroy();
        } finally {
            if (f != null) {
                f.stop();
            }
            if (server != null) {
                server.stop();
            }
        }
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        // The condition is already true and the limit is 0, so this call returns at once.
        TvFixture.waitFor(() -> true, 0);
    }

    /** A file the test writes in the phone's storage, with its row in the media database. */
    private Uri media(Uri table, String path, String mime, long duration, String artist) throws Exception {
        File file = file(path);
        file.getParentFile().mkdirs();
        // The file's contents are its own relative path. "Movies/clip.mp4" is therefore 15 bytes,
        // and the picked-document copy is checked against the text "Documents/report.pdf".
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(path.getBytes());
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        row.put(MediaStore.Audio.AudioColumns.DURATION, duration);
        row.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
        // The returned row URI is what the document test hands back as the picker's result.
        return a.getContentResolver().insert(table, row);
    }

    private static File file(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    private int icon(int id) {
        // Icons are compared by the drawable resource each image was created from.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private RecyclerView.Adapter<?> listed(int id) {
        final RecyclerView rv = (RecyclerView) a.findViewById(id);
        // The wait needs at least one item, so an empty list fails by timing out here.
        TvFixture.waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0, 10000);
        return rv.getAdapter();
    }

    /** The row's view once the list has laid it out. */
    private View row(int id, int position) {
        final RecyclerView rv = (RecyclerView) a.findViewById(id);
        // A holder exists only after layout. Each try advances the paused looper 50 ms until the
        // scrolled-to row has one.
        rv.scrollToPosition(position);
        TvFixture.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return rv.findViewHolderForAdapterPosition(position) != null;
        }, 10000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private void clickRow(int id, int position) {
        View row = row(id, position);
        // Rows whose root view has no click listener pass the tap to their first child instead.
        if (!row.hasOnClickListeners() && row instanceof ViewGroup) {
            row = ((ViewGroup) row).getChildAt(0); // the cell's icon takes the tap
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started(Class<?> screen) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        // A null screen expects an intent with no component, such as the system document picker's.
        // On a mismatch the assertion shows both class names.
        assertEquals(screen == null ? null : screen.getName(),
                next.getComponent() == null ? null : next.getComponent().getClassName());
        return next;
    }

    @Test
    public void albumsThenPhotoGridThenPhotoOpensOnTheTv() throws Exception {
        start(null);
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // One photo in a Trips folder and four in Camera make two albums, Camera listed first.
        media(images, "Pictures/Trips/a.jpg", "image/jpeg", 0, null);
        for (String name : new String[]{"b", "c", "d", "e"}) {
            media(images, "DCIM/Camera/" + name + ".jpg", "image/jpeg", 0, null);
        }
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        click(R.id.layout_key_files);
        click(R.id.iv_images);

        ImageAlbumAdapter albums = (ImageAlbumAdapter) listed(R.id.file_list);
        assertEquals(2, albums.getItemCount());
        assertEquals("Camera", albums.getItem(0).getTitle());
        clickRow(R.id.file_list, 0);
        RecyclerView grid = (RecyclerView) a.findViewById(R.id.gridview);
        // The photo grid has 3 columns; the video grid below has 2.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        PhotoGridAdapter photos = (PhotoGridAdapter) listed(R.id.gridview);
        assertEquals(4, photos.getItemCount());
        clickRow(R.id.gridview, 2);

        // The screen is kept in photoScreen so stop() destroys it and its polling of the TV ends.
        photoScreen = Robolectric.buildActivity(ImageControl.class, started(ImageControl.class)).setup();
        // The photo screen sends its Openfile without a MsgPassService start, so received() is
        // enough here.
        String open = received("Openfile", 10000);
        assertNotNull(open);
        // The one message must list photos 1 to 3 and start with the tapped photo 2.
        for (int i = 1; i <= 3; i++) {
            assertTrue(open, open.contains(URLHelper.encode(photos.getPhotoItem(i).getFile().getPath())));
        }
        assertEquals(open, 0, open.indexOf("Openfile\r\nOpen " + URLHelper.encode(photos.getPhotoItem(2).getFile().getPath())));
    }

    /** Runs the MsgPassService starts the app makes, as the system would; returns what reached the TV. */
    private String sent(String prefix) throws Exception {
        String[] msg = new String[1];
        TvFixture.waitFor(() -> {
            Intent service;
            while ((service = shadowOf(a.getApplication()).getNextStartedService()) != null) {
                if (service.getComponent() != null
                        && MsgPassService.class.getName().equals(service.getComponent().getClassName())) {
                    // Each queued start for MsgPassService runs on the one service, with flags 0
                    // and start id 1.
                    msgPass.get().onStartCommand(service, 0, 1);
                }
            }
            // Each pass polls the TV for 100 ms; the whole wait is limited to 10000.
            return (msg[0] = received(prefix, 100)) != null;
        }, 10000);
        return msg[0];
    }

    /** The next message with that prefix the stand-in got, waiting up to ms while the app runs. */
    private String received(String prefix, long ms) {
        String[] msg = new String[1];
        long end = System.currentTimeMillis() + ms;
        // Each pass idles the main looper, then polls the TV for 50 ms, until a message comes or
        // the deadline passes. With no message it returns null.
        while (msg[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                msg[0] = f.tv.awaitMessage(prefix, 50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return msg[0];
    }

    @Test
    public void videoGridShowsThumbDurationSizeAndOpensOnTheTv() throws Exception {
        start(null);
        // The clip's media row gives a duration of 3723000 ms.
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/clip.mp4", "video/mp4", 3723000, null);
        File clip = file("Movies/clip.mp4");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3723000");
        // Frame times are in microseconds: 3723000 ms × 1000 / 2 is the clip's midpoint, so a
        // thumbnail taken there gets this bitmap.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 3723000L * 1000 / 2, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        click(R.id.layout_key_files);
        click(R.id.iv_video);

        RecyclerView grid = (RecyclerView) a.findViewById(R.id.gridview);
        assertEquals(1, listed(R.id.gridview).getItemCount());
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        final View cell = row(R.id.gridview, 0);
        // 3723000 ms is 3723 s, or 1 h 2 min 3 s, shown as "01:02:03".
        assertEquals("01:02:03", ((TextView) cell.findViewById(R.id.tv_item_video_grid_duration)).getText().toString());
        // The size comes from the file's length: 15 bytes formats as "0.00MB".
        assertEquals(String.format("%.2fMB", clip.length() / 1024f / 1024f),
                ((TextView) cell.findViewById(R.id.tv_item_video_grid_size)).getText().toString());
        // The thumbnail arrives after the cell is bound, so the test waits for a bitmap drawable
        // to show.
        TvFixture.waitFor(() -> ((ImageView) cell.findViewById(R.id.iv_item_video_grid_icon)).getDrawable() instanceof BitmapDrawable, 10000);

        clickRow(R.id.gridview, 0);
        // The tap sends Openfile with the URL-encoded path and the video/mp4 type, then opens the
        // player with the same path in "filepath".
        assertEquals("Openfile\r\nOpen " + URLHelper.encode(clip.getPath()) + " video/mp4", sent("Openfile"));
        assertEquals(clip.getPath(), started(VideoPlayerActivity.class).getStringExtra("filepath"));

        // listed again with a new video: the grid shown before keeps the list it was given
        RecyclerView.Adapter<?> before = grid.getAdapter();
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/other.mp4", "video/mp4", 1000, null);
        click(R.id.iv_button_left);
        click(R.id.iv_video);
        TvFixture.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2, 10000);
        // The new listing shows 2 videos, while the adapter shown before still holds only 1.
        assertEquals(1, before.getItemCount());
    }

    @Test
    public void musicListByLetterWithHashLastOpensOnTheTv() throws Exception {
        start(null);
        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A title starting with a digit is expected under "#", which sorts after the letters.
        media(audio, "Music/9 lives.mp3", "audio/mpeg", 200000, "Nine");
        media(audio, "Music/\u5317\u4eac.mp3", "audio/mpeg", 200000, "Bei");
        File beijing = file("Music/\u5317\u4eac.mp3");
        media(audio, "Music/apple.mp3", "audio/mpeg", 200000, "Apple");
        media(audio, "Music/cherry.mp3", "audio/mpeg", 200000, "Cherry");
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        click(R.id.layout_key_files);
        click(R.id.iv_music);

        AudioAdapter songs = (AudioAdapter) listed(R.id.file_list);
        StringBuilder letters = new StringBuilder();
        for (AudioItem song : songs.getAudioItems()) {
            letters.append(song.getLetter());
        }
        // One letter per song in list order: apple A, the file held in beijing B, cherry C, 9
        // lives #.
        assertEquals("ABC#", letters.toString());
        // Row 1 is the song held in beijing, so Openfile names that file.
        clickRow(R.id.file_list, 1);
        assertEquals("Openfile\r\nOpen " + URLHelper.encode(beijing.getPath()) + " audio/mpeg", sent("Openfile"));
        // The player screen gets the tapped row's position, and fileMedia holds all four songs.
        assertEquals(1, started(RemotePlayerBackward.class).getIntExtra("musicPosition", -1));
        assertEquals(4, HisenseClientActivity.fileMedia.size());
    }

    @Test
    public void pickedDocumentIsCopiedAndOpenedOnTheTv() throws Exception {
        start(null);
        Uri picked = media(MediaStore.Files.getContentUri("external"), "Documents/report.pdf", "application/pdf", 0, null);
        // The resolver opens the picked URI through this supplier, which reads the file media()
        // wrote.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(file("Documents/report.pdf"));
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        // With an external dir and MANAGE_EXTERNAL_STORAGE granted, the documents tab shows the
        // picker button checked below.
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        click(R.id.layout_key_files);
        click(R.id.iv_document);
        assertTrue(shown(R.id.btn_main_docs_picker));
        click(R.id.btn_main_docs_picker);

        Intent pick = started(null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Handing back the picked URI makes the app copy the document and open the copy on the TV.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        File copy = new File(HisenseStorageUtils.appSpecificPath, "report.pdf");
        assertEquals("Openfile\r\nOpen " + URLHelper.encode(copy.getPath()) + " application/pdf", sent("Openfile"));
        // The copy keeps the name report.pdf in the app-specific folder, and its contents are the
        // path text media() wrote.
        assertEquals("Documents/report.pdf", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

        // a provider that gives no name: the copy takes the default one
        Uri nameless = Uri.parse("content://com.example.files/document/7");
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(nameless,
                () -> new ByteArrayInputStream("seven".getBytes()));
        click(R.id.btn_main_docs_picker);
        shadowOf(a).receiveResult(started(null), Activity.RESULT_OK, new Intent().setData(nameless));
        // With no name from the provider, the copy is written as default_file_name in the same
        // folder.
        File unnamed = new File(HisenseStorageUtils.appSpecificPath, "default_file_name");
        // Only the start of the message is checked, up to the encoded path; the type after it is
        // not.
        assertTrue(sent("Openfile").startsWith("Openfile\r\nOpen " + URLHelper.encode(unnamed.getPath())));
        assertEquals("seven", new String(Files.readAllBytes(unnamed.toPath()), "UTF-8"));
    }

    @Test
    public void castPanelVolumeGoesToTheTvAndFollowsIt() throws Exception {
        start("sn=0x100000"); // the TV's features: heartbeats on the host channel
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.iv_mirror_screen);
        assertTrue(shown(R.id.layout_screen_show));
        SeekBar bar = (SeekBar) a.findViewById(R.id.progress_bar);
        assertEquals(15, bar.getProgress()); // the stand-in's volume, of 30
        // 15 of 30 is shown as "50" (15 / 30 = 50%), with the middle volume icon.
        assertEquals("50", text(R.id.tv_volume_num));
        assertEquals(R.drawable.volumn_up2, icon(R.id.vol_icon));

        // The drag is driven through the bar's own listener: start, set 24, stop. The new volume
        // goes to the TV when the drag stops.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(24);
        drag.onStopTrackingTouch(bar);
        // 24 of 30 is shown as "80", with the top volume icon.
        assertEquals("80", text(R.id.tv_volume_num));
        assertEquals(R.drawable.volumn_up3, icon(R.id.vol_icon));
        assertEquals("MediaControl\r\nsetVolume 24", sent("MediaControl\r\nsetVolume"));

        // Tapping the icon mutes: the label shows "0", the muted icon shows and setVolume 0 goes
        // to the TV.
        a.findViewById(R.id.vol_icon).performClick();
        assertEquals("0", text(R.id.tv_volume_num));
        assertEquals(R.drawable.volume_no, icon(R.id.vol_icon));
        assertEquals("MediaControl\r\nsetVolume 0", sent("MediaControl\r\nsetVolume"));

        // the TV's volume changed on its side: the next heartbeats bring it
        try (Socket other = new Socket("127.0.0.1", 8121)) {
            // The message ends with a blank line, and the fixture logging it shows the TV took the
            // change.
            other.getOutputStream().write("MediaControl\r\nsetVolume 9\r\n\r\n".getBytes("UTF-8"));
            assertNotNull(f.tv.awaitMessage("MediaControl\r\nsetVolume 9", 5000));
        }
        // Only the heartbeats bring the TV's new volume back, so the bar reaches 9 after a while
        // and then shows the lowest icon.
        TvFixture.waitFor(() -> bar.getProgress() == 9, 20000);
        TvFixture.waitFor(() -> icon(R.id.vol_icon) == R.drawable.volumn_up1, 5000);
    }

    @Test
    public void exitFullScreenTapAfterTheTvHasGoneReturns() throws Exception {
        start("sn=0x100000", "tv.castState", "2"); // the TV shows the phone full screen
        // The cast state icon appears once the heartbeats report state 2.
        TvFixture.waitFor(() -> shown(R.id.iv_cast_state), 20000);
        f.stop(); // no answer comes to the tap, which still returns
        // The test passes as long as the tap returns with no answer from the stopped TV.
        click(R.id.iv_cast_state);
    }

    @Test
    public void helpRowsOpenWhatTheyNameAndSwitchLanguage() throws Exception {
        File folder = Files.createTempDirectory("server").toFile();
        server = ServerStub.start(folder);
        try (FileOutputStream out = new FileOutputStream(new File(folder, "files/app/version.xml"))) {
            // The server offers version 462 under files/app, where the start's version check reads
            // it.
            out.write("<update><version>462</version><name>tvshare-462.apk</name></update>".getBytes("UTF-8"));
        }
        start(null);
        // The start's version check sets this static flag; the test waits for it before opening
        // the help tab.
        TvFixture.waitFor(() -> HisenseClientActivity.isUpate, 10000);
        click(R.id.layout_key_help);
        // Row 4's version text must equal the have_latest_version string.
        assertEquals(a.getString(R.string.have_latest_version),
                ((TextView) row(R.id.rv_help_list, 4).findViewById(R.id.version)).getText().toString());

        // The entries are indexed by row. Rows 3 and 6 open no screen and are checked after the
        // loop; data holds the extra each opened screen must get.
        Class<?>[] screens = {ConnectMethodActivity.class, CommonProblemActivity.class, MoreHelpActivity.class, null,
                MoreHelpActivity.class, WriteNFCTextActivity.class, null, MoreHelpActivity.class};
        String[] data = {null, null, "clean", null, "update", null, null, "about"};
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] != null) {
                clickRow(R.id.rv_help_list, i);
                assertEquals(data[i], started(screens[i]).getStringExtra("data"));
            }
        }
        clickRow(R.id.rv_help_list, 3);
        // Row 3 opens a dialog holding the feedback field rather than a new screen.
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertTrue(feedback.isShowing());
        assertNotNull(feedback.findViewById(R.id.help_feedback));
        feedback.dismiss();

        clickRow(R.id.rv_help_list, 6);
        // The language row is tapped, then the screen is read again from the controller before its
        // help label is checked.
        a = controller.get();
        TvFixture.waitFor(() -> "\u5e2e\u52a9".equals(text(R.id.toolbar_help_text)), 5000);
    }

    @Test
    public void feedbackRefusedWhenEmptyThenUploadedOrFailed() throws Exception {
        File folder = Files.createTempDirectory("server").toFile();
        server = ServerStub.start(folder);
        start(null);
        click(R.id.layout_key_help);
        clickRow(R.id.rv_help_list, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_send).performClick();
        // Sending with an empty field shows the feedback_tips_null toast and nothing is uploaded.
        TvFixture.waitFor(() -> a.getString(R.string.feedback_tips_null).equals(ShadowToast.getTextOfLatestToast()), 5000);

        ((EditText) dialog.findViewById(R.id.help_feedback)).setText("The picture stutters");
        dialog.findViewById(R.id.btn_send).performClick();
        TvFixture.waitFor(() -> dialog.findViewById(R.id.rl_send_suessed).getVisibility() == View.VISIBLE, 10000);
        // The sent text is recorded in one file ending in -sb.txt, and the form fields, with the
        // description field's value, in one file ending in -fields.form.
        File[] uploads = new File(folder, "received").listFiles((dir, name) -> name.endsWith("-sb.txt"));
        assertEquals(1, uploads.length);
        assertEquals("The picture stutters", new String(Files.readAllBytes(uploads[0].toPath()), "UTF-8"));
        File[] fields = new File(folder, "received").listFiles((dir, name) -> name.endsWith("-fields.form"));
        assertEquals(1, fields.length);
        assertTrue(new String(Files.readAllBytes(fields[0].toPath()), "UTF-8").contains("user_description=interl+i4"));
        dialog.findViewById(R.id.btn_ok).performClick();

        // With a file named refuse in the server folder, the next send is expected to show the
        // failure panel.
        new File(folder, "refuse").createNewFile();
        clickRow(R.id.rv_help_list, 3);
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.help_feedback)).setText("Again");
        again.findViewById(R.id.btn_send).performClick();
        TvFixture.waitFor(() -> again.findViewById(R.id.rl_send_faild).getVisibility() == View.VISIBLE, 10000);
    }

    @Test
    public void remoteTvPictureAndCameraOpenTheirScreens() throws Exception {
        start(null);
        click(R.id.iv_remote_tv);
        // The remote button opens the remote screen with no startMirror extra; the TV-picture
        // button opens it with startMirror true.
        assertFalse(started(RemoteMainActivity.class).hasExtra("startMirror"));
        click(R.id.iv_mirro_tv);
        assertTrue(started(RemoteMainActivity.class).getBooleanExtra("startMirror", false));

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.iv_camera);
        Intent camera = started(EMyLiveProActivity.class);
        File shot = file("DCIM/Camera/shot.jpg");
        shot.getParentFile().mkdirs();
        new FileOutputStream(shot).close();
        // The camera screen is answered with result code 10 and the saved photo's path, and the
        // app then opens the photo screen for it.
        shadowOf(a).receiveResult(camera, 10, new Intent().putExtra("saved_file_name", shot.getPath()));
        photoScreen = Robolectric.buildActivity(ImageControl.class, started(ImageControl.class)).setup();
        String open = received("Openfile", 10000);
        assertNotNull(open);
        // The photo screen's Openfile must start with the shot's encoded path and the image/jpeg
        // type.
        assertTrue(open, open.startsWith("Openfile\r\nOpen " + URLHelper.encode(shot.getPath()) + " image/jpeg"));
    }

    @Test
    public void documentFoldersThenFilesAndApksOpenOnTheTv() throws Exception {
        // before Android 13 documents are listed by type, the phone's apks among them: the app is
        // told it runs on 12 (Robolectric runs SDK 35 alone on every machine)
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        start(null);
        Uri files = MediaStore.Files.getContentUri("external");
        media(files, "Documents/notes.txt", "text/plain", 0, null);
        media(files, "Documents/report.pdf", "application/pdf", 0, null);
        media(files, "Download/manual.pdf", "application/pdf", 0, null);
        // The apk has no media row; it is only an empty file in Download, yet it must still be
        // listed.
        File apk = file("Download/player.apk");
        new FileOutputStream(apk).close();
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.layout_key_files);
        click(R.id.iv_document);

        DocumentFolderAdapter folders = (DocumentFolderAdapter) listed(R.id.file_list);
        assertEquals(3, folders.getItemCount());
        // The folders come in the order txt, pdf, apk.
        assertEquals("txt pdf apk", folders.getItem(0).getExtention() + " " + folders.getItem(1).getExtention()
                + " " + folders.getItem(2).getExtention());
        clickRow(R.id.file_list, 1);
        DocumentItemAdapter pdfs = (DocumentItemAdapter) listed(R.id.file_list);
        // The pdf folder holds report.pdf and manual.pdf.
        assertEquals(2, pdfs.getItemCount());
        File pdf = pdfs.getItem(0).getFile();
        clickRow(R.id.file_list, 0);
        assertEquals("Openfile\r\nOpen " + URLHelper.encode(pdf.getPath()) + " application/pdf", sent("Openfile"));
        // Opening a document on the TV also opens the remote screen.
        started(RemoteMainActivity.class);

        click(R.id.iv_button_left); // up to the folders
        TvFixture.waitFor(() -> listed(R.id.file_list) instanceof DocumentFolderAdapter, 10000);
        clickRow(R.id.file_list, 2);
        // The apk folder shows its files in the rv_package list, with one entry for player.apk.
        assertEquals(1, listed(R.id.rv_package).getItemCount());
        clickRow(R.id.rv_package, 0);
        assertEquals("Openfile\r\nOpen " + URLHelper.encode(apk.getPath()) + " application/vnd.android.package-archive",
                sent("Openfile"));
        started(RemoteMainActivity.class);

        // up to the folders lists the packages again: the apk list shown before keeps its own
        RecyclerView.Adapter<?> shownApks = listed(R.id.rv_package);
        new FileOutputStream(file("Download/game.apk")).close();
        click(R.id.iv_button_left);
        TvFixture.waitFor(() -> listed(R.id.file_list) instanceof DocumentFolderAdapter, 10000);
        // The adapter shown before still holds 1 apk, and the new listing holds 2 with game.apk.
        assertEquals(1, shownApks.getItemCount());
        clickRow(R.id.file_list, 2);
        assertEquals(2, listed(R.id.rv_package).getItemCount());
    }

    @Test
    public void tvFeaturesPickTheMirrorScreenAndItsCastModeRefusesCasting() throws Exception {
        start("sn=0x300000", "tv.castMode", "0"); // bit 20: heartbeats; bit 21: TV picture V2
        click(R.id.iv_mirro_tv);
        // With these TV features the TV-picture button opens the V2 remote screen.
        assertTrue(started(RemoteMainActivityV2.class).getBooleanExtra("startMirror", false));

        // The heartbeats start after the connection, so the first may take up to 20000.
        assertNotNull(received("{\"heartbeat\"", 20000));
        assertNotNull(received("{\"heartbeat\"", 5000)); // the first reply has been read
        ShadowSettings.setCanDrawOverlays(true);
        // Overlays are allowed, so the refusal can only come from the TV's tv.castMode of 0.
        click(R.id.iv_mirror_screen);
        Dialog deny = ShadowDialog.getLatestDialog();
        assertTrue(deny.isShowing());
        assertEquals(a.getString(R.string.tv_message_castmode_deny),
                ((TextView) deny.findViewById(R.id.tv_message_content)).getText().toString());
        // The cast panel stays hidden behind the refusal dialog.
        assertFalse(shown(R.id.layout_screen_show));
    }

    @Test
    public void tabsSwitchPanelsAndBackTwiceLeaves() throws Exception {
        start(null);
        click(R.id.layout_key_files);
        assertTrue(shown(R.id.layout_files));
        assertFalse(shown(R.id.layout_screens));
        assertEquals(a.getString(R.string.menu_file_transfer), text(R.id.tv_title_name));
        // The files tab's icon shows pressed and the screens tab's icon normal.
        assertEquals(R.drawable.file_transfer_pressed, icon(R.id.iv_files));
        assertEquals(R.drawable.screen_interaction_normal, icon(R.id.iv_screens));
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        click(R.id.iv_music);
        assertEquals(a.getString(R.string.select_audio), text(R.id.tv_title_name));
        // The file action buttons are hidden while the music list shows.
        assertFalse(shown(R.id.files_interactive_buttons));
        click(R.id.iv_button_left); // back up to the files tab
        assertTrue(shown(R.id.files_interactive_buttons));
        assertEquals(a.getString(R.string.menu_file_transfer), text(R.id.tv_title_name));
        // a finger on MUSIC reaches the button, not the list left behind it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View music = a.findViewById(R.id.iv_music);
        int[] at = new int[2];
        // The tap lands at the button's centre in window coordinates and goes in through the decor
        // view, as a finger would.
        music.getLocationInWindow(at);
        RemoteMainActivityTest.tap(a.getWindow().getDecorView(), at[0] + music.getWidth() / 2f, at[1] + music.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(R.id.files_interactive_buttons));
        click(R.id.iv_button_left);
        click(R.id.layout_key_help);
        assertTrue(shown(R.id.layout_help));
        assertFalse(shown(R.id.layout_files));
        click(R.id.layout_key_screens);
        assertTrue(shown(R.id.layout_screens));

        // The first back press shows the outapp toast and the screen stays; the second finishes
        // it.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(a.getString(R.string.outapp), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }
}
