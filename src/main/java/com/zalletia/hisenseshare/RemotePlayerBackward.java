/*
 * Drives playback of a local audio or video file on a networked receiver and mirrors the
 * receiver's playback state on screen. Commands such as open, play, pause, seek, volume and key
 * events go as text messages through MsgPassService. Queries are written and read directly on the
 * socket kept by ContextApp. While the screen is resumed, updateWorker polls the receiver every
 * 500 ms, stores duration, position, volume and play state in fields, and posts message codes to
 * mHandler, which updates the views on the main thread and picks the next track when the receiver
 * reports an end. For audio, RemoteAdapter holds the playlist, currentCursor marks the playing
 * row, and the play mode cycles through single loop, list and random and is saved under sp_number.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.escreen.util.BlurUtilss;
import com.zalletia.escreen.util.MergeImage;
import com.zalletia.escreen.util.SpUtil;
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
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RemotePlayerBackward extends Activity implements OnClickListener,
        OnItemClickListener {

    private ListView listmusic;
    private RemoteAdapter mAdapter;
    private TextView music;
    private ImageView nextBtn, lastBtn;
    private ImageButton nextBtn1, lastBtn1;
    private ImageView pauseBtn, playBtn;
    private ImageButton pauseBtn1, playBtn1, ffwdBtn, rewBtn;
    private SeekBar volumnProgress;
    private SeekBar mediaControllerProgress;
    private SharedPreferences sp;
    private TextView ctime;
    private ContextApp mApp;
    /**
     * Last position reported by the receiver in ms; negative values are status codes handled by
     * mHandler (-1, -2, -3, -4).
     */
    private int currentPos;
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    private int volumnCurrent, volumnMax;
    /**
     * Cleared while the user drags the position bar and set again once the seek has been sent.
     */
    private boolean needUpdateProgress = true;
    private boolean isPlaying;
    private updateWorker mupdateWorker;
    private volatile boolean isFinish;
    private Bitmap bg_play, iv_s1;
    private ImageView iv_bg;
    private File file;
    private Bitmap bitmap;
    private Bitmap coverBitmap;
    private Bitmap blurredCover;
    private RelativeLayout rl_bg;
    private Bitmap btPhoto;
    private Drawable drawable;
    private Bitmap bit;
    private RotateAnimation rotateAnimation;
    private int mDuration;
    private ImageButton musicloop, musicloopone, musicrandom;
    private WifiLock mWakeLock;
    private Thread upDateProgressThead;
    protected volatile boolean needUpdate;
    /**
     * Start of the current run of -1 or -3 positions in epoch ms; -1 means no such run is being
     * timed.
     */
    private long timeout = -1;
    /**
     * 当前播放方式 0为单曲,1为列表
     */
    private int playFunction = 1;// 当前播放模式
    private final static int MUSIC_LOOP_ONE = 0;// 单曲模式
    private final static int MUSIC_LOOP = 1;// 列表模式
    private final static int MUSIC_RANDOM = 2;// 随机模式
    private volatile boolean isVersion23 = true;
    public static final int MIN_CLICK_DELAY_TIME = 1000;// 点击时间间隔
    /**
     * Index into mAdapter.files of the track being played; getView uses it to show the playing
     * marker on that row.
     */
    private int currentCursor;
    private int middle;
    private int number;
    private boolean needCloseSocket;
    private long lastClickTime = 0;
    private long lastClickTimes = 0;

    /**
     * Used when the platform creates the activity; mApp is filled in onCreate.
     */
    public RemotePlayerBackward() {
    }

    /**
     * onCreate overwrites mApp with the application object, so if this instance is started as an
     * activity the passed value only lasts until then.
     */
    public RemotePlayerBackward(ContextApp context) {
        mApp = context;
    }

    /**
     * Has the same value as the duration message code 2, so one message with what == 2 drives both
     * the duration branch and the play-state branch of mHandler.
     */
    private static final int UPDATE_PLAY_STATE = 0x02;

    /**
     * Splits ms into h/m/s and drops the hour field when it is zero, e.g. 3725000 ms gives 3725 s,
     * "01:02:05", and 125000 ms gives "02:05". The shared builder must be emptied first because
     * Formatter appends to it.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%02d:%02d:%02d", hours, minutes, seconds)
                    .toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Runs on the main looper so worker threads can change views by posting codes: 0 for a new
     * position or status, 1 for the volume bar, 2 for the duration and play icons, 10 and 12 for a
     * track change.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == 0) {
                // The mode is re-read on every position message, so a "1" saved by changeState
                // puts single loop back even after a prev or next click switched playFunction to
                // list.
                String spNumber = SpUtil.getString(getApplicationContext(), "sp_number", "0");
                number = Integer.parseInt(spNumber);
                if (number == 1) {
                    playFunction = MUSIC_LOOP_ONE;
                }
                if (currentPos > 0) {
                    mediaControllerProgress.setProgress(currentPos);
                    ctime = (TextView) findViewById(R.id.time_current);
                    ctime.setText(stringForTime(currentPos));

                    // A real position ends any pending disconnect timer. A position of exactly 0
                    // matches no branch and leaves the timer as it is.
                    timeout = -1;
                } else if (currentPos == -2 && mAdapter != null) {
                    // A video has no playlist, so its end changes nothing.
                    if (playFunction == MUSIC_LOOP) {
                        medianext();
                    }
                    // 单曲循环播放
                    else if (playFunction == MUSIC_LOOP_ONE) {
                        File file;
                        file = (File) mAdapter.getItem(currentCursor);
                        openFile(file);
                        music.setText(file.getName());
                        mAdapter.notifyDataSetChanged();
                    }
                    // 随机播放
                    else if (playFunction == MUSIC_RANDOM) {
                        File file;
                        Random random = new Random();
                        // Any row may be drawn, including the one just played; nextInt rejects an
                        // empty list.
                        currentCursor = random.nextInt(mAdapter.files.size());
                        file = (File) mAdapter.getItem(currentCursor);
                        openFile(file);
                        music.setText(file.getName());
                        mAdapter.notifyDataSetChanged();
                    }
                    timeout = -1;
                } else if (currentPos == -4) {
                    // 上一健播放
                    medialaet();
                    timeout = -1;
                } else if (currentPos == -3 || currentPos == -1) {
                    // With polls every 500 ms, the first -1 or -3 starts the timer and the poll
                    // about 20 replies later (10 s) closes the screen. A positive position or a -2
                    // or -4 in between resets the timer.
                    if (timeout == -1) {
                        timeout = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - timeout >= 10000) {
                        if (currentPos == -1) {
                            Toast.makeText(getApplicationContext(), getString(R.string.checkout), Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    }
                }
            } else if (msg.what == 1) {
                volumnProgress.setMax(volumnMax);
                volumnProgress.setProgress(volumnCurrent);
            } else if (msg.what == 2) {
                if (middle != mDuration) {
                    // A zero duration, set by openFile until the receiver reports one, leaves the
                    // old bar maximum and total-time label unchanged.
                    if (mDuration > 0) {
                        mediaControllerProgress.setMax(mDuration);
                        TextView contentTime = (TextView) findViewById(R.id.time);
                        contentTime.setText(stringForTime(mDuration));
                    }
                }
            } else if (msg.what == 10) {
                File filecur = (File) mAdapter.getItem(currentCursor);
                openFile(file);
                file = filecur;
                initimage();
                music.setText(file.getName());
                mAdapter.notifyDataSetChanged();
            } else if (msg.what == 12) {
                // Shuffle on prev or next: picks a random row, makes it the current file, opens it
                // on the receiver and refreshes the cover and title.
                Random random = new Random();
                currentCursor = random.nextInt(mAdapter.files.size());
                file = (File) mAdapter.getItem(currentCursor);
                openFile(file);
                initimage();
                music.setText(file.getName());
                mAdapter.notifyDataSetChanged();
            }
            // 这里是控制设置播放暂停图标
            if (msg.what == UPDATE_PLAY_STATE) {
                Log.e("", "isPlaying::" + isPlaying);
                // Uses isPlaying as last parsed by updateWorker, so this can undo the optimistic
                // icon swap made by onClick.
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
    private int musicPosition = 0;
    private boolean media = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WifiManager wifiMager = (WifiManager) this.getApplicationContext().getSystemService(
                this.WIFI_SERVICE);
        // The Wi-Fi lock keeps the radio on while the remote session lasts; onDestroy releases it.
        mWakeLock = wifiMager.createWifiLock("remote player");
        mWakeLock.acquire();
        setContentView(R.layout.remoteplayer);
        // Registered here and unregistered in onDestroy so onEvent receives MessageEvent on the
        // main thread.
        EventBus.getDefault().register(this);
        mApp = (ContextApp) getApplication();

        //设置这个表示打开的是音乐列表中的,还是打开的单个文件
        file = mApp.getFileOpened();
        // Both extras decide in RemoteAdapter whether the playlist comes from the shared media
        // list or from the file's folder.
        needCloseSocket = getIntent().getBooleanExtra("needCloseSocket", false);
        media = getIntent().getBooleanExtra("hasmedia", false);
        musicPosition = getIntent().getIntExtra("musicPosition", 0);
        // Must run before the file checks below, which hide buttons and fill the list that
        // initView looks up.
        initView();
        initData();
        if (file != null) {
            music = (TextView) this.findViewById(R.id.musictitle);
            music.setText(file.getName());
        } else {
            music = (TextView) this.findViewById(R.id.musictitle);
        }
        if (file != null) {
            // Only audio gets a playlist, so mAdapter stays null for video and for a missing file,
            // and the track-change paths that read mAdapter assume it is set.
            if (MimeUtil.getMimeFromPath(file.getName()).contains("audio")) {
                Log.d("belnenex", "....." + file.getAbsolutePath());
                mAdapter = new RemoteAdapter(this);
                listmusic.setAdapter(mAdapter);
                if (media) {
                    listmusic.setSelection(musicPosition);
                }
                // Falls back to row 0 if the file is not in the list.
                currentCursor = mAdapter.getSelectedIndex(file);
            }
        }
        if (file != null) {
            // Video hides every playlist control; only play, pause, seek and volume remain.
            if (MimeUtil.getMimeFromPath(file.getName()).contains("video")) {
                lastBtn.setVisibility(View.GONE);
                nextBtn.setVisibility(View.GONE);
                musicloop.setVisibility(View.GONE);
                musicloopone.setVisibility(View.GONE);
                musicrandom.setVisibility(View.GONE);
                listmusic.setVisibility(View.GONE);
            }
        }
        // With no opened file there is no playlist either, so there is no track to skip to.
        if (file == null) {
            lastBtn.setVisibility(View.GONE);
            nextBtn.setVisibility(View.GONE);
        }

        if (file != null) {
            initimage();
        }
    }

    private void initData() {
        sp = getSharedPreferences("user", MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so only one poller runs, and only while the screen is in front.
        startUpdateWorker();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopUpdateWorker();
    }

    private ImageView coverView;
    private Drawable blurredDrawable;

    /**
     * Reads the cover of file, shows a blurred copy as the screen background and a processed copy
     * in coverView. file must be non-null.
     */
    public void initimage() {
        coverBitmap = loadingCover(file.getAbsolutePath());
        // BlurUtilss.doBlur is given the cover with the arguments 20 and 50.
        blurredCover = BlurUtilss.doBlur(coverBitmap, 20, 50);
        blurredDrawable = new BitmapDrawable(blurredCover);
        rl_bg.setBackgroundDrawable(blurredDrawable);//背景

        btPhoto = MergeImage.drawCircleView02(coverBitmap);
        coverView.setImageBitmap(btPhoto);
    }

    private void initView() {
        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        findViewById(R.id.ll_menu).setOnClickListener(this);
        pauseBtn = (ImageView) findViewById(R.id.pause);
        pauseBtn.setOnClickListener(this);
        playBtn = (ImageView) findViewById(R.id.play_hx);
        playBtn.setOnClickListener(this);
        coverView = (ImageView) findViewById(R.id.sl);
        rl_bg = (RelativeLayout) findViewById(R.id.rl_bg);
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        //seekbar
        mFormatBuilder = new StringBuilder();
        // One Formatter over mFormatBuilder is reused by stringForTime instead of allocating per
        // call.
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        rewBtn = (ImageButton) findViewById(R.id.rew);
        rewBtn.setOnClickListener(this);
        ffwdBtn = (ImageButton) findViewById(R.id.ffwd);
        ffwdBtn.setOnClickListener(this);
        lastBtn = (ImageView) findViewById(R.id.prev);
        lastBtn.setOnClickListener(this);
        nextBtn = (ImageView) findViewById(R.id.next);
        nextBtn.setOnClickListener(this);
        //音乐列表
        listmusic = (ListView) findViewById(R.id.listmusic);
        musicloopone = (ImageButton) findViewById(R.id.music_loop_one);//单曲图标
        musicloopone.setOnClickListener(this);
        musicloop = (ImageButton) findViewById(R.id.music_loop);//列表循环图标
        musicloop.setOnClickListener(this);
        musicrandom = (ImageButton) findViewById(R.id.music_random);//随机播放图标
        musicrandom.setOnClickListener(this);

        listmusic.setOnItemClickListener(this);
        volumnProgress = (SeekBar) findViewById(R.id.volumn_progress);
        volumnProgress.setProgress(0);
        mediaControllerProgress = (SeekBar) findViewById(R.id.mediacontroller_progress);
        mediaControllerProgress.setProgress(0);
        // Applies whatever volume values are known after 1 s; the worker's first reply comes later
        // (its drain and first sleep take 1 s), so the worker applies that one itself.
        mHandler.sendEmptyMessageDelayed(1, 1000);
        volumnProgress
                .setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The volume is sent only when the drag ends, as the bar's absolute value,
                        // not per step.
                        setVolume(seekBar.getProgress());
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                    }
                });
        mediaControllerProgress
                .setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The new position goes to the receiver when the finger lifts; the next
                        // poll then moves the bar to the reported position.
                        seekTo(seekBar.getProgress());
                        needUpdateProgress = true;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        needUpdateProgress = false;
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                    }
                });
    }

    /**
     * Asks the receiver for serverinfo and takes the number after "version:" from one read of up
     * to 1024 bytes. With no socket, no match or an IOException, it returns 23.
     */
    public int getVersion() {
        int version = 23;
        if (mApp.getSocket() != null) {
            try {
                mApp.getSocket().getOutputStream()
                        .write("serverinfo\r\nserverinfo \r\n\r\n".getBytes());
                mApp.getSocket().getOutputStream().flush();
                byte[] buffer = new byte[1024];
                int length = mApp.getSocket().getInputStream().read(buffer);
                String info = new String(buffer, 0, length);
                Matcher match = Pattern.compile("version:(\\d+)").matcher(info);
                if (match.find()) {
                    version = Integer.valueOf(match.group(1));
                }
            } catch (IOException e) {

            }
        }
        return version;
    }

    /**
     * Hands the command to MsgPassService as the "command" extra and reads no reply, unlike the
     * query methods, which use the socket directly.
     */
    public void passMsgToServer(String msg) {
        Intent intent = new Intent(mApp.getApplicationContext(),
                MsgPassService.class);
        intent.putExtra("command", msg);
        mApp.getApplicationContext().startService(intent);
    }

    public void mediaControl(String cmd) {
        // Frame: a "MediaControl" header line, the command with a trailing space, then a blank
        // line.
        String msg = "MediaControl\r\n" + cmd + " \r\n\r\n";
        passMsgToServer(msg);
    }

    public void seekTo(int ms) {
        // Same frame as mediaControl, but the argument follows after a space and there is no
        // trailing space, e.g. "seekTo 65000".
        String msg = "MediaControl\r\n" + "seekTo" + " " + ms
                + "\r\n\r\n";
        passMsgToServer(msg);
    }

    /**
     * Sends the request and parses the whole reply as one integer, read in a single call of at
     * most 10 bytes. Returns 0 when there is no socket or the reply cannot be parsed. Locked with
     * getPlayingInfoMsg, so the poller cannot take this reply.
     */
    public synchronized int getCurrentPos() {
        if (mApp.getSocket() != null) {
            try {
                mApp.getSocket()
                        .getOutputStream()
                        .write("MediaControl\r\ngetCurrentPos \r\n\r\n"
                                .getBytes());
                mApp.getSocket().getOutputStream().flush();
                byte[] buffer = new byte[10];
                int length = mApp.getSocket().getInputStream().read(buffer);
                String reply = new String(buffer, 0, length);
                return Integer.valueOf(reply);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public void setVolume(int volume) {
        // Sends the absolute volume level, e.g. "setVolume 7", on the receiver's own scale, which
        // volumnMax holds.
        String msg = "MediaControl\r\n" + "setVolume" + " " + volume
                + "\r\n\r\n";
        passMsgToServer(msg);
    }

    // 通过音量上下键来设置音量的变化
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The local value is clamped to 0..volumnMax only for the bar display. The receiver gets
        // the key code and applies its own step. Before the first poll volumnMax is 0, so the bar
        // stays at 0.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumnCurrent--;
            if (volumnCurrent <= 0) {
                volumnCurrent = 0;
            }
            volumnProgress.setProgress(volumnCurrent);
            sendVolKey(keyCode);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumnCurrent++;
            if (volumnCurrent > volumnMax) {
                volumnCurrent = volumnMax;
            }
            volumnProgress.setProgress(volumnCurrent);
            sendVolKey(keyCode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void sendVolKey(int code) {
        // Sends the Android key code itself, e.g. 24 for volume up or 25 for volume down.
        String msg = "KEYEVENT\r\n" + code + "\r\n\r\n";
        passMsgToServer(msg);
    }

    private ImageButton back;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pause:
                // Icons are swapped at once; the next poll with a play flag sets them to the
                // receiver's real state.
                pauseBtn.setVisibility(View.GONE);
                playBtn.setVisibility(View.VISIBLE);
                mediaControl("pause");
                break;
            case R.id.play_hx:
                mediaControl("play");
                playBtn.setVisibility(View.GONE);
                pauseBtn.setVisibility(View.VISIBLE);
                break;
            case R.id.ffwd:
                // Jumps 5000 ms, that is 5 s, from the position the receiver reports, which is read
                // off the main thread.
                new Thread(() -> seekTo(getCurrentPos() + 5000)).start();
                break;
            case R.id.rew:
                // If the position read fails, getCurrentPos returns 0, so rewind sends seekTo
                // -5000 and forward sends seekTo 5000.
                new Thread(() -> seekTo(getCurrentPos() - 5000)).start();
                break;
            case R.id.next:
                // Prev and next keep separate timestamps, so each button is debounced on its own:
                // a second next within 1000 ms is ignored, while prev right after it still works.
                long mCurrentTime = System.currentTimeMillis();
                //判断是否为连续点击
                if (mCurrentTime - lastClickTimes > MIN_CLICK_DELAY_TIME) {
                    //赋值上次点击时间戳
                    lastClickTimes = mCurrentTime;
                    String HXNumber = SpUtil.getString(this, "sp_number", "0");//读取本地的状态
                    number = Integer.parseInt(HXNumber);
                    // In single-loop mode ("1") a manual skip switches to list mode so the cursor
                    // moves; the next position message restores single loop from the stored "1".
                    if (number == 1) {
                        playFunction = MUSIC_LOOP;
                        medianext();
                    } else if (number == MUSIC_RANDOM) {
                        mHandler.sendEmptyMessage(12);
                    } else {
                        medianext();
                    }
                }
                break;
            case R.id.prev:
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                    lastClickTime = currentTime;
                    String spNumber = SpUtil.getString(this, "sp_number", "0");
                    number = Integer.parseInt(spNumber);
                    if (number == 1) {
                        playFunction = MUSIC_LOOP;
                        medialaet();
                    } else if (number == MUSIC_RANDOM) {
                        mHandler.sendEmptyMessage(12);
                    } else {
                        medialaet();
                    }
                }
                break;
            case R.id.music_loop_one://单曲
                changeState();
                break;
            case R.id.music_loop://列表
                changeState();
                break;
            case R.id.music_random://随机
                changeState();
                break;
            case R.id.back:
                // Returns RESULT_OK with an empty intent before closing.
                setResult(RESULT_OK, new Intent());
                finish();
                break;
            default:
                break;
        }
    }

    //切换不同的模式
    public void changeState() {
        // Cycles 0 → 1 → 2 → 0. For example, from list (1) a click gives random (2) and stores
        // "2". Stored codes differ from playFunction: single loop is saved as "1" and list as "0".
        this.playFunction += 1;
        if (this.playFunction > MUSIC_RANDOM) {
            this.playFunction = MUSIC_LOOP_ONE;
        }
        switch (this.playFunction) {
            case MUSIC_LOOP_ONE:
                // Each of the three mode buttons calls this, and the icon shown is always on the
                // list-loop button.
                musicloop.setImageResource(R.drawable.single_cycle);
                SpUtil.putString(this, "sp_number", "1");
                Toast.makeText(getApplicationContext(), getString(R.string.hx_single_cycle), Toast.LENGTH_SHORT).show();
                break;
            case MUSIC_LOOP:
                musicloop.setImageResource(R.drawable.ic_order);
                SpUtil.putString(this, "sp_number", "0");
                Toast.makeText(getApplicationContext(), getString(R.string.hx_loop), Toast.LENGTH_SHORT).show();
                break;
            case MUSIC_RANDOM:
                SpUtil.putString(this, "sp_number", "2");
                musicloop.setImageResource(R.drawable.ic_random);
                Toast.makeText(getApplicationContext(), getString(R.string.hx_shuffle_playback), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Chooses the next cursor by mode and opens that row on the receiver, updating title, cover
     * and list. In list mode, with 5 files cursor 4 wraps to 0 and cursor 2 goes to 3; a cursor
     * outside 0..size-1 stays as it is. Random mode needs a non-empty list.
     */
    public void medianext() {
        File track;
        if (this.playFunction == MUSIC_LOOP_ONE) {
            currentCursor = currentCursor;
        } else if (this.playFunction == MUSIC_RANDOM) {
            Random random = new Random();
            currentCursor = random.nextInt(mAdapter.files.size());
        } else {
            if (currentCursor == mAdapter.files.size() - 1) {
                currentCursor = 0;
            } else if (currentCursor < mAdapter.files.size() - 1 && currentCursor >= 0) {
                currentCursor++;
            }
        }
        // File and cover follow the chosen track so initimage reads the right embedded picture.
        track = (File) mAdapter.getItem(currentCursor);
        openFile(track);
        music.setText(track.getName());
        file = track;
        initimage();
        mAdapter.notifyDataSetChanged();
        // Set after every track change; no reader of it appears in this file.
        needUpdate = true;
    }

    /**
     * Previous-track counterpart of medianext. List mode does not wrap: at cursor 0, or any cursor
     * outside the list, it shows the firstplay text and returns without opening anything.
     */
    public void medialaet() {
        File track;
        if (this.playFunction == MUSIC_LOOP_ONE) {
            currentCursor = currentCursor;
        } else if (this.playFunction == MUSIC_RANDOM) {
            Random random = new Random();
            currentCursor = random.nextInt(mAdapter.files.size());
        } else {
            if (currentCursor <= mAdapter.files.size() - 1 && currentCursor >= 1) {
                currentCursor--;
            } else {
                String string = getString(R.string.firstplay);
                SVProgressHUD.showText(getApplicationContext(), string);
                return;
            }
        }
        // Every mode opens the track its cursor now names, as in medianext.
        track = (File) mAdapter.getItem(currentCursor);
        openFile(track);
        file = track;
        music.setText(track.getName());
        initimage();
        mAdapter.notifyDataSetChanged();
        needUpdate = true;
    }

    /**
     * Returns the raw reply of one read of at most 10 bytes, or "0/0" with no socket or on an
     * error.
     */
    public String getVolume() {
        if (mApp.getSocket() != null) {
            try {
                mApp.getSocket().getOutputStream()
                        .write("MediaControl\r\ngetVolume \r\n\r\n".getBytes());
                mApp.getSocket().getOutputStream().flush();
                byte[] buffer = new byte[10];
                int length = mApp.getSocket().getInputStream().read(buffer);
                return new String(buffer, 0, length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "0/0";
    }

    /**
     * One reply can carry several fields. A "CurrentPosition" or "MediaDuration" value is stored
     * and posted to mHandler as codes 0 or 2, and a "CurrentVolume:a/b" match becomes the return
     * value, e.g. "CurrentVolume:7/15" returns "7/15". The result stays "0/0" with no socket, or
     * is the whole raw reply if no volume is found.
     */
    public String getCurrentVolume() {
        String reply = "0/0";
        if (mApp.getSocket() != null) {
            try {
                mApp.getSocket()
                        .getOutputStream()
                        .write("MediaControl\r\ngetCurrentVolume \r\n\r\n"
                                .getBytes());
                mApp.getSocket().getOutputStream().flush();
                byte[] buffer = new byte[1024];
                int length = mApp.getSocket().getInputStream().read(buffer);
                reply = new String(buffer, 0, length);
                //update current position;
                Matcher pos = Pattern.compile("CurrentPosition:(-?\\d+)")
                        .matcher(reply);
                if (pos.find()) {
                    currentPos = Integer.valueOf(pos.group(1));
                    mHandler.sendEmptyMessage(0);
                }
                Matcher duration = Pattern.compile("MediaDuration:(\\d+)")
                        .matcher(reply);
                if (duration.find()) {
                    mDuration = Integer.valueOf(duration.group(1));
                    mHandler.sendEmptyMessage(2);
                }
                Matcher vol = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)")
                        .matcher(reply);
                if (vol.find()) {
                    String v = vol.group(0);
                    reply = v.replace("CurrentVolume:", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return reply;
    }

    //音乐列表点击方法
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Moves the cursor and marker to the tapped row and opens it. Unlike medianext, it leaves
        // file and the cover image unchanged.
        File track = null;
        currentCursor = position;
        track = (File) mAdapter.getItem(position);
        mAdapter.notifyDataSetChanged();
        openFile(track);
        music.setText(track.getName());
        needUpdate = true;
    }

    public void openFile(final File file) {
        // A zero duration makes the duration branch of mHandler skip updates until the receiver
        // reports the new track's length.
        mDuration = 0;
        mHandler.sendEmptyMessage(1);
        String filename = file.getAbsolutePath();
        // Frame: the "Openfile" header, then "Open", the path passed through URLHelper.encode, and
        // the MIME type from MimeUtil, separated by spaces.
        String openMsg = "Openfile\r\nOpen " +
                URLHelper.encode(filename) + " " +
                MimeUtil.getMimeFromPath(filename) + "\r\n\r\n";
        passMsgToServer(openMsg);
    }

    /**
     * Uses the file's embedded artwork if there is any, otherwise the bundled default music
     * picture. The result is also kept in the bitmap field.
     */
    public Bitmap loadingCover(String path) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(path);
        byte[] picture = media.getEmbeddedPicture();
        if (picture != null) {
            bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        } else {
            Drawable ppic = getApplicationContext()
                    .getResources()
                    .getDrawable(R.drawable.pic_music_default);
            bitmap = getBitmap(ppic);
        }
        return bitmap;
    }

    /**
     * Draws the drawable at its intrinsic size into a new bitmap, using ARGB_8888 when it is not
     * opaque so transparency survives, otherwise the smaller RGB_565. The intrinsic width and
     * height must be positive, because createBitmap rejects sizes of zero or less.
     */
    public Bitmap getBitmap(Drawable drawable) {
        Bitmap bitmap;
        bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Playlist of files shown in listmusic; the activity indexes files directly for track changes.
     */
    class RemoteAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<File> files = new ArrayList<File>();

        public RemoteAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            File fileOpened = mApp.getFileOpened();
            if (fileOpened != null) {
                // When media came in with the intent and the socket is not to be closed, the
                // shared static media list is copied. Otherwise the audio files of the opened
                // file's folder are used, in listFiles order, or just the opened file if the
                // folder lists nothing.
                if (media && !needCloseSocket) {
                    files.addAll(HisenseClientActivity.fileMedia);
                    Log.d("belnenex", "Media file list is -----------> " + files.size());
                } else {
                    if (fileOpened.getParentFile().listFiles() != null && fileOpened.getParentFile().listFiles().length > 0) {
                        // get music list
                        for (File f : fileOpened.getParentFile().listFiles()) {
                            if (MimeUtil.getMimeFromPath(f.getAbsolutePath()).contains("audio")) {
                                files.add(f);
                            }
                        }
                    } else {
                        files.add(fileOpened);
                    }
                }
                Log.d("belnenex", "Media file list is ##-----------> " + files.size());
            }
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Matches by File.equals, i.e. the path; null or no match gives 0.
         */
        public int getSelectedIndex(File file) {
            if (file == null)
                return 0;
            for (int i = 0; i < files.size(); i++) {
                if (file.equals(files.get(i))) {
                    return i;
                }
            }
            return 0;
        }

        class ViewHolder {
            ImageView icon;
            TextView name;
            ImageView playicon;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;
            // When convertView is not null, we can reuse it directly, there is
            // no need
            // to re-inflate it. We only inflate a new View when the
            // convertView supplied
            // by ListView is null.
            if (convertView == null) {
                // New rows are inflated only when ListView has none to recycle. The holder is
                // stored as the tag so recycled rows skip findViewById.
                convertView = mInflater.inflate(R.layout.play_item, null);
                // Creates a ViewHolder and store references to the
                // children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.playicon);
                holder.name = (TextView) convertView.findViewById(R.id.playname);
                convertView.setTag(holder);
                //右侧的说话的小人
                holder.playicon = (ImageView) convertView.findViewById(R.id.playing_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            //这里是显示右侧的小人
            if (currentCursor == position) {
                holder.playicon.setVisibility(View.VISIBLE);
            } else {
                holder.playicon.setVisibility(View.GONE);
            }

            int iconResource = 0;
            String fname = files.get(position).getName().toLowerCase();
            String mime = MimeUtil.getMimeFromPath(fname);

            // Only audio names get an icon; other rows get resource 0, which shows no image.
            if (mime.contains("audio")) {
                iconResource = R.drawable.audio_x_generic;
            }

            // Bind the data efficiently with the holder.
            holder.name.setText(files.get(position).getName());
            holder.icon.setImageResource(iconResource);
            holder.playicon.setId(R.id.playing_icon);
            return convertView;
        }

    }

    /**
     * Cancels the rotation if one exists and drops it, so a second call does nothing.
     */
    public void stopAnimation() {
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            rotateAnimation = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Interrupts upDateProgressThead if it was set. The polling worker is stopped separately
        // in onPause.
        if (upDateProgressThead != null) {
            upDateProgressThead.interrupt();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases exactly the one Wi-Fi lock acquired in onCreate.
        isFinish = true;
        if (upDateProgressThead != null) {
            upDateProgressThead.interrupt();
        }
        EventBus.getDefault().unregister(this);
        mWakeLock.release();
    }

    /**
     * Stops any previous worker first, so at most one polls the shared socket. A Thread cannot be
     * started twice, so each resume creates a new one.
     */
    private void startUpdateWorker() {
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

    /**
     * Polling thread: every 500 ms it asks for the playing info and copies the integers of the
     * reply into the activity's fields, then posts the matching codes to mHandler.
     */
    private class updateWorker extends Thread {
        private volatile boolean Running = false;
        private String regex = "-?\\d+";
        private List<String> list = new ArrayList<String>();

        public void startRun() {
            // Running must be true before start(), or run() would skip the loop.
            Running = true;
            start();
        }

        @Override
        public void run() {
            // Empties the socket once so the first reply read belongs to the first request; this
            // also leaves a 500 ms read timeout on the socket.
            clearSocketBuffer();
            while (Running) {
                try {
                    Thread.sleep(500);
                    String msg = getPlayingInfoMsg();
                    list.clear();
                    if (msg != null) {
                        // Takes every integer of the reply in order. For a reply whose integers
                        // are 245000, 12000, 7, 15, 1: duration 245000 ms, position 12000 ms,
                        // volume 7 of 15, and playing.
                        Matcher match = Pattern.compile(regex).matcher(msg);
                        while (match.find()) {
                            list.add(match.group(0));
                        }
                        if (list.size() >= 4) {
                            mDuration = Integer.valueOf(list.get(0));
                            currentPos = Integer.valueOf(list.get(1));
                            // The volume bar is pushed only for the first reply that sets a
                            // maximum, i.e. while volumnMax is still 0; later changes come from
                            // the user or key presses.
                            boolean firstVolume = volumnMax == 0;
                            volumnCurrent = Integer.valueOf(list.get(2));
                            volumnMax = Integer.valueOf(list.get(3));
                            if (firstVolume) {
                                mHandler.sendEmptyMessage(1);
                            }
                            if (list.size() >= 5) {
                                // A fifth value of 1 means playing; any other value means paused.
                                int play = Integer.valueOf(list.get(4));
                                if (play == 1)
                                    isPlaying = true;
                                else
                                    isPlaying = false;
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

        public void stopRun() {
            Running = false;
            interrupt();
        }
    }

    /**
     * Synchronized on the activity, like getCurrentPos, so a poll and a seek query cannot
     * interleave on the socket. Returns the first read of at most 256 bytes, or null with no
     * socket, on a read timeout or on any other error.
     */
    public synchronized String getPlayingInfoMsg() {
        String reply = null;
        if (mApp.getSocket() != null) {
            try {
                mApp.getSocket()
                        .getOutputStream()
                        .write("MediaControl\r\ngetPlayingInfo \r\n\r\n"
                                .getBytes());
                mApp.getSocket().getOutputStream().flush();
                byte[] buffer = new byte[256];
                int length = mApp.getSocket().getInputStream().read(buffer);
                reply = new String(buffer, 0, length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return reply;
    }

    /**
     * Reads with a 500 ms SO_TIMEOUT until a read times out or the stream ends, so stale replies
     * left on the shared socket are thrown away and the next reply belongs to the next request.
     * The timeout stays set on the socket, so later reads in the poll loop also give up after
     * 500 ms instead of blocking.
     */
    void clearSocketBuffer() {
        // One read of the socket: another thread may drop it (disconnect) while this drains.
        Socket socket = mApp.getSocket();
        if (socket != null) {
            byte[] buffer = new byte[1024];
            try {
                // drain pending data until the read times out or the stream ends
                while (true) {
                    int timeout = 500;
                    socket.setSoTimeout(timeout);
                    // A read timeout throws SocketTimeoutException, an IOException, which ends the
                    // loop through the empty catch; -1 means the peer closed the stream.
                    if (socket.getInputStream().read(buffer) == -1) {
                        break;
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        // The payload must be an Integer, since the cast would throw otherwise; the value 1 closes
        // the screen.
        if ((Integer) event.getMsg() == 1) {
            finish();
        }
    }
}
