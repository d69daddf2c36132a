package tvstub;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * UDP 48689 on 127.0.0.1: answers the connect screen's 50-byte probe ("Hisense516Pro" at byte
 * 20) to the probe's source with "Hisense516Pro:<name>:0:0:0:sn=0x...". HisenseQRActivity
 * splits it on ':' and takes field 1 as the name and field 5 as the features; fields 2 to 4
 * mean nothing the app reads, so they are 0.
 */
class Discovery implements Runnable {

    private static final String HEAD = "Hisense516Pro";
    private final TvStandIn tv;
    private DatagramSocket socket;

    Discovery(TvStandIn tv) {
        this.tv = tv;
    }

    void start() throws IOException {
        // A phone's discovery (HisenseQRActivity.findDevices) binds the first free port from
        // 48689 up and lets it go for a second between rounds, so one already running on this
        // machine only delays the bind.
        long end = System.currentTimeMillis() + 5000;
        while (socket == null) {
            try {
                socket = new DatagramSocket(new InetSocketAddress(TvStandIn.HOST, TvStandIn.DISCOVERY_PORT));
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
        }
        Thread t = new Thread(this, "tv-discovery");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void run() {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket probe = new DatagramPacket(buf, buf.length);
                socket.receive(probe);
                int len = probe.getLength();
                if (tv.remote.screenRequest(socket, probe)) {
                    continue;
                }
                String head = len >= 20 + HEAD.length()
                        ? new String(buf, 20, HEAD.length(), StandardCharsets.US_ASCII) : "";
                tv.log("udp " + TvStandIn.DISCOVERY_PORT, (head.isEmpty() ? "datagram" : head) + " probe from "
                        + probe.getAddress().getHostAddress() + ":" + probe.getPort() + ", " + len + " bytes");
                if (!HEAD.equals(head)) {
                    continue;
                }
                byte[] reply = (HEAD + ":" + tv.name() + ":0:0:0:" + tv.setting("tv.features", "sn=0x100000"))
                        .getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    tv.log("udp " + TvStandIn.DISCOVERY_PORT, "receive failed " + e);
                }
            }
        }
    }
}
