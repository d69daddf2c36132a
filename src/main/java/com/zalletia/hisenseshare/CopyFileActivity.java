/*
 * Shows the progress of a copy that runs on the other end of the application's shared socket. It
 * takes the path in the "saveFile" extra and shows that file's name, then starts a thread that
 * polls the socket every half second with a "copypos" request. The thread parses each reply into
 * the shared fields pos and CurrentFile, then posts numbered messages to the handler. On the UI
 * thread the handler refreshes the label, the percent text and the bar, or shows a toast. Polling
 * stops once finish() sets isFinish.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class CopyFileActivity extends Activity{
	
	private TextView mtextView;
	private ProgressBar mprogressBar;
	
	/**
	 * Raw text of the latest poll reply. Only the polling thread writes it.
	 */
	private String currentPos;
	private ContextApp mApp;
	
	/**
	 * Latest percent parsed from a reply. The polling thread writes it and the handler reads it
	 * when it draws.
	 */
	private int pos;
	
	private TextView mtextpro; 
	/**
	 * Name shown in the label. It starts as the extra file's name; for a directory it is replaced
	 * by the name in each reply.
	 */
	private String CurrentFile;
	
	/**
	 * True for a single file. Only then is the reply's file name ignored and just the percent
	 * tracked.
	 */
	private boolean isFile; 
	
	private long temptime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.copy);
		
		mApp = (ContextApp) getApplication();
		
		mtextView = (TextView) findViewById(R.id.textview);
		mtextpro = (TextView) findViewById(R.id.textpro);
		
		mprogressBar = (ProgressBar) findViewById(R.id.progress);
		// A maximum of 100 lets the reply's percent go into setProgress unchanged.
		mprogressBar.setMax(100);
		// The caller must supply the "saveFile" extra; the path is only used for its name and its
		// type.
		File file =new File(getIntent().getStringExtra("saveFile"));
		CurrentFile = file.getName();
		if(file.exists()){
			
			mtextView.setText(CurrentFile);
			
		}else finish();
		
		if(file.isDirectory()){
			this.isFile = false;
		}else{
			this.isFile = true;
		}
		
		// If the path was missing, finish() has already set isFinish, so this thread skips its
		// loop and ends.
		new Thread(new ReCopyPos()).start();
	}
	
	/**
	 * Loop flag for the polling thread. Only finish() sets it.
	 */
	private boolean isFinish;
	
	private class ReCopyPos implements Runnable{

		@Override
		public void run() {
			
			try {
				// Gives the copy a second to start before the first poll.
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
			
			int oldCopyPos = 0;
			int errorCount = 0;
			int tCount = 0;
			int sdCount = 0;
			while(!isFinish){
				try {
					Thread.sleep(500);
					currentPos = getCopyCurrentPos();
					// Replies without the "getCopyProgress" marker are ignored and polled again.
					if(currentPos.contains("getCopyProgress")){
						currentPos.substring(currentPos.indexOf("getCopyProgress"));
						// reply lines: [1] current file name, [2] percent, [3] status flag
						String[] content = currentPos.split("\r\n");
						// A missing field or a non-numeric percent throws. The catch below absorbs
						// it, so that poll is skipped.
						pos = Integer.valueOf(content[2]);
						//单文件复制图片中只有单文件
						if(isFile){
							// oldCopyPos is assigned only when pos is not above it. With
							// oldCopyPos at 0, every positive percent (for example 40) posts
							// message 1.
							if(oldCopyPos < pos){
								handler.sendEmptyMessage(1);
							}else {
								oldCopyPos = pos;
							}
						}else{
							//相同情况，刷进度条
							if(CurrentFile==content[1]){
								if(oldCopyPos < pos){
									handler.sendEmptyMessage(1);
								}else {
									oldCopyPos = pos;
								}
							}else if(CurrentFile==content[1] ||CurrentFile == ""){
								
							}else{
								// A reply naming another file replaces CurrentFile, and message 2
								// refreshes the label as well as the percent.
								CurrentFile = content[1];
								if(oldCopyPos < pos){
									handler.sendEmptyMessage(2);
								}else {
									oldCopyPos = pos;
								}
							}
						}
						// Each status flag is counted over consecutive polls, and any other flag
						// resets its count to 0. Three "E" replies in a row give counts 0, 1, 2;
						// the third sees 2, posts message 4 and ends the screen.
						if(content[3].equals("E")){
							if(errorCount >= 2){
								handler.sendEmptyMessage(4);
								// finish() sets isFinish, so the loop exits after this pass.
								finish();
							}
							errorCount++;
						}else{
							errorCount = 0;
						}
						// Three consecutive "SD" replies show the server-space toast and end the
						// screen.
						if(content[3].equals("SD")){
							if(sdCount >= 2){
								handler.sendEmptyMessage(5);
								finish();
							}
							sdCount++;
						}else{
							sdCount = 0;
						}
						// Three consecutive "T" replies show the copy-done toast and end the
						// screen.
						if(content[3].equals("T")){
							if(tCount >= 2){
								handler.sendEmptyMessage(3);
								finish();
							}
							tCount++;
						}else{
							tCount = 0;
						}
						
					}
					
				} catch (Exception e) {}
			}
		}
		
	}
	
	/**
	 * Created on the activity's thread with no looper given, so handleMessage runs there and may
	 * touch the views. Messages 1 and 2 draw progress; 3, 4 and 5 show toasts.
	 */
	public Handler handler =  new Handler(){

		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 1:
				mtextpro.setText(pos+"%");
				mprogressBar.setProgress(pos);
				break;
			case 2:
				mtextView.setText(CurrentFile);
				mtextpro.setText(pos+"%");
				mprogressBar.setProgress(pos);
				break;
			case 3:
				Toast.makeText(CopyFileActivity.this, CurrentFile+getString(R.string.files_copy_done), Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(CopyFileActivity.this, getString(R.string.save_file)+CurrentFile+getString(R.string.error), Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(CopyFileActivity.this, getString(R.string.save_file)+CurrentFile+getString(R.string.server_space), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
		
	};

	/**
	 * Sends one "copypos" request and does a single read of up to 1024 bytes. It returns null when
	 * there is no socket. A reply longer than one read yields only its first part.
	 */
	private String getCopyCurrentPos() throws Exception{
		
		String reply = null;
		if(mApp.getSocket()!=null){
			mApp.getSocket().getOutputStream().write(("CopyControl\r\ncopypos \r\n\r\n").getBytes());
			mApp.getSocket().getOutputStream().flush();
			byte[] buf = new byte[1024];
			// At end of stream read returns -1, so new String throws, and the caller's catch
			// handles it.
			int length = mApp.getSocket().getInputStream().read(buf);
			reply = new String(buf, 0, length);
		}
			
		return reply;
	}


	@Override
	public void finish() {
		this.isFinish = true;
		super.finish();
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Toast.makeText(this, R.string.interrupt, Toast.LENGTH_SHORT).show();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	
}
