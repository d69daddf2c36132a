package com.zalletia.hisenseshare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

    /** The TV pulls a pushed file from the phone by its encoded path and seeks with a byte range. */
    @Test
    public void tvFetchesByteRangeOfPushedFile() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "my song.mp3");
        FileOutputStream out = new FileOutputStream(file);
        for (int i = 0; i < 100; i++) {
            out.write('a' + i % 26);
        }
        out.close();
        WebServer server = Robolectric.setupService(WebServer.class);
        try {
            Socket tv = new Socket("127.0.0.1", app.getHttpPort());
            tv.getOutputStream().write(("GET /" + URLHelper.encode(file.getAbsolutePath())
                    + " HTTP/1.1\r\nRange: bytes=26-29\r\n\r\n").getBytes());
            InputStream in = tv.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                reply.write(buffer, 0, len);
            }
            tv.close();
            String text = reply.toString("ISO-8859-1");
            assertTrue(text, text.startsWith("HTTP/1.1 206 "));
            assertTrue(text, text.contains("Content-Range: bytes 26-29/100\r\n"));
            assertTrue(text, text.contains("Content-Type: audio/mpeg\r\n"));
            assertEquals("abcd", text.substring(text.indexOf("\r\n\r\n") + 4));
        } finally {
            server.onDestroy();
        }
    }
}
