package com.zalletia.hisenseshare;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.belnenex.util.MsgPassService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * For the file and player tests: the phone's HTTP server (as the main screen starts it), the TV
 * stand-in with the app connected to it, and MsgPassService run on each command the app starts it
 * with, as the system runs a started service.
 */
final class FilesTv {
    final TvFixture f;
    private final WebServer web = Robolectric.setupService(WebServer.class);
    private final MsgPassService pass = Robolectric.setupService(MsgPassService.class);

    FilesTv(String... settings) throws Exception {
        TvFixture started = null;
        try {
            started = TvFixture.start(settings);
            f = started.connect();
        } catch (Exception | Error e) {
            if (started != null) {
                started.stop();
            }
            web.onDestroy();
            throw e;
        }
    }

    /**
     * Files of the given size in a folder of external storage, listed in
     * HisenseClientActivity.fileMedia as the main screen lists them; returns the folder.
     */
    static File listed(String folder, int bytes, String... names) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        HisenseClientActivity.fileMedia.clear();
        for (String name : names) {
            File file = new File(dir, name);
            FileOutputStream out = new FileOutputStream(file);
            out.write(new byte[bytes]);
            out.close();
            HisenseClientActivity.fileMedia.add(file);
        }
        return dir;
    }

    void stop() throws Exception {
        f.stop();
        pass.onDestroy();
        web.onDestroy();
        ContextApp.mSocket.close();
        ContextApp.mSocket = null;
    }

    /** Waits (running the main looper and MsgPassService) for the TV to log a message starting with prefix. */
    String await(String prefix) throws InterruptedException {
        final String[] got = new String[1];
        TvFixture.waitFor(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (i.getComponent() != null && MsgPassService.class.getName().equals(i.getComponent().getClassName())) {
                    pass.onStartCommand(i, 0, 0);
                }
            }
            try {
                got[0] = f.tv.awaitMessage(prefix, 20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return got[0] != null;
        }, 10000);
        assertNotNull(prefix, got[0]);
        return got[0];
    }
}
