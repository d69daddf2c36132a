/*
 * Serves one accepted control connection as its own thread, reading RTSP-style requests and
 * writing back a reply to each. run reads a header block up to a blank line, lets the request read
 * its body, passes it to handlePacket and writes the result; handlePacket picks a branch by method
 * and fills the reply's headers. Audio stream setup creates and starts an AudioServer, which
 * RECORD, FLUSH, volume changes and TEARDOWN then drive; run's exit, TEARDOWN and clear() each
 * close it and set it to null. A main-looper Handler acts as an idle watchdog: every request
 * pushes back TIMEOUT_MSG, and when it fires, EXIT_MSG follows 3 seconds later and broadcasts a
 * timeout action.
 */
package com.zalletia.hisenseshare.tvmirror.airtune;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.belnenex.mirror.bean.MediaDevice;
import com.zalletia.hisenseshare.tvmirror.control.PlayControl;
import com.zalletia.hisenseshare.tvmirror.utils.AESPlus;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivityV2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RTSPResponder extends Thread {
    private final String TAG = "RTSPResponder";
    private final Context mContext;
    /**
     * Raw bytes of the local end of the socket: 4 for IPv4 or 16 for IPv6, appended after the
     * challenge bytes in handlePacket.
     */
    private final byte[] IPBytes;
    private Socket socket;
    private int controlPort;
    /**
     * Set from the setup plist and kept on the instance, so a later setup without sourceVersion,
     * timingPort or controlPort passes on the values from the earlier one.
     */
    private float sourceVersion;
    private String client_IPAddress;
    private InputStream mInput;
    private AudioServer mAudioServer;
    private AudioSession mAudioSession;
    private byte[] hwAddr = null;
    private String client_name = null;
    private static final byte[] CRLFCRLF = {0x0D, 0x0A, 0x0D, 0x0A};
    private static final byte[] FP_REQ = {0x46, 0x50, 0x4c, 0x59, 0x03, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x04, 0x02, 0x00, 0x01, (byte) 0xbb};
    private static final byte[] FP_RES = {0x46, 0x50, 0x4c, 0x59, 0x03, 0x01, 0x02, 0x00, 0x00, 0x00, 0x00, (byte) 0x82, 0x02, 0x01};
    private final int TIMEOUT_MSG = 1;
    private final int HARDWARE_OCCUPTION = 3;
    private final int EXIT_MSG = 2;
    private byte[] m_aesKey = null;
    private byte[] m_aesIv = null;
    private byte[] key = null;
    /**
     * Watchdog delay rescheduled on every request; keepAlive uses a longer 15000 ms instead.
     */
    private int TIMEOUT_MILLSECOND=6500;
    private int timingPort = 0;
    private int mRotation = 0;

    /**
     * Takes the input stream once and keeps it in mInput, so run and readSegment read from the
     * same stream; throws IOException if the socket can't give one.
     */
    public RTSPResponder(Socket socket, Context context) throws IOException {
        this.mContext = context;
        this.socket = socket;
        mInput = socket.getInputStream();
        IPBytes = socket.getLocalAddress().getAddress();
        client_IPAddress = this.socket.getInetAddress().getHostAddress();
        // mDevice is declared further down, but field initializers run before the constructor
        // body, so it already exists here.
        mDevice.ipAddr = client_IPAddress;
    }

    /**
     * Builds the log prefix "[ip_name]_threadId" followed by two tabs; getId is this thread's id.
     */
    private String DeviceGetDetail() {
        if (mDevice != null){
            return String.format("[%s_%s]_%d\t\t",mDevice.ipAddr,mDevice.deviceName,getId());
        }
        return "";
    }

    /**
     * The peer's address as a text IP string, taken once in the constructor.
     */
    public String getIdentity() {
        return client_IPAddress;
    }

    /**
     * Always starts from a 200 status line; each branch below adds only its own headers, so an
     * unknown method or a swallowed exception still returns 200 with whatever headers were added
     * before that point.
     */
    public RTSPResponse handlePacket(final RTSPPacket request) {
        RTSPResponse response = new RTSPResponse("RTSP/1.0 200 OK");
        String appleChallenge = request.valueOfHeader("Apple-Challenge");
        if (appleChallenge != null) {
            response.append("Audio-Jack-Status", "connected; type=analog");
            response.append("CSeq", request.valueOfHeader("CSeq"));
            // Base64 decoding happens before the method dispatch, so any request carrying this
            // header gets these two headers added here, even if a branch below appends them again.
            byte[] challengeBytes = Base64.decode(appleChallenge, Base64.DEFAULT);

            ByteArrayOutputStream ms = new ByteArrayOutputStream();
            try {
                ms.write(challengeBytes);
                ms.write(IPBytes);
                if (hwAddr != null)
                    ms.write(hwAddr);
                // Pads challenge, IP and hardware address to 32 bytes: a 16-byte challenge plus a
                // 4-byte IPv4 address is 20 bytes, so 12 zeros follow; if the total already
                // reaches 32 or more, left is zero or negative and nothing is added.
                int left = 32 - ms.size();
                for (int x = 0; x < left; x++)
                    ms.write(0);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        String method = request.getReq();
        String uri = request.getDirectory();
        // Removing first keeps at most one pending TIMEOUT_MSG, so it fires only after
        // TIMEOUT_MILLSECOND with no requests.
        mHandler.removeMessages(TIMEOUT_MSG);
        mHandler.sendEmptyMessageDelayed(TIMEOUT_MSG, TIMEOUT_MILLSECOND);
        Log.d("belnenex", DeviceGetDetail() + " : " + request.valueOfHeader("CSeq"));
        if (method.contentEquals("OPTIONS")) {
            response.append("Audio-Jack-Status", "connected; type=analog");
            response.append("CSeq", request.valueOfHeader("CSeq"));
            response.append("Server", "AirTunes/200.54");
            response.append("Public", "ANNOUNCE, SETUP, RECORD, PAUSE, FLUSH, TEARDOWN, OPTIONS, GET_PARAMETER, SET_PARAMETER, POST");
        } else if (method.contentEquals("ANNOUNCE")) {
            response.append("Audio-Jack-Status", "connected; type=analog");
            response.append("CSeq", request.valueOfHeader("CSeq"));
        } else if (method.startsWith(AESPlus.decrypt("YOUR_AES_KEY", "Ai+1ZTUiz2G5QLvaI/N3iC=="))) {
            Log.d("belnenex", "free memory " + Runtime.getRuntime().freeMemory());
            try {
                if (request.getContentLength() > 0) {
                    // Parsed only when a body is present; a root that is not a dictionary fails
                    // the cast and is swallowed by the catches below, leaving a reply with no
                    // setup headers.
                    NSDictionary plist = (NSDictionary) BinaryPropertyListParser.parse(request.getContent());
                    String SwitchFullscreen = request.valueOfHeader("SwitchFullscreen");
                    int audioFormat = 0;
                    int type = 0;
                    if (plist.containsKey("streams")) {
                        //type 110 video
                        //type 96  audio
                        NSArray streams = (NSArray) plist.get("streams");
                        if (streams.count() > 0) {
                            // Only the first streams entry is read; any further entries are
                            // ignored.
                            NSDictionary stream = (NSDictionary) streams.objectAtIndex(0);
                            if (stream.containsKey("type")) {
                                type = ((NSNumber) stream.get("type")).intValue();
                                if (type == 110) {
                                    if (stream.containsKey("machine_name")) {
                                        NSData machine_name = (NSData) stream.get("machine_name");
                                        // Decoded with the platform's default charset.
                                        client_name = new String(machine_name.bytes());
                                        mDevice.deviceName = client_name;
                                    }
                                    // A DeviceName header, when present, overrides the name taken
                                    // from machine_name.
                                    String chromeDeviceName = request.valueOfHeader("DeviceName");
                                    if (null != chromeDeviceName) {
                                        mDevice.deviceName = chromeDeviceName;
                                        Log.d("belnenex", "Chrome name is " + chromeDeviceName);
                                    }
                                }
                            }

                            if (stream.containsKey("audioFormat")) {
                                audioFormat = ((NSNumber) stream.get("audioFormat")).intValue();
                            }
                        }
                    }
                    int encrypt = 0;
                    // A positive et value adds timingPort and eventPort to the reply in both the
                    // video and audio cases.
                    if (plist.containsKey("et")) {
                        encrypt = ((NSNumber) plist.get("et")).intValue();
                    }
                    if (plist.containsKey("sourceVersion")) {
                        // Keeps only the first run of digits, so "220.68" gives 220.0.
                        this.sourceVersion = getVersion(plist.get("sourceVersion").toString());
                    }
                    if (plist.containsKey("timingPort")) {
                        timingPort = ((NSNumber) plist.get("timingPort")).intValue();
                    }
                    if (plist.containsKey("controlPort")) {
                        controlPort = ((NSNumber) plist.get("controlPort")).intValue();
                    }

                    byte[] responseBody = null;
                    InetSocketAddress socketAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
                    InetAddress address = socketAddress.getAddress();
                    // Video setup builds only the reply plist, with a fixed dataPort; no server
                    // object is created here.
                    if (type == 110) {
                        Log.d(TAG, DeviceGetDetail() + "setup video begin##########");

                        Log.d("belnenex", "setup type = 110  " + this);
                        NSDictionary stream = new NSDictionary();
                        stream.put("type", type);
                        stream.put("dataPort", 51030);
                        NSArray jsonResponseToDeviceSetup = new NSArray(stream);
                        NSDictionary replyToDeviceSetupStreams = new NSDictionary();
                        replyToDeviceSetupStreams.put("streams", jsonResponseToDeviceSetup);
                        if (encrypt > 0) {
                            replyToDeviceSetupStreams.put("timingPort", timingPort);
                            replyToDeviceSetupStreams.put("eventPort", 51020);
                        }
                        responseBody = BinaryPropertyListWriter.writeToArray(replyToDeviceSetupStreams);
                    } else if (type == 96) {
                        // audio begin setup

                        Log.d(TAG, DeviceGetDetail() + "setup audio begin##########");
                        // The server is started with rtptime 0 before its ports are read for the
                        // reply; RECORD later calls start again with the real rtptime.
                        mAudioServer = AudioServer.create(mDevice, key, m_aesIv, audioFormat, address, controlPort, 0,sourceVersion);
                        mAudioServer.start(0);
                        NSDictionary stream = new NSDictionary();
                        stream.put("type", type);
                        stream.put("dataPort", mAudioServer.getServerPort());
                        stream.put("controlPort", mAudioServer.getControlPort());
                        NSArray jsonResponseToDeviceSetup = new NSArray(stream);
                        NSDictionary replyToDeviceSetupStreams = new NSDictionary();
                        replyToDeviceSetupStreams.put("streams", jsonResponseToDeviceSetup);
                        if (encrypt > 0) {
                            replyToDeviceSetupStreams.put("timingPort", timingPort);
                            replyToDeviceSetupStreams.put("eventPort", 51020);
                        }
                        responseBody = BinaryPropertyListWriter.writeToArray(replyToDeviceSetupStreams);
                        Log.d(TAG, DeviceGetDetail() + "setup audio over##########");
                    }
                    // When the type is neither 110 nor 96, responseBody stays null and the reply
                    // has headers but no Content-Length or body.
                    response.append("Audio-Jack-Status", "connected; type=digital");
                    response.append("Session", "DEADBEEF");
                    response.append("CSeq", request.valueOfHeader("CSeq"));
                    response.append("Server", "AirTunes/211.3");
                    // Echoes the request's Content-Type, so the binary plist reply is labelled the
                    // same way as the request.
                    response.append("Content-Type", request.valueOfHeader("Content-Type"));
                    if (responseBody != null) {
                        response.append("Content-Length", responseBody.length);
                        response.setContent(responseBody, 0, responseBody.length);
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (method.contains("GET") && uri != null && uri.contains(AESPlus.decrypt("YOUR_AES_KEY", "dAOhm6QNps787EQtusuzIe=="))) {
            // no headers are added for this request
        } else if (method.contentEquals("RECORD")) {
            // rtptime is searched in the whole raw request, so the match can come from any header;
            // with no match start gets 0.
            response.append("Audio-Jack-Status", "connected; type=digital");
            response.append("CSeq", request.valueOfHeader("CSeq"));
            response.append("Audio-Latency", 0x4F);
            if (mAudioServer != null) {
                String rawData = request.getRawPacket();
                Pattern myPat = Pattern.compile(";rtptime=(\\d+)");
                Matcher myMat = myPat.matcher(rawData);
                long rtptime = 0;
                if (myMat.find()) {
                    rtptime = Long.parseLong(myMat.group(1));
                }
                // Only runs if a setup already created the audio server; otherwise RECORD just
                // gets its headers.
                mAudioServer.start(rtptime);
            }
        } else if (method.contentEquals("POST") && uri != null && uri.contains("/feedback")) {
            // Answers with an empty body and explicit zero length.
            response.append("Server", "AirTunes/211.3");
            response.append("CSeq", request.valueOfHeader("CSeq"));
            response.append("Content-Length", 0);
        } else if (method.contentEquals("FLUSH")) {
            response.append("Audio-Jack-Status", "connected; type=digital");
            response.append("CSeq", request.valueOfHeader("CSeq"));

            // The flush point comes from the RTP-Info header; when it has no rtptime part, 0 is
            // passed to flush.
            String rtpInfo = request.valueOfHeader("RTP-Info");
            Pattern myPat = Pattern.compile(";rtptime=(\\d+)");
            Matcher myMat = myPat.matcher(rtpInfo);
            long rtptime = 0;
            if (myMat.find()) {
                rtptime = Long.parseLong(myMat.group(1));
            }
            if (mAudioServer != null)
                mAudioServer.flush(rtptime);
        } else if (method.contentEquals(AESPlus.decrypt("YOUR_AES_KEY", "qhd2mlJK1if2u3c8Jos4HP=="))) {
            response.append("CSeq", request.valueOfHeader("CSeq"));
            response.append("Content-Type", "text/parameters");
            response.append("Server", "AirTunes/211.3");
            // Fixed reply body; its default-charset byte length is 19, which goes into
            // Content-Length.
            String strParam = "volume: -2.010000\r\n";
            response.append("Content-Length", strParam.getBytes().length);
            response.setContent(strParam.getBytes(), 0, strParam.getBytes().length);
        } else if (method.contentEquals(AESPlus.decrypt("YOUR_AES_KEY", "sYaMnV588KwE8lVaXPaUqD=="))) {
            response.append("Audio-Jack-Status", "connected; type=analog");
            response.append("CSeq", request.valueOfHeader("CSeq"));
            String ct = request.valueOfHeader("Content-Type");
            // Only text/parameters bodies have an effect; image/jpeg and DMAP-tagged bodies are
            // accepted with no change.
            if (!TextUtils.isEmpty(ct)){
                if ("text/parameters".equals(ct)){
                    String content= request.getContentString();
                    // The group runs to the end of the line, so "volume: -20.000000" gives -20.0,
                    // passed on only when an audio server exists.
                    Pattern myPat = Pattern.compile("volume:\\s?(.+)");
                    Matcher myMat = myPat.matcher(content);
                    if (myMat.find()) {
                        double volume = Double.parseDouble(myMat.group(1));
                        if (mAudioServer!=null)
                            mAudioServer.setVolume(volume);
                    }else{
                        // Bodies without a volume line are matched against three slash-separated
                        // integers, for example "progress: 100/250/900" gives start 100, current
                        // 250 and end 900.
                        myPat = Pattern.compile("progress:\\s?([0-9]+)/([0-9]+)/([0-9]+)");
                        myMat = myPat.matcher(content);
                        long start = 0;
                        long current = 0;
                        long end = 0;
                        if (myMat.find()) {
                            start = Long.parseLong(myMat.group(1));
                            current = Long.parseLong(myMat.group(2));
                            end = Long.parseLong(myMat.group(3));
                        }
                    }
                }else if ("image/jpeg".equals(ct)){
                    // images are ignored
                }else if ("application/x-dmap-tagged".equals(ct)){
                    String content = request.getContentString();
                }
            }
        } else if (method.contentEquals("TEARDOWN")) {
            response.append("Audio-Jack-Status", "connected; type=digital");
            response.append("CSeq", request.valueOfHeader("CSeq"));
            try {
                int type = 0;
                // With no body, type stays 0 and only the timeout is cancelled; in both cases the
                // audio server is closed afterwards.
                if (request.getContentLength() > 0) {
                    NSDictionary plist = (NSDictionary) BinaryPropertyListParser.parse(request.getContent());
                    if (plist.containsKey("streams")) {
                        //type 110 video
                        //type 96  audio
                        NSArray streams = (NSArray) plist.get("streams");
                        if (streams.count() > 0) {
                            NSDictionary stream = (NSDictionary) streams.objectAtIndex(0);
                            if (stream.containsKey("type")) {
                                type = ((NSNumber) stream.get("type")).intValue();
                            }
                        }
                    }
                    if (type == 110) {
                        // Video teardown adds Connection: close with zero length to the reply;
                        // this method itself does not close the socket.
                        response.append("Connection", "close");
                        response.append("Content-Length", 0);
                    }
                    if (type == 119) {
                        // The activity is finished here, but the toast goes through
                        // HARDWARE_OCCUPTION so it is shown on the main looper.
                        if (RemoteMainActivityV2.getInstance() != null) {
                            RemoteMainActivityV2.getInstance().finish();
                        }
                        mHandler.sendEmptyMessage(HARDWARE_OCCUPTION);
                    }
                    // Cancels only TIMEOUT_MSG; an EXIT_MSG that is already queued still fires.
                    mHandler.removeMessages(TIMEOUT_MSG);
                    Log.d(TAG, DeviceGetDetail() + "tearDown stream "+type+" "+client_IPAddress);
                }else{
                    Log.d(TAG, DeviceGetDetail() + " tearDown stream..."+this);
                    mHandler.removeMessages(TIMEOUT_MSG);
                }
                // Skipped if an exception was thrown above, such as a failed plist parse; run's
                // finally or clear() then closes the server.
                if (mAudioServer != null){
                    mAudioServer.close();
                    mAudioServer = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "REQUEST(" + method + "): Not Supported Yet!");
        }
        response.ensureHeaderFinialized();
        return response;
    }

    /**
     * Parses the first run of digits as a float: "220.68" gives 220.0 and "1.2" gives 1.0; with no
     * digits at all, 240 is returned.
     */
    public static float getVersion(String version) {
        Pattern pat = Pattern.compile("\\d+");
        Matcher match = pat.matcher(version);
        if (match.find()) {
            return Float.parseFloat(match.group(0));
        } else {
            return 240;
        }
    }

    /**
     * True between audio setup and the next teardown, clear() or end of connection.
     */
    public boolean hasAudio() {
        return mAudioServer != null;
    }

    /**
     * Replaces any pending timeout with one 15000 ms away; a later request brings it back to
     * TIMEOUT_MILLSECOND.
     */
    public void keepAlive() {
        mHandler.removeMessages(TIMEOUT_MSG);
        mHandler.sendEmptyMessageDelayed(TIMEOUT_MSG, 15000);
    }

    /**
     * Only cancels the pending timeout; it sends nothing to the peer and leaves EXIT_MSG in place.
     */
    public void sendTeardown(){
        mHandler.removeMessages(TIMEOUT_MSG);
    }

    public static void printHexString(byte[] b, int bLen) {
        for (int i = 0; i < bLen; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            hex.toUpperCase();
        }
    }

    /**
     * Strips at most one leading and one trailing double quote: "\"abc\"" gives abc and "abc" is
     * returned unchanged.
     */
    private String removeQuotes(String value) {
        int start = value.startsWith("\"") ? 1 : 0;
        int end = value.length();
        if (value.endsWith("\""))
            end--;
        return value.substring(start, end);
    }

    /**
     * Formats bytes as lowercase colon-separated hex, so {0x00, 0x1a, 0xff} gives "00:1a:ff"; the
     * array must be non-empty, since address[0] is read first.
     */
    protected static String getStringHardwareAdress(byte[] address) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%02x", address[0]));
        for (int i = 1; i < address.length; i++) {
            sb.append(String.format(":%02x", address[i]));
        }
        return sb.toString();
    }

    /**
     * One device record per connection; handlePacket fills in its name and the constructor fills
     * in its IP.
     */
    private MediaDevice mDevice = new MediaDevice();

    /**
     * Loops reading one request, answering it and repeating until readSegment gives -1 or socket
     * becomes null; the finally block then closes the stream, the socket and the audio server.
     */
    @Override
    public void run() {
        try {
            ByteBuffer buffer = ByteBuffer.allocate(4096);
            do {
                // Resets the position so each header is written from index 0; older bytes beyond
                // read are left in the array but are not used in the string.
                buffer.rewind();
                // A header longer than the 4096-byte buffer also gives -1, so it ends the
                // connection the same way as end of stream.
                int read = readSegment(buffer, mInput, CRLFCRLF);
                if (read != -1) {
                    String tmpString = new String(buffer.array(), 0, read);
                    RTSPPacket request = new RTSPPacket(tmpString);
                    // The body shares the stream with the headers, so it must be read before the
                    // next readSegment looks for the next header block.
                    request.readContent(mInput);
                    try {

                        // A failure while handling or writing is logged and drops only this reply;
                        // the loop goes on with the next request.
                        RTSPResponse response = handlePacket(request);
                        OutputStream os = socket.getOutputStream();
                        byte[] raw = response.getRawPacket();
                        os.write(raw);
                        os.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, DeviceGetDetail() + " rtsp socket close");
                    socket.close();
                    socket = null;
                }
            } while (socket != null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (mInput != null)
                    mInput.close();
            } catch (IOException e) {
            }
            try {
                if (socket != null)
                    socket.close();
            } catch (Exception e) {
            }
            // Ensures a connection that ends without TEARDOWN does not leave its audio server
            // running.
            if (mAudioServer != null){
                mAudioServer.close();
                mAudioServer = null;
            }
        }
        Log.d(TAG, DeviceGetDetail() +"connection ended.");
    }

    /**
     * Reports 0 when no audio server exists.
     */
    public int getAudioQueneSize() {
        return mAudioServer != null ? mAudioServer.getAudioQueneSize() : 0;
    }

    /**
     * Closes the audio server and socket from outside the thread and cancels both watchdog
     * messages, so no timeout broadcast follows; a read blocked in run fails on the closed socket
     * and the loop ends.
     */
    public void clear() {
        Log.d("belnenex", DeviceGetDetail() + "rtsp clear ");
        if (mAudioServer != null){
            mAudioServer.close();
            mAudioServer = null;
        }
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (Exception e) {
            }
        }
        mHandler.removeMessages(EXIT_MSG);
        mHandler.removeMessages(TIMEOUT_MSG);
    }

    // Reads bytes until the terminator sequence; returns the byte count, or a negative value at end of stream
    private int readSegment(ByteBuffer buffer, InputStream input, byte[] terminator) throws IOException {
        // offset counts how many terminator bytes have matched in a row; the loop ends once all
        // four have matched.
        int count = 0;
        int length = terminator.length;
        int offset = 0;
        int b = 0;
        try {
            do {
                b = input.read();
                if (b < 0)
                    break;
                // A full buffer turns the result into -1, the same signal as end of stream.
                if (!buffer.hasRemaining()) {
                    b = -1;
                    break;
                }
                // The count includes the terminator, so "OPTIONS * RTSP/1.0\r\n\r\n" returns 22.
                count++;
                buffer.put((byte) (b & 0xFF));
                if ((byte) b == terminator[offset]) {
                    offset++;
                } else {
                    offset = 0;
                }
            } while (offset != length);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Log.d("belnenex", "socket read timeout...");
        }
        if (b < 0)
        {
            Log.d(TAG, DeviceGetDetail() + "socket read timeout < 0,exit");
        }
        return b < 0 ? b : count;
    }

    /**
     * Runs on the main looper, so Toast and the broadcast happen on the UI thread whatever thread
     * posted the message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIMEOUT_MSG:
                    try {
                        Log.e("belnenex", DeviceGetDetail() + "network timeout stop " + this);
                        // Exit comes 3000 ms after the timeout, about 9.5 s after the last request
                        // with the default delay; a request in that window does not remove
                        // EXIT_MSG, only clear() does.
                        mHandler.sendEmptyMessageDelayed(EXIT_MSG, 3000);
                    } catch (Exception e) {
                    }
                    break;
                case HARDWARE_OCCUPTION:
                    Toast.makeText(mContext, "Screen record is occupied. Please stop recording and try again\uFF01", Toast.LENGTH_LONG).show();
                    break;
                case EXIT_MSG:
                    Log.e("belnenex", DeviceGetDetail() + "network timeout begin exit... ");
                    // Tells the rest of the app through PlayControl that this connection timed
                    // out; this handler does not close the socket itself.
                    PlayControl.getInstance().sendBroadcast("com.belnenex.tvmirror.ACTION_TIMEOUT");
                    break;
            }
        }
    };
}
