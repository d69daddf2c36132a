package tvstub;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * TCP 8121 on 127.0.0.1, the command channel. Messages are "<Command>\r\n<args>\r\n\r\n";
 * OpenImages comes in numbered chunks that are joined again. The phone reads each reply with one
 * read(), so every reply goes out in one write, and only queries get one.
 */
class CommandChannel extends TcpChannel {

    // the phone's HTTP server, from the last auth
    private volatile String phoneHost = "127.0.0.1";
    private volatile int phonePort = 8888;

    CommandChannel(TvStandIn tv) {
        super(tv, TvStandIn.COMMAND_PORT, "tv-commands");
    }



    /** Writes raw text, unframed, to every connected phone. */
    void send(String text) {
        synchronized (sockets) {
            for (Socket s : sockets) {
                try {
                    s.getOutputStream().write(text(text));
                    s.getOutputStream().flush();
                    tv.log("8121", "sent " + text);
                } catch (IOException e) {
                }
            }
        }
    }


    @Override
    void serve(Socket s) {
        try {
            s.setTcpNoDelay(true);
            Reader in = new Reader(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String msg;
            while ((msg = in.next()) != null) {
                msg = new String(msg.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                tv.log("8121", msg);
                byte[] reply = handle(s, msg, in);
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the phone went away
        }
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Acts on one message; returns the reply, or null when the message is not a query. */
    private byte[] handle(Socket s, String msg, Reader in) throws IOException {
        int nl = msg.indexOf("\r\n");
        String cmd = nl < 0 ? msg : msg.substring(0, nl);
        String args = nl < 0 ? "" : msg.substring(nl + 2);
        String[] words = args.trim().split(" ", -1);
        try {
            switch (cmd) {
                case "auth": {
                    // "<storage dir> <http port> onelong"
                    phoneHost = s.getInetAddress().getHostAddress();
                    phonePort = Integer.parseInt(words[words.length - 2]);
                    return null;
                }
                case "getserverinfo": {
                    JsonObject o = new JsonObject();
                    o.addProperty("name", tv.name());
                    o.addProperty("register_status", String.valueOf(Boolean.parseBoolean(tv.setting("tv.registered", "true"))));
                    o.addProperty("currentSource", tv.intSetting("tv.source", 0));
                    o.addProperty("android_ip", "");
                    o.addProperty("ops_ip", "");
                    return text(o.toString());
                }
                case "GETPASSWORDCONFIG":
                    return text(tv.setting("tv.password", "").isEmpty() ? "none" : "password");
                case "CHECKPASSWORD": {
                    String given = args.trim();
                    String password = tv.setting("tv.password", "");
                    boolean ok = given.equals(tv.setting("tv.pin", TvStandIn.pinOf(TvStandIn.HOST)))
                            || (!password.isEmpty() && given.equals(password));
                    return text(ok ? "check success" : "check failed");
                }
                case "getFeatures":
                    return text("server_features:" + tv.setting("tv.features", "sn=0x100000"));
                case "GetNetworkInfo": {
                    JsonObject o = new JsonObject();
                    o.addProperty("password", tv.setting("tv.wifiPassword", ""));
                    o.addProperty("ip", s.getLocalAddress().getHostAddress());
                    o.addProperty("ssid", tv.setting("tv.ssid", "StandInTV"));
                    o.addProperty("isAp", String.valueOf(Boolean.parseBoolean(tv.setting("tv.isAp", "false"))));
                    o.addProperty("Registered", String.valueOf(Boolean.parseBoolean(tv.setting("tv.registered", "true"))));
                    o.addProperty("macAddress", tv.setting("tv.mac", "02:00:00:00:00:01"));
                    return text(o.toString());
                }
                case "GETFBINFO": {
                    String[] wh = tv.setting("tv.screen", "1920x1080").split("x");
                    return text(wh[0].trim() + "\r\n" + wh[1].trim() + "\r\n");
                }
                case "MediaControl":
                    switch (words[0]) {
                        case "getPlayingInfo":
                            return text(tv.player.playingInfo());
                        case "getCurrentPos":
                            return text(tv.player.currentPos());
                        case "getCurrentVolume":
                            return text(tv.player.currentVolume());
                        case "getVolume":
                            return text(tv.player.volume());
                        default:
                            tv.player.control(words[0], words.length > 1 ? words[1] : "");
                            return null;
                    }
                case "KEYEVENT":
                    tv.player.key(Integer.parseInt(words[0]));
                    return null;
                case "ImageControl":
                    return words[0].equals("imagecurrentpos") ? text(tv.player.imagePos()) : null;
                case "CopyControl":
                    return words[0].equals("copypos") ? text(tv.files.copyPos()) : null;
                case "Openfile": {
                    // "Open <enc path> <mime>[ <enc previous> <enc next>]"
                    String path = Files.decode(words[1]);
                    String mime = words.length > 2 ? words[2] : "";
                    if (mime.startsWith("image")) {
                        tv.player.showImage(path, words.length > 3 ? Files.decode(words[3]) : "",
                                words.length > 4 ? Files.decode(words[4]) : "");
                    } else if (mime.startsWith("audio") || mime.startsWith("video")) {
                        tv.player.openMedia(path);
                    } else {
                        tv.player.showOther();
                    }
                    tv.files.fetch(phoneHost, phonePort, path);
                    return null;
                }
                case "Savefile":
                    // "Save <enc path> <mime>"
                    tv.files.save(phoneHost, phonePort, Files.decode(words[1]));
                    return null;
                case "OpenImages":
                    if (in.images != null) {
                        tv.files.openImages(phoneHost, phonePort, in.images);
                        in.images = null;
                    }
                    return null;
                case "GETAPPINFOSEVNET":
                    return tv.files.appList();
                case "TVMirrorStart":
                    tv.mirror.tvMirrorStart(s.getInetAddress(), args);
                    return null;
                case "TVMirrorStop":
                    tv.mirror.tvMirrorStop();
                    return null;
                case "STARTAPPEVNET":
                    tv.log("8121", "start app " + args.trim());
                    return null;
                default:
                    return null;
            }
        } catch (RuntimeException e) {
            tv.log("8121", "could not handle " + cmd + ": " + e);
            return null;
        }
    }

    /**
     * Splits the byte stream into messages (bytes kept as ISO-8859-1 chars). Leading CR/LF left
     * by messages with an extra blank line are skipped. An OpenImages chunk is
     * "OpenImages\r\n<i>\r\n<n>\r\n<chunk>": 1024 chars then "\r\n\r\n" for i < n-1; the last
     * chunk runs until the joined content ends with its own "\r\n\r\n".
     */
    static class Reader {
        private final InputStream in;
        private final StringBuilder buf = new StringBuilder();
        private final byte[] b = new byte[8192];
        private StringBuilder joined = new StringBuilder();
        String images;

        Reader(InputStream in) {
            this.in = in;
        }

        private boolean ensure(int n) throws IOException {
            while (buf.length() < n) {
                int len = in.read(b);
                if (len < 0) {
                    return false;
                }
                buf.append(new String(b, 0, len, StandardCharsets.ISO_8859_1));
            }
            return true;
        }

        private String upTo(String end) throws IOException {
            int i;
            while ((i = buf.indexOf(end)) < 0) {
                if (!ensure(buf.length() + 1)) {
                    return null;
                }
            }
            String s = buf.substring(0, i);
            buf.delete(0, i + end.length());
            return s;
        }

        String next() throws IOException {
            while (true) {
                if (!ensure(1)) {
                    return null;
                }
                char c = buf.charAt(0);
                if (c != '\r' && c != '\n') {
                    break;
                }
                buf.deleteCharAt(0);
            }
            String cmd = upTo("\r\n");
            if (cmd == null) {
                return null;
            }
            if (cmd.equals("OpenImages")) {
                String i = upTo("\r\n");
                String n = upTo("\r\n");
                if (i == null || n == null) {
                    return null;
                }
                int index = Integer.parseInt(i.trim());
                int count = Integer.parseInt(n.trim());
                if (index == 0) {
                    joined = new StringBuilder();
                }
                String chunk;
                if (index < count - 1) {
                    if (!ensure(1024)) {
                        return null;
                    }
                    chunk = buf.substring(0, 1024);
                    buf.delete(0, 1024);
                    joined.append(chunk);
                    upTo("\r\n\r\n");
                } else {
                    int start = joined.length();
                    while (joined.length() < 4 || !joined.substring(joined.length() - 4).equals("\r\n\r\n")) {
                        if (!ensure(1)) {
                            return null;
                        }
                        joined.append(buf.charAt(0));
                        buf.deleteCharAt(0);
                    }
                    chunk = joined.substring(start);
                    images = joined.toString();
                }
                return cmd + "\r\n" + i + "\r\n" + n + "\r\n" + chunk;
            }
            if (!ensure(2)) {
                return null;
            }
            if (buf.charAt(0) == '\r' && buf.charAt(1) == '\n') {
                buf.delete(0, 2);
                return cmd;
            }
            String args = upTo("\r\n\r\n");
            return args == null ? null : cmd + "\r\n" + args;
        }
    }
}
