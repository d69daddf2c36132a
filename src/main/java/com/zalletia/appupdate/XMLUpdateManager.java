/*
 * Checks a remote XML file for a newer data version and, if the user agrees, downloads three XML
 * data files next to it into the app's files directory. checkUpdate runs isUpdate on a background
 * thread, which fills mHashMap from the parsed XML and compares its "version" entry against a
 * baseline. A positive result posts DOWNLOAD_NOTE to mHandler, so the notice dialog is shown on
 * the handler's thread. Accepting shows a progress dialog and starts downloadThread, which fetches
 * the files and posts DOWNLOAD_FINISH. The new version is saved only after every file succeeds, so
 * the next check offers the download again after a failure.
 */
package com.zalletia.appupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.zalletia.hisenseshare.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class XMLUpdateManager {

    /* 保存解析的XML信息 */
    HashMap<String, String> mHashMap;
    /* 下载保存路径 */
    private String mSavePath;

    /* 是否取消更新 */
    private boolean cancelUpdate = false;
    /* 有文件下载失败，不保存新版本号，下次检查再下载 */
    private boolean downloadFailed = false;

    private Activity mContext;
    /* 更新地址 */
    private String mUrl;
    private String mApkPackage;
    /* 下载中 */
    private static final int DOWNLOAD = 1;
    /* 下载结束 */
    private static final int DOWNLOAD_FINISH = 2;

    private static final int DOWNLOAD_NOTE = 3;

    /* 记录进度条数量 */
    private int progress;
    ProgressDialog dlg;

    finishListener mfinishListener;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this manager, so
     * both dialog cases run there rather than on the worker threads.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_NOTE:
                    try {
                        // Showing a dialog on a finishing Activity can throw, so the notice is
                        // skipped in that case.
                        if (!XMLUpdateManager.this.mContext.isFinishing()) {
                            showNoticeDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case DOWNLOAD_FINISH:
                    // dlg is always assigned in showDownloadDialog before the download thread
                    // starts, so it exists when this message arrives.
                    dlg.dismiss();
                    if (mfinishListener != null) {
                        mfinishListener.finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public XMLUpdateManager(Context context, String url_xml) {
        // The context must be an Activity, because the dialogs and isFinishing need one; any other
        // Context fails this cast.
        mContext = (Activity) context;
        mUrl = url_xml;
    }

    public void setfinishListener(finishListener f) {
        mfinishListener = f;
    }

    /**
     * 保存配置
     */
    private void saveConfig(String strKey, String strTray) {
        // commit writes synchronously, which is acceptable here because the only caller runs on
        // the download thread.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(strKey, strTray).commit();
    }

    /**
     * 以持久方式获取配置
     */
    private String getConfig(String key) {
        // Returns null for a missing key, which isUpdate uses to fall back to the installed
        // version code.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, null);
    }

    /**
     * Falls back to 0 if the package lookup fails, so any positive server version then counts as
     * newer.
     */
    private int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            // 获取软件版本号
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Baseline is the saved "version" preference if present, otherwise the app's versionCode. For
     * example, saved "5" and server "7" returns true, while server "5" returns false. Any parse or
     * network exception returns false. This also sets mHashMap, which downloadThread later reads.
     */
    private boolean isUpdate() {
        int versionCode = getVersionCode(mContext);
        if (getConfig("version") != null)
            versionCode = Integer.parseInt(getConfig("version"));
        InputStream inStream = null;
        URL url = null;
        try {
            url = new URL(mUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            inStream = conn.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ParseXmlService service = new ParseXmlService();
        try {

            mHashMap = service.parsePullXml(inStream);
            inStream.close();
            if (null != mHashMap) {
                // A missing or non-numeric version throws NumberFormatException, which is caught
                // below and yields false.
                int serviceCode = Integer.valueOf(mHashMap.get("version"));
                // 版本判断
                if (serviceCode > versionCode) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * 显示软件更新对话框
     */
    private void showNoticeDialog() {
        // 构造对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.soft_update_title));
        builder.setMessage(R.string.network_program_update);
        // 更新
        builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 显示下载对话框
                try {
                    if (!XMLUpdateManager.this.mContext.isFinishing()) {
                        showDownloadDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // 稍后更新
        builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog noticeDialog = builder.create();
        noticeDialog.setCanceledOnTouchOutside(false);
        noticeDialog.show();
    }

    /**
     * Returns at once; the network check must stay off the main thread, and the handler is
     * messaged only when a newer version exists.
     */
    public void checkUpdate() {
        // 在后台线程检查是否有新版本
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isUpdate()) {
                    mHandler.sendEmptyMessage(DOWNLOAD_NOTE);
                }

            }
        }).start();

    }

    /**
     * 显示软件下载对话框
     */
    private void showDownloadDialog() {
        dlg = new ProgressDialog(mContext);

        dlg.setMessage(mContext.getResources().getString(R.string.soft_updating));
        dlg.setIndeterminate(false);
        dlg.setCancelable(true);
        dlg.show();
        downloadApk();
    }

    /**
     * 启动下载线程
     */
    private void downloadApk() {
        new downloadThread().start();
    }

    private class downloadThread extends Thread {
        @Override
        public void run() {
            // Files are fetched one after another. A failure in one sets downloadFailed but does
            // not stop the remaining downloads.
            DownXmlFile("online_radio.xml");
            DownXmlFile("online_tv.xml");
            DownXmlFile("online_video.xml");

            mHandler.sendEmptyMessage(DOWNLOAD_FINISH);

            if (!downloadFailed) {
                // Stores the server's version string parsed by isUpdate, which becomes the
                // baseline for the next check.
                saveConfig("version", mHashMap.get("version"));
            }
        }
    }

    void DownXmlFile(String fileName) {
        URL url = null;
        File xmlPath = null;
        HttpURLConnection conn = null;

        try {
            String rootPath = mContext.getFilesDir().getPath();

            // Replaces everything after the last slash of the update URL. For example, a URL
            // ending in "dir/update.xml" becomes "dir/online_radio.xml" on the same host.
            url = new URL(mUrl.substring(0, mUrl.lastIndexOf("/") + 1) + fileName);
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            xmlPath = new File(rootPath + fileName);
            if (!xmlPath.exists()) {
                xmlPath.createNewFile();
            }
            // Opening the stream truncates any existing file, so an old copy is fully overwritten.
            FileOutputStream fos = new FileOutputStream(xmlPath);

            byte[] buf = new byte[1024];
            int len = -1;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = is.read(buf)) > 0) {
                fos.write(buf, 0, len);
                if (cancelUpdate) {
                    break;
                }
            }
            fos.close();
            is.close();

        } catch (Exception e) {
            // Any failure marks the whole run as failed and deletes the partial file, so no
            // half-written XML is left behind.
            downloadFailed = true;
            try {
                if (xmlPath != null)
                    xmlPath.delete();
            } catch (Exception e1) {
            }
            e.printStackTrace();
        }
    }

    /**
     * Called on the handler's thread once the download phase ends, whether or not individual files
     * failed.
     */
    public interface finishListener {
        public void finish();
    }
}
