package com.belnenex.sensormonitor;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Listens for control datagrams from the TV on a local UDP port (12305) and hands each one to the
 * listener on the socket's own thread, named after the name given. SO_REUSEADDR is set because
 * several screens bind the same port. The datagram format is in SensorControlRequest.
 */
public class ControlSocket {
	private final int port;
	private final String name;
	private RequestListener listener;
	private DatagramSocket socket;
	private volatile boolean stopped;

	public interface RequestListener {
		void requestRecieved(UDPPacket packet);
	}

	public ControlSocket(int port, String name) {
		this.port = port;
		this.name = name;
	}

	public void setRequestListener(RequestListener listener) {
		this.listener = listener;
	}

	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DatagramSocket s = new DatagramSocket(null);
					s.setReuseAddress(true);
					s.bind(new InetSocketAddress(port));
					synchronized (ControlSocket.this) {
						socket = s;
						if (stopped) {
							s.close();
						}
					}
					byte[] buf = new byte[2048];
					while (!stopped) {
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						s.receive(packet);
						try {
							if (listener != null) {
								listener.requestRecieved(new UDPPacket(packet));
							}
						} catch (RuntimeException e) {
							Log.e(name, "bad control packet", e);
						}
					}
				} catch (IOException e) {
					// stop() closes the socket, which ends receive with an exception.
					if (!stopped) {
						Log.e(name, "control socket failed on port " + port, e);
					}
				}
			}
		}, name).start();
	}

	public synchronized void stop() {
		stopped = true;
		if (socket != null) {
			socket.close();
		}
	}
}
