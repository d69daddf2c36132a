/*
 * Tests WebServer by opening a socket to the app's HTTP port, writing one raw request and reading
 * the reply until the server closes the connection. Each test first writes a file to the cache
 * directory, then starts the service and destroys it in finally.
 */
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
        // The space in the name makes the encoded path in the request differ from the raw one.
        File file = new File(app.getCacheDir(), "my song.mp3");
        FileOutputStream out = new FileOutputStream(file);
        // 100 bytes cycling a to z: byte i is 'a' + i % 26, so bytes 26 to 29 are a, b, c, d.
        for (int i = 0; i < 100; i++) {
            out.write('a' + i % 26);
        }
        out.close();
        WebServer server = Robolectric.setupService(WebServer.class);
        try {
            String text = fetch(app, "GET /" + URLHelper.encode(file.getAbsolutePath())
                    + " HTTP/1.1\r\nRange: bytes=26-29\r\n\r\n");
            assertTrue(text, text.startsWith("HTTP/1.1 206 "));
            assertTrue(text, text.contains("Content-Range: bytes 26-29/100\r\n"));
            assertTrue(text, text.contains("Content-Type: audio/mpeg\r\n"));
            // The body starts after the blank line that ends the headers.
            assertEquals("abcd", text.substring(text.indexOf("\r\n\r\n") + 4));
        } finally {
            server.onDestroy();
        }
    }

    /** HEAD gives the length without the body; a file that is not there is a 404. */
    @Test
    public void headGivesLengthAndMissingFileIs404() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "clip.mp4");
        FileOutputStream out = new FileOutputStream(file);
        // 300 zero bytes, so Content-Length must read 300.
        out.write(new byte[300]);
        out.close();
        WebServer server = Robolectric.setupService(WebServer.class);
        try {
            // This request sends the absolute path as it is, without encoding. HEAD must end the
            // reply right after the headers.
            String head = fetch(app, "HEAD " + file.getAbsolutePath() + " HTTP/1.1\r\n\r\n");
            assertTrue(head, head.startsWith("HTTP/1.1 200 ") && head.contains("Content-Length: 300\r\n")
                    && head.contains("Content-Type: video/mp4\r\n") && head.endsWith("\r\n\r\n"));
            // The same path with .gone added names no file.
            String missing = fetch(app, "GET " + file.getAbsolutePath() + ".gone HTTP/1.1\r\n\r\n");
            assertTrue(missing, missing.startsWith("HTTP/1.1 404 "));
        } finally {
            server.onDestroy();
        }
    }

    /** What the TV gets back for one request on its own connection. */
    static String fetch(ContextApp app, String request) throws Exception {
        // Each call opens its own connection to the port the app reports.
        Socket tv = new Socket("127.0.0.1", app.getHttpPort());
        tv.getOutputStream().write(request.getBytes("UTF-8"));
        InputStream in = tv.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // Reading until -1 only ends once the server closes the connection after its one reply.
        while ((len = in.read(buffer)) != -1) {
            reply.write(buffer, 0, len);
        }
        tv.close();
        // ISO-8859-1 maps each byte to one char, so string offsets match byte offsets in the body.
        return reply.toString("ISO-8859-1");
    }
}
