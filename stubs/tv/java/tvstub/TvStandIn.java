/*
 * A stand-in for the TV: a plain program that speaks the app's own protocol on this machine
 * (127.0.0.1 only), so the app's code can run against it. It answers discovery on UDP 48689,
 * the command channel on TCP 8121 and the host channel on TCP 57395, fetches the files it is
 * told to open or save from the phone's HTTP server, keeps a player state, and logs every
 * message it receives.
 *
 * As a process:  mvn -q test-compile exec:java -Dexec.mainClass=tvstub.TvStandIn [-Dtv.name=...]
 * In a test:     TvStandIn tv = TvStandIn.start(props); ... tv.awaitMessage("Openfile", 5000);
 *                tv.stop();
 *
 * Settings (system properties, or the Properties given to start; defaults in brackets):
 *   tv.name            name in discovery and getserverinfo, ':' not allowed [Stand-in TV]
 *   tv.password        password CHECKPASSWORD wants; empty means none is asked []
 *   tv.pin             8-digit PIN CHECKPASSWORD also takes [the PIN of 127.0.0.1, 99942605]
 *   tv.features        feature value [sn=0x100000] (bit 20: the phone uses the host channel)
 *   tv.registered      register_status [true]
 *   tv.source          currentSource [0]
 *   tv.castMode        castMode in heartbeat replies, 0 or 3 refuse casting [1]
 *   tv.castState       castState to start with, 0 none, 1 casting, 2 full screen [0]
 *   tv.heartbeatSend   disconnectClient or inviteCast, added once to a heartbeat reply []
 *   tv.heartbeatSendAt the heartbeat (counted per host connection) that carries it [3]
 *   tv.screen          screen size for GETFBINFO [1920x1080]
 *   tv.apps            app list, "package|name[|icon.png];..."; without an icon file it draws
 *                      a one-colour one [com.example.tv.browser|Browser;com.example.tv.player|Player]
 *   tv.mediaLength     duration in ms of every audio or video it opens [240000]
 *   tv.volume          volume to start with, of 30 [15]
 *   tv.space           bytes it can store from Savefile, -1 for no limit [-1]
 *   tv.ssid, tv.wifiPassword, tv.isAp, tv.mac   its network for GetNetworkInfo
 *                      [StandInTV, "", false, 02:00:00:00:00:01]
 */
package tvstub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class TvStandIn {

    static final InetAddress HOST = loopback();
    static final int DISCOVERY_PORT = 48689;
    static final int COMMAND_PORT = 8121;
    static final int HOST_PORT = 57395;

    final Properties props;
    final Player player;
    final Files files;
    private final Discovery discovery;
    private final CommandChannel command;
    final HostChannel hostChannel;
    final RemoteSide remote;
    final MirrorSide mirror;
    private final List<String> log = new ArrayList<String>();
    private final Set<Integer> taken = new HashSet<Integer>();

    private TvStandIn(Properties props) {
        this.props = props;
        player = new Player(this);
        files = new Files(this);
        discovery = new Discovery(this);
        command = new CommandChannel(this);
        hostChannel = new HostChannel(this);
        remote = new RemoteSide(this);
        mirror = new MirrorSide(this);
    }

    /** Binds every port on 127.0.0.1 and starts answering. Settings not in props fall back to system properties. */
    public static TvStandIn start(Properties props) throws IOException {
        TvStandIn tv = new TvStandIn(props == null ? new Properties() : props);
        try {
            tv.discovery.start();
            tv.command.start();
            tv.hostChannel.start();
            tv.remote.start();
            tv.mirror.start();
        } catch (IOException e) {
            tv.stop();
            throw e;
        }
        return tv;
    }

    public void stop() {
        discovery.stop();
        command.stop();
        hostChannel.stop();
        remote.stop();
        mirror.stop();
        files.stop();
    }

    private static InetAddress loopback() {
        try {
            return InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    String setting(String key, String def) {
        return props.getProperty(key, System.getProperty(key, def));
    }

    int intSetting(String key, int def) {
        return Integer.parseInt(setting(key, String.valueOf(def)).trim());
    }

    public String name() {
        return setting("tv.name", "Stand-in TV").replace(':', ' ');
    }

    /** The 8-digit PIN the connect screen turns back into this address (HisenseQRActivity.eightPinToIp). */
    public static String pinOf(InetAddress address) {
        byte[] a = address.getAddress();
        int low = ((a[1] & 0xff) << 16) | ((a[2] & 0xff) << 8) | (a[3] & 0xff);
        return String.format("%08d", 99999999 - (low ^ 0xE033));
    }

    /** Records what came in (a message, or what the stand-in did with it) and prints it. */
    void log(String channel, String message) {
        synchronized (log) {
            log.add(message);
            log.notifyAll();
        }
        System.out.println("[tv " + channel + "] " + message.replace("\r", "\\r").replace("\n", "\\n"));
    }

    /** Everything logged so far, in order. */
    public List<String> messages() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    /**
     * Waits up to ms for a logged message starting with prefix that no earlier call returned, and
     * returns the earliest such one, or null. Messages are as received, without their terminator
     * (e.g. "Openfile\r\nOpen %2Fsdcard%2Fa.jpg image/jpeg", "{\"requestCast\":8}"); what the
     * stand-in did is logged as "fetched <path> <n> bytes", "copied <path> <n> bytes",
     * "fetch failed <path> <reason>", "start app <package>".
     */
    public String awaitMessage(String prefix, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (log) {
            while (true) {
                for (int i = 0; i < log.size(); i++) {
                    if (log.get(i).startsWith(prefix) && taken.add(i)) {
                        return log.get(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                log.wait(left);
            }
        }
    }

    /** Sends a control type to the phone's UDP 12305: 1536 opens its keyboard, any other type closes it. */
    public void sendControl(int type) throws IOException {
        remote.sendControl(type);
    }

    /** Writes raw text ("start", "stop") to the phones on the command channel. */
    public void sendToPhone(String text) {
        command.send(text);
    }

    /** Puts disconnectClient or inviteCast into the next heartbeat reply on the host channel. */
    public void sendInNextHeartbeat(String key) {
        hostChannel.sendInNextHeartbeat(key);
    }

    public static void main(String[] args) throws Exception {
        final TvStandIn tv = start(System.getProperties());
        System.out.println("[tv] " + tv.name() + " on " + HOST.getHostAddress() + ": discovery udp "
                + DISCOVERY_PORT + ", commands tcp " + COMMAND_PORT + ", host channel tcp " + HOST_PORT
                + ", features " + tv.setting("tv.features", "sn=0x100000") + ", PIN "
                + tv.setting("tv.pin", pinOf(HOST)));
        Runtime.getRuntime().addShutdownHook(new Thread(tv::stop));
        new CountDownLatch(1).await();
    }
}
