/*
 * Singleton that builds lists of APK files, videos, audio tracks, documents and photo albums, and
 * delivers them to one registered callback per kind. Each public list method queues a job on a
 * single background thread: a synchronized scan clears and refills the matching list field from
 * MediaStore or a directory walk, sorts it and marks group headers, then a copy of the field is
 * posted to the main thread for the callback. The content resolver comes from the first Context
 * passed in. listPhotos works synchronously on the caller's thread, and scanFile asks the media
 * scanner to index one path.
 */
package com.belnenex.client.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.belnenex.client.bean.AlbumItem;
import com.belnenex.client.bean.AudioItem;
import com.belnenex.client.bean.DocumentFolderItem;
import com.belnenex.client.bean.DocumentItem;
import com.belnenex.client.bean.PackageItem;
import com.belnenex.client.bean.PhotoItem;
import com.belnenex.client.bean.VideoItem;
import com.belnenex.client.tool.AlbumComparator;
import com.belnenex.client.tool.AudioComparator;
import com.belnenex.client.tool.FileComparator;
import com.belnenex.client.util.FileUtils;
import com.belnenex.client.util.LogHelper;
import com.belnenex.client.util.Loggable;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 多媒体管理器
 */

public class MediaManager implements Loggable {

	/**
	 * Replaced on every scanFile call. Each client's callbacks use their own connection, not this
	 * field.
	 */
	private MediaScannerConnection mConnection;
	public interface AudioCallback {
		void onAudioList(List<AudioItem> list, List<String> letters);
	}

	public interface DocumentCallback {
		void onDocumentList(List<DocumentFolderItem> list);
	}

	public interface VideoCallback {
		void onVideoList(List<VideoItem> list);
	}

	public interface PackageCallback{
		void onPackageList(List<PackageItem> list);
	}

	public interface AlbumCallback {
		void onAlbumList(List<AlbumItem> list);
	}

	/**
	 * Static and shared by the singleton; while false, D and E log nothing.
	 */
	public static boolean isDebug;

	/**
	 * 静态内部类单例变量
	 */
	private static class Holder {
		/**
		 * Created when Holder is first loaded, which happens on the first getSingleton call; JVM
		 * class initialisation makes that creation happen once even under concurrent calls.
		 */
		private static MediaManager sMediaManager = new MediaManager();
	}

	/**
	 * 获得多媒体管理器单例实例
	 */
	public static MediaManager getSingleton() {
		return Holder.sMediaManager;
	}

	/**
	 * Callback fields are read only inside the runnables posted to the main thread, so whichever
	 * callback is set when a result arrives receives it, and a null one drops the result.
	 */
	private AudioCallback mAudioCallback;

	private VideoCallback mVideoCallback;

	private DocumentCallback mDocumentCallback;

	private AlbumCallback mAlbumCallback;

	private PackageCallback mPackageCallback;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * One worker runs scan jobs one after another in submission order, so no other scan changes a
	 * list field between a job's scan and the copy it takes.
	 */
	private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

	private List<VideoItem> mVideoItems = new ArrayList<>();

	private List<AudioItem> mAudioItems = new ArrayList<>();

	private List<PackageItem> mPackageItems;

	/**
	 * Distinct audio letters in the order first met in the cursor, not in the sorted order of the
	 * audio items.
	 */
	private List<String> mLetters = new ArrayList<>();

	private List<DocumentItem> mDocumentItems = new ArrayList<>();

	/**
	 * Document items grouped by file extension, one folder item per extension met.
	 */
	private List<DocumentFolderItem> mDocumentFolderItems = new ArrayList<>();

	private List<AlbumItem> mAlbumItems = new ArrayList<>();

	/**
	 * Set from the first Context given to any list method and then kept; later contexts do not
	 * replace it.
	 */
	private ContentResolver mContentResolver;

	private MediaManager() {
		mPackageItems = new ArrayList<>();
	}

	public void listPackages(final Context context){
		if (null == mContentResolver) {
			mContentResolver = context.getContentResolver();
		}
		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				// The worker thread is reused for later jobs, so it keeps this name and later
				// scans log it as well.
				Thread.currentThread().setName("liPkg");
				long start = SystemClock.uptimeMillis();
				listPackagesByFile(context);
				final List<PackageItem> list = new ArrayList<>(mPackageItems);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (null != mPackageCallback) {
							// A copy taken on the worker, so the next scan's clear and refill of
							// the manager's own list does not reach it.
							mPackageCallback.onPackageList(list);
						}
					}
				});
				// Elapsed time covers the scan, copy and post, not the callback, which runs later
				// on the main thread.
				long end = SystemClock.uptimeMillis();
				D("listPackages", end - start, Thread.currentThread().getName());
			}
		});
	}


	/**
	 * Restarts from an empty list at the external storage root, then sorts with FileComparator
	 * before marking date groups, because grouping compares each item only with its predecessor.
	 */
	private synchronized void listPackagesByFile(Context context){
		mPackageItems.clear();
		File dir = Environment.getExternalStorageDirectory();
		listPackagesByFile(dir, context);
		Collections.sort(mPackageItems, new FileComparator());
		getPackageDate();
	}

	/**
	 * Marks runs of equal adjacent dates: the first item of a run is flagged first with index 1,
	 * each later one gets its predecessor's index plus one and clears the predecessor's last flag.
	 * For dates X, X, Y the indexes are 1, 2, 1, the first and third items are flagged first, and
	 * only the first has last cleared. A date that recurs after a different one starts a new run.
	 */
	private void getPackageDate() {
		String lastDate = null;
		for (int i = 0; i < mPackageItems.size(); i++) {
			PackageItem item = mPackageItems.get(i);
			String date = item.getDate();
			if (!date.equals(lastDate)) {
				item.setFirst(true);
				item.setIndex(1);
				lastDate = date;
			} else {
				PackageItem lastItem = mPackageItems.get(i - 1);
				lastItem.setLast(false);
				item.setIndex(lastItem.getIndex() + 1);
			}
		}
	}

	/**
	 * 递归查询目录下所有 APK
	 */
	private void listPackagesByFile(File dir,Context context){
		// Directories pass the filter so the walk can descend into them; listFiles returns null
		// when the path is not a readable directory, which ends that branch quietly.
		File [] files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return FileUtils.isApkFile(file) || file.isDirectory();
			}
		});
		if(null == files) {
			return;
		}
		for(File file : files) {
			if(file.isDirectory()) {
				listPackagesByFile(file,context);
			} else {
				PackageItem item = new PackageItem(file);
				item.parseDate(context);
				// Duplicates are judged by PackageItem.equals, in a linear check against every
				// item kept so far.
				if (!mPackageItems.contains(item)) {
					mPackageItems.add(item);
				}
			}
		}
	}


	/**
	 * 根据相册加载图片列表
	 */
	public List<PhotoItem> listPhotos(AlbumItem item) {
		// Runs on the caller's thread and looks only at files directly inside the album directory,
		// without descending into subfolders; an unreadable or empty directory yields an empty
		// list.
		List<PhotoItem> list = new ArrayList<>();
		File dir = item.getFile();
		File[] files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return FileUtils.isImageFile(file);
			}
		});
		if (null != files && files.length != 0) {
			for (File file : files) {
				PhotoItem photoItem = new PhotoItem(file);
				list.add(photoItem);
			}
		}

		Collections.sort(list, new FileComparator());
		D("listPhotos", list.size(), list);
		return list;
	}

	/**
	 * 获得所有视频
	 */
	public void listVideos(final Context context) {
		if (null == mContentResolver) {
			mContentResolver = context.getContentResolver();
		}
		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				long start = SystemClock.uptimeMillis();
				listVideosImpl(context);
				final List<VideoItem> list = new ArrayList<>(mVideoItems);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (null != mVideoCallback) {
							// A copy, as for packages: the next scan refills only the manager's
							// own list.
							mVideoCallback.onVideoList(list);
						}
					}
				});
				long end = SystemClock.uptimeMillis();
				D("listVideos", end - start, Thread.currentThread().getName());
			}
		});
	}

	/**
	 * 获得所有音频
	 */
	public void listAudios(final Context context) {
		if (null == mContentResolver) {
			mContentResolver = context.getContentResolver();
		}

		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				long start = SystemClock.uptimeMillis();
				listAudiosImpl();
				// Items and letters are copied in the same job, so the callback gets letters from
				// the same scan as the tracks.
				final List<AudioItem> list = new ArrayList<>(mAudioItems);
				final List<String> letters = new ArrayList<>(mLetters);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (null != mAudioCallback) {
							mAudioCallback.onAudioList(list, letters);
						}
					}
				});
				long end = SystemClock.uptimeMillis();
				D("listAudios", end - start, Thread.currentThread().getName());
			}
		});
	}

	/**
	 * 获得所有文档
	 */
	private void listDocuments(final Context context) {
		if (null == mContentResolver) {
			mContentResolver = context.getContentResolver();
		}

		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				long start = SystemClock.uptimeMillis();
				listDocumentsImpl(context);
				long end = SystemClock.uptimeMillis();
				D("listDocuments", end - start, Thread.currentThread().getName());
			}
		});
	}

	/**
	 * 获得所有文档文件夹
	 */
	public void listDocumentFolders(final Context context) {
		if (null == mContentResolver) {
			mContentResolver = context.getContentResolver();
		}

		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				long start = SystemClock.uptimeMillis();
				listDocumentsImpl(context);
				// The copy holds the folder objects themselves; a later scan clears the field and
				// builds new folder objects, so folders already delivered are not refilled.
				final List<DocumentFolderItem> list = new ArrayList<>(mDocumentFolderItems);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (null != mDocumentCallback) {
							mDocumentCallback.onDocumentList(list);
						}
					}
				});
				long end = SystemClock.uptimeMillis();
				D("listDocuments", end - start, Thread.currentThread().getName());
			}
		});
	}

	/**
	 * 获得所有相册
	 */
	public void listAlbums(final Context context) {
		if (null == mContentResolver) {
			mContentResolver = context.getContentResolver();
		}

		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				long start = SystemClock.uptimeMillis();
				// Calls the parameterless synchronized scan below, a different overload from this
				// public method.
				listAlbums();
				final List<AlbumItem> list = new ArrayList<>(mAlbumItems);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (null != mAlbumCallback) {
							mAlbumCallback.onAlbumList(list);
						}
					}
				});
				long end = SystemClock.uptimeMillis();
				D("listAlbums", end - start, Thread.currentThread().getName());
			}
		});
	}


	/**
	 * When the query returns no cursor the method returns before clearing, so the previous video
	 * list stays and is delivered again.
	 */
	private synchronized void listVideosImpl(Context context) {
		Cursor cursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		if (null == cursor) {
			return;
		}
		mVideoItems.clear();
		while (cursor.moveToNext()) {
			int index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
			String pathName = cursor.getString(index);
			VideoItem item = new VideoItem(pathName);
			// Rows whose item reports a missing file, or whose duration is zero or negative, are
			// skipped before the title is read.
			if (!item.isExists()) {
				continue;
			}
			index = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
			long duration = cursor.getLong(index);
			if (duration <= 0) {
				continue;
			}
			item.setDuration(duration);

			index = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
			item.setTitle(cursor.getString(index));
			item.parseDate(context);
			// VideoItem.equals decides duplicates; the check is linear, so a scan of n rows can
			// take up to n squared comparisons.
			if (!mVideoItems.contains(item)) {
				mVideoItems.add(item);
			}
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}

		// Sorting has to come before getVideoDate, which groups by comparing neighbours only.
		Collections.sort(mVideoItems, new FileComparator());
		getVideoDate();
		D("listVideos", mVideoItems.size(), mVideoItems);
	}

	/**
	 * Works like the video scan, but also gathers the letter of each row that passes the file and
	 * duration checks into mLetters, and marks letter headers after sorting with AudioComparator.
	 */
	private synchronized void listAudiosImpl() {
		Cursor cursor = mContentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		if (null == cursor) {
			return;
		}
		mAudioItems.clear();
		mLetters.clear();
		while (cursor.moveToNext()) {
			int index = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
			String pathName = cursor.getString(index);
			AudioItem item = new AudioItem(pathName);
			if (!item.isExists()) {
				continue;
			}
			index = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
			long duration = cursor.getLong(index);
			if (duration <= 0) {
				continue;
			}
			item.setDuration(duration);

			index = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
			item.setTitle(cursor.getString(index));

			index = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
			item.setArtist(cursor.getString(index));

			if (!mLetters.contains(item.getLetter())) {
				mLetters.add(item.getLetter());
			}

			if (!mAudioItems.contains(item)) {
				mAudioItems.add(item);
			}
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}
		Collections.sort(mAudioItems, new AudioComparator());
		// Flags the first track of each run of equal letters; for letters A, A, B the first and
		// third tracks are flagged.
		getAudioHeader();

		D("listAudios", mAudioItems.size(), mAudioItems);

	}

	/**
	 * Queries the Files table for rows whose MIME type equals any of nine document types; a
	 * missing cursor leaves both document lists as they were.
	 */
	private synchronized void listDocumentsImpl(Context context) {
		Uri uri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
		// Each type t becomes mime_type='t' and the nine clauses are joined with OR, so one query
		// returns every matching row.
		String selection = getTypeSelection(FileUtils.MIME_TYPE_TXT) + " OR "
				+ getTypeSelection(FileUtils.MIME_TYPE_DOC) + " OR "
				+ getTypeSelection(FileUtils.MIME_TYPE_DOCX) + " OR "
				+ getTypeSelection(FileUtils.MIME_TYPE_PPT) + " OR "
				+ getTypeSelection(FileUtils.MIME_TYPE_PPT2) + " OR "
				+ getTypeSelection(FileUtils.MIME_TYPE_PPTX) + " OR "
				+ getTypeSelection(FileUtils.MIME_TYPE_XLS) + " OR "
				+ getTypeSelection(FileUtils.MIME_TYPE_XLSX) + " OR "
				+ getTypeSelection(FileUtils.MIME_TYPE_PDF);
		Cursor cursor = mContentResolver.query(uri, null, selection, null, null);
		if (null == cursor) {
			return;
		}
		mDocumentFolderItems.clear();
		mDocumentItems.clear();
		while (cursor.moveToNext()) {
			int index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
			String pathName = cursor.getString(index);
			DocumentItem item = new DocumentItem(pathName);
			if (!item.isExists()) {
				continue;
			}
			item.parseDate(context);
			// Paths are compared without regard to case, so of two rows differing only in letter
			// case the first is kept.
			if (!isDocumentContains(mDocumentItems, item)) {
				mDocumentItems.add(item);
			}
			insertDocumentFolder(item);
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}

		Collections.sort(mDocumentItems, new FileComparator());
		getDocumentDate();
		D("listDocuments", mDocumentItems.size(), mDocumentItems);
	}

	private String getTypeSelection(String mimeType) {
		return String.format("%1$s='%2$s'", MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
	}

	/**
	 * Linear search by extension ignoring case: the first matching folder takes the item,
	 * otherwise a new folder is appended, so folders keep first-seen order. Items from a.PDF and
	 * b.pdf end up in one folder.
	 */
	private void insertDocumentFolder(DocumentItem item) {
		String extention = item.getExtention();
		boolean isContain = false;
		for (int i = 0; i < mDocumentFolderItems.size(); i++) {
			DocumentFolderItem folderItem = mDocumentFolderItems.get(i);
			if (folderItem.getExtention().equalsIgnoreCase(item.getExtention())) {
				isContain = true;
				folderItem.insertDocumentItem(item);
				break;
			}
		}
		if (!isContain) {
			DocumentFolderItem folderItem = new DocumentFolderItem(item.getExtention());
			folderItem.insertDocumentItem(item);
			mDocumentFolderItems.add(folderItem);
		}
	}

	/**
	 * Returns true on the first path equal ignoring case; an empty list gives false.
	 */
	private boolean isDocumentContains(List<DocumentItem> items, DocumentItem target) {
		for (DocumentItem item : items) {
			if (item.getPathName().equalsIgnoreCase(target.getPathName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same case-insensitive path match as isDocumentContains, used to keep one album per
	 * directory.
	 */
	private boolean isAlbumContains(List<AlbumItem> items, AlbumItem target) {
		for (AlbumItem item : items) {
			if (item.getPathName().equalsIgnoreCase(target.getPathName())) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Builds one album per parent directory of each image that exists on disk, skips directories
	 * already listed and sorts with AlbumComparator; a missing cursor keeps the previous albums.
	 */
	private synchronized void listAlbums() {
		Cursor cursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		if (null == cursor) {
			return;
		}
		mAlbumItems.clear();
		while (cursor.moveToNext()) {
			int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			String pathName = cursor.getString(index);
			File image = new File(pathName);
			if (!image.exists()) {
				continue;
			}
			AlbumItem item = new AlbumItem(image.getParentFile());
			if (!isAlbumContains(mAlbumItems, item)) {
				mAlbumItems.add(item);
			}
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}

		Collections.sort(mAlbumItems, new AlbumComparator());
		D("listAlbums", mAlbumItems.size(), mAlbumItems);
	}

	/**
	 * Same run marking as getPackageDate, applied to the sorted video list.
	 */
	private void getVideoDate() {
		String lastDate = null;
		for (int i = 0; i < mVideoItems.size(); i++) {
			VideoItem item = mVideoItems.get(i);
			String date = item.getDate();
			if (!date.equals(lastDate)) {
				item.setFirst(true);
				item.setIndex(1);
				lastDate = date;
			} else {
				VideoItem lastItem = mVideoItems.get(i - 1);
				lastItem.setLast(false);
				item.setIndex(lastItem.getIndex() + 1);
			}
		}
	}

	private void getAudioHeader() {
		String letter = null;
		for (int i = 0; i < mAudioItems.size(); i++) {
			AudioItem item = mAudioItems.get(i);
			if (!item.getLetter().equals(letter)) {
				item.setFirst(true);
				letter = item.getLetter();
			}
		}
	}

	/**
	 * Same run marking as getPackageDate, applied to the sorted document list.
	 */
	private void getDocumentDate() {
		String lastDate = null;
		for (int i = 0; i < mDocumentItems.size(); i++) {
			DocumentItem item = mDocumentItems.get(i);
			String date = item.getDate();
			if (!date.equals(lastDate)) {
				item.setFirst(true);
				item.setIndex(1);
				lastDate = date;
			} else {
				DocumentItem lastItem = mDocumentItems.get(i - 1);
				lastItem.setLast(false);
				item.setIndex(lastItem.getIndex() + 1);
			}
		}
	}

	/**
	 * Both log methods pass their arguments to LogHelper only while isDebug is set.
	 */
	@Override
	public void D(Object... objects) {
		if (isDebug) {
			LogHelper.D(objects);
		}
	}

	@Override
	public void E(Object... objects) {
		if (isDebug) {
			LogHelper.E(objects);
		}
	}

	/**
	 * Each setter replaces the single callback of its kind; passing null stops delivery of later
	 * results.
	 */
	public void setAudioCallback(AudioCallback callback) {
		mAudioCallback = callback;
	}

	public void setDocumentCallback(DocumentCallback callback) {
		mDocumentCallback = callback;
	}

	public void setAlbumCallback(AlbumCallback callback) {
		mAlbumCallback = callback;
	}

	public void setVideoCallback(VideoCallback callback) {
		mVideoCallback = callback;
	}

	/**
	 * Creates a connection per call, requests a scan of pathName once the service is connected and
	 * disconnects when that scan completes.
	 */
	public void scanFile(Context context, final String pathName) {
		// One-element array the anonymous client can read; it holds this call's connection even
		// after a later call reassigns mConnection.
		final MediaScannerConnection[] own = new MediaScannerConnection[1];
		mConnection = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
			@Override
			public void onMediaScannerConnected() {
				E("onMediaScannerConnected");
				own[0].scanFile(pathName, null);
			}

			@Override
			public void onScanCompleted(String path, Uri uri) {
				E("onScanCompleted");
				own[0].disconnect();
			}
		});
		// Set before connect, so the connection is already in place when either client callback
		// uses it.
		own[0] = mConnection;
		mConnection.connect();
	}

	public void setPackageCallback(PackageCallback callback){
		mPackageCallback = callback;
	}

	/**
	 * Drops the package callback, so package results posted afterwards are discarded.
	 */
	public void relPackageCallback(){
		if(null != mPackageCallback){
			mPackageCallback = null;
		}
	}
}
