/*
 * Tests the file browser screen against a test TV, using storage laid out before each test. One
 * test walks the music, video, document, directory and photo tabs and the TV app grid. It checks
 * the files each tab lists and the open or start command that a tap sends to the TV. The other
 * test starts the file scan twice in a row and checks that the audio list has no duplicates.
 */
package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.zalletia.escreen.util.FileManager;
import com.zalletia.hisenseshare.tvremote.AppInfoHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProFileActivityTest {
    final File ROOT = Environment.getExternalStorageDirectory();
    final File CAMERA = new File(ROOT, "DCIM/Camera");

    /** The phone's storage as one volume, holding 30 photos, a song, a video and a document. */
    @Before
    public void phoneFiles() throws Exception {
        // Runs before each test so every test sees the same files and a fresh scanner.
        phoneFiles(ROOT);
    }

    /**
     * Writes 3 media files and 30 photos numbered 10 to 39 under root, then registers root as one
     * mounted volume. Last, it clears the scanner singleton so the next getInstance builds one
     * that scans this volume.
     */
    static void phoneFiles(File root) throws Exception {
        for (String name : new String[] {"Music/song.mp3", "Movies/clip.mp4", "Documents/notes.pdf"}) {
            write(new File(root, name));
        }
        for (int i = 10; i < 40; i++) {
            write(new File(root, "DCIM/Camera/holiday_photo_by_the_sea_" + i + ".jpg"));
        }
        shadowOf((StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE))
                .addStorageVolume(new StorageVolumeBuilder("phone", root, "Phone", UserHandle.getUserHandleForUid(0),
                        Environment.MEDIA_MOUNTED).build());
        // a new process: the file scanner starts on this storage
        Field instance = FileManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null only works because it is static, so there is no
        // instance to pass.
        instance.set(null, null);
    }

    /**
     * Creates missing parent folders and writes 2048 zero bytes, the size the fetch checks expect.
     */
    static void write(File file) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[2048]);
        out.close();
    }

    /** The tabs list the phone's files and the TV's apps; taps open them on the TV. */
    @Test
    public void tabsListFilesAndAppsAndTapsOpenThemOnTheTv() throws Exception {
        FilesTv tv = new FilesTv();
        try {
            ProFileActivity browser = Robolectric.buildActivity(ProFileActivity.class).setup().get();
            GridView apps = (GridView) browser.findViewById(R.id.gv_tools_grid);
            // The app grid is filled asynchronously, and its second entry is checked to be the
            // TV's player app.
            TvFixture.waitFor(() -> apps.getAdapter().getCount() == 2, 10000);
            assertEquals("Player", ((AppInfoHelper.Appinfo) apps.getAdapter().getItem(1)).appName);
            ListView list = (ListView) browser.findViewById(R.id.lv_file_list);
            browser.findViewById(R.id.tv_file_music).performClick();
            TvFixture.waitFor(() -> list.getAdapter().getCount() == 1, 10000);
            assertEquals(new File(ROOT, "Music/song.mp3"), list.getAdapter().getItem(0));
            browser.findViewById(R.id.tv_file_video).performClick();
            TvFixture.waitFor(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0).equals(new File(ROOT, "Movies/clip.mp4")), 10000);
            browser.findViewById(R.id.tv_file_document).performClick();
            TvFixture.waitFor(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0).equals(new File(ROOT, "Documents/notes.pdf")), 10000);
            browser.findViewById(R.id.tv_file_directory).performClick();
            // The directory tab shows the 4 top-level folders, with DCIM first.
            TvFixture.waitFor(() -> list.getAdapter().getCount() == 4, 10000);
            assertEquals(new File(ROOT, "DCIM"), list.getAdapter().getItem(0));
            browser.findViewById(R.id.tv_file_photo).performClick();
            GridView photos = (GridView) browser.findViewById(R.id.gv_file_grid);
            // The photo tab first shows one entry, the Camera folder, and tapping it opens the
            // folder's 30 photos.
            TvFixture.waitFor(() -> photos.getAdapter().getCount() == 1, 10000);
            click(photos, 0);
            TvFixture.waitFor(() -> photos.getAdapter().getCount() == 30, 10000);
            File chosen = (File) photos.getAdapter().getItem(3);
            click(photos, 3);
            // Tapping the fourth photo sends the OpenImages command, and the TV is then told to
            // open all 30 from index 3.
            tv.await("OpenImages\r\n0\r\n2\r\n");
            tv.await("open images 30 in " + CAMERA + " from 3");
            tv.await("fetched " + chosen + " 2048 bytes");

            // a photo tapped in the directory tab opens with its folder's photos, from its place
            browser = Robolectric.buildActivity(ProFileActivity.class).setup().get();
            ListView dirs = (ListView) browser.findViewById(R.id.lv_file_list);
            browser.findViewById(R.id.tv_file_directory).performClick();
            TvFixture.waitFor(() -> dirs.getAdapter().getCount() == 4, 10000);
            click(dirs, 0);
            // Inside the folder list, row 0 goes back up, so the Camera folder is row 1.
            TvFixture.waitFor(() -> dirs.getAdapter().getCount() == 2, 10000); // the back row and Camera
            click(dirs, 1);
            // 31 rows are the back row plus 30 photos, so row 8 is photo index 7, which is the
            // start index expected below.
            TvFixture.waitFor(() -> dirs.getAdapter().getCount() == 31, 10000);
            File tapped = (File) dirs.getAdapter().getItem(8);
            click(dirs, 8);
            tv.await("open images 30 in " + CAMERA + " from 7");
            tv.await("fetched " + tapped + " 2048 bytes");

            browser = Robolectric.buildActivity(ProFileActivity.class).setup().get();
            ListView songs = (ListView) browser.findViewById(R.id.lv_file_list);
            browser.findViewById(R.id.tv_file_music).performClick();
            TvFixture.waitFor(() -> songs.getAdapter().getCount() == 1, 10000);
            click(songs, 0);
            // A song opens through the single-file command with its encoded path and audio/mpeg
            // type.
            tv.await("Openfile\r\nOpen " + URLHelper.encode(ROOT + "/Music/song.mp3") + " audio/mpeg");
            tv.await("fetched " + ROOT + "/Music/song.mp3 2048 bytes");

            browser = Robolectric.buildActivity(ProFileActivity.class).setup().get();
            GridView tvApps = (GridView) browser.findViewById(R.id.gv_tools_grid);
            TvFixture.waitFor(() -> tvApps.getAdapter().getCount() == 2, 10000);
            click(tvApps, 1);
            // Tapping the second app asks the TV to start it by package name.
            tv.await("start app com.example.tv.player");
        } finally {
            tv.stop();
        }
    }

    /** A scan started while the last one still walks the storage lists each file once. */
    @Test
    public void aScanStartedAgainListsEachFileOnce() throws Exception {
        for (int i = 0; i < 300; i++) {
            // 300 extra songs make the walk take long enough for the second start to arrive while
            // the first is still running.
            write(new File(ROOT, "Music/more/song" + i + ".mp3"));
        }
        FileManager files = FileManager.getInstance(RuntimeEnvironment.getApplication());
        files.startSearch(() -> { });
        files.startSearch(() -> { });
        // The count is only read once no scanner thread is left running.
        TvFixture.waitFor(() -> !RemotePlayerBackwardTest.threadRuns(FileManager.class), 10000);
        // The 300 new songs plus Music/song.mp3 give 301, so any file listed twice would show as a
        // larger count.
        assertEquals(301, files.getAudios().size());
    }

    /**
     * Uses the position as the item id and passes no row view, which is all the item listeners
     * here need.
     */
    static void click(AdapterView<?> view, int position) {
        view.performItemClick(null, position, position);
    }
}
