/*
 * Robolectric tests that open a track with CommandHanler, start RemotePlayerBackward or
 * RemotePlayer on it, and check each control by the command text the FilesTv object awaits. The
 * main looper is paused, so screen work only runs when a test advances it through
 * TvFixture.waitFor or idleFor, while real threads talk to the TV. Each track is reported as 60000
 * ms long. endOfTrack seeks to 500 ms before that end, and each caller then awaits the Openfile
 * its play mode chooses. The static helpers here are also used by VideoPlayerActivityTest.
 */
package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletia.hisenseshare.tvremote.CommandHanler;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RemotePlayerBackwardTest {

    /** Music from the main screen: the TV plays the list, obeys the controls and moves on by the play mode. */
    @Test
    public void musicIsPlayedAndControlledOnTheTv() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        // Three tracks are listed in order. The test takes index 1 of
        // HisenseClientActivity.fileMedia to be b.mp3, since the first command it awaits is b.
        File dir = FilesTv.listed("Music", 0, "a.mp3", "b.mp3", "c.mp3");
        // Openfile commands are compared in full: the URL-encoded path of the track, then the MIME
        // type audio/mpeg.
        String b = "Openfile\r\nOpen " + URLHelper.encode(dir + "/b.mp3") + " audio/mpeg";
        String c = "Openfile\r\nOpen " + URLHelper.encode(dir + "/c.mp3") + " audio/mpeg";
        // A length of 60000 ms is one minute, which the time label must show as 01:00.
        FilesTv tv = new FilesTv("tv.mediaLength", "60000");
        ActivityController<RemotePlayerBackward> screen = null;
        try {
            // The opened file is recorded on the app and sent to the TV before the screen starts.
            // musicPosition 1 tells the player which list entry is playing.
            app.setFileOpened(HisenseClientActivity.fileMedia.get(1));
            new CommandHanler(app).openFile(HisenseClientActivity.fileMedia.get(1));
            screen = Robolectric.buildActivity(RemotePlayerBackward.class, new Intent(app, RemotePlayerBackward.class)
                    .putExtra("hasmedia", true).putExtra("musicPosition", 1)).setup();
            RemotePlayerBackward player = screen.get();
            // as on a phone, the one-second volume refresh comes before the TV's first status reply
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            tv.await(b);
            assertEquals(3, ((ListView) player.findViewById(R.id.listmusic)).getAdapter().getCount());
            assertNotNull(((ImageView) player.findViewById(R.id.sl)).getDrawable());
            assertNotNull(player.findViewById(R.id.rl_bg).getBackground());
            SeekBar bar = (SeekBar) player.findViewById(R.id.mediacontroller_progress);
            // Waits until both the TV's length and a playing position above zero have reached the
            // bar. The paused looper only moves inside waitFor.
            TvFixture.waitFor(() -> bar.getMax() == 60000 && bar.getProgress() > 0, 10000);
            assertEquals("01:00", ((TextView) player.findViewById(R.id.time)).getText().toString());

            player.findViewById(R.id.pause).performClick();
            tv.await("MediaControl\r\npause ");
            player.findViewById(R.id.play_hx).performClick();
            tv.await("MediaControl\r\nplay ");
            player.findViewById(R.id.ffwd).performClick();
            // The prefix MediaControl, CRLF and "seekTo " is 12 + 2 + 7 = 21 characters long, so
            // substring(21) leaves the target position in ms.
            int at = Integer.parseInt(tv.await("MediaControl\r\nseekTo ").substring(21));
            // The fast-forward and rewind windows leave room for how far playback had moved when
            // the button was pressed, instead of fixing one position.
            assertTrue("" + at, at >= 5000 && at < 15000);
            player.findViewById(R.id.rew).performClick();
            at = Integer.parseInt(tv.await("MediaControl\r\nseekTo ").substring(21));
            assertTrue("" + at, at >= 0 && at < 10000);
            SeekBar volume = (SeekBar) player.findViewById(R.id.volumn_progress);
            TvFixture.waitFor(() -> volume.getMax() == 30, 10000);
            // The volume bar must read 15 out of 30 before the test moves it.
            assertEquals(15, volume.getProgress());
            volume.setProgress(20);
            // setProgress from code does not call the tracking callbacks, so the stop callback is
            // called directly, as the end of a user drag would call it. The test expects setVolume
            // 20 after it.
            shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
            tv.await("MediaControl\r\nsetVolume 20");
            // The hardware key is passed on as a raw key event; 24 is the value of
            // KeyEvent.KEYCODE_VOLUME_UP.
            player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            tv.await("KEYEVENT\r\n24");
            // next from b goes to c and prev comes back to b, so b is playing again before the
            // end-of-track checks.
            player.findViewById(R.id.next).performClick();
            tv.await(c);
            player.findViewById(R.id.prev).performClick();
            tv.await(b);

            // at the end of a track: list mode plays the next, single mode the same, shuffle any
            endOfTrack(tv, bar);
            // In list mode the end of b opens c.
            tv.await(c);
            // Judged by the clicks in these tests, the mode cycles list, shuffle, single. One
            // click from list gives shuffle and two give single, so the end of c reopens c.
            player.findViewById(R.id.music_loop).performClick();
            player.findViewById(R.id.music_loop).performClick();
            endOfTrack(tv, bar);
            tv.await(c);
            // Two more clicks from single land on shuffle, so any Openfile is accepted.
            player.findViewById(R.id.music_loop).performClick();
            player.findViewById(R.id.music_loop).performClick();
            endOfTrack(tv, bar);
            tv.await("Openfile\r\nOpen ");
        } finally {
            // The screen goes through pause, stop and destroy even after a failed assertion, and
            // the TV is stopped last, so neither runs on into the next test.
            if (screen != null) {
                screen.pause().stop().destroy();
            }
            tv.stop();
        }
    }

    /** RemotePlayer, which nothing opens, plays and controls the TV when it is started, and repeats one track. */
    @Test
    public void remotePlayerWorksWhenStarted() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        // Two tracks. RemotePlayer gets no musicPosition extra, and the first thing awaited is the
        // TV fetching a.mp3.
        File dir = FilesTv.listed("Music", 0, "a.mp3", "b.mp3");
        FilesTv tv = new FilesTv("tv.mediaLength", "60000");
        ActivityController<RemotePlayer> screen = null;
        try {
            app.setFileOpened(HisenseClientActivity.fileMedia.get(0));
            new CommandHanler(app).openFile(HisenseClientActivity.fileMedia.get(0));
            screen = Robolectric.buildActivity(RemotePlayer.class, new Intent(app, RemotePlayer.class)
                    .putExtra("hasmedia", true)).setup();
            RemotePlayer player = screen.get();
            tv.await("fetched " + dir + "/a.mp3");
            // The word beside each plain-square button is read from its parent layout; the labels
            // must be Back and Play mode.
            assertEquals("Back Play mode", word(player.findViewById(R.id.back)) + " " + word(player.findViewById(R.id.music_loop)));
            // The 60000 ms length must show as 01:00 once the TV's status reaches the screen.
            TvFixture.waitFor(() -> ((TextView) player.findViewById(R.id.time)).getText().toString().equals("01:00"), 10000);
            player.findViewById(R.id.pause).performClick();
            tv.await("MediaControl\r\npause ");
            String b = "Openfile\r\nOpen " + URLHelper.encode(dir + "/b.mp3") + " audio/mpeg";
            player.findViewById(R.id.next).performClick();
            tv.await(b);
            // single mode: each end of the track opens it again, so the player goes on following the TV
            player.findViewById(R.id.music_loop).performClick();
            player.findViewById(R.id.music_loop).performClick();
            SeekBar bar = (SeekBar) player.findViewById(R.id.mediacontroller_progress);
            // next has already moved to b, so in single mode both ends of b must reopen b. The
            // second repeat shows the player still follows the TV after the first.
            endOfTrack(tv, bar);
            tv.await(b);
            endOfTrack(tv, bar);
            tv.await(b);
            // Back must send finish to the TV.
            player.findViewById(R.id.back).performClick();
            tv.await("MediaControl\r\nfinish ");
        } finally {
            if (screen != null) {
                screen.pause().stop().destroy();
            }
            tv.stop();
        }
    }

    /** One song in shuffle mode: next, and the end of the track, play it again. */
    @Test
    public void oneSongInShuffleIsPlayedAgain() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        File dir = FilesTv.listed("Music", 0, "a.mp3");
        String a = "Openfile\r\nOpen " + URLHelper.encode(dir + "/a.mp3") + " audio/mpeg";
        FilesTv tv = new FilesTv("tv.mediaLength", "60000");
        ActivityController<RemotePlayer> screen = null;
        try {
            app.setFileOpened(HisenseClientActivity.fileMedia.get(0));
            new CommandHanler(app).openFile(HisenseClientActivity.fileMedia.get(0));
            // The opening Openfile of a is awaited before the player is built; the later awaits
            // are for the commands the player sends.
            tv.await(a);
            screen = Robolectric.buildActivity(RemotePlayer.class, new Intent(app, RemotePlayer.class)
                    .putExtra("hasmedia", true)).setup();
            RemotePlayer player = screen.get();
            // One click from list mode gives shuffle. With a single track, both next and the end
            // of the track have only a.mp3 to open.
            player.findViewById(R.id.music_loop).performClick();
            player.findViewById(R.id.next).performClick();
            tv.await(a);
            endOfTrack(tv, (SeekBar) player.findViewById(R.id.mediacontroller_progress));
            tv.await(a);
        } finally {
            if (screen != null) {
                screen.pause().stop().destroy();
            }
            tv.stop();
        }
    }

    /** A video played to its end leaves either player on screen, following the TV. */
    @Test
    public void videoPlayedToItsEndLeavesThePlayerOn() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        // a is the one file inside the listed Movies folder.
        File a = new File(FilesTv.listed("Movies", 0, "a.mp4"), "a.mp4");
        FilesTv tv = new FilesTv("tv.mediaLength", "60000");
        ActivityController<? extends Activity> screen = null;
        try {
            app.setFileOpened(a);
            // Both players are checked with the same file in turn. Each round opens it on the TV
            // again and builds the screen with no extras.
            for (Class<? extends Activity> kind : Arrays.asList(RemotePlayer.class, RemotePlayerBackward.class)) {
                new CommandHanler(app).openFile(a);
                tv.await("Openfile\r\nOpen " + URLHelper.encode(a.getPath()));
                screen = Robolectric.buildActivity(kind, new Intent(app, kind)).setup();
                SeekBar bar = (SeekBar) screen.get().findViewById(R.id.mediacontroller_progress);
                endOfTrack(tv, bar);
                // At the end the bar must reach the full 60000 and the screen must not be
                // finishing.
                TvFixture.waitFor(() -> bar.getProgress() == 60000, 10000);
                assertFalse(screen.get().isFinishing());
                screen.pause().stop().destroy();
                // Setting screen to null after destroying it keeps finally from destroying the
                // same screen twice. If a round fails, finally ends that round's screen.
                screen = null;
            }
        } finally {
            if (screen != null) {
                screen.pause().stop().destroy();
            }
            tv.stop();
        }
    }

    /** With no file opened, as after the app's process was restarted, the music player still opens, with no track buttons; closed, it holds no Wi-Fi lock. */
    @Test
    public void playerOpensWithNoFileOpened() {
        ((ContextApp) RuntimeEnvironment.getApplication()).setFileOpened(null);
        // Built with no Intent, so no hasmedia or musicPosition extras reach the player.
        ActivityController<RemotePlayerBackward> player = Robolectric.buildActivity(RemotePlayerBackward.class).setup();
        assertEquals(View.GONE, player.get().findViewById(R.id.next).getVisibility());
        assertEquals(View.GONE, player.get().findViewById(R.id.prev).getVisibility());
        player.pause().stop().destroy();
        // Counted after destroy, so no Wi-Fi lock may outlive the screen.
        assertEquals(0, wifiLocks());
    }

    static int wifiLocks() {
        // Robolectric's WifiManager shadow counts the locks that are still acquired.
        return shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    /** After the TV closes the connection, each music player's poller still ends when the player pauses. */
    @Test
    public void pollersEndAfterTheTvLeaves() throws Exception {
        File song = new File(FilesTv.listed("Music", 0, "a.mp3"), "a.mp3");
        // The same song is used for both music players, one after the other.
        pollerEndsAfterTheTvLeaves(RemotePlayer.class, song);
        pollerEndsAfterTheTvLeaves(RemotePlayerBackward.class, song);
    }

    /** Opens the player on file and pauses it; the TV leaves; the player is resumed and paused again. */
    static void pollerEndsAfterTheTvLeaves(Class<? extends Activity> kind, File file) throws Exception {
        ((ContextApp) RuntimeEnvironment.getApplication()).setFileOpened(file);
        FilesTv tv = new FilesTv();
        // The player is set up and paused at once. The first wait shows that pausing ends its
        // polling thread while the TV is still there.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(kind).setup().pause();
        try {
            TvFixture.waitFor(() -> !threadRuns(kind), 10000);
            // After the TV side stops, resume starts polling with the TV gone, and the second wait
            // needs pause to end that poller anyway.
            tv.f.stop();
            screen.resume().pause();
            TvFixture.waitFor(() -> !threadRuns(kind), 10000);
        } finally {
            // Only stop and destroy are left, because the screen was already paused.
            screen.stop().destroy();
            tv.stop();
        }
    }

    /** Whether a thread of one of owner's inner classes is alive. */
    static boolean threadRuns(Class<?> owner) {
        // Matches threads whose class name starts with the owner's name and a dollar sign, such as
        // inner or anonymous Thread subclasses. The dollar sign keeps RemotePlayer from also
        // matching threads of RemotePlayerBackward.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().startsWith(owner.getName() + "$"));
    }

    /** The word shown under a button whose picture is a plain square. */
    static String word(View button) {
        // Child 1 of the button's parent is taken as its label, so the text has to come second in
        // that layout.
        return ((TextView) ((ViewGroup) button.getParent()).getChildAt(1)).getText().toString();
    }

    /**
     * Waits for the 60000 ms length, drags the bar to 59500, which is 500 ms before the end, and
     * awaits that seek.
     */
    private static void endOfTrack(FilesTv tv, SeekBar bar) throws Exception {
        TvFixture.waitFor(() -> bar.getMax() == 60000, 10000);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        // Start tracking comes before the move and stop after it, in the order a user drag reports
        // them.
        seek.onStartTrackingTouch(bar);
        bar.setProgress(59500);
        seek.onStopTrackingTouch(bar);
        tv.await("MediaControl\r\nseekTo 59500");
    }
}
