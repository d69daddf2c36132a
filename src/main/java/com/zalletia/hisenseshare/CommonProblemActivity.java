/*
 * Shows a fixed list of three common-question titles and opens the answer screen for whichever one
 * is tapped. onCreate registers with EventBus, then initUI looks up the views and initData fills
 * the title array, sets MyAdapter and attaches the row-click handler. The adapter and the click
 * handler both depend on the same row order in mTilteNames. The back arrow and a matching event
 * both call finish. onDestroy drops the EventBus registration.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalletia.utils.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the common-question titles. Tapping one opens ProblemReplyActivity with a "data_number" extra
 * naming that entry. The screen also closes itself on a MessageEvent carrying 1.
 */
public class CommonProblemActivity extends Activity implements View.OnClickListener {
    private ListView question_list;

    private ImageView iv_back;
    /**
     * Three titles read from string resources. Row position equals array index, so the order here
     * must match the "one"/"two"/"three" mapping in the click handler.
     */
    private String[] mTilteNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_problem);
        // Must be balanced by the unregister in onDestroy, or EventBus keeps a reference to this
        // finished activity and still delivers events to it.
        EventBus.getDefault().register(this);
        // initUI must run first because initData uses question_list, which is still null until
        // findViewById has assigned it.
        initUI();
        initData();
    }

    public void initData() {
        mTilteNames = new String[]{getString(R.string.re_title_one),
                getString(R.string.re_title_two),
                getString(R.string.re_title_three)};

        question_list.setAdapter(new MyAdapter());

        question_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the row position to the extra's value: tapping the third row (position 2)
                // sends "three". Any position other than 0–2 starts nothing.
                switch (position) {
                    case 0:
                        Intent intent = new Intent(CommonProblemActivity.this, ProblemReplyActivity.class);
                        intent.putExtra("data_number", "one");
                        startActivity(intent);
                        break;
                    case 1:
                        Intent intent2 = new Intent(CommonProblemActivity.this, ProblemReplyActivity.class);
                        intent2.putExtra("data_number", "two");
                        startActivity(intent2);
                        break;
                    case 2:
                        Intent intent3 = new Intent(CommonProblemActivity.this, ProblemReplyActivity.class);
                        intent3.putExtra("data_number", "three");
                        startActivity(intent3);
                        break;
                }
            }
        });

    }

    public void initUI() {
        question_list = (ListView) findViewById(R.id.lv_question_list);

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread, so finish() runs on the UI thread whatever thread posted the
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent messageEvent) {
        // Only the value 1 closes the screen. Any other value is ignored.
        int message = (int) messageEvent.getMsg();
        if (message == 1) {
            finish();
        }
    }

    /**
     * Reads mTilteNames directly, so initData must fill the array before the list asks for rows.
     */
    class MyAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return mTilteNames.length;
        }

        @Override
        public Object getItem(int position) {
            return mTilteNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a new row on every call and ignores convertView. With only three rows, no
            // views are recycled.
            View view = View.inflate(getApplicationContext(), R.layout.questionlist_item_plus, null);
            TextView tv_title = (TextView) view.findViewById(R.id.tv_question_title);

            tv_title.setText(mTilteNames[position]);
            return view;
        }
    }
}
