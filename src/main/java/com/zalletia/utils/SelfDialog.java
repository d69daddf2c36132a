/*
 * A title-less, one-button dialog whose message and button text can be set before it is shown. The
 * setters only store values in fields. onCreate inflates the layout, then initEvent copies those
 * values into the views and wires the button to the listener. Because the values are applied only
 * when the dialog is first created, setting them afterwards does not update the views. The button
 * click only calls the listener, so dismissing the dialog is the listener's job.
 */
package com.zalletia.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalletia.hisenseshare.R;

public class SelfDialog extends Dialog {

    private TextView yes;

    private String yesStr;

    private onYesOnclickListener yesOnclickListener;

    private TextView tvMessgaeContent;

    private String message;

    public interface onYesOnclickListener {
        public void onYesClick();
    }

    public void setYesOnclickListener(String str,
                                      onYesOnclickListener onYesOnclickListener) {
        // A null str keeps the previous button text, while the listener is replaced even when
        // null. With a null listener, clicks do nothing.
        if (str != null) {
            yesStr = str;
        }
        this.yesOnclickListener = onYesOnclickListener;
    }

    public void setMessage(String message) {
        if (message != null) {
            this.message = message;
        }
    }
    public SelfDialog(Context context) {
        super(context);
        // A window feature has to be requested before content is set, which is why this happens in
        // the constructor rather than in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);        //隐去标题栏
        Window window = getWindow();
        window.setBackgroundDrawableResource(R.drawable.free_dialog_bg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_deny_cast);
        // Tapping outside the dialog cancels it without invoking the yes listener.
        setCanceledOnTouchOutside(true);
        initView();
        initEvent();
    }

    /**
     * 初始化界面控件
     */
    private void initView() {
        yes = findViewById(R.id.yes);
        tvMessgaeContent = findViewById(R.id.tv_message_content);

    }

    /**
     * 初始化界面控件的显示数据
     */
    private void initEvent() {
        //如果用户自定了按钮文本和message
        if (yesStr != null) {
            yes.setText(yesStr);
        }
        // A null or empty message leaves the layout's own text in place.
        if (!TextUtils.isEmpty(message)) {
            tvMessgaeContent.setText(message);
        }
        //为按钮设置点击事件
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
    }


}
