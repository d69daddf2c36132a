/*
 * Writes a connection string for the current device onto an NFC tag and shows whether the write is
 * in progress, succeeded or failed. initData starts a background task that asks CommandHanler for
 * network info in JSON and turns it into nfcData, a string of key=value pairs joined by &. onStart
 * builds a PendingIntent, and onResume and onPause turn foreground dispatch on and off, so a
 * scanned tag reaches onNewIntent. onNewIntent passes the tag and nfcData to writeNFC and then
 * switches the views to the success or failure state. The buttons in onClick bring back the idle
 * picture.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.hisenseshare.tvremote.CommandHanler;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteNFCTextActivity extends Activity implements View.OnClickListener {

    protected NfcAdapter mNfcAdapter;
    private ContextApp mApp;
    private String deviceName;
    private CommandHanler mCommandHanler;
    private ExecutorService executorService;
    private PendingIntent mPendingIntent;

    private TextView tvNfcWirteTitle;//写入状态
    private TextView tvNFCRewrite;//重新写入
    private TextView tvNFCCancel;//取消写入
    private TextView tvNFCWriteSuccess;//写入成功
    private ImageView ivNFCWriteDefault;//默认待写入图片
    private ImageView ivNfcShowState;//设置状态图片
    private RelativeLayout llNfcWriteBg;//写入状态背景布局
    private RelativeLayout rlBottomWriteFaild;//写入失败布局
    private TextView tvTitle;
    private ImageView ivClose;
    private TextView tvNFCWriteTip;

    private String nfcWriteTip;
    private String format_name;
    private String nfcData;

    private String html_tip_nfc;
    /**
     * HTML template that wraps a value in a bold, colored font tag. initData fills it with the
     * device name, and Html.fromHtml renders the result inside the write tip.
     */
    private String FORMAT_HIGHLIGHT = "<font color='#1bb7b5'><b>%s</b></font>";;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_nfc_text);
        initView();
        initData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // getDefaultAdapter returns null on a device without NFC, which is why onResume and
        // onPause check mNfcAdapter before using it.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        int flags = 0;
        // From Android 12 (API S) a PendingIntent must declare its mutability, and it must be
        // mutable for the system to add the tag extras. Below S the flags stay 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags = PendingIntent.FLAG_MUTABLE;
        // Mutable and single-top, so the tag comes back to this instance in onNewIntent.
        mPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flags);
    }

    private void initView() {
        ivClose = (ImageView) findViewById(R.id.ivLeft);
        ivClose.setOnClickListener(this);
        tvTitle=(TextView) findViewById(R.id.tvTitle);
        tvNFCWriteTip = (TextView) findViewById(R.id.tv_nfc_write_tip);
        tvNFCRewrite = (TextView) findViewById(R.id.tv_nfc_rewrite);
        tvNFCRewrite.setOnClickListener(this);
        tvNFCCancel = (TextView) findViewById(R.id.tv_nfc_cancel);
        tvNFCCancel.setOnClickListener(this);
        tvNFCWriteSuccess = (TextView) findViewById(R.id.tv_nfc_write_success);
        tvNFCWriteSuccess.setOnClickListener(this);
        ivNFCWriteDefault = (ImageView) findViewById(R.id.iv_nfc_write_default);
        llNfcWriteBg = (RelativeLayout) findViewById(R.id.rl_nfc_write_bg);
        tvNfcWirteTitle = (TextView) findViewById(R.id.tv_nfc_wirte_title);
        rlBottomWriteFaild = (RelativeLayout) findViewById(R.id.rl_bottom_write_faild);
        ivNfcShowState = (ImageView) findViewById(R.id.iv_nfc_show_state);
    }

    private void initData() {
        tvTitle.setText(getString(R.string.tv_write_nfc_tag));//顶部文字
        // A single worker thread keeps the network call off the main thread. onDestroy shuts it
        // down.
        executorService = Executors.newSingleThreadExecutor();
        mApp = (ContextApp) getApplication();
        mCommandHanler = new CommandHanler(mApp);
        deviceName = mApp.getDeviceName();
        format_name = String.format(FORMAT_HIGHLIGHT, deviceName);
        nfcWriteTip = getString(R.string.tv_nfc_write_tip, format_name);
        tvNFCWriteTip.setText(Html.fromHtml(nfcWriteTip));//设置写入提示
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // This runs on the executor thread, while onNewIntent reads nfcData on the main
                // thread. Until this task assigns it, nfcData is null and a scan only shows a
                // toast.
                String networkInfo = mCommandHanler.getNetworkinfo();
                Log.d("SHY","networkInfo--->"+(TextUtils.isEmpty(networkInfo) ? "empty" : "received"));
                if (!TextUtils.isEmpty(networkInfo)) {
                    try {
                        JSONObject jsonObject= new JSONObject(networkInfo);
                        // getString throws JSONException if any of the six keys is missing. In
                        // that case nfcData is never assigned and stays null.
                        String password = jsonObject.getString("password");
                        String ip = jsonObject.getString("ip");
                        String ssid = jsonObject.getString("ssid");
                        String isAp = jsonObject.getString("isAp");
                        String registered = jsonObject.getString("Registered");
                        String macAddress = jsonObject.getString("macAddress");
                        // Example: ssid "A", ip "B", password "C", isAp "D", Registered "E" and
                        // macAddress "F" give
                        // "ssid=A&ip=B&password=C&mode=1&isAp=D&Registered=E&macAddress=F".
                        nfcData = "ssid=" + ssid + "&ip=" + ip + "&password=" + password + "&mode=1"+ "&isAp=" + isAp+ "&Registered=" + registered+ "&macAddress=" + macAddress;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no network info a tag can still be written, with blank ssid, ip and
                    // password and mode=1.
                    nfcData = "ssid= &ip= &password= &mode=1";
                }
                Log.d("SHY","nfcData ready--->"+(nfcData != null));
            }

        });
    }


    @Override
    public void onNewIntent(Intent intent) {
        // Null means the background fetch has not finished or its JSON could not be parsed.
        if(nfcData==null){
            Toast.makeText(WriteNFCTextActivity.this, getString(R.string.tv_connect_device_rewrite), Toast.LENGTH_SHORT).show();
            return;
        }
        // Hides the result views and shows the progress state before the write starts.
        rlBottomWriteFaild.setVisibility(View.GONE);
        tvNFCWriteSuccess.setVisibility(View.GONE);
        ivNFCWriteDefault.setVisibility(View.GONE);
        llNfcWriteBg.setVisibility(View.VISIBLE);
        tvNfcWirteTitle.setText(R.string.tv_nfc_write_progress);
        ivNfcShowState.setBackgroundResource(R.drawable.nfc_pairing_1);
        getApplication().getPackageName();
        // EXTRA_TAG carries the Tag that foreground dispatch delivered with this intent.
        Tag detectedTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        //执行写入nfc操作
        Log.d("SHY","nfcData length--->"+nfcData.length());
        // The write runs synchronously on the main thread. The views are set to success or failure
        // only after it returns.
        boolean result = writeNFC(detectedTag, nfcData);
        Log.d("SHY","result--->"+result);
        if (result) {
            tvNfcWirteTitle.setText(R.string.tv_write_tag_success);
            tvNFCWriteSuccess.setVisibility(View.VISIBLE);
            ivNfcShowState.setBackgroundResource(R.drawable.nfc_pair_succeed);
        } else {
            tvNfcWirteTitle.setText(R.string.tv_write_tag_faild);
            rlBottomWriteFaild.setVisibility(View.VISIBLE);
            ivNfcShowState.setBackgroundResource(R.drawable.nfc_pair_failed);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNfcAdapter != null) {
            // With null filters and tech lists, every tag discovered while this activity is in the
            // foreground is sent to onNewIntent.
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter != null) {
            // Foreground dispatch has to be turned off before the activity leaves the foreground,
            // so this call stays in onPause.
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Builds a two-record message: a text/plain MIME record holding the UTF-8 data, then an
     * Android Application Record for this package. A tag that already supports Ndef is written
     * only if it is writable and has room. Any other tag is formatted through NdefFormatable with
     * the message. Any exception gives false.
     */
    private boolean writeNFC(Tag tag, String data) {
        //判断存储的空间和相应数据的大小
        NdefMessage ndefMessage = new NdefMessage(new NdefRecord[]{
                NdefRecord.createMime("text/plain", data.getBytes(StandardCharsets.UTF_8)),
                NdefRecord.createApplicationRecord(getPackageName())
        });
        // Size of the serialized message, which the tag's capacity is checked against.
        final int size = ndefMessage.toByteArray().length;
        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();
                if (!ndef.isWritable()) {
                    return false;
                }
                if (ndef.getMaxSize() < size) {
                    return false;
                }
                try {
                    ndef.writeNdefMessage(ndefMessage);
                    Log.d("SHY", "write sucess.");
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;

                }

            } else {
                // For a tag without Ndef technology, format writes the message in the same step.
                NdefFormatable format = NdefFormatable.get(tag);
                format.connect();
                format.format(ndefMessage);
                if (format.isConnected()) {
                    format.close();
                }
                Log.d("SHY", "write sucess.");
                return true;
            }
        } catch (Exception e) {
            Log.d("SHY", "write faild.");
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the executor from taking new tasks; a fetch already running may still complete.
        executorService.shutdown();
    }

    @Override
    public void onClick(View view) {
        // The close icon ends the activity. The three result buttons all just return to the idle
        // picture and wait for the next tag.
        switch (view.getId()){
            case R.id.ivLeft:
                finish();
                break;
            case R.id.tv_nfc_rewrite:
            case R.id.tv_nfc_cancel:
            case R.id.tv_nfc_write_success:
                llNfcWriteBg.setVisibility(View.GONE);
                ivNFCWriteDefault.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }
}
