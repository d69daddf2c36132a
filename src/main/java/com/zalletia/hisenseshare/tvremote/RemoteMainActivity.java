/*
 * Turns the phone into a remote control and mirror viewer for a TV. Key presses, touches, typed
 * text and paint strokes go to the TV through the shared CommandHanler. When mirroring, a receive
 * thread asks the TV for frames over UDP and passes packets to JpgHelper, which rebuilds each
 * JPEG. The helper's callback keeps only the newest frame in a two-slot queue, and a display
 * thread decodes that frame and posts it to mHandler for drawing. A floating tool panel switches
 * the static mode between touch and paint, and the capture path saves a TV screenshot behind a
 * progress dialog. onResume starts mirroring, onPause stops it, and finish() stops mirroring and
 * closes the sockets.
 */
package com.zalletia.hisenseshare.tvremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalletia.emylive.EMyLiveProActivity;
import com.zalletia.escreen.Paintview;
import com.zalletia.escreen.util.DragImageView;
import com.zalletia.escreen.util.SpUtil;
import com.zalletia.escreen.util.myLog;
import com.zalletia.hisenseshare.Constants;
import com.zalletia.hisenseshare.ContextApp;
import com.zalletia.hisenseshare.ProFileActivity;
import com.zalletia.hisenseshare.R;
import com.zalletia.hisenseshare.tvremote.layout.SlidingLayout;
import com.zalletia.hisenseshare.tvremote.widget.FadingTextView;
import com.zalletia.hisenseshare.tvremote.widget.Key;
import com.zalletia.hisenseshare.tvremote.widget.KeyCodeButton;
import com.zalletia.hisenseshare.tvremote.widget.MinimumFloatView;
import com.zalletia.hisenseshare.tvremote.widget.SoftDpad;
import com.zalletia.utils.CaptureUtil;
import com.zalletia.utils.MessageEvent;
import com.zalletia.utils.NavigationBarUtil;
import com.zalletia.utils.PermissionUtils;
import com.belnenex.client.util.FileUtils;
import com.belnenex.sensormonitor.ControlSocket;
import com.belnenex.sensormonitor.SensorControlRequest;
import com.belnenex.sensormonitor.UDPPacket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles three kinds of input here: sensor events, key-code buttons through onTouch and
 * onRelease, and every panel and dialog click through one onClick switch keyed by view id.
 */
public class RemoteMainActivity extends Activity implements SensorEventListener, KeyCodeButton.KeyCodeHandler, View.OnClickListener {
	/**
	 * The drawing overlay. addPaintView and removePaintView show and hide it, and they keep
	 * isPaintView and mode in step with it.
	 */
	public Paintview paintView;
	/**
	 * Read from the "startMirror" intent extra. When true, onCreate locks the screen to landscape,
	 * sets a 1:1 scale and makes slideViewVisible true, which is what lets onResume start the
	 * mirror threads.
	 */
	private boolean mirrorTv;
	/**
	 * Listens on port 12305. A request of control type 1536 makes the hidden text view take focus
	 * and show the soft keyboard; any other type toggles the keyboard and then hides it.
	 */
	private ControlSocket keyBoardSocket;
	/**
	 * Static so the static setPenStyle can reach it. onActivityResult replaces it after
	 * reconnecting, so code should read the field each time instead of keeping its own copy.
	 */
	private static CommandHanler mCmdHandler;
	private WindowManager.LayoutParams windowManagerParams;
	private static WindowManager wm;
	/**
	 * Inflated into llRight by initRightTools. Most tool buttons are found through it by id on
	 * each use, so it must be inflated before any click, resume or destroy handling.
	 */
	private static View mToolsView;// 右侧工具栏
	private LinearLayout llRight;// 右侧工具栏布局
	/**
	 * The draggable button. It starts in the bottom-right corner, its showMenu callback opens or
	 * closes rl_menu next to it, and moving it closes the menu.
	 */
	private DragImageView dvMin;
	private DragImageView dView;
	private ImageView dvAdd;
	/**
	 * Built by initAnim. Despite the names, toolsInAnim hides the panel and toolsOutAnim shows it.
	 */
	private AnimationSet toolsInAnim;
	private AnimationSet toolsOutAnim;
	private ImageView iv_btn_pen;
	/**
	 * Created only by initProView. onClick cancels it for every click that does not come from the
	 * pen button.
	 */
	private Dialog penDialog;
	public ViewGroup.LayoutParams lp;

	/**
	 * Tracks which colour choice in penDialog is selected. setSelected clears the old view's
	 * selection before it stores the new id.
	 */
	private int currentColor = R.id.bcb_back_color_11;
	/**
	 * Tracks the selected size choice in the same way that currentColor tracks the colour.
	 */
	private int currentSize = R.id.bsb_back_size_02;

	// 画板当前是否显示
	public boolean isPaintView = false;
	private ImageView btn_screen_pro;
	private ProgressDialog mProgressDialog;

	private RelativeLayout rl_menu;
	private RelativeLayout rootView;
	private FadingTextView pesudoET;
	private InputMethodManager imm;

	/**
	 * Set by the global layout listener whenever the window is more than 100 px taller than the
	 * root view; the MODE_GONE message reads it so it does not open an already visible keyboard.
	 */
	private boolean keyboardShowing;
	private Vibrator vibrator;
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that span.
	 */
	public static RemoteMainActivity instance;
	/** The TV's volume, which the air mouse screen's volume bar starts from. */
	public static int m_vol;
	/** 保存到相册成功 */
	public static final int MSG_CAPTURE_SUCCESS = 100 + 157;
	/** 保存到相册失败 */
	public static final int MSG_CAPTURE_FAILED = 100 + 158;
	public static final int FIRST_USER_CODE = 100;
	/**
	 * Set only on the mirroring path in onCreate. It decides whether onResume restarts the mirror
	 * threads and whether onPause stops them.
	 */
	private boolean slideViewVisible;
	/**
	 * checkIfDevicePro sets this to true, so initRightTools always builds the pen, eraser and
	 * capture panel.
	 */
	private boolean isProDevice;
	/**
	 * Set at the start of finish(). It is volatile so that other threads read the latest value.
	 */
	private volatile boolean isFinished;
	/**
	 * When false, startMirrorServer returns at once and no receive or display thread is started.
	 */
	private boolean USE_MIRROR_SERVER = true;

	/**
	 * Returns null before onCreate has run and again after onDestroy.
	 */
	public static RemoteMainActivity getInstance() {
		return instance;
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	/**
	 * 向电视端请求一帧截屏
	 * 
	 * @param mDatagramSocket
	 */
	private void getImage(DatagramSocket mDatagramSocket) {
		// Builds one frame request of 50 bytes: five big-endian ints at offsets 0, 4, 8, 12 and
		// 16, then the command bytes from offset 20. The 12-byte command fills bytes 20 to 31 and
		// the rest stays zero.
		byte[] bytes = "getScreenCap".getBytes();
		byte[] protocolData = new byte[50];
		// Counts requests for the rate window in updateFps, which resets it together with the
		// frame count.
		mReqCnt++;
		int2ByteArray(protocolData, 0, 26);
		int2ByteArray(protocolData, 4, 0); // packageid
		int2ByteArray(protocolData, 8, 0); // frameid
		int2ByteArray(protocolData, 12, bytes.length); // datasize
		int2ByteArray(protocolData, 16, 0); // extrafield
		System.arraycopy(bytes, 0, protocolData, 20, bytes.length);
		try {
			// Sent to the TV address held by mApp at fixed port 48689. A failed send is only
			// logged; the next periodic request follows from the receive loop or from handler
			// message 2.
			mDatagramSocket.send(new DatagramPacket(protocolData,
					protocolData.length, InetAddress.getByName(mApp.getIp()),
					48689));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes value as four big-endian bytes from offset to offset+3. For example, 12 at offset 12
	 * writes 00 00 00 0C into bytes 12 to 15. The caller must leave room for all four bytes.
	 */
	private static void int2ByteArray(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte) ((value >> 24) & 0xFF);
		buffer[++offset] = (byte) ((value >> 16) & 0xFF);
		buffer[++offset] = (byte) ((value >> 8) & 0xFF);
		buffer[++offset] = (byte) (value & 0xFF);
	}

	/**
	 * These fps counters are static. The JpgHelper callback writes them on the receive path, and
	 * updateFps reads and resets them.
	 */
	private static long mCapTime;
	private static long mFrameCnt;
	private static long mReqCnt;
	private static long mInTime;
	private static long mFps;
	private static long mPreFrmSize;

	/**
	 * Frame rate over the window since the last call, in hundredths of a frame per second. It
	 * returns 0 when no frame or no request was counted, or when the window has zero length.
	 */
	private static int updateFps() {
		if (mFrameCnt != 0 && mReqCnt != 0) {
			if ((mCapTime - mInTime) != 0) {
				// Milliseconds times 100000 gives a value scaled by 100. For example, 25 frames
				// over 1000 ms gives 25*100000/1000 = 2500, which is 25.00 fps.
				int fps = (int) (mFrameCnt * 100000 / (mCapTime - mInTime));
				long req_fps = mReqCnt * 100000 / (mCapTime - mInTime);
				mFrameCnt = 0;
				mReqCnt = 0;
				// The next window starts at the last frame's time, so frames already counted are
				// not counted again.
				mInTime = mCapTime;
				return fps;
			}
		}
		return 0;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remotemain);
		instance = this;
		// Allows network and disk work on the main thread. Without it, the blocking Socket.connect
		// in onActivityResult would throw NetworkOnMainThreadException on API 11 and later.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// Paired with unregister in onDestroy. onEvent, which runs on the main thread, finishes
		// the activity when an event carries 1.
		EventBus.getDefault().register(this);

		// Must run before initRightTools, because isProDevice chooses which panel layout gets
		// inflated there.
		checkIfDevicePro();
		// PRODUCT 含 811 的设备不隐藏导航栏
		String product = android.os.Build.PRODUCT;
		// Hides the navigation bar unless the build product name contains "811".
		if (!product.contains("811")) {
			NavigationBarUtil.hideNavigationBar(getWindow());
		}
		
		// The language code chosen here sets the text of the capture progress dialog and the
		// result dialog.
		app_langae = getResources().getConfiguration().locale.getLanguage();

		mApp = (ContextApp) getApplication();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		USE_MIRROR_SERVER = true;

		// Capacity 2. The JpgHelper callback clears the queue before each offer, so the display
		// thread only ever receives the newest complete frame and older frames are dropped.
		mBitmapDataQueue = new ArrayBlockingQueue<ByteArrayOutputStream>(2);
		// The helper calls decodeJpg for each frame it rebuilds. sendPacket is left empty, so
		// nothing is sent back through this callback.
		mJpgHelper.setJpgHelperCallback(new JpgHelper.JpgHelperCallback() {

			@Override
			public void sendPacket(byte[] buf, SocketAddress socketAddress) {
			}

			@Override
			public void decodeJpg(int frameId, ByteArrayOutputStream baos,
								  boolean isJpgFinished, String ipaddress) {
				if (isJpgFinished) {
					// Copies the finished JPEG into its own stream with writeTo, so the queued
					// bytes stay the same whatever later happens to baos.
					ByteArrayOutputStream baos2 = new ByteArrayOutputStream(
							baos.size());
					try {
						baos.writeTo(baos2);
					} catch (IOException e) {
						e.printStackTrace();
					}
					mCapTime = System.currentTimeMillis();
					// mInTime is set only on the first frame, which opens the first fps window.
					if (mInTime == 0) {
						mInTime = System.currentTimeMillis();
					}
					mFrameCnt++;
					mPreFrmSize = baos2.size();

					// Clearing first means the offer goes into an empty two-slot queue, so the
					// newest frame is never refused.
					mBitmapDataQueue.clear();
					mBitmapDataQueue.offer(baos2);
					preframetime = lastframetime;
				}
			}
		});
		// Must exist before initRightTools and initViewCmd, because the TouchHandlers built there
		// take it as an argument.
		mCmdHandler = new CommandHanler(mApp);
		fullTouchPadView = (ImageView) findViewById(R.id.full_touchPad_mouse);
		touch_pad_arrow = (ImageView) findViewById(R.id.touch_pad_arrow);
		// currentSource falls back to 2 when the intent does not carry the extra.
		mirrorTv = getIntent().getBooleanExtra("startMirror", false);
		currentSource = getIntent().getIntExtra("currentSource", 2);
		if (mirrorTv) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			// Mirroring uses a 1:1 scale; without mirroring, initViewCmd uses 1.5.
			mCmdHandler.setScaleFactor(1.0f, 1.0f);
			mCmdHandler.sendSwitchMsg(1);
			slideViewVisible = true;
			// The slide pad arrow is hidden whenever the mirror server is used.
			if (USE_MIRROR_SERVER) {
				View layout = findViewById(R.id.slide_pad_arrow);
				layout.setVisibility(View.GONE);
			}
		}

		// rootView must be found before initViewCmd, which attaches a TouchHandler to it, and
		// before the layout listener below that measures it.
		rootView = (RelativeLayout) findViewById(R.id.root_mirror_tv);

		// 初始化右侧工具栏
		initRightTools();

		// 初始化动画
		initAnim();

		// 初始化镜像发送指令
		initViewCmd();
		((SoftDpad) findViewById(R.id.remote_dpad)).setDpadListener(getDefaultDpadListener());

		// The TV address is captured once here. setSensorEnabled sends its requests to this
		// address.
		m_control_ip = mApp.getIp();

		// Holds at most MAX_QUEUE_SIZE accelerometer events; onSensorChanged drops the oldest
		// event when the queue is full.
		mQueue = new ArrayBlockingQueue<SensorEvent>(MAX_QUEUE_SIZE);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAcceSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mGropSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		pesudoET = (FadingTextView) findViewById(R.id.pesudo_edittest);
		listenToInputChanges();
		// Uses the same port, 12305, that setSensorEnabled posts to on the TV.
		keyBoardSocket = new ControlSocket(
				12305,
				"keyBoardListenerSocket");
		keyBoardSocket.setRequestListener(new ControlSocket.RequestListener() {

			@Override
			public void requestRecieved(UDPPacket request) {
				SensorControlRequest request2 = new SensorControlRequest(
						request);
				int controlType = request2.getControlType();
				myLog.d("keyboardSocket start......controlType== "
						+ controlType);
				// MODE_GONE (3) is reused here as a message code. It does not clash with the
				// handler's other codes: 0, 1, 2, 4, 5, 6, 1000, 257 and 258.
				if (controlType == 1536) {
					mHandler.sendEmptyMessage(MODE_GONE);
				} else {
					// Toggling and then hiding closes the keyboard whether or not it was showing.
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					imm.hideSoftInputFromWindow(pesudoET.getWindowToken(), 0);
				}
			}
		});
		keyBoardSocket.start();
		rootView.setOnClickListener(this);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						int heightDiff = rootView.getRootView().getHeight()
								- rootView.getHeight();
						// The root view shrinks when the soft keyboard resizes the window. A
						// shrink of more than 100 px counts as the keyboard being shown.
						if (heightDiff > 100) {
							keyboardShowing = true;
						} else {
							keyboardShowing = false;
						}
					}
				});
		// Only the accelerometer is switched on here; the gyroscope branch of setSensorEnabled is
		// not called from this activity.
		setSensorEnabled(Sensor.TYPE_ACCELEROMETER, true);


		// rl_menu is only assigned on the pro branch of initRightTools, which checkIfDevicePro
		// always selects. It starts hidden until showMenu opens it.
		rl_menu.setVisibility(View.GONE);
	}

	/**
	 * Sends the whole field text on every change, prefixed by the length of the text before the
	 * change. For example, when "ab" becomes "abc", the TV receives "2 abc" with flag 0.
	 */
	private void listenToInputChanges() {
		pesudoET.addTextChangedListener(new TextWatcher() {
			int deletesurroundinglength = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Stores the full length before the edit, not just the number of characters
				// removed; the TV gets this as the count to delete.
				deletesurroundinglength = s.length();
				myLog.d("before change,deletesurroundinglength== "
						+ deletesurroundinglength);
			}

			@Override
			public void afterTextChanged(Editable s) {
				// afterTextChanged runs once per edit, so the TV receives one message for each
				// change to the field.
				mCmdHandler
						.sendContentMsg(deletesurroundinglength + " "
								+ s.toString(), 0);

			}
		});
		pesudoET.setInterceptor(new FadingTextView.Interceptor() {

			@Override
			public boolean onKeyPreIme(int keyCode, KeyEvent event) {
				// Returning false lets the normal pre-IME handling of the key go on.
				event.getAction();
				return false;
			}

			@Override
			public boolean onText(CharSequence text) {
				// Text committed straight by the input method is sent with nothing to delete and
				// flag 1, which keeps it apart from edits of the field.
				mCmdHandler.sendContentMsg("0 " + text.toString(),
						1);// 0代表删除的文字长度
				return false;
			}
		});
	}

	/**
	 * Runs on the main looper so that background threads can drive UI work by message code: 0 for
	 * a new frame, 2 for frame requests, and the capture results.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// screen may be null when the last decode failed, and then the image view keeps its
			// old frame.
			case 0: // 显示画面
				if (fullTouchPadView != null && screen != null) {
					fullTouchPadView.setImageBitmap(screen);
				}
				break;
			case 1:
				// Reschedules itself every second, so one message 1 starts an fps update that
				// repeats until that message is removed.
				mFps = updateFps();
				this.sendMessageDelayed(this.obtainMessage(1), 1000);
				break;
			case 2:
				// Each request is sent on a short-lived thread, so no socket send runs on the main
				// thread.
				if (mDatagramSocket != null) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							getImage(mDatagramSocket);
						}
					}).start();
					lastframetime = System.currentTimeMillis();
				}

				// Keeps requesting frames every MIN_PERFRAME_PERIOD ms until removeMessages(2) is
				// called by stopMirroServer or onDestroy. The receive thread starts this loop
				// after the first packet arrives.
				this.sendMessageDelayed(this.obtainMessage(2),
						MIN_PERFRAME_PERIOD);
				break;
			// MODE_TOUCH + 1000 is 1000, and this code starts the screenshot flow.
			case MODE_TOUCH + 1000:
				screenCaptureFlow();
				break;
			// Sent when the keyboard socket asks for input. Focus has to be restored because an
			// Enter press in dispatchKeyEvent makes the field unfocusable.
			case MODE_GONE:
				myLog.d("should click....");
				pesudoET.setFocusable(true);
				pesudoET.setFocusableInTouchMode(true);
				pesudoET.requestFocus();
				pesudoET.requestFocusFromTouch();
				// Showing the keyboard only when it is not already up avoids a second request
				// while it is visible.
				if (!keyboardShowing) {
					imm.showSoftInput(pesudoET, InputMethodManager.SHOW_IMPLICIT);
				}
				break;
			// Posted by setPaintVisibility(false). It greys out the pen, selects touch and sets
			// mode to MODE_GONE, which makes the pen and touch buttons ignore clicks.
			case 4: // 隐藏画板并禁用画笔
				mToolsView.findViewById(R.id.btn_pen).setSelected(false);
				mToolsView.findViewById(R.id.btn_pen).setAlpha(0.5f);
				mToolsView.findViewById(R.id.btn_pen).setClickable(false);
				mToolsView.findViewById(R.id.btn_touch).setSelected(true);
				mode = MODE_GONE;
				if (isPaintView) {
					paintView.setVisibility(View.GONE);
					isPaintView = false;
				}
				break;
			// Posted by setPaintVisibility(true). It enables the pen again and returns to touch
			// mode, but it does not show the paint view.
			case 5: // 重新启用画笔
				mode = MODE_TOUCH;
				mToolsView.findViewById(R.id.btn_pen).setAlpha(1.0f);
				mToolsView.findViewById(R.id.btn_pen).setClickable(true);
				break;
			// Posted after an eraser click. It moves the selection back from the eraser to the
			// pen.
			case 6:
				mToolsView.findViewById(R.id.btn_eraser).setSelected(false);
				mToolsView.findViewById(R.id.btn_pen).setSelected(true);
				break;
			case MSG_CAPTURE_SUCCESS:// 保存到相册成功
				cancelProgressDialog();
				// The saved file is added to the media store before the dialog shows. The dialog
				// is skipped when the activity is finishing or destroyed, because showing a dialog
				// on such an activity can throw.
				FileUtils.scanFile(RemoteMainActivity.this, new File((String) msg.obj));
				if (!isFinishing() && !isDestroyed()) {
					showCaptureDialog((String) msg.obj);
				}
				break;
			case MSG_CAPTURE_FAILED:// 保存到相册失败
				cancelProgressDialog();
				String tips;
				// The language here comes from Constants, not from app_langae.
				if (Constants.langae.equals("zh") || Constants.langae.equals("zh_CN")) {
					tips = "保存截图失败！";
				} else {
					tips = "Failed to save screenshot!";
				}
				Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	private String app_langae;


	/**
	 * Registers or unregisters this listener for one sensor and posts a matching control request
	 * to the TV. The code differs by sensor and by on or off. An unknown type, or a sensor the
	 * device lacks, leaves request null and sends nothing.
	 */
	void setSensorEnabled(int sensorType, boolean enabled) {
		SensorControlRequest request = null;

		switch (sensorType) {
		case Sensor.TYPE_ACCELEROMETER:
			if (mAcceSensor != null) {
				if (enabled) {
					request = new SensorControlRequest(258);
					mSensorManager.registerListener(this, mAcceSensor,
							SensorManager.SENSOR_DELAY_GAME);
				} else {
					request = new SensorControlRequest(259);
					mSensorManager.unregisterListener(this, mAcceSensor);
				}
			}
			break;
		case Sensor.TYPE_GYROSCOPE:
			if (mGropSensor != null) {
				if (enabled) {
					request = new SensorControlRequest(260);
					mSensorManager.registerListener(this, mGropSensor,
							SensorManager.SENSOR_DELAY_GAME);
				} else {
					request = new SensorControlRequest(261);
					mSensorManager.unregisterListener(this, mGropSensor);
				}
			}
			break;
		default:
			break;
		}
		// Each request is posted once to port 12305 on the TV and then closed.
		if (request != null) {
			request.setRequestHost(m_control_ip);
			request.post(12305);
			request.close();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only accelerometer events are queued; events from any other sensor are ignored.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// 队列已满时丢弃最旧的事件
			if (mQueue.size() >= MAX_QUEUE_SIZE) {
				mQueue.poll();

			}
			// Polling before the offer keeps the queue at 15 events at most, always the newest
			// ones.
			mQueue.offer(event);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Always marks the device as pro, which fixes the panel layout chosen in initRightTools.
	 */
	private void checkIfDevicePro() {
		isProDevice = true;
	}

	/**
	 * Sets up the floating button, its menu and the right-hand panel. Which panel gets inflated
	 * depends on isProDevice, so checkIfDevicePro must run first.
	 */
	private void initRightTools() {
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		llRight = (LinearLayout) findViewById(R.id.ll_right_panel);
		findViewById(R.id.hisense_iv_close).setOnClickListener(this);
		dvMin = (DragImageView) findViewById(R.id.dv_main);
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) dvMin.getLayoutParams();
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final int x = windowManager.getDefaultDisplay().getWidth();
		final int y = windowManager.getDefaultDisplay().getHeight();
		// Posting delays this until after layout, when dvMin has a measured size; before that,
		// getWidth and getHeight would return 0.
		dvMin.post(new Runnable() {
			@Override
			public void run() {
				// Margins leave a 30 px gap from the right and bottom edges. For example, a
				// 1080x2340 display with a 120x120 button gives margins of 930 and 2190.
				int width = dvMin.getWidth();
				int height = dvMin.getHeight();
				//dvMin 初始设置为右下角
				layout.setMargins(x - width - 30, y - height - 30, 0, 0);
				dvMin.setLayoutParams(layout);

			}
		});
		dvMin.setViewCallBack(new DragImageView.CallBack() {
			@Override
			public void exitTVMirroring() {
			finish();
			}

			@Override
			public void showMenu() {
				// Taps on the button open and close the menu in turn.
				if (rl_menu.getVisibility() == View.VISIBLE){
					rl_menu.setVisibility(View.GONE);
				} else {
					int left = dvMin.getLeft();
					int top = dvMin.getTop();
					// Measuring with UNSPECIFIED gives the menu's natural size while it is still
					// hidden. The local named screenWidth holds that measured menu width.
					rl_menu.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
					int screenWidth = rl_menu.getMeasuredWidth();
					int menuHeight = rl_menu.getMeasuredHeight();
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llRight.getLayoutParams();
					// Picks a corner from the button's position. With a 300x400 menu and a 120 px
					// button at left 100 and top 600, left is below 180 and top is above 410, so
					// the margins are (120, 190). Exact boundary values fall through to the last
					// branch.
					if (left < screenWidth - dvMin.getWidth() && top > menuHeight + 10){
						//菜单显示在右上角
						layoutParams.setMargins(left+20,top-menuHeight-10,0,0);
					} else if (left < screenWidth - dvMin.getWidth() && top < menuHeight + 10){
						//菜单显示在右下角
						layoutParams.setMargins(left+20,top-30-10+dvMin.getHeight(),0,0);
					} else if (left > screenWidth - dvMin.getWidth() && top < menuHeight + 10){
						//菜单显示在左下角
						layoutParams.setMargins(left-20- (screenWidth-dvMin.getWidth()),top-30-10+dvMin.getHeight(),0,0);
					} else {
						//菜单显示在左上角
						layoutParams.setMargins(left-20- (screenWidth-dvMin.getWidth()),top-menuHeight-10,0,0);
					}
					// The margins are set on llRight, the panel that holds the tools view
					// containing rl_menu.
					llRight.setLayoutParams(layoutParams);
					rl_menu.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void moveView() {
				// Any drag of the button closes the menu.
				rl_menu.setVisibility(View.GONE);
			}
		});

		// rl_menu, iv_btn_pen, btn_touch and penDialog are assigned only in this branch, and
		// onCreate, onResume, onDestroy and onClick use them.
		if (isProDevice) {
			initProView();
			// Inflated without a parent and then added to llRight, so the layout's own size is
			// given by llRight's rules.
			mToolsView = LayoutInflater.from(this).inflate(R.layout.paint_tools, null);

			llRight.addView(mToolsView);

			iv_btn_pen = (ImageView) mToolsView.findViewById(R.id.btn_pen);
			iv_btn_pen.setBackgroundResource(R.drawable.ic_touch_hisense);

			mToolsView.findViewById(R.id.btn_home_pro).setOnClickListener(this);
			mToolsView.findViewById(R.id.btn_back_pro).setOnClickListener(this);
			mToolsView.findViewById(R.id.btn_file).setOnClickListener(this);
			btn_touch = (ImageButton) mToolsView.findViewById(R.id.btn_touch);
			btn_touch.setOnClickListener(this);
			mToolsView.findViewById(R.id.btn_pen).setOnClickListener(this);
			mToolsView.findViewById(R.id.btn_eraser).setOnClickListener(this);
			mToolsView.findViewById(R.id.btn_screen).setOnClickListener(this);
			mToolsView.findViewById(R.id.btn_min).setOnClickListener(this);
			mToolsView.findViewById(R.id.ll_tools).setOnClickListener(this);
			btn_screen_pro = (ImageView) mToolsView.findViewById(R.id.btn_screen_pro);
			btn_screen_pro.setOnClickListener(this);

			mToolsView.findViewById(R.id.btn_app_pro).setOnClickListener(this);
			rl_menu = (RelativeLayout) mToolsView.findViewById(R.id.rl_menu);
		} else {
			// The basic panel has exit, home, back and hide buttons only; the paint view stays
			// hidden.
			paintView = (Paintview) findViewById(R.id.my_paint_view);
			paintView.setVisibility(View.GONE);
			// 普通用户的右侧工具栏
			mToolsView = LayoutInflater.from(this).inflate(R.layout.tv_mirror_right_panel, null);
			llRight.addView(mToolsView);

			mExit = (ImageButton) mToolsView.findViewById(R.id.btn_exit_tv);
			mHome = (ImageButton) mToolsView.findViewById(R.id.btn_home);
			mBack = (ImageButton) mToolsView.findViewById(R.id.btn_back);
			mOut = (ImageButton) mToolsView.findViewById(R.id.btn_get_out);

			mExit.setOnClickListener(this);
			mHome.setOnClickListener(this);
			mBack.setOnClickListener(this);
			mOut.setOnClickListener(this);
		}
	}

	/**
	 * Builds the paint view, the pen settings dialog and the touch forwarding for drawing. It
	 * needs mCmdHandler, so it runs after onCreate has created it.
	 */
	private void initProView() {
		paintView = (Paintview) findViewById(R.id.my_paint_view);

		penDialog = new Dialog(this, R.style.Dialog);
		// The pen settings: each choice carries its colour or size as its tag.
		penDialog.setContentView(R.layout.dialog_penset);
		// Only the initially selected colour and size views get a click listener here.
		penDialog.findViewById(currentColor).setOnClickListener(this);
		penDialog.findViewById(currentSize).setOnClickListener(this);

		lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Whenever the TouchHandler calls this filter, it sets the scale to the paint view's
		// current size and passes the event to the view so the stroke is also drawn locally.
		TouchHandler handler = new TouchHandler(paintView, mCmdHandler);
		handler.setTransferPosionFilter(new TouchHandler.TransferPosionFilter() {
			@Override
			public void transferPosion(MotionEvent event) {
				if (paintView != null) {
					int width = paintView.getWidth();
					int height = paintView.getHeight();
					mCmdHandler.setScaleFactor(1f, 1f, width, height);
					paintView.onTouchEvent(event);
				}

			}
		});
	}

	/**
	 * Both sets last 50 ms and keep their end state through fillAfter. The "in" set fades from 1
	 * to 0 while sliding right by the view's own width; the "out" set does the reverse.
	 */
	private void initAnim() {
		toolsInAnim = new AnimationSet(false);
		toolsOutAnim = new AnimationSet(false);

		AlphaAnimation inAlphaAnimation = new AlphaAnimation(1, 0);
		TranslateAnimation inTranslateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0);

		AlphaAnimation outAlphaAnimation = new AlphaAnimation(0, 1);
		TranslateAnimation outTranslateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0);

		toolsInAnim.addAnimation(inAlphaAnimation);
		toolsInAnim.addAnimation(inTranslateAnimation);

		toolsOutAnim.addAnimation(outAlphaAnimation);
		toolsOutAnim.addAnimation(outTranslateAnimation);

		toolsInAnim.setDuration(50);
		toolsOutAnim.setDuration(50);
		toolsInAnim.setFillBefore(true);
		toolsOutAnim.setFillBefore(true);
		toolsInAnim.setFillAfter(true);
		toolsOutAnim.setFillAfter(true);
	}

	/**
	 * Hides the panel: it runs the hiding animation, closes the pen dialog and sets the panel
	 * buttons to GONE so the hidden panel does not take taps.
	 */
	private void rightToolsInAnim(View view) {
		view.startAnimation(toolsInAnim);
		if (isProDevice) {
			if (penDialog.isShowing()) {
				penDialog.cancel();
			}

			mToolsView.findViewById(R.id.btn_home_pro).setVisibility(View.GONE);
			mToolsView.findViewById(R.id.btn_back_pro).setVisibility(View.GONE);
			mToolsView.findViewById(R.id.btn_file).setVisibility(View.GONE);
			mToolsView.findViewById(R.id.btn_touch).setVisibility(View.GONE);
			mToolsView.findViewById(R.id.btn_pen).setVisibility(View.GONE);
			mToolsView.findViewById(R.id.btn_eraser).setVisibility(View.GONE);
			mToolsView.findViewById(R.id.btn_screen).setVisibility(View.GONE);
			mToolsView.findViewById(R.id.btn_min).setVisibility(View.GONE);

		} else {
			mExit.setVisibility(View.GONE);
			mHome.setVisibility(View.GONE);
			mBack.setVisibility(View.GONE);
			mOut.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the panel again by running the reverse animation and making its buttons visible.
	 */
	private void rightToolsOutAnim(View view) {
		view.startAnimation(toolsOutAnim);


		if (isProDevice) {

				mToolsView.findViewById(R.id.btn_home_pro).setVisibility(View.VISIBLE);
				mToolsView.findViewById(R.id.btn_back_pro).setVisibility(View.VISIBLE);
				mToolsView.findViewById(R.id.btn_file).setVisibility(View.VISIBLE);
				mToolsView.findViewById(R.id.btn_touch).setVisibility(View.VISIBLE);
				mToolsView.findViewById(R.id.btn_pen).setVisibility(View.VISIBLE);
				mToolsView.findViewById(R.id.btn_eraser).setVisibility(View.VISIBLE);
				mToolsView.findViewById(R.id.btn_screen).setVisibility(View.VISIBLE);
				mToolsView.findViewById(R.id.btn_min).setVisibility(View.VISIBLE);


		} else {
			mExit.setVisibility(View.VISIBLE);
			mHome.setVisibility(View.VISIBLE);
			mBack.setVisibility(View.VISIBLE);
			mOut.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Restores the pen icon from the "touch" preference, which defaults to true, and touch_pen
		// follows it. onDestroy writes true back to this preference.
		if (Boolean.valueOf(SpUtil.getBoolean(getApplicationContext(),
				"touch", true))) {

			iv_btn_pen.setBackgroundResource(R.drawable.ic_touch_hisense);
			touch_pen = false;
		} else {

			iv_btn_pen.setBackgroundResource(R.drawable.mirror_ic_annotation);
			touch_pen = true;

		}

		// Stopping first ends any running loops and clears pending frame requests before the new
		// threads start.
		if (slideViewVisible) {
			stopMirroServer();
			startMirrorServer();
		}

		// Added here and removed in onPause, so the floating icon exists only while the activity
		// is in the foreground.
		mFloatView = MinimumFloatView.getInstance();
		mFloatView.addViewToScreen(this, isProDevice ? R.drawable.icon_arrow_left
				: R.drawable.out);


		// Shared with both listeners, which re-apply these params to the icon through the
		// WindowManager.
		windowManagerParams = mFloatView.getFloatWindowParams();
		mClickListener = new MyClickListener();
		mFloatView.setMyImageviewClickListener(mClickListener);
		// On pro devices the touch listener handles taps itself, and because it consumes every
		// event the icon's click listener is not reached.
		if (isProDevice) {
			mTouchListener = new MyProTouchListener();
			mFloatView.setMyImageviewTouchListener(mTouchListener);
		}

		// The icon is hidden while the basic panel is showing its buttons.
		if (mHome != null && mHome.getVisibility() == View.VISIBLE) {
			mFloatView.setImageInvisible();
		}
		// Brings the panel's selection back in line with the static mode, which can outlive the
		// activity.
		changeProViewOnResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Mirroring stops whenever the activity leaves the foreground and restarts in onResume.
		if (slideViewVisible) {
			stopMirroServer();
		}
		// Removes the floating icon added in onResume.
		if (mFloatView != null) {
			mFloatView.deleteView();
		}
		super.onPause();
	}

	/**
	 * Makes the UI match the static mode. For MODE_TOUCH, isPaintView is forced true first so that
	 * removePaintView runs: it hides the overlay, sets MODE_TOUCH and sends TOUCH to the TV.
	 */
	private void changeProViewOnResume() {
		if (isProDevice) {
			switch (mode) {
			case MODE_TOUCH: // Touch
				isPaintView = true;
				removePaintView();
				mToolsView.findViewById(R.id.btn_pen).setSelected(false);
				mToolsView.findViewById(R.id.btn_touch).setSelected(true);
				break;
			case MODE_PAINT: // Draw Pen
				addPaintView();
				mToolsView.findViewById(R.id.btn_pen).setSelected(true);
				mToolsView.findViewById(R.id.btn_touch).setSelected(false);
				break;
			case MODE_ERASER: // Set Eraser

				break;
			case MODE_GONE:// hide the paintview

				removePaintView();
				mToolsView.findViewById(R.id.btn_pen).setSelected(false);
				mToolsView.findViewById(R.id.btn_touch).setSelected(true);
				break;
			}

			// The floating icon is hidden while the pen button is visible, because the panel is
			// then open.
			if (mToolsView.findViewById(R.id.btn_pen).getVisibility() == View.VISIBLE) {
				mFloatView.setImageInvisible();
			}
		}
	}

	/**
	 * Attaches TouchHandlers to the touch pad, the slide pad and the mirror root. onActivityResult
	 * calls this again after reconnecting, so it builds the handlers again with the new
	 * mCmdHandler.
	 */
	void initViewCmd() {
		// Without mirroring, this sends switch message 0 and uses a 1.5 scale factor.
		if (!mirrorTv) {
			mCmdHandler.sendSwitchMsg(0);
			mCmdHandler.setScaleFactor(1.5f, 1.5f);
		}

		View touchPad = findViewById(R.id.touch_pad);
		new TouchHandler(touchPad, mCmdHandler);
		touchPad = findViewById(R.id.slide_pad);
		new TouchHandler(touchPad, mCmdHandler);

		touchPad = findViewById(R.id.root_mirror_tv);
		new TouchHandler(touchPad, mCmdHandler).setTransferPosionFilter(new TouchHandler.TransferPosionFilter(){

			@Override
			public void transferPosion(MotionEvent event) {
				long downTime = event.getDownTime();
				long eventTime = event.getEventTime();
				// A gesture less than 300 ms old closes the menu.
				if ((eventTime - downTime) < 300) {
					rl_menu.setVisibility(View.GONE);
				}
				int width = rootView.getWidth();
				int height = rootView.getHeight();
				// Width and height both come from rootView, so this equals height: for 1080x2340
				// it gives 1080*2340/1080 = 2340. offTop is then 0 and the event is not shifted.
				int oriHeight = width * rootView.getHeight()/rootView.getWidth();
				int offTop = (height - oriHeight)/2;
				// The scale uses the root view's size at the time of each event, so it follows
				// rotation and resizing.
				mCmdHandler.setScaleFactor(1f, 1f, width, height);
				event.offsetLocation(0, -offTop);

			}});

	
	}

	/**
	 * CLEAR_TOP brings an existing instance of cls to the front and removes the activities above
	 * it.
	 */
	protected void showActivity(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Nothing is sent on press; onRelease sends the key, so each press is sent once.
	 */
	@Override
	public void onTouch(Key.Code keyCode) {

	}

	@Override
	public void onRelease(Key.Code keyCode) {

		int code = keyCode.getNumber();

		if (mCmdHandler != null) {
			mCmdHandler.sendKeyMsg(code);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 20) {
			if (resultCode == RESULT_OK) {
				int devicePort = data.getIntExtra("devicePort", 2012);
				String deviceIp = data.getStringExtra("deviceIp");
				// The streams and the socket are closed in separate try blocks, so a failure in
				// one close does not skip the others.
				Socket socketOld = mApp.getSocket();
				if (socketOld != null) {
					try {
						socketOld.getOutputStream().close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						socketOld.getInputStream().close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						socketOld.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// An empty address keeps the old socket closed and connects nothing.
				if (!TextUtils.isEmpty(deviceIp)) {
					try {
						Socket socket = new Socket();
						InetSocketAddress remoteAddress = new InetSocketAddress(
								InetAddress.getByName(deviceIp), devicePort);
						// Waits at most 3000 ms to connect; reads then time out after 6500 ms.
						socket.connect(remoteAddress, 3000);
						socket.setSoTimeout(6500);
						mApp.setSocket(socket, deviceIp, devicePort);
						// A new command handler is made for the new socket, and initViewCmd
						// attaches fresh TouchHandlers that use it.
						mCmdHandler = new CommandHanler(mApp);
						initViewCmd();
					} catch (UnknownHostException e1) {
						e1.printStackTrace();
					} catch (SocketTimeoutException e1) {
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}

			} else if (resultCode == RESULT_CANCELED) {
				finish();
			}
		} else if (requestCode == 10) {
			// The image path comes from the "saved_file_name" extra; message 0 then shows the
			// decoded bitmap on the touch pad view.
			if (data != null) {
				String path = data.getStringExtra("saved_file_name");
				try {
					screen = BitmapFactory.decodeFile(path);
					mHandler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Volume keys are forwarded to the TV and consumed, so the phone's own volume does not
		// change.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (mCmdHandler != null)
				mCmdHandler.sendKeyMsg(keyCode);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Delete is forwarded on key up. Every key up is consumed, and Back finishes the activity
		// instead of the default handling.
		if (KeyEvent.KEYCODE_DEL == keyCode) {
			mCmdHandler.sendKeyMsg(KeyEvent.KEYCODE_DEL);
		}
		int keycode = event.getKeyCode();
		if (keycode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Runs on the down event only, so one Enter press is sent once.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			// After sending Enter, the field loses focus and becomes unfocusable and the keyboard
			// closes; the next MODE_GONE message makes it focusable again.
			mCmdHandler.sendKeyMsg(KeyEvent.KEYCODE_ENTER);
			pesudoET.clearFocus();
			pesudoET.setFocusable(false);
			pesudoET.setFocusableInTouchMode(false);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			imm.hideSoftInputFromWindow(pesudoET.getWindowToken(), 0);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void finish() {
		isFinished = true;
		// Sent twice, 100 ms apart, before mirroring stops. The sleep blocks the main thread for
		// that time.
		mCmdHandler.sendMouseEnabledMsg(0);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mCmdHandler.sendMouseEnabledMsg(0);
		// Stops the threads before the datagram socket is closed below. Their blocked receive then
		// fails and the loop sees stopMirror.
		stopMirroServer();
		// Only a launch with the MAIN action clears the app's shared socket and the opened file
		// after a 30 ms pause.
		if (getIntent().getAction() != null
				&& getIntent().getAction().equals("android.intent.action.MAIN")) {
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mApp.setSocket(null, null, 0);
			mApp.setFileOpened(null);
		}

		if (vibrator != null) {
			vibrator.cancel();
		}
		// Closing the socket ends any receive that is blocked on it.
		if (mDatagramSocket != null) {
			mDatagramSocket.disconnect();
			mDatagramSocket.close();
		}

		clearAppsCache();
		super.finish();
	}

	/**
	 * 清除应用列表缓存
	 */
	private void clearAppsCache() {
		// Removes the two app list cache files; the delete results are ignored.
		File pathData = new File("/sdcard/.esharecache/", "AppsInfoData");
		File pathIp = new File("/sdcard/.esharecache/", "AppsInfoIp");
		if (pathData.exists()) {
			pathData.delete();
		}

		if (pathIp.exists()) {
			pathIp.delete();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Balances the registration made in onCreate.
		EventBus.getDefault().unregister(this);
		if (keyBoardSocket != null) {
			keyBoardSocket.stop();
		}
		mSensorManager.unregisterListener(this);

		// Removes pending frame requests so the handler loop does not keep sending after destroy.
		mHandler.removeMessages(2);
		iv_btn_pen.setBackgroundResource(R.drawable.ic_touch_hisense);
		removePaintView();
		mToolsView.findViewById(R.id.btn_pen).setSelected(false);
		mToolsView.findViewById(R.id.btn_eraser).setSelected(false);

		// mode is static and would otherwise carry over to the next instance; 0 is MODE_TOUCH.
		// Together with the preference written below, the next start begins in touch mode.
		mode = 0;
		SpUtil.putBoolean(getApplicationContext(), "touch", true);

		// Cleared last, so getInstance returns null from here on.
		instance = null;
		super.onDestroy();
	}

	private Thread displayThread = null;
	private Thread receiveThread = null;

	/**
	 * Waits on the frame queue, decodes each JPEG into screen and posts message 0 so the main
	 * thread shows it.
	 */
	private void startdisplayThread() {
		displayThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs at urgent-display priority so decoding keeps pace with frames as they
				// arrive.
				Process.setThreadPriority(android.os.Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
				ByteArrayOutputStream baos;
				while (!stopMirror) {
					try {
						// This check only logs; the callback's clear-before-offer is what drops
						// old frames.
						if (mBitmapDataQueue.size() > 1) {
							Log.d("displayThread",
									"mBitmapDataQueue.size() > 1, remove 1 jpg");
						}
						// take() blocks until a frame arrives. stopdisplayThread interrupts it,
						// the exception is swallowed, and the loop then sees stopMirror.
						baos = mBitmapDataQueue.take();
						byte[] data = baos.toByteArray();
						// decodeByteArray returns null for bytes it cannot decode, and message 0
						// then leaves the old image in place.
						screen = BitmapFactory.decodeByteArray(data, 0,
								data.length);
						mHandler.sendEmptyMessage(0);
					} catch (Exception e) {
					}

				}

			}
		});
		displayThread.start();
	}

	/**
	 * Sends frame requests and feeds the received packets to JpgHelper. The datagram socket is
	 * created once and reused on later starts.
	 */
	private void startReceiveThread() {
		if (mDatagramSocket == null) {
			try {
				mDatagramSocket = new DatagramSocket();
				// A 100 ms receive timeout lets the loop check stopMirror and the request timing
				// at least that often.
				mDatagramSocket.setSoTimeout(100);
				// Doubles the default receive buffer so that bursts of frame packets are less
				// likely to be dropped.
				mDatagramSocket.setReceiveBufferSize(mDatagramSocket
						.getReceiveBufferSize() * 2);

			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		receiveThread = new Thread(new Runnable() {

			@Override
			public void run() {
				Process.setThreadPriority(android.os.Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
				if (mDatagramSocket != null) {
					// The first request goes out as soon as the thread starts, without waiting for
					// the timer.
					getImage(mDatagramSocket);
					// A local flag, so each new receive thread starts out pacing the requests
					// itself.
					boolean sentImgRequestAfterSocketTimeOutException = false;
					if (isProDevice) {
						try {
							mDatagramSocket
									.setReceiveBufferSize(128 * 1024);
						} catch (SocketException e1) {
							e1.printStackTrace();
						}
					}
					// One buffer is reused for every packet, so JpgHelper must finish with it
					// before the next receive. A longer datagram is cut to 1450 bytes.
					final byte[] buf = new byte[PACKAGE_MAX_SIZE];
					while (!stopMirror) {
						final DatagramPacket udppacket = new DatagramPacket(
								buf, buf.length);
						// 首个包到达前由本线程按间隔请求，之后改由 mHandler 定时请求
						if (((System.currentTimeMillis() - lastframetime) >= MIN_PERFRAME_PERIOD
								|| lastframetime == 0)
								&& !sentImgRequestAfterSocketTimeOutException) {
							// Until the first packet arrives, this thread asks again every 100 ms.
							// With no reply, the receive times out, the exception is swallowed,
							// and the next pass sends a new request.
							getImage(mDatagramSocket);
							lastframetime = System.currentTimeMillis();
						}
						try {
							mDatagramSocket.receive(udppacket);
							int type = JpgHelper.byteArray2Int(buf, 0);
							// Only packets whose first int is 1 go to JpgHelper; others are logged
							// and dropped.
							if (type == 1) {// verify the package
								mJpgHelper.unpack(null, buf);
							} else {
								Log.d("TvMirror", "unkown package");
							}
							// After the first packet, handler message 2 takes over request pacing.
							// The hasMessages check avoids a second timer chain when a loop is
							// already running.
							if (!sentImgRequestAfterSocketTimeOutException
									&& !mHandler.hasMessages(2)) {
								mHandler.sendEmptyMessage(2);
								sentImgRequestAfterSocketTimeOutException = true;
							}

						} catch (Exception e) {
						}

					}
				}

			}
		});
		receiveThread.start();
	}

	/**
	 * Sets the flag before interrupting so that the woken take() sees the loop must end.
	 */
	private void stopdisplayThread() {
		if (displayThread != null) {
			stopMirror = true;
			displayThread.interrupt();
		}
	}

	/**
	 * Same order as stopdisplayThread. The interrupt does not end a blocked receive, but the 100
	 * ms timeout does.
	 */
	private void stopReceiveThread() {
		if (receiveThread != null) {
			stopMirror = true;
			receiveThread.interrupt();
		}
	}

	/**
	 * Volatile because both worker threads read it while the main thread writes it.
	 */
	private volatile boolean stopMirror;
	private JpgHelper mJpgHelper = new JpgHelper();
	/**
	 * At most about ten frame requests a second come from the handler loop.
	 */
	private final long MIN_PERFRAME_PERIOD = 100;
	/**
	 * Written by the receive thread and by handler message 2; the receive loop compares it with
	 * the current time to pace its own requests.
	 */
	private long lastframetime = 0;
	private long preframetime = 0;

	void startMirrorServer() {
		if (!USE_MIRROR_SERVER) {
			return;
		}
		// Reset before the threads start, or their loops would exit at once.
		stopMirror = false;
		startReceiveThread();
		startdisplayThread();
	}

	void stopMirroServer() {
		stopMirror = true;
		// Pending requests are removed before the threads are stopped, so no new request follows
		// the stop.
		mHandler.removeMessages(2);
		stopReceiveThread();
		stopdisplayThread();
	}

	protected SoftDpad.DpadListener getDefaultDpadListener() {
		return new SoftDpad.DpadListener() {
			@Override
			public void onDpadClicked() {
				if (mCmdHandler != null) {
					mCmdHandler.sendKeyMsg(KeyEvent.KEYCODE_ENTER);
				}
			}

			@Override
			public void onDpadKey(int keycode, boolean longClick) {
				// Long clicks are ignored; each short click sends its key code once.
				if (mCmdHandler != null && !longClick) {
					mCmdHandler.sendKeyMsg(keycode);
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		// Any click other than the pen closes the pen dialog.
		if (isProDevice) {

				if (v.getId() != R.id.btn_pen) {
					if (penDialog.isShowing()) {
						penDialog.cancel();
					}
				}
			}

		switch (v.getId()) {
		case R.id.btn_exit_tv:
			finish();
			break;
		case R.id.btn_home:
			// 3 and 4 match Android's KeyEvent.KEYCODE_HOME and KEYCODE_BACK.
			mCmdHandler.sendKeyMsg(3);
			break;
		case R.id.btn_back:
			mCmdHandler.sendKeyMsg(4);
			break;
		// Both hide the panel and bring back the floating icon, which reopens the panel.
		case R.id.btn_get_out:
			rightToolsInAnim(llRight);
			mFloatView.setImageVisible();
			break;
			case R.id.btn_min:
				rightToolsInAnim(llRight);
				mFloatView.setImageVisible();
				break;
		// Besides sending Back, clears the drawing on both sides and returns to touch mode with
		// the touch icon.
		case R.id.btn_back_pro:
			mCmdHandler.sendKeyMsg(4);
			paintView.clear();
			mCmdHandler.sendClear(true);
			removePaintView();
			iv_btn_pen.setBackgroundResource(R.drawable.ic_touch_hisense);
			touch_pen = false;
			break;
		case R.id.btn_home_pro:
			mCmdHandler.sendKeyMsg(3);
			paintView.clear();
			mCmdHandler.sendClear(true);
			removePaintView();
			iv_btn_pen.setBackgroundResource(R.drawable.ic_touch_hisense);
			touch_pen = false;
			break;
		case R.id.btn_pen:
			// touch_pen false means the touch icon is showing. This branch switches to the pen and
			// opens the settings dialog; the icon changes even when MODE_GONE then returns early.
			if (!touch_pen) {

					iv_btn_pen.setBackgroundResource(R.drawable.mirror_ic_annotation);

				if (mode == MODE_GONE) {
					return;
				}
				// From the eraser, turns the eraser off both locally and on the TV.
				if (mode == MODE_ERASER) {
					paintView.setEraser(false);
					mCmdHandler.sendEraser(false);
					mToolsView.findViewById(R.id.btn_eraser).setSelected(false);
				} else if (mode == TOUCH) {
					addPaintView();
					mToolsView.findViewById(R.id.btn_touch).setSelected(false);
				}
				touch_pen = true;
				SpUtil.putBoolean(getApplicationContext(), "touch", false);
				v.setSelected(true);
				// 1 is MODE_PAINT.
				mode = 1;
				penDialog.show();
			} else {

					iv_btn_pen.setBackgroundResource(R.drawable.ic_touch_hisense);

				// With the pen icon showing, this branch works like btn_touch: it toggles between
				// touch (0) and paint (1) and saves touch as the preference.
				if (mode == MODE_GONE) {
					return;
				} else if (mode != 0) {
					removePaintView();
					v.setSelected(true);
					mToolsView.findViewById(R.id.btn_pen).setSelected(false);
					mToolsView.findViewById(R.id.btn_eraser).setSelected(false);
					mode = 0;
				} else {
					addPaintView();
					v.setSelected(false);
					mToolsView.findViewById(R.id.btn_pen).setSelected(true);
					mode = 1;
				}
				touch_pen = false;
				SpUtil.putBoolean(getApplicationContext(), "touch", true);
			}
			break;

		// Acts only outside touch mode. It does not switch the paint view to eraser; it clears the
		// drawing locally and on the TV, stays in paint mode, and message 6 reselects the pen.
		case R.id.btn_eraser:

			if (mode != TOUCH) {
				v.setSelected(true);
				mToolsView.findViewById(R.id.btn_pen).setSelected(false);
				paintView.clear();
				mCmdHandler.sendClear(true);
                mode = MODE_PAINT;
                mHandler.sendEmptyMessage(6);
			}
			break;

		case R.id.btn_touch:
			if (mode == MODE_GONE) {
				return;
			} else if (mode != 0) {
				removePaintView();
				v.setSelected(true);
				mToolsView.findViewById(R.id.btn_pen).setSelected(false);
				mToolsView.findViewById(R.id.btn_eraser).setSelected(false);
				mode = 0;

			} else {
				addPaintView();
				v.setSelected(false);
				mToolsView.findViewById(R.id.btn_pen).setSelected(true);
				mode = 1;
			}
			break;

		// Both branches open the same activity with request code 10; onActivityResult then shows
		// the image it saves.
		case R.id.btn_screen:
			removePaintView();
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			boolean feature = preferences.getBoolean(
					"device_feature_windows", false);

			if (isProDevice || feature) {
				startActivityForResult(new Intent(this, EMyLiveProActivity.class), 10);
			} else {
				startActivityForResult(new Intent(this, EMyLiveProActivity.class),
						10);
			}
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			mApp.setFileOpened(new File(SDCARD_PATH));
			break;
		// The tag must be a colour string that Color.parseColor accepts, or it throws
		// IllegalArgumentException.
		case R.id.bcb_back_color_11:
			setSelected(v.getId(), true);
			setPenColor(Color.parseColor((String) v.getTag()));
			break;
		case R.id.bsb_back_size_02:
			setSelected(v.getId(), false);
			// The tag must parse as an int, or parseInt throws NumberFormatException.
			setPenSize(Integer.parseInt((String) v.getTag()));
			break;
		case R.id.btn_screen_pro:

			screenCaptureFlow();
			break;

		case R.id.btn_file:
			paintView.clear();
			mCmdHandler.sendClear(true);
			removePaintView();
			startActivity(new Intent(this, ProFileActivity.class));
			break;

		// Setting touch_pen to true makes the pen click run its touch branch, so that branch
		// leaves touch_pen false and the touch preference true. Then the drawing is cleared and
		// the overlay removed before the file screen opens.
		case R.id.btn_app_pro:
			touch_pen = true;
			onClick(iv_btn_pen);
			paintView.clear();
			mCmdHandler.sendClear(true);
			removePaintView();
			startActivity(new Intent(this, ProFileActivity.class));
			break;

		case R.id.hisense_iv_close:
			Log.d("LXP", "RemoteMainAvtivity  click close...");
			paintView.clear();
			mCmdHandler.sendClear(true);
			removePaintView();
			SpUtil.putBoolean(getApplicationContext(), "touch", true);

			// Checks that the activity has not been destroyed before finishing it.
			if (instance != null) {
				finish();

			}
			break;
		}

	}

	/**
	 * Static, so it works without a reference to the activity, but only after onCreate has set
	 * mCmdHandler.
	 */
	public static void setPenStyle(int penStyle, int penSize) {
		mCmdHandler.sendPenStyle(penStyle, penSize);
	}

	public void setPoints(List<Float> points) {
		mCmdHandler.sendPoints(points);
	}

	public void sendPaintMessage(MotionEvent event) {
		mCmdHandler.sendPaintMessage(event);
	}

	public void setPaint(boolean paint) {
		mCmdHandler.sendPaint(paint);
	}

	/**
	 * Moves the selection mark: the stored id is deselected, the new id is selected and stored.
	 * isColor chooses whether the colour or the size choice is tracked.
	 */
	public void setSelected(int id, boolean isColor) {
		if (penDialog != null && isColor) {
			penDialog.findViewById(currentColor).setSelected(false);
			currentColor = id;
			penDialog.findViewById(id).setSelected(true);
		} else if (penDialog != null && !isColor) {
			penDialog.findViewById(currentSize).setSelected(false);
			currentSize = id;
			penDialog.findViewById(id).setSelected(true);
		}
	}

	/**
	 * Picking a colour closes the pen dialog before the paint view changes.
	 */
	public void setPenColor(int color) {
		if (penDialog != null) {
			penDialog.cancel();
		}
		paintView.setPenColor(color);
	}

	public void setPenSize(int size) {
		if (penDialog != null) {
			penDialog.cancel();
		}
		if (paintView != null) {
			paintView.setPenSize(size);
		}
	}

	/**
	 * Goes through mHandler, so it may be called from any thread and the view changes still run on
	 * the main thread.
	 */
	public void setPaintVisibility(boolean visible) {
		if (visible) {
			mHandler.sendEmptyMessage(5);
		} else {
			mHandler.sendEmptyMessage(4);
		}
	}

	/**
	 * Handles taps on the floating icon when no touch listener takes them: it hides the icon,
	 * shows the panel and centres the icon vertically.
	 */
	private class MyClickListener implements View.OnClickListener {

		private int height = 0;

		/**
		 * The screen height is read once here, so a later rotation does not change the centring.
		 */
		public MyClickListener() {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(displayMetrics);
			height = displayMetrics.heightPixels;
		}

		@Override
		public void onClick(View view) {
			mFloatView.setImageInvisible();
			rightToolsOutAnim(llRight);
			// For example, height 2340 and a 120 px icon give y = 1170 - 60 = 1110.
			windowManagerParams.y = (height / 2 - view.getHeight() / 2);
			wm.updateViewLayout(view, windowManagerParams);
		}

	}

	private MinimumFloatView mFloatView;
	private MyClickListener mClickListener;
	private MyProTouchListener mTouchListener;

	// 触摸监听类
	class MyProTouchListener implements View.OnTouchListener {

		/**
		 * Screen height read once; onTouch uses it to measure y upward from the bottom edge.
		 */
		private int height = 0;
		private float y;
		private float mStartY;
		private int count = 0;
		private long downTime;
		private long upTime;

		public MyProTouchListener() {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(displayMetrics);
			height = displayMetrics.heightPixels;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			// Distance of the finger from the bottom of the screen.
			y = Math.abs(height - event.getRawY());

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				count = 0;
				downTime = System.currentTimeMillis();
				mStartY = y;
				break;
			// A release less than 15 px above the press point and within 200 ms counts as a tap.
			// The difference is signed, so moving down by any amount still passes: for example, 30
			// px down in 150 ms opens the panel.
			case MotionEvent.ACTION_UP:
				upTime = System.currentTimeMillis();

				wm.updateViewLayout(view, windowManagerParams);
				// 位移小且时间短视为点击
				if (y - mStartY < 15 && upTime - downTime < 200) {
					mFloatView.setImageInvisible();
					rightToolsOutAnim(llRight);
				}
				break;
			case MotionEvent.ACTION_MOVE:

				// The first two move events are skipped; after that, each move re-applies the
				// window params.
				if (++count > 2) {
					wm.updateViewLayout(view, windowManagerParams);
				}
			default:
				break;
			}
			// Every event is consumed, so the icon's click listener never runs while this listener
			// is set.
			return true;
		}
	}

	/**
	 * Does nothing when the overlay is already showing. Otherwise it shows a reset overlay,
	 * selects the pen, sets MODE_PAINT and sends DRAW (1).
	 */
	public void addPaintView() {
		if (!isPaintView) {
			paintView.setVisibility(View.VISIBLE);
			paintView.reset();
			isPaintView = true;
			mToolsView.findViewById(R.id.btn_pen).setSelected(true);
			mToolsView.findViewById(R.id.btn_touch).setSelected(false);
			mode = MODE_PAINT;
			mCmdHandler.sendDRAW(DRAW);
		}
	}

	/**
	 * Does nothing when the overlay is hidden. Otherwise it hides it, selects touch, sets
	 * MODE_TOUCH and sends TOUCH (0).
	 */
	public void removePaintView() {
		if (isPaintView) {
			paintView.setVisibility(View.GONE);
			isPaintView = false;
			mToolsView.findViewById(R.id.btn_pen).setSelected(false);
			mToolsView.findViewById(R.id.btn_eraser).setSelected(false);
			mToolsView.findViewById(R.id.btn_touch).setSelected(true);
			mode = MODE_TOUCH;
			mCmdHandler.sendDRAW(TOUCH);
		}
	}

	/**
	 * Holds the selected remote mode and applies it to the sliding layout and the switch button.
	 * The constructor applies the default mode right away.
	 */
	private static final class ModeSelector {
		private RemoteMode mode;
		private final SlidingLayout slidingLayout;
		private final ImageButton imageButton;

		ModeSelector(RemoteMode defaultMode, SlidingLayout slidingLayout,
				ImageButton imageButton) {
			this.mode = defaultMode;
			this.slidingLayout = slidingLayout;
			this.imageButton = imageButton;
			applyMode();
		}

		/**
		 * Switches between the two modes: TOUCHPAD goes to TV and TV goes to TOUCHPAD.
		 */
		void slideNext() {
			RemoteMode newMode = RemoteMode.TOUCHPAD.equals(mode) ? RemoteMode.TV : RemoteMode.TOUCHPAD;
			this.setMode(newMode);
		}

		void setMode(RemoteMode newMode) {
			this.mode = newMode;
			applyMode();
		}

		RemoteMode getMode() {
			return mode;
		}

		/**
		 * Snaps the layout to the mode's page and sets the button icon.
		 */
		void applyMode() {
			slidingLayout.snapToScreen(mode.screenId);
			imageButton.setImageResource(mode.switchButtonId);
		}
	}

	/**
	 * TV's button icon is the touchpad selector and TOUCHPAD's is the buttons selector, so each
	 * mode's icon matches the mode slideNext moves to.
	 */
	private enum RemoteMode {
		TV(0, R.drawable.icon_04_touchpad_selector),
		TOUCHPAD(1, R.drawable.icon_04_buttons_selector);

		/**
		 * Page index in the SlidingLayout.
		 */
		private final int screenId;
		private final int switchButtonId;

		RemoteMode(int screenId, int switchButtonId) {
			this.screenId = screenId;
			this.switchButtonId = switchButtonId;
		}
	}

	private ImageView fullTouchPadView;
	private ImageView touch_pad_arrow;
	/**
	 * Written by the display thread and by onActivityResult, and read on the main thread by
	 * handler message 0.
	 */
	private Bitmap screen;
	/**
	 * True while the pen icon is showing. onResume loads it from the "touch" preference, and the
	 * pen button flips it.
	 */
	private Boolean touch_pen = false;

	/**
	 * Created by the first startReceiveThread and closed in finish.
	 */
	private DatagramSocket mDatagramSocket;
	private String m_control_ip = "";
	private int currentSource;
	private Sensor mAcceSensor;
	private Sensor mGropSensor;
	private SensorManager mSensorManager;
	private BlockingQueue<SensorEvent> mQueue;
	private final Object lock = new Object();
	private ImageButton btn_touch;
	private ImageButton mExit;
	private ImageButton mHome;
	private ImageButton mBack;
	private ImageButton mOut;

	/**
	 * Values of the static mode. MODE_GONE is set by handler message 4, and while it holds, the
	 * pen and touch buttons do nothing.
	 */
	private static final int MODE_TOUCH = 0;

	private static final int MODE_PAINT = 1;

	private static final int MODE_ERASER = 2;
	private static final int MODE_GONE = 3;
	// 单个 UDP 包的最大长度
	private static final int PACKAGE_MAX_SIZE = 1450;

	/**
	 * External storage root. The capture button stores it in mApp as the opened file.
	 */
	private static final String SDCARD_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	private static final int MAX_QUEUE_SIZE = 15;
	/**
	 * Values sent through sendDRAW; they match MODE_TOUCH and MODE_PAINT.
	 */
	private static int TOUCH = 0;
	private static int DRAW = 1;
	/**
	 * Static, so it is shared by every instance. onDestroy resets it to 0 and
	 * changeProViewOnResume reapplies it.
	 */
	private static int mode = MODE_TOUCH;

	private ContextApp mApp;

	/**
	 * Frame queue filled by the JpgHelper callback and drained by the display thread.
	 */
	private BlockingQueue<ByteArrayOutputStream> mBitmapDataQueue;



	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 1003 is the request code used by captureScreenOnLocal.
		if (requestCode == 1003) {
			boolean isPermissionGrant = true;
			// Any denied permission stops the capture. An empty result array leaves
			// isPermissionGrant true, so capture starts in that case too.
			for (int grant : grantResults) {
				if (grant != PackageManager.PERMISSION_GRANTED) {
					isPermissionGrant = false;
					break;
				}
			}
			if (isPermissionGrant) {
				beginCapture();
			}
		}
	}

	// 点击进入全屏截屏
	private void screenCaptureFlow() {
			captureScreenOnLocal();
	}

	private void captureScreenOnLocal() {
		// From API 33, capture starts without asking for storage permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			beginCapture();
		} else {
			// When this returns true, capture starts now. Otherwise the answer comes back through
			// onRequestPermissionsResult with code 1003.
			if (PermissionUtils.requestStoragePermissions(this, 1003)) {
				beginCapture();
			}
		}
	}

	/**
	 * Shows a progress dialog in the device language, then fetches the TV screenshot on a
	 * background thread and reports the outcome to mHandler.
	 */
	public void beginCapture() {
		String title;
		String message;
		if (app_langae.equals("zh")) {
			title = "保存屏幕";
			message = "正在保存截图，请稍候…";
		} else if (app_langae.equals("fr")) {
			title = "Sauvegarder";
			message = "Sauvegarde...";
		} else if (app_langae.equals("in")) {
			title = "Menyimpan";
			message = "Penghematan...";
		} else if (app_langae.equals("th")) {
			title = "บันทึก";
			message = "ประหยัด...";
		} else if (app_langae.equals("es")) {
			title = "Conexión rápida";
			message = "Guardando...";
		} else if (app_langae.equals("de")) {
			title = "Speichern";
			message = "Speichern...";
		} else if (app_langae.equals("it")) {
			title = "Salva";
			message = "Salvataggio...";
		} else {
			title = "Save";
			message = "Saving...";
		}
		showProgressDialog(title, message);
		//  抓取屏幕
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A blocking network fetch, which is why it runs off the main thread.
				String imageUri = CaptureUtil.getImageFromNet(mApp.getIp());
				// A null or empty result counts as failure; otherwise the path is sent on as
				// msg.obj.
				if (TextUtils.isEmpty(imageUri)) {
					mHandler.sendEmptyMessage(MSG_CAPTURE_FAILED);
				} else {
					Message msg = new Message();
					msg.what = MSG_CAPTURE_SUCCESS;
					msg.obj = imageUri;
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * While a dialog is showing, only its text is updated, so a second capture does not stack
	 * another dialog.
	 */
	private void showProgressDialog(String title, String msg) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.setTitle(title);
			mProgressDialog.setMessage(msg);
		} else {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle(title);
			mProgressDialog.setMessage(msg);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
		}
	}

	private void cancelProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.cancel();
			// The field is cleared so that the next showProgressDialog creates a new dialog.
			mProgressDialog = null;
		}
	}

	/**
	 * Shows the saved screenshot, scaled by CaptureUtil, under a title in the device language. The
	 * OK button only dismisses the dialog.
	 */
	private void showCaptureDialog(String path) {
		String ok = "OK";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (app_langae.equals("zh")) {
			builder.setTitle("当前截图已保存到相册");
			ok = "确定";
		} else if (app_langae.equals("fr")) {
			builder.setTitle("Sauvegardé dans l'album");
		} else if (app_langae.equals("in")) {
			builder.setTitle("Disimpan ke album");
		} else if (app_langae.equals("th")) {
			builder.setTitle("บันทึกลงในอัลบั้ม");
		} else if (app_langae.equals("es")) {
			builder.setTitle("Guardado en el álbum");
		} else if (app_langae.equals("de")) {
			builder.setTitle("Im Album gespeichert");
		} else if (app_langae.equals("it")) {
			builder.setTitle("Salvato nell'album");
		} else {
			builder.setTitle("Saved to album");
		}

		View inflate = View.inflate(this, R.layout.dialog_capture, null);

		ImageView iv_captureImg = (ImageView) inflate.findViewById(R.id.iv_capture_image);
		iv_captureImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Bitmap bitmap = CaptureUtil.getSizedBitmap(path, this);
		iv_captureImg.setImageBitmap(bitmap);
		builder.setView(inflate);
		builder.setNegativeButton(ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(MessageEvent event) {
		// The payload must be an Integer or this cast throws. Only the value 1 finishes the
		// activity.
		int msg = (Integer) event.getMsg();
		if (msg == 1) {
			finish();
		}
	}
}
