/*
 * Connects the phone to a TV-side box through one of four entry paths: a scanned QR code, NFC text
 * passed in the launching intent, an eight-character pin typed into the page, or a tap on a device
 * found by UDP broadcast discovery. Each path fills shared fields such as scanSSid, scanIp, name,
 * isClick and connectNFC, may first join the device's Wi-Fi, and then calls connect(). On success,
 * connect() stores the socket in the application object, reads server info and features, and moves
 * on through main-looper handler messages (CHECK_PASSWORD, 2000, then CONNECT_DEVICE_SUCCESS or
 * CONNECT_DEVICE_FAILED). A background thread keeps repeating discovery into copy-on-write lists,
 * and handler message 0 copies those into the list the adapter shows. Success finishes the
 * activity with result code 200 or 201, while failure shows the failure panel, so the shared
 * fields must be set before connect() runs.
 */
package com.zalletia.hisenseshare;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.appupdate.NetWorkUtil;
import com.zalletia.escreen.util.SharedPreferencesUtil;
import com.zalletia.helper.DeviceConnectionHelper;
import com.zalletia.hisenseshare.tvremote.CommandHanler;
import com.zalletia.hisenseshare.wifi.WifiConnectHelper;
import com.zalletia.utils.NetworkUtils;
import com.zalletia.utils.PermissionUtils;
import com.belnenex.client.util.CommonUtils;
import com.belnenex.util.DeviceInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

/**
 * PermissionsDispatcher generates HisenseQRActivityPermissionsDispatcher from this annotation;
 * onCreate uses it so resolveNFCResult runs only once coarse location is granted, and
 * onRequestPermissionsResult forwards grant results to it.
 */
@RuntimePermissions
public class HisenseQRActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private LinearLayout ll_scan_qr;
    /**
     * Handler message code that only shows the empty-password toast; it must not collide with the
     * other codes handled in mHandler.
     */
    public static final int MSG_CONNECT_EMPTY = 4;//密码为空
    /**
     * Handler message code sent by connect() after a QR or list connection; its case decides
     * between asking for a password and going straight to the host-port step.
     */
    public static final int CHECK_PASSWORD = 5;//密码连接
    private LinearLayout ll_connect_success, ll_connecting, ll_faild, ll_not_authorization, ll_device_list;
    private ImageView iv_connecting, iv_wifi, ivNfcadd, ivScanQr;
    private ContextApp app;
    private Button bt_reconnect, hisense_tv_help;
    private TextView tv_scan_faild, tv_device_empty_tip, tvVersionName, tv_scan_tip_faild;
    private TextView tv_scan_success, tv_nfc_not_authorization, tvNFCNotSupport, tv_scan_tip2, tv_setting_nfc;
    private LinearLayout llNotsSupport, ll_nfc;
    private EditText etPinCode;

    private RotateAnimation rotateAnimation;
    private ImageView iv_button_left;
    private String name;
    private DeviceConnectionHelper helper;

    private ArrayList<String> nfcIpList;
    private boolean isRegistered;
    private String device_name, android_ip, pinCode;
    /**
     * Public and static, so the value outlives this activity instance; paths that join Wi-Fi or
     * connect directly set it true, and a list tap sets it false.
     */
    public static boolean isSayHello = true;
    /**
     * Set true as soon as a socket connects and again when the success message is handled; being
     * static, it keeps its value after this activity finishes.
     */
    public static boolean isConnected;
    protected NfcAdapter mNfcAdapter;

    private TextView tv_password_wrong;

    private boolean connectNFC;
    /**
     * Boxed flag filled from the features string inside connect(); message 2000 unboxes it to
     * choose between immediate success and an extra host-port connection.
     */
    private Boolean isServerPro;
    /**
     * Volatile because the discovery thread polls it while onDestroy writes it on the UI thread;
     * once true, both the outer thread loop and the receive loop in findDevices stop.
     */
    private volatile boolean isFinish;

    /**
     * Used only as the monitor object of the synchronized block around findDevices.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * wifiConnectCount caps Wi-Fi join retries below Android Q and countHostNumber caps host-port
     * retries, each allowing two extra attempts; connectScanWifi resets countNumber and
     * wifiConnectCount to zero.
     */
    private int countNumber = 0, countHostNumber = 0, wifiConnectCount = 0;
    /**
     * Placeholder text returned when the real SSID is hidden; getWifiSSID treats a match, compared
     * without case, as a failed read.
     */
    private final static String WIFISSID_UNKNOW = "<unknown ssid>";


    //adapter
    private ListView lv_list;
    private BoxAdapter boxAdapter;

    /**
     * IPs of devices seen by discovery, kept parallel to devices so a reply from a known IP adds
     * no second entry.
     */
    private final List<String> ips = new CopyOnWriteArrayList<String>();
    /**
     * Written only by the discovery thread. Copy-on-write lets findDevices remove entries inside
     * its for-each loops without a ConcurrentModificationException, because each loop iterates a
     * snapshot.
     */
    private final List<DeviceInfo> devices = new CopyOnWriteArrayList<DeviceInfo>();
    /**
     * Backing list of BoxAdapter, replaced wholesale on the UI thread by handler message 0 and
     * read by onItemClick by position.
     */
    private final List<DeviceInfo> list = new CopyOnWriteArrayList<DeviceInfo>();

    private WifiManager mWifiManager;
    private WifiConnectHelper mWifiConnectHelper;
    /**
     * scanSSid, scanPassword and scanIp come from the QR or NFC payload, and locationIp from the
     * QR "LocationIP" key; the Wi-Fi join in CONNECT_WIFI_PROGRESS reads them, so they must be set
     * before that message is sent.
     */
    private String scanSSid, scanPassword, scanIp, wifiName, locationIp, localSSid;
    /**
     * Copied from the launching intent's "newIntent" extra (default 0); values 1 and 2 make a
     * successful connection finish with result code 201 instead of 200.
     */
    private int newIntent;

    private boolean isAp;
    private Boolean isClick = false;
    private CommandHanler mCommandHanler;
    private ContextApp mApp;
    private List<ScanResult> wifiList;
    private ExecutorService mExecutorService;

    final String[] PERMISSION_STARTQRCODE = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    final String[] PERMISSION_STARTQRCODE33 = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA};

    private NetworkInfo wifiNetwork;

    /**
     * Shared retry budget for connect() when the server-info reply is not valid JSON; it is only
     * decremented, so at most three such retries are ever made by this instance.
     */
    private int reconnectCount = 3;

    private static final int REQUEST_STORAGE_PERMISSION = 1112;
    private static final int REQUEST_CAMERA_PERMISSION = 1113;

    /**
     * Points at the most recently created instance; onCreate assigns it.
     */
    public static HisenseQRActivity instance;
    public static HisenseQRActivity getInstance() {
        return instance;
    }


    /**
     * Bound to the main looper, so every case may touch views even when the message comes from the
     * discovery thread, the executor or a connection callback.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent at the end of each discovery pass. The visibility test runs before the
                // copy, so a first device appears one pass later: the list is empty when the
                // device is first copied in, and on the next pass its size is 1 and the list view
                // is shown.
                case 0:
                    if (list.size() > 0) {
                        tv_device_empty_tip.setVisibility(View.GONE);
                        lv_list.setVisibility(View.VISIBLE);
                    }
                    list.clear();
                    list.addAll(devices);


                    boxAdapter.notifyDataSetChanged();

                    break;

                // Removes the 60-second failure timeout that resolveNFCResult schedules, so a late
                // timeout cannot replace the success panel.
                case ConnectStatus.CONNECT_DEVICE_SUCCESS:
                    Log.d("SHY", "connect device success");
                    isConnected = true;
                    mHandler.removeMessages(ConnectStatus.CONNECT_DEVICE_FAILED);
                    isClick = false;
                    ll_scan_qr.setVisibility(View.INVISIBLE);
                    tvVersionName.setVisibility(View.INVISIBLE);
                    ll_connecting.setVisibility(View.INVISIBLE);
                    if (!TextUtils.isEmpty(device_name)) {
                        tv_scan_success.setText(device_name);
                    } else {
                        tv_scan_success.setText(name);
                    }
                    ll_connect_success.setVisibility(View.VISIBLE);
                    // The 200 ms delay keeps the success panel on screen briefly before the
                    // activity finishes with its result code.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (newIntent == 1 || newIntent == 2) {
                                Intent intent = new Intent();
                                setResult(201, intent);
                                finish();

                            } else {

                                Intent intent = new Intent();
                                setResult(200, intent);
                                finish();
                            }

                        }
                    }, 200);
                    // Cleared so a later attempt does not show this device name on the success or
                    // failure panel.
                    name = "";

                    break;
                // The message object is a String only when authPassword sends it; it is null for
                // every other sender, which selects the generic failure text.
                case ConnectStatus.CONNECT_DEVICE_FAILED:
                    isClick = false;
                    String errorMsg = (String) msg.obj;
                    // Clearing scanSSid means a later join attempt does not reuse the SSID from a
                    // failed scan.
                    scanSSid = null;
                    ll_scan_qr.setVisibility(View.INVISIBLE);
                    ll_connecting.setVisibility(View.INVISIBLE);
                    tvVersionName.setVisibility(View.INVISIBLE);
                    tv_scan_faild.setText(name);
                    ll_faild.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(errorMsg) && errorMsg.equals("password error")) {
                        tv_scan_tip_faild.setText(getString(R.string.tv_password_error));
                    } else {
                        tv_scan_tip_faild.setText(getString(R.string.connect_faild_tv));
                    }
                    name = "";
                    break;
                case MSG_CONNECT_EMPTY:
                    Toast.makeText(getApplicationContext(), getString(R.string.tv_password_empty), Toast.LENGTH_SHORT).show();
                    break;
                // Asks for a password only when the device reports a password configuration and
                // the attempt began from a list tap; otherwise it greets the device and moves to
                // message 2000.
                case CHECK_PASSWORD:

                    if (!mCommandHanler.checkPasswordConfig() || !isClick) {
                        mCommandHanler.sayHello();
                        mHandler.sendEmptyMessage(2000);
                    } else {
                        showInputDialog(device_name);
                    }
                    break;

                // Started from onResume five seconds after resume, then reposts itself every
                // second. It only ever shows the empty tip; message 0 hides it again once devices
                // exist.
                case HisenseQRActivity.NOT_FIND_DEVICE:

                    if (list.size() == 0) {
                        lv_list.setVisibility(View.GONE);
                        tv_device_empty_tip.setVisibility(View.VISIBLE);
                    }

                    mHandler.sendEmptyMessageDelayed(HisenseQRActivity.NOT_FIND_DEVICE, 1000);
                    break;

                // Joins the Wi-Fi named in the scan. Android Q and later use
                // DeviceConnectionHelper.connectAP; older versions use WifiConnectHelper, which
                // retries by resending this same message.
                case ConnectStatus.CONNECT_WIFI_PROGRESS:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                        // An open network has no password, so null becomes an empty string before
                        // it reaches connectAP.
                        if (TextUtils.isEmpty(scanPassword)) {
                            scanPassword = "";
                        }
                        helper.connectAP(scanSSid, scanPassword, new DeviceConnectionHelper.ConnectApCallback() {
                            @Override
                            public void onSuccess() {
                                Log.d("SHY", "connectAP success...");
                                mHandler.sendEmptyMessage(ConnectStatus.CONNECT_WIFI_SUCCESS);
                                isSayHello = true;
                                if (connectNFC && scanIp.equals("10.0.0.1")) {
                                    String gateway = getGatewayIP();
                                    Log.d("LXP", "gateway:" + gateway);
                                    connect(gateway, name, false);
                                } else {
                                    connect(scanIp, name, false);
                                }
                            }

                            @Override
                            public void onError() {
                                Log.d("SHY", "connectAP error...");
                                Log.d("SHY", "use localIp to connect device.. " + locationIp);
                                // If joining fails, the QR "LocationIP" is tried; if there is
                                // none, the phone's own local IP is used, and a SocketException
                                // from that lookup escapes as a RuntimeException.
                                if (TextUtils.isEmpty(locationIp)) {
                                    try {
                                        locationIp = NetworkUtils.getLocalIP(HisenseQRActivity.this);
                                    } catch (SocketException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                                Log.d("SHY", "locationIp: " + locationIp);
                                connect(locationIp, name, false);
                                HisenseClientActivity.isNfcConnect = false;
                            }
                        });

                    } else {
                        mWifiConnectHelper.connect(scanSSid, scanPassword, new WifiConnectHelper.Callback() {
                            @Override
                            public void onSuccess() {
                                mWifiManager.getConnectionInfo();
                                mHandler.sendEmptyMessage(ConnectStatus.CONNECT_WIFI_SUCCESS);
                                isSayHello = true;
                                connect(scanIp, name, false);
                            }

                            @Override
                            public void onFailure(int reason, String description) {
                                // Allows three attempts in total: failures with the count at 0 and
                                // at 1 each resend this message, and the third failure (count 2)
                                // reports failure. connectScanWifi resets the count.
                                if (wifiConnectCount < 2) {
                                    wifiConnectCount++;

                                    mHandler.sendEmptyMessage(ConnectStatus.CONNECT_WIFI_PROGRESS);
                                } else {
                                    mHandler.sendEmptyMessage(ConnectStatus.CONNECT_DEVICE_FAILED);

                                }

                            }

                            @Override
                            public void onIgnored(int reason) {

                            }
                        });
                    }

                    break;
                // Refreshes the NFC panel every two seconds, so turning NFC on in system settings
                // is picked up without a resume. The three branches cover no adapter, adapter
                // disabled, and adapter enabled.
                case 9999:
                    if (mNfcAdapter == null) {
                        ivScanQr.setVisibility(View.GONE);
                        tv_scan_tip2.setVisibility(View.GONE);
                        tv_setting_nfc.setVisibility(View.GONE);
                        ll_not_authorization.setVisibility(View.GONE);
                        tvNFCNotSupport.setVisibility(View.VISIBLE);
                        tvNFCNotSupport.setText(getString(R.string.tv_nfc_not_support));
                        llNotsSupport.setVisibility(View.VISIBLE);
                        ll_not_authorization.setVisibility(View.GONE);
                        ivNfcadd.setVisibility(View.GONE);

                    } else if ((mNfcAdapter != null) && !mNfcAdapter.isEnabled()) {
                        ivScanQr.setVisibility(View.GONE);
                        tv_scan_tip2.setVisibility(View.GONE);
                        tvNFCNotSupport.setVisibility(View.GONE);
                        tv_setting_nfc.setVisibility(View.VISIBLE);
                        ll_not_authorization.setVisibility(View.VISIBLE);
                        llNotsSupport.setVisibility(View.GONE);
                        ivNfcadd.setVisibility(View.GONE);

                    } else if ((mNfcAdapter != null) && mNfcAdapter.isEnabled()) {
                        tvNFCNotSupport.setVisibility(View.GONE);
                        llNotsSupport.setVisibility(View.GONE);
                        tv_setting_nfc.setVisibility(View.GONE);
                        ll_not_authorization.setVisibility(View.GONE);
                        ivScanQr.setVisibility(View.VISIBLE);
                        tv_scan_tip2.setVisibility(View.VISIBLE);
                        tv_scan_tip2.setText(getString(R.string.tv_nfc_tips));
                        ivNfcadd.setVisibility(View.GONE);
                    }
                    mHandler.sendEmptyMessageDelayed(9999, 2000);
                    break;
                // Non-pro servers are done at this point. Pro servers also need the host-port
                // socket, stored in the application object and tried up to three times through
                // countHostNumber before failing.
                case 2000:
                    if (!isServerPro) {
                        mHandler.sendEmptyMessage(HisenseQRActivity.ConnectStatus.CONNECT_DEVICE_SUCCESS);
                    } else {
                        helper.connectHostPort(mApp.getIp(), new DeviceConnectionHelper.HostCallback() {

                            @Override
                            public void hostSuccess(Socket socket) {
                                app.setmHostSocket(socket);
                                mHandler.sendEmptyMessage(HisenseQRActivity.ConnectStatus.CONNECT_DEVICE_SUCCESS);
                            }

                            @Override
                            public void hostFaild() {
                                if (countHostNumber < 2) {
                                    countHostNumber++;
                                    mHandler.sendEmptyMessage(2000);
                                } else {
                                    mHandler.sendEmptyMessage(HisenseQRActivity.ConnectStatus.CONNECT_DEVICE_FAILED);
                                }
                            }

                        });
                    }
                    break;
                // Sent from the executor thread by connectScanWifi; handling it here starts the
                // permission checks and the QR screen on the UI thread.
                case 102:
                    startQrcodeWithPermission();
                    break;

            }
        }
    };
    private String getGatewayIP() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        int gatewayIp = dhcpInfo.gateway;
        return Formatter.formatIpAddress(gatewayIp);
    }

    public WifiInfo getWifiInfo() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    /**
     * Handler code for the repeating "no device found" check.
     */
    public static final int NOT_FIND_DEVICE = 6;

    /**
     * Handler codes for connection progress. Negative values mean failure or progress and positive
     * values mean success, and they share mHandler's code space with 0, 4, 5, 6, 102, 2000 and
     * 9999, so any new code must not collide.
     */
    public interface ConnectStatus {
        int CONNECT_DEVICE_FAILED = -2;
        int CONNECT_DEVICE_SUCCESS = 2;

        int CONNECT_WIFI_FAILED = -1;
        int CONNECT_WIFI_SUCCESS = 1;
        int CONNECT_WIFI_PROGRESS = -3;
    }

    /**
     * Shows each discovered device's name in a box_item row and builds a fresh row view on every
     * getView call.
     */
    public class BoxAdapter extends BaseAdapter {
        private final List<DeviceInfo> mDevices;
        private final LayoutInflater mInflater;


        private TextView name;

        /**
         * Keeps a reference to the list, not a copy, so the replacement done by message 0 shows
         * after notifyDataSetChanged.
         */
        BoxAdapter(List<DeviceInfo> devices) {
            mDevices = devices;
            mInflater = LayoutInflater.from(HisenseQRActivity.this);
        }

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so an id is only meaningful while the list is unchanged.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(getApplicationContext(), R.layout.box_item, null);
            TextView name = (TextView) view.findViewById(R.id.text1);
            ImageView imageView = (ImageView) view.findViewById(R.id.text2);
            name.setText(mDevices.get(position).name);

            return view;
        }


    }

    /**
     * Connects to the tapped device. isClick=true lets CHECK_PASSWORD prompt for a password and
     * lets connect() follow the ".1" redirect, and device_name gives the password dialog a title.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        DeviceInfo item = list.get(position);
        ll_scan_qr.setVisibility(View.INVISIBLE);
        ll_connecting.setVisibility(View.VISIBLE);
        rotate();
        tvVersionName.setVisibility(View.INVISIBLE);
        connectNFC = false;
        isSayHello = false;
        device_name = item.name;
        isClick = true;
        connect(item.ip, item.name, false);

    }

    /**
     * init() must bind views before initData(), which wires lv_list to the adapter, and both must
     * finish before discovery starts, because message 0 uses the adapter. The 9999 message sent
     * before init() is handled only after onCreate returns, so its views are bound by then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hisense_qr_main);
        ActivityHelper.addActivity(this);
        isFinish = false;
        instance = this;
        // Single-thread executor used for Wi-Fi enabling and some connect() calls, so those run
        // one after another and off the UI thread.
        mExecutorService = Executors.newSingleThreadExecutor();
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        mHandler.sendEmptyMessage(9999);
        HeartBeatServer.isOnForeground = true;
        init();
        initData();
        FindDevicesThread();
        String nfcData = getIntent().getStringExtra("nfcData");
        newIntent = getIntent().getIntExtra("newIntent", 0);
        Log.d("SHY", "HisenseQRActivity onCreate...  nfcData:" + nfcData);
        if (nfcData != null) {
            // The generated dispatcher calls resolveNFCResult directly if location is already
            // granted, and otherwise requests it first.
            HisenseQRActivityPermissionsDispatcher.resolveNFCResultWithPermissionCheck(this, nfcData);
        } else {
            Log.d("SHY", "HisenseQRActivity nfcData is null...");
        }
    }

    @NeedsPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    public void resolveNFCResult(String nfcData) {
        Log.d("SHY", "resolveNFCResult...");
        PermissionUtils.requestLocationPermissions(this, LOCATION_REQUEST_CODE);
        // Only makes sure Wi-Fi is on; false means no QR scan is started afterward.
        connectScanWifi(false);
        if (ll_faild.getVisibility() == View.VISIBLE) {
            ll_faild.setVisibility(View.INVISIBLE);
        }
        ll_scan_qr.setVisibility(View.INVISIBLE);
        ll_connecting.setVisibility(View.VISIBLE);
        rotate();
        tvVersionName.setVisibility(View.INVISIBLE);
        // Timeout that fails the attempt after 60 seconds unless the success case removes it
        // first.
        mHandler.sendEmptyMessageDelayed(ConnectStatus.CONNECT_DEVICE_FAILED, 60000);
        String[] split = nfcData.split("&");
        for (String s : split) {
            String key = "";
            String value = "";
            // Splitting on every "=" keeps only the text between the first and second "=", so
            // "ps=a=b" gives "a"; a part with no "=" becomes a key with an empty value.
            String[] r = s.split("=");
            if (r.length > 1) {
                key = r[0];
                value = r[1];
            } else {
                key = r[0];
                value = "";
            }
            System.out.println(key + ": " + value);

            if (key.equalsIgnoreCase("ssid")) {
                scanSSid = value;
            } else if (key.equalsIgnoreCase("ip")) {
                // Keeps only the host before ":", dropping any port.
                if (!TextUtils.isEmpty(value))
                    scanIp = value.split(":")[0];
            } else if (key.equalsIgnoreCase("ps")) {
                // Both "ps" and "password" set the password, so whichever appears later in the
                // text wins.
                scanPassword = value;
            } else if (key.equalsIgnoreCase("isAp")) {
                isAp = Boolean.parseBoolean(value.trim());
            } else if (key.equalsIgnoreCase("password")) {
                scanPassword = value;
            }

        }

        Log.d("SHY", "scanSSid:" + scanSSid + "==scanIp:" + scanIp + "==scanPassword:" + (TextUtils.isEmpty(scanPassword) ? "" : "***") + "==isAp:" + isAp);

        // Without an SSID there is nothing to join, so the attempt fails at once.
        if (TextUtils.isEmpty(scanSSid)) {
            mHandler.sendEmptyMessage(ConnectStatus.CONNECT_DEVICE_FAILED);
            Toast.makeText(getApplicationContext(), getString(R.string.hotspot_connect), Toast.LENGTH_LONG).show();
            return;
        }
        connectNFC = true;

        // AP mode joins the device's Wi-Fi only when the phone is on a different SSID and also
        // outside the device's first three address octets; if either matches, it connects
        // directly.
        if (isAp && !TextUtils.isEmpty(scanSSid) && !TextUtils.isEmpty(scanIp)) {//use ap

            String ssid = getSSID();
            Log.d("SHY", "ssid:" + ssid + "   scanSSid:" + scanSSid);
            Log.d("SHY", "isSameNetwork(scanIp):" + isSameNetwork(scanIp));

            if (!ssid.equals(scanSSid) && !isSameNetwork(scanIp)) {
                Log.d("SHY", "not same ap, to CONNECT_WIFI_PROGRESS ");
                mHandler.sendEmptyMessage(ConnectStatus.CONNECT_WIFI_PROGRESS);

            } else {
                Log.d("SHY", "same ap   isConnected:" + isConnected);
                connect(scanIp, null, false);
            }
        } else {
            // Without AP mode, or without an IP, the phone connects directly; scanIp may be null
            // here if the text had no usable "ip" key.
            isSayHello = true;
            connect(scanIp, null, false);
        }
    }

    /**
     * Must run after init(), since it uses lv_list. It also binds tvVersionName, which the handler
     * cases use later.
     */
    private void initData() {
        mApp = (ContextApp) getApplication();
        mCommandHanler = new CommandHanler(mApp);
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Boolean is5G = mWifiManager.is5GHzBandSupported();

        // getSSID() on WifiInfo returns the name wrapped in double quotes, and those are stripped
        // here.
        localSSid = mWifiManager.getConnectionInfo().getSSID().replace("\"", "");

        boxAdapter = new BoxAdapter(list);
        lv_list.setAdapter(boxAdapter);
        lv_list.setOnItemClickListener(this);
        app = (ContextApp) getApplication();
        // Shared DeviceConnectionHelper that performs the socket, AP and host-port connections
        // used by connect() and the handler.
        helper = DeviceConnectionHelper.getSingle(this.app, this);
        nfcIpList = new ArrayList<String>();
        mHandler.sendEmptyMessage(9999);
        tvVersionName = findViewById(R.id.tv_verson_name);
        String versionName = getVersionName(this);
        tvVersionName.setText(versionName);


    }




    /**
     * Binds views and click handlers; both pin entry paths start a connection from here.
     */
    private void init() {
        mWifiConnectHelper = new WifiConnectHelper(this);

        findViewById(R.id.iv_scanqr).setOnClickListener(this);
        ll_scan_qr = (LinearLayout) findViewById(R.id.ll_scan_qr);
        ll_connect_success = (LinearLayout) findViewById(R.id.ll_connect_success);
        ll_connecting = (LinearLayout) findViewById(R.id.ll_connecting);
        ll_faild = (LinearLayout) findViewById(R.id.ll_faild);
        iv_connecting = (ImageView) findViewById(R.id.iv_connecting);
        tv_scan_success = (TextView) findViewById(R.id.tv_scan_success);
        tv_scan_faild = (TextView) findViewById(R.id.tv_scan_faild);
        iv_wifi = (ImageView) findViewById(R.id.iv_wifi);
        bt_reconnect = (Button) findViewById(R.id.bt_reconnect);
        bt_reconnect.setOnClickListener(this);
        hisense_tv_help = (Button) findViewById(R.id.hisense_tv_help);
        hisense_tv_help.setOnClickListener(this);
        iv_button_left = (ImageView) findViewById(R.id.iv_button_left);
        iv_button_left.setOnClickListener(this);
        lv_list = (ListView) findViewById(R.id.device_rv_view);
        lv_list.setOnItemClickListener(this);
        tv_device_empty_tip = (TextView) findViewById(R.id.tv_device_empty_tip);
        llNotsSupport = (LinearLayout) findViewById(R.id.ll_not_support);
        tv_scan_tip2 = (TextView) findViewById(R.id.tv_scan_tip2);
        tvNFCNotSupport = (TextView) findViewById(R.id.tv_nfc_not_support);
        ivScanQr = (ImageView) findViewById(R.id.iv_scanqr1);
        etPinCode = (EditText) findViewById(R.id.et_pin_code);
        etPinCode.setTransformationMethod(new TransformationMethod());
        etPinCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Letters are uppercased so the pin decodes the same whatever keyboard case was
                // used, and connect() uppercases the text again for its password check.
                String text = editable.toString().toUpperCase().trim();
                pinCode = text;
                Log.d("SHY", "text:" + text);
                // Exactly eight characters start a connection by themselves: all digits are
                // decoded by eightPinToIp, and any other mix by CommonUtils.charToIP.
                if (text.length() == 8) {
                    Log.d("SHY", "go to pin connect...");
                    String ip;
                    boolean digitsOnly = TextUtils.isDigitsOnly(text);
                    if (digitsOnly) {
                        ip = eightPinToIp(text);
                        Log.d("SHY", "eightPinToIp...");
                    } else {
                        ip = CommonUtils.charToIP(text);
                        Log.d("SHY", "charToIP...");
                    }
                    Log.d("SHY", "ipAddress:" + ip);
                    connect(ip, "", true);
                    connectNFC = false;
                    ll_scan_qr.setVisibility(View.INVISIBLE);
                    ll_connecting.setVisibility(View.VISIBLE);
                    rotate();
                    tvVersionName.setVisibility(View.INVISIBLE);
                    hideSoftInput(etPinCode);
                }
            }
        });
        etPinCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String text = v.getText().toString().toUpperCase().trim();
                // Pressing Done or Enter connects with whatever length was typed and always
                // decodes with charToIP, even for digits.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    String ip = CommonUtils.charToIP(text);
                    Log.d("SHY", "ipAddress:" + ip);
                    connect(ip, "", true);
                    connectNFC = false;
                    ll_scan_qr.setVisibility(View.INVISIBLE);
                    ll_connecting.setVisibility(View.VISIBLE);
                    rotate();
                    tvVersionName.setVisibility(View.INVISIBLE);
                    hideSoftInput(etPinCode);
                    return true;
                }
                return false;
            }
        });


        tv_nfc_not_authorization = (TextView) findViewById(R.id.tv_nfc_not_authorization);
        tv_setting_nfc = (TextView) findViewById(R.id.tv_setting_nfc);
        tv_setting_nfc.setOnClickListener(this);
        ll_not_authorization = (LinearLayout) findViewById(R.id.ll_not_authorization);
        tv_scan_tip_faild = (TextView) findViewById(R.id.tv_scan_tip_faild);
        ll_nfc = (LinearLayout) findViewById(R.id.ll_nfc);
        ll_device_list = (LinearLayout) findViewById(R.id.ll_device_list);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ll_device_list.getLayoutParams();
        ll_scan_qr.setWeightSum(3);
        ll_nfc.setVisibility(View.VISIBLE);
        layoutParams.setMargins(0, 30, 0, 0);
        ll_device_list.setLayoutParams(layoutParams);
        ivNfcadd = (ImageView) findViewById(R.id.iv_nfc_add);
        ivNfcadd.setOnClickListener(this);


    }

    /**
     * Turns an eight-digit pin into an IPv4 address. Subtract the pin from 99999999, XOR with
     * 0xe033, and take the next three bytes as octets two to four, while the first octet comes
     * from the phone's own address. Example: "99999999" gives 0, then 0xe033, so the octets are 0,
     * 224 and 51.
     */
    public String eightPinToIp(String pin) {
        Integer integer = Integer.valueOf(pin);
        integer = 99999999 - integer;
        Integer ip5 = integer ^ 0xe033;
        Integer ip2 = ip5 % 0x1000000 / 0x10000;
        Integer ip3 = ip5 % 0x10000 / 0x100;
        Integer ip4 = ip5 % 0x100;
        Log.d("SHY", "ip2:" + ip2 + ":" + "ip3:" + ip3 + ":" + "ip4:" + ip4);
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        Integer ipAddress = wm.getConnectionInfo().getIpAddress();
        Log.d("SHY", "ipaddress:" + ipAddress);
        Integer ipOne = ipAddress & 255;
        Integer ipTwo = (ipAddress >> 8) & 255;
        Log.d("SHY", "ipOne:" + ipOne + "===" + "ipTwo:" + ipTwo);
        int ipThree = (ipAddress >> 16) & 255;
        String iP = "";
        if (ipOne == 172) {
            iP = String.format("%d.%d.%d.%d", ipOne, ipTwo, ipThree, 1);
        } else {
            iP = String.format("%d.%d.%d.%d", ipOne, ip2, ip3, ip4);
        }
        return iP;
    }

    /**
     * Runs discovery passes on a plain thread until isFinish is set, waiting one second after each
     * pass; a pass can last longer because findDevices reads replies until a receive times out.
     */
    void FindDevicesThread() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (!isFinish) {
                    synchronized (lock) {
                        findDevices();
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private static final int LOCATION_REQUEST_CODE = 5250;

    /**
     * One discovery pass: bind a UDP socket, broadcast the probe, read replies until a 500 ms
     * receive timeout ends the loop through the outer catch, age out stale devices, and post
     * message 0.
     */
    public void findDevices() {
        boolean succ = false;
        int port = Constants.BROADCAST_PORT;
        DatagramSocket socket = null;
        // If Constants.BROADCAST_PORT is already taken, the next port up is tried, one after
        // another, until a bind succeeds.
        while (!succ) {
            try {
                socket = new DatagramSocket(port);
                socket.setReuseAddress(true);
                succ = true;
            } catch (Exception e) {
                succ = false;
            }
            port++;
        }
        try {
            // The probe is sent before setBroadcast(true) and the timeout are applied; any
            // exception here skips the receive loop and only ages the known devices.
            sendPacket(socket, getBroadcastAddress(this));
            socket.setBroadcast(true);
            socket.setSoTimeout(500);
            succ = true;
        } catch (Exception e) {
            e.printStackTrace();
            succ = false;
        }

        if (succ) {
            try {
                while (!isFinish) {
                    byte[] buffer = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String data = new String(packet.getData(), 0, packet.getLength());
                    // Only replies that begin with the text "Hisense516Pro" count. The probe from
                    // sendPacket starts with 20 header bytes, so if it loops back to this socket
                    // it falls to the aging branch.
                    if (data.startsWith("Hisense516Pro")) {
                        String ip = packet.getAddress().getHostAddress();
                        String[] fields = data.split(":");
                        // Colon-separated reply: field 1 is the name, fields 2 and 3 go to the
                        // DeviceInfo constructor, and field 5, when present, is the feature
                        // string, defaulting to "sn=0x0000". Fewer than four fields throws, and
                        // the outer catch ends the pass as a timeout would.
                        DeviceInfo device = new DeviceInfo(fields[1], ip, fields[2], fields[3], fields.length > 5 ? fields[5] : "sn=0x0000");
                        // ips deduplicates by address, so a device that answers every pass is
                        // added only once.
                        if (!ips.contains(ip)) {
                            devices.add(device);
                            ips.add(ip);
                        }
                        // Each reply refreshes the matching entry's score and last-seen time and
                        // copies a changed name or mSF from the new reply.
                        for (DeviceInfo d : devices) {
                            if (d.ip.equalsIgnoreCase(device.ip)) {
                                d.fullScore();
                                d.setOnlineTime(SystemClock.uptimeMillis());
                                if (!d.name.equals(device.name)) {
                                    d.name = device.name;
                                }
                                if (!d.mSF.equals(device.mSF)) {
                                    d.mSF = device.mSF;
                                }
                            }
                        }

                        // Every received packet ages every entry; an entry not seen for more than
                        // 15 seconds is dropped from both lists. For example, last seen at uptime
                        // 100000 ms, it goes once uptime passes 115000.
                        for (DeviceInfo d : devices) {
                            d.decScore();
                            if ((SystemClock.uptimeMillis() - d.getOnlineTime()) > 15 * 1000) {
                                ips.remove(d.ip);
                                devices.remove(d);
                            }
                        }
                    } else {
                        for (DeviceInfo d : devices) {
                            d.decScore();
                            if ((SystemClock.uptimeMillis() - d.getOnlineTime()) > 15 * 1000) {
                                ips.remove(d.ip);
                                devices.remove(d);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        } else {
            // When socket setup or sending failed, no replies are read, but known devices still
            // age and expire.
            for (DeviceInfo d : devices) {
                d.decScore();
                if ((SystemClock.uptimeMillis() - d.getOnlineTime()) > 15 * 1000) {
                    ips.remove(d.ip);
                    devices.remove(d);
                }
            }
        }

        try {
            socket.disconnect();
            socket.close();
        } catch (Exception e) {
        }

        // Posts the refreshed devices to the UI thread, where message 0 copies them into the
        // adapter's list.
        mHandler.sendEmptyMessage(0);
    }

    /**
     * Builds the 50-byte probe: five big-endian ints at offsets 0 to 16, all zero except offset
     * 12, which holds the header length 13, then the ASCII text "Hisense516Pro" from offset 20,
     * with the rest zero. It is sent to every address on Constants.BROADCAST_PORT.
     */
    private void sendPacket(DatagramSocket socket, List<InetAddress> addresses) throws IOException {
        byte[] head = "Hisense516Pro".getBytes();
        byte[] data = new byte[50];
        int2ByteArray(data, 0, 0);
        int2ByteArray(data, 4, 0);
        int2ByteArray(data, 8, 0);
        int2ByteArray(data, 12, head.length);
        int2ByteArray(data, 16, 0);
        System.arraycopy(head, 0, data, 20, head.length);
        for (InetAddress address : addresses) {
            DatagramPacket sendpacket = new DatagramPacket(data, data.length, address, Constants.BROADCAST_PORT);
            socket.send(sendpacket);
        }
    }

    /**
     * Writes the int big-endian into four bytes starting at pos, for example 13 becomes 00 00 00
     * 0D; the caller must leave four bytes of room.
     */
    private static void int2ByteArray(byte[] content, int pos, int data) {
        content[pos++] = (byte) ((data >> 24) & 0xff);
        content[pos++] = (byte) ((data >> 16) & 0xff);
        content[pos++] = (byte) ((data >> 8) & 0xff);
        content[pos++] = (byte) ((data >> 0) & 0xff);
    }

    /**
     * Request code shared by the QR screen and the app-settings screen opened after a denied
     * permission.
     */
    private final int CODE_RESULT_CAMERA = 20;

    /**
     * Every "%" is first doubled to "%25" so the decode of the whole string leaves literal percent
     * signs intact; each key and value is then decoded again, escaping only "%" not followed by
     * two hex digits. Example: "name=a%20b" becomes "name=a%2520b", then "name=a%20b", then the
     * value "a b". Pairs without "=" are skipped and a repeated key keeps its last value.
     */
    public static Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        query = query.replaceAll("%", "%25");
        // Because the whole string is decoded before the split on "&", an original "%26" ends up
        // as an "&" in a value instead of splitting pairs, and "+" turns into a space in both
        // decodes.
        String[] pairArr = URLDecoder.decode(query, "utf8").split("&");
        for (String pair : pairArr) {
            int idx = pair.indexOf("=");
            if (idx != -1) {
                String key = URLDecoder.decode(pair.substring(0, idx).replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
                String value = URLDecoder.decode(pair.substring(idx + 1).replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");

                map.put(key, value);
            }
        }

        return map;
    }

    /**
     * Asks for the TV password, with the device name in the title. Setting the private "mShowing"
     * flag on the dialog's superclass to false before the button's automatic dismiss leaves the
     * dialog open after an empty entry, and setting it back to true lets it close normally.
     */
    private void showInputDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String input_pwd = String.format(getString(R.string.main_input_pwd), message);
        // Stored so the failure panel can show this device name if the password is rejected.
        name = message;
        builder.setTitle(input_pwd);
        final View contentView = View.inflate(this, R.layout.dialog_input, null);

        builder.setView(contentView);
        builder.setCancelable(false);

        final EditText editText = (EditText) contentView.findViewById(R.id.et_dialog_input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String pwd = editText.getText().toString().trim();
                if (TextUtils.isEmpty(pwd)) {
                    try {
                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mHandler.sendEmptyMessage(MSG_CONNECT_EMPTY);
                } else {
                    try {
                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    authPassword(pwd);
                }
                // Runs on both outcomes, including an empty entry where the dialog stays open.
                name = "";
            }
        });
        // Cancel restores normal dismissal, closes the dialog and reports failure.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                name = "";
                dialog.dismiss();
                mHandler.sendEmptyMessage(ConnectStatus.CONNECT_DEVICE_FAILED);
            }
        });

        final AlertDialog dialog = builder.create();
        // Focus and SOFT_INPUT_STATE_VISIBLE make the keyboard appear together with the dialog.
        editText.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard clicks the OK button, so it goes through the same
                // empty-check path.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btn.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Sends the password to the connected device; a reply containing "check success" shows the
     * connecting panel, then message 2000 is queued before sayHello runs. Any other reply fails
     * with the "password error" text.
     */
    private void authPassword(String password) {

        String result = mCommandHanler.checkPassword(password);


        if (result.contains("check success")) {
            rotate();
            ll_scan_qr.setVisibility(View.INVISIBLE);
            ll_connecting.setVisibility(View.VISIBLE);
            tvVersionName.setVisibility(View.INVISIBLE);
            mHandler.sendEmptyMessage(2000);
            mCommandHanler.sayHello();
        } else {
            Message message = Message.obtain();
            message.what = ConnectStatus.CONNECT_DEVICE_FAILED;
            message.obj = "password error";
            mHandler.sendMessage(message);
        }

    }


    public List<InetAddress> getBroadcastAddress(Context context) throws UnknownHostException {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<InetAddress> broadcastAddress = new ArrayList<>();
        // Setting the system property "tv.address" sends the probe to that address only.
        if (System.getProperty("tv.address") != null) {
            broadcastAddress.add(InetAddress.getByName(System.getProperty("tv.address")));
            return broadcastAddress;
        }
        WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        if (wifiInfo != null && wifiInfo.getIpAddress() != 0) {
            int ipAddress = wifiInfo.getIpAddress();
            String one = Integer.toString(ipAddress & 255);
            String two = Integer.toString(ipAddress >> 8 & 255);
            String three = Integer.toString(ipAddress >> 16 & 255);
            String four = "255";
            String broadcastName = one + "." + two + "." + three + "." + four;
            if (broadcastName.contains("172.20.10.")) {
                broadcastName = "172.20.10.15";
                Log.e("BelneNex", "broadcastName is IPhone AP ip");
                broadcastAddress.add(InetAddress.getByName("172.20.10.15"));
            }
            broadcastAddress.add(InetAddress.getByName(broadcastName));
        }

        if (NetWorkUtil.isWifiApOpen(getApplicationContext())) {
            String apAddress = NetWorkUtil.getWifiApIpAddress();
            if (NetWorkUtil.getWifiApIpAddress() != null) {
                String apBroadcast = apAddress.substring(0, apAddress.lastIndexOf(".")) + ".255";
                Log.d("BelneNex", "getBroadcastAddress===>" + apBroadcast);
                broadcastAddress.add(InetAddress.getByName(apBroadcast));
            }
            broadcastAddress.add(InetAddress.getByName("192.168.43.255"));
        }
        broadcastAddress.add(InetAddress.getByName(Constants.BROADCAST_IP));

        return broadcastAddress;
    }
    /**
     * Resets the retry counters, then on the executor turns Wi-Fi on if needed; with isScan true
     * it posts message 102 so the QR flow starts on the UI thread.
     */
    private void connectScanWifi(final Boolean isScan) {
        countNumber = 0;
        wifiConnectCount = 0;
        mExecutorService.execute(new Runnable() {

            @Override
            public void run() {
                if (!mWifiManager.isWifiEnabled()) {
                    // On Android 10 and later, setWifiEnabled returns false for ordinary apps, so
                    // there the user is sent to the Wi-Fi settings screen instead; its result code
                    // 5000 is not handled in onActivityResult.
                    if (mWifiManager.setWifiEnabled(true)) {
                        if (isScan){
                            mHandler.sendEmptyMessage(102);
                        }
                    } else {
                        Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivityForResult(wifiIntent, 5000);
                    }
                } else {
                    if (isScan){
                        mHandler.sendEmptyMessage(102);
                    }
                }
            }
        });
    }

    /**
     * Opens QRCaptureActivity for a result under CODE_RESULT_CAMERA; onActivityResult parses what
     * it returns.
     */
    public void startQrcode() {
        PermissionUtils.requestLocationPermissions(this, LOCATION_REQUEST_CODE);
        Intent intent = new Intent();
        intent.setClass(this, QRCaptureActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("autoEnlarged", true);

        startActivityForResult(intent, CODE_RESULT_CAMERA);
    }

    /**
     * Repeats the NFC panel logic of message 9999 on every resume, then shows the guide on first
     * launch and returns before the Wi-Fi icon and empty-device timer are set up.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mNfcAdapter == null) {
            ivScanQr.setVisibility(View.GONE);
            tv_scan_tip2.setVisibility(View.GONE);
            tv_setting_nfc.setVisibility(View.GONE);
            ll_not_authorization.setVisibility(View.GONE);
            tvNFCNotSupport.setVisibility(View.VISIBLE);
            tvNFCNotSupport.setText(getString(R.string.tv_nfc_not_support));
            llNotsSupport.setVisibility(View.VISIBLE);
            ll_not_authorization.setVisibility(View.GONE);
        } else if ((mNfcAdapter != null) && !mNfcAdapter.isEnabled()) {
            ivScanQr.setVisibility(View.GONE);
            tv_scan_tip2.setVisibility(View.GONE);
            tvNFCNotSupport.setVisibility(View.GONE);
            tv_setting_nfc.setVisibility(View.VISIBLE);
            ll_not_authorization.setVisibility(View.VISIBLE);
            llNotsSupport.setVisibility(View.GONE);

        } else if ((mNfcAdapter != null) && mNfcAdapter.isEnabled()) {
            tvNFCNotSupport.setVisibility(View.GONE);
            llNotsSupport.setVisibility(View.GONE);
            tv_setting_nfc.setVisibility(View.GONE);
            ll_not_authorization.setVisibility(View.GONE);
            ivScanQr.setVisibility(View.VISIBLE);
            tv_scan_tip2.setVisibility(View.VISIBLE);
            tv_scan_tip2.setText(getString(R.string.tv_nfc_tips));
        }

        Boolean isFirst = SharedPreferencesUtil.getBoolean(this, SharedPreferencesUtil.FIRST_OPEN, true);
        if (isFirst) {
            startActivity(new Intent(HisenseQRActivity.this, WelcomeGuideActivity.class));
            return;
        }


        ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifiNetworkInfo.isConnected()) {
            iv_wifi.setImageResource(R.drawable.icon_wifi_free4);

        } else {
            iv_wifi.setImageResource(R.drawable.icon_wifi_free4_black);
        }


        // Starts the one-second NOT_FIND_DEVICE loop five seconds after resume, giving discovery
        // time to find devices first.
        mHandler.sendEmptyMessageDelayed(NOT_FIND_DEVICE, 5 * 1000);
    }

    private NetworkInfo wifiNetworkInfo;

    /**
     * Dispatches taps on the page's buttons and images by view id.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.iv_button_left:
                Intent connectMethodIntent = new Intent(this, ConnectMethodActivity.class);
                startActivity(connectMethodIntent);
                break;

            case R.id.iv_scanqr:

                // QR scanning goes through the Wi-Fi check first; the camera opens only after
                // message 102 arrives.
                connectScanWifi(true);

                break;
            // Only resets the panels so the user can pick an entry path again; no connection is
            // retried.
            case R.id.bt_reconnect:
                ll_faild.setVisibility(View.INVISIBLE);
                ll_scan_qr.setVisibility(View.VISIBLE);
                tvVersionName.setVisibility(View.VISIBLE);

                break;
            case R.id.hisense_tv_help:
                intent = new Intent(this, MoreHelpActivity.class);
                intent.putExtra("data", "more");
                startActivity(intent);
                break;
            case R.id.tv_setting_nfc:
                intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                startActivity(intent);
                break;
            case R.id.iv_nfc_add:

                Intent nfcWriteIntent = new Intent(this, WriteNFCTextActivity.class);
                startActivity(nfcWriteIntent);
                break;
            default:
                break;
        }

    }

    /**
     * Besides the default finish, closes every activity registered with ActivityHelper, this one
     * included.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityHelper.finishAllActivity();
    }

    /**
     * Only the QR result is handled. A canceled scan or the return from app settings, which shares
     * the request code, does nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        if (requestCode == CODE_RESULT_CAMERA) {
            if (resultCode == RESULT_OK) {
                String scanResult = data.getStringExtra("SCAN_RESULT");
                if (TextUtils.isEmpty(scanResult)) {
                    mHandler.sendEmptyMessage(ConnectStatus.CONNECT_DEVICE_FAILED);
                    return;
                }
                connectNFC = false;
                ll_scan_qr.setVisibility(View.INVISIBLE);
                ll_connecting.setVisibility(View.VISIBLE);

                rotate();

                tvVersionName.setVisibility(View.INVISIBLE);
                Log.d("SHY", "result---->======" + scanResult);

                if (scanResult != null) {
                    try {
                        Map<String, String> params;

                        int index = scanResult.indexOf("?");
                        if (index > 0) {
                            scanResult = scanResult.substring(index + 1);
                            params = splitQuery(scanResult);

                        } else {
                            params = splitQuery(scanResult);
                        }

                        scanSSid = params.get("ssid");
                        Log.d("SHY", "scanSSid:" + scanSSid);
                        scanPassword = params.get("password");
                        Log.d("SHY", "scanPassword:" + (TextUtils.isEmpty(scanPassword) ? "" : "***"));


                        name = params.get("devicename");
                        String ip = params.get("ip");
                        locationIp = params.get("LocationIP");
                        // Boolean.parseBoolean returns false for a missing key, so absent flags
                        // count as false.
                        boolean lanCast = Boolean.parseBoolean(params.get("LANCast"));
                        // A QR without "ip" throws here, and the catch below fails the attempt.
                        int colonIndex = ip.indexOf(":");
                        String is_register = params.get("Registered");
                        isAp = Boolean.parseBoolean(params.get("isAp"));
                        // Any non-empty password forces AP mode, so the Wi-Fi join path is used.
                        if (!TextUtils.isEmpty(scanPassword)) {
                            isAp = true;
                        }
                        Log.d("SHY", "isAp:" + isAp);
                        Boolean isRegister = Boolean.parseBoolean(is_register);
                        scanIp = colonIndex > 0 ? ip.substring(0, colonIndex) : ip;
                        Log.d("SHY", "scanIp:" + scanIp);
                        // A well-formed LocationIP takes priority over the "ip" value as the
                        // connection target.
                        if (!TextUtils.isEmpty(locationIp) && isValidIP(locationIp)) {
                            scanIp = locationIp;
                        }


                        Boolean is5G = mWifiManager.is5GHzBandSupported();

                        // Only an explicit Registered=false rejects the code; without the key the
                        // check is skipped.
                        if (is_register != null && !isRegister) {
                            Toast.makeText(getApplicationContext(), getString(R.string.tv_qr_tips), Toast.LENGTH_SHORT).show();
                            mHandler.sendEmptyMessage(ConnectStatus.CONNECT_DEVICE_FAILED);
                            return;
                        }
                        // Phones without 5 GHz support can only use the LocationIP route; without
                        // it the attempt fails with a toast.
                        if (!is5G) {
                            if (!TextUtils.isEmpty(locationIp)) {
                                isSayHello = true;
                                connect(locationIp, name, false);
                            } else {
                                mHandler.sendEmptyMessage(ConnectStatus.CONNECT_DEVICE_FAILED);
                                Toast.makeText(getApplicationContext(), getString(R.string.support_five), Toast.LENGTH_LONG).show();
                            }


                        } else {

                            // When LAN casting is off or AP mode is on, the phone must be on the
                            // scanned SSID. If it already is, connect() runs on the executor;
                            // otherwise the Wi-Fi join message is sent first.
                            if (!lanCast || isAp) {
                                if (!TextUtils.isEmpty(scanSSid)) {
                                    String ssid = getSSID();
                                    if (!ssid.equals(scanSSid)) {
                                        mHandler.sendEmptyMessage(ConnectStatus.CONNECT_WIFI_PROGRESS);
                                    } else {
                                        mExecutorService.execute(new Runnable() {
                                            public void run() {
                                                connect(scanIp, name, false);
                                            }

                                        });
                                    }
                                } else {
                                    mHandler.sendEmptyMessage(ConnectStatus.CONNECT_DEVICE_FAILED);
                                    Toast.makeText(getApplicationContext(), getString(R.string.hotspot_connect), Toast.LENGTH_LONG).show();
                                }

                            } else {
                                // For LAN casting without AP mode, LocationIP is used if present;
                                // otherwise the attempt fails.
                                if (!TextUtils.isEmpty(locationIp)) {
                                    isSayHello = true;
                                    connect(locationIp, name, false);
                                } else if (isAp) {
                                    mExecutorService.execute(new Runnable() {
                                        public void run() {
                                            connect(scanIp, name, false);
                                        }

                                    });
                                } else {
                                    mHandler.sendEmptyMessage(ConnectStatus.CONNECT_DEVICE_FAILED);
                                }
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(ConnectStatus.CONNECT_DEVICE_FAILED);
                    }

                }
            } else {
                return;
            }


        }


    }
    public String getLocalIP(String ip) {
        String localIp = "";
        if (ip.startsWith("192.168.44")) {
            String deviceIp = NetworkUtils.getWifiIp(this);
            String[] split = deviceIp.split("\\.");
            localIp = split[0] + "." + split[1] + "." + split[2] + ".1";
        }

        return localIp;
    }

    /**
     * Starts an asynchronous socket connection. The callback stores the socket with port 8121,
     * checks the pin when isPin is set, reads server info and features, and then picks the next
     * step from isClick, isPin, connectNFC and currentSource.
     */
    private void connect(String ip, String name, boolean isPin) {
        Log.d("SHY","devices connect ip:" + ip);
        helper.connect(ip, new DeviceConnectionHelper.Callback() {
            private String ops_ip;
            private int currentSource;
            private JSONObject jsonObject;


            @Override
            public void onSuccess(final Socket socket) {
                Log.d("SHY", "devices connect success.");
                isConnected = true;
                app.setSocket(socket, ip, name, 8121);
                if (isPin) {
                    // For pin connections the typed text also serves as the password; a rejected
                    // pin fails before any server info is read.
                    boolean state = mCommandHanler.checkPassword(etPinCode.getText().toString().toUpperCase()).contains("check success");
                    if (!state) {
                        mHandler.sendEmptyMessage(ConnectStatus.CONNECT_DEVICE_FAILED);
                        return;
                    }
                    rotate();

                }
                String serverInfo = mCommandHanler.getServerinfo();

                Log.d("SHY", "serverInfo111:" + serverInfo);
                // Features are read before isServerPro() because it parses the features string
                // that getFeatures stores in the application object.
                getFeatures();
                isServerPro = isServerPro();
                if (TextUtils.isEmpty(serverInfo)) {
                    mHandler.sendEmptyMessage(ConnectStatus.CONNECT_DEVICE_FAILED);
                    return;
                }

                try {
                    jsonObject = new JSONObject(serverInfo);

                    Log.d("LXP", "currentSource:" + currentSource);
                    // Only an explicit register_status of "false" rejects the device; a missing
                    // key lets the connection continue.
                    if (currentSource != 1 && jsonObject.has("register_status")) {
                        boolean isRegister = Boolean.parseBoolean(jsonObject.getString("register_status"));
                        Log.d("SHY", "isRegister:" + isRegister);

                        if (!isRegister) {
                            Toast.makeText(getApplicationContext(), getString(R.string.tv_qr_tips), Toast.LENGTH_LONG).show();
                            mHandler.sendEmptyMessage(ConnectStatus.CONNECT_DEVICE_FAILED);
                            return;
                        }
                    }
                    // Name precedence is "name", then "devicename", then "deviceName": for
                    // example, if "deviceName" is "A" and "name" is "C", device_name ends up "C".
                    String deviceName = jsonObject.optString("deviceName");
                    Log.d("SHY", "deviceName:" + deviceName);
                    device_name = deviceName;
                    String devicename = jsonObject.optString("devicename");
                    String name = jsonObject.optString("name");
                    Log.d("SHY", "name:" + name);
                    if (!TextUtils.isEmpty(devicename)) {
                        device_name = devicename;
                    }
                    if (!TextUtils.isEmpty(name)) {
                        device_name = name;
                    }
                    Log.d("SHY", "device_name:" + device_name);
                    app.setDeviceName(device_name);
                    Log.d("SHY", "device_name1:" + app.getDeviceName());
                    android_ip = jsonObject.optString("android_ip");
                    ops_ip = jsonObject.optString("ops_ip");

                    currentSource = jsonObject.optInt("currentSource");

                    Log.d("SHY", "isClick:" + isClick + "mApp.getIp():" + mApp.getIp() + "isPin:" + isPin + "connectNFC:" + connectNFC);
                    // On a list tap where the application's IP ends in ".1" and the device reports
                    // currentSource 1, connect() runs again to that IP, and isClick is cleared so
                    // that second pass does not repeat the redirect.
                    if (isClick && mApp.getIp().endsWith(".1") && currentSource == 1) {
                        connect(mApp.getIp(), deviceName, false);
                        isClick = false;

                    } else if (isPin) {
                        isClick = false;
                        mCommandHanler.sayHello();
                        mHandler.sendEmptyMessage(2000);
                    } else {
                        Log.d("SHY", "connectNFC:" + connectNFC + "::::");

                        if (connectNFC) {
                            // An NFC connection to a 192.168.44.x device with currentSource 1
                            // reconnects to the phone's own subnet .1 address; connectNFC is
                            // cleared so the second pass goes to CHECK_PASSWORD.
                            if (ip.startsWith("192.168.44") && currentSource == 1) {
                                String connectIp = getLocalIP(ip);
                                connect(connectIp, deviceName, false);
                                isClick = false;
                                connectNFC = false;
                            } else {
                                mHandler.sendEmptyMessage(2000);
                            }
                        } else {
                            mHandler.sendEmptyMessage(HisenseQRActivity.CHECK_PASSWORD);
                        }
                    }
                } catch (JSONException e) {
                    Log.d("SHY", "JSONException:" + e);
                    Log.d("SHY", "reconnectCount:" + reconnectCount);
                    // Issues the remaining retries one after another to scanIp with no name; since
                    // the counter is shared, the first bad reply can use up the whole budget.
                    while (reconnectCount > 0) {
                        Log.d("SHY", "reconnect:" + reconnectCount);
                        connect(scanIp,null, isPin);
                        reconnectCount--;
                    }
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailed(final String msg) {
                Log.d("SHY","connect device onFailed..." + msg);
                Log.d("SHY", "scanSSid:" + scanSSid + " isAp:" + isAp);
                isClick = false;
                mHandler.sendEmptyMessage(ConnectStatus.CONNECT_DEVICE_FAILED);

            }
        });
    }

    /**
     * Reads the hex number after "sn=0x" in the stored features and tests bit 20. For example,
     * "sn=0x100000" is 1048576, and shifting right by 20 gives 1, so true; the default "sn=0x0000"
     * gives false.
     */
    private boolean isServerPro() {
        boolean isServerPro = false;

        String features = mApp.getFeatures();

        if (!TextUtils.isEmpty(features)) {
            Pattern pattern = Pattern.compile("sn=0x(\\w+)");
            Matcher matcher = pattern.matcher(features);
            if (matcher.find()) {
                Log.e("belnenex", "feature is " + matcher.group(1));
                int sn = Integer.valueOf(matcher.group(1), 16);
                isServerPro = ((sn >> 20) & 1) == 1;
            }

        }
        return isServerPro;
    }


    /**
     * Up to two tries, each with an 800 ms read timeout. The request is "getFeatures", the device
     * model (or "BelneNexClient") and a blank line, all CRLF-ended. Only a reply starting with
     * "server_features:" is stored.
     */
    private void getFeatures() {
        int tries = 2;
        // Only checks for a socket once at the start; each try then fetches the socket from the
        // application object again.
        Socket socket = mApp.getSocket();
        if (socket != null) {
            while (tries > 0) {
                try {
                    mApp.getSocket().setSoTimeout(800);
                    String command = "getFeatures\r\n" +
                            (android.os.Build.MODEL != null ? android.os.Build.MODEL : "BelneNexClient") +
                            "\r\n\r\n";

                    mApp.getSocket().getOutputStream().write(command.getBytes());
                    mApp.getSocket().getOutputStream().flush();

                    byte[] data = new byte[2048];

                    // A closed stream makes read return -1, and building the string then throws;
                    // the catch counts that as a failed try.
                    int len = mApp.getSocket().getInputStream().read(data);
                    String result = new String(data, 0, len);

                    if (result.startsWith("server_features:")) {
                        // Everything after the prefix is kept, including any trailing line breaks
                        // the server sends.
                        mApp.setFeatures(result.replace("server_features:", ""));
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                tries--;
            }
        }
    }

    //旋转
    public void rotate() {

        // A view's animation is set on the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(1000);
                // Integer.MAX_VALUE repeats of one second each keep the spinner turning for as
                // long as the connecting panel can be shown.
                rotateAnimation.setRepeatCount(Integer.MAX_VALUE);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setFillAfter(true);
                iv_connecting.setAnimation(rotateAnimation);
            }
        });

    }

    /**
     * The camera/location and storage request codes either open the QR screen or send the user to
     * settings; the result is then forwarded to the generated dispatcher, which handles the
     * location request for the NFC path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionUtils.REQUEST_CAMERA_LOCATION_PERMISSIONS) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                startQrcode();
            } else {
                gotoSettingForPermission();
            }

        } else if (requestCode == REQUEST_STORAGE_PERMISSION) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                startQrcode();
            } else {
                gotoSettingForPermission();
            }
        }


        HisenseQRActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Opens this app's settings page with a toast when any of camera, location, write-storage or
     * read-storage is missing; with all four granted it does nothing.
     */
    private void gotoSettingForPermission() {
        boolean hasCAMERA = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean hasLOCATION = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasWRITE = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean hasREAD = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasCAMERA || !hasLOCATION || !hasWRITE || !hasREAD) {
            Toast.makeText(this, "需要相机权限、位置权限、存储权限才能使用该功能", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package",
                    getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, CODE_RESULT_CAMERA);
        }
    }

    private static int[] getParts(String ipAddress) throws UnknownHostException {
        byte[] bytes = InetAddress.getByName(ipAddress).getAddress();
        int[] parts = new int[4];


        for (int i = 0; i < 4; ++i) {
            parts[i] = bytes[i] & 255;
        }

        return parts;
    }

    /**
     * On Android 13 and later only camera and location are required before scanning; earlier
     * versions also need storage, and && requests storage only after camera and location are
     * reported granted.
     */
    private void startQrcodeWithPermission() {

        if (PermissionUtils.isAndroid33()) {
            boolean hasCameraPermission33 = PermissionUtils.requestCameraLocationPermissions(this, true);
            if (hasCameraPermission33) {
                startQrcode();
            }
        } else {
            if (PermissionUtils.requestCameraLocationPermissions(this, true)
                    && PermissionUtils.requestStoragePermissions(this, REQUEST_STORAGE_PERMISSION)) {
                startQrcode();
            }
        }

    }

    /**
     * Stops the discovery thread after its current pass, stops the executor from taking new tasks,
     * and drops every pending message, ending the repeating 9999 and NOT_FIND_DEVICE loops and any
     * delayed finish.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isFinish = true;
        mExecutorService.shutdown();
        mHandler.removeCallbacksAndMessages(null);


    }

    /**
     * Returns the SSID without its surrounding quotes, for example "\"Home\"" becomes "Home". An
     * unquoted value such as the unknown-SSID placeholder gives "", so comparisons with a scanned
     * SSID fail and a Wi-Fi join is attempted.
     */
    public String getSSID() {
        String ssid = null;
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wm != null) {
            WifiInfo winfo = wm.getConnectionInfo();
            if (winfo != null) {
                String s = winfo.getSSID();
                if (s.length() > 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
                    ssid = s.substring(1, s.length() - 1);
                }
            }
        }
        return ssid != null ? ssid : "";
    }


    public boolean isSameNetwork(String ip) {
        WifiInfo wifiInfo = getWifiInfo();
        int deviceIp = wifiInfo.getIpAddress();
        String ipAddressString = String.format("%d.%d.%d.%d", Integer.valueOf(deviceIp & 0xff), Integer.valueOf(deviceIp >> 8 & 0xff), Integer.valueOf(deviceIp >> 16 & 0xff), Integer.valueOf(deviceIp >> 24 & 0xff));

        Log.d("SHY", "the connected ip :" + ipAddressString);
        try {
            int[] destinationParts = getParts(ip);
            int[] sourceParts = getParts(ipAddressString);
            if (destinationParts[0] == sourceParts[0] && destinationParts[1] == sourceParts[1] && destinationParts[2] == sourceParts[2]) {
                return true;
            }
        } catch (UnknownHostException e) {
            Log.d("SHY", "UnknownHostException:" + e.getMessage());
        }

        return false;
    }

    /**
     * Tries three sources in turn until one gives a real name: the quote-stripped SSID from
     * WifiInfo, the active network's extra info, and the saved configuration whose network id
     * matches.
     */
    public String getWifiSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo != null ? wifiInfo.getSSID() : null;

        if (ssid != null) {
            ssid = ssid.trim();
        }
        if (!TextUtils.isEmpty(ssid)) {
            int length = ssid.length();
            if (length > 0 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() -1) == '"') {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        }
        if (TextUtils.isEmpty(ssid) || WIFISSID_UNKNOW.equalsIgnoreCase(ssid.trim())) {
            // 如上述取ssid的方式失败了，尝试采用如下方式取ssid
            NetworkInfo networkInfo = getNetworkInfo(context);
            if (networkInfo.isConnected() && networkInfo.getExtraInfo() != null) {
                ssid = networkInfo.getExtraInfo();
                ssid = ssid.replace("\"", "");
            }
        }

        if (TextUtils.isEmpty(ssid) || WIFISSID_UNKNOW.equalsIgnoreCase(ssid.trim())) {
            // 如上述取ssid的方式仍失败，尝试采用如下方式取ssid
            ssid = getSSIDByNetworkId(context);
        }
        return ssid;
    }
    /**
     * 取得当前活动的网络连接信息
     */
    public NetworkInfo getNetworkInfo(Context context) {
        // Returns null when the service is missing or throws, and getActiveNetworkInfo itself
        // returns null when no network is active.
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != connectivity) {
                return connectivity.getActiveNetworkInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * 取得NetworkId 对应的 SSID
     */
    private String getSSIDByNetworkId(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            WifiInfo winfo = wifi.getConnectionInfo();
            int networkId = winfo.getNetworkId();
            List<WifiConfiguration> wifiConfigs = wifi.getConfiguredNetworks();
            // The configured SSID is returned as stored, without the quote stripping done on the
            // other paths.
            for (WifiConfiguration wifiConfig : wifiConfigs) {
                if (wifiConfig.networkId == networkId) {
                    return wifiConfig.SSID;
                }
            }
        }
        // Returning the placeholder keeps the caller's unknown-SSID check true when no saved
        // network matches.
        return WIFISSID_UNKNOW;
    }

    /**
     * 隐藏软键盘
     */
    public void hideSoftInput(View editText) {
        // Does nothing when the view or input manager is null; the view's window token identifies
        // the window whose keyboard is hidden.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != editText && null != imm) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Returns the installed package's version name, or "" if the package lookup fails.
     */
    private String getVersionName(Context context) {
        String name = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                name = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * 判断是否是IP
     */
    public static boolean isValidIP(String addr) {
        return android.util.Patterns.IP_ADDRESS.matcher(addr).matches();
    }


}
