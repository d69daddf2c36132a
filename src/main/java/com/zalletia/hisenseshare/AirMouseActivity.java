/*
 * Turns the phone into a pointer for a remote screen. Motion-sensor readings become either a
 * cursor position or tilt values, which are passed to a CommandHanler built from the shared
 * ContextApp; touches on the pad and buttons add press, release and key events. Once a gyroscope
 * reports, its rates are summed into an offset clamped to the receiver's screen, which a startup
 * socket exchange sizes and calibrate() centres; before that, accelerometer readings are smoothed
 * over a ring of ten samples. One sensitivity value, set by a seek bar and kept in the activity's
 * preferences, serves as the tilt threshold, the gyroscope divisor and the send interval. A
 * control socket opens or closes the keyboard screen, and the lifecycle methods register the
 * sensors and switch the mouse on or off through the handler.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletia.hisenseshare.tvremote.CommandHanler;
import com.zalletia.hisenseshare.tvremote.KeyboardActivity;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivity;
import com.belnenex.sensormonitor.ControlSocket;
import com.belnenex.sensormonitor.SensorControlRequest;
import com.belnenex.sensormonitor.UDPPacket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens to both sensors and to touches on every control; onSensorChanged and onTouch share
 * mAction, the offsets and the timestamp, so a touch state set in one is carried by the next
 * sensor send.
 */
public class AirMouseActivity extends Activity implements
        SensorEventListener, View.OnTouchListener {

    /**
     * Last accelerometer reading per axis that triggered a send; -1 marks an unset baseline, so
     * the first event only stores a value.
     */
    private float mLastGX = -1.0f;
    private float mLastGY = -1.0f;
    private float mLastGZ = -1.0f;

    /**
     * Ring index into the sampling arrays; it is advanced before each write, so the first sample
     * lands at index 1 and the oldest is overwritten after ten.
     */
    private int position = 0;
    private float[] samplingX = new float[ELEMENT_COUNT];
    private float[] samplingY = new float[ELEMENT_COUNT];
    private float[] samplingZ = new float[ELEMENT_COUNT];

    /**
     * Shared sensitivity, replaced by the stored value in onCreate. It is the accelerometer change
     * needed to send; times 100, it is also the gyroscope divisor and the minimum milliseconds
     * between gyroscope sends. At 0.06 these are 0.06, 6 and 6.
     */
    private static float DELTA_ACCELEROMETER = 0.12f;
    /**
     * Zero, so any accelerometer update in a later millisecond than the last send passes the
     * interval check; two in the same millisecond do not.
     */
    final static long CycleTime = 0;
    final static int ELEMENT_COUNT = 10;

    private ImageView full_touchPad_mouse;
    private ImageButton mCalibrate;
    private ImageButton mBthome;
    private ImageButton mBtback;
    private ImageButton mBtdrag;
    private ImageButton mBtkeyboard;

    private Vibrator vibrator;
    private SensorManager mSensorManager;

    private Sensor mGropSensor;
    private Sensor mAcceSensor;

    private TextView mfText;
    private SeekBar mfBar;
    /**
     * Becomes true on the first gyroscope event and is reset only by chooseSensor; from then on
     * accelerometer events are ignored and touches use the gyroscope branch.
     */
    boolean mGropRunning = false;
    /**
     * Pointer state attached to each sensor send: MOVE while a finger slides on the pad, otherwise
     * INVALID_POINTER_ID.
     */
    private volatile int mAction = MotionEvent.INVALID_POINTER_ID;

    /**
     * Time of the last send, shared by both sensor branches; -1 lets the first event pass the
     * interval checks.
     */
    private long mlastUpdateTime = -1;
    private ContextApp mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.airmouse);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mApp = (ContextApp) getApplication();

        // Built before any listener is set, since the touch, resume and pause paths call it
        // without a null check.
        mCmdHandler = new CommandHanler(mApp);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        chooseSensor();

        full_touchPad_mouse = (ImageView) findViewById(R.id.full_touchPad_mouse);
        full_touchPad_mouse.setOnTouchListener(this);

        mCalibrate = (ImageButton) findViewById(R.id.calibrate);
        mCalibrate.setOnTouchListener(this);

        mBthome = (ImageButton) findViewById(R.id.home);
        mBthome.setOnTouchListener(this);

        mBtback = (ImageButton) findViewById(R.id.back);
        mBtback.setOnTouchListener(this);

        mBtkeyboard = (ImageButton) findViewById(R.id.keyboard);
        mBtkeyboard.setOnTouchListener(this);
        mfText = (TextView) findViewById(R.id.tiptext);

        // The stored factor (0.06 if none was saved) replaces the static default. The label shows
        // twice the factor and the bar holds it times 100, so 0.06 reads as 0.12 and sets progress
        // 6.
        DELTA_ACCELEROMETER = getMsg();
        mfText.setText(String.format("%s%.2f",getString(R.string.tip_airmouse_factor_msg_fromat),DELTA_ACCELEROMETER*2f));
        mfBar = (SeekBar) findViewById(R.id.seekfactor);
        mfBar.setProgress((int) (DELTA_ACCELEROMETER * 100));
        mfBar.setThumb(null);
        mfBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Progress 25 gives 0.25, shown as 0.50. Each change is saved at once; a progress
                // of 0 is stored as 0, which the gyroscope branch raises to 0.01 before dividing.
                DELTA_ACCELEROMETER = progress * 1.0f / 100;
                mfText.setText(String.format("%s%.2f",getString(R.string.tip_airmouse_factor_msg_fromat),DELTA_ACCELEROMETER*2f));
                saveMsg(DELTA_ACCELEROMETER);
            }
        });
        SeekBar vol_progress = (SeekBar) findViewById(R.id.vol_progresss);
        vol_progress.setThumb(null);
        vol_progress.setProgress(RemoteMainActivity.m_vol);
        vol_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The volume is passed on only when the finger lifts, not on each step of the
                // drag; the bar starts from RemoteMainActivity.m_vol.
                mCmdHandler.setVolume(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });

        // Ask the receiver for its screen size so the pointer can be centred
        new Thread() {
            @Override
            public void run() {
                try {
                    // Runs off the main thread because it blocks on socket I/O. The reply is read
                    // once into 64 bytes and split on CRLF. Width is set only when the first field
                    // matches digits and parses; height and the re-centring follow only if the
                    // second field also parses. Otherwise the 1280x720 defaults stay.
                    Socket socket = mApp.getSocket();
                    if (socket != null) {
                        socket.getOutputStream().write(
                                ("GETFBINFO\r\n" + "1" + "\r\n" + "\r\n")
                                        .getBytes());
                        socket.getOutputStream().flush();

                        byte[] buf = new byte[64];
                        int size = socket.getInputStream().read(buf);
                        if (size > 0) {
                            String[] paramsValues = new String(buf).split("\r\n");

                            try {
                                if (isNumeric(paramsValues[0])) {
                                    gTarget_Screen_Width = Integer.parseInt(paramsValues[0]);
                                    gTarget_Screen_Height = Integer.parseInt(paramsValues[1]);
                                    calibrate();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();

        // Started in onCreate and stopped in finish(), so keyboard requests are heard while this
        // screen is in use.
        initKeyBoardListener();
        super.onCreate(savedInstanceState);
    }

    private ControlSocket keyBoardSocket;
    private Handler mHandler = new Handler();

   void initKeyBoardListener() {
       // Listens on port 12305 and decodes each packet in the listener. Starting or finishing
       // activities is posted to mHandler, which is bound to the thread that built this activity.
       keyBoardSocket = new ControlSocket(12305, "keyBoardListenerSocket");
       keyBoardSocket.setRequestListener(new ControlSocket.RequestListener() {
           @Override
           public void requestRecieved(UDPPacket packet) {
               SensorControlRequest request = new SensorControlRequest(packet);
               final int controlType = request.getControlType();
               mHandler.post(new Runnable() {
                   @Override
                   public void run() {
                       // Control type 1536 opens the keyboard screen. Any other type finishes the
                       // open keyboard instance, if there is one, and clears the static reference
                       // so a later close does nothing.
                       if (controlType == 1536) {
                           showActivity(KeyboardActivity.class);
                       } else {
                           if (KeyboardActivity.sInstance != null){
                               KeyboardActivity.sInstance.finish();
                               KeyboardActivity.sInstance = null;
                           }
                       }

                   }
               });

           }
       });
       keyBoardSocket.start();
   }
    protected void showActivity(Class<?> mClass) {
        // CLEAR_TOP removes any activities above an existing instance of the target in the task
        // instead of stacking a new one over them.
        Intent i = new Intent(this, mClass);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        return;
    }

    /**
     * The pattern accepts zero or more digits, so an empty string also returns true, while a sign
     * or a space returns false.
     */
    public boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (isNum.matches()) {
            return true;
        } else {
            return false;
        }
    }

    private void saveMsg(float factor) {
        // getPreferences keeps the value in a file private to this activity class; commit writes
        // synchronously on the calling thread, here the seek bar callback.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        sp.edit().putFloat("DELTA_ACCELEROMETER", factor).commit();
    }

    private float getMsg() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        // Falls back to 0.06 when nothing has been saved.
        return sp.getFloat("DELTA_ACCELEROMETER", 0.06f);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 20 returns a chosen device. The old socket is closed and cleared before
        // connecting on a thread of its own, with a 3000 ms connect timeout and a 6500 ms read
        // timeout. A failed connect leaves the app without a socket. Cancelling closes this screen.
        if (requestCode == 20 && resultCode == RESULT_OK) {
            // Uses Constants.SOCKET_PORT when the result carries no port extra.
            int port = data.getIntExtra("devicePort", Constants.SOCKET_PORT);
            String ip = data.getStringExtra("deviceIp");

            Socket socket = mApp.getSocket();
            if (socket != null) {

                try {
                    socket.getOutputStream().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    socket.getInputStream().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mApp.setSocket(null);
            if (!TextUtils.isEmpty(ip)) {
                new Thread() {
                    @Override
                    public void run() {
                        Socket newsocket;

                        try {
                            newsocket = new Socket();
                            newsocket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), 3000);
                            newsocket.setSoTimeout(6500);
                            // The socket is stored in the app before the handler is rebuilt from
                            // mApp; the switch message is reached only if connect succeeds.
                            mApp.setSocket(newsocket, ip, port);

                            mCmdHandler = new CommandHanler(mApp);
                            mCmdHandler.sendSwitchMsg(0);
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        } catch (SocketTimeoutException e) {
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

            }

        } else if (requestCode == 20 && resultCode == RESULT_CANCELED) {
            finish();
        }
        // The base call runs for every request code, after the handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void chooseSensor() {
        // Either lookup can be null on a device without that sensor; onResume registers only the
        // sensors it finds.
        mGropSensor = mSensorManager
                .getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mAcceSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mGropRunning = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        int action = ev.getAction();
        switch (v.getId()) {
            // In gyroscope mode, DOWN and UP are sent at once with the current offset and then
            // reset mAction, so the following sensor sends carry no press; any other action sets
            // MOVE for those sends. Returning true keeps the pad receiving the rest of the
            // gesture.
            case R.id.full_touchPad_mouse: {

                if (mGropRunning) {
                    mAction = ev.getAction();

                    if (ev.getAction() == MotionEvent.ACTION_UP) {
                        mCmdHandler.sendGyroscopeData(mCurOffsetX, mCurOffsetY,
                                MotionEvent.ACTION_UP);
                        mAction = MotionEvent.INVALID_POINTER_ID;
                        vibrator.vibrate(100);
                    } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                        mCmdHandler.sendGyroscopeData(mCurOffsetX, mCurOffsetY,
                                MotionEvent.ACTION_DOWN);
                        mAction = MotionEvent.INVALID_POINTER_ID;
                    } else {
                        mAction = MotionEvent.ACTION_MOVE;
                    }
                } else {

                    // Without a gyroscope, the press and release carry the trimmed mean of the
                    // last ten accelerometer samples instead of a screen position.
                    if (ev.getAction() == MotionEvent.ACTION_UP) {
                        mCmdHandler.SocketCmdSensorData(
                                getMedian1(samplingX),
                                getMedian1(samplingY),
                                MotionEvent.ACTION_UP);// mouse_state=up;
                        mAction = MotionEvent.INVALID_POINTER_ID;
                        vibrator.vibrate(100);
                    } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                        mCmdHandler.SocketCmdSensorData(
                                getMedian1(samplingX),
                                getMedian1(samplingY),
                                MotionEvent.ACTION_DOWN);
                    } else {
                        mAction = MotionEvent.ACTION_MOVE;
                    }
                    mAction = action;
                }

            }
            return true;
            case R.id.calibrate: {
                // Re-centres the pointer on release and vibrates for 100 ms as feedback.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    calibrate();
                    vibrator.vibrate(100);
                }
            }
            break;
            case R.id.back: {
                // send back
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    mCmdHandler.sendKeyMsg(KeyEvent.KEYCODE_BACK);
                    vibrator.vibrate(100);
                }
                break;
            }
            case R.id.home: {
                // send home
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    mCmdHandler.sendKeyMsg(KeyEvent.KEYCODE_HOME);
                    vibrator.vibrate(100);
                }
                break;
            }
            case R.id.keyboard: {
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    // Opened directly, without the CLEAR_TOP flag used on the path triggered by
                    // the control socket.
                    Intent intent = new Intent(this, KeyboardActivity.class);
                    this.startActivity(intent);
                }
            }
            break;

            default: {

            }
        }
        // Every control except the pad returns false, leaving the event to the view's own
        // handling.
        return false;
    }

    /**
     * Replaced from a worker thread after a reconnect in onActivityResult.
     */
    CommandHanler mCmdHandler = null;
    /**
     * Receiver screen size; it keeps the 1280x720 defaults until the startup reply parses, and the
     * offsets are clamped to it.
     */
    private float gTarget_Screen_Width = 1280.0f;
    private float gTarget_Screen_Height = 720.0f;
    /**
     * Last scaled gyroscope reading; the offsets move only when a new reading differs from it.
     */
    private float gyroX = 0.0f;
    private float gyroY = 0.0f;
    /**
     * Pointer position in receiver pixels, from 0 to the screen size on each axis.
     */
    private float mCurOffsetX = 0;
    private float mCurOffsetY = 0;

    private float getMedian(float[] input) {//取中位数
        float[] sorted = input.clone();
        Arrays.sort(sorted);
        return sorted[sorted.length / 2];
    }

    private float getMedia2(float[] input) {
        return 0;
    }

    // Mean of the samples without the two smallest and two largest
    private float getMedian1(float[] input) {
        // Needs more than four samples. With ten, sorted[2..7] are summed and divided by 6, so
        // readings 0 to 9 give 27 / 6 = 4.5. The input is cloned so the ring order is kept.
        float[] sorted = input.clone();
        Arrays.sort(sorted);
        float total = 0;
        for (int i = 2; i < input.length - 2; i++) {
            total = total + sorted[i];
        }
        return total / (input.length - 4);
    }

    private void calibrate() {
        // With the default 1280x720 size, the pointer lands at (640, 360).
        mCurOffsetX = (gTarget_Screen_Width / 2);
        mCurOffsetY = (gTarget_Screen_Height / 2);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_GYROSCOPE: {
                // Rates about the z and x axes become the x and y steps: multiplied by 30,
                // truncated toward zero, then negated. So 0.5 rad/s gives -15, and anything under
                // 1/30 rad/s gives 0.
                float tmpCurX = -(int) ((event.values[2]) * (30));
                float tmpCurY = -(int) ((event.values[0]) * (30));
                mGropRunning = true;
                if (tmpCurX != gyroX || tmpCurY != gyroY) {
                    if (DELTA_ACCELEROMETER <= 0) {
                        DELTA_ACCELEROMETER = 0.01f;
                    }
                    gyroX = tmpCurX;
                    gyroY = tmpCurY;
                    // The step is divided by the factor times 100: at 0.06 a step of -15 moves the
                    // pointer by -2.5 pixels. Each axis is then clamped to the screen.
                    this.mCurOffsetX = mCurOffsetX + (gyroX)
                            / (DELTA_ACCELEROMETER * 100);
                    this.mCurOffsetY = mCurOffsetY + (gyroY)
                            / (DELTA_ACCELEROMETER * 100);
                    if (mCurOffsetX > gTarget_Screen_Width) {
                        mCurOffsetX = gTarget_Screen_Width;
                    } else if (mCurOffsetX < 0) {
                        mCurOffsetX = 0;
                    }
                    if (mCurOffsetY > gTarget_Screen_Height) {
                        mCurOffsetY = gTarget_Screen_Height;
                    } else if (mCurOffsetY < 0) {
                        mCurOffsetY = 0;
                    }
                }
                // Sends at most once per factor times 100 ms (6 ms at 0.06), even when the reading
                // is unchanged, so press-state changes still go out.
                if (System.currentTimeMillis() - mlastUpdateTime > DELTA_ACCELEROMETER * 100) {
                    mlastUpdateTime = System.currentTimeMillis();
                    mCmdHandler.sendGyroscopeData(mCurOffsetX, mCurOffsetY,
                            mAction);
                }
            }
            break;
            case Sensor.TYPE_ACCELEROMETER: {
                // Once a gyroscope has reported, accelerometer events are dropped, so only one
                // source drives the pointer.
                if (mGropRunning == true) {
                    return;
                }
                float[] tValue = event.values;
                // Advances the ring index, wrapping from 9 back to 0, before storing the negated
                // reading.
                if (position == ELEMENT_COUNT - 1) {
                    position = 0;
                } else {
                    position = position + 1;
                }
                samplingX[position] = -tValue[0];
                samplingY[position] = -tValue[1];
                samplingZ[position] = -tValue[2];
                float curX = -tValue[0];
                float curY = -tValue[1];

                if (mLastGX == -1 || mLastGY == -1
                        ) {
                    mLastGX = curX;
                    mLastGY = curY;
                    return;
                }
                boolean need_update = false;
                // A send needs either axis to move more than the factor from its last sent value.
                // Only the axis that moved gets a new baseline, so slow drift on the other axis
                // builds up until it crosses the threshold.
                if (Math.abs(curX - mLastGX) > DELTA_ACCELEROMETER) {
                    mLastGX = curX;
                    need_update = true;
                }
                if (Math.abs(curY - mLastGY) > DELTA_ACCELEROMETER) {
                    mLastGY = curY;
                    need_update = true;
                }

                if (need_update) {
                    long now = System.currentTimeMillis();
                    if ((now - mlastUpdateTime) > CycleTime) {
                        mlastUpdateTime = now;
                        if (mCmdHandler != null) {
                            // The values sent are trimmed means over the whole ring rather than
                            // the current reading, which damps single-sample spikes.
                            mCmdHandler.SocketCmdSensorData(
                                    getMedian1(samplingX),
                                    getMedian1(samplingY), mAction);
                        }
                    }
                }
            }
            break;
            default:
                break;
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onResume() {
        // Both sensors report to this listener at the fastest rate; onSensorChanged tells them
        // apart by type.
        if (mAcceSensor != null) {
            mSensorManager.registerListener(this, mAcceSensor,
                    SensorManager.SENSOR_DELAY_FASTEST);
        }
        if (mGropSensor != null) {
            mSensorManager.registerListener(this, mGropSensor,
                    SensorManager.SENSOR_DELAY_FASTEST);
        }
        // Sent on every resume, including the first one after onCreate.
        mCmdHandler.sendSwitchMsg(0);


        super.onResume();

    }

    @Override
    protected void onPause() {
        // Unregisters this listener from every sensor before the handler is told the mouse is off.
        mSensorManager.unregisterListener(this);
        mCmdHandler.sendMouseEnabledMsg(0);
        super.onPause();
    }

    @Override
    public void finish() {
        // The disable message goes out twice, 100 ms apart, around stopping the keyboard socket;
        // the sleeps block the calling thread.
        mCmdHandler.sendMouseEnabledMsg(0);
        if (keyBoardSocket!=null){
            keyBoardSocket.stop();
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mCmdHandler.sendMouseEnabledMsg(0);

        // Only when launched with ACTION_MAIN does it wait another 500 ms and then clear the app's
        // socket and opened file; otherwise the connection is left in place when this screen
        // closes.
        if (getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mApp.setSocket(null, null, 0);
            mApp.setFileOpened(null);
        }
        super.finish();
    }

    /**
     * Closes the screen through finish() and its cleanup.
     */
    public void onClickClose(View view) {
        finish();
    }
}
