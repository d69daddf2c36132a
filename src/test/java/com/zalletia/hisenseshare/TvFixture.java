package com.zalletia.hisenseshare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalletia.helper.DeviceConnectionHelper;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import tvstub.TvStandIn;

/**
 * For the tests: the TV stand-in on this machine, and the app connected to it the way the
 * connect screen connects on a list tap (DeviceConnectionHelper.connect, then ContextApp.setSocket).
 */
public final class TvFixture {
    public final TvStandIn tv;

    private TvFixture(TvStandIn tv) {
        this.tv = tv;
    }

    /** Starts the stand-in; settings are the tv.* keys of TvStandIn, given as "key", "value", ... */
    public static TvFixture start(String... settings) throws IOException {
        Properties props = new Properties();
        for (int i = 0; i + 1 < settings.length; i += 2) {
            props.setProperty(settings[i], settings[i + 1]);
        }
        return new TvFixture(TvStandIn.start(props));
    }

    /** Connects the app's command socket to the stand-in, as a list tap on the connect screen does. */
    public TvFixture connect() {
        final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        final Socket[] connected = new Socket[1];
        DeviceConnectionHelper.getSingle(app, app).connect("127.0.0.1", new DeviceConnectionHelper.Callback() {
            @Override
            public void onSuccess(Socket sock) {
                app.setSocket(sock, "127.0.0.1", tv.name(), 8121);
                connected[0] = sock;
            }

            @Override
            public void onFailed(String msg) {
            }
        });
        waitFor(() -> connected[0] != null, 20000);
        return this;
    }

    public void stop() {
        tv.stop();
    }

    /** Runs the main looper, its clock following, until the condition holds; fails after ms. */
    public static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
