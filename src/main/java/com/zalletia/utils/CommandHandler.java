/*
 * Sends text commands over the socket taken from ContextApp at construction: open a network file,
 * ask for the playback position, and send a key event. Each command is a CRLF-separated text
 * block, written as default-charset bytes and flushed. With a null socket, nothing is sent and the
 * int methods return 0.
 */
package com.zalletia.utils;

import android.util.Log;

import com.zalletia.helper.AESPlus;
import com.zalletia.hisenseshare.ContextApp;

import java.io.IOException;
import java.net.Socket;

public class CommandHandler {
	Socket mSocket;

	public CommandHandler(ContextApp conp) {
		
		mSocket = conp.getSocket();
	}

	public int OpenNetWorkFile(String fName, String src, String title) throws Exception {
		if (mSocket != null) {
			try {
				String cmd = "OpenNetWorkFile\r\n";
				// The file name passes through AESPlus.getCmd, while source and title are sent as
				// given.
				cmd += "Open " + AESPlus.getCmd(fName) + " ";
				cmd += src + "\r\n";
				cmd += "Title " + title + "\r\n";

				mSocket.getOutputStream().write(cmd.getBytes());
				mSocket.getOutputStream().flush();

			} catch (IOException e) {

				Log.e("mediacmd", "send msg failed.........");
				// -6 marks a failed exchange, the same code getPlayStatus returns.
				return -6;
			}
		}

		return 0;
	}

	public int getPlayStatus() {
		int timePos = 0;
		if (mSocket != null) {

			try {

				String sndMsg = "MediaControl\r\n";
				sndMsg += "getCurrentPos \r\n\r\n";
				mSocket.getOutputStream().write(sndMsg.getBytes());
				mSocket.getOutputStream().flush();

				byte[] tmpRcv = new byte[10];
				int byteread = 0;

				// One read of at most 10 bytes is parsed as the position. A -1 read or a
				// non-numeric reply throws and returns -6.
				byteread = mSocket.getInputStream().read(tmpRcv);

				timePos = Integer.valueOf(new String(tmpRcv, 0, byteread));

			} catch (Exception e) {

				return -6;
			}
		}
		return timePos;
	}
	
	public void sendKeyMsg(int keyCode){
		
		try {
			if (mSocket != null) {
				String sndmsg = "KEYEVENT\r\n";
				sndmsg += keyCode + "\r\n\r\n";
				mSocket.getOutputStream().write(sndmsg.getBytes());
				mSocket.getOutputStream().flush();

			}
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

}
