/*
 * Dialog-style screen that shows one panel chosen by the "data" extra: help, about with the app
 * version, cache cleaning, or the update prompt. Confirming a clean hides the prompt and starts
 * ClearCacheTask, which clears caches on a background thread. When the remaining cache size text
 * starts with "0", the task shows a finished panel and closes the screen after 500 ms. Confirming
 * an update starts the download and closes the screen at once. An EventBus message 1 closes it as
 * well; the subscription lasts from onCreate until onDestroy.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalletia.utils.MessageEvent;
import com.belnenex.update.Update;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MoreHelpActivity extends Activity implements View.OnClickListener {
    private RelativeLayout rl_help_more;
    private RelativeLayout rl_clean;
    private String data_receive;
    private ImageView iv_delete;
    private RelativeLayout rl_root;
    private Button clean_no;
    private Button clean_ok;
    private RelativeLayout rl_update;
    private Update update;
    private Button update_ok;
    private Button update_no;
    private RelativeLayout rl_about;
    private TextView tv_version_name;
    private RelativeLayout rl_schedule;
    private RelativeLayout rl_schedule_finish;
    private ProgressBar pb_schedule;
    private Button bt_know;
    private RelativeLayout rl_clean_progress;
    private ProgressBar clean_progressBar;
    private TextView tv_time;

    private Long number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A touch outside the window closes the screen.
        setFinishOnTouchOutside(true);
        setContentView(R.layout.activity_more_help);
        initUI();
        initData();
        EventBus.getDefault().register(this);
        update = new Update();
    }

    private void initUI() {
        rl_root =(RelativeLayout) findViewById(R.id.rl_root);

        //缓存清理
        clean_progressBar = (ProgressBar) findViewById(R.id.clean_progressBar);
        rl_clean_progress = (RelativeLayout) findViewById(R.id.rl_clean_progress);
        tv_time = (TextView) findViewById(R.id.tv_time);
        //app帮助
        rl_help_more =(RelativeLayout) findViewById(R.id.rl_help_more);
        //软件版本
        rl_about =(RelativeLayout) findViewById(R.id.rl_about);
        tv_version_name = (TextView) findViewById(R.id.tv_version_name);
        iv_delete =(ImageView) findViewById(R.id.iv_delete);
        iv_delete.setOnClickListener(this);
        rl_clean =(RelativeLayout) findViewById(R.id.rl_clean);
        clean_no =(Button) findViewById(R.id.clean_no);
        clean_no.setOnClickListener(this);
        clean_ok =(Button) findViewById(R.id.clean_ok);
        clean_ok.setOnClickListener(this);
        //缓存进度
        rl_schedule =(RelativeLayout) findViewById(R.id.rl_schedule);
        rl_schedule_finish=(RelativeLayout) findViewById(R.id.rl_schedule_finish);
        pb_schedule=(ProgressBar) findViewById(R.id.pb_schedule);
        bt_know=(Button) findViewById(R.id.bt_know);
        bt_know.setOnClickListener(this);
        //更新
        rl_update =(RelativeLayout) findViewById(R.id.rl_update);
        update_ok =(Button) findViewById(R.id.update_ok);
        update_ok.setOnClickListener(this);
        update_no =(Button) findViewById(R.id.update_no);
        update_no.setOnClickListener(this);
    }

    private void initData() {
        // An empty or unrecognised value, and "language", leave every panel hidden.
        data_receive = getIntent().getStringExtra("data");
        if (!TextUtils.isEmpty(data_receive)) {
            if (data_receive.equals("more")) {
                rl_help_more.setVisibility(View.VISIBLE);
            } else if (data_receive.equals("about")) {
                String versionName = getVersionName();
                String versionText = getText(R.string.version_name) + versionName;
                tv_version_name.setText(versionText);
                rl_about.setVisibility(View.VISIBLE);
            } else if (data_receive.equals("clean")) {
                rl_clean.setVisibility(View.VISIBLE);
            } else if (data_receive.equals("update")) {
                rl_update.setVisibility(View.VISIBLE);
            } else if (data_receive.equals("language")) {
            }
        }
    }

    /**
     * Returns null when the package info cannot be read.
     */
    private String getVersionName() {
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packInfo;
        String version = null;
        try {
            packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            version = packInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_delete:
                finish();
                break;
            case R.id.bt_know:
                finish();
                break;
            case R.id.clean_no:
                finish();
                break;
            case R.id.clean_ok:
                // The confirmation panel is hidden before the task starts, so it cannot be pressed
                // twice.
                rl_clean.setVisibility(View.GONE);
                try {
                    ClearCacheTask clearCacheTask=new ClearCacheTask();
                    clearCacheTask.execute();
                }catch (Exception e){
                    return;
                }
                break;
            case R.id.update_ok:
                // The screen finishes right after starting the download, so the update object must
                // work without this activity staying open.
                update.downloadFile(this);
                finish();
                break;
            case R.id.update_no:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent messageEvent) {
        int msg = (Integer)messageEvent.getMsg();
        if (msg == 1) {
            finish();
        }
    }

    /**
     * 清理缓存数据的任务
     */
    private class ClearCacheTask extends AsyncTask<Void, Long, Void> {
        private long totalTime ;
        @Override
        protected void onPreExecute() {
            rl_clean_progress.setVisibility(View.VISIBLE);
            totalTime = 10000L;
        }

        @Override
        protected Void doInBackground(Void... params) {
            CleanDataUtils.clearAllCache(MoreHelpActivity.this);
            return null;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // Integer division drops fractions, so 9500 ms shows as 9 seconds.
            long seconds = values[0] / 1000L;
            tv_time.setText("剩余时间："+seconds+"秒");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            rl_clean_progress.setVisibility(View.GONE);
            try {
                // If the size text does not start with "0", the progress panel disappears and the
                // screen stays open with no panel; errors are rethrown unchecked.
                if (CleanDataUtils.getTotalCacheSize(MoreHelpActivity.this).startsWith("0")){
                rl_schedule_finish.setVisibility(View.VISIBLE);
                // The 500 ms delay keeps the finished panel visible briefly before the screen
                // closes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                },500);
                }else {
                    return;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
