package tvstub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * TCP 57395 on 127.0.0.1, the host channel a phone opens when the feature bit 20 is set. The
 * phone sends JSON objects, some ended by "\r\n" and some by nothing, so they are split by brace
 * matching. Replies go to reportClientInfo, heartbeat and exitFullscreen only, one JSON object
 * each; requestCast, notifyDenyCast, cancelCastRequest and disconnect get none.
 */
class HostChannel extends TcpChannel {

    private int castState;
    private String nextHeartbeatKey;

    HostChannel(TvStandIn tv) {
        super(tv, TvStandIn.HOST_PORT, "tv-host");
        castState = tv.intSetting("tv.castState", 0);
    }



    /** Mirroring started (1) or ended (0) on this TV (MirrorSide). */
    synchronized void setCastState(int state) {
        castState = state;
    }

    synchronized void sendInNextHeartbeat(String key) {
        nextHeartbeatKey = key;
    }


    @Override
    void serve(Socket s) {
        int heartbeats = 0;
        try {
            s.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String msg;
            while ((msg = nextObject(in)) != null) {
                tv.log("57395", msg);
                JsonObject o;
                try {
                    o = JsonParser.parseString(msg).getAsJsonObject();
                } catch (RuntimeException e) {
                    continue;
                }
                JsonObject reply = null;
                synchronized (this) {
                    if (o.has("reportClientInfo")) {
                        reply = state();
                        reply.addProperty("replyInfo", tv.name());
                    } else if (o.has("heartbeat")) {
                        heartbeats++;
                        reply = state();
                        reply.addProperty("replyHeartbeat", 1);
                        String key = nextHeartbeatKey;
                        nextHeartbeatKey = null;
                        if (key == null && heartbeats == tv.intSetting("tv.heartbeatSendAt", 3)) {
                            key = tv.setting("tv.heartbeatSend", "");
                        }
                        if (key != null && !key.isEmpty()) {
                            reply.addProperty(key, 1);
                        }
                    } else if (o.has("requestCast")) {
                        // the phone's cast to full screen, when casting is allowed
                        int mode = tv.intSetting("tv.castMode", 1);
                        if (castState == 1 && mode != 0 && mode != 3) {
                            castState = 2;
                        }
                    } else if (o.has("exitFullscreen")) {
                        if (castState == 2) {
                            castState = 1;
                        }
                        reply = state();
                        reply.addProperty("replyExitFullscreen", 1);
                    }
                }
                if (reply != null) {
                    out.write(reply.toString().getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                if (o.has("disconnect")) {
                    break;
                }
            }
        } catch (IOException e) {
            // the phone went away
        }
    }

    private JsonObject state() {
        JsonObject o = new JsonObject();
        o.addProperty("castState", castState);
        o.addProperty("castMode", tv.intSetting("tv.castMode", 1));
        o.addProperty("currentSource", tv.intSetting("tv.source", 0));
        o.addProperty("opsIp", "");
        return o;
    }

    /** The next top-level {...} on the stream (braces inside strings ignored); null at the end. */
    private static String nextObject(InputStream in) throws IOException {
        ByteArrayOutputStream obj = new ByteArrayOutputStream();
        int depth = 0;
        boolean inString = false, escaped = false;
        int c;
        while ((c = in.read()) != -1) {
            if (depth == 0 && c != '{') {
                continue;
            }
            obj.write(c);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return new String(obj.toByteArray(), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
