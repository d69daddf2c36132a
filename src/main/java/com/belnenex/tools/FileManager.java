/*
 * Scans the device's storage roots on a background thread, sorting found files into image, audio,
 * video, document and APK collections, and also lists single folders for browsing. startSearch
 * stops any running scan, clears the collections and starts a SearchTheard, which walks every root
 * depth-first through listFiles and then sorts each collection. The synchronized collections are
 * shared between that thread and callers of the getters. Progress reaches the FileSearchListener
 * through a Handler message, throttled to about one per second while scanning and forced once at
 * the end.
 */
package com.belnenex.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zalletia.hisenseshare.MimeUtil;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileManager {

    private final int SORT_BY_NAME = 1;
    private final int SORT_BY_TIME = 2;
    private final int SORT_BY_SIZE = 3;

    private static volatile FileManager instance;
    /**
     * Set by startSearch, then joined and cleared by stopSearch; null when no scan has been
     * started since the last stop.
     */
    private SearchTheard mSearchTheard = null;

    /**
     * One entry per directory holding images: the directory itself, added when that directory's
     * scan finishes.
     */
    private List<File> imageDirFiles = Collections.synchronizedList(new ArrayList<File>());
    /**
     * Maps a directory path, as File.getParent of its images gives it, to that directory's images,
     * newest first.
     */
    private Map<String, ArrayList<File>> imagesInDir
            = Collections.synchronizedMap(new HashMap<String, ArrayList<File>>());
    private List<File> audioFiles = Collections.synchronizedList(new ArrayList<File>());
    private List<File> videoFiles = Collections.synchronizedList(new ArrayList<File>());
    private List<File> docFiles = Collections.synchronizedList(new ArrayList<File>());
    private List<File> apkFiles = Collections.synchronizedList(new ArrayList<File>());
    /**
     * Written by the thread calling startSearch or stopSearch and polled by the scan thread, hence
     * volatile; false makes listFiles stop at its next entry at every recursion level.
     */
    private volatile boolean mRunning = false;
    private final int MSG_NOTIFY_FILES = 1;
    /**
     * Time of the last posted refresh; starting at 0 makes the first notifyListener call post at
     * once.
     */
    private long notifyTime = 0;
    /**
     * Storage roots, found once when the instance is built and not refreshed later.
     */
    private ArrayList<File> rootFiles;
    private FileSearchListener mFileSearchListener;


    /**
     * The no-argument Handler is tied to the Looper of the thread that constructs FileManager, so
     * onRefresh runs there, not on the scan thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            if (msg.what == MSG_NOTIFY_FILES) {
                if (mFileSearchListener != null) {
                    mFileSearchListener.onRefresh();
                }
            }
        }
    };

    public FileManager(Context context) {
        rootFiles = HisenseStorageUtils.getStorageDirectories(context);
    }

    /**
     * The getters return copies of the lists as they stand, so the search thread can go on
     * filling the lists while a caller reads.
     */
    public ArrayList<File> getImageDirs() {
        return new ArrayList<File>(imageDirFiles);
    }

    /**
     * Unlike the other getters this returns the stored list itself, or null when no images were
     * recorded for that path; the key must match File.getPath of the images' parent.
     */
    public ArrayList<File> getImagesInDir(File fileDir) {
        return imagesInDir.get(fileDir.getPath());
    }

    public List<File> getAudios() {
        return new ArrayList<File>(audioFiles);
    }

    public List<File> getVideos() {
        return new ArrayList<File>(videoFiles);
    }

    public List<File> getDocs() {
        return new ArrayList<File>(docFiles);
    }

    public List<File> getApks() {
        return new ArrayList<File>(apkFiles);
    }


    /**
     * Double-checked locking over the volatile field; the context is used only by the call that
     * creates the instance, and later calls ignore theirs.
     */
    public static FileManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FileManager.class) {
                if (instance == null) {
                    instance = new FileManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * With several roots a folder counts as root when it is the parent of any of them, e.g. roots
     * /storage/emulated/0 and /storage/ABCD give parents /storage/emulated and /storage; with one
     * root the folder must equal it, and with no roots the result is false.
     */
    public boolean isRootDir(File folder) {
        if (rootFiles.size() > 1) {
            for (File dir : rootFiles) {
                if (dir.getParentFile().getAbsolutePath().equals(folder.getAbsolutePath())) {
                    return true;
                }
            }
        } else {
            for (File dir : rootFiles) {
                if (dir.getAbsolutePath().equals(folder.getAbsolutePath())) {
                    return true;
                }
            }
        }
        return false;
    }

    public ArrayList<File> getRootDirFiles() {
        // Returns the stored list itself, so a caller's changes affect isRootDir and the next
        // scan.
        return rootFiles;
    }

    /**
     * Empties every result collection; startSearch calls it only after the old thread has been
     * joined.
     */
    public void cleanCache() {
        imageDirFiles.clear();
        imagesInDir.clear();
        docFiles.clear();
        videoFiles.clear();
        audioFiles.clear();
        apkFiles.clear();
    }

    public void startSearch(FileSearchListener fileSearchListener) {

        // stopSearch waits for a running search to end, so only the new thread fills the cleared
        // lists.
        stopSearch();
        cleanCache();
        mFileSearchListener = fileSearchListener;
        // mRunning must be true before start, or the new thread's listFiles would stop at its
        // first entry.
        mRunning = true;
        mSearchTheard = new SearchTheard();
        mSearchTheard.start();
    }

    public void stopSearch() {
        if (mSearchTheard != null) {
            mRunning = false;
            try {
                // listFiles checks mRunning between entries; the thread then sorts and ends.
                mSearchTheard.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mSearchTheard = null;
        }
    }

    /**
     * Matches directory names the scan skips: the dot entries, any name starting with a dot, and a
     * fixed set of names compared case-insensitively.
     */
    private boolean isFilterFile(String folderName) {

        if (folderName.equals(".")
                || folderName.equals("..")
                || folderName.equalsIgnoreCase("Android")
                || folderName.equalsIgnoreCase("LOST.DIR")
                || folderName.equalsIgnoreCase("tencentmapsdk")
                || folderName.equalsIgnoreCase("taobao")
                || folderName.equalsIgnoreCase("alipay")
                || folderName.equalsIgnoreCase("navione")
                || folderName.equalsIgnoreCase("picstore")
                || folderName.equalsIgnoreCase("qzone")
                || folderName.equalsIgnoreCase("brut.googlemaps")
                || folderName.startsWith(".")) {
            return true;
        }

        return false;
    }

    /**
     * Tests only the prefix of the MIME type string MimeUtil returns for the path; the audio and
     * video checks below work the same way.
     */
    public boolean isPicFile(File file) {
        String mimeType = MimeUtil.getMimeFromPath(file.getAbsolutePath());
        if (mimeType.startsWith("image/")) {
            return true;
        }
        return false;
    }

    private boolean isAudioFile(File file) {
        String mimeType = MimeUtil.getMimeFromPath(file.getAbsolutePath());
        if (mimeType.startsWith("audio/")) {
            return true;
        }
        return false;
    }


    private boolean isVideoFile(File file) {
        String mimeType = MimeUtil.getMimeFromPath(file.getAbsolutePath());
        if (mimeType.startsWith("video/")) {
            return true;
        }
        return false;
    }

    /**
     * Decides by the lower-cased name's suffix, so report.PDF and report.pdf both match.
     */
    private boolean isDocFile(File file) {
        String fileName = file.getName().toLowerCase();
        if (fileName.endsWith(".pdf") || fileName.endsWith(".doc") || fileName.endsWith(".docx")
                || fileName.endsWith(".xls") || fileName.endsWith(".xlsx")
                || fileName.endsWith(".ppt") || fileName.endsWith(".pptx")
                || fileName.endsWith(".epub") || fileName.endsWith(".apk")) {
            return true;
        }
        return false;
    }


    /**
     * Tests the suffix of the whole lower-cased absolute path, so a file named A.APK matches.
     */
    private boolean isApkFile(File file) {
        String fileName = file.getAbsolutePath().toLowerCase();
        if (fileName.endsWith(".apk")) {
            return true;
        }
        return false;
    }

    /**
     * Sizes and times are read from disk during the sort and may change under it; any exception is
     * printed and the list keeps whatever order sort reached.
     */
    public void filesort(List<File> list, final int sortStyle) {
        try {
            Collections.sort(list, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // Directories come before files; when both are the same kind, or a File is
                    // neither because it does not exist, the chosen key decides.
                    if (lhs.isDirectory() && rhs.isFile())
                        return -1;
                    else if (lhs.isFile() && rhs.isDirectory())
                        return 1;

                    switch (sortStyle) {
                        case SORT_BY_SIZE:
                            // Smallest first.
                            return Long.compare(lhs.length(), rhs.length());
                        case SORT_BY_TIME:
                            // Arguments are swapped, so newer files come first.
                            return Long.compare(rhs.lastModified(), lhs.lastModified());
                        case SORT_BY_NAME:
                            // A Collator is fetched on every comparison and orders names by
                            // Chinese-locale rules.
                            return Collator.getInstance(Locale.CHINA).compare(lhs.getName(), rhs.getName());
                        default:
                            // Unknown styles keep the existing relative order, since
                            // Collections.sort is stable.
                            return 0;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts at most once per 1000 ms unless forced: with a post at t=0, calls at 400 ms are
     * dropped and the next one after 1000 ms posts again.
     */
    private void notifyListener(boolean refreshNow) {
        if (System.currentTimeMillis() - notifyTime > 1000 || refreshNow) {
            mHandler.sendEmptyMessage(MSG_NOTIFY_FILES);
            notifyTime = System.currentTimeMillis();
        }
    }

    public ArrayList<File> getDirFiles(File folder) {
        ArrayList<File> files = new ArrayList<File>();

        if (!isRootDir(folder)) {
            // Non-root folders get an extra entry named .# under the parent directory's path; it
            // is not read from disk.
            files.add(new File(folder.getParent() + "/.#"));
        }

        File[] subs = folder.listFiles();
        if (subs != null) {
            for (File sub : subs) {
                // Hidden entries and APK files are left out of folder listings; other names the
                // scan filters are kept here.
                if (sub.getName().startsWith(".")) {
                    continue;
                }

                if (isApkFile(sub)) {
                    continue;
                }

                files.add(sub);
            }
        }
        // By name, directories first.
        filesort(files, SORT_BY_NAME);
        return files;
    }

    /**
     * Recurses depth-first; images of the current directory are gathered in a local list and
     * published only after its loop ends.
     */
    private void listFiles(File root) {

        File[] files = root.listFiles();
        File sampleFile = null;
        ArrayList<File> imageList = new ArrayList<>();

        if (files != null) {
            for (File file : files) {
                // Checked before each entry, so a stop takes effect within one entry at each
                // level; after the break the images gathered so far are still recorded below.
                if (!mRunning) {
                    break;
                }

                if (file.isDirectory()) {
                    if (isFilterFile(file.getName())) {
                        continue;
                    } else {
                        listFiles(file);
                    }
                } else {

                    if (isDocFile(file)) {
                        docFiles.add(file);
                    }
                    //缓存目录不进行遍历
                    if (file.getAbsolutePath().contains("tencent")) {
                        // Returning here ends this directory's loop and skips recording its
                        // images; the document check runs first, so a matching document is kept
                        // anyway.
                        return;
                    }
                    // The else-if chain puts each file in at most one of the image, audio, video
                    // and APK groups.
                    if (isPicFile(file)) {
                        sampleFile = file;
                        imageList.add(file);
                    } else if (isAudioFile(file)) {
                        audioFiles.add(file);
                    } else if (isVideoFile(file)) {
                        videoFiles.add(file);
                    } else if (isApkFile(file)) {
                        apkFiles.add(file);
                    }
                }
                // Runs for every entry, directories included; the throttle keeps messages to about
                // one per second.
                notifyListener(false);
            }
            // sampleFile is the last image seen, so its parent is this directory and names it in
            // both image collections.
            if (sampleFile != null) {
                imageDirFiles.add(sampleFile.getParentFile());
                filesort(imageList, SORT_BY_TIME);
                imagesInDir.put(sampleFile.getParent(), imageList);
            }
        }
    }

    /**
     * Runs a single pass over all roots; a new scan needs a new thread from startSearch.
     */
    class SearchTheard extends Thread {
        public SearchTheard() {
        }

        @Override
        public void run() {
            for (File root : rootFiles) {
                listFiles(root);
            }
            // Sorting runs after the roots are done, also after a stop, so partial results are
            // ordered too; image directories go newest first by their own modification time.
            filesort(imageDirFiles, SORT_BY_TIME);
            filesort(audioFiles, SORT_BY_NAME);
            filesort(videoFiles, SORT_BY_NAME);
            filesort(docFiles, SORT_BY_NAME);
            filesort(apkFiles, SORT_BY_NAME);
            // Forced, so the listener always hears of the final sorted state whatever the
            // throttle.
            notifyListener(true);
        }
    }

    public interface FileSearchListener {
        void onRefresh();
    }
}
