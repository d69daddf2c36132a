/*
 * Follows one song from the phone's file browser to the TV. copySong opens the browser,
 * long-presses its single music row, confirms the dialog and builds CopyFileActivity from the
 * intent the browser started. Each test then waits for the TV's log lines and for that screen to
 * finish, and checks its labels and the last toast. The phone's files come from
 * ProFileActivityTest.phoneFiles before each test. Each test stops its FilesTv in finally, so the
 * connection and services end even when an assertion fails.
 */
package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CopyFileActivityTest {
    /**
     * The TV's log lines carry absolute paths under this folder, so the expected messages are
     * built from it.
     */
    final File ROOT = Environment.getExternalStorageDirectory();
    private CopyFileActivity copy;

    @Before
    public void phoneFiles() throws Exception {
        ProFileActivityTest.phoneFiles(ROOT);
    }


    /** Long-press in the browser, yes: CopyFileActivity follows the TV's copy of the song until it is done. */
    @Test
    public void songIsCopiedToTheTv() throws Exception {
        FilesTv tv = new FilesTv();
        try {
            copySong();
            // The Save request carries the URL-encoded path and the audio/mpeg type; the copy line
            // then reports the song's 2048 bytes.
            tv.await("Savefile\r\nSave " + URLHelper.encode(ROOT + "/Music/song.mp3") + " audio/mpeg");
            tv.await("copied " + ROOT + "/Music/song.mp3 2048 bytes");
            TvFixture.waitFor(copy::isFinishing, 10000);
            // The looper is paused, so queued main-thread work runs only here; without it the
            // final label, percentage and toast could still be unset.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("song.mp3", ((TextView) copy.findViewById(R.id.textview)).getText().toString());
            assertEquals("100%", ((TextView) copy.findViewById(R.id.textpro)).getText().toString());
            assertEquals("song.mp3 copied to the TV", ShadowToast.getTextOfLatestToast());
        } finally {
            tv.stop();
        }
    }

    /** A TV without room for the song, then a song gone from the phone before the TV fetched it. */
    @Test
    public void noSpaceAndErrorEndTheCopyWithTheirMessage() throws Exception {
        // The TV starts with tv.space set to 1000, and the fetch is expected to fail with "no
        // space".
        FilesTv tv = new FilesTv("tv.space", "1000");
        try {
            copySong();
            tv.await("fetch failed " + ROOT + "/Music/song.mp3 no space");
            TvFixture.waitFor(copy::isFinishing, 10000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Copy to TV: song.mp3 not enough space on the TV", ShadowToast.getTextOfLatestToast());

            // Clearing the toasts means the next check can only see the second copy's message.
            ShadowToast.reset();
            copySong();
            // The song is deleted after the copy screen starts but before the TV fetches it, so
            // the fetch gets HTTP 404 and the screen reports a plain failure.
            new File(ROOT, "Music/song.mp3").delete();
            tv.await("fetch failed " + ROOT + "/Music/song.mp3 HTTP 404");
            TvFixture.waitFor(copy::isFinishing, 10000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Copy to TV: song.mp3 failed", ShadowToast.getTextOfLatestToast());
        } finally {
            tv.stop();
        }
    }

    @After
    public void endCopy() {
        // copy stays null when a test fails before copySong assigns it.
        if (copy != null) {
            copy.finish();
        }
    }

    private CopyFileActivity copySong() {
        ProFileActivity browser = Robolectric.buildActivity(ProFileActivity.class).setup().get();
        GridView apps = (GridView) browser.findViewById(R.id.gv_tools_grid);
        // The browser fills its tools grid and its music list after setup, so the test waits for 2
        // tools and then 1 song rather than reading them at once.
        TvFixture.waitFor(() -> apps.getAdapter().getCount() == 2, 10000);
        ListView list = (ListView) browser.findViewById(R.id.lv_file_list);
        browser.findViewById(R.id.tv_file_music).performClick();
        TvFixture.waitFor(() -> list.getAdapter().getCount() == 1, 10000);
        // The long-press goes straight to the activity's listener, with no row view, at position
        // 0.
        browser.onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog starts CopyFileActivity; that intent is replayed to build the
        // screen under test.
        Intent started = shadowOf(browser).getNextStartedActivity();
        copy = Robolectric.buildActivity(CopyFileActivity.class, started).setup().get();
        return copy;
    }
}
