/*
 * Shows a focused text field and a touch pad, and forwards typing, deletions, Enter and touches to
 * the TV through CommandHanler. Each text change sends the previous text length together with the
 * new full text, while the field's interceptor sends the text it is handed with a leading 0 and a
 * different flag. The activity closes on Back, on Enter, when the soft keyboard hides, or on an
 * EventBus message of 1. finish clears the static sInstance that onCreate sets.
 */
package com.zalletia.hisenseshare.tvremote;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;

import com.zalletia.hisenseshare.ContextApp;
import com.zalletia.hisenseshare.R;
import com.zalletia.hisenseshare.tvremote.widget.FadingTextView;
import com.zalletia.utils.KeyboardChangeListener;
import com.zalletia.utils.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class KeyboardActivity extends Activity implements KeyboardChangeListener.KeyBoardListener {
	/** 当前KeyboardActivity的实例. */
	public static KeyboardActivity sInstance;
	private CommandHanler mCmdHandler = null;
	private ContextApp mApp;
	private FadingTextView fadText ;
	private ImageView view;
	private ImageView imageView;
	private ImageView touch_pad_arrow;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.keyboard);
		sInstance = this;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Registered here and unregistered in onDestroy, so onEvent can close the activity when
		// any sender posts the message.
		EventBus.getDefault().register(this);

		//获取软键盘弹出事件
		KeyboardChangeListener listener = new KeyboardChangeListener(this);
		listener.setKeyBoardListener(this);

		mApp = (ContextApp) this.getApplication();
		mCmdHandler = new CommandHanler(mApp);
		mCmdHandler.setScaleFactor(2, 2);

		view=(ImageView)findViewById(R.id.touchPad);
		fadText = (FadingTextView) findViewById(R.id.text_feedback_chars);

		fadText.requestFocus();
		fadText.setInterceptor(new FadingTextView.Interceptor() {
			@Override
			public boolean onText(CharSequence text) {
				mCmdHandler.sendContentMsg(0 + " " + text.toString(), 1);
				return false;
			}
			@Override
			public boolean onKeyPreIme(int keyCode, KeyEvent event) {
				// Seen before the soft keyboard handles the key; returning false lets the key
				// continue there as usual.
				if(event.getAction() ==KeyEvent.ACTION_UP  && keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
				}
				return false;
			}
		});
		/** 软键盘文字被更改的监听事件*/
		fadText.addTextChangedListener(new TextWatcher() {
			/** 变化前的文字长度*/
			int deletesurroudinglength = 0;
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
				// Records the length before the edit so afterTextChanged can send it with the new
				// text; for example, typing c after ab sends "2 abc".
				deletesurroudinglength = charSequence.length();
			}
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

			}
			@Override
			public void afterTextChanged(Editable editable) {
				mCmdHandler.sendContentMsg(deletesurroudinglength + " " + editable.toString(), 0);
			}
		});
		// textInputHandler is a field built with this at construction, so it already exists when
		// onCreate reaches here.
		textInputHandler.setDisplay(fadText);
		//触摸监听
		@SuppressWarnings("unused")
		TouchHandler touchHandler = new TouchHandler(view, mCmdHandler);

	}

	private final TextInputHandler textInputHandler = new TextInputHandler(this);


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Enter is sent as a key code and then ends input.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			mCmdHandler.sendKeyMsg(keyCode);
			finish();
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		//软键盘删除事件
		if(keyCode == KeyEvent.KEYCODE_DEL){
			//当输入文字时不用发指令到电视端
			//当输入框内无内容时为对电视的操作
			Editable text = fadText.getText();
			if (text.length() <= 0){
				mCmdHandler.sendKeyMsg(keyCode);
			}
		}

		// Every key-up is reported as handled, including those that match none of the cases.
		return true;
	}


	@Override
	public void finish() {
		// Cleared before finishing so code that reads sInstance no longer reaches a closing
		// activity.
		sInstance = null;
		super.finish();
	}

	@Override
	public void onKeyboardChange(boolean isShow, int keyboardHeight) {
		// Hiding the soft keyboard ends the activity, so it stays open only while typing is
		// possible.
		if(!isShow){
			finish();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(MessageEvent event) {
		//关闭当前页面
		//事件消息：1
		if((int)event.getMsg() == 1) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
}
