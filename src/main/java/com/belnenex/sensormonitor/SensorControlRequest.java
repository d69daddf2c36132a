package com.belnenex.sensormonitor;

import android.hardware.SensorEvent;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One datagram on the UDP control port 12305, in both directions. All numbers are big-endian:
 * <pre>
 * int32  controlType
 * ...    payload, only for 257; the datagram's length ends it
 * </pre>
 * Control types: 257 one sensor event (phone to TV); 258/259 accelerometer stream on/off and
 * 260/261 gyroscope stream on/off (phone to TV); 1536 open the keyboard (TV to phone), where any
 * other type from the TV closes it. The 257 payload is:
 * <pre>
 * int32 sensorType (Sensor.TYPE_*), int32 accuracy, int64 timestamp (ns), int32 n, n x float32 values
 * </pre>
 * post sends (to nothing while no host is set) on a background thread, so it can be called from the UI thread; close releases the
 * socket after the send.
 */
public class SensorControlRequest {
	private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

	private final int controlType;
	private byte[] payload = new byte[0];
	private String host;
	private DatagramSocket socket;

	public SensorControlRequest(int controlType) {
		this.controlType = controlType;
	}

	public SensorControlRequest(UDPPacket packet) {
		this.controlType = ByteBuffer.wrap(packet.getData()).getInt();
	}

	public int getControlType() {
		return controlType;
	}

	public void setRequestHost(String host) {
		this.host = host;
	}

	public void setSensorEvent(SensorEvent event) {
		ByteBuffer buf = ByteBuffer.allocate(20 + 4 * event.values.length);
		buf.putInt(event.sensor.getType()).putInt(event.accuracy).putLong(event.timestamp)
				.putInt(event.values.length);
		for (float v : event.values) {
			buf.putFloat(v);
		}
		payload = buf.array();
	}

	public void post(final int port) {
		if (host == null) {
			return;
		}
		final byte[] data = ByteBuffer.allocate(4 + payload.length).putInt(controlType)
				.put(payload).array();
		final String target = host;
		SENDER.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (socket == null) {
						socket = new DatagramSocket();
					}
					socket.send(new DatagramPacket(data, data.length,
							InetAddress.getByName(target), port));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void close() {
		SENDER.execute(new Runnable() {
			@Override
			public void run() {
				if (socket != null) {
					socket.close();
				}
			}
		});
	}
}
