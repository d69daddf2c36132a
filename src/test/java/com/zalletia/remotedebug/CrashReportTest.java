/*
 * Robolectric tests of the crash path: an exception left uncaught on a worker thread must end in
 * an exit with status 10, a process kill, a log file containing the message, and a started
 * RemoteServer service. Each test calls crash() first and gets that service's intent. It then runs
 * the intent through Robolectric's IntentService controller while a ServerStub listens, and checks
 * what the stub stored under the temporary folder's received directory. The stub binds ports 80
 * and 8001, so stop() sits in finally to free them for the next test.
 */
package com.zalletia.remotedebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import serverstub.ServerStub;

/** An uncaught exception is saved, and its report reaches the crash-report stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A worker thread dies of an uncaught exception. The handler ends the process, which here the
     * device's part only records (the kill and the exit status); returns the service it started.
     */
    private static Intent crash() throws Exception {
        // Restored in finally; otherwise later tests would keep running under the replacement,
        // which turns every System.exit into an exception.
        SecurityManager before = System.getSecurityManager();
        // A one-element array lets the anonymous class record the status; -1 remains if exit is
        // never called, which fails the check below.
        int[] exit = {-1};
        System.setSecurityManager(new SecurityManager() {
            // An empty check allows every permission, so only exit is intercepted.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                // The exception escapes the exit call inside the handler, so the test JVM keeps
                // running.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom in worker");
            });
            worker.start();
            // The 20-second bound keeps a stuck handler from hanging the test; the asserts below
            // then fail instead.
            worker.join(20000);
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(10, exit[0]);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Application app = RuntimeEnvironment.getApplication();
        // logs[0] needs the handler to have written at least one file into .esharelog; with none,
        // the test fails with an exception rather than an assertion.
        File[] logs = new File(app.getExternalFilesDir(null), ".esharelog").listFiles();
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8).contains("boom in worker"));
        // The shadow only records started services, so the test runs this intent itself.
        Intent report = shadowOf(app).getNextStartedService();
        assertEquals(RemoteServer.class.getName(), report.getComponent().getClassName());
        return report;
    }

    @Test
    public void uncaughtExceptionIsSavedAndPostedToTheServer() throws Exception {
        Intent report = crash();
        ServerStub stub = ServerStub.start(tmp.getRoot());
        try {
            // handleIntent runs the service's work on this thread, so the post has finished before
            // stop().
            Robolectric.buildIntentService(RemoteServer.class, report).create().handleIntent();
        } finally {
            stub.stop();
        }
        // The number 001 comes from this being the stub's first POST, and interface.php loses its
        // extension.
        String form = URLDecoder.decode(new String(Files.readAllBytes(
                new File(tmp.getRoot(), "received/001-interface.form").toPath()), StandardCharsets.UTF_8), "UTF-8");
        // The form is passed as the message so that a failure prints it whole.
        assertTrue(form, form.startsWith("security_token=YOUR_SECURITY_TOKEN&apk_name=BelneNex&version_code=461"
                + "&main_package=com.zalletia.hisenseshare&device_msg="));
        assertTrue(form, form.contains("&stack_trace=java.lang.IllegalStateException: boom in worker"));
    }

    @Test
    public void noNetworkMeansNoPost() throws Exception {
        Intent report = crash();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ServerStub stub = ServerStub.start(tmp.getRoot());
        try {
            Robolectric.buildIntentService(RemoteServer.class, report).create().handleIntent();
        } finally {
            stub.stop();
        }
        // The stub's constructor creates received, so list() here gives an empty array rather than
        // null when nothing was posted.
        assertEquals(0, new File(tmp.getRoot(), "received").list().length);
    }
}
