/*
 * Turns remote-control actions on the phone into text messages for a TV-side receiver. Each
 * message is a command-name line, then argument lines, then a blank line. Most methods write
 * straight to the socket held by ContextApp. Others hand the text to MsgPassService through an
 * Intent. Touch, paint and long-press coordinates are multiplied by scaleFactorX/Y, which
 * setScaleFactor computes from the phone display size and a target resolution, possibly queried
 * from the receiver with GETFBINFO on a background thread. The password, server-info and
 * network-info requests read one reply from the same socket and change its read timeout, so the
 * order of calls affects which timeout later reads get.
 */
package com.zalletia.hisenseshare.tvremote;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.zalletia.escreen.util.myLog;
import com.zalletia.hisenseshare.ContextApp;
import com.zalletia.hisenseshare.MimeUtil;
import com.zalletia.hisenseshare.URLHelper;
import com.zalletia.hisenseshare.tvmirror.control.PlayControl;
import com.belnenex.util.MsgPassService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class CommandHanler {
	
	private Context mContext;
	 
	/**
	 * These strings go onto the wire unchanged as the first line of each message, so editing any
	 * spelling changes what the receiver gets.
	 */
	private static final String KEYEVENT = "KEYEVENT";
	private static final String CONTENT = "CONTENT";
	private static final String DRAW = "DRAW";
	private static final String GETFBINFO = "GETFBINFO";
	private static final String AIRCLICKEVENT = "AIRCLICKEVENT";
	private static final String AIRMOUSEEVNET = "AIRMOUSEEVNET";
	private static final String TOUCHEVENT = "TOUCHEVENT";
	private static final String MIRRORTOUCHEVENT = "MIRRORTOUCHEVENT";
	private static final String TOUCHLOGNPRESS = "TOUCHLOGNPRESS";
	private static final String SLIDEEVENT = "SLIDEEVENT";
	private static final String SETMUTEEVENT = "SETMUTEEVENT";
	private static final String SWICHEVENT = "SWICHEVENT";
	private static final String GYROSCOPEEVENT = "GYROSCOPEEVENT";
	private static final String MOUSEENABLEEVENT = "MOUSEENABLEEVENT";
	private static final String HIDEMOUSE = "HideMouseCursor";
	
	private static final String STARTBROWSEREVENT = "STARTBROWSEREVENT";

	private static final String STARTAPPEVNET = "STARTAPPEVNET";
	/**
	 * Throttle clock in System.currentTimeMillis() units, shared by SocketCmdSensorData,
	 * sendGyroscopeData and sendSlideEvent; the initial 0 lets the first move through.
	 */
	private long lastSendTime = 0;
	/**
	 * A move is sent only when more than this many ms have passed since the last sent move: with
	 * lastSendTime 1000, a move at 1040 (40 ms) is dropped, while one at 1056 (56 ms) is sent and
	 * resets the clock to 1056.
	 */
	private int msgGapTime = 55;
	private ContextApp mApp;
	/**
	 * Multipliers from phone pixels to receiver coordinates; they stay 1.0 until setScaleFactor
	 * runs.
	 */
	float scaleFactorX = 1.0f, scaleFactorY=1.0f;
	/**
	 * Receiver resolution used by setScaleFactor; 1280x720 is both the start value and the
	 * fallback after a failed query.
	 */
	int targetWidth = 1280;
	int targetHeight = 720;
	/**
	 * Number of GETFBINFO attempts; the loop decrements this field and nothing restores it, so the
	 * three attempts are shared by every call on this object.
	 */
	private int retryCount =3;

	/**
	 * Set by sendSwitchMsg; a value of 1 makes sendTouchMsg send MIRRORTOUCHEVENT, and any other
	 * value makes it send TOUCHEVENT.
	 */
	private int mouseMode =0;
	private static CommandHanler instance = null;
	
	
	
	/**
	 * Returns the most recently constructed handler, or null before any constructor has run.
	 */
	public static CommandHanler getInstance() {
		return instance;
	}
	/**
	 * 检测当前横竖屏方向
	 */
	private int getOrientation(){
		
		// Returns 2 for landscape and 1 for every other configuration value, portrait and
		// undefined included.
		if(mContext.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
			return 2;
		}else{
			return 1;
		}
	}
	
	public CommandHanler(ContextApp mApp) {
		// The static instance is set first, so a later construction replaces the one getInstance
		// hands out.
		instance = this;
		this.mApp = mApp;
		this.mContext = mApp.getApplicationContext();
	}

	public static boolean isAppLoading = false;

	/**
	 * The whole string must match, not a prefix: "1920" gives true, while "-1" or "1920 " give
	 * false.
	 */
	public boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}
	
	/**
	 * Reads and discards whatever is waiting on the socket until a read fails, normally the 500 ms
	 * timeout, or the stream ends. This keeps stale bytes from being taken as the reply to the next
	 * request. It leaves the socket timeout at 500 ms.
	 */
	void clearSocketBuffer() {
    	if (mApp.getSocket() != null) {
    		byte[] buffer = new byte[1024];
    		try {
				while (true) {
		    		// The timeout is set before every read so that an idle socket throws
		    		// SocketTimeoutException, an IOException, after 500 ms; that ends the loop
		    		// through the catch below.
		    		mApp.getSocket().setSoTimeout(500);
					if (mApp.getSocket().getInputStream().read(buffer) == -1) {
						break;
					}
				}
			} catch (IOException e) {
			}
    	}
    }
	
	/**
	 * Scales the given factors by target/screen size in float arithmetic: factorX 1.0, target
	 * 1280, screen 1920 gives about 0.667. A screen size of 0 yields Infinity or NaN rather than
	 * an exception.
	 */
	public void setScaleFactor(float factorX, float factorY,int screenWidth,int screenHeight){
		
		this.scaleFactorX = (factorX* targetWidth)/screenWidth;
		this.scaleFactorY = (factorY *targetHeight )/screenHeight;
	}
	
//获取屏幕分辨率
	private final Lock lock = new ReentrantLock();
	/**
	 * The factors are stored first and then replaced by the scaled values. If the display query
	 * throws, they stay unscaled; in the query branch they are scaled later on the background
	 * thread, so touch methods called meanwhile use the raw values.
	 */
	public void setScaleFactor(float factorX, float factorY) {
		this.scaleFactorX = factorX;
		this.scaleFactorY = factorY;
		// With the initial 1280x720 target this branch runs; the receiver is queried only when a
		// target dimension is zero or negative.
		if(targetWidth>0 && targetHeight>0){
			WindowManager wmManager = (WindowManager)mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			try{
				DisplayMetrics metrics = new DisplayMetrics();
				// The metrics follow the display's current rotation, so the factors computed here
				// hold for that orientation. Example: 1280/1080 is about 1.185, so a touch at
				// x=540 is sent as 640.
				wmManager.getDefaultDisplay().getMetrics(metrics);
				int screenWidth = metrics.widthPixels;
				int screenHeight = metrics.heightPixels;
				scaleFactorX = (factorX*targetWidth)/screenWidth;
				scaleFactorY = (factorY*targetHeight)/screenHeight;
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			// Socket I/O runs off the calling thread, since Android forbids network access on the
			// main thread. The lock plus the re-check makes a thread that waited behind another,
			// which already filled in the size, do nothing.
			new Thread() {
				public void run() {
					synchronized (lock) {
						if(targetWidth<=0 && targetHeight <=0){
							WindowManager wmManager = (WindowManager)mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);						
							DisplayMetrics metrics = new DisplayMetrics();
	                        wmManager.getDefaultDisplay().getMetrics(metrics);
							int screenWidth = metrics.widthPixels;
							int screenHeight = metrics.heightPixels;
							byte[] buffer;
							String[] array;
							// Each attempt drains stale bytes, sends GETFBINFO and reads up to 64
							// bytes. A reply whose first two lines are "1920" and "1080" sets a
							// 1920x1080 target. A non-numeric first line, a parse error or an
							// IOException moves on to the next attempt.
							while (retryCount-- > 0) {
								try {
									clearSocketBuffer();
									Socket socket = mApp.getSocket();
									if (socket != null) {
										String buf = GETFBINFO + "\r\n1\r\n\r\n";
										socket.getOutputStream().write(buf.getBytes());
										socket.getOutputStream().flush();
										buffer = new byte[64];
										int size = socket.getInputStream().read(buffer);
										if (size > 0) {
											// The whole 64-byte buffer is decoded, so the unread
											// tail becomes zero characters in the last split
											// piece; only the first two pieces are parsed.
											String info = new String(buffer);
											array = info.split("\r\n");
											try {
												if (!isNumeric(array[0])) {
													continue;
												}
												targetWidth = Integer.parseInt(array[0]);
												targetHeight = Integer.parseInt(array[1]);
											} catch (Exception e) {
												e.printStackTrace();
												continue;
											}
											break;
										}
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							// If both dimensions are still unset after the attempts, the default
							// target is restored so the division below has a size to use.
							if(targetWidth==0 || targetHeight==0){
								targetWidth = 1280;
								targetHeight =720;
							}
							// This scales the factor stored at the top of the method: factorX 1.0,
							// target 1920 and screen 1080 give about 1.778.
							scaleFactorX = (scaleFactorX * targetWidth)/screenWidth;
							scaleFactorY = (scaleFactorY * targetHeight)/screenHeight;
						}
					}
				}
			}.start();
		}
			
	}
	
	/**
	 * 发送打开鼠标事件
	 * */
	public void sendMouseEnabledMsg(int isMouseEnabled){
		// Pattern shared by the direct-socket senders: with no socket the message is dropped
		// silently, I/O errors are only printed, and no reply is read. A value of 1 is sent as
		// "MOUSEENABLEEVENT\r\n1\r\n\r\n".
		try {
			Socket socket = mApp.getSocket();
			if (socket != null) {
				String buf =MOUSEENABLEEVENT + "\r\n"+isMouseEnabled+"\r\n\r\n";
				socket.getOutputStream().write(buf.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 发送切换事件
	 * */
	public void sendSwitchMsg(int mode){
		// The mode is stored before sending, so sendTouchMsg switches message type even if the
		// socket is missing or the write fails.
		mouseMode = mode;
		try {
			Socket socket = mApp.getSocket();
			if (socket != null) {
				String buf = SWICHEVENT + "\r\n"+mouseMode+"\r\n\r\n";
				socket.getOutputStream().write(buf.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 发送隐藏鼠标事件
	 * */
	public void sendHideMouseCusor(){
		try {
			Socket socket = mApp.getSocket();
			if (socket != null) {
				String buf = HIDEMOUSE + "\r\n0\r\n\r\n";
				socket.getOutputStream().write(buf.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 打开浏览器
	 * */
	public void sendBrowserStartMsg(){
		
		try{
			Socket socket = mApp.getSocket();
			if(socket!=null){
				String buf = STARTBROWSEREVENT+"\r\n1\r\n\r\n";
				socket.getOutputStream().write(buf.getBytes());
				socket.getOutputStream().flush();
			}
			
			
		}catch(IOException e){
			e.printStackTrace();
		}
		
		
	}
	
	
	
	/**
	 * 打开本地app
	 * */	
	public void sendStartAppMsg(String packageName){
		try {
			Socket socket = mApp.getSocket();
			if (socket != null) {
				// The package name becomes its own line, so it must not contain "\r\n". The catch
				// takes any Exception, not only I/O errors.
				String buf = STARTAPPEVNET+"\r\n"+packageName+"\r\n\r\n";
				socket.getOutputStream().write(buf.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 发送本地声音静音事件
	 * */	
	public void sendSetMuteMsg(){
		try {
			Socket socket = mApp.getSocket();
			if (socket != null) {
				String buf = SETMUTEEVENT + "\r\n1\r\n\r\n";
				socket.getOutputStream().write(buf.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * 发送更新通知栏事件
	 * */	
	public void sendContentMsg(String title,int index){
		try {
			Socket socket = mApp.getSocket();
			if (socket != null) {
				// Index comes before title, so ("Movie", 2) is sent as
				// "CONTENT\r\n2\r\nMovie\r\n\r\n".
				String buf = CONTENT + "\r\n" + index + "\r\n" + title + "\r\n\r\n";
				socket.getOutputStream().write(buf.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 按键事件，用于模拟键盘按键
	 * */
	public void sendKeyMsg(int softKey) {
		Log.d("belnenex", "send keyCode " + softKey);
		try {
			Socket socket = mApp.getSocket();
			if (socket != null) {
				String buf = KEYEVENT + "\r\n" + softKey + "\r\n\r\n";
				socket.getOutputStream().write(buf.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	/**
	 * 画笔模式
	 * param type 0:点击模式，1：画笔模式
	 * */
	public void sendDRAW(int type) {
		Log.d("TAG", "sendDRAW=" + type);
		try {
			Socket socket = mApp.getSocket();
			if (socket != null) {
				String buf = DRAW + "\r\n" + type + "\r\n\r\n";
				socket.getOutputStream().write(buf.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Inserts the two scale factors at the front of the caller's list, which must be mutable and
	 * is left changed; passing the same list twice inserts them again. The points themselves are
	 * not scaled here. The list goes out in its toString form, e.g. "[1.5, 1.5, 10.0, 20.0]".
	 */
	public void sendPoints(List<Float> ps){
		ps.add(0, scaleFactorX);
		ps.add(1, scaleFactorY);
		
		try {
			Socket socket = mApp.getSocket();
			if (socket != null) {
				OutputStream os = socket.getOutputStream();
				String buf =  "POINTS"+"\r\n"+ps.toString()+"\r\n\r\n";
				os.write(buf.getBytes());
				os.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void sendPaint(boolean isPaint){
		try {
			Socket socket = mApp.getSocket();
			if (socket != null) {
				OutputStream os = socket.getOutputStream();
				String buf =  "IS_PAINT"+"\r\n"+isPaint+"\r\n\r\n";
				os.write(buf.getBytes());
				os.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void sendPenColor(int color){
		try {
			Socket socket = mApp.getSocket();
			if (socket != null) {
				OutputStream os = socket.getOutputStream();
				String buf =  "PEN_COLOR"+"\r\n"+color+"\r\n\r\n";
				os.write(buf.getBytes());
				os.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void sendPenSize(int size){
		try {
			Socket socket = mApp.getSocket();
			if (socket != null) {
				OutputStream os = socket.getOutputStream();
				// This message ends with one more "\r\n" than the blank-line ending the other
				// messages use.
				String buf =  "PEN_SIZE"+"\r\n"+size+"\r\n\r\n\r\n";
				os.write(buf.getBytes());
				os.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void sendPenStyle(int index,int penStyle){
		try {
			Socket socket = mApp.getSocket();
			if (socket != null) {
				OutputStream os = socket.getOutputStream();
				// Index and style are sent as two separate lines.
				String buf =  "PEN_STYLE"+"\r\n"+index+"\r\n"+penStyle+"\r\n\r\n";
				os.write(buf.getBytes());
				os.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Goes through MsgPassService rather than the socket, so delivery does not depend on mApp's
	 * socket being present.
	 */
	public void sendEraser(boolean erase){
		String buf =  "ERASER"+"\r\n"+erase+"\r\n\r\n";
		passMsgToServer(buf);
	}
	
	public void sendClear(boolean isClear){
		
		String buf =  "CLEAR"+"\r\n"+isClear+"\r\n\r\n";
		passMsgToServer(buf);
	
	}
	
	public void sendPaintMessage(MotionEvent event){
		
		int action = event.getAction();
		// Only the first pointer is sent, as "action x y" on one line: x=100 with factor 1.185
		// becomes 118.5.
		float x = event.getX()*scaleFactorX ;
		float y = event.getY()*scaleFactorY ;
		try {
			Socket socket = mApp.getSocket();
			if (socket != null) {
				OutputStream os = socket.getOutputStream();
				String buf =  "PAINT_MSG"+"\r\n"+action+" "+x+" "+y+"\r\n\r\n";
				os.write(buf.getBytes());
				os.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 发送手机端点击屏幕事件,多点触屏
	 * */
    public void sendTouchMsg(MotionEvent event) {
		StringBuilder sb = new StringBuilder();
		// getAction() keeps the pointer index in its high bits, so a second finger going down is
		// sent as 261 (5 plus 1<<8), not 5.
		int action = event.getAction();
		if(mouseMode==1){
			sb.append(MIRRORTOUCHEVENT).append("\r\n");
			sb.append( action);
		}else{
			sb.append(TOUCHEVENT).append("\r\n");
			sb.append( action);
		}
		sb.append("\r\n");
		// Each pointer adds "={x,y,id}", so two fingers give "[={10.0,20.0,0}={30.0,40.0,1}]".
		sb.append("[");
		for(int i=0;i<event.getPointerCount();i++){
			sb.append("={");
			sb.append(event.getX(i)*scaleFactorX);
			sb.append(",");
			sb.append(event.getY(i)*scaleFactorY);
			sb.append(",");
			sb.append(event.getPointerId(i));
			sb.append("}");
		}
		sb.append("]\r\n\r\n");

		try {
			Socket socket = mApp.getSocket();
			if (socket != null) {
				String buf = sb.toString();
				socket.getOutputStream().write(buf.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    public void SocketCmdClick() {
		Socket socket = mApp.getSocket();
		// The write runs under the mApp monitor, but the socket was fetched before taking the
		// lock.
		synchronized (mApp) {
			if (socket != null) {
				try {
					socket.getOutputStream().write(
							(AIRCLICKEVENT+"\r\n1\r\n\r\n").getBytes());
					socket.getOutputStream().flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void SocketCmdSensorData(float init_x, float init_y, int touch_state) {
		Socket socket = mApp.getSocket();
		// Only move events are throttled; down and up always go out and leave lastSendTime
		// unchanged.
		if (touch_state == MotionEvent.ACTION_MOVE) {// 运动
			long elapsed = System.currentTimeMillis() - lastSendTime;
			if (elapsed > msgGapTime) {
				lastSendTime = System.currentTimeMillis();
			} else {
				return;
			}
		}
		if (socket != null) {
			try {
				String buf =AIRMOUSEEVNET + "\r\n" + init_x + "\r\n" + init_y + "\r\n" + touch_state + "\r\n\r\n";
				socket.getOutputStream().write(buf.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 发送陀螺仪数据
	 * */
	public void sendGyroscopeData(float x, float y, int action){
		Socket socket = mApp.getSocket();
		// The clock is shared with SocketCmdSensorData and sendSlideEvent, so moves from any of
		// the three throttle one another.
		if (action == MotionEvent.ACTION_MOVE) {// 运动
			long elapsed = System.currentTimeMillis() - lastSendTime;
			if (elapsed > msgGapTime) {
				lastSendTime = System.currentTimeMillis();
			} else {
				return;
			}
		}
		if (socket != null) {
			try {
				String buf =GYROSCOPEEVENT + "\r\n" + x + "\r\n" + y + "\r\n" + action + "\r\n\r\n";
				socket.getOutputStream().write(buf.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    public void uninstallApp(String packageName){
    	String buf = "uninstallApp\r\n"+ packageName+"\r\n\r\n";
    	passMsgToServer(buf);
    }

    /**
     * Uses only the first pointer and sends no pointer id: "[={x,y}]".
     */
    public void sendTouchLongpress(MotionEvent event) {
		StringBuilder sb = new StringBuilder();
		sb.append(TOUCHLOGNPRESS).append("\r\n");
		sb.append("[");
			sb.append("={");
			sb.append(event.getX() * scaleFactorX);
			sb.append(",");
			sb.append(event.getY() * scaleFactorY);
			sb.append("}");
		sb.append("]\r\n\r\n");

		try {
			Socket socket = mApp.getSocket();
			if (socket != null) {
				String buf = sb.toString();
				socket.getOutputStream().write(buf.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    public void sendSlideEvent(MotionEvent event,int direction) {
		StringBuilder sb = new StringBuilder();
		int action = event.getAction();
		sb.append(SLIDEEVENT).append("\r\n");
		sb.append(direction);
		sb.append("\r\n");
		sb.append(action);
		// The throttle check comes after the header is built; a dropped move simply returns and
		// nothing is sent.
		if (action == MotionEvent.ACTION_MOVE) {// 运动
			long elapsed = System.currentTimeMillis() - lastSendTime;
			if (elapsed > msgGapTime) {
				lastSendTime = System.currentTimeMillis();
			} else {
				return;
			}
		}
		sb.append("\r\n");
		sb.append("[");
		// Unlike sendTouchMsg, pointer ids are left out, so each pointer is "={x,y}".
		for(int i=0;i<event.getPointerCount();i++){
		sb.append("={");
		sb.append(event.getX(i)*scaleFactorX);
		sb.append(",");
		sb.append(event.getY(i)*scaleFactorY);
		sb.append("}");
		}
		sb.append("]\r\n\r\n");

		
		 
		try {
			Socket socket = mApp.getSocket();
			if (socket != null) {
				String buf = sb.toString();
				socket.getOutputStream().write(buf.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    

	/**
	 * Each call starts MsgPassService with the text in the "command" extra; sending is left to
	 * that service, and this method reports nothing back.
	 */
	private void passMsgToServer(String msg) {
		Intent serviceIntent = new Intent(mContext, MsgPassService.class);
		serviceIntent.putExtra("command", msg);
		mContext.startService(serviceIntent);
	}
	
	public void setVolume(int volumeIndex) {
		// Index 7 is sent as "MediaControl\r\nsetVolume 7\r\n\r\n".
		passMsgToServer("MediaControl\r\n" + "setVolume "+volumeIndex+"\r\n\r\n");
		
		
		
	}

	public void sayHello() {
		Socket socket = mApp.getSocket();
		if (socket != null) {
			try {
				
				
				
				// Announces this device by its Build.MODEL, with a fixed name when the model is
				// null.
				String data = "sayHello\r\n" + ( (Build.MODEL != null)?Build.MODEL:"BelneNexClient") +"\r\n\r\n";
				socket.getOutputStream().write(data.getBytes());
				mApp.getSocket().getOutputStream().flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void sayByebye() {
		Socket socket = mApp.getSocket();
		if (socket != null) {
			try {
				
				
				
				String data = "sayByebye\r\n" + ( (Build.MODEL != null)?Build.MODEL:"BelneNexClient")+"\r\n\r\n";
				socket.getOutputStream().write(data.getBytes());
				mApp.getSocket().getOutputStream().flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The storage root path, protocol and key share one space-separated line, so the receiver has
	 * to split that line on spaces.
	 */
	public void auth(int protocol, String pathAuthKey) {
		Socket socket = mApp.getSocket();
		if (socket != null) {
			try {
				String path = Environment.getExternalStorageDirectory().getAbsolutePath();
				String data = "auth\r\n" + path + " " + protocol + " " + pathAuthKey +"\r\n\r\n";
				socket.getOutputStream().write(data.getBytes());
				mApp.getSocket().getOutputStream().flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true when one read of up to 1024 bytes contains "password" in any letter case. It
	 * returns false with no socket, on timeout or on any error, and leaves the read timeout at
	 * 2000 ms.
	 */
	public boolean checkPasswordConfig() {
		
		Socket socket = mApp.getSocket();
		if (socket != null) {
			try {
				String data = "GETPASSWORDCONFIG"+ "\r\n"+"eshare\r\n\r\n" ;
				
				socket.getOutputStream().write(data.getBytes());
				mApp.getSocket().getOutputStream().flush();
				mApp.getSocket().setSoTimeout(2000);
				byte[] buf = new byte[1024];
				mApp.getSocket().getInputStream().read(buf);
				String result = new String(buf).toLowerCase();
				return result.contains("password");
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		return false;
	}

	/**
	 * Returns the raw text of one reply, or "" with no socket, on timeout, or when the stream ends
	 * (a size of -1 makes the String constructor throw). The finally block puts the timeout back
	 * to 500 ms.
	 */
	public String checkPassword(String userInput) {
		Socket socket = mApp.getSocket();
		if (socket != null) {
			try {
				String data = "CHECKPASSWORD" + "\r\n" + userInput + "\r\n\r\n";
				socket.getOutputStream().write(data.getBytes());
				mApp.getSocket().getOutputStream().flush();
				byte[] buf = new byte[256];
				mApp.getSocket().setSoTimeout(2000);
				int size = mApp.getSocket().getInputStream().read(buf);
				return new String(buf, 0, size);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					mApp.getSocket().setSoTimeout(500);
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	/**
	 * Returns only what one read delivers, at most 2048 bytes, waiting up to 3000 ms. Afterwards
	 * the timeout is set to 1000 ms rather than the 500 ms used elsewhere.
	 */
	public String getServerinfo() {
		Socket socket = mApp.getSocket();
		if (socket != null) {
			try {
				String data = "getserverinfo\r\n1\r\n\r\n";
				socket.getOutputStream().write(data.getBytes());
				mApp.getSocket().getOutputStream().flush();
				byte[] buf = new byte[2048];
				mApp.getSocket().setSoTimeout(3000);
				int size = mApp.getSocket().getInputStream().read(buf);
				return new String(buf, 0, size);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					mApp.getSocket().setSoTimeout(1000);
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	/**
	 * Same single read and timeout handling as getServerinfo, with a different request name.
	 */
	public String  getNetworkinfo() {
		Socket socket = mApp.getSocket();
		if (socket != null) {
			try {
				String data = "GetNetworkInfo\r\n1\r\n\r\n";
				socket.getOutputStream().write(data.getBytes());
				mApp.getSocket().getOutputStream().flush();
				byte[] buf = new byte[2048];
				mApp.getSocket().setSoTimeout(3000);
				int size = mApp.getSocket().getInputStream().read(buf);
				return new String(buf, 0, size);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					mApp.getSocket().setSoTimeout(1000);
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	/**
	 * The second line holds three space-separated fields: the verb, the path run through
	 * URLHelper.encode, and the MIME type from MimeUtil.
	 */
	public void openFile(File openFile) {
		String path = openFile.getAbsolutePath();
		String data = "Openfile\r\nOpen " + URLHelper.encode(path) + " "
				+ MimeUtil.getMimeFromPath(path) + "\r\n\r\n";
		myLog.e("send: " + data);
		passMsgToServer(data);
	}

	public void saveFile(File saveFile) {
		String path = saveFile.getAbsolutePath();
		String data = "Savefile\r\n" + "Save " + URLHelper.encode(path) + " "
				+ MimeUtil.getMimeFromPath(path) + "\r\n\r\n";
		passMsgToServer(data);
	}

	/**
	 * Sends both ports from PlayControl with one extra trailing "\r\n". The true result means only
	 * that the service was asked to send, not that the receiver answered.
	 */
	public boolean sendTvMirrorStart(){
		Log.d("HBY","sendTvMirrorStart:"+PlayControl.getInstance().getVideoMirrorPort()+"===="+ PlayControl.getInstance().getRtspVideoPort());
		String cmd = "TVMirrorStart\r\n" + PlayControl.getInstance().getVideoMirrorPort() + "\r\n" + PlayControl.getInstance().getRtspVideoPort() + "\r\n\r\n"+"\r\n";
		passMsgToServer(cmd);
		return true;
	}

	/**
	 * Returns true as soon as the message is handed to the service.
	 */
	public boolean sendTvMirrorStop(){
		String cmd = "TVMirrorStop\r\n1\r\n\r\n";
		passMsgToServer(cmd);
		return true;
	}
}
