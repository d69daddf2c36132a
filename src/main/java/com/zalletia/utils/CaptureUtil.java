package com.zalletia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.belnenex.client.util.FileUtils;
import com.zalletia.hisenseshare.tvremote.JpgHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Screenshots of the TV. The picture is fetched the way the mirror screen fetches its frames: a
 * "getScreenCap" request to UDP 48689, answered with one JPEG in packets with the 44-byte header
 * of tvremote.JpgHelper.
 */
public class CaptureUtil {

	private static final int TV_CAPTURE_PORT = 48689;
	private static final int HEADER_SIZE = 44;

	/**
	 * Blocks until one whole frame has come (3 s at most between packets) and saves it in the
	 * Pictures folder. Returns the saved file's path, or null when nothing whole came or it could
	 * not be saved.
	 */
	public static String getImageFromNet(String ip) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(3000);
			byte[] cmd = "getScreenCap".getBytes();
			byte[] request = new byte[50];
			JpgHelper.int2ByteArray(request, 0, 26);
			JpgHelper.int2ByteArray(request, 12, cmd.length);
			System.arraycopy(cmd, 0, request, 20, cmd.length);
			socket.send(new DatagramPacket(request, request.length,
					InetAddress.getByName(ip), TV_CAPTURE_PORT));

			byte[] buf = new byte[1450];
			long frameId = 0;
			byte[][] parts = null;
			int received = 0;
			int total = 0;
			while (parts == null || received < parts.length) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				if (packet.getLength() < HEADER_SIZE || JpgHelper.byteArray2Int(buf, 0) != 1) {
					continue;
				}
				long id = JpgHelper.byteArray2long(buf, 8);
				int index = JpgHelper.byteArray2Int(buf, 20);
				int last = JpgHelper.byteArray2Int(buf, 24);
				int size = JpgHelper.byteArray2Int(buf, 36);
				if (index < 0 || index > last || size < 0 || size > packet.getLength() - HEADER_SIZE) {
					continue;
				}
				// A packet of another frame starts over with that frame.
				if (parts == null || id != frameId || parts.length != last + 1) {
					frameId = id;
					parts = new byte[last + 1][];
					received = 0;
					total = JpgHelper.byteArray2Int(buf, 16);
				}
				if (parts[index] == null) {
					parts[index] = Arrays.copyOfRange(buf, HEADER_SIZE, HEADER_SIZE + size);
					received++;
				}
			}
			int length = 0;
			for (byte[] part : parts) {
				length += part.length;
			}
			if (length != total) {
				return null;
			}
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			dir.mkdirs();
			File file = new File(dir, "TV_" + System.currentTimeMillis() + ".jpg");
			OutputStream out = new FileOutputStream(file);
			try {
				for (byte[] part : parts) {
					out.write(part);
				}
			} finally {
				out.close();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	/** The picture scaled down to fit the screen. */
	public static Bitmap getSizedBitmap(String path, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return FileUtils.getSizedBitmap(path, metrics.widthPixels, metrics.heightPixels);
	}
}
