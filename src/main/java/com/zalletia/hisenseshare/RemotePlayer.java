/*
 * Remote-controls playback of a file on another device from this activity, using the socket held
 * by the application object. Opening a track sends an Openfile command through MsgPassService. A
 * background updateWorker thread then asks for playing info over the same socket every 500 ms and
 * parses the numbers in each reply into shared fields. It posts messages to mHandler, which
 * updates the seek bars, time labels, title and play/pause buttons on the UI thread. Negative
 * positions in a reply are status codes that switch track or close the screen. Every openFile is
 * followed by startUpdateWorker, which replaces any running poller.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletia.escreen.util.myLog;
import com.belnenex.util.MsgPassService;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemotePlayer extends Activity implements View.OnClickListener,
		android.widget.AdapterView.OnItemClickListener {
	private ImageButton back, pauseBtn, playBtn, musicloopone, musicrandom,
			musicloop, lastBtn, nextBtn, ffwdBtn, rewBtn;
	private SeekBar volumnProgress, mediaControllerProgress;
	private TextView music, mCurrentTextView, mDurationTextView;
	private ListView listmusic;
	private RemoteAdapter mAdapter;
	private static final int MUSIC_LOOP_ONE = 0;
	private static final int MUSIC_LOOP = 1;
	private static final int MUSIC_RANDOM = 2;
	/**
	 * Starts in MUSIC_LOOP; changeState cycles it 1 → 2 → 0 → 1, and track-end and prev/next
	 * handling branch on it.
	 */
	private int playFunction = 1;
	private ContextApp mApp;
	private boolean needCloseSocket;
	private volatile boolean isFinish;
	private updateWorker mupdateWorker;
	/**
	 * The worker thread writes these fields and the handler reads them on the UI thread;
	 * currentPos values below zero are status codes rather than positions.
	 */
	private int volumnMax, volumnCurrent, mDuration, currentPos, currentCursor;
	private StringBuilder mFormatBuilder;
	private Formatter mFormatter;
	private WifiManager.WifiLock mWakeLock;
	private final static int UPDATE_PLAY_STATE = 2;
	private boolean isPlaying;
	/**
	 * -1 means no error window is open; otherwise it holds the time the first -1 or -3 status was
	 * seen.
	 */
	private long timeout=-1;
	/**
	 * Message 0 applies the last polled values or acts on a status code; UPDATE_PLAY_STATE only
	 * swaps the play and pause buttons.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (currentPos >= 0) {
					// Bars the user is dragging are left alone so polling does not pull the thumb
					// out from under the finger.
					if (!volumnProgress.isPressed()) {
						volumnProgress.setMax(volumnMax);
						volumnProgress.setProgress(volumnCurrent);
					}
					if (!mediaControllerProgress.isPressed()) {
						mediaControllerProgress.setProgress(currentPos);
						mediaControllerProgress.setMax(mDuration);
						mCurrentTextView.setText(stringForTime(currentPos));
						mDurationTextView.setText(stringForTime(mDuration));
					}
					if (mAdapter != null) {
						// With a playlist the title comes from the row at currentCursor; for video
						// there is no adapter, so the opened file's name is used.
						File file = (File) mAdapter.getItem(currentCursor);
						music.setText(file.getName());
					} else {
						music.setText(mApp.getFileOpened().getName());
					}
					// A valid position closes any open error window.
					timeout = -1;
				} else if (currentPos == -2 && mAdapter != null) {
					stopUpdateWorker();
					// When a track ends, what plays next depends on playFunction. MUSIC_LOOP
					// advances with wrap-around, and MUSIC_LOOP_ONE reopens the same index. Each
					// branch starts polling again for the track it opens. A video has no playlist,
					// so its end changes nothing and polling goes on.
					if (playFunction == MUSIC_LOOP) {
						medianext();
					} else if (playFunction == MUSIC_LOOP_ONE) {
						File temp = (File) mAdapter.getItem(currentCursor);
						openFile(temp);
						mAdapter.notifyDataSetChanged();
						startUpdateWorker();
					} else if (playFunction == MUSIC_RANDOM) {
						Random random = new Random();
						if (mAdapter.files.size() == 1) {
							currentCursor = 0;
						} else {
							currentCursor = random.nextInt(mAdapter.files.size());
						}
						File temp = (File) mAdapter.getItem(currentCursor);
						openFile(temp);
						mAdapter.notifyDataSetChanged();
						startUpdateWorker();
					}
					timeout=-1;
				} else if (currentPos == -4) {
					// 播放上一首
					medialaet();
					timeout=-1;
				}else if (currentPos == -3||currentPos == -1) {
					// The first error status stamps the time; the screen closes only if errors are
					// still arriving 10,000 ms later, for example first at t=0 and again at
					// t=10,500.
					if(timeout==-1){
						timeout=System.currentTimeMillis();
					}
					if( System.currentTimeMillis()-timeout<10000){
						//10s内 忽略此消息
						
					}else{
						finish();	
					}
				}
				
			}
			if(msg.what == UPDATE_PLAY_STATE){
				Log.e("", "isPlaying::"+isPlaying);
				if(isPlaying){
					//正在播放
					playBtn.setVisibility(View.GONE);
					pauseBtn.setVisibility(View.VISIBLE);
				}else{
					//暂停
					playBtn.setVisibility(View.VISIBLE);
					pauseBtn.setVisibility(View.GONE);
				}
			}
		}

	};
	private boolean media = false;
	private int musicPosition = 0;

	/**
	 * Splits milliseconds into fields: 3,725,000 ms gives 3725 s, so 1 h, 2 min, 5 s and
	 * "01:02:05"; 65,000 ms gives "01:05". Hours are shown only when nonzero.
	 */
	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		// The Formatter appends into this shared builder, so it is emptied before each call or old
		// text would stay in front.
		mFormatBuilder.setLength(0);
		if (hours > 0) {
			return mFormatter.format("%02d:%02d:%02d", hours, minutes, seconds)
					.toString();
		} else {
			return mFormatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 取消标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WifiManager wm = (WifiManager) (this
				.getSystemService(Context.WIFI_SERVICE));
		// The Wi-Fi lock is taken here and released in finish.
		mWakeLock = wm.createWifiLock("remote player");
		mWakeLock.acquire();
		setContentView(R.layout.remoteplayer);

		mApp = (ContextApp) getApplication();
		File mFile = mApp.getFileOpened();
		// needCloseSocket decides whether finish closes the shared socket, and, together with
		// hasmedia, where the playlist comes from.
		needCloseSocket = getIntent()
				.getBooleanExtra("needCloseSocket", false);
		media = getIntent().getBooleanExtra("hasmedia", false);
		musicPosition = getIntent().getIntExtra("musicPosition", 0);
		myLog.e("music position is " + musicPosition);
		music = (TextView) findViewById(R.id.musictitle);
		if (mFile != null) {
			music.setText(mFile.getName());
		}
		initView();

		if (mFile != null) {
			// Only audio gets a playlist; currentCursor becomes the opened file's row, or 0 if it
			// is not in the list.
			if (MimeUtil.getMimeFromPath(mFile.getName()).contains("audio")) {
				mAdapter = new RemoteAdapter(this);
				listmusic.setAdapter(mAdapter);
				if (media) {
					listmusic.setSelection(musicPosition);
				}
				// 找到要播放的歌从中
				currentCursor = mAdapter.getSelectedIndex(mFile);
			}
			// Video hides every playlist control and leaves mAdapter null, so the handler's
			// track-end branch never runs.
			if (MimeUtil.getMimeFromPath(mFile.getName()).contains("video")) {
				lastBtn.setVisibility(View.GONE);
				nextBtn.setVisibility(View.GONE);
				musicloop.setVisibility(View.GONE);
				musicloopone.setVisibility(View.GONE);
				musicrandom.setVisibility(View.GONE);
				listmusic.setVisibility(View.GONE);
			}
		}
	}

	private void initView() {
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		mCurrentTextView = ((TextView) findViewById(R.id.time_current));
		mDurationTextView = ((TextView) findViewById(R.id.time));
		pauseBtn = (ImageButton) findViewById(R.id.pause);
		pauseBtn.setOnClickListener(this);
		playBtn = (ImageButton) findViewById(R.id.play);
		playBtn.setOnClickListener(this);

		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

		rewBtn = (ImageButton) findViewById(R.id.rew);
		rewBtn.setOnClickListener(this);
		ffwdBtn = (ImageButton) findViewById(R.id.ffwd);
		ffwdBtn.setOnClickListener(this);

		lastBtn = (ImageButton) findViewById(R.id.prev);
		lastBtn.setOnClickListener(this);
		nextBtn = (ImageButton) findViewById(R.id.next);
		nextBtn.setOnClickListener(this);
		listmusic = (ListView) findViewById(R.id.listmusic);
		musicloopone = (ImageButton) findViewById(R.id.music_loop_one);
		musicloopone.setOnClickListener(this);
		musicloop = (ImageButton) findViewById(R.id.music_loop);
		musicloop.setOnClickListener(this);
		musicrandom = (ImageButton) findViewById(R.id.music_random);
		musicrandom.setOnClickListener(this);
		listmusic.setOnItemClickListener(this);
		volumnProgress = (SeekBar) findViewById(R.id.volumn_progress);
		volumnProgress.setProgress(0);
		mediaControllerProgress = (SeekBar) findViewById(R.id.mediacontroller_progress);
		mediaControllerProgress.setProgress(0);
		mHandler.sendEmptyMessageDelayed(1, 1000);
		volumnProgress
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// setProgress将在此时发出
						setVolume(seekBar.getProgress());
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});
		mediaControllerProgress
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// setProgress将在此时发出
						seekTo(seekBar.getProgress());
						mediaControl("play");
						playBtn.setVisibility(View.GONE);
						pauseBtn.setVisibility(View.VISIBLE);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						mCurrentTextView.setText(stringForTime(progress));
					}
				});
		mHandler.sendEmptyMessageDelayed(UPDATE_PLAY_STATE, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Polling runs only while the activity is in the foreground; onResume starts a fresh
		// worker.
		stopUpdateWorker();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startUpdateWorker();
	}

	/**
	 * Reads and discards whatever is waiting on the shared socket. It stops once a read blocks for
	 * 500 ms and throws, or the stream has ended, so a stale reply is not taken as the answer to
	 * the next request.
	 */
	void clearSocketBuffer() {
		// 读空套接字中的残留数据,直到超时
		// One read of the socket: another thread may drop it (disconnect) while this drains.
		Socket socket = mApp.getSocket();
		if (socket != null) {
			byte[] buffer = new byte[1024];
			try {
				while (true) {
					socket.setSoTimeout(500);
					if (socket.getInputStream().read(buffer) == -1) {
						break;
					}
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Hands the command to MsgPassService as the "command" extra instead of writing the socket
	 * here; seeks, file opens and key events go this way.
	 */
	private void passMsgToServer(String msg) {
		Intent msgIntent = new Intent(this, MsgPassService.class);
		msgIntent.putExtra("command", msg);
		startService(msgIntent);
	}

	/**
	 * Writes straight to the shared socket on the calling thread, as "MediaControl", the command
	 * with a trailing space, then a blank line. Write errors are printed and otherwise dropped.
	 */
	private void mediaControl(String cmd) {
		String msg = "MediaControl\r\n" + cmd + " \r\n\r\n";

		if (mApp.getSocket() != null) {
			try {
				mApp.getSocket().getOutputStream().write(msg.getBytes());
				mApp.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void seekTo(int ms) {
		// Rewinding from 3000 ms asks for -2000, which becomes 0.
		if (ms < 0) {
			ms = 0;
		}

		String msg = "MediaControl\r\nseekTo " + ms + "\r\n\r\n";
		passMsgToServer(msg);
	}

	@Override
	public void finish() {
		try {
			// Any exception from releasing the lock is swallowed so the rest of the shutdown still
			// runs.
			mWakeLock.release();
		} catch (Exception e) {
		}

		// The finish command is sent, the calling thread waits 200 ms, and the command is sent
		// again before the activity closes.
		mediaControl("finish");
		isFinish = true;
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mediaControl("finish");
		isFinish = true;
		super.finish();

		// The socket is closed only when the launching intent asked for it; otherwise it stays
		// open for other screens.
		if (needCloseSocket) {
			if (mApp.getSocket() != null) {
				try {
					mApp.getSocket().getInputStream().close();
					mApp.getSocket().getOutputStream().close();
					mApp.getSocket().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Same direct socket write as mediaControl, carrying the seek-bar value as the volume.
	 */
	private void setVolume(int vol) {
		if (mApp.getSocket() != null) {
			try {
				String msg = "MediaControl\r\nsetVolume " + vol + "\r\n\r\n";
				mApp.getSocket().getOutputStream().write(msg.getBytes());
				mApp.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int keyevent = 0;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			keyevent = KeyEvent.KEYCODE_VOLUME_DOWN;
			sendVolKey(keyevent);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			keyevent = KeyEvent.KEYCODE_VOLUME_UP;
			sendVolKey(keyevent);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void sendVolKey(int eventCode) {
		passMsgToServer("KEYEVENT\r\n" + eventCode + "\r\n\r\n");
	}

	@Override
	public void onClick(android.view.View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.rew:
			// Skips are 5000 ms relative to the last polled position, not the live one.
			seekTo(currentPos - 5000);
			break;
		case R.id.ffwd:
			seekTo(currentPos + 5000);
			break;
		case R.id.pause:
			// playing to pause
			mediaControl("pause");
			playBtn.setVisibility(View.VISIBLE);
			pauseBtn.setVisibility(View.GONE);
			break;
		case R.id.play:
			// pause to playing
			mediaControl("play");
			playBtn.setVisibility(View.GONE);
			pauseBtn.setVisibility(View.VISIBLE);
			break;
		// All three mode buttons do the same thing: advance to the next mode in the cycle.
		case R.id.music_loop_one:
			changeState();
			break;
		case R.id.music_loop:
			changeState();
			break;
		case R.id.music_random:
			changeState();
			break;
		case R.id.prev:
			medialaet();
			break;
		case R.id.next:
			medianext();
			break;
		default:
			break;
		}
	}

	/**
	 * From MUSIC_LOOP (1) one press gives MUSIC_RANDOM (2), the next gives MUSIC_LOOP_ONE (0), and
	 * the next returns to 1.
	 */
	private void changeState() {
		// 改变播放
		playFunction++;
		if (playFunction > 2)
			playFunction = 0;
		switch (playFunction) {
		case MUSIC_LOOP_ONE:
			musicrandom.setImageResource(R.drawable.button_random_off);
			musicloop.setImageResource(R.drawable.button_single_on);
			SVProgressHUD.showText(getApplicationContext(), getString(R.string.keep));
			break;
		case MUSIC_LOOP:
			musicloop.setImageResource(R.drawable.button_order_on);
			SVProgressHUD.showText(getApplicationContext(), getString(R.string.goon));
			break;
		case MUSIC_RANDOM:
			SVProgressHUD.showText(getApplicationContext(), getString(R.string.random));
			musicloop.setImageResource(R.drawable.button_order_off);
			musicrandom.setImageResource(R.drawable.button_random_on);
			break;
		default:
			break;
		}
	}

	/**
	 * In loop-one mode the cursor stays put, so the same track reopens. In random mode any index
	 * in [0, size) can come up, including the current one. In loop mode, with 5 files, cursor 4
	 * wraps to 0 and cursor 2 goes to 3.
	 */
	private void medianext() {
		if (playFunction == MUSIC_LOOP_ONE) {

			currentCursor = currentCursor;
		} else if (playFunction == MUSIC_RANDOM) {
			Random random = new Random();
			/**
			 * 会在 [0,n)范围取随机
			 */
			currentCursor = random.nextInt(mAdapter.files.size());
		} else {
			if (currentCursor == mAdapter.files.size() - 1) {
				currentCursor = 0;
			} else if (currentCursor < mAdapter.files.size() - 1
					&& currentCursor >= 0) {
				currentCursor = currentCursor + 1;
			}
		}
		PlayIndex(currentCursor);
	}

	/**
	 * In loop mode, with 5 files, cursor 0 wraps to 4; the other modes behave as in medianext.
	 */
	private void medialaet() {
		if (playFunction == MUSIC_LOOP_ONE) {
			currentCursor = currentCursor;
		} else if (playFunction == MUSIC_RANDOM) {
			Random random = new Random();
			currentCursor = random.nextInt(mAdapter.files.size());
		} else {
			currentCursor = currentCursor - 1;
			if (currentCursor < 0) {
				currentCursor = mAdapter.files.size() - 1;
			}
		}
		PlayIndex(currentCursor);
	}

	// 改变播放歌曲
	public void PlayIndex(int position) {
		// The cursor is stored even when out of range. An index at or past the count is only
		// logged, yet polling still restarts.
		currentCursor = position;
		if (position < mAdapter.getCount()) {
			File mOpenedFile = (File) mAdapter.getItem(position);
			openFile(mOpenedFile);
			mAdapter.notifyDataSetChanged();
			playBtn.setVisibility(View.GONE);
			pauseBtn.setVisibility(View.VISIBLE);
			myLog.e("play file " + mOpenedFile.getName());
		} else {
			Log.e("belnenex", "the song index is not right");
		}

		startUpdateWorker();
	}

	/**
	 * Sends the request, then does one read of up to 256 bytes and returns it as text. Because
	 * clearSocketBuffer left a 500 ms read timeout on the socket, a missing reply throws and ends
	 * in null. An end of stream gives length -1, which makes the String constructor throw and also
	 * ends in null.
	 */
	public String getPlayingInfoMsg() {
		if (mApp.getSocket() != null) {
			try {
				mApp.getSocket()
						.getOutputStream()
						.write("MediaControl\r\ngetPlayingInfo \r\n\r\n"
								.getBytes());
				mApp.getSocket().getOutputStream().flush();
				// 3623 136 100 100
				byte[] buf = new byte[256];
				int len = mApp.getSocket().getInputStream().read(buf);
				return new String(buf, 0, len);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		PlayIndex(position);
	}

	/**
	 * Builds the playlist once. With hasmedia set and the socket kept open, it copies
	 * HisenseClientActivity.fileMedia. Otherwise it takes the audio files beside the opened file,
	 * in the order listFiles returns them, or the file alone when the folder listing is null or
	 * empty.
	 */
	class RemoteAdapter extends BaseAdapter {
		private List<File> files = new ArrayList<File>();
		private LayoutInflater mInflater;

		public RemoteAdapter(Context context) {
			mInflater = LayoutInflater.from(context);

			File file = mApp.getFileOpened();// 当前歌曲
			if (file != null) {
				if (media && !needCloseSocket) {
					files.addAll(HisenseClientActivity.fileMedia);
				} else if (file.getParentFile().listFiles() != null
						&& file.getParentFile().listFiles().length > 0) {
					for (File sibling : file.getParentFile().listFiles()) {
						if (MimeUtil.getMimeFromPath(sibling.getAbsolutePath()).contains(
								"audio")) {
							files.add(sibling);
						}
					}
				} else {
					files.add(file);
				}

			}
		}

		@Override
		public int getCount() {
			return files.size();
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
		 * File.equals compares paths. A null or absent file gives 0, so the first row is treated
		 * as playing.
		 */
		public int getSelectedIndex(File file) {
			if (file == null) {
				return 0;
			}
			for (int i = 0; i < files.size(); i++) {
				if (file.equals(files.get(i))) {
					return i;
				}
			}
			return 0;
		}

		/**
		 * Reuses rows through the ViewHolder tag; only the row at currentCursor shows the playing
		 * icon, refreshed by notifyDataSetChanged after each open.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.play_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.playicon);
				holder.name = (TextView) convertView
						.findViewById(R.id.playname);
				convertView.setTag(holder);
				holder.playicon = (ImageView) convertView
						.findViewById(R.id.playing_icon);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (currentCursor == position) {
				holder.playicon.setVisibility(View.VISIBLE);
			} else {
				holder.playicon.setVisibility(View.GONE);
			}

			// A resource id of 0 leaves non-audio rows without an icon.
			int icon = 0;
			if (MimeUtil.getMimeFromPath(files.get(position).getName().toLowerCase())
					.contains("audio")) {
				icon = R.drawable.audio_x_generic;
			}

			holder.name.setText(files.get(position).getName());
			holder.icon.setImageResource(icon);
			holder.playicon.setId(R.id.playing_icon);
			return convertView;
		}

		class ViewHolder {
			ImageView icon;
			TextView name;
			ImageView playicon;
		}
	}

	private void openFile(File file) {
		// Duration is cleared so a stale length is not shown before the next poll for the new
		// track.
		mDuration = 0;
		String path = file.getAbsolutePath();
		myLog.d("audio open file++++++++");
		String args = null;

		// The command line is "Open", the encoded path and the MIME type, separated by spaces.
		args = "Open " + URLHelper.encode(path) + " "
				+ MimeUtil.getMimeFromPath(path);
		String msg = "Openfile\r\n" + args + "\r\n\r\n";
		passMsgToServer(msg);
	}

	/**
	 * A Thread cannot be started twice, so each start builds a new worker, and stopping the old
	 * one first keeps a single poller on the socket.
	 */
	private void startUpdateWorker() {
		// 先停止
		stopUpdateWorker();
		// 再启动
		mupdateWorker = new updateWorker();
		mupdateWorker.startRun();
	}

	private void stopUpdateWorker() {
		if (mupdateWorker != null) {
			mupdateWorker.stopRun();
			mupdateWorker = null;
		}
	}

	/**
	 * Running is volatile so stopRun's write is seen by the loop; the interrupt cuts the 500 ms
	 * sleep short, the catch swallows it, and the loop then sees Running false and exits.
	 */
	private class updateWorker extends Thread {
		private volatile boolean Running = false;
		/**
		 * The optional minus sign keeps negative status codes such as -2 intact.
		 */
		private String regex = "-?\\d+";
		private List<String> list = new ArrayList<String>();

		public void startRun() {
			Running = true;
			start();
		}

		public void stopRun() {
			Running = false;
			interrupt();
		}

		@Override
		public void run() {
			// Stale bytes are drained first so an old reply is not parsed as the answer to the
			// first request.
			clearSocketBuffer();
			while (Running) {
				// 刷新当前进度
				try {
					Thread.sleep(500);
					String msg = getPlayingInfoMsg();
					list.clear();
					myLog.e("msg " + msg);

					if (msg != null) {
						Matcher m = Pattern.compile(regex).matcher(msg);
						while (m.find()) {
							list.add(m.group(0));
						}

						// A reply needs at least four numbers. "3623 136 100 100" sets duration
						// 3623, position 136 and volume 100 of 100. With no fifth number the
						// buttons are left as they are. A fifth number of 1 means playing; any
						// other value means paused. A number too large for int throws and skips
						// that round.
						if (list.size() >= 4) {
							mDuration = Integer.valueOf(list.get(0));
							currentPos = Integer.valueOf(list.get(1));
							volumnCurrent = Integer.valueOf(list.get(2));
							volumnMax = Integer.valueOf(list.get(3));
							if (list.size() >= 5) {
								if (Integer.valueOf(list.get(4)) == 1) {
									isPlaying = true;
								} else {
									isPlaying = false;
								}
								mHandler.sendEmptyMessage(UPDATE_PLAY_STATE);
							}
							mHandler.sendEmptyMessage(0);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			myLog.e("update thread is exit");
		}
	}

}
