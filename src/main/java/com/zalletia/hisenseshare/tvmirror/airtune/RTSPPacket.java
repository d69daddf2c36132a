package com.zalletia.hisenseshare.tvmirror.airtune;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * One RTSP request: the text up to and including the blank line ("METHOD URI RTSP/1.0" and
 * "Name: value" lines, CRLF separated), plus the Content-Length bytes that follow it.
 */
public class RTSPPacket {
    private final String rawPacket;
    private String req;
    private String directory;
    private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private byte[] content = new byte[0];

    public RTSPPacket(String packet) {
        rawPacket = packet;
        String[] lines = packet.split("\r\n");
        String[] first = lines[0].split(" ");
        req = first[0];
        directory = first.length > 1 ? first[1] : null;
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
    }

    /**
     * Reads the body announced by Content-Length, if any.
     */
    public void readContent(InputStream input) throws IOException {
        String length = valueOfHeader("Content-Length");
        content = new byte[length == null ? 0 : Integer.parseInt(length)];
        int read = 0;
        while (read < content.length) {
            int n = input.read(content, read, content.length - read);
            if (n < 0) {
                throw new IOException("stream ended inside the body");
            }
            read += n;
        }
    }

    public String getReq() {
        return req;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Header names are matched without regard to case; null when absent.
     */
    public String valueOfHeader(String name) {
        return headers.get(name);
    }

    public int getContentLength() {
        return content.length;
    }

    public byte[] getContent() {
        return content;
    }

    public String getContentString() {
        return new String(content);
    }

    public String getRawPacket() {
        return rawPacket;
    }
}
