package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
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
import com.belnenex.adapter.ImageAlbumAdapter;
import com.belnenex.client.bean.AudioItem;
import com.belnenex.util.MsgPassService;
import com.belnenex.adapter.PhotoGridAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs, from the app's start, connected to the TV stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HisenseClientActivityTest {

    private TvFixture f;
    private ActivityController<HisenseClientActivity> controller;
    private HisenseClientActivity a;
    private ServiceController<MsgPassService> msgPass;

    @Before
    public void startConnected() throws Exception {
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        f = TvFixture.start("tv.name", "Living room");
        msgPass = Robolectric.buildService(MsgPassService.class).create();
        controller = Robolectric.buildActivity(HisenseClientActivity.class).setup();
        a = controller.get();
        // the connect screen (request 10) connects and answers 200
        f.connect();
        shadowOf(a).receiveResult(new Intent(a, HisenseQRActivity.class), 200, new Intent());
        TvFixture.waitFor(() -> "Living room".equals(text(R.id.tv_title)), 5000);
        while (shadowOf(a).getNextStartedActivity() != null) {
            // the connect screen and the permission requests of the start are behind us
        }
    }

    @After
    public void stop() {
        try {
            controller.pause().stop().destroy();
            msgPass.destroy();
        } finally {
            f.stop();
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
        TvFixture.waitFor(() -> true, 0);
    }

    /** A file the test writes in the phone's storage, with its row in the media database. */
    private File media(Uri table, String path, String mime, long duration, String artist) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(path.getBytes());
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        row.put(MediaStore.Audio.AudioColumns.DURATION, duration);
        row.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
        a.getContentResolver().insert(table, row);
        return file;
    }

    private RecyclerView.Adapter<?> listed(int id) {
        final RecyclerView rv = (RecyclerView) a.findViewById(id);
        TvFixture.waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0, 10000);
        return rv.getAdapter();
    }

    /** The row's view once the list has laid it out. */
    private View row(int id, int position) {
        final RecyclerView rv = (RecyclerView) a.findViewById(id);
        TvFixture.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return rv.findViewHolderForAdapterPosition(position) != null;
        }, 10000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private void clickRow(int id, int position) {
        View row = row(id, position);
        if (!row.hasOnClickListeners() && row instanceof ViewGroup) {
            row = ((ViewGroup) row).getChildAt(0); // the cell's icon takes the tap
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started(Class<?> screen) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void albumsThenPhotoGridThenPhotoOpensOnTheTv() throws Exception {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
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
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        PhotoGridAdapter photos = (PhotoGridAdapter) listed(R.id.gridview);
        assertEquals(4, photos.getItemCount());
        clickRow(R.id.gridview, 2);

        Robolectric.buildActivity(ImageControl.class, started(ImageControl.class)).setup();
        String open = f.tv.awaitMessage("Openfile", 10000);
        assertNotNull(open);
        for (int i = 1; i <= 3; i++) {
            assertTrue(open, open.contains(URLHelper.encode(photos.getPhotoItem(i).getFile().getPath())));
        }
        assertEquals(open, 0, open.indexOf("Openfile\r\nOpen " + URLHelper.encode(photos.getPhotoItem(2).getFile().getPath())));
    }

    /** Runs the MsgPassService starts the app made, as the system would; returns what went to the TV. */
    private String sent(String prefix) throws Exception {
        Intent service;
        while ((service = shadowOf(a.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent() != null
                    && MsgPassService.class.getName().equals(service.getComponent().getClassName())) {
                msgPass.get().onStartCommand(service, 0, 1);
            }
        }
        String msg = f.tv.awaitMessage(prefix, 10000);
        assertNotNull(prefix, msg);
        return msg;
    }

    @Test
    public void videoGridShowsThumbDurationSizeAndOpensOnTheTv() throws Exception {
        File clip = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/clip.mp4", "video/mp4", 3723000, null);
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3723000");
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 3723000L * 1000 / 2, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        click(R.id.layout_key_files);
        click(R.id.iv_video);

        RecyclerView grid = (RecyclerView) a.findViewById(R.id.gridview);
        assertEquals(1, listed(R.id.gridview).getItemCount());
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        final View cell = row(R.id.gridview, 0);
        assertEquals("01:02:03", ((TextView) cell.findViewById(R.id.tv_item_video_grid_duration)).getText().toString());
        assertEquals(String.format("%.2fMB", clip.length() / 1024f / 1024f),
                ((TextView) cell.findViewById(R.id.tv_item_video_grid_size)).getText().toString());
        TvFixture.waitFor(() -> ((ImageView) cell.findViewById(R.id.iv_item_video_grid_icon)).getDrawable() instanceof BitmapDrawable, 10000);

        clickRow(R.id.gridview, 0);
        assertEquals("Openfile\r\nOpen " + URLHelper.encode(clip.getPath()) + " video/mp4", sent("Openfile"));
        assertEquals(clip.getPath(), started(VideoPlayerActivity.class).getStringExtra("filepath"));
    }

    @Test
    public void musicListByLetterWithHashLastOpensOnTheTv() throws Exception {
        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        media(audio, "Music/9 lives.mp3", "audio/mpeg", 200000, "Nine");
        File beijing = media(audio, "Music/\u5317\u4eac.mp3", "audio/mpeg", 200000, "Bei");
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
        assertEquals("ABC#", letters.toString());
        clickRow(R.id.file_list, 1);
        assertEquals("Openfile\r\nOpen " + URLHelper.encode(beijing.getPath()) + " audio/mpeg", sent("Openfile"));
        assertEquals(1, started(RemotePlayerBackward.class).getIntExtra("musicPosition", -1));
        assertEquals(4, HisenseClientActivity.fileMedia.size());
    }

    @Test
    public void tabsSwitchPanelsAndBackTwiceLeaves() {
        click(R.id.layout_key_files);
        assertTrue(shown(R.id.layout_files));
        assertFalse(shown(R.id.layout_screens));
        assertEquals(a.getString(R.string.menu_file_transfer), text(R.id.tv_title_name));
        assertEquals(R.drawable.file_transfer_pressed, shadowOf(((android.widget.ImageView) a.findViewById(R.id.iv_files)).getDrawable()).getCreatedFromResId());
        click(R.id.layout_key_help);
        assertTrue(shown(R.id.layout_help));
        assertFalse(shown(R.id.layout_files));
        click(R.id.layout_key_screens);
        assertTrue(shown(R.id.layout_screens));

        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(a.getString(R.string.outapp), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }
}
