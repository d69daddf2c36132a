/*
 * Shows a chooser over files on this device and over apps reported by the remote side of the
 * socket that ContextApp holds, and turns a pick into a command for that peer. Each category tab
 * refills the shared mFiles list from FileManager, records its kind in mCurShowType and posts the
 * same code to mHandler, which on the main thread picks the list, image grid or apps grid and
 * hands mFiles to its adapter. App entries come from a cached buffer when its saved host address
 * matches the socket's peer; otherwise a ReceiveThread asks the peer for them, reads a
 * length-prefixed reply and posts MSG_OK or MSG_ERROR, with up to five retries. Opening a file, an
 * image set or an app finishes the activity, while confirming a save does not.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.client.util.FileUtils;
import com.zalletia.escreen.util.FileManager;
import com.zalletia.hisenseshare.tvremote.AppInfoHelper;
import com.zalletia.hisenseshare.tvremote.CommandHanler;
import com.belnenex.util.MsgPassService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class ProFileActivity extends Activity implements AdapterView.OnItemClickListener,
        View.OnClickListener, AdapterView.OnItemLongClickListener, FileManager.FileSearchListener {

    /**
     * Keeps the IHttpServer proxy of the bound WebServer in httpServer once the bind made by
     * startWebServer completes; a disconnect leaves the last proxy in place.
     */
    private final ServiceConnection sc = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            httpServer = IHttpServer.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Line terminator of the text protocol on the socket; ENTER_2 closes a whole message or
     * packet, as in the messages built by openImages, ReceiveThread and sendStartAppMsg.
     */
    public static final String ENTER = "\r\n";

    public static final String ENTER_2 = "\r\n\r\n";

    /**
     * Header words of the two commands for the peer: STARTAPPEVNET goes through MsgPassService,
     * GETAPPINFOSEVNET is written straight onto the socket by ReceiveThread.
     */
    static final String STARTAPPEVNET = "STARTAPPEVNET";
    static final String GETAPPINFOSEVNET = "GETAPPINFOSEVNET";
    /**
     * Locale language code, read in initView to pick the Apps tab label.
     */
    private String app_langae;


    /**
     * Storage roots from FileManager; with exactly one root the directory tab opens its contents
     * instead of listing roots.
     */
    private ArrayList<File> rootDirs;
    private FileManager fileManager;
    /**
     * The entries currently shown; every show method except showApks clears and refills it before
     * posting to mHandler, and the click handlers index into it by clicked position, so it must
     * match what the list adapter shows.
     */
    private ArrayList<File> mFiles;

    private ListView mListView;
    private GridView mgridView;
    private GridView toolsGrid;
    private ProgressBar mProgressBar;
    private FileAdater mFileAdater;
    private AppAdapter mAppAdapter;
    private ImageAdater mImageAdater;

    private TextView lsImage;
    private TextView lsAudio;
    private TextView lsVideo;
    private TextView lsDocument;
    private TextView lsDirectory;
    private TextView lsApps;
    /**
     * Which category is on screen, one of the SHOW_* codes; it drives tab highlighting in
     * updateViews, back-key handling and onRefresh.
     */
    private int mCurShowType;

    private ContextApp mApp;
    private CommandHanler mCommandHanler;
    /**
     * Created only by KeepScreenOn; unKeepScreenOn checks for null because that may never have
     * run.
     */
    private PowerManager.WakeLock mWakeLock;

    private IHttpServer httpServer;
    /**
     * Accumulates the reply to GETAPPINFOSEVNET; reset at the start of each fetch and reused
     * across retries.
     */
    private ByteArrayOutputStream appInfpBos = new ByteArrayOutputStream();
    /**
     * Holds the parsed app entries; AppAdapter reads the same appList object, and the apps grid
     * click handler resolves a position through it.
     */
    private AppInfoHelper appHelper = new AppInfoHelper();
    /**
     * Image files last sent to the peer as a set; static and shared, so it is cleared and refilled
     * on each image open.
     */
    public static List<File> fileMedia = new ArrayList<File>();
    /**
     * isAppsLoaded turns true on MSG_OK and keeps the spinner hidden on later visits to the Apps
     * tab; isAppsLoadError turns true after the sixth failed fetch so each later visit shows the
     * poor-network toast; isApp is true while Apps is the current tab; tryTime counts failed
     * fetches since the last success.
     */
    private boolean isAppsLoaded = false;
    private boolean isAppsLoadError = false;
    private boolean isApp = false;
    private int tryTime = 0;

    public static final String OPEN_IMAGES = "OpenImages";
    /**
     * Handler codes 8 to 11 report fetch results and the apps view, while SHOW_* codes 1 to 7
     * serve both as mHandler message codes and as mCurShowType values, so all of them must stay
     * distinct.
     */
    private final int MSG_OK = 8;
    private final int MSG_ERROR = 9;

    private final int TOOLS_SHOW = 10;
    protected static final int APPS_LOAD_ERROR = 11;
    private final int SHOW_DIR = 1;
    private final int SHOW_IMAGE_DIR = 2;
    private final int SHOW_IMAGE = 3;
    private final int SHOW_AUDIO = 4;
    private final int SHOW_VEDIO = 5;
    private final int SHOW_DOC = 6;
    private final int SHOW_APK = 7;
    /**
     * True from onCreate until finish; static and volatile so other classes and threads can read
     * whether this chooser is up.
     */
    public static volatile boolean isOnMirror = false;
    private long keyDownTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pro_file);
        setFinishOnTouchOutside(true);
        // initVar must run first, since the show methods reached from onClick use fileManager,
        // rootDirs, mFiles and mApp.
        initVar();
        initView();
        // Runs after initView so the adapters and progress bar exist before any fetch result is
        // handled.
        initApp();
        startSearchFiles();
        startWebServer();
        startCompressPicService();
        // Starts on the Apps tab: onClick runs showApks and then updateViews, exactly as a tap on
        // that tab would.
        onClick(lsApps);
        isOnMirror = true;
    }

    @Override
    public void finish() {
        // Undoes what onCreate started: stops the FileManager search, releases the wake lock if
        // one was taken and clears isOnMirror.
        super.finish();
        stopSearchFiles();
        unKeepScreenOn();
        isOnMirror = false;
    }

    // **************初始化函数**************

    private void initVar() {
        // The application object must be a ContextApp; it owns the socket shared with the peer.
        mApp = (ContextApp) getApplication();
        mCommandHanler = new CommandHanler(mApp);
        fileManager = FileManager.getInstance(this);
        rootDirs = fileManager.getRootDirFiles();
        mFiles = new ArrayList<File>();
    }

    private void initApp() {

        // A usable cache reports success through the same MSG_OK path as a network fetch;
        // otherwise a fetch starts on a background thread.
        boolean isLoadedFromFile = readAppListFromLocalFile();
        if (isLoadedFromFile) {
            mHandler.sendEmptyMessage(MSG_OK);
        } else {
            SendGetAppInfos();
        }

    }

    private void initView() {
        app_langae = getResources().getConfiguration().locale.getLanguage();
        lsDirectory = (TextView) findViewById(R.id.tv_file_directory);
        lsDirectory.setSelected(true);
        mListView = (ListView) findViewById(R.id.lv_file_list);
        mgridView = (GridView) findViewById(R.id.gv_file_grid);
        // The file list and image grid route clicks to this activity, but the apps grid gets its
        // own listener that starts the picked package on the peer and closes the chooser.
        mFileAdater = new FileAdater(this);
        mListView.setAdapter(mFileAdater);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mImageAdater = new ImageAdater(this);
        mgridView.setOnItemClickListener(this);
        mgridView.setOnItemLongClickListener(this);
        mgridView.setAdapter(mImageAdater);

        toolsGrid = (GridView) findViewById(R.id.gv_tools_grid);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_tools_loading);
        mAppAdapter = new AppAdapter(appHelper, this);
        toolsGrid.setAdapter(mAppAdapter);
        toolsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The position indexes appHelper.appList directly, the same list the adapter
                // counts.
                sendStartAppMsg(appHelper.appList.get(position).packageName);
                finish();
            }
        });
        lsDirectory.setOnClickListener(this);
        lsImage = (TextView) findViewById(R.id.tv_file_photo);
        lsImage.setOnClickListener(this);
        lsAudio = (TextView) findViewById(R.id.tv_file_music);
        lsAudio.setOnClickListener(this);
        lsVideo = (TextView) findViewById(R.id.tv_file_video);
        lsVideo.setOnClickListener(this);
        lsDocument = (TextView) findViewById(R.id.tv_file_document);
        lsDocument.setOnClickListener(this);
        lsApps = (TextView) findViewById(R.id.tv_file_tools);
        lsApps.setOnClickListener(this);
        // Only the Apps tab label is chosen in code, by language code; any language not listed
        // gets App, as Italian does.
        if (app_langae.equals("zh")) { // 判断系统语言是否是中文
            lsApps.setText("应用");
        } else if (app_langae.equals("fr")) { // 判断系统语言是否是法文
            lsApps.setText("Application");
        } else if (app_langae.equals("in")) { // 判断系统语言是否是印度尼西亚文
            lsApps.setText("Aplikasinya");
        } else if (app_langae.equals("th")) { // 判断系统语言是否是泰国语
            lsApps.setText("เปิดแอพ");
        } else if (app_langae.equals("es")) { // 判断系统语言是西班牙语
            lsApps.setText("Aplicación");
        } else if (app_langae.equals("de")) { // 判断系统语言是否是德语
            lsApps.setText("Anwendung");
        } else if (app_langae.equals("it")) { // 判断系统语言是否是意大利语
            lsApps.setText("App");
        }else{
            lsApps.setText("App");
        }
    }

    /**
     * 更新分类标签视图
     */
    private void updateViews() {

        // First resets every tab to the normal size at 60% opacity, then lifts only the tab for
        // mCurShowType; both image modes light the Photos tab.
        lsAudio.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        lsVideo.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        lsDocument.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        lsImage.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        lsDirectory.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        lsApps.setTextSize(getResources().getDimension(R.dimen.file_text_size));

        lsAudio.setAlpha((float) 0.6);
        lsVideo.setAlpha((float) 0.6);
        lsDocument.setAlpha((float) 0.6);
        lsImage.setAlpha((float) 0.6);
        lsDirectory.setAlpha((float) 0.6);
        lsApps.setAlpha((float) 0.6);
        if (mCurShowType == SHOW_AUDIO) {
            lsAudio.setAlpha(1);
            lsAudio.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
        }
        if (mCurShowType == SHOW_VEDIO) {
            lsVideo.setAlpha(1);
            lsVideo.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
        }
        if (mCurShowType == SHOW_DOC) {
            lsDocument.setAlpha(1);
            lsDocument.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
        }
        if (mCurShowType == SHOW_IMAGE || mCurShowType == SHOW_IMAGE_DIR) {
            lsImage.setAlpha(1);
            lsImage.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
        }
        if (mCurShowType == SHOW_DIR) {
            lsDirectory.setAlpha(1);
            lsDirectory.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
        }
        if (mCurShowType == SHOW_APK) {
            lsApps.setAlpha(1);
            lsApps.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
        }

        // Hides the spinner on every tab except Apps; showApks sets isApp after onClick cleared
        // it, so on the Apps tab the spinner keeps whatever showApks chose.
        if (!isApp) {
            mProgressBar.setVisibility(View.GONE);
        }

    }

    private boolean isBackItem(File file) {
        // An entry named .# in any case is the navigate-up row placed among directory entries.
        return file.getName().equalsIgnoreCase(".#");
    }

    private void onClickBack(File file) {
        // Shows the back row's parent directory, or the root list through showRootDir when that
        // parent is a FileManager root.
        File parentFile = file.getParentFile();
        if (fileManager.isRootDir(parentFile)) {
            showRootDir();
        } else {
            showFilesDir(parentFile);
        }
    }

    private void OnKeyBackAction() {
        finish();
    }

    private void openFile(File file) {
        // Writes an Openfile command straight to the shared socket: the header line, then Open,
        // the encoded absolute path, a space and the path's MIME type, ended by a blank line;
        // write errors are only logged.
        Socket socket = mApp.getSocket();
        if (socket != null) {
            try {
                String filePath = file.getAbsolutePath();
                filePath = URLHelper.encode(filePath);

                StringBuilder sb = new StringBuilder();
                sb.append("Openfile\r\nOpen ");
                sb.append(filePath);
                sb.append(" ");
                String mime = MimeUtil.getMimeFromPath(file.getAbsolutePath());
                sb.append(mime);
                sb.append("\r\n\r\n");

                socket.getOutputStream().write(sb.toString().getBytes());
                mApp.getSocket().getOutputStream().flush();
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

    }
    /**
     * Sends the image set as a four-line body (encoded current directory, encoded
     * Constants.SDCARD_PATH, start index, encoded file-name list as List.toString renders it) plus
     * a blank line, split into 1024-character packets.
     */
    private void openImages(String curDir, List<String> imagesDir, int index) {
        Socket socket = mApp.getSocket();
        if (socket == null)
            return;

        try {

            StringBuilder sb = new StringBuilder();

            curDir = URLHelper.encode(curDir);
            String rootDir = URLHelper.encode(Constants.SDCARD_PATH);
            sb.append(curDir +
                    ENTER + rootDir + ENTER + index+ ENTER + URLHelper.encode(imagesDir.toString()) + ENTER_2);

            String content = sb.toString();
            int len = content.length();
            // Packet count is len / 1024 + 1: a 2500-character body gives 3 packets of 1024, 1024
            // and 452 characters, while a 2048-character body also gives 3, the last with an empty
            // slice.
            int lenPkgs = len / 1024 + 1;

            for (int i = 0; i < lenPkgs; i++) {
                if (i == lenPkgs - 1) {// 最后一个包
                    // Every packet starts with OpenImages, its index and the packet total, each on
                    // its own line; the last adds no extra ENTER_2 because the body already ends
                    // with one.
                    String sendStr = OPEN_IMAGES + ENTER + i + ENTER + lenPkgs
                            + ENTER + content.substring(i * 1024, content.length());

                    byte[] msg = sendStr.getBytes();
                    socket.getOutputStream().write(msg);
                    socket.getOutputStream().flush();
                }else{

                    // Middle packets are closed by ENTER_2 so the receiver can split the stream
                    // into packets.
                    String sendStr = OPEN_IMAGES + ENTER + i + ENTER + lenPkgs
                            + ENTER + content.substring(i * 1024, i * 1024+1024) + ENTER_2;

                    byte[] msg = sendStr.getBytes();
                    socket.getOutputStream().write(msg);
                    socket.getOutputStream().flush();

                }
            }

        } catch (IOException e) {

            e.printStackTrace();
        }

    }

    /**
     * Handles a row of the file list: the back row goes up, a directory is listed, and a file is
     * recorded on mApp as opened, sent to the peer, and then the chooser closes.
     */
    public void onClickFile(int position) {
        File file = mFiles.get(position);
        if (isBackItem(file)) {
            onClickBack(file);
        } else {
            if (file.isDirectory()) {
                showFilesDir(file);
            } else {
                mApp.setFileOpened(file);
                // The MIME string picks the route: anything without image in it goes through
                // CommandHanler, images go as a set through openImages.
                if (!MimeUtil.getMimeFromPath(file.getAbsolutePath())
                        .contains("image")) {
                    // 非图片文件
                    mCommandHanler.openFile(file);
                } else {
                    // 对于图片，浏览当前文件夹下的所有图片
                    fileMedia.clear();
                    // Images are opened as a set: the tapped image's directory, the names of the
                    // image files listed with it, and the tapped image's place among them.
                    for (File listed : mFiles) {
                        if (FileUtils.isImageFile(listed)) {
                            fileMedia.add(listed);
                        }
                    }
                    List<String> imagesDir = new ArrayList<>();
                    String curDir = file.getParent();
                    for (File imgFile : fileMedia) {
                        imagesDir.add(imgFile.getName());
                    }
                    // The index is the tapped file's place in fileMedia, not in mFiles: for mFiles
                    // [photos, a.jpg, notes.txt, c.png], if FileUtils.isImageFile accepts both
                    // images, a tap on c.png sends names [a.jpg, c.png] and index 1.
                    openImages(curDir, imagesDir, fileMedia.indexOf(file));
                }
                finish();
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks one level up inside the chooser before closing it: from images in a folder to
        // the folder grid, from a subdirectory to its parent through the back row at mFiles
        // position 0, and otherwise it closes; other keys get default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mCurShowType == SHOW_IMAGE) {// 显示图片文件时，点击返回需要回退到显示图片文件夹
                    mCurShowType = SHOW_IMAGE_DIR;
                    mFiles.clear();
                    mFiles.addAll(fileManager.getImageDirs());
                    mHandler.sendEmptyMessage(SHOW_IMAGE_DIR);

                } else if (mCurShowType == SHOW_DIR) {
                    File firstItem = mFiles.get(0);
                    if (isBackItem(firstItem)) {
                        onClickBack(firstItem);
                    } else {
                        OnKeyBackAction();
                    }
                } else {
                    OnKeyBackAction();
                }
                // Returns true so the framework's own back handling does not also run.
                return true;
            default:

                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showRootDir() {
        // With a single root its contents are shown directly, skipping a one-entry root list.
        if (rootDirs.size() == 1) {
            showFilesDir(rootDirs.get(0));
        } else {
            mCurShowType = SHOW_DIR;
            mFiles.clear();
            mFiles.addAll(rootDirs);
            mHandler.sendEmptyMessage(SHOW_DIR);
        }
    }

    private void showFilesDir(File dir) {
        mCurShowType = SHOW_DIR;
        mFiles.clear();
        mFiles.addAll(fileManager.getDirFiles(dir));
        mHandler.sendEmptyMessage(SHOW_DIR);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * 长按文件时提示保存
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        // Long press on any list or grid entry offers to save it; returning true consumes the
        // press so no item click follows.
        File saveFile = mFiles.get(position);
        fikeWarn(saveFile);
        return true;
    }

    @Override
    public void onClick(View view) {
        // isApp is cleared before the switch so only showApks can set it again; updateViews then
        // restyles the tabs for the new mCurShowType.
        isApp = false;
        switch (view.getId()) {
            case R.id.tv_file_directory:
                showRootDir();
                break;
            case R.id.tv_file_music:
                showAudios();
                break;
            case R.id.tv_file_video:
                showVideos();
                break;
            case R.id.tv_file_document:
                showDocs();
                break;
            case R.id.tv_file_photo:
                showImageDirs();
                break;
            case R.id.tv_file_tools:
                showApks();
                break;
            default:
                break;
        }
        updateViews();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view,
                            int position, long id) {

        // The file list and the image grid both route here and are told apart by view id.
        switch (adapterView.getId()) {
            case R.id.gv_file_grid:

                File file = (File) mImageAdater.getItem(position);

                // A folder tile opens its image grid and asks the CACHE_480X320 service, limited
                // to this package, to cache scaled copies for that folder.
                if (file.isDirectory()) {
                    showImagesInDir(file);

                    //cache 480X320 image
                    Intent intent = new Intent("com.zalletia.belnenex.intent.CACHE_480X320");
                    intent.setPackage(getPackageName());
                    intent.putExtra("dir", file.getAbsolutePath());
                    startService(intent);
                } else {
                    // A picture tile sends every picture in the grid with the grid position as
                    // start index; the directory sent is that of the first entry.
                    mApp.setFileOpened(file);
                    fileMedia.clear();
                    fileMedia.addAll(mImageAdater.getList());
                    String curDir = fileMedia.get(0).getParent();
                    List<String> imagesDir = new ArrayList<>();
                    for (File imgFile : fileMedia) {
                        imagesDir.add(imgFile.getName());
                    }

                    openImages(curDir, imagesDir, position);
                    finish();
                }

                break;
            // Falls through to default, which only breaks.
            case R.id.lv_file_list:
                onClickFile(position);
            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes the chooser when a request with code 10 comes back cancelled.
        if (resultCode == RESULT_CANCELED && requestCode == 10) {
            finish();
        }
    }

    private void startSearchFiles() {
        fileManager.startSearch(this);
    }

    private void stopSearchFiles() {
        fileManager.stopSearch();
    }

    /**
     * 启动照片压缩服务
     */
    private void startCompressPicService() {

        // Picks the camera folder to pre-scale: /storage/sdcard1 first, then external_sd under
        // primary storage, then DCIM/Camera on primary storage; a candidate counts only if it
        // exists, is a directory and File.length reports more than zero.
        String dir = "/storage/sdcard1/DCIM/Camera";
        File sd1F = new File(dir);
        if ((!sd1F.exists()) || (!sd1F.isDirectory()) || sd1F.length()<=0) {
            File sdF = new File(Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera");
            if (sdF.exists() && sdF.isDirectory() && sdF.length()>0) {
                dir =Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera";
            } else {
                dir = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
            }
        }

        Intent intent = new Intent("com.zalletia.belnenex.intent.CACHE_480X320");
        intent.setPackage(getPackageName());
        intent.putExtra("dir", dir.toLowerCase());
        startService(intent);
    }

    // ************web server*************
    private void startWebServer() {
        // BIND_AUTO_CREATE starts WebServer if needed; the proxy arrives later through sc, so
        // httpServer stays null until then.
        Intent httpServerIntent = new Intent(this, WebServer.class);

        bindService(httpServerIntent, sc, Context.BIND_AUTO_CREATE);
    }

    private void stopWebServer() {

        Intent webServerInt = new Intent(this, WebServer.class);
        // Unbind errors, such as not being bound, are swallowed, and the service is stopped
        // whether or not the unbind worked.
        try {
            unbindService(sc);
        } catch (Exception e) {
        }

        stopService(webServerInt);
    }

    private void KeepScreenOn() {
        // Creates a screen-dim wake lock tagged wifi httpServer and acquires it; unKeepScreenOn
        // releases it.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                "wifi httpServer");

        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    private void unKeepScreenOn() {
        // Release errors are swallowed, so a call when the lock is not held, as finish may make,
        // has no visible effect.
        if (mWakeLock != null) {
            try {
                mWakeLock.release();
            } catch (Exception e) {
            }
        }
    }

    private void destorySocket() {
        // Closes the shared socket's input stream, output stream and socket in that order; the
        // first IOException stops the rest and is ignored.
        Socket sc = mApp.getSocket();
        if (sc != null) {
            try {
                sc.getInputStream().close();
                sc.getOutputStream().close();
                sc.close();
            } catch (IOException e) {
            }

        }
    }


    // **************文件检索处理****************

    private void showImagesInDir(File dir) {
        // Shows the image files of one folder in the three-column grid; like every show method
        // here it sets mCurShowType, replaces mFiles from FileManager, then posts the same code so
        // mHandler binds on the main thread.
        mCurShowType = SHOW_IMAGE;
        mFiles.clear();
        mFiles.addAll(fileManager.getImagesInDir(dir));
        mHandler.sendEmptyMessage(SHOW_IMAGE);
    }

    private void showImageDirs() {
        // Folder-level image view, drawn by mHandler as a two-column grid; the back key returns
        // here from a single folder.
        mCurShowType = SHOW_IMAGE_DIR;
        mFiles.clear();
        mFiles.addAll(fileManager.getImageDirs());
        mHandler.sendEmptyMessage(SHOW_IMAGE_DIR);
    }

    private void showAudios() {
        // Audio, video and document views all share the list layout in mHandler.
        mCurShowType = SHOW_AUDIO;
        mFiles.clear();
        mFiles.addAll(fileManager.getAudios());
        mHandler.sendEmptyMessage(SHOW_AUDIO);
    }

    private void showVideos() {
        mCurShowType = SHOW_VEDIO;
        mFiles.clear();
        mFiles.addAll(fileManager.getVideos());
        mHandler.sendEmptyMessage(SHOW_VEDIO);
    }

    private void showDocs() {
        mCurShowType = SHOW_DOC;
        mFiles.clear();
        mFiles.addAll(fileManager.getDocs());
        mHandler.sendEmptyMessage(SHOW_DOC);
    }


    private void showApks() {
        // Leaves mFiles alone because the apps grid reads appHelper.appList; the spinner shows
        // until the first MSG_OK, and once fetching has given up every visit schedules the
        // poor-network toast a second later.
        mCurShowType = SHOW_APK;
        if (!isAppsLoaded) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        if (isAppsLoadError) {
            // 多次都没有响应，提示网络
            mHandler.sendEmptyMessageDelayed(APPS_LOAD_ERROR, 1000);
        }

        // TOOLS_SHOW rebinds the adapter so the grid redraws from the current app list.
        mHandler.sendEmptyMessage(TOOLS_SHOW);
        isApp = true;
    }

    @Override
    public void onRefresh() {
        // FileManager listener callback: re-queries and redraws the current category, while
        // directory listings and single-folder image grids are left unchanged.
        switch (mCurShowType) {
            case SHOW_IMAGE_DIR:
                showImageDirs();
                break;
            case SHOW_AUDIO:
                showAudios();
                break;
            case SHOW_VEDIO:
                showVideos();
                break;
            case SHOW_DOC:
                showDocs();
                break;
            case SHOW_APK:
                showApks();
                break;
            default:
                break;
        }
    }

    // **************消息处理函数**************
    private Handler mHandler = new Handler() {

        // The handler is created without a Looper argument while the activity is constructed, so
        // it runs on the main thread; the fetch thread posts its results here, which is why view
        // and adapter changes happen only in this method.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case SHOW_DIR:
                case SHOW_AUDIO:
                case SHOW_VEDIO:
                case SHOW_DOC:
                    // List categories hide both grids and hand mFiles to the list adapter.
                    mgridView.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mFileAdater.setList(mFiles);
                    toolsGrid.setVisibility(View.GONE);
                    break;
                case SHOW_IMAGE_DIR:
                    // Folder grids use two columns, image grids three.
                    mgridView.setNumColumns(2);
                    mgridView.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                    toolsGrid.setVisibility(View.GONE);
                    mImageAdater.setList(mFiles);
                    break;
                case SHOW_IMAGE:
                    mgridView.setNumColumns(3);
                    mgridView.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                    toolsGrid.setVisibility(View.GONE);
                    mImageAdater.setList(mFiles);
                    break;
                case SHOW_APK:
                    mgridView.setVisibility(View.GONE);
                    mListView.setVisibility(View.GONE);
                    toolsGrid.setVisibility(View.VISIBLE);
                    break;
                case TOOLS_SHOW:
                    // notifyDataSetInvalidated plus setAdapter makes the grid drop its views and
                    // rebuild them from appList.
                    mAppAdapter.notifyDataSetInvalidated();
                    mListView.setVisibility(View.GONE);
                    mgridView.setVisibility(View.GONE);
                    toolsGrid.setVisibility(View.VISIBLE);
                    toolsGrid.setAdapter(mAppAdapter);
                    break;
                case MSG_OK:
                    // A successful load, from cache or network, hides the spinner and resets the
                    // retry count.
                    isAppsLoaded = true;
                    mProgressBar.setVisibility(View.GONE);
                    tryTime = 0;
                    mAppAdapter.notifyDataSetChanged();
                    break;
                case MSG_ERROR:
                    // Trace: failures 1 to 5 each start a new fetch; the sixth makes tryTime 6,
                    // stops retrying, sets isAppsLoadError and shows the toast only if the Apps
                    // tab is showing, so six fetches run in all before giving up.
                    tryTime++;
                    if (tryTime > 5) {// 超过五次仍未成功，提示网络信号弱
                        if (isApp) {

                            sendEmptyMessage(APPS_LOAD_ERROR);
                        }
                        isAppsLoadError = true;
                    } else {
                        SendGetAppInfos();
                    }
                    break;
                case APPS_LOAD_ERROR: {
                    mProgressBar.setVisibility(View.GONE);
                    String text = "Network connection is poor! Reloading...";// 当前网络信号弱,正在加载...
                    // The message language comes from Constants.langae, not from app_langae; both
                    // zh and zh_CN select the Chinese text.
                    if (Constants.langae.equals("zh") || Constants.langae.equals("zh_CN")) { // 判断语言是否是中文
                        text = "网络信号弱，正在加载……";
                    }
                    Toast toast = Toast.makeText(ProFileActivity.this, text,
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                break;
            }
        }

    };

    private void fikeWarn(final File saveFile) {

        // Confirmation for saving a long-pressed entry that Back cannot dismiss; Yes hands the
        // file to CommandHanler.saveFile and opens CopyFileActivity with its path under the extra
        // saveFile, Cancel just closes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips)
                .setMessage(getString(R.string.save_file)+" "+saveFile.getName()+"?")
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        mCommandHanler.saveFile(saveFile);

                        Intent i = new Intent(ProFileActivity.this,CopyFileActivity.class);
                        i.putExtra("saveFile",saveFile.getPath());
                        ProFileActivity.this.startActivity(i);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();


    }



    /**
     * Grid adapter over the app entries; it keeps the list object appHelper.appList referred to
     * when it was built, so changes made to that object appear on the next notify.
     */
    private class AppAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<AppInfoHelper.Appinfo> appList;

        AppAdapter(AppInfoHelper appInfoHelper, Context mContext) {
            this.mContext = mContext;
            this.appList = appInfoHelper.appList;
            this.mInflater = LayoutInflater.from(ProFileActivity.this);
        }

        @Override
        public int getCount() {
            return appList.size();
        }

        @Override
        public Object getItem(int position) {
            return appList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.tools_grid_item, null);
                viewHolder = new ViewHolder();
                viewHolder.appIcon = (ImageView) convertView
                        .findViewById(R.id.iv_tools_grid_item);
                viewHolder.appName = (TextView) convertView
                        .findViewById(R.id.tv_tools_grid_item);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Icons are decoded from their stored bytes on every bind; an empty byte array yields
            // a null bitmap and so a tile with no image.
            BitmapDrawable icon = new BitmapDrawable(
                    mContext.getResources(),
                    Bytes2Bimap(appList.get(position).appIcon));
            viewHolder.appIcon.setImageDrawable(icon);
            viewHolder.appName.setText(appList.get(position).appName);
            return convertView;
        }

        class ViewHolder {
            public ImageView appIcon;
            public TextView appName;
        }

    }

    /**
     * Uses the cache only for the same peer: the saved address must equal the socket's remote host
     * address, ignoring case, and the saved app buffer must pass AppinfoCheckData before it is
     * parsed.
     */
    boolean readAppListFromLocalFile() {
        byte[] appsIpBuffer = appHelper.readAppsInfoIpFromFile();
        // This local shadows the field of the same name; the field is set later, when MSG_OK is
        // handled.
        boolean isAppsLoaded = false;
        if (appsIpBuffer != null) {
            String appsIpStr = new String(appsIpBuffer);
            if (mApp.getSocket().getInetAddress().getHostAddress()
                    .equalsIgnoreCase(appsIpStr)) {
                byte[] appListBuffer = appHelper.readAppsInfoFromFile();
                if (appListBuffer != null) {
                    boolean checkRet = appHelper
                            .AppinfoCheckData(appListBuffer);
                    if (checkRet) {
                        appHelper.parsebuffer(appListBuffer);
                        isAppsLoaded = true;
                    }
                }
            }
        }
        return isAppsLoaded;
    }

    /**
     * Runs on ReceiveThread; reads the reply in chunks of up to 4096 bytes into appInfpBos until
     * the byte count reaches the value AppInfoHelper.getInt reads at offset 0 of what has arrived,
     * so the reply's first field gives its total length.
     */
    boolean readAppListFromNetwork(Socket socket) {
        // Marks a fetch in progress in the static CommandHanler.isAppLoading flag.
        CommandHanler.isAppLoading = true;
        boolean checkRet = true;
        int pkgCurLen = 0;
        byte[] buffer = new byte[4096];
        Socket localSocket = mApp.getSocket();
        appInfpBos.reset();
        // The apps grid reads appList on the main thread, so the list is only changed there.
        mHandler.post(() -> appHelper.appList.clear());
        int len = 0;//单次读取的长度
        try {
            while ((len = socket.getInputStream().read(buffer)) != -1) {

                appInfpBos.write(buffer, 0, len);
                pkgCurLen += len;
                // Example: with a leading value of 10000, reads of 4096, 4096 and 1808 bytes end
                // the loop on the third read; a read timing out under the three-second limit set
                // by ReceiveThread, or any other error, returns false.
                if(pkgCurLen >= AppInfoHelper.getInt(appInfpBos.toByteArray(),0)){
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Only a reply that passes AppinfoCheckData is parsed and cached; parsing is posted after
        // the clear posted above, and the handler runs them in order, so the list is emptied
        // before it is refilled.
        checkRet = appHelper.AppinfoCheckData(appInfpBos.toByteArray());
        if (checkRet) {
            final byte[] apps = appInfpBos.toByteArray();
            mHandler.post(() -> appHelper.parsebuffer(apps));
            // The cache pairs the raw reply with the peer address that readAppListFromLocalFile
            // compares on the next start.
            appHelper.writeAppsInfoToFile(appInfpBos.toByteArray());
            appHelper.writeAppsInfoIpToFile(localSocket.getInetAddress().getHostAddress().getBytes());
        }

        CommandHanler.isAppLoading = false;
        return checkRet;
    }

    /**
     * One fetch of the app list over the given socket: drain stale input, send GETAPPINFOSEVNET
     * with argument 1, read the reply, post MSG_OK or MSG_ERROR, then set the read timeout to 500
     * ms.
     */
    private class ReceiveThread extends Thread {

        Socket socket;

        ReceiveThread(Socket sc) {
            this.socket = sc;
        }

        @Override
        public void run() {

            // 清空socket缓冲区未处理的数据
            clearSocketBuffer();

            if (socket != null) {
                try {
                    // Three seconds bounds each read of the reply, turning a silent peer into a
                    // failed fetch.
                    socket.setSoTimeout(3000);
                    socket.getOutputStream()
                            .write((GETAPPINFOSEVNET + ENTER + 1 + ENTER_2)
                                    .getBytes());

                    socket.getOutputStream().flush();

                } catch (IOException e) {
                    e.printStackTrace();

                }

                // A failed request write is only logged; the read that follows then decides the
                // result.
                boolean recvRet = readAppListFromNetwork(socket);
                if (recvRet) {
                    mHandler.sendEmptyMessage(MSG_OK);
                } else {
                    mHandler.sendEmptyMessage(MSG_ERROR);
                }
                try {
                    socket.setSoTimeout(500);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    private void SendGetAppInfos() {

        // Each call starts a new ReceiveThread on the current shared socket; the toast only covers
        // a failure to create or start that thread.
        Socket localSc = mApp.getSocket();
        try {
            new ReceiveThread(localSc).start();

        } catch (Exception e) {
            e.printStackTrace();

            Toast.makeText(this, getText(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
        }

    }

    // 清空socket缓存中的脏数据
    void clearSocketBuffer() {

        // One read of the socket: another thread may drop it (disconnect) while this drains.
        Socket socket = mApp.getSocket();
        // Reads and discards input until the peer closes the stream or 500 ms pass with no data,
        // which arrives as an IOException and ends the loop; this keeps leftovers of earlier
        // replies out of the next app-list reply.
        if (socket != null) {

            byte[] buffer = new byte[1024];
            while (true) {
                try {
                    socket.setSoTimeout(500);
                    if (socket.getInputStream().read(buffer) == -1) {
                        break;
                    }
                } catch (IOException e) {
                    break;
                }

            }
        }

    }

    private void passMsgToServer(String msg) {

        // Hands the command string to MsgPassService under the extra command rather than writing
        // to the socket here.
        Intent msgpassIntent = new Intent(this, MsgPassService.class);
        msgpassIntent.putExtra("command", msg);
        startService(msgpassIntent);
    }

    private void sendStartAppMsg(String packName) {

        // For a package name p the message is STARTAPPEVNET, CRLF, p, then a blank line.
        String msg = STARTAPPEVNET + ENTER + packName
                + ENTER_2;
        passMsgToServer(msg);
    }

    // 把byte[]转换成Bitmap
    private Bitmap Bytes2Bimap(byte[] bytes) {
        // An empty array gives null without decoding; bytes BitmapFactory cannot decode also give
        // null.
        if (bytes.length != 0) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else {
            return null;
        }
    }
}
