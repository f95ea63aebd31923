/*
 * Parcelable holder for one captured frame's bytes and timestamp, plus an extra string.
 * writeToParcel and readFromParcel must keep the same field order: timestamp, length, bytes, then
 * extra.
 */
package com.kk.zhubojie.publish;

import android.os.Parcel;
import android.os.Parcelable;

public class SavedFrames implements Parcelable {

	 byte[] data = null;
	 long timestamp = 0;
	 String extra = null;
	 int dataLength = 0;
	/**
	 * Builds an empty instance and fills it through readFromParcel.
	 */
	public static final Parcelable.Creator<SavedFrames> CREATOR = new Parcelable.Creator<SavedFrames>() {
		@Override
		public SavedFrames createFromParcel(Parcel in) {
			return SavedFrames.parseFrames(in);
		}

		@Override
		public SavedFrames[] newArray(int size) {
			return new SavedFrames[size];
		}
	};

	/**
	 * Starts with an empty array rather than null, with a matching length of 0.
	 */
	public SavedFrames() {
		dataLength = 0;
		data = new byte[0];
		timestamp = 0;
		extra = null;
	}

	public SavedFrames(byte[] data, long timestamp) {
		this.data = data;
		this.timestamp = timestamp;
		// A null array is kept as null with a length of 0.
		this.dataLength = data != null ? data.length : 0;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(timestamp);
		dest.writeInt(dataLength);
		dest.writeByteArray(data);
		dest.writeString(extra);
	}

	private static SavedFrames parseFrames(Parcel in) {
		SavedFrames frames = new SavedFrames();
		frames.readFromParcel(in);
		return frames;
	}

	private void readFromParcel(Parcel in) {
		this.timestamp = in.readLong();
		// The length is read back as written, not recomputed from the array.
		this.dataLength = in.readInt();
		// The array is created from the stored length, which also records a null array.
		this.data = in.createByteArray();
		this.extra = in.readString();
	}
}
