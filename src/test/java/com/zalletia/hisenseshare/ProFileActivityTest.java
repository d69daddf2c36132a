package com.zalletia.hisenseshare;

import android.os.Looper;
import android.widget.GridView;

import com.zalletia.hisenseshare.tvremote.AppInfoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProFileActivityTest {

    /** The apps tab asks the TV for its apps and shows the binary reply as a grid. */
    @Test
    public void appsTabShowsTheTvsApps() throws Exception {
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(entries);
        for (String name : new String[]{"com.tv.video", "Video", "com.tv.music", "Music"}) {
            data.writeInt(name.length());
            data.writeBytes(name);
            if (name.indexOf('.') < 0) {
                data.writeInt(0); // no icon
            }
        }
        final ByteArrayOutputStream reply = new ByteArrayOutputStream();
        new DataOutputStream(reply).writeInt(4 + entries.size());
        entries.writeTo(reply);

        final ServerSocket tv = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final byte[] request = new byte["GETAPPINFOSEVNET\r\n1\r\n\r\n".length()];
        Thread tvThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket s = tv.accept()) {
                    new DataInputStream(s.getInputStream()).readFully(request);
                    reply.writeTo(s.getOutputStream());
                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        tvThread.start();
        Socket phone = new Socket("127.0.0.1", tv.getLocalPort());
        phone.setSoTimeout(500);
        ContextApp.mSocket = phone;

        ProFileActivity activity = Robolectric.buildActivity(ProFileActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.gv_tools_grid);
        for (int i = 0; i < 50 && grid.getAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        assertEquals("GETAPPINFOSEVNET\r\n1\r\n\r\n", new String(request, "US-ASCII"));
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Music", ((AppInfoHelper.Appinfo) grid.getAdapter().getItem(1)).appName);
        ContextApp.mSocket = null;
        phone.close();
        tv.close();
    }
}
