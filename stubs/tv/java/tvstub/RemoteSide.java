package tvstub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * The remote-control channels on 127.0.0.1 (the key, touch, drawing and air-mouse messages come
 * on the command channel, which logs them):
 * <ul>
 * <li>UDP 48689 (the discovery socket hands it the datagrams that are no probe): a 50-byte
 * "getScreenCap" request (int 26 at byte 0, the text at byte 20) is answered to its source with
 * one JPEG of the TV's picture, which it draws itself: its screen size over 3, a frame counter
 * that moves a block across it. The JPEG goes out as packets of a 44-byte big-endian header
 * (version 1, stream 1, long frame id, int total length, int index, int last index, long time,
 * int payload size, int rotation 0) and at most 1400 bytes each. Logged "getScreenCap frame
 * &lt;id&gt; &lt;bytes&gt; bytes in &lt;n&gt; packets".</li>
 * <li>UDP 12305: big-endian int control type, then for 257 the sensor event (int sensor type,
 * int accuracy, long time, int n, n floats). Logged "control 258" ..., "sensor &lt;type&gt;
 * [values]". sendControl sends a type to the phone's 12305 (1536 opens the keyboard, any other
 * type closes it).</li>
 * <li>UDP 25123, the speaker port: the phone's microphone as raw PCM datagrams, logged "voice
 * &lt;n&gt; bytes".</li>
 * </ul>
 */
class RemoteSide {

    static final int CONTROL_PORT = 12305;
    static final int SPEAKER_PORT = 25123;
    private static final int PAYLOAD = 1400;

    private final TvStandIn tv;
    private DatagramSocket control;
    private DatagramSocket speaker;
    private long frameId;

    RemoteSide(TvStandIn tv) {
        this.tv = tv;
    }

    void start() throws IOException {
        System.setProperty("java.awt.headless", "true");
        control = bindControl();
        speaker = new DatagramSocket(new InetSocketAddress(TvStandIn.HOST, SPEAKER_PORT));
        thread("tv-control", this::readControl);
        thread("tv-speaker", this::readVoice);
    }

    void stop() {
        synchronized (this) {
            if (control != null) {
                control.close();
                control = null;
            }
            notifyAll();
        }
        if (speaker != null) {
            speaker.close();
        }
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    // The phone binds 12305 on all addresses, also with SO_REUSEADDR; this socket, bound to
    // 127.0.0.1, takes what is sent there.
    private static DatagramSocket bindControl() throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(TvStandIn.HOST, CONTROL_PORT));
        return s;
    }

    private void readControl() {
        byte[] buf = new byte[2048];
        while (true) {
            DatagramSocket s;
            synchronized (this) {
                s = control;
            }
            if (s == null) {
                return;
            }
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                ByteBuffer in = ByteBuffer.wrap(buf, 0, p.getLength());
                int type = in.getInt();
                if (type == 257) {
                    int sensor = in.getInt();
                    in.getInt();
                    in.getLong();
                    float[] values = new float[in.getInt()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = in.getFloat();
                    }
                    tv.log("udp " + CONTROL_PORT, "sensor " + sensor + " " + Arrays.toString(values));
                } else {
                    tv.log("udp " + CONTROL_PORT, "control " + type);
                }
            } catch (IOException | RuntimeException e) {
                // closed, replaced by sendControl, or a datagram too short
                if (s.isClosed()) {
                    synchronized (this) {
                        while (control == s) {
                            try {
                                wait();
                            } catch (InterruptedException ie) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a control type to the phone's 12305. On this one machine the phone's socket only gets
     * what is sent to 127.0.0.1:12305 while the stand-in's is not bound, so it steps aside for the
     * send.
     */
    synchronized void sendControl(int type) throws IOException {
        if (control == null) {
            return;
        }
        control.close();
        try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(TvStandIn.HOST, 0))) {
            byte[] data = ByteBuffer.allocate(4).putInt(type).array();
            out.send(new DatagramPacket(data, data.length, new InetSocketAddress(TvStandIn.HOST, CONTROL_PORT)));
        } finally {
            control = bindControl();
            notifyAll();
        }
        tv.log("udp " + CONTROL_PORT, "sent " + type);
    }

    private void readVoice() {
        byte[] buf = new byte[4096];
        while (!speaker.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                speaker.receive(p);
                tv.log("udp " + SPEAKER_PORT, "voice " + p.getLength() + " bytes");
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Takes a datagram that came to 48689; returns false when it is no screen request. */
    boolean screenRequest(DatagramSocket socket, DatagramPacket p) throws IOException {
        byte[] b = p.getData();
        if (p.getLength() < 32 || ByteBuffer.wrap(b, 0, 4).getInt() != 26
                || !"getScreenCap".equals(new String(b, 20, 12, StandardCharsets.US_ASCII))) {
            return false;
        }
        long id;
        synchronized (this) {
            id = ++frameId;
        }
        byte[] jpeg = picture(id);
        int last = (jpeg.length - 1) / PAYLOAD;
        SocketAddress to = p.getSocketAddress();
        long now = System.nanoTime();
        for (int i = 0; i <= last; i++) {
            int size = Math.min(PAYLOAD, jpeg.length - i * PAYLOAD);
            ByteBuffer out = ByteBuffer.allocate(44 + size);
            out.putInt(1).putInt(1).putLong(id).putInt(jpeg.length).putInt(i).putInt(last).putLong(now)
                    .putInt(size).putInt(0).put(jpeg, i * PAYLOAD, size);
            socket.send(new DatagramPacket(out.array(), out.capacity(), to));
        }
        tv.log("udp " + TvStandIn.DISCOVERY_PORT, "getScreenCap frame " + id + " " + jpeg.length + " bytes in "
                + (last + 1) + " packets");
        return true;
    }

    /** The TV's picture: a third of its screen size, stripes, and a block that moves with each frame. */
    private byte[] picture(long id) throws IOException {
        String[] wh = tv.setting("tv.screen", "1920x1080").split("x");
        int w = Integer.parseInt(wh[0].trim()) / 3;
        int h = Integer.parseInt(wh[1].trim()) / 3;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int x = 0; x < w; x += 16) {
            g.setColor(new Color(30 + (x * 3) % 200, 60, 120 + (x % 100)));
            g.fillRect(x, 0, 16, h);
        }
        g.setColor(Color.ORANGE);
        g.fillRect((int) (id * 20 % Math.max(1, w - h / 4)), h / 3, h / 4, h / 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
