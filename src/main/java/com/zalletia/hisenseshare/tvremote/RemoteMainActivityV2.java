/*
 * Runs a phone-side remote and mirroring screen for a TV. The TV's video is decoded onto a
 * SurfaceView through PlayControl, and touches, key presses, soft-keyboard text, accelerometer
 * readings and pen strokes become commands sent through a CommandHanler built from the
 * application's connection. A draggable button and a floating window view toggle a tool panel
 * whose buttons switch between touch, paint and eraser modes, open files or capture screenshots.
 * The static mode, isPaintView, the pen/touch/eraser selection states and the "touch" preference
 * are kept in step by addPaintView and removePaintView. A UDP control socket on port 12305 lets
 * the far side show or hide the soft keyboard.
 */
package com.zalletia.hisenseshare.tvremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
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
import com.zalletia.escreen.util.DisplayUtil;
import com.zalletia.escreen.util.DragImageView;
import com.zalletia.escreen.util.SpUtil;
import com.zalletia.escreen.util.myLog;
import com.zalletia.hisenseshare.Constants;
import com.zalletia.hisenseshare.ContextApp;
import com.zalletia.hisenseshare.ProFileActivity;
import com.zalletia.hisenseshare.R;
import com.zalletia.hisenseshare.tvmirror.control.PlayControl;
import com.zalletia.hisenseshare.tvmirror.control.TVMirrorListener;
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
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One activity instance takes sensor events, key-code button callbacks, clicks, surface lifecycle
 * calls and mirror exception callbacks, so every input path ends in the same static mCmdHandler.
 */
public class RemoteMainActivityV2 extends Activity implements SensorEventListener,
        KeyCodeButton.KeyCodeHandler, View.OnClickListener, SurfaceHolder.Callback,
        TVMirrorListener.TVMirrorExceptionCallback {

    /**
     * Root layout; its height against the window root decides keyboardShowing, and its size sets
     * the touch scale in initViewCmd.
     */
    private RelativeLayout rootView;

    /**
     * Draggable button placed 30 px from the bottom-right corner once laid out; its tap opens or
     * closes rl_menu next to it.
     */
    private DragImageView dvMin;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null once the activity is
     * destroyed; the close case in onClick checks this before finishing.
     */
    public static RemoteMainActivityV2 instance;

    /**
     * Static counters read and reset by updateFps; they are shared by every instance in the
     * process.
     */
    private static long mFps;
    private static long mFrameCnt;
    private static long mReqCnt;
    private static long mInTime;
    private static long mCapTime;
    private static long mPreFrmSize;

    private SurfaceView mSurfaceView;

    /**
     * Read from the "startMirror" extra; when true onCreate locks landscape and sends switch
     * message 1 instead of 0.
     */
    private boolean mirrorTv;// whether enter this activity from mirror

    /**
     * Application object that holds the socket, the TV IP and the opened-file state used across
     * this activity.
     */
    private ContextApp mApp;

    /**
     * Capacity of the bounded accelerometer event queue.
     */
    private final static int MAX_QUEUE_SIZE = 15;
    private volatile boolean stopMirror;// stop mirror
    /**
     * Set first thing in finish(); volatile so a read from another thread sees the write.
     */
    private volatile boolean isFinished;

    /**
     * Static so both floating-view listeners can read the display height and move the view; it is
     * set in initRightTools, so those listeners must be built after onCreate has run it.
     */
    private static WindowManager wm;

    private LinearLayout llRight;
    /**
     * Tool panel inflated into llRight: the pro layout or the plain right-panel layout, chosen by
     * isProDevice.
     */
    private static View mToolsView;
    private ImageView dvAdd;

    private AnimationSet toolsInAnim, toolsOutAnim;
    private ImageButton mExit, mHome, mBack, mOut;

    /**
     * checkIfDevicePro sets this to true, so the pro panel, paint view and pen dialog are what get
     * built.
     */
    private boolean isProDevice;
    private ImageView iv_btn_pen;
    public Paintview paintView;
    private Dialog penDialog;
    /**
     * Values passed to sendDRAW: TOUCH (0) from removePaintView, DRAW (1) from addPaintView.
     */
    private static int TOUCH = 0;
    private static int DRAW = 1;
    public ViewGroup.LayoutParams lp;

    private ImageView fullTouchPadView;// for full screen mirror by touch pad
    private BlockingQueue<ByteArrayOutputStream> mBitmapDataQueue;
    /**
     * Passed to setFileOpened when the screen activity is launched.
     */
    private static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    private Thread receiveThread = null;
    private Thread displayThread = null;
    public static final int FIRST_USER_CODE = 100;

    /**
     * Static so the static setPenStyle and the onClick cases can reach it; onActivityResult
     * replaces it after a reconnect.
     */
    private static CommandHanler mCmdHandler;

    private SensorManager mSensorManager;
    private Sensor mAcceSensor, mGropSensor;
    /**
     * mode is static, so it outlives a single activity instance; onResume reapplies it and
     * onDestroy resets it to MODE_TOUCH.
     */
    private static final int MODE_TOUCH = 0, MODE_PAINT = 1, MODE_ERASER = 2, MODE_GONE = 3;
    private static int mode = MODE_TOUCH;
    private BlockingQueue<SensorEvent> mQueue;
    private final long MIN_PERFRAME_PERIOD = 100;
    private long lastframetime = 0, preframetime = 0;

    /**
     * The floating view's window parameters, fetched in onResume; both listeners apply them with
     * updateViewLayout.
     */
    private WindowManager.LayoutParams windowManagerParams;
    private MinimumFloatView mFloatView;
    private ImageButton btn_touch;

    /**
     * Written by the global layout listener; MSG_CLICK_EDITTEXT shows the keyboard only while this
     * is false.
     */
    private boolean keyboardShowing;
    private InputMethodManager imm;
    /**
     * Focusable text view that receives IME input; listenToInputChanges forwards its edits as
     * content messages.
     */
    private FadingTextView pesudoET;

    private MyProTouchListener mTouchListener;
    private MyClickListener mClickListener;
    /**
     * Forced to true in onCreate, which hides the slide pad arrow whenever mirroring is on.
     */
    private boolean USE_MIRROR_SERVER = true;
    private DatagramSocket mDatagramSocket;
    private final Object lock = new Object();
    /**
     * Decoded from the file returned for request 10, then shown on fullTouchPadView by message 0.
     */
    private Bitmap screen;
    public boolean isPaintView = false;
    private boolean slideViewVisible;
    private RelativeLayout rl_menu;
    private Vibrator vibrator;
    /**
     * True while the pen button is in paint state; it is the inverse of the stored "touch"
     * preference.
     */
    private Boolean touch_pen = false;
    private ProgressDialog mProgressDialog;
    private ImageView btn_screen_pro;
    private DragImageView dView;
    private String app_langae;
    /**
     * what-codes for the capture thread's result messages, handled in mHandler.
     */
    public static final int MSG_CAPTURE_SUCCESS=257;
    public static final int MSG_CAPTURE_FAILED=258;
    private JpgHelper mJpgHelper = new JpgHelper();
    private ControlSocket keyBoardSocket;
    /**
     * Read from the "currentSource" extra, 2 when the extra is absent.
     */
    private int currentSource;
    /**
     * Host for setSensorEnabled's requests; onCreate fills it before the accelerometer is enabled,
     * and that order is needed or the first request goes to an empty host.
     */
    private String m_control_ip = "";
    private ImageView touch_pad_arrow;

    public RemoteMainActivityV2() {
    }

    // PlayControl's responders send this when the TV's mirroring session has gone quiet.
    private final BroadcastReceiver mTimeoutReceiver = new BroadcastReceiver() {
        // Any broadcast matching the registered action ends the session through onTVMirrorTimeout.
        @Override
        public void onReceive(Context context, Intent intent) {
            onTVMirrorTimeout();
        }
    };

    public static RemoteMainActivityV2 getInstance() {
        return instance;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Gives frames per window as mFrameCnt * 100000 / (mCapTime - mInTime). For example 25 frames
     * over an elapsed 50000 gives 50. After a computation the counters reset and mInTime moves to
     * mCapTime, so the next window starts there. If any counter or the elapsed time is zero it
     * returns 0 and leaves the counters as they are.
     */
    private static int updateFps() {
        int result = 0;
        // The elapsed-time check keeps the divisions below from dividing by zero.
        if(mFrameCnt != 0 && mReqCnt != 0 && (mCapTime - mInTime != 0)) {
            // Multiplying before dividing keeps the integer result from truncating to 0 for short
            // windows; the product is done in long.
            result = (int)(mFrameCnt * 100000 / (mCapTime - mInTime));
            long req = mReqCnt * 100000 / (mCapTime - mInTime);
            mFrameCnt = 0;
            mReqCnt = 0;
            mInTime = mCapTime;
        }

        return result;
    }

    /**
     * Order matters here: views must exist before lookups, mCmdHandler before initViewCmd and the
     * mirror block, initRightTools before rl_menu and wm are used, and m_control_ip before the
     * accelerometer request is posted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_main_v2);
        instance = this;
        IntentFilter timeout = new IntentFilter("com.belnenex.tvmirror.ACTION_TIMEOUT");
        // From API 33 the flag form is used; RECEIVER_NOT_EXPORTED limits the receiver to
        // broadcasts from inside the app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mTimeoutReceiver, timeout, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mTimeoutReceiver, timeout);
        }
        if(android.os.Build.VERSION.SDK_INT > 9) {
            // permitAll turns off main-thread StrictMode checks, so blocking work such as the
            // socket connect in onActivityResult runs on the UI thread without a StrictMode
            // penalty.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Paired with the unregister in onDestroy; onEvent then receives MessageEvents on the main
        // thread.
        EventBus.getDefault().register(this);
        checkIfDevicePro();
        // Devices whose product name contains "811" keep the navigation bar visible.
        if(!Build.PRODUCT.contains("811")){//隐藏虚拟按键
            NavigationBarUtil.hideNavigationBar(this.getWindow());
        }
        // Language code that picks the strings in beginCapture and showCaptureDialog.
        app_langae = getResources().getConfiguration().locale.getLanguage();
        mApp = (ContextApp) getApplication();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        USE_MIRROR_SERVER = true;
        // Built from the application, so it uses whatever connection mApp holds at this moment.
        mCmdHandler = new CommandHanler(mApp);
        mSurfaceView = (SurfaceView) findViewById(R.id.belnenex_sv_preview);
        mSurfaceView.getHolder().addCallback(this);
        fullTouchPadView = (ImageView) findViewById(R.id.full_touchPad_mouse);
        touch_pad_arrow = (ImageView)findViewById(R.id.touch_pad_arrow);
        mirrorTv = getIntent().getBooleanExtra("startMirror", false);
        currentSource = getIntent().getIntExtra("currentSource", 2);
        // Mirror entry: landscape, a 1:1 scale factor and switch message 1; initViewCmd sends 0
        // with a 1.5 scale in the other case.
        if(mirrorTv){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mCmdHandler.setScaleFactor(1.0f, 1.0f);
            mCmdHandler.sendSwitchMsg(1);
            slideViewVisible = true;
            if(USE_MIRROR_SERVER){
                findViewById(R.id.slide_pad_arrow).setVisibility(View.GONE);
            }
        }
        rootView = (RelativeLayout) findViewById(R.id.root_mirror_tv);
        initRightTools();
        initAnim();
        initViewCmd();
        m_control_ip = mApp.getIp();

        mQueue = new ArrayBlockingQueue<>(MAX_QUEUE_SIZE);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAcceSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mGropSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        pesudoET = (FadingTextView) findViewById(R.id.pesudo_edittest);//指定一个可聚焦的view
        listenToInputChanges();
        // Listens on the same port number that setSensorEnabled posts to.
        keyBoardSocket=new ControlSocket(12305, "keyBoardListenerSocket");
        keyBoardSocket.setRequestListener(new ControlSocket.RequestListener() {
            @Override
            public void requestRecieved(UDPPacket request) {
                SensorControlRequest scr=new SensorControlRequest(request);
                int controlType=scr.getControlType();
                myLog.d("keyboardSocket start......controlType== "+controlType);
                if(controlType==1536){//展示编辑框
                    // Posted through mHandler so the focus and keyboard work runs on the main
                    // looper.
                    mHandler.sendEmptyMessage(MSG_CLICK_EDITTEXT);
                }else{
                    // Any other control type toggles and then hides the soft keyboard directly
                    // inside the callback.
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    imm.hideSoftInputFromWindow(pesudoET.getWindowToken(), 0);
                }
            }
        });
        keyBoardSocket.start();
        rootView.setOnClickListener(this);
        // Runs on every layout pass; a gap over 100 px between window root and this layout counts
        // as an open keyboard. For example, root 2000 and layout 1400 give 600, so keyboardShowing
        // becomes true.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int heightDiff =  rootView.getRootView().getHeight() -  rootView.getHeight();
                        if (heightDiff > 100) { //键盘可见
                            keyboardShowing = true;
                        }else{//键盘不可见
                            keyboardShowing = false;
                        }
                    }
                });

        // Registers the accelerometer listener and posts its enable request; this needs
        // m_control_ip, which is set above.
        setSensorEnabled(Sensor.TYPE_ACCELEROMETER, true);//开启加速计传感器
        // Menu starts hidden; the draggable button's showMenu reveals it.
        rl_menu.setVisibility(View.GONE);
    }

    /**
     * Chooses a request code by sensor and flag (258/259 for the accelerometer, 260/261 for the
     * gyroscope), registers or unregisters the listener, then posts the request to m_control_ip on
     * port 12305 and closes it. If the device lacks the sensor, or the type is neither, req stays
     * null and nothing is sent.
     */
    void setSensorEnabled(int type, boolean enable){
        SensorControlRequest req = null;
        if(type == Sensor.TYPE_ACCELEROMETER && mAcceSensor != null){
            if(enable){
                req = new SensorControlRequest(258);
                mSensorManager.registerListener(this, mAcceSensor, SensorManager.SENSOR_DELAY_GAME);
            }else {
                req = new SensorControlRequest(259);
                mSensorManager.unregisterListener(this, mAcceSensor);
            }
        }else if(type == Sensor.TYPE_GYROSCOPE && mGropSensor != null){
            if(enable){
                req = new SensorControlRequest(260);
                mSensorManager.registerListener(this, mGropSensor,
                        SensorManager.SENSOR_DELAY_GAME);
            }else{
                req = new SensorControlRequest(261);
                mSensorManager.unregisterListener(this, mGropSensor);
            }
        }

        if(req != null){
            req.setRequestHost(m_control_ip);
            req.post(12305);
            req.close();
        }
    }

    /**
     * Only accelerometer events are queued; gyroscope events reach here but are dropped.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        if(sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if (mQueue.size() > MAX_QUEUE_SIZE) {
                mQueue.poll();
            }
            // offer does not block the sensor thread: on a full queue it returns false and the
            // event is not added.
            mQueue.offer(event);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Unconditionally marks the device as pro, which picks the pro branch in initRightTools and
     * elsewhere.
     */
    private void checkIfDevicePro() {
        isProDevice = true;
    }

    /**
     * Sets the static wm, wires the close button, places and wires the draggable button, then
     * inflates one of two tool panels into llRight. rl_menu is assigned only in the pro branch,
     * and onCreate uses it right after this returns.
     */
    private void initRightTools() {
        wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        llRight = (LinearLayout)findViewById(R.id.ll_right_panel);
        findViewById(R.id.hisense_iv_close).setOnClickListener(this);

        dvMin = (DragImageView) findViewById(R.id.dv_main);
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) dvMin.getLayoutParams();
        WindowManager systemService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = systemService.getDefaultDisplay().getWidth();
        int screenHeight = systemService.getDefaultDisplay().getHeight();
        // 必须要用到view的post方法,否者或的高度和宽度为0或者-1
        dvMin.post(new Runnable() {
            @Override
            public void run() {
                int width = dvMin.getWidth();
                int height = dvMin.getHeight();
                // Places the button 30 px in from the right and bottom edges. For example, on a
                // 1080x1920 screen with a 100x100 button the margins are 950 and 1790.
                layout.setMargins(screenWidth-width-30, screenHeight-height-30, 0, 0);
                dvMin.setLayoutParams(layout);
            }
        });

        // showMenu toggles rl_menu and, when opening, positions llRight in one of four places
        // around the button; moveView hides the menu while the button is dragged, and
        // exitTVMirroring finishes.
        dvMin.setViewCallBack(new DragImageView.CallBack() {
            @Override
            public void showMenu() {
                //动态设置右边面板的位置
                if (rl_menu.getVisibility() == View.VISIBLE){
                    rl_menu.setVisibility(View.GONE);
                }else {
                    int dvLeftX = dvMin.getLeft();
                    int dvLeftY = dvMin.getTop();

                    // MeasureSpec.UNSPECIFIED used as a whole spec means unspecified with size 0,
                    // so this yields the menu's natural size before it is first shown.
                    rl_menu.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    int width = rl_menu.getMeasuredWidth();
                    int height = rl_menu.getMeasuredHeight();

                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) llRight.getLayoutParams();

                    // Example: menu 300x400, button width 100, button at (150, 600): 150 < 200 and
                    // 600 > 410, so the margins become (170, 190), putting the panel above the
                    // button. When either coordinate equals its threshold exactly, none of the
                    // first three tests hold and the last branch is used.
                    if ( dvLeftX < (width - dvMin.getWidth())&& ( dvLeftY > (height + 10))){
                        //在dv的左边面板内 dv的上边面板外
                        layout.setMargins(dvLeftX + 20, dvLeftY - height - 10, 0, 0);
                    }else if ((dvLeftX < (width - dvMin.getWidth())) && ( dvLeftY < (height + 10))){
                        //在dv的左边面板内 在dv的上边面板内
                        layout.setMargins(dvLeftX + 20 , dvLeftY - 30 - 10 + dvMin.getHeight(), 0, 0);
                    }else if ((dvLeftX > (width - dvMin.getWidth()))&& ( dvLeftY < (height + 10))){
                        //在dv的右边面板内 在dv的上边面板内
                        layout.setMargins(dvLeftX - 20 - (width - dvMin.getWidth()), dvLeftY - 30 - 10 + dvMin.getHeight(), 0, 0);
                    }else {
                        //在dv的右边面板内 在dv的上边面板外
                        layout.setMargins(dvLeftX - 20 - (width - dvMin.getWidth()), dvLeftY - height - 10, 0, 0);
                    }

                    llRight.setLayoutParams(layout);
                    rl_menu.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void moveView() {
                rl_menu.setVisibility(View.GONE);
            }

            @Override
            public void exitTVMirroring() {
                finish();
            }
        });

        if(isProDevice) {// pro and above
            initProView();
            // Pro panel; each button's click routes to onClick, and rl_menu inside it is the menu
            // toggled by the draggable button.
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
        }else{
            // The plain panel has no paint tools, so the paint view is hidden and only exit, home,
            // back and get-out are wired.
            paintView = (Paintview) findViewById(R.id.my_paint_view);
            paintView.setVisibility(View.GONE);
            mToolsView = LayoutInflater.from(this).inflate(R.layout.tv_mirror_right_panel, null);
            llRight.addView(mToolsView);

            mExit = (ImageButton)mToolsView.findViewById(R.id.btn_exit_tv);
            mHome = (ImageButton)mToolsView.findViewById(R.id.btn_home);
            mBack = (ImageButton)mToolsView.findViewById(R.id.btn_back);
            mOut = (ImageButton)mToolsView.findViewById(R.id.btn_get_out);
            mExit.setOnClickListener(this);
            mHome.setOnClickListener(this);
            mBack.setOnClickListener(this);
            mOut.setOnClickListener(this);
        }
    }

    /**
     * Creates the paint view and pen dialog and attaches a TouchHandler to the paint view. Its
     * filter rescales commands to the paint view's current size and also passes the event to
     * paintView.onTouchEvent, so strokes are drawn on the phone too.
     */
    private void initProView(){
        paintView = (Paintview) findViewById(R.id.my_paint_view);
        penDialog = new Dialog(this, R.style.Dialog);
        lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        TouchHandler toucher = new TouchHandler(paintView, mCmdHandler);
        toucher.setTransferPosionFilter(new TouchHandler.TransferPosionFilter() {
            @Override
            public void transferPosion(MotionEvent event) {
                if(paintView != null){
                    int width = paintView.getWidth();
                    int height = paintView.getHeight();
                    mCmdHandler.setScaleFactor(1.0f, 1.0f, width, height);
                    paintView.onTouchEvent(event);
                }
            }
        });
    }

    /**
     * toolsInAnim fades the panel from 1 to 0 while sliding it right by its own width, and
     * toolsOutAnim does the reverse; both last 50 ms and keep their end state because of the fill
     * flags.
     */
    private void initAnim(){
        toolsInAnim = new AnimationSet(false);
        toolsOutAnim = new AnimationSet(false);

        AlphaAnimation aa1 = new AlphaAnimation(1, 0);
        TranslateAnimation ta1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);

        AlphaAnimation aa2 = new AlphaAnimation(0, 1);
        TranslateAnimation ta2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);

        toolsInAnim.addAnimation(aa1);
        toolsInAnim.addAnimation(ta1);

        toolsOutAnim.addAnimation(aa2);
        toolsOutAnim.addAnimation(ta2);

        toolsInAnim.setDuration(50);
        toolsOutAnim.setDuration(50);

        toolsInAnim.setFillBefore(true);
        toolsOutAnim.setFillBefore(true);
        toolsInAnim.setFillAfter(true);
        toolsOutAnim.setFillAfter(true);
    }

    /**
     * Plays the hide animation and sets the listed panel buttons to GONE; on pro it first cancels
     * an open pen dialog.
     */
    private void rightToolsInAnim(View v) {
        v.startAnimation(toolsInAnim);
        if(isProDevice){
            if(penDialog.isShowing()) penDialog.cancel();
            mToolsView.findViewById(R.id.btn_home_pro).setVisibility(View.GONE);
            mToolsView.findViewById(R.id.btn_back_pro).setVisibility(View.GONE);
            mToolsView.findViewById(R.id.btn_file).setVisibility(View.GONE);
            mToolsView.findViewById(R.id.btn_touch).setVisibility(View.GONE);
            mToolsView.findViewById(R.id.btn_pen).setVisibility(View.GONE);
            mToolsView.findViewById(R.id.btn_eraser).setVisibility(View.GONE);
            mToolsView.findViewById(R.id.btn_screen).setVisibility(View.GONE);
            mToolsView.findViewById(R.id.btn_min).setVisibility(View.GONE);
        }else{
            mExit.setVisibility(View.GONE);
            mHome.setVisibility(View.GONE);
            mBack.setVisibility(View.GONE);
            mOut.setVisibility(View.GONE);
        }
    }

    /**
     * Plays the show animation and makes the same buttons visible again, undoing rightToolsInAnim.
     */
    private void rightToolsOutAnim(View v) {
        v.startAnimation(toolsOutAnim);
        if(isProDevice){
            mToolsView.findViewById(R.id.btn_home_pro).setVisibility(View.VISIBLE);
            mToolsView.findViewById(R.id.btn_back_pro).setVisibility(View.VISIBLE);
            mToolsView.findViewById(R.id.btn_file).setVisibility(View.VISIBLE);
            mToolsView.findViewById(R.id.btn_touch).setVisibility(View.VISIBLE);
            mToolsView.findViewById(R.id.btn_pen).setVisibility(View.VISIBLE);
            mToolsView.findViewById(R.id.btn_eraser).setVisibility(View.VISIBLE);
            mToolsView.findViewById(R.id.btn_screen).setVisibility(View.VISIBLE);
            mToolsView.findViewById(R.id.btn_min).setVisibility(View.VISIBLE);
        }else{
            mExit.setVisibility(View.VISIBLE);
            mHome.setVisibility(View.VISIBLE);
            mBack.setVisibility(View.VISIBLE);
            mOut.setVisibility(View.VISIBLE);
        }
    }

    /**
     * beforeTextChanged stores the old length, and afterTextChanged sends "<oldLength> <newText>"
     * with flag 0. For example, changing "ab" to "abc" sends "2 abc". Text passed to the
     * interceptor is sent as "0 <text>" with flag 1; returning false lets the view handle it as
     * usual.
     */
    private void listenToInputChanges(){
        pesudoET.addTextChangedListener(new TextWatcher() {//EditText 文本改变的监听事件
            int deletesurroudinglength=0;
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                deletesurroudinglength=s.length();//输入内容的长度
                myLog.d("before change,deletesurroundinglength== "+deletesurroudinglength);
            }


            @Override
            public void afterTextChanged(Editable s) {
                mCmdHandler.sendContentMsg(deletesurroudinglength+" "+s.toString(), 0);
            }
        });
        pesudoET.setInterceptor(new FadingTextView.Interceptor() {
            @Override
            public boolean onText(CharSequence text) {
                mCmdHandler.sendContentMsg(0+" "+text.toString(), 1);
                return false;
            }

            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                event.getAction();
                return false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Restores the pen icon and touch_pen from the "touch" preference (default true = touch),
     * re-adds the floating view with fresh listeners, then reapplies the static mode. iv_btn_pen
     * is set only in the pro branch of initRightTools.
     */
    @Override
    protected void onResume() {
        if (Boolean.valueOf(SpUtil.getBoolean(getApplicationContext(), "touch", true))){
            iv_btn_pen.setBackgroundResource(R.drawable.ic_touch_hisense );
            touch_pen = false;
        }else {
            iv_btn_pen.setBackgroundResource(R.drawable.mirror_ic_annotation);
            touch_pen = true;
        }
        mFloatView=MinimumFloatView.getInstance();
        mFloatView.addViewToScreen(this, (isProDevice?R.drawable.icon_arrow_left:R.drawable.out));
        windowManagerParams= mFloatView.getFloatWindowParams();
        mClickListener = new MyClickListener();
        mFloatView.setMyImageviewClickListener(mClickListener);
        if(isProDevice){
            mTouchListener = new MyProTouchListener();
            mFloatView.setMyImageviewTouchListener(mTouchListener);
        }
        // mHome exists only with the plain panel; while it is visible the floating image stays
        // hidden.
        if(mHome != null){
            if(mHome.getVisibility() == View.VISIBLE){
                mFloatView.setImageInvisible();
            }
        }
        changeProViewOnResume();
        super.onResume();
    }
 
    /**
     * Removes the floating view that onResume added, so each resume adds it again exactly once.
     */
    @Override
    protected void onPause() {
        if(mFloatView!=null){
            mFloatView.deleteView();
        }
        super.onPause();
    }

    /**
     * Reapplies the static mode to the views. In MODE_TOUCH, isPaintView is forced to true first
     * so the guard in removePaintView passes and it actually hides the layer and sends TOUCH.
     * MODE_ERASER changes nothing here.
     */
    private void changeProViewOnResume(){
        if(isProDevice){
            switch (mode) {
                case MODE_PAINT:
                    addPaintView();
                    mToolsView.findViewById(R.id.btn_pen).setSelected(true);
                    mToolsView.findViewById(R.id.btn_touch).setSelected(false);
                    break;
                case MODE_TOUCH:
                    isPaintView = true;
                    removePaintView();
                    mToolsView.findViewById(R.id.btn_pen).setSelected(false);
                    mToolsView.findViewById(R.id.btn_touch).setSelected(true);
                    break;
                case MODE_ERASER:
                    break;
                case MODE_GONE:
                    removePaintView();
                    mToolsView.findViewById(R.id.btn_pen).setSelected(false);
                    mToolsView.findViewById(R.id.btn_touch).setSelected(true);
                    break;
                default:
                    break;
            }

            // With the panel's pen button visible, the floating image is hidden so only one
            // control shows.
            if(mToolsView.findViewById(R.id.btn_pen).getVisibility() == View.VISIBLE){
                mFloatView.setImageInvisible();
            }
        }
    }

    /**
     * Without mirroring, it switches to mode 0 with a 1.5 scale for mouse control. It then
     * attaches TouchHandlers to the touch pad, the slide pad and the root layout. It runs again
     * after a reconnect so the handlers use the new mCmdHandler.
     */
    void initViewCmd() {
        if(!mirrorTv){//init screen for mouse control
            mCmdHandler.sendSwitchMsg(0);
            mCmdHandler.setScaleFactor(1.5f, 1.5f);
        }
        new TouchHandler(findViewById(R.id.touch_pad), mCmdHandler);
        new TouchHandler(findViewById(R.id.slide_pad), mCmdHandler);

        TouchHandler innerTouch = new TouchHandler(findViewById(R.id.root_mirror_tv), mCmdHandler);
        innerTouch.setTransferPosionFilter(new TouchHandler.TransferPosionFilter() {
            @Override
            public void transferPosion(MotionEvent event) {
                // Any event within 300 ms of its gesture's down time hides the menu, so a plain
                // tap on the mirror closes it.
                long downTime = event.getDownTime();
                long eventTime = event.getEventTime();
                if (eventTime-downTime < 300)
                    rl_menu.setVisibility(View.GONE);
                int width = rootView.getWidth() ;
                int height =  rootView.getHeight();
                int y = (height - rootView.getHeight() * width / rootView.getWidth()) / 2;
                // Commands are scaled against the root layout's current size on every event, so
                // rotation or resizing is picked up.
                mCmdHandler.setScaleFactor(1.0f, 1.0f, width, height);
                event.offsetLocation(0, -y);
            }
        });
    }

    protected void showActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        // CLEAR_TOP reuses an existing instance of the target in the task and closes the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onTouch(Key.Code code) {
    }

    /**
     * Keys are sent only on release; onTouch above does nothing.
     */
    @Override
    public void onRelease(Key.Code code) {
        int keycode = code.getNumber();
        if(mCmdHandler != null) {
            mCmdHandler.sendKeyMsg(keycode);
        }
    }

    /**
     * Request 20 OK: closes the old socket's streams and socket, each in its own try so one
     * failure does not skip the rest, then connects to the returned IP (port default 2012) with a
     * 3 s connect timeout and 6.5 s read timeout. Request 20 cancelled finishes the activity.
     * Request 10 decodes the saved image and shows it through message 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if ((requestCode == 20) && (resultCode == RESULT_OK)) {
            int port = data.getIntExtra("devicePort", 2012);
            String ip = data.getStringExtra("deviceIp");

            Socket sk = mApp.getSocket();
            if (sk != null) {
                try {
                    sk.getOutputStream().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    sk.getInputStream().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    sk.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The closed socket is not kept, so a failed reconnect leaves the app disconnected.
            mApp.setSocket(null);

            if (!TextUtils.isEmpty(ip)) {
                try {
                    sk = new Socket();
                    sk.connect(new InetSocketAddress(InetAddress.getByName(ip), port), 3000);
                    sk.setSoTimeout(6500);
                    mApp.setSocket(sk, ip, port);

                    // A new handler and a fresh initViewCmd bind the touch paths to the new
                    // connection.
                    mCmdHandler = new CommandHanler(mApp);
                    initViewCmd();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (SocketTimeoutException ste) {

                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }else if((requestCode == 20) && (resultCode == RESULT_CANCELED)){
            finish();

        }else if(requestCode == 10 && null != data){
            String path = data.getStringExtra("saved_file_name");
            try {
                // decodeFile returns null rather than throwing on an unreadable file; message 0
                // then skips the null bitmap.
                screen = BitmapFactory.decodeFile(path);
                mHandler.sendEmptyMessage(0);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Volume keys are forwarded and return true, so the phone's own volume handling does not run;
     * other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN://sound
                if(mCmdHandler != null) {
                    mCmdHandler.sendKeyMsg(keyCode);
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Delete is forwarded and Back finishes; returning true consumes every key-up, including ones
     * not handled here.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_DEL){
            mCmdHandler.sendKeyMsg(keyCode);
        }

        if (event.getKeyCode()==KeyEvent.KEYCODE_BACK){
            finish();
        }
        return true;
    }

    /**
     * Enter on key-down is sent to the TV, then the pseudo text view loses focus and the soft
     * keyboard is hidden; the event still goes on to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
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
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    /**
     * Starts the decoder, gives it this surface, then tells the TV to start mirroring.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // start decode
        PlayControl.getInstance().start();
        PlayControl.getInstance().registerSurface(holder.getSurface());
        mCmdHandler.sendTvMirrorStart();
    }

    /**
     * Stops the decoder, clears its surface, then tells the TV to stop mirroring, undoing
     * surfaceCreated.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // stop decode
        PlayControl.getInstance().stop();
        PlayControl.getInstance().registerSurface(null);
        mCmdHandler.sendTvMirrorStop();
    }

    /**
     * Runs from the timeout broadcast: shows the error toast and closes the activity.
     */
    @Override
    public void onTVMirrorTimeout() {
        Toast.makeText(getApplicationContext(), R.string.belnenex_exception_title, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onTVMirrorSuccess() {
        cancelProgressDialog();
    }

    @Override
    public void onTVMirrorFailed() {
        cancelProgressDialog();
        finish();
    }

    /**
     * Sends mouse-disabled (0) twice, 100 ms apart, blocking the calling thread meanwhile. When
     * launched with the MAIN action it also waits 30 ms and clears the app's socket and opened
     * file. It then cancels vibration, closes the datagram socket if any and deletes the cached
     * app files before the default finish.
     */
    @Override
    public void finish() {
        isFinished = true;
        mCmdHandler.sendMouseEnabledMsg(0);

        try {
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        mCmdHandler.sendMouseEnabledMsg(0);
        if(getIntent().getAction() != null && getIntent().getAction().equals("android.intent.action.MAIN")){
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mApp.setSocket(null, null, 0);
            mApp.setFileOpened(null);
        }

        if(vibrator != null){
            vibrator.cancel();
        }

        if(mDatagramSocket != null){
            mDatagramSocket.disconnect();
            mDatagramSocket.close();
        }
        clearAppsCache();
        super.finish();
    }

    /**
     * Deletes the two cache files under /sdcard/.esharecache/ if they exist; a missing file is
     * skipped.
     */
    private void clearAppsCache(){
        File data = new File("/sdcard/.esharecache/", "AppsInfoData");
        File ip = new File("/sdcard/.esharecache/", "AppsInfoIp");

        if(data.exists()){
            data.delete();
        }
        if(ip.exists()){
            ip.delete();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    /**
     * Undoes onCreate's registrations, then resets the paint state: mode back to MODE_TOUCH and
     * "touch" set to true, so the next launch starts in touch mode.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(mTimeoutReceiver);
        EventBus.getDefault().unregister(this);
        if(keyBoardSocket!=null){
            keyBoardSocket.stop();
        }
        mSensorManager.unregisterListener(this);
        mHandler.removeMessages(2);
        iv_btn_pen.setBackgroundResource(R.drawable.ic_touch_hisense );
        instance = null;
        removePaintView();
        mToolsView.findViewById(R.id.btn_pen).setSelected(false);
        mToolsView.findViewById(R.id.btn_eraser).setSelected(false);
        mode = MODE_TOUCH;
        SpUtil.putBoolean(getApplicationContext(), "touch", true);
        super.onDestroy();
    }

    /**
     * D-pad keys are sent only on release (touchDown false); a click on the centre sends Enter.
     */
    protected SoftDpad.DpadListener getDefaultDpadListener() {
        return new SoftDpad.DpadListener() {
            @Override
            public void onDpadKey(int keyCode, boolean touchDown) {
                if ((mCmdHandler != null)&&(!touchDown)) {
                    mCmdHandler.sendKeyMsg(keyCode);
                }
            }

            @Override
            public void onDpadClicked() {
                if (mCmdHandler != null){
                    mCmdHandler.sendKeyMsg(KeyEvent.KEYCODE_ENTER);
                }
            }
        };
    }

    /**
     * Any click other than the pen button first cancels an open pen dialog.
     */
    @Override
    public void onClick(final View v) {
        if(isProDevice && v.getId() != R.id.btn_pen && penDialog.isShowing()) {
            penDialog.cancel();
        }

        switch (v.getId()) {
            // Close clears the drawing locally and on the TV, leaves paint mode, stores touch mode
            // and finishes if the instance is still live.
            case R.id.hisense_iv_close:
                Log.d("QRT","RemoteMainAvtivityV2  click close...");
                paintView.clear();
                RemoteMainActivityV2.mCmdHandler.sendClear(true);
                removePaintView();
                SpUtil.putBoolean(getApplicationContext(), "touch", true);

                if(getInstance()!=null){
                    finish();
                }
                break;
            // Pro Home also wipes the drawing and returns to touch mode with the touch icon.
            case R.id.btn_home_pro://按钮home
                mCmdHandler.sendKeyMsg(KeyEvent.KEYCODE_HOME);
                paintView.clear();
                RemoteMainActivityV2.mCmdHandler.sendClear(true);
                removePaintView();
                iv_btn_pen.setBackgroundResource(R.drawable.ic_touch_hisense );
                touch_pen = false;
                break;
            case R.id.btn_home:
                mCmdHandler.sendKeyMsg(KeyEvent.KEYCODE_HOME);
                break;
            case R.id.btn_back_pro://按钮back
            case R.id.btn_back:
                mCmdHandler.sendKeyMsg(KeyEvent.KEYCODE_BACK);
                break;
            // Toggles the pen. Example from touch: touch_pen false and MODE_TOUCH, so addPaintView
            // sets MODE_PAINT and sends DRAW, the pref becomes false and the pen dialog opens. A
            // second click takes the else branch: mode is PAINT, so removePaintView returns to
            // MODE_TOUCH. In MODE_GONE only the icon changes and the toggle stops.
            case R.id.btn_pen://笔按钮
                if (!touch_pen) {
                    iv_btn_pen.setBackgroundResource(R.drawable.mirror_ic_annotation);
                    if(mode == MODE_GONE){
                        break;
                    }
                    if(mode == MODE_ERASER){
                        paintView.setEraser(false);
                        mCmdHandler.sendEraser(false);
                        mToolsView.findViewById(R.id.btn_eraser).setSelected(false);
                    }
                    if(mode == MODE_TOUCH){
                        addPaintView();
                        mToolsView.findViewById(R.id.btn_touch).setSelected(false);
                    }

                    touch_pen = true;//笔按钮 是 处于 按下的状态
                    SpUtil.putBoolean(getApplicationContext(), "touch", false);

                    v.setSelected(true);//设置按钮的状态
                    mode = MODE_PAINT;//设置模式为  canvas模式
                    showPenSet();
                } else {
                    iv_btn_pen.setBackgroundResource(R.drawable.ic_touch_hisense );
                    if(mode == MODE_GONE){
                        break;
                    }
                    if(mode== MODE_TOUCH){
                        addPaintView();
                        v.setSelected(false);
                        mToolsView.findViewById(R.id.btn_pen).setSelected(true);
                        mode = MODE_PAINT;
                    }else{
                        removePaintView();
                        v.setSelected(true);
                        mToolsView.findViewById(R.id.btn_pen).setSelected(false);
                        mToolsView.findViewById(R.id.btn_eraser).setSelected(false);
                        mode = MODE_TOUCH;
                    }

                    touch_pen = false;
                    SpUtil.putBoolean(getApplicationContext(), "touch", true);
                }
                break;

            // Switches between touch and paint; does nothing while the pen is disabled
            // (MODE_GONE).
            case R.id.btn_touch://触摸按钮
                if(mode== MODE_GONE){
                    break;
                }

                if(mode!= MODE_TOUCH){
                    removePaintView();
                    v.setSelected(true);
                    mToolsView.findViewById(R.id.btn_pen).setSelected(false);
                    mToolsView.findViewById(R.id.btn_eraser).setSelected(false);
                    mode = MODE_TOUCH;
                }
                else{
                    addPaintView();
                    v.setSelected(false);
                    mToolsView.findViewById(R.id.btn_pen).setSelected(true);
                    mode = MODE_PAINT;
                }
                break;
            // Outside touch mode this wipes the drawing locally and on the TV and stays in paint
            // mode; message 6 then deselects the eraser and reselects the pen on the next
            // main-loop pass.
            case R.id.btn_eraser://擦除按钮
                if(mode!= MODE_TOUCH){
                    v.setSelected(true);
                    mToolsView.findViewById(R.id.btn_pen).setSelected(false);
                    paintView.clear();
                    mCmdHandler.sendClear(true);
                    mode = MODE_PAINT;
                    mHandler.sendEmptyMessage(MSG_SET_PAINTVIEW_ERASER);
                }
                break;
            case R.id.btn_screen_pro://截屏按钮
                screenCaptureFlow();
                break;
            // The swatch's tag is a color string parsed by Color.parseColor, for example
            // "#FF0000"; parseColor throws on a malformed tag.
            case R.id.bcb_back_color_11:
                setSelected(v.getId(), true);
                setPenColor(Color.parseColor((String) v.getTag()));
                break;
            // The size swatch's tag must hold an integer string, or parseInt throws.
            case R.id.bsb_back_size_02:
                setSelected(v.getId(), false);
                setPenSize(Integer.parseInt((String) v.getTag()));
                break;
            case R.id.btn_min://缩小为球
                rightToolsInAnim(llRight);
                mFloatView.setImageVisible();
                break;
            case R.id.btn_app_pro://应用按钮
                // touch_pen is forced to true so the recursive pen click takes its else branch and
                // returns to touch mode before the file screen opens.
                touch_pen = true;
                onClick(iv_btn_pen);
                paintView.clear();
                RemoteMainActivityV2.mCmdHandler.sendClear(true);
                removePaintView();
                Log.d("ZKW","onclick app");
                startActivity(new Intent(this, ProFileActivity.class));
                break;
            case R.id.btn_get_out:
                rightToolsInAnim(llRight);
                mFloatView.setImageVisible();
                break;
            case R.id.btn_exit_tv:
                finish();
                break;
            // Leaves paint mode and opens the screen activity for request 10, whose saved file is
            // decoded in onActivityResult; the SD root is recorded as the opened file.
            case R.id.btn_screen:
            {
                removePaintView();
                final boolean pro = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("device_feature_windows", false);
                if(!isProDevice && !pro) {
                    startActivityForResult(new Intent(this, EMyLiveProActivity.class), 10);
                }else{
                    startActivityForResult(new Intent(this, EMyLiveProActivity.class), 10);
                }
                overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
                mApp.setFileOpened(new File(SDCARD_PATH));
            }
            break;

            case R.id.btn_file://浏览文件
                paintView.clear();
                RemoteMainActivityV2.mCmdHandler.sendClear(true);
                removePaintView();
                startActivity(new Intent(this, ProFileActivity.class));
                break;

            default:
                break;
        }
    }



    /**
     * Ids of the swatches currently marked selected in the pen dialog; setSelected updates them.
     */
    private int currentColor = R.id.bcb_back_color_11;
    private int currentSize = R.id.bsb_back_size_02;

    /**
     * Sets the content view on every call, so the listeners and selection are attached to fresh
     * views each time. The dialog sits at the left edge, vertically centred, offset by the
     * configured x; adding the Gravity flags equals OR-ing them because their bits do not overlap.
     */
    private void showPenSet() {
        penDialog.setContentView(R.layout.dialog_penset);
        penDialog.findViewById(currentColor).setOnClickListener(this);
        penDialog.findViewById(currentSize).setOnClickListener(this);
        penDialog.findViewById(currentColor).setSelected(true);
        penDialog.findViewById(currentSize).setSelected(true);
        Window w = penDialog.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.LEFT + Gravity.CENTER_VERTICAL;
        lp.x = DisplayUtil.dip2px(this, getResources().getDimension(
                R.dimen.dialog_penset_x));//x position

        if(!Build.PRODUCT.contains("811")){//隐藏虚拟按键
            NavigationBarUtil.hideNavigationBar(w);
            NavigationBarUtil.focusNotAle(w);
            NavigationBarUtil.clearFocusNotAle(w);
        }
        w.setAttributes(lp);
        penDialog.setCanceledOnTouchOutside(true);

        penDialog.show();
    }

    /**
     * Static, so it needs mCmdHandler to have been created by onCreate.
     */
    public static void setPenStyle(int style, int size) {
        mCmdHandler.sendPenStyle(style, size);
    }

    public void setPoints(final List<Float> po) {
        mCmdHandler.sendPoints(po);
    }
    public void sendPaintMessage(MotionEvent event){
        mCmdHandler.sendPaintMessage(event);
    }

    public void setPaint(boolean istouch) {
        mCmdHandler.sendPaint(istouch );
    }

    /**
     * Moves the selection within one group: color when isColor is true, size otherwise. It clears
     * the old id, records the new one and selects it; nothing happens without a dialog.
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

    //set color
    public void setPenColor(int color) {
        if(penDialog != null){
            penDialog.cancel();
        }

        paintView.setPenColor(color);
    }

    public void setPenSize(int size) {
        if(penDialog != null){
            penDialog.cancel();
        }
        if (paintView != null) {
            paintView.setPenSize(size);
        }
    }
    /**
     * Goes through mHandler so it can be called from any thread: true re-enables the pen (message
     * 5), false disables it and hides the layer (message 4).
     */
    public void setPaintVisibility(boolean visibility) {
        if(visibility) {
            mHandler.sendEmptyMessage(MSG_SET_PAINTVIEW_TOUCH);
        }else{
            mHandler.sendEmptyMessage(MSG_REMOVE_PAINTVIEW);
        }
    }

    /**
     * what-codes for mHandler; it also handles 0, 1 and the two capture codes.
     */
    private static final int MSG_START_CAPTURE_SCREEN = 1000;

    private static final int MSG_CLICK_EDITTEXT = 3;
    private static final int MSG_REMOVE_PAINTVIEW = 4;
    private static final int MSG_SET_PAINTVIEW_TOUCH = 5;
    private static final int MSG_SET_PAINTVIEW_ERASER = 6;

    /**
     * Guarded by isPaintView, so repeated calls show, reset and send DRAW only once per switch.
     */
    public void addPaintView() {
        if (isPaintView == false) {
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
     * Mirror of addPaintView: only when the layer is shown does it hide it, select touch, set
     * MODE_TOUCH and send TOUCH.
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
     * Bound to the main looper, so messages from the keyboard socket callback and the capture
     * thread do their view work on the UI thread.
     */
    private Handler mHandler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    if(fullTouchPadView != null && screen != null) {
                        fullTouchPadView.setImageBitmap(screen);
                    }
                    break;
                // Recomputes fps and reposts itself every 1000 ms, so once started the loop runs
                // until its messages are removed.
                case 1:
                    mFps = updateFps();
                    sendMessageDelayed(obtainMessage(1), 1000);
                    break;
                case MSG_CLICK_EDITTEXT:
                    myLog.d("should click...." );
                    pesudoET.setFocusable(true);
                    pesudoET.setFocusableInTouchMode(true);
                    pesudoET.requestFocus();
                    pesudoET.requestFocusFromTouch();
                    // Skips showing the keyboard when the layout listener already sees it open.
                    if(!keyboardShowing){
                        imm.showSoftInput(pesudoET, InputMethodManager.SHOW_IMPLICIT);
                    }
                    break;
                case MSG_REMOVE_PAINTVIEW:
                    // disable the pen button and hide the paint layer
                    mToolsView.findViewById(R.id.btn_pen).setSelected(false);
                    mToolsView.findViewById(R.id.btn_pen).setAlpha(0.5f);
                    mToolsView.findViewById(R.id.btn_pen).setClickable(false);
                    mToolsView.findViewById(R.id.btn_touch).setSelected(true);
                    // MODE_GONE makes the pen and touch click handlers return early until message
                    // 5 restores MODE_TOUCH.
                    mode = MODE_GONE;
                    if(isPaintView){
                        paintView.setVisibility(View.GONE);
                        isPaintView = false;
                    }
                    break;
                case MSG_SET_PAINTVIEW_TOUCH:
                    mode = MODE_TOUCH;
                    mToolsView.findViewById(R.id.btn_pen).setAlpha(1.0f);
                    mToolsView.findViewById(R.id.btn_pen).setClickable(true);
                    break;
                case MSG_SET_PAINTVIEW_ERASER:
                    mToolsView.findViewById(R.id.btn_eraser).setSelected(false);
                    mToolsView.findViewById(R.id.btn_pen).setSelected(true);
                    break;
                case MSG_CAPTURE_SUCCESS:
                    cancelProgressDialog();
                    FileUtils.scanFile(RemoteMainActivityV2.this, new File((String) msg.obj));
                    // Skips the dialog when the activity is finishing or destroyed, since it would
                    // need a live window.
                    if (!isFinishing() && !isDestroyed()) {
                        showCaptureDialog((String) msg.obj);
                    }
                    break;
                case MSG_CAPTURE_FAILED:
                    cancelProgressDialog();
                    String tip;
                    // Picks the language from Constants.langae, not from app_langae like the other
                    // capture strings.
                    if(Constants.langae.equals("zh")||Constants.langae.equals("zh_CN")) {
                         tip="保存截图失败！";
                    }else{
                         tip="Failed to save screenshot!";
                    }
                    Toast.makeText(getApplicationContext(),tip, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_START_CAPTURE_SCREEN:
                    screenCaptureFlow();
                    break;
            }
        }
    };


    private void screenCaptureFlow(){
        captureScreenOnLocal();
    }


    /**
     * From API 33 capture starts at once; otherwise it starts only when requestStoragePermissions
     * returns true, and a request with code 1003 is finished in onRequestPermissionsResult.
     */
    private void captureScreenOnLocal() {
        if (Build.VERSION.SDK_INT >= 33) {
            beginCapture();
        } else {
            if (PermissionUtils.requestStoragePermissions(this, 1003)) {
                beginCapture();
            }
        }
    }
    /**
     * Shows a progress dialog in the current language, then fetches the TV screen image on a new
     * thread from mApp's IP. A null or empty file name reports MSG_CAPTURE_FAILED; otherwise the
     * name travels in msg.obj with MSG_CAPTURE_SUCCESS.
     */
    public void beginCapture(){
        String title;
        String text;
        if(app_langae.equals("zh")){
            title="保存屏幕";
            text="正在保存截图，请稍候…";
        }else if(app_langae.equals("fr")){
            title="Sauvegarder";
            text="Sauvegarde...";
        }else if(app_langae.equals("in")){
            title="Menyimpan";
            text="Penghematan...";
        }else if(app_langae.equals("th")){
            title="บันทึก";
            text="ประหยัด...";
        }else if(app_langae.equals("es")){
            title="Conexión rápida";
            text="Guardando...";
        }else if(app_langae.equals("de")){
            title="Speichern";
            text="Speichern...";
        }else if(app_langae.equals("it")){
            title="Salva";
            text="Salvataggio...";
        }else{
            title="Save";
            text="Saving...";
        }
        showProgressDialog(title,text);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String localFileName = CaptureUtil.getImageFromNet(mApp.getIp());
                if (TextUtils.isEmpty(localFileName)) {
                    mHandler.sendEmptyMessage(RemoteMainActivityV2.MSG_CAPTURE_FAILED);
                } else {
                    Message msg = new Message();
                    msg.what = RemoteMainActivityV2.MSG_CAPTURE_SUCCESS;
                    msg.obj = localFileName;
                    mHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Reuses a visible dialog by changing its texts, so repeated captures never stack dialogs.
     */
    private void showProgressDialog(String title, String text) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setTitle(title);
            mProgressDialog.setMessage(text);
        } else {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle(title);
            mProgressDialog.setMessage(text);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }
    }

    /**
     * Nulls the field after cancelling, so the next showProgressDialog builds a new dialog.
     */
    private void cancelProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    /**
     * Shows the saved image scaled with FIT_CENTER; the button has no action beyond the dialog's
     * default dismiss.
     */
    private void showCaptureDialog(String fileName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String okstring;
        if(app_langae.equals("zh")){
            builder.setTitle("当前截图已保存到相册");
            okstring="确定";
        }else if(app_langae.equals("fr")){
            builder.setTitle("Sauvegardé dans l'album");
            okstring="OK";
        }else if(app_langae.equals("in")){
            builder.setTitle("Disimpan ke album");
            okstring="OK";
        }else if(app_langae.equals("th")){
            builder.setTitle("บันทึกลงในอัลบั้ม");
            okstring="OK";
        }else if(app_langae.equals("es")){
            builder.setTitle("Guardado en el álbum");
            okstring="OK";
        }else if(app_langae.equals("de")){
            builder.setTitle("Im Album gespeichert");
            okstring="OK";
        }else if(app_langae.equals("it")){
            builder.setTitle("Salvato nell'album");
            okstring="OK";
        }else{
            builder.setTitle("Saved to album");
            okstring="OK";
        }
        View view = View.inflate(this,R.layout.dialog_capture,null);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_capture_image);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(CaptureUtil.getSizedBitmap(fileName, this));
        builder.setView(view);
        builder.setNegativeButton(okstring, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }


    /**
     * Capture resumes only for code 1003 when every result is granted; an empty result array
     * leaves isAllGrant true, so capture then starts as well.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);

        boolean isAllGrant = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                isAllGrant = false;
            }
        }
        switch(requestCode){
            case 1003:
                if (isAllGrant) {
                    beginCapture();
                }
                break;
        }
    }


    /**
     * Screen height is read once at construction from the static wm. A click hides the floating
     * ball, shows the panel and centres the view vertically: for a 1920 px screen and a 120 px
     * view, y = 960 - 60 = 900.
     */
    private class MyClickListener implements View.OnClickListener{
        private int height=0;

        public MyClickListener(){
            DisplayMetrics metric = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metric);
            height = metric.heightPixels;//height
        }

        @Override
        public void onClick(View v) {
            mFloatView.setImageInvisible();//invisible the floating ball
            rightToolsOutAnim(llRight);
            windowManagerParams.y=height/2-v.getHeight()/2;
            wm.updateViewLayout(v, windowManagerParams);
        }
    }

    /**
     * Message 1 closes the activity; getMsg must hold an Integer, since the cast and unboxing fail
     * on anything else or on null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event){
        if((Integer)event.getMsg() == 1){
            finish();
        }
    }

    /**
     * Treats a touch on the floating view as a tap when it is short and nearly still, and
     * re-applies the window parameters while it is dragged.
     */
    class MyProTouchListener implements View.OnTouchListener{
        private float mStartY;
        private int height=0;
        private float y;
        private int count=0;
        private long downTime;
        private long upTime;


        public MyProTouchListener(){
            DisplayMetrics metric = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metric);
            height = metric.heightPixels;//height
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // y is the distance from the screen bottom. For example, a raw Y of 1000 on a 1920 px
            // screen gives 920.
            y = Math.abs(height - event.getRawY());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    count=0;
                    downTime = System.currentTimeMillis();
                    mStartY = y;
                    break;
                case MotionEvent.ACTION_UP:
                    upTime = System.currentTimeMillis();
                    wm.updateViewLayout(v, windowManagerParams);

                    // a short tap with little movement opens the tools panel
                    if((y-mStartY)<15 && (upTime-downTime)<200){
                        mFloatView.setImageInvisible();
                        rightToolsOutAnim(llRight);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    count++;
                    // Layout updates start only after more than two move events, so small jitter
                    // at the start of a tap does not reposition the view.
                    if(count>2){
                        wm.updateViewLayout(v, windowManagerParams);
                    }
                    break;
            }
            return true;
        }

    }
}
