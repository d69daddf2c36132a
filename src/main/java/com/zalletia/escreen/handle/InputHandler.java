package com.zalletia.escreen.handle;

import com.zalletia.escreen.util.ISocketHandlerCallback;
import com.zalletia.hisenseshare.ContextApp;
import com.zalletia.hisenseshare.tvremote.CommandHanler;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivity;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivityV2;

import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * 处理投屏端传过来的信息
 *
 */
public class InputHandler implements Runnable {

    private ContextApp mContextApp;

    private ISocketHandlerCallback mContext;
    private InputStream mInputStream;

    private volatile boolean isClose;

    public InputHandler(ISocketHandlerCallback context, ContextApp contextApp) {

        this.mContextApp = contextApp;
        this.mContext = context;

        try {
            // The 500 ms read timeout makes read() return regularly, so the loop can notice
            // close() and call getNext(2) on each quiet interval.
            contextApp.getSocket().setSoTimeout(500);

            mInputStream = mContextApp.getSocket().getInputStream();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        byte[] data = new byte[1024];

        // isClose is volatile so a close() from another thread is seen here; the loop ends only
        // after the current read returns, within about 500 ms. It also ends at the end of the
        // stream or on a read error.
        while (!isClose) {

            try {
                // Only a chunk that exactly equals "next", "start" or "stop" is acted on; a word
                // split across reads or joined with another is ignored.
                int length = mInputStream.read(data);

                if (length > -1) {
                    String str = new String(data, 0, length);

                    if (str.equals("next")) {
                        mContext.getNext(1);
                    } else if (str.equals("start")) {
                        // "start" hides the paint layer and "stop" shows it, on whichever activity
                        // instance exists, unless an app is loading.
                        if(RemoteMainActivityV2.getInstance() != null && !CommandHanler.isAppLoading) {
                            RemoteMainActivityV2.getInstance().setPaintVisibility(false);
                        }
                        if(RemoteMainActivity.getInstance() != null && !CommandHanler.isAppLoading) {
                            RemoteMainActivity.getInstance().setPaintVisibility(false);
                        }
                    } else if (str.equals("stop")) {
                        if(RemoteMainActivityV2.getInstance() != null && !CommandHanler.isAppLoading) {
                            RemoteMainActivityV2.getInstance().setPaintVisibility(true);
                        }
                        if(RemoteMainActivity.getInstance() != null && !CommandHanler.isAppLoading) {
                            RemoteMainActivity.getInstance().setPaintVisibility(true);
                        }
                    }
                } else {
                    // The peer closed the connection.
                    break;
                }

            } catch (SocketTimeoutException e) {
                mContext.getNext(2);
            } catch (Exception e) {
                // A reset socket, or no stream when the constructor failed, ends the loop too.
                e.printStackTrace();
                break;
            }
        }

    }


    public void close() {
        isClose = true;
    }
}
