/*
 * Runs a foreground service that mirrors the screen to the device at the app's IP address. A
 * MediaProjection is read from the shared display manager: before Android Q it is picked up in
 * onCreate, and from Q on it is first built in onStartCommand from the "code" and "data" extras.
 * startMirror then creates a preemption client that watches the connection and an RTSP client that
 * streams to it. Both clients report through one status listener, which posts a message to a
 * main-thread handler. Success shows the mirroring notification and opens a paint controller, a
 * user cut-off broadcasts a disconnect, and any other code schedules a retry. A static flag
 * records whether mirroring is on, and a broadcast receiver, fed by the notification's toggle
 * button among others, starts and stops mirroring.
 */
package com.belnenex.mirror;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zalletia.escreen.PaintController;
import com.zalletia.escreen.util.SpUtil;
import com.zalletia.escreen.util.myLog;
import com.zalletia.hisenseshare.Constants;
import com.zalletia.hisenseshare.ContextApp;
import com.zalletia.hisenseshare.HisenseClientActivity;
import com.zalletia.hisenseshare.R;

import java.util.Locale;

public class AndroidMirrorScreenCaptureService extends Service {

    private Toast mToast;
    /**
     * Message codes posted by the status listener and handled in mHandler.
     */
    private final int MSG_GO_HOME = 1;
    private final int MSG_DO_RECONNECT = 2;
    private final int MSG_CUT_OFF = 3;

    /**
     * Button ids sent in the ACTION_BUTTON extra under INTENT_BUTTONID_TAG; any id other than the
     * toggle, including the default 0 when the extra is absent, opens the activity.
     */
    private final int BUTTON_MAINACTIVITY_ID = 1;
    private final int BUTTON_TOGGLE_ID = 2;
    private final String INTENT_BUTTONID_TAG = "ButtonId";
    /**
     * Static so isMirroring() can be read without a service instance; startMirror sets it,
     * stopMirror clears it, and the toggle flips it.
     */
    private static boolean isMirring = false;  
    private AndroidMirrorRtspClient mRtspClient;
    private AndroidMirrorPreemptionClient mPreemptionClient;
    private MirrorActionBroadcastReceiver bReceiver;
    private AndroidMirrorDisPlayManager androidMirrorDisplayManager = AndroidMirrorDisPlayManager.getInstance();
    /**
     * showNotifycation returns early while this is false; onDestroy clears it before calling
     * stopMirror, so shutdown does not post the notification again.
     */
    private boolean isServiceRunning = false;
    /**
     * Consecutive retry count, reset on a confirmed connection and on every broadcast the receiver
     * gets.
     */
    private int reconnectCnt = 0;
    /**
     * One listener is shared by both clients; it only posts handler messages, so the reaction runs
     * on the main thread whichever thread reports the code.
     */
    private com.belnenex.mirror.AndroidMirrorStatusListener listener = new com.belnenex.mirror.AndroidMirrorStatusListener() {
        @Override
        public void onStatusCode(int statusCode) {
          myLog.d("statusCode is " + statusCode);
          Log.d("castsvc","statusCode is===>"+statusCode);
          // 0: go home request, 1: cut off by user, anything else: retry
          if (statusCode == AndroidMirrorConstants.STATUS_MIRROR_SUCCESS) {
            Log.d("castsvc","is msg go home....");
            mHandler.sendEmptyMessage(MSG_GO_HOME);
          } else if (statusCode == AndroidMirrorConstants.STATUS_MIRROR_USER_CUT_OFF) {
            Log.d("castsvc","statusCode STATUS_MIRROR_USER_CUT_OFF ===>"+statusCode);
            mHandler.sendEmptyMessage(MSG_CUT_OFF);
          } else {
            Log.d("castsvc","statusCode is esle ===>"+statusCode);
            // Waits 500 ms before the retry decision is made in MSG_DO_RECONNECT.
            mHandler.sendEmptyMessageDelayed(MSG_DO_RECONNECT, 500);
          }
        }
    };


    public class MirrorActionBroadcastReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
        // Any user or app action gives the next connection a fresh set of retries.
        reconnectCnt = 0;
        String intentAction = intent.getAction();
        if (intentAction.equals(AndroidMirrorConstants.ACTION_BUTTON)) {
          int id = intent.getIntExtra(INTENT_BUTTONID_TAG, 0);
          if (id == BUTTON_TOGGLE_ID) {
            // The flag is flipped first and then decides the call; startMirror and stopMirror set
            // it again themselves.
            isMirring = !isMirring;
            if (isMirring) {
              startMirror();
            } else {
              stopMirror();
            }
          } else {
            // NEW_TASK is needed because the activity is started from a service context, not from
            // an activity.
            Intent activityIntent = new Intent(AndroidMirrorScreenCaptureService.this, HisenseClientActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AndroidMirrorScreenCaptureService.this.startActivity(activityIntent);
          }
        } else if (intentAction.equals(AndroidMirrorConstants.ACTION_MIRROR_ON)) {
          // The guards make repeated on or off broadcasts no-ops.
          if (!isMirring) {
            startMirror();
          }
        } else if (intentAction.equals(AndroidMirrorConstants.ACTION_MIRROR_OFF)) {
          if (isMirring) {
            stopMirror();
          }
        }
      }
    }

    /**
     * When the projection stops, the shared projection is cleared and the service stops itself;
     * onDestroy then stops mirroring.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
      @Override
      public void onStop() {
        myLog.e("MediaProjectionCallback mMediaPorjection stop...");
        androidMirrorDisplayManager.setMediaProjection(null);
        stopSelf();
      }
    }

    /**
     * Bound to the main looper, so status reactions run one at a time on the main thread.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case MSG_GO_HOME:

            sendBroadcast(new Intent("com.belnenex.action.mirror.connected"));
              
            String action = String.format(getResources().getString(R.string.mirror_to_success),app.getDeviceName());

            showNotifycation(true);
            startPaintController();
            reconnectCnt = 0;
            break;
          case MSG_DO_RECONNECT:  
             Log.d("castsvc","do connect  retry " + reconnectCnt);
             // The count rises before the limit check, so with RECONNECT_COUNT 3 the retries at
             // counts 1 and 2 restart mirroring and the third stops it.
             reconnectCnt++;
             boolean doConnect = false;
             try {
             if (mPreemptionClient != null && mPreemptionClient.canReconnect() &&
                 reconnectCnt < AndroidMirrorConstants.RECONNECT_COUNT) {
               doConnect = true;
             }
             } catch (Exception e){}
      
            if (doConnect) {startMirror();}
            else { 
              stopMirror();
            }
            break;
            
          case MSG_CUT_OFF:
            Log.d("castsvc"," MSG_CUT_OFF ");
            // Only broadcasts; stopMirror is not called here, so isMirring and the clients are
            // left as they are.
            sendBroadcast(new Intent("com.belnenex.action.mirror.disconnected"));
            break;
        }
      }
    };

    private ContextApp app;
    public static boolean isMirroring() {
        return isMirring;
    }
    /**
     * Reuses a single Toast, updating its text and duration before each show.
     */
    public void showToast(String text) {
        if (mToast == null) {
            mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(text);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }
        mToast.show();
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable; it is driven by start intents and
        // broadcasts only.
        return null;
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn,
                               int flags) {
        return super.bindService(service, conn, flags);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("castsvc","onCreate.....");
        Log.e("devlog","Cast service started..." + getResources().getConfiguration().locale);
        isServiceRunning = true;
        app = (ContextApp) getApplication();
        // From Q on, the projection comes from the result extras in onStartCommand, so nothing
        // starts here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            startMediaProjection();
            startMirror();
        }
        // Registered once per service instance; onDestroy unregisters it.
        regMirrorActionReceiver();

        // A stored "zh" sets Constants.langae to "en", and any other non-empty value sets "zh";
        // the choice is applied through the activity's static instance.
        String langae = SpUtil.getString(getApplicationContext(),"config","");
        if(!TextUtils.isEmpty(langae)){
          if(langae.equals("zh")){
            Constants.langae = "en";
          } else {
            Constants.langae = "zh";
          }
          HisenseClientActivity.mInstance.changeAppLanguage(Constants.langae);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isServiceRunning = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (intent != null) {
              // The foreground notification is posted before getMediaProjection, since newer
              // platform versions require a running foreground service for projection.
              showNotifycation(true);
              // The code defaults to -1 when the extra is absent; without "data" no projection is
              // built and mirroring does not start.
              int resultCode = intent.getIntExtra("code", -1);
              Intent data = intent.getParcelableExtra("data");
              if (data != null) {
                final MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(getApplicationContext().MEDIA_PROJECTION_SERVICE);
                final MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
                AndroidMirrorDisPlayManager.getInstance().setMediaProjection(mediaProjection);
                startMediaProjection();
                startMirror();
              }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // isServiceRunning is cleared first so stopMirror's notification update is skipped, and
        // mirroring stops before the projection it uses.
        super.onDestroy();
        isServiceRunning = false;

        stopMirror();
        stopMediaProjection();
        unRegtMirrorActionReceiver();
        hideNotifycation();
    }

    /**
     * Synchronized with stopMirror. Each call discards any old preemption client and watches anew
     * with the current IP, waiting up to 3000 for it. The RTSP client is reused and stopped before
     * starting, so calling this while mirroring restarts the stream.
     */
    private synchronized void startMirror() {

        String IP = app.getIp();
        if (mPreemptionClient != null) {
            mPreemptionClient.stopWatch();
        }
        mPreemptionClient = new AndroidMirrorPreemptionClient(IP);
    mPreemptionClient.setAndroidMirrorStatusListener(listener);
    mPreemptionClient.startWatch();
    mPreemptionClient.waitReady(3000);

        if (mRtspClient == null) {
            mRtspClient = new AndroidMirrorRtspClient(this);
            mRtspClient.setMirrorStatusListener(listener);
        }
        mRtspClient.stopMirror();
        mRtspClient.startMirror(IP);

        // The flag and cast state are set before the connection is confirmed; the notification
        // shows the closed state until MSG_GO_HOME shows it opened.
        isMirring = true;

        // cast status
        app.setCasting(true);


        showNotifycation(false);
    }

    /**
     * Builds a Locale from Constants.langae, makes it the default and pushes it into this
     * service's resource configuration.
     */
    public void mSwitchLanguage(){
      //设置应用语言类型
      Locale locale = new Locale(Constants.langae);
      Locale.setDefault(locale);
      Configuration config = new Configuration();
      config.locale = locale;
      Resources resources = getResources();
      resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Keeps the RTSP client for reuse but drops the preemption client, so the next startMirror
     * creates a new one.
     */
    private synchronized void stopMirror() {
        myLog.d("AndroidMirrorService stopMirror begin");
        if (mRtspClient != null) {
            mRtspClient.stopMirror();
        }
        if (mPreemptionClient != null) {
            mPreemptionClient.stopWatch();
            mPreemptionClient = null;
        }
    stopPaintController();
        isMirring = false;
        // Sent on every stop, including retry exhaustion and onDestroy.
        sendBroadcast(new Intent("com.belnenex.action.mirror.disconnected"));

        // cast status
        app.setCasting(false);

        showNotifycation(false);
        myLog.d("AndroidMirrorService stopMirror over");
    }
    /**
     * The argument chooses the opened or closed icon and text. The channel is created on each
     * call; recreating a channel with the same id leaves the existing channel in place.
     */
    public void showNotifycation(boolean isMirroring) {
      myLog.d("showNotifycation");
      if (isServiceRunning == false) {
        return;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Must match the channel id passed to the builder below.
        String CHANNEL_ID = "vCastSender";
        CharSequence name = "Cast";
        String description = "Cast screen";
        int importance = NotificationManager.IMPORTANCE_MIN;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager  != null) {
          notificationManager .createNotificationChannel(channel);
        }
      }
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "vCastSender");
      
      Intent onOffIntent = new Intent(AndroidMirrorConstants.ACTION_BUTTON);
      onOffIntent.putExtra(INTENT_BUTTONID_TAG, BUTTON_TOGGLE_ID);
      onOffIntent.setPackage(getPackageName()); // the toggle goes only to this app's receiver
      // Request code 100 is used for the activity intent, and 1 for the toggle broadcast.
      PendingIntent openAppIntent = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        openAppIntent = PendingIntent.getActivity(this, 100, new Intent(this, HisenseClientActivity.class), PendingIntent.FLAG_MUTABLE);

      } else {
        openAppIntent = PendingIntent.getActivity(this, 100, new Intent(this, HisenseClientActivity.class), 0);
      }
      RemoteViews remoteview = new RemoteViews(this.getPackageName(), R.layout.notifycation_layout);
      PendingIntent toggleIntent = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Immutable because the toggle intent needs no fill-in; setPackage above limits delivery
        // to this app.
        toggleIntent = PendingIntent.getBroadcast(this, 1, onOffIntent, PendingIntent.FLAG_IMMUTABLE);
		  } else {
        toggleIntent = PendingIntent.getBroadcast(this, 1, onOffIntent, PendingIntent.FLAG_IMMUTABLE);
      }
      remoteview.setOnClickPendingIntent(R.id.on_off, toggleIntent);
      remoteview.setTextViewText(R.id.tv_title, getString(R.string.pr_title_three));
      if (isMirroring) {
          remoteview.setImageViewResource(R.id.on_off, R.drawable.mirror_opened);
          remoteview.setTextViewText(R.id.tv_content, getString(R.string.mirror_description_stop));
      } else {
          remoteview.setImageViewResource(R.id.on_off, R.drawable.mirror_closed);
          remoteview.setTextViewText(R.id.tv_content, getString(R.string.mirror_description_start));
      }
      builder.setContent(remoteview)
                .setContentIntent(openAppIntent)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setSmallIcon(R.drawable.icon);
      Notification notification = builder.build();
      notification.flags = Notification.FLAG_ONGOING_EVENT;
      notification.flags = Notification.FLAG_ONGOING_EVENT;
      // Using the same id on every call replaces the one notification; hideNotifycation cancels
      // this id.
      startForeground(0x010001, builder.build());
    }

    public void hideNotifycation() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Same id that startForeground uses.
        manager.cancel(0X010001);
        myLog.d("hideNotifycation");
    }

    public void regMirrorActionReceiver() {
        bReceiver = new MirrorActionBroadcastReceiver();
        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction(AndroidMirrorConstants.ACTION_BUTTON);
        intFilter.addAction(AndroidMirrorConstants.ACTION_MIRROR_ON);
        intFilter.addAction(AndroidMirrorConstants.ACTION_MIRROR_OFF);
        // From Tiramisu on the receiver is registered as not exported, so only this app's
        // broadcasts, such as the package-scoped toggle, reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AndroidMirrorScreenCaptureService.this.registerReceiver(bReceiver, intFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            AndroidMirrorScreenCaptureService.this.registerReceiver(bReceiver, intFilter);
        }
    }

    public void unRegtMirrorActionReceiver() {
        // The null check and reset make a second call a no-op; the first call also cancels all of
        // this app's notifications.
        if (bReceiver != null) {
            unregisterReceiver(bReceiver);
            bReceiver = null;

            NotificationManager nm = (NotificationManager) this
                                     .getSystemService(NOTIFICATION_SERVICE);
            nm.cancelAll();
        }
    }

    private void startMediaProjection() {
        androidMirrorDisplayManager = AndroidMirrorDisPlayManager.getInstance();
        MediaProjection mediaProjection = androidMirrorDisplayManager.getMediaProjection();
        if (mediaProjection != null) {
            // A null handler runs the callback on the calling thread's looper; the callback ties
            // projection stop to service stop.
            mediaProjection.registerCallback(new MediaProjectionCallback(), null);
        }
    }

    public void stopMediaProjection() {
        androidMirrorDisplayManager.stopMediaProjection();
    }

    /**
     * Exists only while a connection is confirmed: created on MSG_GO_HOME and closed in
     * stopMirror.
     */
    private PaintController mPaintController;
    private void startPaintController() {
    // Closing first keeps a repeated success from leaving two controllers open.
    stopPaintController();
    mPaintController = new PaintController(this);
    }
    
    private void stopPaintController() {
    if (mPaintController != null) {
      mPaintController.close();
      mPaintController = null;
      }
    }
}
