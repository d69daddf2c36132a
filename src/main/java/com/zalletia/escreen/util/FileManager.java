/*
 * Scans device storage on a background thread and sorts files into images grouped by folder,
 * audio, video, documents and APKs; it also lists single directories for browsing. startSearch
 * stops and waits for any earlier scan, clears the shared lists, then starts a thread that walks
 * every storage root recursively through listFiles, sorts each list and sends a final refresh.
 * During the walk, refreshes are throttled to about one per second and posted through a Handler,
 * so the listener's onRefresh runs on the thread the Handler was bound to. The getters return the
 * live lists, which the scan thread keeps changing while it runs.
 */
package com.zalletia.escreen.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalletia.hisenseshare.MimeUtil;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FileManager {

    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private volatile static FileManager instance;
    private FileSearchListener mFileSearchListener;
    /**
     * Sort style codes passed to filesort; the comparator switches on these values.
     */
    private final int SORT_BY_NAME = 1;
    private final int SORT_BY_TIME = 2;
    private final int SORT_BY_SIZE = 3;

    /**
     * Current or most recent scan thread; it is kept after it finishes so startSearch can join it.
     */
    private SearchTheard mSearchTheard = null;
    /**
     * Storage roots, read once in the constructor and never refreshed afterwards.
     */
    private ArrayList<File> rootFiles;
    /**
     * Folders that directly hold at least one image, one entry per folder, sorted newest first at
     * the end of a scan.
     */
    private ArrayList<File> imageDirFiles = new ArrayList<File>();
    /**
     * Keyed by the folder's path string, so passing an entry from getImageDirs finds its image
     * list; any other path gives null.
     */
    private HashMap<String, ArrayList<File>> imagesInDir = new HashMap<String, ArrayList<File>>();

    private List<File> audioFiles = new ArrayList<File>();
    private List<File> videoFiles = new ArrayList<File>();
    private List<File> docFiles = new ArrayList<File>(); // .pdf .doc .xls .ppt
    private List<File> apkFiles = new ArrayList<File>();

    /**
     * Written by the calling thread and polled by the scan thread for every directory entry, hence
     * volatile.
     */
    private volatile boolean mRunning = false;

    public ArrayList<File> getImageDirs() {
        return imageDirFiles;
    }

    public ArrayList<File> getImagesInDir(File path) {
        return imagesInDir.get(path.getPath());
    }

    public List<File> getAudios() {
        return audioFiles;
    }

    public List<File> getVideos() {
        return videoFiles;
    }

    public List<File> getDocs() {
        return docFiles;
    }

    public List<File> getApks() {
        return apkFiles;
    }

    public FileManager(Context context) {
        rootFiles = StorageUtils.getStorageDirectories(context);
    }

    /**
     * Double-checked locking: the context is used only by the first call that creates the
     * instance, and later calls ignore it.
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
     * With several roots, a path counts as root when it is the parent of any root, e.g. roots
     * /mnt/a and /mnt/b make /mnt the root; with one root, only that root itself matches.
     */
    public boolean isRootDir(File path) {
        if (rootFiles.size() > 1) {
            for (File file : rootFiles) {
                if (file.getParentFile().getAbsolutePath().equals(path.getAbsolutePath()))
                    return true;
            }
        } else {
            for (File file : rootFiles) {
                if (file.getAbsolutePath().equals(path.getAbsolutePath()))
                    return true;
            }
        }
        return false;
    }

    public ArrayList<File> getRootDirFiles() {
        return rootFiles;
    }

    /**
     * Empties every result list; rootFiles is left untouched.
     */
    public void cleanCache() {
        imageDirFiles.clear();
        imagesInDir.clear();
        docFiles.clear();
        videoFiles.clear();
        audioFiles.clear();
        apkFiles.clear();
    }

    /**
     * A previous scan fills the same lists, so it is stopped and waited for before they are
     * cleared; the lists then only ever hold files from the scan started here.
     */
    public void startSearch(FileSearchListener fileSearchListener) {
        stopSearch();
        if (mSearchTheard != null) {
            try {
                mSearchTheard.join();
            } catch (InterruptedException e) {
            }
        }
        cleanCache();
        mFileSearchListener = fileSearchListener;
        // Set before the thread starts, so the new thread sees the flag raised and does not exit
        // at once.
        mRunning = true;
        mSearchTheard = new SearchTheard();
        mSearchTheard.start();
    }

    /**
     * Only clears the flag; the running thread is not interrupted and leaves listFiles at its next
     * entry check, then still sorts and sends its final refresh. The thread is kept, so the next
     * startSearch can wait for it.
     */
    public void stopSearch() {
        if (mSearchTheard != null) {
            mRunning = false;
        }
    }

    /**
     * Walks the roots in order, then sorts each list once, so callers see unsorted lists while the
     * scan is still running.
     */
    class SearchTheard extends Thread {
        @Override
        public void run() {
            for (File file : rootFiles) {
                listFiles(file);
            }
            Log.d("LXP", "rootFiles..." + rootFiles);
            // Image folders are ordered by their own modification time, newest first; the other
            // lists are ordered by file name.
            filesort(imageDirFiles, SORT_BY_TIME);
            filesort(audioFiles, SORT_BY_NAME);
            filesort(videoFiles, SORT_BY_NAME);
            filesort(docFiles, SORT_BY_NAME);
            filesort(apkFiles, SORT_BY_NAME);
            // Forced, so the final sorted state reaches the listener even if a throttled refresh
            // went out less than a second earlier.
            notifyListener(true);
            myLog.e("search over");
        }
    }

    /**
     * Applied only to directories; any name starting with a dot is skipped, which also covers "."
     * and "..", and the other names are matched ignoring case.
     */
    private boolean isFilterFile(String filename) {
        return (filename.equals(".") || filename.equals("..") || filename.equalsIgnoreCase("Android")
                || filename.equalsIgnoreCase("LOST.DIR") || filename.equalsIgnoreCase("tencentmapsdk")
                || filename.equalsIgnoreCase("taobao") || filename.equalsIgnoreCase("alipay") || filename.equalsIgnoreCase("navione") || filename
                .equalsIgnoreCase("picstore") || filename.equalsIgnoreCase("qzone") || filename.equalsIgnoreCase("tencent") || filename
                .equalsIgnoreCase("brut.googlemaps") || filename.startsWith("."));
    }

    /**
     * The category comes from the MIME type MimeUtil derives from the path; in listFiles the
     * checks run in order, so a file goes to the first list whose test passes.
     */
    public boolean isPicFile(File file) {
        String mime = MimeUtil.getMimeFromPath(file.getAbsolutePath());
        return mime.startsWith("image/");
    }

    private boolean isAudioFile(File file) {
        String mime = MimeUtil.getMimeFromPath(file.getAbsolutePath());
        return mime.startsWith("audio/");
    }

    private boolean isVideoFile(File file) {
        String mime = MimeUtil.getMimeFromPath(file.getAbsolutePath());
        return mime.startsWith("video/");
    }

    /**
     * Extension check only, made case-insensitive by lowercasing the name first.
     */
    private boolean isDocFile(File file) {
        String name = file.getName().toLowerCase();
        return (name.endsWith(".pdf") || name.endsWith(".doc") || name.endsWith(".docx") || name.endsWith(".xls") || name.endsWith(".xlsx") || name.endsWith(".ppt") || name.endsWith(".pptx"));
    }

    private boolean isApkFile(File file) {
        return file.getAbsolutePath().toLowerCase().endsWith(".apk");
    }

    /**
     * Directories sort before files, then the chosen style decides the rest; exceptions thrown
     * while sorting are caught and printed, not passed to the caller.
     */
    public void filesort(List<File> listFile, final int sortStyle) {
        try {
            Collections.sort(listFile, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    if (file1.isDirectory() && file2.isFile()) {
                        return -1;
                    }
                    if (file1.isFile() && file2.isDirectory()) {
                        return 1;
                    }
                    switch (sortStyle) {
                        case SORT_BY_NAME:
                            // A Chinese-locale collator orders the names, created again for each
                            // comparison.
                            Comparator<Object> collator = Collator.getInstance(Locale.CHINA);
                            return collator.compare(file1.getName(), file2.getName());
                        case SORT_BY_TIME:
                            // Arguments are swapped so newer files come first: times 2000 and 1000
                            // put the 2000 file ahead.
                            return Long.compare(file2.lastModified(), file1.lastModified());
                        case SORT_BY_SIZE:
                            return file1.getTotalSpace() <= file2.getTotalSpace() ? 0 : 1;
                    }
                    return 0;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Time of the last refresh sent; starts at 0, so the first call always sends.
     */
    private long notifyTime = 0;

    /**
     * Sends when more than 1000 ms have passed or when forced; e.g. with notifyTime 5000, a call
     * at 5800 is dropped and one at 6001 sends and sets notifyTime to 6001.
     */
    private void notifyListener(boolean isForce) {
        if (System.currentTimeMillis() - notifyTime > 1000 || isForce) {
            mHandler.sendEmptyMessage(MSG_NOTIFY_FILES);
            notifyTime = System.currentTimeMillis();
        }
    }

    /**
     * 加载目录的下一层（非递归）
     */
    public ArrayList<File> getDirFiles(File path) {
        ArrayList<File> files = new ArrayList<>();
        if (!isRootDir(path)) {
            // Non-root directories get a leading ".#" entry in the parent folder, e.g. /mnt/a/b
            // yields /mnt/a/.#; it does not exist on disk, so it is neither a directory nor a file
            // to filesort and is placed by name alone.
            files.add(new File(path.getParent() + "/.#"));
        }
        File[] children = path.listFiles();
        if (children != null) {
            for (File file : children) {
                // Hidden entries and APKs are left out; if listFiles returns null, only the marker
                // entry (if any) is returned.
                if (!file.getName().startsWith(".") && !isApkFile(file)) {
                    files.add(file);
                }
            }
        }
        filesort(files, SORT_BY_NAME);
        return files;
    }

    /**
     * 从根目录递归遍历
     */
    private void listFiles(File path) {
        File[] files = path.listFiles();
        File lastFile = null;
        // Images of this directory only; subdirectories collect their own lists in their own
        // calls.
        ArrayList<File> imgs = new ArrayList<File>();
        if (files != null) {
            for (File file : files) {
                // After stopSearch, every level of the recursion leaves its loop at its next
                // entry, but each level still records the images it has already found.
                if (!mRunning) {
                    break;
                }
                if (file.isDirectory()) {
                    // Filtered and hidden folders are skipped with everything below them.
                    if (isFilterFile(file.getName())) {
                        continue;// 跳过隐藏及过滤的文件夹
                    }
                    listFiles(file);
                } else {
                    {
                        if (isPicFile(file)) {
                            imgs.add(file);
                            lastFile = file;
                        } else if (isAudioFile(file)) {
                            audioFiles.add(file);
                        } else if (isVideoFile(file)) {
                            videoFiles.add(file);
                        } else if (isDocFile(file)) {
                            docFiles.add(file);
                        } else if (isApkFile(file)) {
                            apkFiles.add(file);
                        }
                    }
                }
                // Called for each entry, but the throttle limits refreshes to about one per
                // second.
                notifyListener(false);
            }
            // Only directories with at least one image are recorded; every image's parent is this
            // directory, so the last one found gives its File and its path key.
            if (lastFile != null) {
                imageDirFiles.add(lastFile.getParentFile());
                filesort(imgs, SORT_BY_TIME);
                imagesInDir.put(lastFile.getParent(), imgs);
            }
        }
    }

    /**
     * Called through mHandler, both for throttled progress refreshes and for the final one after
     * sorting.
     */
    public interface FileSearchListener {
        public void onRefresh();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs FileManager, so
     * that thread must have a Looper, and onRefresh runs there.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFY_FILES:
                    if (mFileSearchListener != null) {
                        mFileSearchListener.onRefresh();
                    }
                    break;
            }
        }
    };
    /**
     * The only message code, sent by notifyListener and handled by mHandler.
     */
    private final int MSG_NOTIFY_FILES = 1;
}
