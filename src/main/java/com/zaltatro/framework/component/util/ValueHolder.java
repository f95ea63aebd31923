package com.zaltatro.framework.component.util;

public class ValueHolder {

	/**
	 * Public and static, so any caller may overwrite it. Starts empty.
	 */
	public static String value = "";

	public static String getValue() {
		return value;
	}

}
