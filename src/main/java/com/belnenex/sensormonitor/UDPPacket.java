package com.belnenex.sensormonitor;

import java.net.DatagramPacket;
import java.util.Arrays;

/**
 * One datagram received by ControlSocket. The bytes are copied, because the socket reuses its
 * receive buffer for the next datagram.
 */
public class UDPPacket {
	private final byte[] data;

	UDPPacket(DatagramPacket packet) {
		data = Arrays.copyOfRange(packet.getData(), packet.getOffset(),
				packet.getOffset() + packet.getLength());
	}

	public byte[] getData() {
		return data;
	}
}
