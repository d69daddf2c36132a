/*
 * Runs the app's main screen, which handles pairing with a remote device through a QR or NFC
 * screen, keeping that link alive with a heartbeat, mirroring the phone screen, browsing local
 * media and documents to open on the device, and a help tab with feedback upload and language
 * switching. Results come back through onActivityResult; a successful pairing result starts
 * handleHeartbeat, whose loop on the single worker thread polls once a second. That loop feeds
 * castState, castMode and currentSource, which gate the mirror, camera and file-open actions.
 * Worker threads reach the UI by posting integer codes to mHandler on the main looper.
 * setCurrentLayout switches the three bottom tabs, and mCurShowType records the file tab's
 * sub-view so the back button can step up one level. The flags isSendHeartBeat and isNfcConnect
 * decide when the loop stops and when the automatic QR screen may open.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.emylive.EMyLiveProActivity;
import com.zalletia.escreen.CastStateListener;
import com.zalletia.escreen.util.SpUtil;
import com.zalletia.escreen.util.myLog;
import com.zalletia.helper.DeviceConnectionHelper;
import com.zalletia.hisenseshare.tvremote.CommandHanler;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivity;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivityV2;
import com.zalletia.utils.MessageEvent;
import com.zalletia.utils.NdefMessageParser;
import com.zalletia.utils.ParsedNdefRecord;
import com.zalletia.utils.PermissionUtils;
import com.zalletia.utils.SelfDialog;
import com.belnenex.adapter.AudioAdapter;
import com.belnenex.adapter.DocumentFolderAdapter;
import com.belnenex.adapter.DocumentItemAdapter;
import com.belnenex.adapter.ImageAlbumAdapter;
import com.belnenex.adapter.PackageAdapter;
import com.belnenex.adapter.PhotoGridAdapter;
import com.belnenex.adapter.VideoGridAdapter;
import com.belnenex.adapter.helpAdpter;
import com.belnenex.callback.OnItemClickListener;
import com.belnenex.client.bean.AlbumItem;
import com.belnenex.client.bean.AudioItem;
import com.belnenex.client.bean.DocumentFolderItem;
import com.belnenex.client.bean.PackageItem;
import com.belnenex.client.bean.PhotoItem;
import com.belnenex.client.bean.VideoItem;
import com.belnenex.client.engine.AsyncThumbLoader;
import com.belnenex.client.model.MediaManager;
import com.belnenex.client.util.FileUtils;
import com.belnenex.client.util.LogHelper;
import com.belnenex.mirror.AndroidMirrorDisPlayManager;
import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import com.belnenex.tools.HisenseStorageUtils;
import com.belnenex.update.Update;
import com.zalletia.appupdate.ParseXmlService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * View clicks, adapter item clicks, cast start and stop, and the package list all arrive on this
 * one instance through the listener interfaces it implements. So any adapter or listener given
 * "this" calls back into the methods below.
 */
public class HisenseClientActivity extends Activity implements View.OnClickListener, OnItemClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, CastStateListener.Callback, MediaManager.PackageCallback {

    private static final String CHARSET = "utf-8";
    /**
     * Static handle to the most recently created instance, set in onCreate. A new instance started
     * by restartAct replaces it.
     */
    public static HisenseClientActivity mInstance;
    private static final String TAG = "uploadFile";
    private static final int TIME_OUT = 100000000;
    public static final String SUCCESS = "1";
    public static final String FAILURE = "0";
    /**
     * Handler code that pauses any running mirror and then starts it again through the permission
     * dispatcher. It is posted when the overlay-permission screen returns with permission granted
     * (request 2000).
     */
    private static final int START_SCREEN_CAST = 766;
    private static final int INIT_VOLUME = 276;
    /**
     * The dialog window, its layout params and the display are captured by showDialog. Handler
     * codes 5 and 7 resize the dialog through them, so those codes must only be posted after
     * showDialog has run at least once.
     */
    private Window dialogWindow;
    private WindowManager.LayoutParams layoutParams;
    private Display display;
    private WindowManager windowManager;
    /**
     * Set by the background update check in checkUpdate. The help list's update row opens its
     * screen only while this is true.
     */
    public static boolean isUpate;
    /**
     * Result of the last isServerPro test made in handleHeartbeat.
     */
    public static boolean serverPro;
    private Dialog dialog;
    private EditText help_feedback;
    private Button btn_send;
    private String feedBack_content;
    private ImageView iv_close_feedback;
    private Button btn_ok;
    private LinearLayout rl_send_faild;
    private RelativeLayout rl_send_suessed;
    private RelativeLayout rl_send;
    private Button btn_ok_faild;
    private static String SERVER_ADDRESS = "http://feedback.example/services/uploadLogFile.json";
    private MediaManager mediaManager;
    /**
     * Static, so every instance shares it. It is true while an NFC pairing is in flight. That
     * blocks the automatic connect posted as handler code 5000, and it makes onNewIntent ignore
     * further tags until castState is 0 or the QR screen is cancelled for request 10.
     */
    public static boolean isNfcConnect = false;
    private static long lastTime = 0;

    private TextView tv_bottom_menu_screens;
    private TextView tv_finish_screen;
    private ImageView iv_screening;
    private TextView tv_bottom_menu_files;
    private TextView tv_bottom_menu_help;
    private TextView tv_title;
    private TextView tv_title_name;
    private ImageView iv_screens;
    private ImageView iv_files;
    private ImageView iv_help;
    private LinearLayout ll_screens;
    private LinearLayout ll_files;
    private LinearLayout ll_help;
    private LinearLayout menu_bottom;
    private LinearLayout ll_center_screens;
    private RelativeLayout ll_center_files;
    private LinearLayout ll_center_help;
    private RelativeLayout ll_show_screen;
    private WifiManager wifiManager;
    private LinearLayout ll_files_interactive_buttons;
    private AudioManager mAudioManager;
    private String currentVolume;
    private SeekBar progressBar;
    private ImageView vol_icon;
    private TextView tv_volume_num;
    private ImageView wifi_strength;
    private ImageView iv_back;
    private String app_langae;
    private RecyclerView mgridView;
    private RecyclerView lv_help_list;
    private RecyclerView mListView;
    private helpAdpter mHelpAdapter;
    /**
     * Keeps the heartbeat loop running. The loop checks it once per pass, so clearing it ends the
     * loop after the current one-second sleep and reply at the latest.
     */
    public boolean isSendHeartBeat = false;
    private ContextApp mApp;
    private CastStateListener mCastStateListener;
    private CommandHanler mCommandHanler;
    private Toast mToast;
    private AsyncThumbLoader mThumbLoader;
    /**
     * Instance used for remote volume reads and writes. The same class is also opened as the audio
     * player screen in onItemClick.
     */
    private RemotePlayerBackward remotePlayerBackward;
    /**
     * File-tab sub-view states kept in mCurShowType. The back button (iv_button_left) uses them to
     * decide which view to return to.
     */
    private final int SHOW_DIR = 0x01;
    private final int SHOW_IMAGE_ALBUM = 0x02;
    private final int SHOW_IMAGE = 0x03;
    private final int SHOW_AUDIO = 0x04;
    private final int SHOW_VEDIO = 0x05;
    private final int SHOW_DOC = 0x06;
    private final int SHOW_APK = 0x07;
    private final int SHOW_DOC_DIR = 0x08;
    private DeviceConnectionHelper mDeviceConnectionHelper;
    /**
     * Single worker thread. The heartbeat loop occupies it until isSendHeartBeat turns false, so a
     * second handleHeartbeat task queues behind a loop that is still running.
     */
    private ExecutorService mExecutorService;
    /**
     * Request code for the system screen-capture consent screen opened by startScreenMirror.
     */
    private final int REQUEST_MEDIA_PROJECTION = 100;
    private AndroidMirrorDisPlayManager androidMirrorDisplayManager;
    /**
     * Request code for the system document picker opened from btn_main_docs_picker.
     */
    private final int QEQUEST_DOCUMENT_CODE = 1111;
    private PackageAdapter mPackageAdapter;
    private RecyclerView rvPackage;
    private List<PackageItem> packageItems;
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private PowerManager.WakeLock mWakeLock;
    private Timer timer;
    /**
     * Granular media permissions used on Android 13 and later. Each has its own request code
     * below, and the results are handled in onRequestPermissionsResult.
     */
    private static final String[] PERMISSION_SHOWIMAGEALBUM = {
            "android.permission.READ_MEDIA_IMAGES"
    };

    private static final String[] PERMISSION_SHOWVEDIO = {
            "android.permission.READ_MEDIA_VIDEO",
    };

    private static final String[] PERMISSION_SHOWAUDIO = {
            "android.permission.READ_MEDIA_AUDIO",
    };

    /**
     * 0x0111, 0x0112 and 0x0113 are 273, 274 and 275. onRequestPermissionsResult matches them
     * before it falls back to the dispatcher.
     */
    private static final int REQUEST_SHOWIMAGEALBUM = 0x0111;
    private static final int REQUEST_SHOWVEDIO = 0x0112;
    private static final int REQUEST_SHOWAUDIO = 0x0113;
    /**
     * Number of consecutive empty heartbeat replies. The worker thread writes it and sends it with
     * each heartbeat, and a reply containing replyHeartbeat resets it to 0.
     */
    private int count = 0;
    private int mCurrentLayoutId = R.id.layout_key_screens;
    /**
     * Time of the last back press that showed the exit toast, in milliseconds.
     */
    private long KeybackPressTime = 0;
    /**
     * Which file-tab sub-view is showing. It starts as the album list.
     */
    private int mCurShowType = SHOW_IMAGE_ALBUM;

    private Intent nfcIntent;
    private String mNfcData;
    /**
     * Counts the intents accepted by onNewIntent. It is static, so it survives activity restarts
     * within the same process.
     */
    private static int nfcCounts = 0;
    /**
     * Consecutive host connection failures. hostFaild retries while this is below 2, and
     * hostSuccess resets it to 0.
     */
    private int connectCount;
    private int hostCount;
    /**
     * currentSource from the last heartbeat reply that carried it. While it is 1, cast-state icon
     * updates are skipped and the apk folder is not offered.
     */
    private int currentSource;

    private static final int CHANGE_CAST_STATE = 101;
    private Button btnMainDocsPicker;
    /**
     * Cached folder list filled by listFile. showDocumentDirs uses it when it is non-empty and
     * lists the folders again otherwise.
     */
    private List<DocumentFolderItem> documentFolders;

    /**
     * Writes data as the whole contents of sb.txt in the external storage root, replacing any
     * earlier file. It returns false without writing when storage is not mounted, and false on any
     * exception. getBytes uses the platform default charset, which is UTF-8 on Android.
     */
    public static boolean saveUserInfo(Context context, String data) {
        try {
            String status = Environment.getExternalStorageState();
            if (!status.equals(Environment.MEDIA_MOUNTED)) {
                return false;
            }
            File sdDir = Environment.getExternalStorageDirectory();
            File sd = new File(sdDir, "sb.txt");
            FileOutputStream fos = new FileOutputStream(sd);
            fos.write(data.getBytes());
            fos.flush();
            fos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Worker threads update the UI only through this handler on the main looper. Each case is one
     * integer code posted with sendEmptyMessage, and several callers remove a pending code first
     * so it runs only once.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    showDialog();
                    break;
                case 4:
                    // Stores the language read at startup under "config". restartAct and onResume
                    // then switch to the other language, and restartAct rebuilds the activity.
                    SpUtil.putString(getApplicationContext(), "config", app_langae);
                    restartAct();
                    break;
                case 5:
                    rl_send.setVisibility(View.GONE);
                    // Shrinks the dialog for the success view to 25% of the display height and 80%
                    // of its width. On a portrait display 1080 pixels wide and 1920 tall this
                    // gives 480 by 864 pixels.
                    layoutParams.height = (int) (display.getHeight() * 0.25);
                    layoutParams.width = (int) (display.getWidth() * 0.8);
                    dialogWindow.setAttributes(layoutParams);
                    rl_send_suessed.setVisibility(View.VISIBLE);
                    iv_close_feedback.setVisibility(View.GONE);
                    break;
                case 6:
                    // Posted when the feedback text is empty. Nothing is written or uploaded in
                    // that case.
                    Toast.makeText(getApplicationContext(), getString(R.string.feedback_tips_null), Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    // Failure view: same size as the success view, with the send panel, success
                    // panel and close button hidden.
                    rl_send.setVisibility(View.GONE);
                    layoutParams.height = (int) (display.getHeight() * 0.25);
                    layoutParams.width = (int) (display.getWidth() * 0.8);
                    dialogWindow.setAttributes(layoutParams);
                    rl_send_suessed.setVisibility(View.GONE);
                    iv_close_feedback.setVisibility(View.GONE);
                    rl_send_faild.setVisibility(View.VISIBLE);
                    break;
                case START_SCREEN_CAST:
                    // A running mirror is paused first so the new start does not overlap it. If
                    // overlay permission is missing, handling stops here and the mirror stays
                    // paused.
                    if (mCastStateListener.isCastStart()) {
                        pauseScreenMirror();
                        ll_show_screen.setVisibility(View.GONE);
                        menu_bottom.setVisibility(View.VISIBLE);
                    }

                    if (!PermissionUtils.checkDrawOverlays(HisenseClientActivity.this)) {
                        return;
                    }
                    HisenseClientActivityPermissionsDispatcher.startScreenMirrorWithPermissionCheck(HisenseClientActivity.this);
                    break;
                case CHANGE_CAST_STATE:
                    // While currentSource is 1, the cast-state icon is left as it is, whatever
                    // castState says.
                    if (currentSource == 1) {
                        return;
                    }
                    // castState comes from dealWithResult. 0 hides the icon, while 1 and 2 show it
                    // with different backgrounds, and any other value changes nothing. onClick
                    // uses the same two values to choose which request to send.
                    switch (castState) {
                        case 0:
                            iv_cast_state.setVisibility(View.INVISIBLE);
                            break;
                        case 1:
                            iv_cast_state.clearAnimation();
                            iv_cast_state.setBackgroundResource(R.drawable.bg_hisense_cast_normal);
                            iv_cast_state.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            iv_cast_state.setBackgroundResource(R.drawable.bg_hisense_cast_pressed);
                            iv_cast_state.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
                    break;
                case 1005:
                    // Retry path for hostFaild: the whole heartbeat setup runs again, from the
                    // feature check to the host connection.
                    handleHeartbeat();
                    break;
                case 2010:
                    // Posted together with 2008 when the link is treated as lost.
                    Toast.makeText(HisenseClientActivity.this, getString(R.string.disconnect_server), Toast.LENGTH_SHORT).show();
                    break;
                case 2009:
                    Toast.makeText(HisenseClientActivity.this, "大屏通道已切换，请重新连接", Toast.LENGTH_SHORT).show();
                    break;
                case 2008:
                    // Disconnect cleanup, which pauses any mirror, hides the cast-state icon and
                    // returns to the screens tab. The heartbeat loop posts it on a
                    // disconnectClient reply or after ten missed replies.
                    if (mCastStateListener.isCastStart()) {
                        pauseScreenMirror();
                    }
                    iv_cast_state.setVisibility(View.GONE);
                    setCurrentLayout(R.id.layout_key_screens);
                    break;
                case 9000:
                    // Switches the title back to the device name. It is posted after pairing and
                    // on every cast start or stop.
                    tv_title.setVisibility(View.VISIBLE);
                    tv_title_name.setVisibility(View.GONE);
                    tv_title.setText(mApp.getDeviceName());
                    break;
                // Auto-connect runs only when no NFC connection is in progress. onCreate and
                // onNewIntent remove this message when an NFC intent arrives, so it cannot open
                // the QR screen over the NFC flow. When the "belnenex" flag is set, the help tab is
                // shown instead.
                case 5000:
                    if (isNfcConnect == false) {
                        // onActivityResult runs before onResume, and onResume clears this flag. So
                        // after the 200 ms delay this branch shows the help tab only if the flag
                        // has been set again in the meantime.
                        if (!Boolean.valueOf(SpUtil.getBoolean(getApplicationContext(), "belnenex", false))) {
                            Log.d("ClientActivity", "connectTV");
                            connectTV();
                        } else {
                            ll_center_help.setVisibility(View.VISIBLE);
                            ll_center_screens.setVisibility(View.INVISIBLE);
                            tv_title.setVisibility(View.GONE);
                            tv_title_name.setVisibility(View.VISIBLE);
                            tv_title_name.setText(getString(R.string.menu_help));
                            tv_bottom_menu_help.setTextColor(getResources().getColor(R.color.hisense_theme_color));
                            iv_help.setImageResource(R.drawable.help_pressed);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.D("onCreate........");
        // The application object holds the shared connection state (ip, features, sockets, the
        // opened file) that this class reads throughout.
        mApp = (ContextApp) getApplication();
        mCommandHanler = new CommandHanler(mApp);
        mDeviceConnectionHelper = DeviceConnectionHelper.getSingle(mApp, this);
        // The heartbeat loop runs on this one worker thread.
        mExecutorService = Executors.newSingleThreadExecutor();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Published before any view work so that other screens can reach this instance as soon as
        // it exists.
        mInstance = this;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // permitAll lifts every thread-policy check, so disk and network calls made on the main
        // thread are neither reported nor penalised.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // An empty VM policy turns off all VM checks, including the file-Uri exposure check, so
        // file Uris can be passed in intents.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .build());
        setContentView(R.layout.activity_main);
        ActivityHelper.addActivity(this);
        // The views must exist before initData, which writes the title. The cast listener must
        // exist before the setCurrentLayout call below reads isCastStart.
        initViews();
        initData();
        mediaManager = MediaManager.getSingleton();
        mediaManager.setPackageCallback(this);
        mCastStateListener = new CastStateListener();
        mCastStateListener.initListener(this);
        mCastStateListener.registerCallback(this);
        // The web server runs as a service. onResume starts it again, and connectTV stops it.
        startWebServer();
        startCompressPicService();
        checkUpdate();
        setCurrentLayout(R.id.layout_key_screens);

        Constants.activityList.add(this);
        // An NFC launch goes straight to the QR screen with the tag text. Code 5000 is removed so
        // the automatic connect cannot open a second QR screen over it.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            Log.d("ClientActivity", "start NFC.");
            isNfcConnect = true;
            mHandler.removeMessages(5000);

            checkNfcData(getIntent());
        } else {
            Log.d("ClientActivity", "not NFC.");
            // Without NFC, the stored help-tab flag decides between opening the QR screen now and
            // showing the help tab with the screens tab deselected and the screening icon hidden.
            boolean isDo = SpUtil.getBoolean(getApplicationContext(), "belnenex", false);
            Log.d("ClientActivity", "isDo：" + isDo);
            if (!isDo) {
                connectTV();
            } else {
                ll_center_help.setVisibility(View.VISIBLE);
                ll_center_screens.setVisibility(View.INVISIBLE);
                tv_title.setVisibility(View.GONE);
                tv_title_name.setVisibility(View.VISIBLE);
                tv_title_name.setText(getString(R.string.menu_help));
                tv_bottom_menu_help.setTextColor(getResources().getColor(R.color.hisense_theme_color));
                iv_help.setImageResource(R.drawable.help_pressed);

                tv_bottom_menu_screens.setTextColor(getResources().getColor(R.color.hisense_text_color));
                iv_screens.setImageResource(R.drawable.screen_interaction_normal);
                iv_screening.setVisibility(View.GONE);

            }
        }


        // The NFC permission is checked by name. When it is not granted, camera permission is
        // requested as well as NFC.
        if (!hasNfcWritePermission()) {
            PermissionUtils.requestCameraPermissions(this);
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.NFC"}, REQUEST_NFC_PERMISSION);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Two back presses within 2000 ms close the activity. A press at 0 ms shows the exit
        // toast, a press at 1500 ms finishes, and a press at 2500 ms shows the toast again and
        // starts a new window. Other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - KeybackPressTime > 2000) {
                Toast.makeText(getApplicationContext(), getString(R.string.outapp), Toast.LENGTH_LONG).show();
                KeybackPressTime = System.currentTimeMillis();
            } else {
                myLog.e("keyDownTime " + KeybackPressTime);
                LogHelper.D("onKeyDown finish........");
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears the "belnenex" flag on every resume, so the help-tab branch depends on the flag being
     * set again before the next check. The stored "config" value is the language before a switch,
     * so the opposite language is applied, matching the toggle in restartAct.
     */
    @Override
    protected void onResume() {
        SpUtil.putBoolean(getApplicationContext(), "belnenex", false);
        tv_title.setText(mApp.getDeviceName());
        super.onResume();
        // Started on every resume because connectTV stops the web server before it opens the QR
        // screen.
        startWebServer();
        String language = SpUtil.getString(getApplicationContext(), "config", "");
        if (!TextUtils.isEmpty(language)) {
            changeAppLanguage(language.equals("zh") ? "en" : "zh");
        }

        if (!HeartBeatServer.isOnForeground) {
            connectTV();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With no cast active (castState 0), the NFC lock is released and the screens panel
        // restored. A new tag can then start a fresh pairing even if an earlier NFC attempt never
        // finished.
        if (castState == 0) {
            isNfcConnect = false;
            ll_center_screens.setVisibility(View.VISIBLE);
            menu_bottom.setVisibility(View.VISIBLE);
            ll_show_screen.setVisibility(View.GONE);
        }
        // While an NFC pairing is in progress, new intents are ignored. Otherwise the intent is
        // kept and counted, but only an NDEF-discovered intent starts pairing.
        if (!isNfcConnect) {
            nfcIntent = intent;
            nfcCounts++;
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                isNfcConnect = true;
                mHandler.removeMessages(5000);
                checkNfcData(intent);
            }

        }

    }


    /**
     * Request code for the NFC permission request made in onCreate.
     */
    private int REQUEST_NFC_PERMISSION = 111122;

    /**
     * Checks the NFC permission by name for this process or its caller.
     */
    private boolean hasNfcWritePermission() {
        return checkCallingOrSelfPermission("android.permission.NFC") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Takes the first record of the first NDEF message and, if it is a well-known text record,
     * opens the QR screen with its text. Any exception is swallowed, including one from an empty
     * record array or the IllegalArgumentException from parseTextRecord, so a bad tag does
     * nothing.
     */
    public void readNfcTag(Intent intent, int requestCode) {
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {

            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);

            NdefMessage[] msgs = null;
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                    int ndefMsgLength = msgs[i].toByteArray().length;
                }
            }
            if (msgs != null) {
                try {
                    NdefMessage ndefMsg = msgs[0];

                    String textRecord = parseTextRecord(ndefMsg.getRecords()[0]);
                    Log.d("ClientActivity", "textRecord:" + textRecord);


                    if (textRecord != null) {
                        startScanNfc(textRecord, requestCode);
                    }
                } catch (Exception e) {

                }

            }
        }


    }

    /**
     * Returns null unless the record has the well-known TNF and the TEXT type. Otherwise it
     * returns only the text after the language code.
     */
    public static String parseTextRecord(NdefRecord text) {
        if (text.getTnf() != NdefRecord.TNF_WELL_KNOWN) {
            return null;
        }

        if (!Arrays.equals(text.getType(), NdefRecord.RTD_TEXT)) {
            return null;
        }
        try {
            byte[] payload = text.getPayload();
            // status byte: bit 7 selects the encoding, the low 6 bits hold the language code length
            String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
            int languageCodeLength = payload[0] & 0077;
            String languageCode = new String(payload, 1, languageCodeLength, StandardCharsets.US_ASCII);
            // Example: payload bytes 02 'e' 'n' 'H' 'i'. Bit 7 is clear, so the encoding is UTF-8,
            // and the language length is 2. The text starts at offset 3 and has length 5 - 2 - 1 =
            // 2, which gives "Hi".
            return new String(payload,
                    languageCodeLength + 1, payload.length - languageCodeLength - 1,
                    textEncoding);


        } catch (Exception e) {
            // Any failure is rethrown as an IllegalArgumentException with no message, for example
            // an empty payload or a language length larger than the payload.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Uses only the first NDEF message and its first parsed record. The text is kept in mNfcData
     * and passed to startScanNfc. With no NDEF messages or no parsed records nothing happens, and
     * isNfcConnect stays true until onNewIntent sees castState 0 or request 10 comes back
     * cancelled.
     */
    public void checkNfcData(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Parcelable[] ndefMsgs = intent
                .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (ndefMsgs != null) {
            NdefMessage[] msgs = new NdefMessage[ndefMsgs.length];
            for (int i = 0; i < ndefMsgs.length; i++) {
                msgs[i] = (NdefMessage) ndefMsgs[i];
            }

            List<ParsedNdefRecord> records = NdefMessageParser.parse(msgs[0]);
            if (records.size() > 0) {
                String data = records.get(0).getViewText();
                mNfcData = data;
                Log.d("ClientActivity", "NFCdata:" + data);
                startScanNfc(data, 2);
            }
        }
    }


    /**
     * Opens the QR screen with the tag text as nfcData and newIntent set to 1. The outcome returns
     * as request REQUEST_NFC_INTENT (15), where result 201 means the link is up and a cancel is
     * ignored.
     */
    public void startScanNfc(String resultStr, int newIntent) {
        Log.d("ClientActivity", "startScanNfc  nfcData:" + resultStr);

        tv_title_name.setText(mApp.getDeviceName());
        Intent qrIntent = new Intent(this, HisenseQRActivity.class);
        qrIntent.putExtra("newIntent", 1);
        qrIntent.putExtra("nfcData", resultStr);
        startActivityForResult(qrIntent, REQUEST_NFC_INTENT);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("ClientActivity", "HisenseClientActivity ondestory.");

        // Pending messages such as 5000 or 1005 are dropped first, so none of them runs against a
        // destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        mCastStateListener.unregisterCallback(this);
        stopWebServer();
        // The heartbeat loop ends at its next check. shutdown below lets the running task finish
        // instead of interrupting it.
        isSendHeartBeat = false;
        mThumbLoader.clearCache();
        stopScreenMirror();
        // Matches the register call in initData.
        EventBus.getDefault().unregister(this);
        mExecutorService.shutdown();
    }

    private void initData() {
        remotePlayerBackward = new RemotePlayerBackward((ContextApp) getApplication());
        mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Sets the phone's own music stream to 0 at startup. The remote volume is handled
        // separately through remotePlayerBackward.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        mThumbLoader = new AsyncThumbLoader();
        tv_title.setText(mApp.getDeviceName());
        Configuration configuration = getResources().getConfiguration();
        // Language at launch. Handler code 4 stores it under "config" before a restart.
        app_langae = configuration.locale.getLanguage();
        EventBus.getDefault().register(this);
    }


    private void initVolume() {
        int currentVol = getCurrentVol();
        progressBar.setProgress(currentVol);
        // The percentage is floor(vol / 30 * 100), shown as the text before the dot. A level of 15
        // gives 50.0 and shows "50"; a level of 7 gives 23.33, which floors to 23.0 and shows
        // "23". The divisor 30 matches maxVolume.
        tv_volume_num.setText(String.valueOf((Math.floor(currentVol * 1.0 / 30.0 * 100.0))).substring(0, String.valueOf((Math.floor(currentVol * 1.0 / 30.0 * 100.0))).indexOf(".")));
        changeVolumeIcon(currentVol);


    }

    /**
     * Splits the remote reply on '/' and takes the first part as the current level. "12/30" gives
     * 12, a reply without '/' is parsed whole, and a non-numeric first part gives 0.
     */
    private int getCurrentVol() {
        int curVolume;

        currentVolume = remotePlayerBackward.getCurrentVolume();
        String[] volumeStr = currentVolume.split("/");

        try {
            curVolume = Integer.parseInt(volumeStr[0]);
        } catch (NumberFormatException e) {
            curVolume = 0;
            e.printStackTrace();
        }
        return curVolume;
    }

    /**
     * Sends the new level to the remote side first, then updates the percentage text and icon the
     * same way initVolume does.
     */
    private void changeVol(int vol) {
        Log.d("ClientActivity", "changeVol:" + vol);
        remotePlayerBackward.setVolume(vol);
        tv_volume_num.setText(String.valueOf((Math.floor(vol * 1.0 / 30.0 * 100.0))).substring(0, String.valueOf((Math.floor(vol * 1.0 / 30.0 * 100.0))).indexOf(".")));
        changeVolumeIcon(vol);
    }

    /**
     * Remote level saved just before muting through the volume icon.
     */
    private int lastVolume;

    /**
     * Picks one of four icons by thirds of maxVolume (30). A level of 0 means mute and makes the
     * icon unclickable, and 1 to 10, 11 to 20 and 21 to 30 pick icon levels 1 to 3. A value
     * outside 0 to 30 leaves the icon unchanged but still clears mute.
     */
    private void changeVolumeIcon(int vol) {
        mute = false;
        if (vol == 0) {
            vol_icon.setImageResource(R.drawable.volume_no);
            vol_icon.setClickable(false);
            mute = true;
        } else if (vol > 0 && vol <= maxVolume / 3) {
            vol_icon.setImageResource(R.drawable.volumn_up1);
            vol_icon.setClickable(true);
        } else if (vol > maxVolume / 3 && vol <= (maxVolume / 3) * 2) {
            vol_icon.setImageResource(R.drawable.volumn_up2);
            vol_icon.setClickable(true);
        } else if (vol > (maxVolume / 3) * 2 && vol <= maxVolume) {
            vol_icon.setImageResource(R.drawable.volumn_up3);
            vol_icon.setClickable(true);
        }
    }

    /**
     * Static list read by the player screens. onItemClick rebuilds it from the adapter's whole
     * list before it opens a photo, video or audio screen.
     */
    public static List<File> fileMedia = new ArrayList<File>();

    /**
     * Fills documentFolders for showDocumentDirs. An "apk" pseudo-folder is appended when packages exist
     * and currentSource is not 1. The callback reads packageItems, which depends on onPackageList
     * having run after listPackages.
     */
    public void listFile() {
        MediaManager mediaManager = MediaManager.getSingleton();
        mediaManager.listPackages(this);
        mediaManager.setDocumentCallback(new MediaManager.DocumentCallback() {
            @Override
            public void onDocumentList(List<DocumentFolderItem> list) {
                final DocumentFolderItem item = new DocumentFolderItem("apk");
                if (packageItems.size() > 0 && currentSource != 1) {
                    list.add(item);
                }
                documentFolders = list;
            }
        });
        // The document callback is installed before listing starts, so a result cannot arrive
        // before it is in place.
        mediaManager.listDocumentFolders(this);
    }


    private void initViews() {
        // The volume views come first because initVolume and changeVolumeIcon write to them.
        initVolumeViews();
        tv_finish_screen = (TextView) findViewById(R.id.tv_finish_screen);
        tv_finish_screen.setOnClickListener(this);
        iv_back = (ImageView) findViewById(R.id.iv_button_left);
        iv_back.setVisibility(View.GONE);
        iv_back.setOnClickListener(this);
        iv_screening = (ImageView) findViewById(R.id.iv_screening);
        iv_screening.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setOnClickListener(this);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        tv_bottom_menu_screens = (TextView) findViewById(R.id.toolbar_screens_text);
        tv_bottom_menu_files = (TextView) findViewById(R.id.toolbar_file_transfer_text);
        tv_bottom_menu_help = (TextView) findViewById(R.id.toolbar_help_text);
        iv_screens = (ImageView) findViewById(R.id.iv_screens);
        iv_files = (ImageView) findViewById(R.id.iv_files);
        iv_help = (ImageView) findViewById(R.id.iv_help);
        ll_screens = (LinearLayout) findViewById(R.id.layout_key_screens);
        ll_files = (LinearLayout) findViewById(R.id.layout_key_files);
        ll_help = (LinearLayout) findViewById(R.id.layout_key_help);
        menu_bottom = (LinearLayout) findViewById(R.id.layout_bottom_bar);
        ll_center_screens = (LinearLayout) findViewById(R.id.layout_screens);
        ll_show_screen = (RelativeLayout) findViewById(R.id.layout_screen_show);

        ll_center_files = (RelativeLayout) findViewById(R.id.layout_files);
        ll_center_help = (LinearLayout) findViewById(R.id.layout_help);
        ll_files_interactive_buttons = (LinearLayout) findViewById(R.id.files_interactive_buttons);

        lv_help_list = (RecyclerView) findViewById(R.id.rv_help_list);
        lv_help_list.setLayoutManager(new LinearLayoutManager(this));
        iv_cast_state = (ImageView) findViewById(R.id.iv_cast_state);
        iv_cast_state.setOnClickListener(this);

        btnMainDocsPicker = (Button) findViewById(R.id.btn_main_docs_picker);
        btnMainDocsPicker.setOnClickListener(this);
        mHelpAdapter = new helpAdpter(this);
        mHelpAdapter.setOnItemClickListener(this);
        // Help rows by position: 0 opens ConnectMethodActivity and 1 opens CommonProblemActivity.
        // 2, 4 and 7 open MoreHelpActivity with data clean, update (only when isUpate) or about. 3
        // opens the feedback dialog through handler code 3, 5 opens WriteNFCTextActivity, and 6
        // toggles the language.
        mHelpAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.Adapter adapter, int position) {
                switch (position) {
                    case 0:
                        Intent operationHelpIntent = new Intent(HisenseClientActivity.this, ConnectMethodActivity.class);
                        startActivity(operationHelpIntent);
                        break;
                    case 1:
                        Intent intent = new Intent(HisenseClientActivity.this, CommonProblemActivity.class);
                        startActivity(intent);
                        break;
                    case 3:

                        mHandler.sendEmptyMessage(3);
                        break;
                    case 6:
                        // Toggles only between zh and en: zh becomes English, en becomes the China
                        // locale, and any other language is reapplied unchanged. recreate then
                        // rebuilds the activity with the updated resources.
                        String language = getResources().getConfiguration().locale.getLanguage();
                        if (!TextUtils.isEmpty(language)) {
                            Configuration configuration = new Configuration(getResources().getConfiguration());
                            if (language.equals("zh")) {
                                configuration.setLocale(Locale.ENGLISH);
                            } else if (language.equals("en")) {
                                configuration.setLocale(Locale.CHINA);
                            }
                            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
                        }
                        HisenseClientActivity.this.recreate();
                        break;
                    case 2:
                        Intent cleanIntent = new Intent(HisenseClientActivity.this, MoreHelpActivity.class);
                        cleanIntent.putExtra("data", "clean");
                        startActivity(cleanIntent);
                        break;
                    case 4:
                        if (isUpate) {
                            Intent update = new Intent(HisenseClientActivity.this, MoreHelpActivity.class);
                            update.putExtra("data", "update");
                            startActivity(update);
                        }
                        break;
                    case 7:
                        Intent aboutIntent = new Intent(HisenseClientActivity.this, MoreHelpActivity.class);
                        aboutIntent.putExtra("data", "about");
                        startActivity(aboutIntent);
                        break;
                    case 5:
                        Intent nfcWriteIntent = new Intent(HisenseClientActivity.this, WriteNFCTextActivity.class);
                        startActivity(nfcWriteIntent);
                        break;
                    default:
                        break;
                }
            }
        });
        lv_help_list.setAdapter(mHelpAdapter);
        ll_screens.setOnClickListener(this);
        ll_files.setOnClickListener(this);
        ll_help.setOnClickListener(this);
        mListView = (RecyclerView) findViewById(R.id.file_list);
        rvPackage = (RecyclerView) findViewById(R.id.rv_package);
        mListView.setLayoutManager(new LinearLayoutManager(this));
        mgridView = (RecyclerView) findViewById(R.id.gridview);
        // Three columns for photos. showVideos switches to two columns and showImages switches
        // back to three.
        mgridView.setLayoutManager(new GridLayoutManager(this, 3));
        findViewById(R.id.iv_images).setOnClickListener(this);
        findViewById(R.id.iv_music).setOnClickListener(this);
        findViewById(R.id.iv_video).setOnClickListener(this);
        findViewById(R.id.iv_document).setOnClickListener(this);
        findViewById(R.id.iv_mirror_screen).setOnClickListener(this);
        findViewById(R.id.iv_mirro_tv).setOnClickListener(this);
        findViewById(R.id.iv_camera).setOnClickListener(this);
        findViewById(R.id.iv_remote_tv).setOnClickListener(this);
    }

    private void initVolumeViews() {
        progressBar = (SeekBar) findViewById(R.id.progress_bar);
        vol_icon = (ImageView) findViewById(R.id.vol_icon);
        vol_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap mutes: it saves the current remote level in lastVolume, sends 0
                // and zeroes the bar. changeVol(0) then makes the icon unclickable through
                // changeVolumeIcon. A tap while mute is set only clears the flag.
                Log.d("VolumeIcon", "mute:" + mute);
                vol_icon.setClickable(true);
                if (!mute) {
                    vol_icon.setClickable(false);
                    lastVolume = getCurrentVol();
                    changeVol(0);
                    progressBar.setProgress(0);
                    mute = true;
                } else {
                    mute = false;
                }
            }
        });
        tv_volume_num = (TextView) findViewById(R.id.tv_volume_num);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Dragging only updates the icon. The level is sent to the remote side once, when
                // the finger lifts.
                changeVolumeIcon(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("ClientActivity", "onStopTrackingTouch");

                int vol = seekBar.getProgress();
                changeVol(vol);

            }
        });
    }

    private ImageView iv_cast_state;

    /**
     * castState and castMode are overwritten by every reply that dealWithResult handles. castMode
     * starts at 1, so mirroring and item opening are allowed before the first reply, while 0 or 3
     * block them through showDenyCastDialog.
     */
    private int castState;
    private int castMode = 1;

    /**
     * Resets all three tabs and hides every center panel and file sub-view, then shows only the
     * chosen tab. If the screens tab is chosen while a cast is running, the mirror panel is shown
     * instead and the method returns before mCurrentLayoutId is updated. An unknown id leaves
     * everything hidden and is still recorded.
     */
    private void setCurrentLayout(int layoutId) {
        tv_bottom_menu_screens.setTextColor(getResources().getColor(R.color.hisense_text_color));
        tv_bottom_menu_files.setTextColor(getResources().getColor(R.color.hisense_text_color));
        tv_bottom_menu_help.setTextColor(getResources().getColor(R.color.hisense_text_color));
        iv_screens.setImageResource(R.drawable.screen_interaction_normal);
        iv_files.setImageResource(R.drawable.file_transfer_normal);
        iv_help.setImageResource(R.drawable.help_normal);

        ll_center_screens.setVisibility(View.GONE);
        ll_center_files.setVisibility(View.GONE);
        ll_center_help.setVisibility(View.GONE);
        ll_show_screen.setVisibility(View.GONE);
        // The files tab reopens on its top-level buttons, whatever sub-view was open before.
        ll_files_interactive_buttons.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        mgridView.setVisibility(View.GONE);
        rvPackage.setVisibility(View.GONE);
        iv_back.setVisibility(View.GONE);
        switch (layoutId) {
            case R.id.layout_key_screens:
                boolean start = mCastStateListener.isCastStart();
                if (start) {
                    iv_screening.setVisibility(View.VISIBLE);
                    ll_show_screen.setVisibility(View.VISIBLE);
                    menu_bottom.setVisibility(View.VISIBLE);
                    tv_bottom_menu_screens.setTextColor(getResources().getColor(R.color.hisense_theme_color));
                    iv_screens.setImageResource(R.drawable.screen_interaction_pressed);
                    return;
                }
                tv_bottom_menu_screens.setTextColor(getResources().getColor(R.color.hisense_theme_color));
                iv_screens.setImageResource(R.drawable.screen_interaction_pressed);
                ll_center_screens.setVisibility(View.VISIBLE);

                iv_screening.setVisibility(View.VISIBLE);
                break;
            case R.id.layout_key_files:
                tv_bottom_menu_files.setTextColor(getResources().getColor(R.color.hisense_theme_color));
                iv_files.setImageResource(R.drawable.file_transfer_pressed);
                ll_center_files.setVisibility(View.VISIBLE);
                iv_screening.setVisibility(View.GONE);
                break;
            case R.id.layout_key_help:
                tv_bottom_menu_help.setTextColor(getResources().getColor(R.color.hisense_theme_color));
                iv_help.setImageResource(R.drawable.help_pressed);
                ll_center_help.setVisibility(View.VISIBLE);
                iv_screening.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        mCurrentLayoutId = layoutId;
    }


    /**
     * Blocked with the deny dialog when castMode is 3 or 0. Otherwise the live screen starts with
     * request 103, and a result of 10 carries a saved file name that onActivityResult opens in
     * ImageControl.
     */
    public void startMyliveActivity() {
        if (castMode == 3 || castMode == 0) {
            showDenyCastDialog();
        } else {
            Intent it = new Intent(this, EMyLiveProActivity.class);
            startActivityForResult(it, 103);
            overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        }
    }

    private void startRemoteActivity() {
        Intent mIntent = new Intent(this, RemoteMainActivity.class);
        startActivity(mIntent);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * Picks the V2 screen when isTVMirrorV2 finds bit 21 set in the feature serial. Both screens
     * get startMirror true and the last currentSource.
     */
    private void startReceiveTVMirrorActivity() {
        Log.d("ClientActivity", "isTVMirrorV2:" + isTVMirrorV2());
        if (isTVMirrorV2()) {
            Intent mIntent = new Intent(this, RemoteMainActivityV2.class);
            mIntent.putExtra("startMirror", true);
            mIntent.putExtra("currentSource", currentSource);
            startActivity(mIntent);
            overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        } else {
            Intent mIntent = new Intent(this, RemoteMainActivity.class);
            mIntent.putExtra("startMirror", true);
            mIntent.putExtra("currentSource", currentSource);
            startActivity(mIntent);
            overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        }

    }

    private MediaProjectionManager mMediaProjectionManager;

    /**
     * Needs Android 5.0 or later, and older versions do nothing. If the shared display manager
     * still holds a valid projection, a start broadcast resumes capture without asking again.
     * Otherwise the system consent screen opens, and onActivityResult starts the capture service
     * with its result. Any exception here shows the unsupported-phone toast.
     */
    public void startScreenMirror() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ll_center_screens.setVisibility(View.GONE);
            menu_bottom.setVisibility(View.VISIBLE);
            ll_show_screen.setVisibility(View.VISIBLE);
            tv_title.setText(mApp.getDeviceName());

            // The remote volume is read into the bar before the projection step.
            initVolume();
            try {
                mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                androidMirrorDisplayManager = AndroidMirrorDisPlayManager.getInstance();
                if (androidMirrorDisplayManager.ismMediaProjectionValid()) {
                    Intent i = new Intent("com.belnenex.mirror.startmirror");
                    sendBroadcast(i);
                } else {
                    Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
                    startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION);
                }
            } catch (Exception e) {
                showToast(getString(R.string.str_phone_unsupport_mirror));
            }

        }
    }

    /**
     * castMode 3 also notifies the remote side of the refusal. For any castMode other than 3 or 0
     * the message stays null, but each caller in this class checks for 3 or 0 first.
     */
    private void showDenyCastDialog() {
        String message = null;
        if (castMode == 3) {
            mDeviceConnectionHelper.notifyDenyCast();

            message = getString(R.string.tv_cast_refuse);
        }
        if (castMode == 0) {
            message = getString(R.string.tv_message_castmode_deny);
        }
        SelfDialog selfDialog = new SelfDialog(this);
        selfDialog.setMessage(message);
        selfDialog.show();
        selfDialog.setYesOnclickListener("", new SelfDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfDialog.dismiss();
            }
        });

    }

    /**
     * Only broadcasts a stop, so the capture service can pause and keeps running.
     * stopScreenMirror, by contrast, stops the service, and only onDestroy calls it.
     */
    private void pauseScreenMirror() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent stopIntent = new Intent("com.belnenex.mirror.stopmirror");
            sendBroadcast(stopIntent);
        }


    }

    private void stopScreenMirror() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stopService(new Intent(this, AndroidMirrorScreenCaptureService.class));
        }
    }

    /**
     * Builds the feedback dialog and stores its window, layout params and display in fields that
     * handler codes 5 and 7 reuse later. Each call inflates a new view and replaces those fields.
     * The size is 28% of the display height by 80% of the width, which is 537 by 864 pixels on a
     * portrait 1080 by 1920 display.
     */
    public void showDialog() {
        View view = View.inflate(this, R.layout.dialog_feedback, null);
        btn_send = (Button) view.findViewById(R.id.btn_send);
        help_feedback = (EditText) view.findViewById(R.id.help_feedback);
        btn_send.setOnClickListener(this);
        iv_close_feedback = (ImageView) view.findViewById(R.id.iv_close_feedback);
        iv_close_feedback.setOnClickListener(this);
        rl_send = (RelativeLayout) view.findViewById(R.id.rl_send);
        rl_send_suessed = (RelativeLayout) view.findViewById(R.id.rl_send_suessed);
        btn_ok = (Button) view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        rl_send_faild = (LinearLayout) view.findViewById(R.id.rl_send_faild);
        btn_ok_faild = (Button) view.findViewById(R.id.btn_ok_faild);
        btn_ok_faild.setOnClickListener(this);
        dialog = new Dialog(this, R.style.dialogstyle);
        dialog.setContentView(view);
        dialog.show();
        dialogWindow = dialog.getWindow();
        windowManager = this.getWindowManager();

        display = windowManager.getDefaultDisplay();
        layoutParams = dialogWindow.getAttributes();
        layoutParams.height = (int) (display.getHeight() * 0.28);
        layoutParams.width = (int) (display.getWidth() * 0.8);

        dialogWindow.setAttributes(layoutParams);

    }


    /**
     * Request code for the QR screen opened by startScanNfc. connectTV uses 10.
     */
    private int REQUEST_NFC_INTENT = 15;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled NFC QR screen returns early and leaves isNfcConnect true. The cancel for
        // request 10 further down, by contrast, releases it.
        if (requestCode == REQUEST_NFC_INTENT && resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        // Return from the overlay-permission settings. If permission is granted, the mirror starts
        // through handler code START_SCREEN_CAST.
        if (requestCode == 2000) {
            if (Settings.canDrawOverlays((this))) {
                mHandler.sendEmptyMessage(START_SCREEN_CAST);
            }
            return;
        }

        // Only the single Uri in getData is used. With several documents picked it may be null,
        // and openDocsWithPicker ignores a null Uri.
        if (requestCode == QEQUEST_DOCUMENT_CODE && resultCode == Activity.RESULT_OK) {
            Uri selectUri = data.getData();
            Log.d("ClientActivity", "uri:" + selectUri);
            openDocsWithPicker(selectUri);

        }


        // These two branches only adjust the screen. A granted projection also falls through to
        // the REQUEST_MEDIA_PROJECTION branch further down, which starts the capture service.
        if (requestCode == REQUEST_MEDIA_PROJECTION && resultCode == Activity.RESULT_CANCELED) {
            setCurrentLayout(R.id.layout_key_screens);
        } else if (requestCode == REQUEST_MEDIA_PROJECTION && resultCode == Activity.RESULT_OK) {
            ll_center_screens.setVisibility(View.GONE);
            menu_bottom.setVisibility(View.VISIBLE);
            ll_show_screen.setVisibility(View.VISIBLE);
            initVolume();
        }

        if (resultCode == 1 && requestCode == 11) {
            return;
        }

        if (resultCode == Activity.RESULT_CANCELED && requestCode == 10) {


            isNfcConnect = false;
            // The QR screen closed without pairing. The NFC lock is released and the automatic
            // connect is tried again after a 200 ms delay.
            mHandler.sendEmptyMessageDelayed(5000, 200);


        } else if (requestCode == REQUEST_MEDIA_PROJECTION) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            Intent service = new Intent(getApplicationContext(), AndroidMirrorScreenCaptureService.class);
            // From Android 10, the consent result travels to the capture service inside the
            // intent, and the service starts in the foreground. On older versions the projection
            // is created here and handed to the display manager before a plain start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                service.putExtra("code", resultCode);
                service.putExtra("data", data);
                startForegroundService(service);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    androidMirrorDisplayManager.setMediaProjection(mMediaProjectionManager.getMediaProjection(resultCode, data));
                }
                startService(service);
            }

        } else if (resultCode == 200 && requestCode == 10){
            // Pairing succeeded (result 200). The screens panel is shown, code 9000 restores the
            // title, and handleHeartbeat starts the heartbeat loop.
            ll_center_screens.setVisibility(View.GONE);
            ll_center_files.setVisibility(View.GONE);
            ll_center_help.setVisibility(View.GONE);
            ll_show_screen.setVisibility(View.GONE);
            menu_bottom.setVisibility(View.VISIBLE);
            ll_center_screens.setVisibility(View.VISIBLE);
            iv_screening.setVisibility(View.VISIBLE);
            isSendHeartBeat = true;
            mHandler.sendEmptyMessage(9000);
            handleHeartbeat();
            tv_title.setText(mApp.getDeviceName());


        } else if (requestCode == 103 && resultCode == 10) {
            // The live screen returns the saved file name, and ImageControl receives it as
            // save_path.
            String savedFileName = data.getStringExtra("saved_file_name");
            Intent i = new Intent(this, ImageControl.class);
            i.putExtra("save_path", savedFileName);
            startActivity(i);

        } else if (resultCode == 201 && requestCode == REQUEST_NFC_INTENT) {
            // NFC pairing succeeded (result 201). The screen setup and heartbeat start are the
            // same as for result 200; then, after a 1500 ms pause, the mirror starts if overlay
            // permission is held.
            tv_title.setText(mApp.getDeviceName());
            ll_center_screens.setVisibility(View.GONE);
            ll_center_files.setVisibility(View.GONE);
            ll_center_help.setVisibility(View.GONE);
            ll_show_screen.setVisibility(View.GONE);
            menu_bottom.setVisibility(View.VISIBLE);
            ll_center_screens.setVisibility(View.VISIBLE);
            iv_screening.setVisibility(View.VISIBLE);
            isSendHeartBeat = true;
            handleHeartbeat();
            tv_title.setText(mApp.getDeviceName());
            setCurrentLayout(R.id.layout_key_screens);
            try {
                Thread.sleep(1500);

                if (!PermissionUtils.checkDrawOverlays(this)) {
                    return;
                }
                HisenseClientActivityPermissionsDispatcher.startScreenMirrorWithPermissionCheck(this);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (requestCode == PermissionUtils.REQUEST_CAMERA_MANAGER_PERMISSIONS) {
            HisenseClientActivityPermissionsDispatcher.startMyliveActivityWithPermissionCheck(this);
        } else if (requestCode == PermissionUtils.REQUEST_VIDEO_MANAGER_PERMISSIONS) {
            HisenseClientActivityPermissionsDispatcher.showVideosWithPermissionCheck(this);
        } else if (requestCode == PermissionUtils.REQUEST_DOCUMENT_MANAGER_PERMISSIONS) {
            HisenseClientActivityPermissionsDispatcher.showDocumentDirsWithPermissionCheck(this);
        } else if (requestCode == 3030) {
            HisenseClientActivityPermissionsDispatcher.listFileWithPermissionCheck(this);
        }

    }

    /**
     * Sets isSendHeartBeat first, then connects only when bit 20 of the feature serial is set;
     * otherwise it returns with the flag still true and no loop running. When the host socket
     * opens, it goes into the app object and a loop is queued on the worker thread. On failure,
     * handler code 1005 retries up to two times.
     */
    private void handleHeartbeat() {
        isSendHeartBeat = true;
        serverPro = isServerPro();
        if (!serverPro) {
            return;
        }
        mDeviceConnectionHelper.connectHostPort(mApp.getIp(), new DeviceConnectionHelper.HostCallback() {
            @Override
            public void hostSuccess(Socket socket) {
                mApp.setmHostSocket(socket);
                connectCount = 0;
                mExecutorService.execute(new Runnable() {
                    // source copies currentSource for this loop, and obj holds the last reply
                    // parsed as JSON.
                    private int source = -1;
                    private JsonObject obj;

                    @Override
                    public void run() {
                        // A null auth result ends the task at once without polling. A non-null one
                        // resets hostCount and starts the loop.
                        String authResult = mDeviceConnectionHelper.authHost();
                        if (authResult != null) {
                            hostCount = 0;
                            while (isSendHeartBeat) {
                                try {

                                    // One poll per second, and the current miss count goes out
                                    // with each heartbeat.
                                    Thread.sleep(1000);
                                    String replayHeartMessage = null;
                                    replayHeartMessage = mDeviceConnectionHelper.hostHeartBeat(count);
                                    Log.d("replayHeartMessage", "replayHeartMessage:" + replayHeartMessage);

                                    // clientShowMessage closes the V2 mirror screen if it is open
                                    // and shows the mirror-limit toast on the main thread.
                                    if (replayHeartMessage != null && replayHeartMessage.contains("clientShowMessage")) {
                                        Log.d("ClientActivity", "clientShowMessage.");
                                        if (RemoteMainActivityV2.getInstance() != null) {
                                            Log.d("ClientActivity", "clientShowMessage finish.");
                                            RemoteMainActivityV2.getInstance().finish();
                                        }
                                        Log.d("ClientActivity", "toast.");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(HisenseClientActivity.this,
                                                        getString(R.string.msg_mirror_limit), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                    // disconnectClient replaces any queued 2008 and 2010 so each
                                    // runs once, then calls connectTV from this worker thread.
                                    // connectTV clears isSendHeartBeat, so this loop ends after
                                    // the current pass.
                                    if (replayHeartMessage != null && replayHeartMessage.contains("disconnectClient")) {
                                        Log.d("ClientActivity", "disconnectClient.");
                                        mHandler.removeMessages(2008);
                                        mHandler.sendEmptyMessage(2008);
                                        mHandler.removeMessages(2010);
                                        mHandler.sendEmptyMessage(2010);
                                        connectTV();
                                    }
                                    // inviteCast starts mirroring on the main thread if overlay
                                    // permission is held.
                                    if (replayHeartMessage != null && replayHeartMessage.contains("inviteCast")) {
                                        Log.d("ClientActivity", "clientShowMessage.");

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!PermissionUtils.checkDrawOverlays(HisenseClientActivity.this)) {
                                                    return;
                                                }
                                                HisenseClientActivityPermissionsDispatcher.startScreenMirrorWithPermissionCheck(HisenseClientActivity.this);
                                            }
                                        });
                                    }

                                    // Every non-empty reply is parsed as a JSON object before the
                                    // checks below. A reply that is not a JSON object throws, and
                                    // the catch skips the rest of this pass, including the miss
                                    // counter and replyHeartbeat handling.
                                    if (replayHeartMessage != null && !TextUtils.isEmpty(replayHeartMessage)) {
                                        replayHeartMessage = replayHeartMessage.trim();
                                        JsonParser jsonParser = new JsonParser();
                                        obj = jsonParser.parse(replayHeartMessage).getAsJsonObject();

                                    }
                                    // A replyHeartbeat reply clears the miss counter and passes
                                    // the text to dealWithResult for castState and castMode.
                                    if (replayHeartMessage != null && replayHeartMessage.contains("replyHeartbeat")) {
                                        count = 0;
                                        dealWithResult(replayHeartMessage);

                                    } else if (replayHeartMessage == null || TextUtils.isEmpty(replayHeartMessage)) {

                                        // after 10 missed heartbeats the connection is treated as lost
                                        count++;
                                        // Only the tenth consecutive miss acts. With the
                                        // one-second sleep that is about ten seconds of empty
                                        // replies, plus the time the calls themselves take.
                                        // MessageEvent(1) closes the feedback dialog through
                                        // onEvent, and then the same cleanup as for
                                        // disconnectClient runs.
                                        if (count == 10) {
                                            EventBus.getDefault().post(new MessageEvent(1));
                                            mHandler.removeMessages(2008);
                                            mHandler.sendEmptyMessage(2008);
                                            mHandler.removeMessages(2010);
                                            mHandler.sendEmptyMessage(2010);
                                            connectTV();
                                        }


                                    }

                                    // Both keys must appear in the raw text, and the values are
                                    // read from the parsed obj. The stored currentSource then
                                    // affects the cast icon and the apk folder.
                                    if (replayHeartMessage != null && replayHeartMessage.contains("currentSource") && replayHeartMessage.contains("opsIp")) {

                                        currentSource = obj.get("currentSource").getAsInt();
                                        String opsIp = obj.get("opsIp").getAsString();
                                        source = currentSource;

                                    }
                                    // While ProFileActivity.isOnMirror is false, the bar is set
                                    // from a fresh remote volume read on each pass.
                                    if (!ProFileActivity.isOnMirror) {
                                        int vol = getCurrentVol();
                                        progressBar.setProgress(vol);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void hostFaild() {
                // connectCount counts failures. The first and second failures (counts 0 and 1)
                // post a retry; the third and later do not. hostSuccess resets the count to 0.
                if (connectCount < 2) {
                    mHandler.removeMessages(1005);
                    mHandler.sendEmptyMessage(1005);
                }
                connectCount++;
            }
        });


    }
    /**
     * True when this app's process is listed with foreground importance. A null process list gives
     * false.
     */
    public boolean isAppOnForeground() {
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance ==
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;

    }


    /**
     * Looks for "sn=0x" followed by word characters in the features text and tests one bit of that
     * hex value. Example: sn=0x100000 is 1048576, which shifted right by 20 is 1, so the result is
     * true; sn=0x0FFFFF gives 0, so false. No match or empty features gives false. A value above
     * 7FFFFFFF, such as 80000000, makes Integer.valueOf throw NumberFormatException, which is not
     * caught here.
     */
    private boolean isServerPro() {
        boolean isSuccess = false;
        String feature = mApp.getFeatures();
        if (!TextUtils.isEmpty(feature)) {
            String snHex = "";
            Pattern pattern = Pattern.compile("sn=0x(\\w+)");
            Matcher matcher = pattern.matcher(feature);
            if (matcher.find()) {
                snHex = matcher.group(1);
                Log.e("belnenex", "feature is " + snHex);
                // bit 20 of the feature serial marks a pro server
                int sn = Integer.valueOf(snHex, 16);
                isSuccess = 1 == ((sn >> 20) & 1);
            }
        }
        return isSuccess;
    }

    /**
     * optInt returns 0 for a missing key, so a reply without castMode sets it to 0 and the cast
     * actions then show the deny dialog. CHANGE_CAST_STATE is posted again after any pending one
     * is removed, so the icon shows the latest state.
     */
    private void dealWithResult(String replayHeartMessage) {
        try {
            JSONObject resultObj = new JSONObject(replayHeartMessage);
            castState = resultObj.optInt("castState");
            castMode = resultObj.optInt("castMode");
            mHandler.removeMessages(CHANGE_CAST_STATE);
            mHandler.sendEmptyMessage(CHANGE_CAST_STATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btn_main_docs_picker:
                String[] mimes = new String[]{"application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/mspowerpoint", "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/pdf", "text/plain"};
                HisenseStorageUtils.listAllStorage(this);
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
                startActivityForResult(intent, QEQUEST_DOCUMENT_CODE);

                break;
            // The upload runs on its own thread, and the outcome comes back through handler codes
            // 5, 6 and 7. The typed text is written to sb.txt in external storage by saveUserInfo,
            // and that file is uploaded.
            case R.id.btn_send:
                // The text is read on the main thread, and the worker only uses this copy.
                feedBack_content = help_feedback.getText().toString();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(feedBack_content)) {
                            mHandler.sendEmptyMessage(6);
                        } else {
                            // If sb.txt cannot be opened afterwards, multipartRequest returns
                            // "false" and code 7 shows the failure view.
                            saveUserInfo(getApplicationContext(), feedBack_content);
                            String filePath = Environment.getExternalStorageDirectory() + "/sb.txt";
                            Map<String, String> params = getMap();
                            String result = multipartRequest(SERVER_ADDRESS, params, filePath, "file", "application/octet-stream");
                            // An empty reply or the text "false" counts as failure, and any other
                            // reply counts as success.
                            if (TextUtils.isEmpty(result) || "false".equals(result)) {
                                mHandler.sendEmptyMessage(7);
                            } else {
                                mHandler.sendEmptyMessage(5);
                            }
                        }
                    }
                }).start();
                break;
            case R.id.iv_close_feedback:
                dialog.dismiss();
                break;
            case R.id.layout_key_screens:
                setCurrentLayout(view.getId());
                tv_title.setVisibility(View.VISIBLE);
                tv_title_name.setVisibility(View.GONE);
                tv_title.setText(mApp.getDeviceName());
                break;
            case R.id.layout_key_files:
                setCurrentLayout(view.getId());
                tv_title.setVisibility(View.GONE);
                tv_title_name.setVisibility(View.VISIBLE);
                tv_title_name.setText(getString(R.string.menu_file_transfer));
                break;
            case R.id.layout_key_help:
                setCurrentLayout(view.getId());
                tv_title.setVisibility(View.GONE);
                tv_title_name.setVisibility(View.VISIBLE);
                tv_title_name.setText(getString(R.string.menu_help));
                break;

            case R.id.btn_ok:
                dialog.dismiss();
                break;

            case R.id.btn_ok_faild:
                dialog.dismiss();
                break;
            case R.id.tv_title:
                // Tapping the title pauses a running mirror and starts a fresh pairing through
                // connectTV.
                if (mCastStateListener.isCastStart()) {
                    pauseScreenMirror();
                    ll_show_screen.setVisibility(View.GONE);
                    menu_bottom.setVisibility(View.VISIBLE);
                }
                iv_screening.setVisibility(View.GONE);
                connectTV();
                break;
            case R.id.tv_finish_screen:

                // Ends a cast from the mirror panel. It pauses, hides the cast-state icon and goes
                // back to the screens tab.
                if (mCastStateListener.isCastStart()) {
                    iv_cast_state.setVisibility(View.GONE);
                    pauseScreenMirror();
                    ll_center_screens.setVisibility(View.VISIBLE);
                    menu_bottom.setVisibility(View.VISIBLE);
                    ll_show_screen.setVisibility(View.GONE);
                }
                setCurrentLayout(R.id.layout_key_screens);
                break;
            case R.id.iv_cast_state:
                // castState 1 sends cast request 8, and castState 2 asks the remote side to leave
                // full screen. Other states do nothing.
                if (castState == 1) {
                    mDeviceConnectionHelper.sendCastRequest(8);
                    break;
                }
                if (castState == 2) {
                    mDeviceConnectionHelper.exitFullScreen();
                }
                break;
            case R.id.iv_screening:
                // Ends the heartbeat loop, opens a new pairing through connectTV and pauses any
                // mirror.
                isSendHeartBeat = false;
                iv_screening.setVisibility(View.GONE);
                connectTV();
                iv_cast_state.setVisibility(View.GONE);
                pauseScreenMirror();
                break;

            case R.id.iv_mirror_screen:
                // Mirroring is refused when castMode is 3 or 0. Without overlay permission nothing
                // happens here.
                if (castMode == 3 || castMode == 0) {
                    showDenyCastDialog();
                    return;
                }
                if (!PermissionUtils.checkDrawOverlays(this)) {
                    return;
                }
                HisenseClientActivityPermissionsDispatcher.startScreenMirrorWithPermissionCheck(HisenseClientActivity.this);
                break;
            case R.id.iv_mirro_tv:
                startReceiveTVMirrorActivity();
                break;
            case R.id.iv_camera:
                // When isAndroid33 is true, camera permission is requested directly, and the live
                // screen opens only when requestCameraPermissions returns true. Otherwise the
                // permission dispatcher handles it.
                if (PermissionUtils.isAndroid33()) {
                    if (PermissionUtils.requestCameraPermissions(this)) {
                        startMyliveActivity();
                    }
                } else {
                    HisenseClientActivityPermissionsDispatcher.startMyliveActivityWithPermissionCheck(this);
                }
                break;
            case R.id.iv_remote_tv:
                startRemoteActivity();
                break;
            case R.id.iv_images:
                // From Android 13 the granular media permission is checked directly and requested
                // with its own code, and onRequestPermissionsResult handles the result. Older
                // versions go through the permission dispatcher.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (permissions.dispatcher.PermissionUtils.hasSelfPermissions(this, PERMISSION_SHOWIMAGEALBUM)) {
                        showImageAlbum();
                    } else {
                        ActivityCompat.requestPermissions(this, PERMISSION_SHOWIMAGEALBUM, REQUEST_SHOWIMAGEALBUM);
                    }
                } else {
                    HisenseClientActivityPermissionsDispatcher.showImageAlbumWithPermissionCheck(this);
                }

                break;
            case R.id.iv_video:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (permissions.dispatcher.PermissionUtils.hasSelfPermissions(this, PERMISSION_SHOWVEDIO)) {
                        showVideos();
                    } else {
                        ActivityCompat.requestPermissions(this, PERMISSION_SHOWVEDIO, REQUEST_SHOWVEDIO);
                    }
                } else {
                    HisenseClientActivityPermissionsDispatcher.showVideosWithPermissionCheck(this);
                }

                break;
            case R.id.iv_music:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (permissions.dispatcher.PermissionUtils.hasSelfPermissions(this, PERMISSION_SHOWAUDIO)) {
                        showAudios();
                    } else {
                        ActivityCompat.requestPermissions(this, PERMISSION_SHOWAUDIO, REQUEST_SHOWAUDIO);
                    }
                } else {
                    HisenseClientActivityPermissionsDispatcher.showAudiosWithPermissionCheck(this);
                }

                break;
            case R.id.iv_document:
                // Proceeds only when requestStorageManager returns true. When isAndroid33 is true,
                // the folders are shown directly and then the dispatcher call runs as well.
                if (PermissionUtils.requestStorageManager(this, PermissionUtils.REQUEST_DOCUMENT_MANAGER_PERMISSIONS)) {
                    if (PermissionUtils.isAndroid33()) {
                        showDocumentDirs();
                    }
                    HisenseClientActivityPermissionsDispatcher.showDocumentDirsWithPermissionCheck(this);
                }
                break;
            case R.id.iv_button_left:
                // Back from a top-level list returns to the file-tab buttons. Back from a photo
                // grid shows the album list again without reloading, because showImages only hid
                // mListView and its album adapter is still set. Back from a document folder
                // rebuilds the folder list.
                if (mCurShowType == SHOW_IMAGE_ALBUM || mCurShowType == SHOW_AUDIO || mCurShowType == SHOW_VEDIO || mCurShowType == SHOW_DOC_DIR) {
                    setCurrentLayout(R.id.layout_key_files);
                    mCurShowType = SHOW_DIR;
                    tv_title.setVisibility(View.GONE);
                    tv_title_name.setVisibility(View.VISIBLE);
                    tv_title_name.setText(getString(R.string.menu_file_transfer));
                    menu_bottom.setVisibility(View.VISIBLE);

                } else if (mCurShowType == SHOW_IMAGE) {
                    ll_files_interactive_buttons.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mgridView.setVisibility(View.GONE);
                    iv_back.setVisibility(View.VISIBLE);
                    mCurShowType = SHOW_IMAGE_ALBUM;
                    tv_title_name.setText(getString(R.string.select_photo));
                } else if (mCurShowType == SHOW_DOC) {
                    HisenseClientActivityPermissionsDispatcher.showDocumentDirsWithPermissionCheck(this);
                }
                // The picker button is hidden on every back step, and showDocumentDirs shows it
                // again when needed.
                btnMainDocsPicker.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        myLog.d(parent.getId() + " -------->view item click " + position);
    }

    @Override
    public void onItemClick(RecyclerView.Adapter adapter, int position) {

        Log.d("share photo", " onItemClick Album   castMode：" + castMode);
        // Each RecyclerView item click is refused with the deny dialog while castMode is 3 or 0,
        // before the adapter type is checked.
        if ((castMode == 3)
                | (castMode == 0)) {
            showDenyCastDialog();
            return;
        }
        Log.d("share photo", " onItemClick Album   castMode：" + castMode);
        // The adapter type decides the action. An album opens its photo grid, a folder opens its
        // document list, and a photo, video, document, audio or package item is opened for the
        // remote side.
        if (adapter instanceof ImageAlbumAdapter) {
            ImageAlbumAdapter imageAlbumAdapter = (ImageAlbumAdapter) adapter;
            AlbumItem item = imageAlbumAdapter.getItem(position);
            Log.d("share photo", " Album  ....  item:" + item);
            showImages(item);
        } else if (adapter instanceof PhotoGridAdapter) {
            // A running mirror is paused before any file is opened.
            if (mCastStateListener.isCastStart()) {
                pauseScreenMirror();
            }
            PhotoGridAdapter photoGridAdapter = (PhotoGridAdapter) adapter;
            PhotoItem item = photoGridAdapter.getPhotoItem(position);
            Log.d("share photo", " PhotoItem  ....  item:" + item);
            // For a photo only setFileOpened is called here. ImageControl then starts with
            // hasmedia true after fileMedia is rebuilt.
            mApp.setFileOpened(item.getFile());

            List<PhotoItem> photos = photoGridAdapter.getPhotoItems();
            Log.d("share photo", " photos  ....  photos:" + photos);
            fileMedia.clear();
            for (PhotoItem photo : photos) {
                fileMedia.add(photo.getFile());
            }
            Intent intent = new Intent(this, ImageControl.class);
            intent.putExtra("hasmedia", true);
            startActivity(intent);
            Log.d("share photo", "item is " + item.getFile().getAbsolutePath() + "   " + fileMedia.size());

        } else if (adapter instanceof DocumentFolderAdapter) {
            DocumentFolderAdapter documentFolderAdapter = (DocumentFolderAdapter) adapter;
            DocumentFolderItem item = documentFolderAdapter.getItem(position);
            String extension = item.getExtention();
            showDocuments(item);

        } else if (adapter instanceof VideoGridAdapter) {
            if (mCastStateListener.isCastStart()) {
                pauseScreenMirror();
            }
            VideoGridAdapter videoGridAdapter = (VideoGridAdapter) adapter;
            VideoItem item = videoGridAdapter.getVideoItem(position);
            File file = item.getFile();
            mApp.setFileOpened(file);
            // openFile sends the video to the remote side, and the local player screen also gets
            // its path.
            mCommandHanler.openFile(file);

            List<VideoItem> videos = videoGridAdapter.getVideoItems();
            fileMedia.clear();
            for (VideoItem video : videos) {
                fileMedia.add(video.getFile());
            }

            Intent mIntent = new Intent(this, VideoPlayerActivity.class);
            mIntent.putExtra("hasmedia", true);
            mIntent.putExtra("filepath", file.getAbsolutePath());
            startActivity(mIntent);
            overridePendingTransition(R.anim.left_to_rigth, R.anim.rigth_to_left);
        } else if (adapter instanceof DocumentItemAdapter) {
            if (mCastStateListener.isCastStart()) {
                pauseScreenMirror();
            }
            DocumentItemAdapter documentItemAdapter = (DocumentItemAdapter) adapter;
            // The document is opened remotely, and then the remote-control screen is shown.
            File file = documentItemAdapter.getItem(position).getFile();

            mApp.setFileOpened(file);
            mCommandHanler.openFile(file);

            Intent mIntent = new Intent(this, RemoteMainActivity.class);
            startActivity(mIntent);

            overridePendingTransition(R.anim.left_to_rigth, R.anim.rigth_to_left);
        } else if (adapter instanceof AudioAdapter) {
            if (mCastStateListener.isCastStart()) {
                pauseScreenMirror();
            }
            AudioAdapter audioAdapter = (AudioAdapter) adapter;
            AudioItem item = audioAdapter.getAudioItem(position);
            File file = item.getFile();
            mApp.setFileOpened(file);
            mCommandHanler.openFile(file);

            List<AudioItem> audios = audioAdapter.getAudioItems();
            fileMedia.clear();
            for (AudioItem audio : audios) {
                fileMedia.add(audio.getFile());
            }

            // The audio screen gets the clicked index as musicPosition and starts with request
            // 101.
            Intent intent = new Intent(this, RemotePlayerBackward.class);
            intent.putExtra("hasmedia", true);
            intent.putExtra("musicPosition", position);
            startActivityForResult(intent, 101);

            overridePendingTransition(R.anim.left_to_rigth, R.anim.rigth_to_left);
        } else if (adapter instanceof PackageAdapter) {
            if (mCastStateListener.isCastStart()) {
                pauseScreenMirror();
            }
            // Reads from mPackageAdapter, which showDocuments sets for the apk folder. A null item
            // is skipped.
            PackageItem item = mPackageAdapter.getPackageItem(position);
            if (item != null) {
                File file = item.getFile();
                mApp.setFileOpened(file);
                mCommandHanler.openFile(file);
                Intent intent = new Intent(this, RemoteMainActivity.class);
                startActivity(intent);
            }
        }

    }

    /**
     * Reads the update's version file (Update.VERSION_URL) off the main thread; isUpate tells the
     * help list whether its update row opens. A failed check leaves it as it was.
     */
    private void checkUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, String> map = new ParseXmlService().parsePullXml(new URL(Update.VERSION_URL).openStream());
                    // The file's version must be an integer. For example, 12 against versionCode
                    // 11 sets isUpate true, and 11 or less sets it false. A missing or non-numeric
                    // value throws and is caught.
                    isUpate = Integer.valueOf(map.get("version")) > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void startWebServer() {
        // A second startService on a running service delivers another start command rather than
        // creating a second instance, so onResume can call this repeatedly.
        Intent intent = new Intent(this, WebServer.class);
        startService(intent);
    }

    private void stopWebServer() {
        Intent intent = new Intent(this, WebServer.class);
        stopService(intent);
    }


    private void startCompressPicService() {
        String shareImgDir = "/storage/sdcard1/DCIM/Camera";
        File file_shareImgDir = new File(shareImgDir);
        // Picks the camera folder in three steps: first the fixed card path if it is a non-empty
        // directory, then external_sd/DCIM/Camera under external storage under the same test, and
        // finally DCIM/Camera under external storage without any check.
        if (!(file_shareImgDir.exists() && file_shareImgDir.isDirectory() && file_shareImgDir.length() > 0)) {
            File file_shareImgDir2 = new File(Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera");
            if (file_shareImgDir2.exists() && file_shareImgDir2.isDirectory() && file_shareImgDir2.length() > 0) {
                shareImgDir = Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera";
            } else {
                shareImgDir = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
            }
        }
        // The path is sent in lower case. The explicit package limits the action to a service
        // inside this app.
        Intent start1920x1080Serv = new Intent("com.zalletia.belnenex.intent.CACHE_1920X1080");
        start1920x1080Serv.setPackage(this.getPackageName());
        start1920x1080Serv.putExtra("dir", shareImgDir.toLowerCase());
        startService(start1920x1080Serv);
        Log.e("CompressPic", "startService: MainActivity2 = " + shareImgDir);
    }

    public void showAudios() {
        ll_files_interactive_buttons.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        // Clears the list first so the previous adapter does not show while the audio query runs.
        // The callback installs a new AudioAdapter and routes its clicks to onItemClick.
        mListView.setAdapter(null);
        mListView.invalidate();
        mgridView.setVisibility(View.GONE);
        iv_back.setVisibility(View.VISIBLE);
        mCurShowType = SHOW_AUDIO;
        MediaManager mediaManager = MediaManager.getSingleton();
        mediaManager.setAudioCallback(new MediaManager.AudioCallback() {
            @Override
            public void onAudioList(List<AudioItem> list, List<String> strings) {
                AudioAdapter audioAdapter = new AudioAdapter(getApplicationContext(), list, strings);
                mListView.setAdapter(audioAdapter);
                audioAdapter.setOnItemClickListener(HisenseClientActivity.this);
            }
        });
        mediaManager.listAudios(this);
        tv_title_name.setText(getString(R.string.select_audio));
        // The bottom menu stays hidden while a file sub-view is open, and the back button restores
        // it.
        menu_bottom.setVisibility(View.GONE);
    }

    public void showVideos() {
        ll_files_interactive_buttons.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        // Two-column grid with thumbnails from the shared loader, whose cache onDestroy clears.
        mgridView.setLayoutManager(new GridLayoutManager(this, 2));
        mgridView.setAdapter(null);
        mgridView.invalidate();
        mgridView.setVisibility(View.VISIBLE);
        iv_back.setVisibility(View.VISIBLE);
        mCurShowType = SHOW_VEDIO;
        MediaManager mediaManager = MediaManager.getSingleton();
        mediaManager.setVideoCallback(new MediaManager.VideoCallback() {
            @Override
            public void onVideoList(List<VideoItem> list) {
                VideoGridAdapter adapter = new VideoGridAdapter(getApplicationContext(), list);
                adapter.setThumbLoader(mThumbLoader);
                mgridView.setAdapter(adapter);
                adapter.setOnItemClickListener(HisenseClientActivity.this);
            }
        });
        mediaManager.listVideos(this);
        tv_title_name.setText(getString(R.string.select_video));

        menu_bottom.setVisibility(View.GONE);
    }

    public void showDocumentDirs() {
        ll_files_interactive_buttons.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        rvPackage.setVisibility(View.GONE);
        mListView.setAdapter(null);
        mListView.invalidate();
        mgridView.setVisibility(View.GONE);
        iv_back.setVisibility(View.VISIBLE);
        mCurShowType = SHOW_DOC_DIR;
        // The string test is between two constants and is always false, so the system picker
        // button appears only when isAndroid33 is true on Android R or later. Otherwise the cached
        // documentFolders is shown, and if it is empty the folders are listed again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && ("appcommon".toLowerCase().contains("appgoogle") || PermissionUtils.isAndroid33())) {
            btnMainDocsPicker.setVisibility(View.VISIBLE);
        } else if (documentFolders != null && !documentFolders.isEmpty()) {
            DocumentFolderAdapter documentFolderAdapter = new DocumentFolderAdapter(getApplicationContext(), documentFolders);
            mListView.setAdapter(documentFolderAdapter);
            documentFolderAdapter.setOnItemClickListener(HisenseClientActivity.this);
        } else {
            final MediaManager mediaManager = MediaManager.getSingleton();
            mediaManager.setDocumentCallback(new MediaManager.DocumentCallback() {
                @Override
                public void onDocumentList(List<DocumentFolderItem> list) {

                    final DocumentFolderItem item = new DocumentFolderItem("apk");
                    if (packageItems != null && packageItems.size() > 0 && currentSource != 1) {
                        list.add(item);
                    }

                    DocumentFolderAdapter documentFolderAdapter = new DocumentFolderAdapter(getApplicationContext(), list);
                    mListView.setAdapter(documentFolderAdapter);
                    documentFolderAdapter.setOnItemClickListener(HisenseClientActivity.this);

                }
            });
            // The package list arrives first (one worker, results posted in order), so the
            // folder callback can add the "apk" folder.
            mediaManager.listPackages(this);
            mediaManager.listDocumentFolders(this);
        }
        tv_title_name.setText(getString(R.string.transfer_document));
    }

    /**
     * The album callback fills the list, and a click on an album leads to showImages.
     */
    public void showImageAlbum() {
        ll_files_interactive_buttons.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mListView.setAdapter(null);
        mListView.invalidate();
        mgridView.setVisibility(View.GONE);
        iv_back.setVisibility(View.VISIBLE);
        mCurShowType = SHOW_IMAGE_ALBUM;
        MediaManager mediaManager = MediaManager.getSingleton();
        mediaManager.setAlbumCallback(new MediaManager.AlbumCallback() {

            @Override
            public void onAlbumList(List<AlbumItem> list) {

                ImageAlbumAdapter adapter = new ImageAlbumAdapter(getApplicationContext(), list);
                mListView.setAdapter(adapter);
                adapter.setOnItemClickListener(HisenseClientActivity.this);
            }
        });
        mediaManager.listAlbums(this);
        tv_title_name.setText(getString(R.string.select_photo));
        menu_bottom.setVisibility(View.GONE);
    }

    /**
     * The apk pseudo-folder shows packageItems in rvPackage through mPackageAdapter, which
     * onItemClick reads back. Any other folder shows its documents in mListView. Both set
     * SHOW_DOC, so back rebuilds the folder list.
     */
    private void showDocuments(DocumentFolderItem item) {
        ll_files_interactive_buttons.setVisibility(View.GONE);
        mgridView.setVisibility(View.GONE);
        if (!item.getExtention().equals("apk")) {
            mListView.setVisibility(View.VISIBLE);
            mListView.setAdapter(null);
            mListView.invalidate();
            mCurShowType = SHOW_DOC;
            DocumentItemAdapter adapter = new DocumentItemAdapter(this, item.getDocumentItems());
            mListView.setAdapter(adapter);
            adapter.setOnItemClickListener(this);
        } else {
            mListView.setVisibility(View.GONE);
            rvPackage.setVisibility(View.VISIBLE);
            mPackageAdapter = new PackageAdapter(this, packageItems);
            rvPackage.setLayoutManager(new LinearLayoutManager(this));
            rvPackage.setAdapter(mPackageAdapter);
            mPackageAdapter.setOnItemClickListener(this);
            mCurShowType = SHOW_DOC;
        }
        iv_back.setVisibility(View.VISIBLE);
        menu_bottom.setVisibility(View.GONE);
    }

    /**
     * MediaManager lists the photos synchronously here, while the other views wait for callbacks.
     * mListView is only hidden, which keeps the album adapter for the back button.
     */
    public void showImages(AlbumItem albumItem) {
        ll_files_interactive_buttons.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mgridView.setLayoutManager(new GridLayoutManager(this, 3));
        mgridView.setVisibility(View.VISIBLE);
        mgridView.setAdapter(null);
        mgridView.invalidate();
        iv_back.setVisibility(View.VISIBLE);
        mCurShowType = SHOW_IMAGE;
        MediaManager mediaManager = MediaManager.getSingleton();
        List<PhotoItem> photos = mediaManager.listPhotos(albumItem);
        PhotoGridAdapter adapter = new PhotoGridAdapter(this, photos);
        mgridView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        tv_title_name.setText(albumItem.getTitle());
    }

    /**
     * Tears down the current session before opening the QR screen with request 10. That means
     * stopping the web server, ending the heartbeat loop, disconnecting and clearing the app's
     * socket, which stops HeartBeatServer. onResume starts the web server again.
     */
    public void connectTV() {
        Log.d("ClientActivity", "connectTV");
        stopWebServer();
        isSendHeartBeat = false;
        mDeviceConnectionHelper.disconnectDevice();
        mApp.setSocket(null);
        Intent qrIntent = new Intent(HisenseClientActivity.this, HisenseQRActivity.class);
        // Result 200 on request 10 means paired and starts the heartbeat. A cancel releases the
        // NFC lock and retries through code 5000.
        startActivityForResult(qrIntent, 10);
        Log.d("ClientActivity", "startActivityForResult --- requestCode : 10");

        mDeviceConnectionHelper.unRegisterApNetwork();

        HisenseQRActivity.isConnected = false;
    }


    /**
     * Reuses one Toast, so rapid calls replace its text instead of queueing several toasts.
     */
    public void showToast(String msg) {
        if (mToast == null) {
            mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msg);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }
        mToast.show();
    }


    /**
     * Applies Constants.langae and then calls restartAct. If "config" holds a language, restartAct
     * overrides Constants.langae with the opposite of it before restarting.
     */
    public void switchLanguage() {
        Locale locale = new Locale(Constants.langae);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Resources resources = getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        HisenseClientActivity.this.restartAct();
    }

    /**
     * "config" holds the language from before the switch: zh gives en, and anything else gives zh.
     * finish followed by startActivity creates a fresh instance with no transition animation.
     */
    private void restartAct() {
        String language = SpUtil.getString(getApplicationContext(), "config", "");
        if (!TextUtils.isEmpty(language)) {
            if (language.equals("zh")) {
                Constants.langae = "en";
            } else {
                Constants.langae = "zh";
            }
            changeAppLanguage(Constants.langae);
        }
        Intent intent = new Intent(this, HisenseClientActivity.class);
        finish();
        startActivity(intent);
        overridePendingTransition(0, 0);
    }


    /**
     * The boundary includes the current time to keep it unique per request. The body is one part
     * per params entry, then the file part, closed by "--boundary--". The file is sent in chunks of
     * at most 1 MiB (1048576 bytes). Any exception returns "false".
     */
    public String multipartRequest(String urlString, Map<String, String> params, String file, String fieldName, String fileType) {
        String BOUNDARY = "*****" + System.currentTimeMillis() + "*****";
        String PREFIX = "--";
        String LINE_END = "\r\n";
        String result = "false";
        // The file name is the last path segment, so /storage/emulated/0/sb.txt gives sb.txt.
        String pathParts[] = file.split("/");
        String fileName = pathParts[pathParts.length - 1];
        try {
            File mfile = new File(file);
            FileInputStream fileInputStream = new FileInputStream(mfile);
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + BOUNDARY);
            DataOutputStream outputSteam = new DataOutputStream(conn.getOutputStream());

            for (Map.Entry<String, String> param : params.entrySet()) {
                // writeBytes keeps only the low byte of each char, so the boundary and header text
                // must be ASCII. Field values are written as UTF-8 bytes instead.
                outputSteam.writeBytes(PREFIX + BOUNDARY + LINE_END);
                outputSteam.writeBytes("Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END);
                outputSteam.writeBytes(LINE_END);
                outputSteam.write((param.getValue() + LINE_END).getBytes("UTF-8"));
            }
            outputSteam.writeBytes(PREFIX + BOUNDARY + LINE_END);
            String addReq = "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_END;
            outputSteam.writeBytes(addReq);
            Log.d(TAG, "fileFNN=" + addReq);
            outputSteam.writeBytes("Content-Type: " + fileType + LINE_END);
            outputSteam.writeBytes("Content-Transfer-Encoding: binary" + LINE_END);
            outputSteam.writeBytes(LINE_END);
            // available() sets each chunk size. For an empty file the buffer has length zero, read
            // returns 0 and the loop is skipped, so an empty file part is sent.
            int bytesAvailable = fileInputStream.available();
            Log.d(TAG, "fileInputStream.available=" + bytesAvailable);
            int maxBufferSize = 1024 * 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            Log.d(TAG, "bytesRead=" + bytesRead);
            // Example: a 2.5 MiB file goes out as chunks of 1 MiB, 1 MiB and 0.5 MiB, as long as
            // available() reports the remaining bytes.
            while (bytesRead > 0) {
                outputSteam.write(buffer, 0, bytesRead);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            outputSteam.writeBytes(LINE_END);

            outputSteam.writeBytes(PREFIX + BOUNDARY + PREFIX + LINE_END);
            // A non-200 status is only logged. getInputStream then throws for error statuses, and
            // the catch turns that into "false".
            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                Log.e(TAG, "cant connect to server");
            }
            InputStream inputStream = conn.getInputStream();
            result = this.convertStreamToString(inputStream);
            fileInputStream.close();
            inputStream.close();
            outputSteam.flush();
            outputSteam.close();
        } catch (Exception e) {
            Log.d(TAG, "error=" + e.getMessage());
            e.printStackTrace();
            return result;
        }
        return result;
    }

    /**
     * Joins lines with their line breaks removed, so a reply of "ok\n1" becomes "ok1". A read
     * error keeps whatever was read so far, and the stream is closed in every case.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }


    /**
     * All thirteen form fields carry the same fixed text. HashMap does not keep insertion order,
     * so the fields are written in hash order.
     */
    private Map<String, String> getMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("cpu", "interl i4");
        map.put("memory", "interl i4");
        map.put("pc_info", "interl i4");
        map.put("mac", "interl i4");
        map.put("ip", "interl i4");
        map.put("user", "interl i4");
        map.put("os_info", "interl i4");
        map.put("firmware_version", "interl i4");
        map.put("hisenseshare_version", "interl i4");
        map.put("hisenseshare_mac", "interl i4");
        map.put("user_description", "interl i4");
        map.put("user_enterprise", "interl i4");
        map.put("user_telephone", "interl i4");
        return map;
    }


    /**
     * Maps zh to SIMPLIFIED_CHINESE, zh_CN to TRADITIONAL_CHINESE and en to ENGLISH on the live
     * configuration. Any other value, including an empty one, reapplies the current configuration
     * unchanged.
     */
    public void changeAppLanguage(String language) {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        if ("zh".equals(language)) {
            configuration.locale = Locale.SIMPLIFIED_CHINESE;
        } else if ("zh_CN".equals(language)) {
            configuration.locale = Locale.TRADITIONAL_CHINESE;
        } else if ("en".equals(language)) {
            configuration.locale = Locale.ENGLISH;
        } else {
            Configuration config = getResources().getConfiguration();
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            return;
        }
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        resources.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Top of the remote volume range. changeVolumeIcon splits it into thirds, and the percentage
     * text divides by the same 30.
     */
    private int maxVolume = 30;
    /**
     * True after a mute from the icon or whenever the level shown is 0.
     */
    private boolean mute = false;


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_SHOWIMAGEALBUM) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                showImageAlbum();
            }
        } else if (requestCode == REQUEST_SHOWAUDIO) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                showAudios();
            }
        } else if (requestCode == REQUEST_SHOWVEDIO) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                showVideos();
            }
        } else {
            HisenseClientActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        }

    }

    @Override
    public void onCastStateChanged(boolean castStart) {
        if (castStart) {
            if (ll_center_screens.getVisibility() == View.VISIBLE) {
                ll_center_screens.setVisibility(View.GONE);
            }
            if (ll_center_files.getVisibility() == View.VISIBLE) {
                ll_center_files.setVisibility(View.GONE);
            }

            if (ll_center_help.getVisibility() == View.VISIBLE) {
                ll_center_help.setVisibility(View.GONE);
            }

            menu_bottom.setVisibility(View.VISIBLE);
            ll_show_screen.setVisibility(View.VISIBLE);
            mHandler.sendEmptyMessage(9000);
            setCurrentLayout(R.id.layout_key_screens);
        } else {
            ll_center_screens.setVisibility(View.VISIBLE);
            menu_bottom.setVisibility(View.VISIBLE);
            ll_show_screen.setVisibility(View.GONE);
            setCurrentLayout(R.id.layout_key_screens);
            mHandler.sendEmptyMessage(9000);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        if (((Integer) event.getMsg()).intValue() == 1) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPackageList(List<PackageItem> packageItem) {
        packageItems = packageItem;
    }


    /**
     * Copies the picked document into a file the app owns, records it as opened and sends it with
     * openFile. A copy error is only logged.
     */
    private void openDocsWithPicker(Uri uri) {
        Log.d("ClientActivity", "documentUri:" + uri);
        if (uri == null) {
            return;
        }
        FileUtils.copyFileAsOwn(this, uri, new FileUtils.CopyFileAsOwnCallback() {
            @Override
            public void saveSuccess(File file) {
                mApp.setFileOpened(file);
                mCommandHanler.openFile(file);
            }

            @Override
            public void saveError(Exception e) {
                Log.e("belnenex", "save file error=" + e.getMessage());
            }
        });
    }

    /**
     * Same parsing as isServerPro, but testing bit 21. sn=0x200000 gives 1 after the shift, so the
     * result is true. sn=0x300000 has both bits 20 and 21 set, so both tests are true.
     */
    private boolean isTVMirrorV2() {
        String feature = mApp.getFeatures();
        boolean isMirrorV2 = false;
        if (!TextUtils.isEmpty(feature)) {
            String snHex = "";
            Pattern pattern = Pattern.compile("sn=0x(\\w+)");
            Matcher matcher = pattern.matcher(feature);
            if (matcher.find()) {
                snHex = matcher.group(1);
                // bit 21 of the feature serial marks TV mirror v2 support
                int sn = Integer.valueOf(snHex, 16);
                isMirrorV2 = 1 == ((sn >> 21) & 1);
            }
        }
        return isMirrorV2;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }
}
