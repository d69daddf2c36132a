/*
 * Builds progress dialogs from string resource IDs or plain strings; the ID overload resolves text
 * through the Context and hands it to the string overload, which sets up the dialog.
 */
package com.belnenex.client.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.zalletia.hisenseshare.R;

/**
 * 对话框工厂，统一管理对话框的创建。<br>
 * 该类为工具类，无法构造对象
 *
 */
public final class DialogFactory {

    private DialogFactory() {

    }

    //-----------------------
    // 加载对话框
    //-----------------------

    public static ProgressDialog getLoadingDialog(Context context) {
        // One resource supplies both the title and the message.
        return getProgressDialog(context, R.string.loading_msg, R.string.loading_msg);
    }

    public static ProgressDialog getProgressDialog(Context context, int titleId, int messageId) {
        return getProgressDialog(context, context.getString(titleId), context.getString(messageId));
    }

    public static ProgressDialog getProgressDialog(Context context, String title, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Touches outside the dialog leave it open, while setCancelable(true) still lets the back
        // key dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        return dialog;
    }

}
