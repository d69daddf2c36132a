/*
 * Image button that can carry a remote-control key code and draws a single-line text label on top
 * of its image. The constructor reads the key name from the RemoteButton styled attributes. When a
 * name is present, a touch listener forwards press and release of that key to the hosting Context,
 * if the Context implements KeyCodeHandler. The label lives in a private LinearLayout that is
 * never attached to the view tree. onDraw lays that layout out over the whole canvas and paints it
 * after the image, so setText only shows after a redraw.
 */
package com.zalletia.hisenseshare.tvremote.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalletia.hisenseshare.R;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivity;

public class KeyCodeButton extends ImageButton {

    /**
     * Null when the layout gives no key name; no touch listener is installed then.
     */
    private final Key.Code keyCode;
    private boolean wasPressed;
    private LinearLayout mLayout;
    private TextView mButtonText;

    public KeyCodeButton(Context context) {
        this(context, null);
    }

    public KeyCodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RemoteButton);
        try {
            CharSequence attr = typedArray.getString(0);
            if(attr != null) {
                keyCode = Key.Code.valueOf(attr.toString());
                // The listener reads only keyCode, which is already set here, so installing it
                // before the label views exist is fine.
                enableKeyCodeAction();
            } else {
                keyCode = null;
            }
        } finally {
            // Runs in finally so the TypedArray is recycled even when resolving the key name
            // throws.
            typedArray.recycle();
        }

        initialize();
        
        mLayout = new LinearLayout(context);
        mLayout.setGravity(Gravity.CENTER);

        mButtonText = new TextView(context);
        mButtonText.setSingleLine();
        mButtonText.setVisibility(View.VISIBLE);

        mLayout.setPadding(30, 0, 30, 0);
        mLayout.addView(mButtonText);
    }

    private void initialize() {
    	setScaleType(ScaleType.CENTER_INSIDE);
    	
    }

    private void enableKeyCodeAction() {
        final Context context = getContext();

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                // The Context is checked on every event, so a host that is not a KeyCodeHandler
                // gets nothing forwarded and the button still behaves as a plain ImageButton.
                if(context instanceof KeyCodeHandler) {
                    KeyCodeHandler handler = (KeyCodeHandler) context;
                    
                   final int action = e.getAction();
        	        switch(action) {
        	            case MotionEvent.ACTION_DOWN:
        	            	handler.onTouch(keyCode);
        	                break;
        	            case MotionEvent.ACTION_MOVE:
        	            	break;
        	            case MotionEvent.ACTION_UP:
        	            	handler.onRelease(keyCode);
        	            	break;
        	        }


                }
                // The event is not consumed, so the ImageButton's own pressed-state and click
                // handling still run after the key is forwarded.
                return false;
            }
        });
    }

  

    public void setText(int resId) {
        mButtonText.setText(resId);
        // The TextView is only painted from this view's onDraw, so this view must be invalidated
        // for the new text to appear.
        invalidate();
    }
    
    public void setText(String txt){
    	mButtonText.setText(txt);
    	invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean isActivity = getContext() instanceof RemoteMainActivity;

        
        mLayout.measure(canvas.getWidth(), canvas.getHeight());
            
        // The layout is re-laid out to the full canvas on every draw, which keeps the text centred
        // with 30 px side padding whatever size the button has.
        mLayout.layout(0, 0, canvas.getWidth(), canvas.getHeight());
        mLayout.draw(canvas);
       
        
    }

    /**
     * Implemented by the hosting Context to receive the button's key on ACTION_DOWN and ACTION_UP;
     * other actions are not forwarded.
     */
    public interface KeyCodeHandler {
        void onTouch(Key.Code keyCode);
        void onRelease(Key.Code keyCode);
    }
}
