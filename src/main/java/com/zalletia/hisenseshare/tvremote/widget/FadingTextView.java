package com.zalletia.hisenseshare.tvremote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * Edit field that takes the soft keyboard's input for the TV. Text the input method commits, and
 * keys before the input method sees them, go to the Interceptor first; it returns true to consume
 * them, false to let the field handle them as usual.
 */
public class FadingTextView extends EditText {

    private Interceptor interceptor;

    public interface Interceptor {
        boolean onText(CharSequence text);

        boolean onKeyPreIme(int keyCode, KeyEvent event);
    }

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptor(Interceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection == null) {
            return null;
        }
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                if (interceptor != null && interceptor.onText(text)) {
                    return true;
                }
                return super.commitText(text, newCursorPosition);
            }
        };
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (interceptor != null && interceptor.onKeyPreIme(keyCode, event)) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
