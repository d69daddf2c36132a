/*
 * Wraps one TCP client connection to a fixed host and port: connect() opens it, sendData() writes
 * and flushes raw bytes and disconnect() closes it, each reporting failure by return value or log
 * rather than by throwing.
 */
package com.belnenex.mirror;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class MirrorSocket {
	private Socket mSocket;
	private String mIpAddress;
	private int mPort;

	public MirrorSocket(String ipAddress, int port) {
		mIpAddress = ipAddress;
		mPort = port;
	}
	
	/**
	 * Each call creates a new Socket; connecting gives up after 5 s, later reads time out after 3
	 * s, and Nagle's algorithm is off so small writes go out at once.
	 */
	public boolean connect() {
		try {
			mSocket = new Socket();
			InetAddress address=InetAddress.getByName(mIpAddress);
			SocketAddress socketAddress = new InetSocketAddress(address, mPort);
			mSocket.connect(socketAddress, 5000);
			mSocket.setTcpNoDelay(true);
			mSocket.setTrafficClass(0x88);
			mSocket.setSoTimeout(3000);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public void disconnect() {
		if (mSocket != null) {
			try {
				mSocket.close();
				mSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns false on any exception, including a call made before connect() or after
	 * disconnect(), while mSocket is null.
	 */
	public boolean sendData(byte[] data, int dataLen) {
		boolean success = false;
		try {
			mSocket.getOutputStream().write(data, 0, dataLen);
			mSocket.getOutputStream().flush();
			success = true;
		} catch (Exception e) {
			success = false;
			android.util.Log.d("belnenex", "send data failed.");
		}
		
		return success;
	}
}
