/*
 * Serves the phone's files to the TV over HTTP, one session per accepted socket, which it closes
 * when done. run drives the work in a fixed order: readRequest reads the request head a byte at a
 * time, serve turns it into a Response that carries an open file stream or a text body, and send
 * writes the status, headers and body. No state is shared between sessions; each uses only its own
 * socket and the root directory it was given. Any IOException ends the session quietly with a log
 * line.
 */
package com.zalletia.hisenseshare.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.zalletia.hisenseshare.MimeUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;

/**
 * 描    述：一个http连接。
 * One request per connection (Connection: close). The TV is sent absolute phone paths encoded by
 * URLHelper, so the request path, after percent-decoding, is the file's path below root
 * ("/storage/emulated/0/a.mp3" or "/%2Fstorage%2Femulated%2F0%2Fa.mp3" both name it).
 * GET and HEAD only. A file gets Content-Type from MimeUtil, Content-Length and Accept-Ranges;
 * one "Range: bytes=a-b", "a-" or "-n" gives 206 with Content-Range, a range past the end 416.
 * A folder (Savefile may name one) is listed as text/plain, one child name per line, a
 * sub-folder with a trailing "/". A missing path gives 404.
 */
public class HTTPSession implements Runnable {

    private final Context mContext;
    private final Socket mSocket;
    /**
     * Base directory: the decoded request path is appended below it, so an absolute phone path in
     * the URL ends up inside this root.
     */
    private final File mRootDir;

    /**
     * The session owns the socket from here on; run closes it whether serving succeeds or fails.
     */
    public HTTPSession(Context context, Socket socket, File rootDir) {
        mContext = context;
        mSocket = socket;
        mRootDir = rootDir;
    }

    @Override
    public void run() {
        try {
            InputStream in = new BufferedInputStream(mSocket.getInputStream());
            // A null request (the peer closed or sent no valid request line) gets no reply at all;
            // the socket is simply closed.
            Request request = readRequest(in);
            if (request != null) {
                Response response = serve(request);
                // HEAD still gets the full headers, Content-Length included, but no body bytes.
                send(mSocket.getOutputStream(), response, "HEAD".equals(request.getMethod()));
            }
        } catch (IOException e) {
            Log.d("belnenex", "http session: " + e);
        } finally {
            try {
                // Closing after a single reply matches the "Connection: close" header that send
                // writes.
                mSocket.close();
            } catch (IOException e) {
            }
        }
    }

    /** Request line and headers, up to the blank line; null when the peer sent nothing usable. */
    private Request readRequest(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        // matched counts the CR and LF bytes seen in a row; an even count expects CR next and an
        // odd count expects LF.
        int matched = 0; // how much of "\r\n\r\n" was just read
        while (matched < 4 && (c = in.read()) != -1) {
            head.write(c);
            // For "\r\n\r\n" it goes 1, 2, 3, 4 and the loop stops; for "\r\r" the second CR does
            // not match the expected LF but restarts at 1, since it may begin a new terminator.
            // Any other byte resets it to 0.
            matched = c == (matched % 2 == 0 ? '\r' : '\n') ? matched + 1 : (c == '\r' ? 1 : 0);
        }
        // ISO-8859-1 maps each byte to exactly one char, so no byte can break the split. If
        // nothing was read, lines[0] is "", which fails the three-part check below.
        String[] lines = head.toString("ISO-8859-1").split("\r\n");
        String[] first = lines[0].split(" ");
        if (first.length < 3) {
            return null;
        }
        Request request = new Request();
        request.setMethod(first[0]);
        request.setUrl(first[1]);
        request.setHttpVersion(first[2]);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // colon > 0 skips lines that have no name before the colon.
            if (colon > 0) {
                request.addHeader(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        return request;
    }

    private Response serve(Request request) throws IOException {
        String method = request.getMethod();
        // Only GET and HEAD are served; anything else gets 405 with an Allow header listing both.
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            Response response = text(405, "Method Not Allowed");
            response.addHeader("Allow", "GET, HEAD");
            return response;
        }
        String path = request.getUrl();
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        // Uri.decode undoes the percent-encoding, so "%20" becomes a space in the file name.
        File file = new File(mRootDir, Uri.decode(path));
        if (file.isDirectory()) {
            StringBuilder sb = new StringBuilder();
            // listFiles can return null for a folder it cannot read; that gives an empty 200
            // listing.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    sb.append(child.getName()).append(child.isDirectory() ? "/" : "").append("\n");
                }
            }
            return text(200, sb.toString());
        }
        if (!file.isFile()) {
            return text(404, "Not Found");
        }

        long length = file.length();
        long start = 0;
        long end = length - 1;
        String range = request.getHeader("Range");
        // A multi-range request ("bytes=0-1,5-9") is not split up; it gets the whole file with
        // 200.
        boolean partial = range != null && range.startsWith("bytes=") && !range.contains(",");
        if (partial) {
            String spec = range.substring("bytes=".length()).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    // Suffix form: with length 1000, "bytes=-100" gives start 900 and end 999; a
                    // suffix longer than the file is clamped to start 0.
                    start = Math.max(0, length - Long.parseLong(spec.substring(1)));
                } else {
                    // With no dash at all, dash is -1 and substring throws, which the catch treats
                    // as no range. For "bytes=500-" and length 1000 the range is 500-999.
                    start = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) {
                        // An end past the file is clamped: "bytes=0-5000" on 1000 bytes gives
                        // 0-999.
                        end = Math.min(end, Long.parseLong(spec.substring(dash + 1)));
                    }
                }
            } catch (RuntimeException e) {
                // Not a range we read: the whole file goes out, as a server may do.
                partial = false;
                start = 0;
            }
            // On an empty file end is -1, so any range gives 416; "bytes=10-5" also fails because
            // start > end.
            if (partial && (start >= length || start > end)) {
                Response response = text(416, "Requested Range Not Satisfiable");
                response.addHeader("Content-Range", "bytes */" + length);
                return response;
            }
        }

        Response response = new Response(partial ? 206 : 200);
        response.setContentType(MimeUtil.getMimeFromPath(file.getAbsolutePath()));
        response.addHeader("Accept-Ranges", "bytes");
        if (partial) {
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        InputStream body = new FileInputStream(file);
        long skipped = 0;
        // skip may return fewer bytes than asked, so the loop repeats until start is reached.
        while (skipped < start) {
            skipped += body.skip(start - skipped);
        }
        // The size counts both ends of the range: 900-999 is 100 bytes.
        response.setBody(body, end - start + 1);
        return response;
    }

    private Response text(int code, String text) throws IOException {
        Response response = new Response(code);
        response.setContentType("text/plain; charset=utf-8");
        // Text bodies are encoded as UTF-8, matching the charset named in the Content-Type.
        response.setBody(text.getBytes("UTF-8"));
        return response;
    }

    private void send(OutputStream out, Response response, boolean headOnly) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/").append(response.getHttpVersion()).append(' ')
                .append(response.getStatusCode()).append(' ').append(reason(response.getStatusCode())).append("\r\n");
        sb.append("Date: ").append(response.getDate()).append("\r\n");
        for (Map.Entry<String, String> header : response.getHeaders().entrySet()) {
            sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        // Content-Length comes from the body size set in serve or text, so HEAD reports the same
        // length as GET.
        sb.append("Content-Length: ").append(response.getBodySize()).append("\r\n");
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes("UTF-8"));

        InputStream body = response.getBody();
        if (body != null) {
            try {
                if (!headOnly) {
                    byte[] buffer = new byte[16 * 1024];
                    long left = response.getBodySize();
                    int len;
                    // Reading at most left bytes keeps a 206 reply from sending bytes past the end
                    // of the range, even though the file stream goes on.
                    while (left > 0 && (len = body.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                        out.write(buffer, 0, len);
                        left -= len;
                    }
                }
            } finally {
                // The file stream opened in serve is closed here, on the HEAD path as well.
                body.close();
            }
        }
        out.flush();
    }

    private static String reason(int code) {
        switch (code) {
            case 200:
                return "OK";
            case 206:
                return "Partial Content";
            case 404:
                return "Not Found";
            case 405:
                return "Method Not Allowed";
            // Only 416 reaches the default, as 200, 206, 404 and 405 are the only other codes
            // built in this class.
            default:
                return "Requested Range Not Satisfiable";
        }
    }
}
