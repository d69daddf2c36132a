/*
 * Checks the help tab and the screens its rows open. openHelpRow lays out the main screen's help
 * list and clicks one row, and each test builds the started screen from the returned intent.
 * MoreHelpActivity's "data" extra picks the clean, update or about panel. The update, online-list
 * and feedback tests run against a ServerStub serving a temporary folder, stopped in finally.
 * Results are read from visible views, toasts, downloaded files and the files the server records.
 */
package com.zalletia.hisenseshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import com.belnenex.adapter.helpAdpter;
import com.zalletia.appupdate.XMLUpdateManager;
import com.zalletia.helper.XmlReaderHelper;
import com.zalletia.utils.OnlineVideo;

import serverstub.ServerStub;

/** The help list's rows, the FAQ and the more/about/clean/update panels. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * Each test gets its own empty folder, removed afterwards, so server files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * These bytes are served as the new apk, and the downloaded file must match them byte for
     * byte.
     */
    private static final byte[] APK = "PK new version".getBytes(StandardCharsets.UTF_8);

    /** The main screen on its help tab; returns the screen that row opens. */
    private static Intent openHelpRow(int row) {
        HisenseClientActivity main = Robolectric.buildActivity(HisenseClientActivity.class).setup().get();
        // Idling runs the start-up work. The loop below drains the screens it started, so the
        // later getNextStartedActivity returns the row's screen and not one of those.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the connect screen and the welcome guide that the start opens
        }
        main.findViewById(R.id.layout_key_help).performClick();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_help_list);
        // A RecyclerView creates no view holders until it is measured and laid out. 1600 pixels of
        // height holds every row the tests click, up to row 7.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // findViewHolderForAdapterPosition returns null for a row that was not laid out, so a row
        // outside the laid-out area fails here with a NullPointerException.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void faqRowOpensQuestionsAndEachOpensItsAnswer() {
        Intent faq = openHelpRow(1);
        assertEquals(CommonProblemActivity.class.getName(), faq.getComponent().getClassName());
        Activity questions = Robolectric.buildActivity(CommonProblemActivity.class, faq).setup().get();
        ListView list = (ListView) questions.findViewById(R.id.lv_question_list);
        // Question i is expected to open the answer screen with section i shown and title i.
        int[] sections = {R.id.ll_frist, R.id.ll_two, R.id.ll_three};
        int[] titles = {R.string.pr_title_one, R.string.pr_title_two, R.string.pr_title_three};
        for (int i = 0; i < 3; i++) {
            // The item click is made with no view, at position i and id i.
            list.performItemClick(null, i, i);
            Intent answer = shadowOf(questions).getNextStartedActivity();
            Activity reply = Robolectric.buildActivity(ProblemReplyActivity.class, answer).setup().get();
            assertEquals(View.VISIBLE, reply.findViewById(sections[i]).getVisibility());
            assertEquals(reply.getString(titles[i]),
                    ((TextView) reply.findViewById(R.id.tv_title_connect)).getText().toString());
        }
    }

    @Test
    public void guideRowOpensTheGuide() {
        Intent guide = openHelpRow(0);
        assertEquals(ConnectMethodActivity.class.getName(), guide.getComponent().getClassName());
        Robolectric.buildActivity(ConnectMethodActivity.class, guide).setup();
    }

    @Test
    public void helpRowViewsShowOnlyTheirOwnRowsLabelsWhenReused() {
        Context app = RuntimeEnvironment.getApplication();
        // The adapter is driven directly, with no list around it. Both holders are view type 0, so
        // any holder can take any row.
        RecyclerView.Adapter adapter = new helpAdpter(app);
        RecyclerView.ViewHolder first = adapter.createViewHolder(new FrameLayout(app), 0);
        RecyclerView.ViewHolder second = adapter.createViewHolder(new FrameLayout(app), 0);
        adapter.bindViewHolder(first, 4);
        adapter.bindViewHolder(second, 6);
        assertRowLabels(first.itemView, 4);
        assertRowLabels(second.itemView, 6);
        // as the list reuses views on a scroll
        adapter.bindViewHolder(first, 6);
        // Rebinding the second holder, last bound to the language row 6, to the plain row 0 checks
        // that the row-6 labels are hidden again and the arrow comes back.
        adapter.bindViewHolder(second, 0);
        assertRowLabels(first.itemView, 6);
        assertRowLabels(second.itemView, 0);
    }

    /** The update row (4) shows the version text, the language row (6) its two labels, the others the arrow. */
    private static void assertRowLabels(View row, int position) {
        TextView version = (TextView) row.findViewById(R.id.version);
        // At position 4: version shown with some text, en and zh gone, arrow invisible. At 6: en
        // and zh shown, version and arrow gone. Any other position: only the arrow shows.
        assertEquals(position == 4 ? View.VISIBLE : View.GONE, version.getVisibility());
        // The text check only bites at position 4; for other rows the first operand is already
        // true.
        assertTrue(position != 4 || version.getText().length() > 0);
        assertEquals(position == 6 ? View.VISIBLE : View.GONE, row.findViewById(R.id.en).getVisibility());
        assertEquals(position == 6 ? View.VISIBLE : View.GONE, row.findViewById(R.id.zh).getVisibility());
        assertEquals(position == 4 ? View.INVISIBLE : position == 6 ? View.GONE : View.VISIBLE,
                row.findViewById(R.id.help_arrow_item).getVisibility());
    }

    @Test
    public void aboutRowShowsTheVersion() {
        // Row 7 is the about row.
        Intent about = openHelpRow(7);
        Activity panel = Robolectric.buildActivity(MoreHelpActivity.class, about).setup().get();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.rl_about).getVisibility());
        assertEquals("Version 1.7.1010",
                ((TextView) panel.findViewById(R.id.tv_version_name)).getText().toString());
    }

    @Test
    public void cleanRowClearsTheCaches() throws Exception {
        // A mounted state lets getExternalCacheDir return a folder, so the external cache can be
        // filled and then cleaned.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent clean = openHelpRow(2);
        Activity panel = Robolectric.buildActivity(MoreHelpActivity.class, clean).setup().get();
        File cached = new File(panel.getCacheDir(), "thumbs/1.jpg");
        cached.getParentFile().mkdirs();
        // 3000 bytes sit in a subfolder of the internal cache and 10 bytes in the external cache,
        // so the check covers nested files and both caches.
        Files.write(cached.toPath(), new byte[3000]);
        File external = new File(panel.getExternalCacheDir(), "2.jpg");
        Files.write(external.toPath(), new byte[10]);
        panel.findViewById(R.id.clean_ok).performClick();
        // Cleaning does not finish within the click, so the test waits for the finished panel
        // before it looks at the files.
        TvFixture.waitFor(() -> panel.findViewById(R.id.rl_schedule_finish).getVisibility() == View.VISIBLE, 10000);
        assertFalse(cached.exists() || external.exists());
        // After cleaning, the reported cache size is the text "0B".
        assertEquals("0B", CleanDataUtils.getTotalCacheSize(panel));
        // Advancing the clock 500 ms lets the panel close itself after showing that it is done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(panel.isFinishing());
    }

    /** The update panel, as the help list's update row opens it, with the server offering version. */
    private File update(String version) throws Exception {
        // Each call gets a fresh folder, so the two update tests serve different version files.
        File server = tmp.newFolder();
        ServerStub stub = ServerStub.start(server);
        try {
            // The version file names the apk, and the apk is written next to it under files/app.
            Files.write(new File(server, "files/app/version.xml").toPath(), ("<update><version>" + version
                    + "</version><name>tvshare.apk</name></update>").getBytes(StandardCharsets.UTF_8));
            Files.write(new File(server, "files/app/tvshare.apk").toPath(), APK);
            // The panel is opened with the same "update" extra the help list's update row sends.
            Activity panel = Robolectric.buildActivity(MoreHelpActivity.class,
                    new Intent().putExtra("data", "update")).setup().get();
            assertEquals(View.VISIBLE, panel.findViewById(R.id.rl_update).getVisibility());
            panel.findViewById(R.id.update_ok).performClick();
            // Confirming closes the panel at once. The download goes on without it and reports
            // through a toast, hence the wait of up to 20000.
            assertTrue(panel.isFinishing());
            TvFixture.waitFor(() -> ShadowToast.getLatestToast() != null, 20000);
            // The expected download place is the app's external Downloads folder, under the name
            // from the version file.
            return new File(panel.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tvshare.apk");
        } finally {
            stub.stop();
        }
    }

    @Test
    public void updateDownloadsTheNewerFile() throws Exception {
        // 462 is newer than the app, so the apk is downloaded and the toast says so.
        File apk = update("462");
        assertEquals("New version downloaded", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void updateSaysUpToDateWhenTheServerHasNoNewerVersion() throws Exception {
        // 461 is the app's own version (as onlineListsOfTheAppsVersionAreNotOffered shows), so
        // nothing is downloaded and the toast says the app is up to date.
        File apk = update("461");
        assertEquals("Already the latest version", ShadowToast.getTextOfLatestToast());
        assertFalse(apk.exists());
    }

    /** The main screen checks the online lists' version file on the server stand-in. */
    private static XMLUpdateManager checkLists(boolean[] finished) {
        Activity main = Robolectric.buildActivity(HisenseClientActivity.class).setup().get();
        // The manager checks the online lists' version file on the local server. The one-element
        // array lets the finish listener, a lambda, set a flag the test can read.
        XMLUpdateManager manager = new XMLUpdateManager(main, "http://update.example/lists/version.xml");
        manager.setfinishListener(() -> finished[0] = true);
        // checkUpdate returns before the check is done, so callers wait for its dialog or the
        // finish flag.
        manager.checkUpdate();
        return manager;
    }

    @Test
    public void newerOnlineListsAreDownloadedAndRead() throws Exception {
        ServerStub stub = ServerStub.start(tmp.getRoot());
        try {
            boolean[] finished = {false};
            checkLists(finished);
            // A dialog offers the newer lists; accepting it starts the downloads, and finished[0]
            // turns true when they end.
            TvFixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TvFixture.waitFor(() -> finished[0], 20000);
        } finally {
            stub.stop();
        }
        Context app = RuntimeEnvironment.getApplication();
        for (String list : new String[]{"online_radio.xml", "online_tv.xml", "online_video.xml"}) {
            // Each saved list must equal the repository's stub list with the same name, byte for
            // byte.
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/lists", list).toPath()),
                    Files.readAllBytes(new File(app.getFilesDir().getPath() + list).toPath()));
        }
        // The saved lists are then parsed back: two categories, News first, whose second entry is
        // "News Two" and whose first entry has one backup URL.
        List<OnlineVideo> categories = XmlReaderHelper.getAllCategory(app);
        assertEquals("News", categories.get(0).title);
        assertEquals(2, categories.size());
        List<OnlineVideo> news = XmlReaderHelper.getVideos(app, categories.get(0).id);
        assertEquals("News Two", news.get(1).title);
        assertEquals("http://media.example/radio/news1.mp3", news.get(0).url);
        assertEquals("[http://media.example/radio/news1-backup.mp3]", news.get(0).backup_url.toString());
    }

    @Test
    public void onlineListsAreOfferedAgainWhenOneFailedToDownload() throws Exception {
        ServerStub stub = ServerStub.start(tmp.getRoot());
        try {
            // The successful delete shows the stub filled its folder with the lists. Without
            // online_tv.xml, one of the three downloads fails.
            assertTrue(new File(tmp.getRoot(), "files/lists/online_tv.xml").delete());
            boolean[] finished = {false};
            checkLists(finished);
            TvFixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TvFixture.waitFor(() -> finished[0], 20000);
            // The last dialog is remembered, so a different latest dialog later can only be a new
            // offer from the second check.
            AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
            // The second check's flag is never read, so a throwaway array is passed.
            checkLists(new boolean[1]);
            TvFixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress, 20000);
        } finally {
            stub.stop();
        }
    }

    @Test
    public void onlineListsOfTheAppsVersionAreNotOffered() throws Exception {
        File server = tmp.getRoot();
        ServerStub stub = ServerStub.start(server);
        try {
            File version = new File(server, "files/lists/version.xml");
            // The server offers 461, the app's own version, so no dialog should appear.
            Files.write(version.toPath(), "<update><version>461</version></update>".getBytes(StandardCharsets.UTF_8));
            checkLists(new boolean[1]);
            File log = new File(server, "server.log");
            // The server log shows the request arrived. The 2000 ms sleep and the idle then give
            // any late dialog a chance to show before the null check.
            TvFixture.waitFor(() -> log.exists() && new String(readAll(log)).contains("lists/version.xml"), 20000);
            Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            stub.stop();
        }
    }

    @Test
    public void feedbackScreenUploadsItsFileAndFieldsToTheServer() throws Exception {
        byte[] text = "the TV list stays empty".getBytes(StandardCharsets.UTF_8);
        // A text file at the storage root, which the feedback screen is expected to upload on its
        // own once it is set up.
        Files.write(new File(Environment.getExternalStorageDirectory(), "test_feedback.txt").toPath(), text);
        // The server records the upload as 001-test_feedback.txt and the form fields as
        // 001-fields.form.
        File received = new File(tmp.getRoot(), "received/001-test_feedback.txt");
        File fields = new File(tmp.getRoot(), "received/001-fields.form");
        ServerStub stub = ServerStub.start(tmp.getRoot());
        try {
            Robolectric.buildActivity(FeebbackActivity.class).setup();
            TvFixture.waitFor(() -> received.exists() && Arrays.equals(text, readAll(received)), 20000);
            // The recorded form fields must contain the cpu field with the value the screen sends.
            TvFixture.waitFor(() -> fields.exists() && new String(readAll(fields)).contains("cpu=interl+i4"), 5000);
        } finally {
            stub.stop();
        }
    }

    /**
     * Files.readAllBytes throws a checked IOException that the lambdas passed to waitFor cannot
     * throw, so it is rethrown as an AssertionError.
     */
    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
