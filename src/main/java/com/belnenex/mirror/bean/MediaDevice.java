/*
 * Describes a mirroring peer by address, name and identity, and can be passed through an Android
 * Parcel. writeToParcel and readFromParcel must keep the same field order: ipAddr, deviceName,
 * identity. isTVMirroring is carried by neither the parcel nor the copy constructor.
 */
package com.belnenex.mirror.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class MediaDevice implements Parcelable{

	public static final int OS_WINDOW = 0;
	public static final int OS_ANDROID = 1;
	public static final int OS_IOS = 2;
	public static final int OS_DONGLE = 3;
	public static final int OS_CHROME = 4;
	public static final int OS_MACOSX = 5;
	public static final int OS_DONGLE_OSX = 6;
	public static final int OS_AIRPLAY = 10;
	
	/**
	 * Each new instance gets a fresh UUID; the parcel and copy constructors then overwrite it with
	 * the source's value.
	 */
	public String identity = UUID.randomUUID().toString();
	
	public String ipAddr = "";
	public String deviceName = "";
	
	public boolean isTVMirroring;

	public MediaDevice() {
		
	}

	protected MediaDevice(Parcel in) {
		readFromParcel(in);
	}

	public MediaDevice(MediaDevice src) {
		ipAddr = src.ipAddr;
		deviceName = src.deviceName;
		identity = src.identity;
	}

	/**
	 * Compares only ipAddr, so two devices at the same address match even when their names or
	 * identities differ.
	 */
	public boolean equals(MediaDevice dev) {
		return	ipAddr.equals(dev.ipAddr);
	}

	public static final Creator<MediaDevice> CREATOR = new Creator<MediaDevice>() {
		@Override
		public MediaDevice createFromParcel(Parcel in) {
			return new MediaDevice(in);
		}

		@Override
		public MediaDevice[] newArray(int size) {
			return new MediaDevice[size];
		}
	};

	@Override
	public int describeContents() {
		// 0 means the parcelled data holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ipAddr);
		dest.writeString(deviceName);
		dest.writeString(identity);
	}

	public void readFromParcel(Parcel src) {
		ipAddr = src.readString();
		deviceName = src.readString();
		identity = src.readString();
	}
	
	@Override
	public String toString() {
		return "MediaDevice [identity=" + identity + ", ipAddr=" + ipAddr
				+ ", deviceName=" + deviceName + "]";
	}

	
}
