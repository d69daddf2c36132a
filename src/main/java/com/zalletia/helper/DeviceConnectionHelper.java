/*
 * Manages the phone's links to a device: a control socket on port 8121 that is retried and sent an
 * auth line, a host socket on port 57395 that carries JSON messages built with Gson, and, on
 * Android Q and later, a request to join a Wi-Fi access point by SSID. Setup and teardown run one
 * task at a time on a single-thread executor, and results for connect and connectHostPort are
 * posted to the main looper through the callback interfaces. Host socket traffic is serialized by
 * mHostLock. The host message methods do nothing useful until connectHostPort has set mHostSocket;
 * while it is null they return false or null.
 */
package com.zalletia.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;
import android.text.TextUtils;
import android.util.Log;

import com.zalletia.hisenseshare.ContextApp;
import com.zalletia.hisenseshare.HisenseQRActivity;
import com.belnenex.client.util.LogHelper;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceConnectionHelper {
    /**
     * Posts callback results onto the main thread, so connect and connectHostPort callers get them
     * there rather than on the executor thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Filled by getSingle on first use; later calls keep the first app and context and ignore the
     * new arguments.
     */
    private static DeviceConnectionHelper mSingle = null;
    private final Context mContext;
    private ContextApp mApp;
    private ExecutorService mExecutorService;
    private Socket mHostSocket;
    private Lock mHostLock;
    //AP 网络不可用时置为 true
    public static boolean isCancelAp=false;

    public DeviceConnectionHelper(ContextApp app, Context context) {
        mContext = context;
        mApp = app;
        // Because the executor has one thread, connect, connectHostPort, disconnectDevice and the
        // AP request run in submission order, and a slow task delays all the ones queued after it.
        mExecutorService = Executors.newSingleThreadExecutor();
        mHostLock = new ReentrantLock();
        // Cleared here and built again on each connectAP call on Android Q and later.
        specifier = null;
    }

    /**
     * Synchronized so two threads calling at once cannot both see null and create two instances;
     * the public constructor still allows separate instances.
     */
    public static synchronized DeviceConnectionHelper getSingle(ContextApp app, Context context) {
        if (mSingle == null) {
            mSingle = new DeviceConnectionHelper(app, context);
        }
        return mSingle;
    }


    /**
     * Results of connectHostPort, delivered on the main thread; hostSuccess receives the
     * mHostSocket field.
     */
    public interface HostCallback {

        public void hostSuccess(Socket sock);

        public void hostFaild();

    }


    /**
     * Results of connect, delivered on the main thread; onFailed gets "ip is empty" or "max
     * count".
     */
    public interface Callback {

        public void onSuccess(Socket sock);

        public void onFailed(String msg);

    }
    
    /**
     * Called directly from the NetworkCallback in connectAP, not posted through mHandler, so it
     * does not run on the main thread by this class's doing.
     */
    public interface ConnectApCallback{
    	public void onSuccess();
        public void onError();
    }

    /**
     * Port for the host socket that carries the JSON messages.
     */
    private int hostPort = 57395;
    /**
     * Latest control socket opened by connect; disconnectDevice closes it, while connect itself
     * closes the app's socket from mApp.getSocket().
     */
    private Socket sock;

    public void connect(final String ip, final Callback clb) {
        // A null or empty ip fails at once, through the main thread, without queuing any work.
        if (TextUtils.isEmpty(ip)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    clb.onFailed("ip is empty");
                }
            });
            return;
        }
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {

                // Closes the app's previous socket: output stream, input stream, then the socket,
                // each in its own try so one failure does not skip the rest.
                Socket socket = mApp.getSocket();
                if (socket != null) {
                    try {
                        socket.getOutputStream().close();
                    } catch (Exception ex) {
                    }
                    try {
                        socket.getInputStream().close();
                    } catch (Exception ex) {
                    }
                    try {
                        socket.close();
                    } catch (Exception ex) {
                    }
                }
                // Up to five attempts; each failure sleeps one second. Five connect timeouts of
                // 3000 ms take about 5 × (3 + 1) = 20 seconds before onFailed("max count").
                for (int i = 0; i < 5; i++) {
                    try {
                        sock = new Socket();
                        sock.connect(new InetSocketAddress(InetAddress.getByName(ip), 8121), 3000);
                        sock.setSoTimeout(500);
                        // The speaker port is set on the app before the auth line, which carries
                        // the app's HTTP port.
                        mApp.setSpeakerPort(25123);
                        int port = mApp.getHttpPort();
                        // auth catches its own IOException, so a failed write does not count as a
                        // failed attempt and the loop still reports success.
                        auth(sock, port, "onelong");
                        // Waits two seconds after auth before reporting success, blocking the
                        // executor for that time.
                        Thread.sleep(2000);

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the field sock when the main thread runs this, not at
                                // posting time, so a later connect task that has already replaced
                                // sock hands over the newer socket.
                                clb.onSuccess(sock);
                            }
                        });
                        // Returning here skips the "max count" failure post below.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        clb.onFailed("max count");
                    }
                });
            }
        });

    }

    /**
     * Tries three times, sleeping one second before each try with a 2000 ms connect timeout, so a
     * full failure takes about 3 × (1 + 2) = 9 seconds. A null hostCb is allowed and just gets no
     * result.
     */
    public void connectHostPort(final String ip, final HostCallback hostCb) {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                boolean isSuc = false;
                for (int i = 0; i < 3; i++) {
                    try {
                        Thread.sleep(1000);
                        mHostSocket = new Socket();
                        InetSocketAddress sockAddr = new InetSocketAddress(InetAddress.getByName(ip), hostPort);
                        mHostSocket.connect(sockAddr, 2000);
                        // This 2000 ms read timeout holds only until the first
                        // sendHostReceiveMessage, which leaves it at 500 ms.
                        mHostSocket.setSoTimeout(2000);
                        mHostSocket.setTcpNoDelay(true);
                        mHostSocket.setTrafficClass(0x14);
                        // Set only after every socket option succeeds; an exception from any of
                        // them counts as a failed try and the next try opens a new socket.
                        isSuc = true;
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!isSuc) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (hostCb != null) {
                                hostCb.hostFaild();
                            }
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (hostCb != null) {
                                hostCb.hostSuccess(mHostSocket);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Writes "auth\r\n", the external storage path, a space, the port, a space and pwd, then
     * "\r\n\r\n"; for port 8080 the second line ends in "8080 onelong". The blank line ends the
     * message. Nothing is flushed here, and a null socket is ignored.
     */
    private void auth(Socket sock, int port, String pwd) {
        if (sock == null)
            return;
        try {
            String authStr = "auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " " + port +
                    " " + pwd + "\r\n\r\n";
            sock.getOutputStream().write(authStr.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sayHello(final Socket sock) {
        if (sock == null)
            return;
        try {
            // Falls back to a fixed name when Build.MODEL is null; the message ends with a blank
            // line like auth.
            String sayHello = "sayHello\r\n" + (Build.MODEL != null ? Build.MODEL : "BelneNexClient") + "\r\n\r\n";
            sock.getOutputStream().write(sayHello.getBytes());
            sock.getOutputStream().flush();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends client details as one JSON line and returns the host's reply, or null if none arrives
     * within 500 ms. HashMap gives no fixed key order in the JSON text.
     */
    public String authHost() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("reportClientInfo", "N");
        map.put("clientName", Build.MODEL);
        map.put("clientType", 1);
        map.put("isTouchable", 0);
        map.put("versionName", "v1.7.1010");
        map.put("versionCode", 461);
        String s = new Gson().toJson(map);
        return sendHostReceiveMessage(s + "\r\n", 500);
    }


    /**
     * Sends {"heartbeat":heart} as one JSON line and returns the reply text, or null on timeout,
     * error or no socket.
     */
    public String hostHeartBeat(int heart) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("heartbeat", heart);
        String s = new Gson().toJson(map);
        return sendHostReceiveMessage(s + "\r\n", 500);
    }


    /**
     * Holds mHostLock for the whole write and read so another thread's message cannot land between
     * a request and its reply. A timeoutMs of zero or less keeps the current read timeout.
     */
    public String sendHostReceiveMessage(String msg, int timeoutMs) {
        mHostLock.lock();
        String result = null;
        try {
            if (mHostSocket != null) {
                try {
                    mHostSocket.getOutputStream().write(msg.getBytes());
                    mHostSocket.getOutputStream().flush();
                    byte[] recv = new byte[1024];
                    if (timeoutMs > 0) {
                        mHostSocket.setSoTimeout(timeoutMs);
                    }
                    // One read of at most 1024 bytes: a longer reply is split, and its rest stays
                    // in the stream for the next read. A read that returns -1 leaves result null.
                    int length = mHostSocket.getInputStream().read(recv);
                    if (length > 0) {
                        result = new String(recv, 0, length);
                    }
                    // Returning from inside the try still runs the inner finally, then the outer
                    // one that unlocks.
                    return result;

                } catch (IOException e) {
                    // A read timeout arrives here as SocketTimeoutException, an IOException, and
                    // the method returns null.
                    e.printStackTrace();
                } finally {

                    try {
                        // Restores 500 ms so later exchanges that pass no timeout still wait 500
                        // ms.
                        mHostSocket.setSoTimeout(500);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } finally {
            mHostLock.unlock();
        }
        return null;
    }

    /**
     * Unlike authHost and hostHeartBeat, these one-way messages go through sendHostMessage with no
     * trailing "\r\n", and their boolean result is ignored.
     */
    public void sendCastRequest(int channelMask) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("requestCast", channelMask);
        String s = new Gson().toJson(map);
        sendHostMessage(s);
    }

    public void notifyDenyCast() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("notifyDenyCast", 1);
        String s = new Gson().toJson(map);
        sendHostMessage(s);
    }

    /**
     * 取消投屏消息。
     */
    public void cancelCastRequest() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("cancelCastRequest", true);
        String s = new Gson().toJson(map);
        sendHostMessage(s);
    }


    /**
     * When the first exchange returns null or empty text, the message is sent once more, so at
     * most two sends and about 1 second of waiting.
     */
    public void exitFullScreen() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("exitFullscreen", 0);
        String s = new Gson().toJson(map);
        if (TextUtils.isEmpty(sendHostReceiveMessage(s, 500))) {
            sendHostReceiveMessage(s, 500);
        }
    }

    /**
     * Write and flush under mHostLock, so it cannot interleave with an exchange in
     * sendHostReceiveMessage. Nothing is read, so any reply stays in the stream and the next
     * sendHostReceiveMessage read gets it. Returns false when there is no socket or the write
     * fails.
     */
    public boolean sendHostMessage(String msg) {
        mHostLock.lock();
        try {
            if (mHostSocket == null) {
                return false;
            }

            try {
                mHostSocket.getOutputStream().write(msg.getBytes());
                mHostSocket.getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
                LogHelper.W("sendMessage", e);
                return false;
            }
        } finally {
            mHostLock.unlock();
        }
        return true;
    }

    /**
     * Sends {"disconnect":"disconnect"} and returns whether the write succeeded.
     */
    public boolean sayByebywWithHost() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("disconnect", "disconnect");
        String s = new Gson().toJson(map);
        return sendHostMessage(s);
    }

    /**
     * Queued on the executor, so it runs only after pending connect tasks finish. The disconnect
     * message goes out before any socket is closed.
     */
    public void disconnectDevice() {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                if (mHostSocket != null) {
                    sayByebywWithHost();
                }

                if (sock != null) {
                    try {
                        sock.getOutputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        sock.getInputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        sock.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Neither socket field is set to null afterwards, so later host messages reach a
                // closed socket, fail with IOException and return false or null.
                if (mHostSocket != null) {
                    try {
                        mHostSocket.getOutputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        mHostSocket.getInputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        mHostSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    
  	/**
  	 * Built on the executor thread in connectAP: a literal SSID match with a WPA2 passphrase, or
  	 * an SSID prefix match with no passphrase.
  	 */
  	NetworkSpecifier specifier;
  	private ConnectivityManager connectivityManager;
  	/**
  	 * Kept so that unRegisterApNetwork can unregister the same callback that requestNetwork
  	 * registered.
  	 */
  	public ConnectivityManager.NetworkCallback networkCallback;
    
    /**
     * Drops any earlier AP request first so only one callback stays registered.
     * HisenseQRActivity.instance is used directly and must be set before this call. Below Android
     * Q nothing is requested and connectApCallback is never called.
     */
    public void connectAP(String ssid,String password,ConnectApCallback connectApCallback) {
    	Log.d("SHY", "connectAp....");
    	unRegisterApNetwork();
    	WifiInfo wifiInfo=HisenseQRActivity.instance.getWifiInfo();
    	if(wifiInfo!=null){
    	Log.d("SHY", "getSSID:"+wifiInfo.getSSID());
    	Log.d("SHY", "getIpAddress:"+wifiInfo.getIpAddress());
        Log.d("SHY", "getSSID:"+wifiInfo.getSSID());
    	}
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
          mExecutorService.execute(new Runnable() {
                  @Override
                  public void run() {
                      // With a password, only the exact SSID matches; with a null or empty one,
                      // any SSID that starts with the given text matches and no passphrase is set.
                      if (!TextUtils.isEmpty(password)) {
                          specifier = new WifiNetworkSpecifier.Builder()
                                  .setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_LITERAL))
                                  .setWpa2Passphrase(password)
                                  .build();
                      } else {
                          specifier = new WifiNetworkSpecifier.Builder()
                                  .setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_PREFIX))
                                  .build();
                      }

                      // Removing the internet capability lets an access point that offers no
                      // internet access still satisfy the request.
                      NetworkRequest request = new NetworkRequest.Builder()
                              .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                              .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                              .setNetworkSpecifier(specifier)
                              .build();
                      connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                      Log.d("SHY", "connectivityManager:"+connectivityManager);
                      networkCallback = new ConnectivityManager.NetworkCallback() {
                          @Override
                          public void onAvailable(Network network) {
                              Log.d("SHY", "onAvailable.......");
                              NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                              boolean isWifiConnected = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                              // Binding the process sends sockets opened afterwards, such as those
                              // from connect, over the access point rather than the default
                              // network.
                              if (isWifiConnected) {
                                  if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                                      connectivityManager.bindProcessToNetwork(network);
                                  else
                                      ConnectivityManager.setProcessDefaultNetwork(network);
                              }
                              // onSuccess is called even when capabilities are null or show no
                              // Wi-Fi, in which case the process was not bound.
                              if (connectApCallback != null)
                                  connectApCallback.onSuccess();
                              
                          }

                          @Override
                          public void onUnavailable() {
                              // Sets the static flag; nothing in this class sets it back to false.
                              isCancelAp=true;
                              Log.d("SHY", "onUnavailable......."+connectivityManager);
                              //解除进程与 AP 网络的绑定
                              connectivityManager.bindProcessToNetwork(null);
                              // Unregisters this callback and clears connectivityManager, so a
                              // later unRegisterApNetwork call does nothing.
                              unRegisterApNetwork();
                              if (connectApCallback != null)
                                  connectApCallback.onError();
                          }
                          
                      };
                      // The callback stays registered until unRegisterApNetwork runs, either from
                      // onUnavailable or from the next connectAP.
                      connectivityManager.requestNetwork(request, networkCallback);
                  }
              });
        }
    }
    
    /**
     * Does nothing when no request is active, because connectivityManager is null then.
     */
    public void unRegisterApNetwork() {
		if (connectivityManager != null) {
			connectivityManager.bindProcessToNetwork(null);
			connectivityManager.unregisterNetworkCallback(networkCallback);
			// Clearing the field keeps a second call from unregistering the same callback again,
			// which ConnectivityManager rejects with IllegalArgumentException.
			connectivityManager = null;
		}
	}

}
