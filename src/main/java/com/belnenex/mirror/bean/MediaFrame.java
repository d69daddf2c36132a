/*
 * Holds one media payload in its own array, together with a type, a timestamp and a key-frame
 * flag; both constructors copy their input, so callers may reuse their buffers.
 */
package com.belnenex.mirror.bean;

public class MediaFrame {
	public static final int TYPE_SPS = 0;
	public static final int TYPE_H264 = 1;
	public static final int TYPE_AAC = 2;
	
	private byte[] data;
	private int data_len;
	
	private int type;
	private boolean isKeyFrame;
	
	private long pts;
	
	public MediaFrame(byte[] src, int len, int type, long pts, boolean key) {
		this.isKeyFrame = key;
		this.type = type;
		this.pts = pts;
		
		data = new byte[len];
		data_len = len;

		System.arraycopy(src, 0, data, 0, data_len);
	}
	
	/**
	 * Packs 16-bit samples little-endian, two bytes each: sample 0x1234 becomes 0x34 then 0x12,
	 * and size 480 gives 960 bytes.
	 */
	public MediaFrame(short[] src, int size, int type, long pts, boolean key) {
		this.isKeyFrame = key;
		this.type = type;
		this.pts = pts;
		
		data = new byte[size*2];
		data_len = size*2;
		
		for(int i=0; i<size; i++) {
			data[i*2+0] = (byte)(src[i] >> 0);
			data[i*2+1] = (byte)(src[i] >> 8);
		}
		
	}
	
	public byte[] getData() {
		return data;
	}

	/**
	 * data_len stays unchanged, so getDataLen() still reports the constructor's length.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	public int getDataLen() {
		return data_len;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getPts() {
		return pts;
	}

	public void setPts(long pts) {
		this.pts = pts;
	}

	public boolean isKeyFrame() {
		return isKeyFrame;
	}
}
