/*
 * Converts between 16-bit little-endian PCM samples and bytes, and reads a whole file into bytes.
 */
package com.kk.component.audiorecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 16-bit little-endian PCM between bytes and samples.
 */
public class PcmUtils {

	public static byte[] shortsToBytes(short[] samples) {
		byte[] bytes = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			// Low byte first: the cast keeps the low 8 bits, the shift gives the high byte; 0x1234
			// becomes 0x34, 0x12.
			bytes[2 * i] = (byte) samples[i];
			bytes[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		return bytes;
	}

	public static short[] bytesToShorts(byte[] bytes) {
		short[] samples = new short[bytes.length / 2];
		for (int i = 0; i < samples.length; i++) {
			// The low byte is masked to stay unsigned while the high byte keeps the sign; an odd
			// trailing byte is dropped.
			samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
		}
		return samples;
	}

	public static byte[] readFileToBytes(String path) throws IOException {
		File file = new File(path);
		byte[] bytes = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				// A stream that ends early leaves the rest of the array zero.
				if (n < 0) {
					break;
				}
				read += n;
			}
		} finally {
			in.close();
		}
		return bytes;
	}
}
