/*
 * Tests VideoPlayerActivity against a TV that reports a 600000 ms video. Each control is checked
 * by the command text the TV awaits, and the duration and current-time labels by what they show.
 * The last check is a finish command sent on a separate connection, after which the screen must
 * close. A second test reuses the poller and Wi-Fi lock helpers of RemotePlayerBackwardTest.
 */
package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletia.hisenseshare.tvremote.CommandHanler;

import java.io.File;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VideoPlayerActivityTest {

    /** A video from the main screen plays on the TV; the controls reach it and the screen follows it. */
    @Test
    public void videoIsPlayedAndControlledOnTheTv() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        // Three videos in order; fileMedia index 1 is taken as b, so next goes to c and previous
        // back to b.
        File dir = FilesTv.listed("Movies", 0, "a.mp4", "b.mp4", "c.mp4");
        File b = HisenseClientActivity.fileMedia.get(1);
        // 600000 ms is ten minutes, which the max label must show as 10:00.
        FilesTv tv = new FilesTv("tv.mediaLength", "600000");
        ActivityController<VideoPlayerActivity> screen = null;
        try {
            app.setFileOpened(b);
            new CommandHanler(app).openFile(b);
            screen = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent(app, VideoPlayerActivity.class)
                    .putExtra("hasmedia", true).putExtra("filepath", b.getAbsolutePath())).setup();
            VideoPlayerActivity player = screen.get();
            tv.await("Openfile\r\nOpen " + URLHelper.encode(b.getPath()));
            tv.await("fetched " + b);
            assertEquals("Back", RemotePlayerBackwardTest.word(player.findViewById(R.id.video_back)));
            SeekBar bar = (SeekBar) player.findViewById(R.id.sb_duration);
            TvFixture.waitFor(() -> bar.getMax() == 600000 && bar.getProgress() > 0, 10000);
            assertEquals("10:00", ((TextView) player.findViewById(R.id.tv_max)).getText().toString());

            player.findViewById(R.id.ibutn_pause).performClick();
            tv.await("MediaControl\r\npause ");
            SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
            seek.onStartTrackingTouch(bar);
            // Seeks to 300000 ms, half of the video. After the pause above, the test expects the
            // seek to be followed by a play command.
            bar.setProgress(300000);
            seek.onStopTrackingTouch(bar);
            tv.await("MediaControl\r\nseekTo 300000");
            tv.await("MediaControl\r\nplay ");
            TextView now = (TextView) player.findViewById(R.id.tv_current);
            // 300000 ms is 05:00. The prefix 05:0 allows a few seconds of playback after the seek.
            TvFixture.waitFor(() -> now.getText().toString().startsWith("05:0"), 10000);
            player.findViewById(R.id.ibutn_volup).performClick();
            tv.await("KEYEVENT\r\n24");
            player.findViewById(R.id.ibutn_voldown).performClick();
            // 24 and 25 are the values of KEYCODE_VOLUME_UP and KEYCODE_VOLUME_DOWN.
            tv.await("KEYEVENT\r\n25");
            player.findViewById(R.id.ibutn_nextitem).performClick();
            tv.await("Openfile\r\nOpen " + URLHelper.encode(dir + "/c.mp4") + " video/mp4");
            player.findViewById(R.id.ibutn_lastitem).performClick();
            tv.await("Openfile\r\nOpen " + URLHelper.encode(b.getPath()) + " video/mp4");
            // next and previous move through the list without changing it, so it still holds 3
            // files.
            assertEquals(3, HisenseClientActivity.fileMedia.size());

            // the TV's own remote stops the player
            Socket remote = new Socket("127.0.0.1", 8121);
            // A separate connection to port 8121 sends finish, with an empty line ending the
            // message; the TV must receive it before that socket is closed.
            remote.getOutputStream().write("MediaControl\r\nfinish \r\n\r\n".getBytes());
            tv.await("MediaControl\r\nfinish");
            remote.close();
            // 4 s of looper time are run at once, then waitFor allows up to 30 s for the screen to
            // finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            TvFixture.waitFor(player::isFinishing, 30000);
        } finally {
            if (screen != null) {
                screen.pause().stop().destroy();
            }
            tv.stop();
        }
    }

    /** After the TV closes the connection, the video player's poller still ends when the player pauses; closed, it holds no Wi-Fi lock. */
    @Test
    public void pollerEndsAfterTheTvLeaves() throws Exception {
        File video = new File(FilesTv.listed("Movies", 0, "a.mp4"), "a.mp4");
        // Same check as for the music players. Once the screen is destroyed, no Wi-Fi lock may
        // remain.
        RemotePlayerBackwardTest.pollerEndsAfterTheTvLeaves(VideoPlayerActivity.class, video);
        assertEquals(0, RemotePlayerBackwardTest.wifiLocks());
    }
}
