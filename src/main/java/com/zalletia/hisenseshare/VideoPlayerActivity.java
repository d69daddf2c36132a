/*
 * Remote-control screen for a video playing on another device, reached over a socket shared
 * through ContextApp. A worker thread, started in onResume and stopped in onPause or onStop, asks
 * for playing info every 500 ms. It parses the integers in each reply into duration, position,
 * volume and play state, then posts messages to a main-thread Handler that updates the seek bar,
 * time labels and play/pause buttons. Button presses, seek-bar drags and hardware volume keys
 * become text commands handed to MsgPassService. A Wi-Fi lock and an EventBus registration are
 * taken in onCreate and released in onDestroy.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletia.escreen.util.myLog;
import com.zalletia.utils.MessageEvent;
import com.belnenex.util.MsgPassService;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoPlayerActivity extends Activity implements View.OnClickListener {

    /**
     * Static, so a single instance would be shared by every instance of this activity.
     */
    private static MediaMetadataRetriever media;
    private int mDuration;
    private int currentPos;
    private int volumnCurrent;
    private int volumnMax;
    private int middle;
    private String filepath;
    private boolean isPlaying;
    private TextView ctime, totaltime, videotitle, mtitle, playinbackground;
    private SeekBar mediaControllerProgress;
    private WifiManager.WifiLock mWakeLock;
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    private TextView tv_devices_tip;
    private ImageView iv_sl_sp;
    private Vibrator vibrator;
    /**
     * Volatile because it is written on the main thread; it is set after each previous/next
     * switch.
     */
    protected volatile boolean needUpdate;
    private ImageButton playBtn, pauseBtn, lastBtn, nextBtn, volUpBtn, volDownBtn, backButton;
    private LinearLayout llBack;
    private ContextApp mApp;
    /**
     * Also compared with msg.what in the Handler; 0 carries a position update, and 1 is sent when
     * a new file is opened.
     */
    private static final int UPDATE_PLAY_STATE = 2;
    private List<File> playlist = null;
    private int currentCursor;
    private boolean needCloseSocket;
    /**
     * Set on each previous/next click, so finish codes -1 and -3 from the remote are ignored for 3
     * seconds after a track switch.
     */
    private long mEnterTime;
    private boolean isOnline_video = false;
    /**
     * Debounce window in milliseconds for the previous and next buttons, which each keep their own
     * last-click time.
     */
    public static final int MIN_CLICK_DELAY_TIME = 1000;
    private long lastClickTime = 0, lastClickTimes = 0;

    /**
     * Bound to the main looper so the worker thread can hand UI updates to it through
     * sendEmptyMessage.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Log.d("LXP", "currentPos:" + currentPos);
                // Positive positions move the seek bar; the negative codes -1 and -3 close the
                // screen, but only once more than 3000 ms have passed since mEnterTime.
                if (currentPos > 0) {
                    mediaControllerProgress.setProgress(currentPos);
                    ctime.setText(stringForTime(currentPos));
                } else if (currentPos == -4) {

                } else if (currentPos == -1) {
                    if (SystemClock.uptimeMillis() - mEnterTime > 3000) {
                        finish();
                    }
                } else if (currentPos == -3) {
                    if (SystemClock.uptimeMillis() - mEnterTime > 3000) {
                        finish();
                    }
                }
            } else if (msg.what == 1) {

            } else {
                if (msg.what == UPDATE_PLAY_STATE) {
                    // Applies the remote duration as the seek bar maximum only when it is positive
                    // and differs from middle, so a duration of 0 after openFile leaves the bar
                    // alone.
                    if (!(middle == mDuration) && mDuration > 0) {
                        mediaControllerProgress.setMax(mDuration);
                        totaltime.setText(stringForTime(mDuration));
                    }
                }
            }

            // Checked separately from the branch above so that one UPDATE_PLAY_STATE message
            // updates both the duration and the play/pause button pair.
            if (msg.what == UPDATE_PLAY_STATE) {
                Log.e("", "isPlaying::" + isPlaying);
                if (isPlaying) {
                    playBtn.setVisibility(View.GONE);
                    pauseBtn.setVisibility(View.VISIBLE);
                } else {
                    playBtn.setVisibility(View.VISIBLE);
                    pauseBtn.setVisibility(View.GONE);
                }
            }
        }

    };

    /**
     * Formats milliseconds as mm:ss, or hh:mm:ss when there is at least one hour; for example
     * 3725000 gives 3725 seconds, which is 1 h, 2 min, 5 s, or "01:02:05", and 65000 gives
     * "01:05".
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // mFormatter appends to mFormatBuilder, so the builder must be emptied or each result
        // would contain every earlier one.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Keeps Wi-Fi active while the screen is open so polling and commands keep reaching the
        // remote device; released in onDestroy.
        mWakeLock = wm.createWifiLock("remote player video");
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        mWakeLock.acquire();
        setContentView(R.layout.remoteplayer_video);
        // 注册事件
        EventBus.getDefault().register(this);
        mApp = (ContextApp) getApplication();
        File fileOpened = mApp.getFileOpened();
        needCloseSocket = getIntent().getBooleanExtra("needCloseSocket", false);

        videotitle = (TextView) findViewById(R.id.videotitle);
        if (fileOpened != null) videotitle.setText(fileOpened.getName());
        initView();
        // Copies the shared media list; indexOf gives -1 when the opened file is not in it, so
        // "next" then starts at 0 and "previous" wraps to the last item.
        playlist = new ArrayList<File>();
        if (playlist != null){
            playlist.addAll(HisenseClientActivity.fileMedia);
            currentCursor = playlist.indexOf(fileOpened);
        }

        isOnline_video = getIntent().getBooleanExtra("online_video", false);
        // Online videos have no local list, so playlist is set to null, and medianext and
        // medialaet then return false without sending anything.
        if (isOnline_video) {
            String title = getIntent().getStringExtra("Title");
            videotitle.setText(title);
            playlist = null;
        }
        filepath = getIntent().getStringExtra("filepath");

        initdata();
    }

    private void initdata() {
        tv_devices_tip.setText(this.getString(R.string.being) + mApp.getDeviceName() + this.getString(R.string.playing_video));
    }

    private void initView() {
        pauseBtn = (ImageButton) findViewById(R.id.ibutn_pause);
        pauseBtn.setOnClickListener(this);

        playBtn = (ImageButton) findViewById(R.id.ibutn_play);
        playBtn.setOnClickListener(this);

        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        lastBtn = (ImageButton) findViewById(R.id.ibutn_lastitem);
        lastBtn.setOnClickListener(this);
        nextBtn = (ImageButton) findViewById(R.id.ibutn_nextitem);
        nextBtn.setOnClickListener(this);
        volUpBtn = (ImageButton) findViewById(R.id.ibutn_volup);
        volUpBtn.setOnClickListener(this);
        volDownBtn = (ImageButton) findViewById(R.id.ibutn_voldown);
        volDownBtn.setOnClickListener(this);

        backButton = (ImageButton) findViewById(R.id.video_back);
        backButton.setOnClickListener(this);

        llBack = (LinearLayout) findViewById(R.id.ll_videoback);
        llBack.setOnClickListener(this);

        tv_devices_tip = (TextView) findViewById(R.id.tv_devices_tip);
        
        iv_sl_sp = (ImageView) findViewById(R.id.sl_sp);

        playinbackground = (TextView) findViewById(R.id.playinbackground);
        playinbackground.setOnClickListener(this);

        ctime = (TextView) findViewById(R.id.tv_current);
        totaltime = (TextView) findViewById(R.id.tv_max);
        mediaControllerProgress = (SeekBar) findViewById(R.id.sb_duration);
        mediaControllerProgress.setProgress(0);

        mediaControllerProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb seeks the remote player and resumes it, so the buttons are
                // switched to the playing state without waiting for the next poll.
                seekTo(seekBar.getProgress());
                needUpdateProgress = true;
                mediaControl("play");
                playBtn.setVisibility(View.GONE);
                pauseBtn.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Cleared while the user drags and set again on release.
                needUpdateProgress = false;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });
    }

    void clearSocketBuffer() {
        // One read of the socket: another thread may drop it (disconnect) while this drains.
        Socket socket = mApp.getSocket();
        if (socket != null) {
            try {
                // read until the socket times out or the stream ends, discarding pending data
                while (true) {
                    // The 500 ms timeout stays set on the socket after this method, so later reads
                    // in getPlayingInfoMsg are also limited to 500 ms; a timeout raises an
                    // IOException, which ends the loop.
                    socket.setSoTimeout(500);
                    if (socket.getInputStream().read(new byte[1024]) == -1) {
                        break;
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Every remote command goes through MsgPassService as the "command" extra instead of being
     * written on this thread.
     */
    private void passMsgToServer(String sMsg) {
        Intent intent = new Intent(this, MsgPassService.class);
        intent.putExtra("command", sMsg);
        this.startService(intent);
    }

    private void mediaControl(String cmd) {
        // For example "play" becomes "MediaControl\r\nplay \r\n\r\n"; the trailing blank line ends
        // the message.
        String msg = "MediaControl\r\n" + cmd + " " + "\r\n\r\n";
        passMsgToServer(msg);
    }

    private void seekTo(int pos) {
        // For example seekTo(12000) sends "MediaControl\r\nseekTo 12000\r\n\r\n", with the
        // position in milliseconds taken from the seek bar.
        String msg = "MediaControl\r\n" + "seekTo " + pos + "\r\n\r\n";
        passMsgToServer(msg);
    }

    private void changeVolume(boolean isUp) {
        if (isUp) sendVolKey(KeyEvent.KEYCODE_VOLUME_UP);
        else sendVolKey(KeyEvent.KEYCODE_VOLUME_DOWN);
    }

    public void sendVolKey(int key) {
        // Sends the Android key code as decimal text, for example "KEYEVENT\r\n24\r\n\r\n" for
        // KEYCODE_VOLUME_UP.
        String msg = "KEYEVENT\r\n" + key + "\r\n" + "\r\n";
        passMsgToServer(msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.playinbackground:
                // Records that the user chose background playback before closing the screen.
                bPlayBackGround = true;
                finish();
                break;
            case R.id.ll_videoback:
                finish();
                break;
            case R.id.video_back:
                finish();
                break;
            // Buttons are switched at once, without waiting for the remote to confirm; the next
            // poll with a play flag corrects them.
            case R.id.ibutn_play:
                mediaControl("play");
                playBtn.setVisibility(View.GONE);
                pauseBtn.setVisibility(View.VISIBLE);
                vibrator.vibrate(100);
                break;
            case R.id.ibutn_pause:
                mediaControl("pause");
                playBtn.setVisibility(View.VISIBLE);
                pauseBtn.setVisibility(View.GONE);
                vibrator.vibrate(100);
                break;
            case R.id.ibutn_lastitem:
                long prevClickTime = System.currentTimeMillis();
                // Presses within 1000 ms of the last accepted one are ignored, but mEnterTime is
                // still reset below.
                if ((prevClickTime - lastClickTime) > MIN_CLICK_DELAY_TIME) {
                    lastClickTime = prevClickTime;
                    medialaet();
                    vibrator.vibrate(100);
                }
                mEnterTime = SystemClock.uptimeMillis();
                break;
            case R.id.ibutn_nextitem:
                long nextClickTime = System.currentTimeMillis();
                if ((nextClickTime - lastClickTimes) > MIN_CLICK_DELAY_TIME) {
                    lastClickTimes = nextClickTime;
                    medianext();
                    vibrator.vibrate(100);
                }
                mEnterTime = SystemClock.uptimeMillis();
                break;
            case R.id.ibutn_volup:
                changeVolume(true);
                vibrator.vibrate(100);
                break;
            case R.id.ibutn_voldown:
                changeVolume(false);
                vibrator.vibrate(100);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startUpdateWorker();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopUpdateWorker();
    }

    private boolean medianext() {
        if (playlist == null || playlist.size() <= 0) return false;
        // Wraps past the end; with 3 items, cursor 2 becomes 3 and then 0.
        currentCursor = currentCursor + 1;
        if (currentCursor >= playlist.size()) currentCursor = 0;
        File file = playlist.get(currentCursor);

        // 打开 播放
        openFile(file);
        videotitle.setText(file.getName());
        ctime.setText("00:00");
        totaltime.setText("00:00");
        mediaControllerProgress.setProgress(0);

        needUpdate = true;
        return true;
    }

    private boolean medialaet() {
        if (playlist == null || playlist.size() <= 0) return false;
        currentCursor = currentCursor - 1;
        // Wraps before the start; with 3 items, cursor 0 becomes -1 and then 2.
        if (currentCursor < 0) currentCursor = playlist.size() - 1;
        File file = playlist.get(currentCursor);

        // 打开 播放
        openFile(file);
        videotitle.setText(file.getName());
        ctime.setText("00:00");
        totaltime.setText("00:00");
        mediaControllerProgress.setProgress(0);
        needUpdate = true;
        return true;
    }

    private void openFile(File file) {
        // Zeroing the duration keeps the Handler from applying the old file's length as the seek
        // bar maximum.
        mDuration = 0;
        mHandler.sendEmptyMessage(1);
        // 告诉服务端，打开某个文件播放。
        String filepath = file.getAbsolutePath();
        // The path is URL-encoded and followed by its MIME type; the local filepath here hides the
        // field of the same name.
        passMsgToServer("Openfile\r\nOpen " + URLHelper.encode(filepath) + " " + MimeUtil.getMimeFromPath(filepath) + "\r\n\r\n");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware volume keys are forwarded to the remote and consumed by returning true, so the
        // phone's own volume does not change.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            sendVolKey(KeyEvent.KEYCODE_VOLUME_DOWN);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            sendVolKey(KeyEvent.KEYCODE_VOLUME_UP);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void startUpdateWorker() {
        // Stops any running poller first, so at most one worker reads the socket; a Thread cannot
        // be started twice, so each start creates a new instance.
        stopUpdateWorker();
        mupdateWorker = new updateWorker();
        mupdateWorker.startRun();
    }
    private void stopUpdateWorker() {
        if (mupdateWorker != null) {
            mupdateWorker.stopRun();
            mupdateWorker = null;
        }
    }
    private updateWorker mupdateWorker;
    private class updateWorker extends Thread {

        private volatile boolean Running = false;

        public void startRun() {
            Running = true;
            start();
        }

        public void stopRun() {
            // Clearing the flag before interrupting ends the loop even if the interrupt lands in
            // sleep and its exception is caught.
            this.Running = false;
            interrupt();
        }

        /**
         * Matches signed decimal integers, so negative status codes such as -1 in the reply are
         * kept.
         */
        private String regex = "-?\\d+";
        private List<String> list = new ArrayList<String>();

        @Override
        public void run() {
            // Drains replies still waiting on the socket so the first poll does not parse an old
            // answer.
            clearSocketBuffer();
            Pattern p;
            Matcher m;
            while (Running) {
                try {
                    Thread.sleep(500);
                    String msg = getPlayingInfoMsg();

                    Log.d("LXP", "getPlayingInfoMsg:" + getPlayingInfoMsg());
                    list.clear();
                    myLog.e("msg " + msg);
                    if (msg != null) {
                        p = Pattern.compile(regex);
                        m = p.matcher(msg);
                        // For a reply containing "120000 3500 7 15 1", the list becomes duration
                        // 120000 ms, position 3500 ms, volume 7 of 15, and playing flag 1.
                        while (m.find()) {
                            list.add(m.group(0));
                        }

                        // reply fields: duration, position, volume, max volume, [playing flag]
                        if (list.size() >= 4) {
                            mDuration = Integer.valueOf(list.get(0)).intValue();
                            currentPos = Integer.valueOf(list.get(1)).intValue();
                            volumnCurrent = Integer.valueOf(list.get(2)).intValue();
                            volumnMax = Integer.valueOf(list.get(3)).intValue();

                            // The play flag is optional; without it only the position message is
                            // posted and the buttons keep their state.
                            if (list.size() >= 5) {
                                if (Integer.valueOf(list.get(4)) == 1) {
                                    isPlaying = true;
                                } else isPlaying = false;

                                mHandler.sendEmptyMessage(UPDATE_PLAY_STATE);
                            }
                            mHandler.sendEmptyMessage(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            myLog.e("update thread is exit");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Also stops polling here; the null check makes a second stop after onPause do nothing.
        stopUpdateWorker();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 注销事件
        EventBus.getDefault().unregister(this);
        isFinish = true;
        if (upDateProgressThead != null) {
            upDateProgressThead.interrupt();
        }
        // Pairs with the acquire in onCreate.
        mWakeLock.release();
    }

    /**
     * Writes a getPlayingInfo request on the shared socket and returns what one read of up to 256
     * bytes brings back, which may be only part of a reply; it is called from the worker thread.
     */
    public String getPlayingInfoMsg() {
        if (mApp.getSocket() != null) {
            String msg = "MediaControl\r\n" + "getPlayingInfo" + " " + "\r\n\r\n";
            try {
                mApp.getSocket().getOutputStream().write(msg.getBytes());
                mApp.getSocket().getOutputStream().flush();

                byte[] array = new byte[256];
                int count = mApp.getSocket().getInputStream().read(array);
                // If the stream has ended, read returns -1 and the String constructor throws; the
                // exception is caught below and null is returned.
                return new String(array, 0, count);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    private boolean needUpdateProgress = true;
    private Thread upDateProgressThead;
    private volatile boolean isVersion23 = true;
    private boolean bPlayBackGround = false;
    private volatile boolean isFinish;

    /**
     * Delivered on the main thread; an event whose message equals 1 closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        int key = (int) event.getMsg();
        if (key == 1) {
            finish();
        }
    }
}
