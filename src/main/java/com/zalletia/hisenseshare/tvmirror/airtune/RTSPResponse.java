package com.zalletia.hisenseshare.tvmirror.airtune;

import java.io.ByteArrayOutputStream;

/**
 * One RTSP reply: the status line, "Name: value" lines in the order appended, a blank line, then
 * the content. Content-Length is only written when the caller appends it.
 */
public class RTSPResponse {
    private final StringBuilder header = new StringBuilder();
    private boolean headerFinalized = false;
    private byte[] content;
    private int contentOffset;
    private int contentLength;

    public RTSPResponse(String statusLine) {
        header.append(statusLine).append("\r\n");
    }

    public void append(String name, Object value) {
        header.append(name).append(": ").append(value).append("\r\n");
    }

    public void setContent(byte[] data, int offset, int length) {
        content = data;
        contentOffset = offset;
        contentLength = length;
    }

    /**
     * Ends the header with the blank line; later calls do nothing.
     */
    public void ensureHeaderFinialized() {
        if (!headerFinalized) {
            header.append("\r\n");
            headerFinalized = true;
        }
    }

    public byte[] getRawPacket() {
        ensureHeaderFinialized();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = header.toString().getBytes();
        out.write(head, 0, head.length);
        if (content != null) {
            out.write(content, contentOffset, contentLength);
        }
        return out.toByteArray();
    }
}
