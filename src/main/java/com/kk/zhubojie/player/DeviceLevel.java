package com.kk.zhubojie.player;

/**
 * The device's performance level, read by DeviceCapability: the number of processor cores the
 * system reports.
 */
public class DeviceLevel {

	public static int getLevel() {
		return Runtime.getRuntime().availableProcessors();
	}
}
