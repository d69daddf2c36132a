/*
 * Mirrors a local photo browser onto a remote receiver. A gallery lists the opened image and its
 * sibling images, or a shared media list. Selecting an image sends an Open command over the app's
 * socket; other commands are written to that socket directly or passed to MsgPassService as
 * intents. The play button starts a thread that advances the shared cursor every five seconds
 * through handler message 2. A poller thread asks the receiver for its position each second to
 * update the title. The flags isPlay, isOnItemSelect and isFinish let the UI thread stop both
 * background loops.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.zalletia.utils.MessageEvent;
import com.belnenex.util.MsgPassService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImageControl extends Activity implements AdapterView.OnItemSelectedListener,
		View.OnClickListener, MyGallery.ScaleOrTranslateListener {
	private MyGallery mGallery;
	private ImageAdapter mAdapter;
	private LinearLayout upturnBtn;
	private LinearLayout leftBtn;
	private LinearLayout rightBtn;
	private LinearLayout playBtn;
	private LinearLayout stopBtn;
	private LinearLayout closeBtn;
	/**
	 * Prefix removed from absolute paths to build 720p cache names, so /sdcard/DCIM/a.jpg with
	 * sdPath /sdcard becomes "$DCIM$a.jpg" under IMAGE_PATH_720.
	 */
	private String sdPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath();

	private ContextApp mApp;

	/**
	 * Neighbours of the current image, sent with every Open command; each is the empty string at
	 * the matching end of the list.
	 */
	private String nextPath = "";
	private String lastPath = "";
	private Thread imageThead;
	private Thread playThead;
	/**
	 * Latest reply from the poller, also read by the slideshow thread.
	 */
	private String currentPos;
	/**
	 * Index of the image shown remotely; set by selection and advanced by handler message 2.
	 */
	private int currentCursor;
	private AlwaysMarqueeTextView mTitle;
	private boolean isFirst = true; // 第一次传送open命令标示
	/**
	 * Cleared for good when play is pressed, so the poller stops re-showing the play button.
	 */
	private boolean oldMark = true;
	/**
	 * Set in onDestroy; ends the poller loop at its next check.
	 */
	private volatile boolean isFinish;
	private BitmapHelper mBitmapHelper;
	private WeakReference<Bitmap> mWeakReference;
	private boolean media = false;
	Boolean isStart = false; // 开始标示，为true时，才进行自动播放操作
	/**
	 * Set once the receiver reports a position; after that, selection and rotation also reset the
	 * play and stop buttons.
	 */
	private boolean disPlay;
	/**
	 * Loop condition of the slideshow thread; cleared by pause, selection, rotation and stop.
	 */
	private boolean isPlay;
	/**
	 * Set on user selection so a running slideshow stops at its next iteration.
	 */
	private boolean isOnItemSelect;
	/**
	 * When true, the adapter lists the folder even if the hasmedia extra is set.
	 */
	private boolean needCloseSocket;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview);
		mApp = (ContextApp) getApplication();
		// A save_path extra replaces the app-wide opened file before anything reads it.
		String path = this.getIntent().getStringExtra("save_path");
		if (path != null) {
			File file = new File(path);
			mApp.setFileOpened(file);
		}
		// Paired with the unregister call in onDestroy.
		EventBus.getDefault().register(this);
		needCloseSocket = getIntent().getBooleanExtra("needCloseSocket", false);
		media = getIntent().getBooleanExtra("hasmedia", false);
		if (mApp.getFileOpened() == null) {
			finish();
		}
		initView();
		mBitmapHelper = BitmapHelper.newInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the slideshow at its next loop check; resuming does not restart it.
		isPlay = false;
		isStart = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		mTitle = (AlwaysMarqueeTextView) findViewById(R.id.tv_image_title);
		File fileOpened = mApp.getFileOpened();
		mGallery = (MyGallery) findViewById(R.id.gallery);
		mGallery.setVerticalFadingEdgeEnabled(false);
		mGallery.setHorizontalFadingEdgeEnabled(false);
		leftBtn = (LinearLayout) findViewById(R.id.l_left);
		leftBtn.setOnClickListener(this);
		upturnBtn = (LinearLayout) findViewById(R.id.l_upturn);
		upturnBtn.setOnClickListener(this);
		rightBtn = (LinearLayout) findViewById(R.id.l_right);
		rightBtn.setOnClickListener(this);
		playBtn = (LinearLayout) findViewById(R.id.l_play);
		playBtn.setOnClickListener(this);
		stopBtn = (LinearLayout) findViewById(R.id.l_stop);
		stopBtn.setOnClickListener(this);
		closeBtn = (LinearLayout) findViewById(R.id.ll_close);
		closeBtn.setOnClickListener(this);
		stopBtn.setVisibility(View.GONE);
		mAdapter = new ImageAdapter(this);

		mGallery.setAdapter(mAdapter);
		mGallery.setOnItemSelectedListener(this);
		mGallery.setScaleOrTranslateListener(this);
		// getSelectedIndex falls back to 0 when the opened file is not in the list.
		mGallery.setSelection(mAdapter.getSelectedIndex(fileOpened));
		// The poller runs until isFinish is set or it has failed six times.
		new Thread(new ReImagePos()).start();

	}

	private void imageControl(String command) {
		// Header line, then the command with a trailing space, then a blank line as terminator,
		// e.g. "ImageControl\r\nplay \r\n\r\n".
		String msg = "ImageControl\r\n" + command + " \r\n" + "\r\n";
		passMsgToServer(msg);
	}

	private void passMsgToServer(String msg) {
		Intent service = new Intent(ImageControl.this, MsgPassService.class);
		service.putExtra("command", msg);
		startService(service);
	}

	/**
	 * Writes straight to the shared socket on the calling thread; does nothing without a socket,
	 * and write errors are only logged.
	 */
	private void imageScale(float scaleFactor, float focusX, float focusY) {
		Socket socket = mApp.getSocket();
		if (socket != null) {
			try {
				// Scale 1.5 at (200.0, 300.0) gives "ImageControl\r\nscale 1.5 200.0
				// 300.0\r\n\r\n".
				String msg = "ImageControl\r\n" + "scale" + " " + scaleFactor
						+ " " + focusX + " " + focusY + "\r\n" + "\r\n";
				socket.getOutputStream().write(msg.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Unlike scale and rotate, translation is sent through MsgPassService, not through the socket.
	 */
	private void imageTranslate(float xSpeed, float ySpeed, float xyScale) {
		String msg = "ImageControl\r\n" + "translate" + " " + xSpeed + " "
				+ ySpeed + " " + xyScale + "\r\n" + "\r\n";
		passMsgToServer(msg);

	}

	private void imageRotate(int degrees) {
		Socket socket = mApp.getSocket();
		if (socket != null) {
			try {
				String msg = "ImageControl\r\n" + "rotate" + " " + degrees
						+ "\r\n" + "\r\n";
				socket.getOutputStream().write(msg.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sends the 720p cached copy if one exists; otherwise it asks the helper to create one and
	 * sends the original path.
	 */
	private void openFile(File path) {
		File cacheFile = new File(sdPath
				+ Constants.IMAGE_PATH_720
				+ path.getAbsolutePath().replace(sdPath, "").replace("/", "$"));
		if (cacheFile.exists()) {
			// 已有720p的缓存
			path = cacheFile;
		} else {
			// 没有720p的缓存，创建720p缓存
			mBitmapHelper.save720pCache(path);
		}
		Socket socket = mApp.getSocket();
		if (socket != null) {
			try {
				String absolutePath = path.getAbsolutePath();
				// Space-separated fields: URL-encoded path, MIME type, encoded previous path and
				// encoded next path; the empty neighbour paths are encoded too.
				String msg = "Openfile\r\n" + "Open"
						+ " "
						+ URLHelper.encode(absolutePath)
						+ " " + MimeUtil.getMimeFromPath(absolutePath) + " "
						+ URLHelper.encode(lastPath) + " "
						+ URLHelper.encode(nextPath) + "\r\n" + "\r\n";
				socket.getOutputStream().write(msg.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Request and reply share the socket; one read of at most 2048 bytes is taken as the whole
	 * reply. Returns null without a socket, and I/O errors reach the poller as exceptions.
	 */
	private String getImageCurrentPos() throws Exception {
		String currentPos = null;
		if (mApp.getSocket() != null) {
			String msg = "ImageControl\r\n" + "imagecurrentpos" + " " + "\r\n"
					+ "\r\n";
			mApp.getSocket().getOutputStream().write(msg.getBytes());
			mApp.getSocket().getOutputStream().flush();
			byte[] buffer = new byte[2048];
			int length = mApp.getSocket().getInputStream().read(buffer);
			currentPos = new String(buffer, 0, length);
		}
		return currentPos;
	}

	/**
	 * The file list is built once in the constructor and never changes afterwards.
	 */
	private class ImageAdapter extends BaseAdapter {

		private Context mContext;
		private String sdPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		private List<File> files = new ArrayList<File>();

		public ImageAdapter(Context context) {
			mContext = context;
			File fileOpened = mApp.getFileOpened();// 第一个开始播放的图片
			if (fileOpened != null) {
				// Copies the shared media list from HisenseClientActivity, unless the caller asked
				// to close the socket.
				if (media && !needCloseSocket) {
					files.addAll(HisenseClientActivity.fileMedia);
				} else {
					// Keeps each file in the opened file's folder whose MIME type contains
					// "image", in listFiles order; an empty or unreadable folder leaves just the
					// opened file.
					if (fileOpened.getParentFile().listFiles() != null
							&& fileOpened.getParentFile().listFiles().length > 0) {
						File[] listFiles = fileOpened.getParentFile()
								.listFiles();
						for (File file : listFiles) {
							String mimeFromPath = MimeUtil
									.getMimeFromPath(file.getAbsolutePath());

							if (mimeFromPath.contains("image")) {
								files.add(file);
							}
						}
					} else {
						files.add(fileOpened);
					}
				}

			}
		}

		@Override
		public int getCount() {
			return files == null ? 0 : files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Returns the first index whose file equals selected, or 0 when selected is null or
		 * absent.
		 */
		public int getSelectedIndex(File selected) {
			int result = 0;
			if (selected != null) {
				for (int i = 0; i < files.size(); i++) {
					if (selected.equals(files.get(i))) {
						return i;
					}
				}
			}
			return result;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			File path = null;
			// During a slideshow every position draws the image at currentCursor, unless the
			// gallery reports a scroll; that flag is cleared after each call.
			if (isPlay) {
				path = files.get(currentCursor);
				if (mGallery.isOnSrcoll) {
					path = files.get(position);
				}
			} else {
				path = files.get(position);
			}

			mGallery.isOnSrcoll = false;
			File cacheFile = new File(sdPath
					+ Constants.IMAGE_PATH_720
					+ path.getAbsolutePath().replace(sdPath, "")
							.replace("/", "$"));
			if (cacheFile.exists()) {
				path = cacheFile;
			}
			Bitmap mBitmap = mBitmapHelper.getMBitmap(path.getAbsolutePath());
			// Only a weak reference is kept, so the bitmap's lifetime is left to the helper.
			mWeakReference = new WeakReference<Bitmap>(mBitmap);
			MyImageView imageView;
			if (convertView == null) {
				imageView = new MyImageView(mContext);
				// The view stores itself as its tag, so recycled views are recovered from
				// convertView.
				imageView.setTag(imageView);
				imageView.setLayoutParams(new Gallery.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			} else {
				imageView = (MyImageView) convertView.getTag();
			}
			imageView.setImageBitmap(mWeakReference.get());
			return imageView;
		}
	}

	/**
	 * Any selection stops the slideshow. With 3 files, position 0 gives lastPath "" and nextPath
	 * files[1]; position 2 gives nextPath "".
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		isOnItemSelect = true;
		isPlay = false;
		if (disPlay) {
			mhandler.sendEmptyMessage(1);
		}

		if (position > 0) {
			File file = (File) mAdapter.getItem(position - 1);
			lastPath = file.getAbsolutePath();
		} else {
			lastPath = "";
		}

		if (position < mAdapter.files.size() - 1) {
			File file = (File) mAdapter.getItem(position + 1);
			nextPath = file.getAbsolutePath();
		} else {
			nextPath = "";
		}

		currentCursor = position;
		// The first selection opens at once. Later ones cancel any pending message 3 and resend it
		// after 550 ms, so fast flinging opens only the image where the gallery stops.
		if (isFirst) {
			isFirst = false;
			mhandler.sendEmptyMessage(3);

		} else {
			mhandler.removeMessages(3);
			mhandler.sendEmptyMessageDelayed(3, 550);
		}
	}

	/**
	 * Polls the receiver's position once a second until the screen closes. Failures are counted
	 * over the whole run and never reset, so the sixth exception ends the thread. A reply
	 * containing "@" names the photo on the TV, which the title follows; while oldMark is still
	 * true it also shows the play button. Pressing play clears oldMark for good.
	 */
	private class ReImagePos implements Runnable {

		@Override
		public void run() {
			int count = 0;
			while (!isFinish) {

				try {
					currentPos = getImageCurrentPos();
					if (currentPos != null && currentPos.contains("@")) {
						// Title updates go through the handler because this runs off the UI
						// thread.
						mhandler.obtainMessage(5, currentPos).sendToTarget();
					}
					if (oldMark && currentPos != null
							&& currentPos.contains("@")) {
						disPlay = true;
						mhandler.sendEmptyMessage(4);
					}
					// An exception skips this sleep, so failed polls retry at once and six quick
					// failures end the thread.
					Thread.sleep(1000l);
				} catch (Exception e) {
					count++;
					if (count > 5) {
						break;
					}
				}
			}
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onClick(View v) {
		// Only the three rotate buttons set degrees; left is 270, upturn 180 and right 90.
		int degrees = 0;
		switch (v.getId()) {
		case R.id.l_left:
			isPlay = false;
			if (disPlay) {
				mhandler.sendEmptyMessage(1);
			}
			degrees = 270;
			break;
		case R.id.l_upturn:
			isPlay = false;
			if (disPlay) {
				mhandler.sendEmptyMessage(1);
			}
			degrees = 180;
			break;
		case R.id.l_right:
			isPlay = false;
			if (disPlay) {
				mhandler.sendEmptyMessage(1);
			}
			degrees = 90;
			break;
		case R.id.l_stop: // 停止播放幻灯片
			isPlay = false;
			isStart = false;
			mhandler.sendEmptyMessage(1);
			break;
		case R.id.l_play: // 全部播放，根据顺序自动播放起来
			isStart = true;
			oldMark = false;
			stopBtn.setVisibility(View.VISIBLE);
			playBtn.setVisibility(View.GONE);
			isPlay = true;
			mGallery.isTwoMove = false;
			mGallery.isOnSrcoll = false;
			isOnItemSelect = false;

			if (isStart) {
				// Each pass sends play, advances the cursor through message 2, then sleeps 5 s. A
				// two-finger move or a user selection ends the loop and restores the play button;
				// clearing isPlay ends it after the current sleep.
				playThead = new Thread(new Runnable() {

					@Override
					public void run() {
						while (isPlay) {

							if (!mGallery.isTwoMove && !isOnItemSelect) {
								try {
									imageControl("play"); // 发送一个播放的数据
									mhandler.sendEmptyMessage(2);// 切换到下一张图片
									Thread.sleep(5000);
									if (!isFinish) {
										File file = (File) mAdapter
												.getItem(currentCursor);

										if (currentPos != null
												&& currentPos.contains(file
														.getName())) {
											currentPos.endsWith("$");
										}
									}

								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								mhandler.sendEmptyMessage(1);
								isPlay = false;
								break;
							}
						}// 判断结束

					}
				});
				playThead.start();
			}

			break;
		case R.id.ll_close:
			finish();
			break;
		default:
			break;
		}
		if (degrees > 0) {
			View curView = mGallery.getSelectedView();
			// The local view is rotated only when it is a MyImageView, but the rotate command is
			// always sent.
			if (curView instanceof MyImageView) {
				((MyImageView) curView).rotate(degrees);
			}
			imageRotate(degrees);
		}
	}

	/* 图片缩放操作 */
	@Override
	public void onScale(float scaleFactor, float focusX, float focusY) {
		imageScale(scaleFactor, focusX, focusY);

	}

	/* 获得手势位置进行图片平移操作 */
	@Override
	public void onTranslate(float deltaX, float deltaY, float scaled) {
		imageTranslate(deltaX, deltaY, scaled);

	}

	/* 关于自动播放幻灯片的方法 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				stopBtn.setVisibility(View.GONE);
				playBtn.setVisibility(View.VISIBLE);
				break;
			case 2:

				// Wraps around, so with 3 files the cursor goes 0, 1, 2, 0.
				if (currentCursor == mAdapter.files.size() - 1) {
					currentCursor = 0;
				} else {
					if (currentCursor < mAdapter.files.size() - 1
							&& currentCursor >= 0) {
						currentCursor++;
					}
				}
				if (currentCursor > 0) {
					File file = (File) mAdapter.getItem(currentCursor - 1);
					lastPath = file.getAbsolutePath();
				} else {
					lastPath = "";
				}

				if (currentCursor < mAdapter.files.size() - 1) {
					File file = (File) mAdapter.getItem(currentCursor + 1);
					nextPath = file.getAbsolutePath();
				} else {
					nextPath = "";
				}
				File file = (File) mAdapter.getItem(currentCursor);
				openFile(file);
				// Forces getView to redraw, which during a slideshow draws currentCursor's image.
				mAdapter.notifyDataSetChanged();
				break;
			case 3:
				// 打开当前选中的图片
				File selected = (File) mAdapter.getItem(currentCursor);
				openFile(selected);
				break;
			case 4:
				playBtn.setVisibility(View.VISIBLE);
				break;
			case 5:
				// The TV may show the 720p copy, named after the whole path with "$" for "/".
				String shown = new File(((String) msg.obj).split("@")[0].trim()).getName();
				mTitle.setText(shown.substring(shown.lastIndexOf('$') + 1));
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onHideStop(Boolean hideStop) {
		mhandler.sendEmptyMessage(1);

	}

	@Override
	public void cutPicture() {
		warn();
	}

	private void warn() {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setIcon(R.drawable.dialog_warning).setTitle(R.string.tips)
				.setMessage(String.format(getString(R.string.photo_desktop)))
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						imageControl("theme");
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 点击取消按钮方法
				dialog.cancel();
			}
		});
		AlertDialog ad = build.create();
		ad.show();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(MessageEvent messageEvent) {
		int msg = (Integer) messageEvent.getMsg();
		if (msg == 1) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Also seen by the slideshow thread after each sleep.
		isFinish = true;
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
