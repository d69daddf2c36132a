package tvstub;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen mirroring both ways, on 127.0.0.1.
 *
 * Phone to TV, as com.belnenex.mirror.AndroidMirrorRtspClient speaks it:
 * - TCP 51040, RTSP. Requests are "METHOD URI RTSP/1.0", header lines, a blank line and the
 *   Content-Length body; each is logged without its blank line. OPTIONS, SETUP and TEARDOWN get
 *   "RTSP/1.0 200 OK" with their CSeq; OPTIONS adds Public, SETUP adds Session and
 *   "Transport: RTP/AVP/UDP;unicast;server_port=<audio port>"; anything else gets 405. A session
 *   runs from SETUP to TEARDOWN or the connection's end ("session lost"); the host channel's
 *   castState is 1 while one runs.
 * - TCP 51030, the picture: packets of a 4-byte big-endian type (0x100 SPS/PPS, 0x101 frame), a
 *   4-byte big-endian length, then Annex-B H.264. Logged as "sps/pps <n> bytes nal <types>" and
 *   "frame <n> bytes key" (an IDR slice in it) or "frame <n> bytes delta".
 * - UDP <audio port> (a free port, named in the SETUP reply), the sound: a 12-byte header (0x80,
 *   0x60, 2-byte sequence, ...) then one ADTS AAC frame. The first and every 100th are logged as
 *   "audio <seq> aac <n> bytes, packet <count>"; header-only packets carry nothing and are skipped.
 *
 * TV to phone, on the command channel's "TVMirrorStart\r\n<stream port>\r\n<rtsp port>": an RTSP
 * client to the phone's rtsp port sends OPTIONS and ANNOUNCE and logs each reply as
 * "phone answered <METHOD>: <status line and headers>"; then it sends the SPS/PPS and
 * tv.mirrorFrames frames of a picture it draws (H264) to the stream port, in the packets above,
 * logs "sent <n> frames", and stays silent until TVMirrorStop.
 *
 * Settings: tv.mirroring [true], false: nothing listens on 51040 and 51030 (a TV that takes no
 * mirroring); tv.mirrorFrames [20].
 */
class MirrorSide {

    static final int RTSP_PORT = 51040;
    static final int STREAM_PORT = 51030;
    static final int TYPE_SPS_PPS = 0x100;
    static final int TYPE_FRAME = 0x101;
    // the picture sent to the phone, in macroblocks (256x144)
    private static final int MB_WIDE = 16, MB_HIGH = 9;

    private final TvStandIn tv;
    private final List<Closeable> open = new ArrayList<Closeable>();
    private DatagramSocket audio;
    private final List<Socket> toPhone = new ArrayList<Socket>();

    MirrorSide(TvStandIn tv) {
        this.tv = tv;
    }

    void start() throws IOException {
        if (!Boolean.parseBoolean(tv.setting("tv.mirroring", "true"))) {
            return;
        }
        audio = new DatagramSocket(new InetSocketAddress(TvStandIn.HOST, 0));
        keep(audio);
        final ServerSocket rtsp = listen(RTSP_PORT);
        final ServerSocket stream = listen(STREAM_PORT);
        daemon("tv-mirror-audio", this::receiveAudio);
        daemon("tv-mirror-rtsp", () -> accept(rtsp, true));
        daemon("tv-mirror-stream", () -> accept(stream, false));
    }

    void stop() {
        tvMirrorStop();
        synchronized (open) {
            for (Closeable c : open) {
                close(c);
            }
            open.clear();
        }
    }

    private ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        keep(server);
        server.bind(new InetSocketAddress(TvStandIn.HOST, port));
        return server;
    }

    private void keep(Closeable c) {
        synchronized (open) {
            open.add(c);
        }
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void accept(ServerSocket server, boolean rtsp) {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                keep(s);
                daemon("tv-mirror-connection", () -> {
                    try {
                        if (rtsp) {
                            serveRtsp(s);
                        } else {
                            receiveStream(s);
                        }
                    } catch (IOException e) {
                        // the phone went away
                    } finally {
                        close(s);
                    }
                });
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serveRtsp(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        boolean session = false;
        try {
            String head;
            while ((head = readHead(in)) != null) {
                tv.log("51040", head);
                String method = head.split(" ", 2)[0];
                StringBuilder reply = new StringBuilder();
                switch (method) {
                    case "OPTIONS":
                        reply.append("RTSP/1.0 200 OK\r\n").append(cseq(head)).append("Public: OPTIONS, SETUP, TEARDOWN\r\n");
                        break;
                    case "SETUP":
                        session = true;
                        tv.hostChannel.setCastState(1);
                        reply.append("RTSP/1.0 200 OK\r\n").append(cseq(head))
                                .append("Session: ").append(Integer.toHexString(s.getPort())).append("\r\n")
                                .append("Transport: RTP/AVP/UDP;unicast;server_port=").append(audio.getLocalPort()).append("\r\n");
                        break;
                    case "TEARDOWN":
                        reply.append("RTSP/1.0 200 OK\r\n").append(cseq(head));
                        break;
                    default:
                        reply.append("RTSP/1.0 405 Method Not Allowed\r\n").append(cseq(head));
                }
                out.write(reply.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (method.equals("TEARDOWN")) {
                    return;
                }
            }
            if (session) {
                tv.log("51040", "session lost");
            }
        } finally {
            if (session) {
                tv.hostChannel.setCastState(0);
            }
        }
    }

    private static String cseq(String head) {
        Matcher m = Pattern.compile("(?im)^CSeq:\\s*(\\d+)").matcher(head);
        return m.find() ? "CSeq: " + m.group(1) + "\r\n" : "";
    }

    /** One RTSP message's head without its blank line, its body read and dropped; null at the end. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c, matched = 0;
        while (matched < 4 && (c = in.read()) != -1) {
            head.write(c);
            matched = c == (matched % 2 == 0 ? '\r' : '\n') ? matched + 1 : c == '\r' ? 1 : 0;
        }
        if (matched < 4) {
            return null;
        }
        String text = new String(head.toByteArray(), StandardCharsets.UTF_8).trim();
        Matcher length = Pattern.compile("(?im)^Content-Length:\\s*(\\d+)").matcher(text);
        if (length.find()) {
            new DataInputStream(in).readFully(new byte[Integer.parseInt(length.group(1))]);
        }
        return text;
    }

    private void receiveStream(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        while (true) {
            int type = in.readInt();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            String nals = H264.nalTypes(data);
            if (type == TYPE_SPS_PPS) {
                tv.log("51030", "sps/pps " + data.length + " bytes nal " + nals);
            } else if (type == TYPE_FRAME) {
                tv.log("51030", "frame " + data.length + " bytes " + (("," + nals + ",").contains(",5,") ? "key" : "delta"));
            } else {
                tv.log("51030", "unknown packet type " + type + ", " + data.length + " bytes");
            }
        }
    }

    private void receiveAudio() {
        byte[] buf = new byte[2048];
        long count = 0;
        while (!audio.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                audio.receive(p);
                if (p.getLength() <= 12 || count++ % 100 != 0) {
                    continue;
                }
                int seq = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
                boolean adts = (buf[12] & 0xff) == 0xff && (buf[13] & 0xf0) == 0xf0;
                tv.log("audio", "audio " + seq + (adts ? " aac " : " unknown ") + (p.getLength() - 12) + " bytes, packet " + count);
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** "TVMirrorStart": args are the phone's stream port and rtsp port, one a line. */
    void tvMirrorStart(final InetAddress phone, String args) {
        String[] ports = args.trim().split("\\s+");
        final int streamPort = Integer.parseInt(ports[0]);
        final int rtspPort = Integer.parseInt(ports[1]);
        daemon("tv-mirror-to-phone", () -> {
            try {
                Socket rtsp = connectToPhone(phone, rtspPort);
                String uri = "rtsp://" + phone.getHostAddress() + ":" + rtspPort + "/tv";
                requestPhone(rtsp, "OPTIONS", "OPTIONS * RTSP/1.0\r\nCSeq: 1\r\n\r\n");
                String sdp = "v=0\r\no=- 0 0 IN IP4 " + TvStandIn.HOST.getHostAddress() + "\r\ns=" + tv.name()
                        + "\r\nt=0 0\r\nm=video " + streamPort + " TCP 96\r\na=rtpmap:96 H264/90000\r\n";
                requestPhone(rtsp, "ANNOUNCE", "ANNOUNCE " + uri + " RTSP/1.0\r\nCSeq: 2\r\nContent-Type: application/sdp\r\n"
                        + "Content-Length: " + sdp.length() + "\r\n\r\n" + sdp);
                DataOutputStream out = new DataOutputStream(connectToPhone(phone, streamPort).getOutputStream());
                send(out, TYPE_SPS_PPS, H264.spsPps(MB_WIDE, MB_HIGH));
                int frames = tv.intSetting("tv.mirrorFrames", 20);
                for (int i = 0; i < frames; i++) {
                    // a new key frame every 10 frames, each in another colour
                    int k = i / 10;
                    send(out, TYPE_FRAME, i % 10 == 0
                            ? H264.keyFrame(MB_WIDE, MB_HIGH, k, 40 + (k * 50) % 180, 90 + (k * 30) % 80, 160 - (k * 20) % 80)
                            : H264.repeatFrame(MB_WIDE, MB_HIGH, i % 10));
                    Thread.sleep(50);
                }
                tv.log("to-phone", "sent " + frames + " frames");
            } catch (IOException | InterruptedException e) {
                tv.log("to-phone", "mirroring to the phone failed: " + e);
            }
        });
    }

    void tvMirrorStop() {
        synchronized (toPhone) {
            for (Socket s : toPhone) {
                close(s);
            }
            toPhone.clear();
        }
    }

    private Socket connectToPhone(InetAddress phone, int port) throws IOException {
        Socket s = new Socket();
        synchronized (toPhone) {
            toPhone.add(s);
        }
        s.connect(new InetSocketAddress(phone, port), 3000);
        s.setSoTimeout(5000);
        return s;
    }

    private void requestPhone(Socket s, String method, String request) throws IOException {
        s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        s.getOutputStream().flush();
        String reply = readHead(s.getInputStream());
        tv.log("to-phone", "phone answered " + method + ": " + (reply == null ? "nothing" : reply));
    }

    private static void send(DataOutputStream out, int type, byte[] data) throws IOException {
        out.writeInt(type);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }
}
