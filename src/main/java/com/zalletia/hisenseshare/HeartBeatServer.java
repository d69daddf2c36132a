/*
 * Keeps the application's shared socket alive from a background service. A handler on its own
 * HandlerThread writes a "HeartBeat" request every 3 seconds. If that write throws a
 * SocketException while the service runs, it closes the old socket, connects a new one to the
 * address stored in the application object and sends an auth request. On the third or later
 * consecutive failed reconnect, if the app is not in the foreground, it sets isOnForeground to
 * false and stops rescheduling. onStart starts the cycle; onDestroy ends it by setting isFinish
 * and quitting the looper.
 */
package com.zalletia.hisenseshare;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

public class HeartBeatServer extends Service {
	
	/**
	 * 用来判断程序是前台还是后台运行
	 */
	public static Boolean isOnForeground = true;

	private ContextApp mApp;

	/**
	 * True until onStart. While true, no reconnect is tried and no further heartbeat is scheduled.
	 */
	private boolean isFinish = true;

	public static volatile boolean isCheckACK;
	
	/**
	 * Consecutive failed reconnects. A successful heartbeat write, ACK check or reconnect resets
	 * it to 0.
	 */
	private int reconnectCounter = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	  /**
	   * Sends a CheckACK request and blocks until up to 10 bytes arrive. The reply is not
	   * inspected; any read counts as alive.
	   */
	  private void checkACK(Socket socket) throws IOException{
	        socket.getOutputStream().write(("CheckACK"+"\r\n"+"live"+"\r\n\r\n").getBytes());
	        socket.getOutputStream().flush();
	        byte[] buf = new byte[10];
	        socket.getInputStream().read(buf);
	        reconnectCounter = 0;
	    }
	  
	  /**
	   * Only writes; no reply is read, so a dead peer shows up only when a write throws.
	   */
	  private void heartBeat(Socket socket) throws IOException{
	        socket.getOutputStream().write(("HeartBeat"+"\r\n"+"live"+"\r\n\r\n").getBytes());
	        socket.getOutputStream().flush();
	        reconnectCounter = 0;
	    }
	
	/**
	 * Sends "auth" with the external storage path, the port and the id, separated by spaces. Write
	 * errors are only printed, and the caller cannot see them.
	 */
	private void auth(int port, String id) {
		Socket socket = mApp.getSocket();

		if (socket != null) {
			try {
				String content = "auth" + "\r\n"
						+ android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + " " 
						+ port + " " + id + "\r\n\r\n";
				socket.getOutputStream().write(content.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Tries up to three times with an 800 ms read timeout. The first reply starting with
	 * "server_features:" is stored without that prefix, so "server_features:abc" stores "abc". The
	 * timeout stays at 800 ms afterwards.
	 */
	private void getFeatures() {
		if (mApp.getSocket() != null) {
			for (int i = 0; i < 3; i++) {
				try {
					mApp.getSocket().setSoTimeout(800);
					String devName = android.os.Build.MODEL != null ? android.os.Build.MODEL
							: "BelneNexClient";
					String content = "getFeatures" + "\r\n" + devName
							+ "\r\n\r\n";
					mApp.getSocket().getOutputStream()
							.write(content.getBytes());
					mApp.getSocket().getOutputStream().flush();
					byte[] buf = new byte[1024];
					int length = mApp.getSocket().getInputStream().read(buf);
					String retcontent = new String(buf, 0, length);
					if (retcontent.startsWith("server_features:")) {
						mApp.setFeatures(retcontent.replace("server_features:",
								""));
						break;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Stores the application object for the handler, clears isFinish and queues the first
	 * heartbeat 3 seconds later. A second start queues another message 0, but the
	 * removeMessages(0) before each reschedule folds them back into one cycle.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		mApp = (ContextApp) getApplication();
		isFinish = false;
		new Thread(new Runnable() {

			@Override
			public void run() {
			}
		}).start();

		mHandler.removeCallbacks(null);

		mHandler.sendEmptyMessageDelayed(0, 3000);

	}

	@Override
	public void onDestroy() {
		isFinish = true;
		// quitSafely lets messages already due run, then stops the HandlerThread's looper.
		mHandler.getLooper().quitSafely();
		super.onDestroy();
	}

	/** The heartbeat and the reconnect do socket I/O, so they run on a thread of their own. */
	private static Looper heartBeatLooper() {
		// Called once per service instance, while its fields are initialized, so each instance
		// gets its own started thread.
		HandlerThread thread = new HandlerThread("HeartBeat");
		thread.start();
		return thread.getLooper();
	}

	/**
	 * Built during field initialization, before onStart has set mApp, hence the null check below.
	 */
	private Handler mHandler = new Handler(heartBeatLooper()) {
		public void handleMessage(android.os.Message msg) {

			if (mApp != null) {
				Socket socket = mApp.getSocket();
				if (socket != null) {
					try {
						heartBeat(socket);
					} catch (Exception e) {
						e.printStackTrace();
						// Only a SocketException leads to a reconnect; other failures are logged
						// and the cycle goes on.
						if (e instanceof SocketException) {
							if (!isFinish) {

								if (mApp.getSocket() != null) {
									try {
										// Failures while closing are ignored so that the reconnect
										// still runs.
										mApp.getSocket().getInputStream().close();
										mApp.getSocket().getOutputStream().close();
										mApp.getSocket().close();
									} catch (Exception e2) {
										e2.printStackTrace();
									}
								}

								Socket newSocket = new Socket();
								try {
									Log.d("belnenex", "reconnect devices...........");
									newSocket.connect(new InetSocketAddress(InetAddress
											.getByName(mApp.getIp()), mApp.getSocketPort()), 3000);
									// A 500 ms read timeout keeps later reads on this socket from
									// blocking the heartbeat thread for long.
									newSocket.setSoTimeout(500);
									mApp.setSocket(newSocket);
									// auth reads the socket from the application object, so it
									// must come after setSocket.
									auth(mApp.getHttpPort(), "Onelong");
									 Log.i("com.zalletia.belnenex","reconnected");
									reconnectCounter = 0;
								} catch (Exception e2) {
									e2.printStackTrace();
									
									// Returning here also skips the rescheduling below, so
									// heartbeats stop.
									if(HisenseClientActivity.serverPro)return;
									
									reconnectCounter ++;
									// Counts go 1, 2, 3 over consecutive failures, so the
									// foreground check starts on the third. In the foreground the
									// cycle continues and the count keeps rising.
									if(reconnectCounter > 2){
										if(isAppOnForeground() == false){
											isOnForeground = false;
											return;
										}
											
									}
								}
							}
						}
					}
				}
			}
			// 3秒发一次心跳
			if (!isFinish) {
				// Removing any pending message 0 keeps exactly one heartbeat queued.
				removeMessages(0);
				sendEmptyMessageDelayed(0, 3000);
			}
		};
	};
	
	/**
	 * True only when a running process named after the package has foreground importance; a null
	 * process list gives false.
	 */
	public boolean isAppOnForeground() {  
        // Returns a list of application processes that are running on the  
        // device  
          
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);  
        String packageName = getApplicationContext().getPackageName();  
          
        List<RunningAppProcessInfo> appProcesses = activityManager  
                .getRunningAppProcesses();  
        if (appProcesses == null)  
            return false;  
          
        for (RunningAppProcessInfo appProcess : appProcesses) {  
            // The name of the process that this object is associated with.  
            if (appProcess.processName.equals(packageName)  
                    && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {  
                return true;  
            }  
        }  
        return false;  
    }  

}
