package com.zaltatro.framework.component.util;

import java.util.HashMap;

public class Counter {
	/**
	 * Counts are kept as decimal strings. The first increment of a tag stores "1".
	 */
	public static HashMap<String, String> counts = null;

	public static void increment(String tag) {
		if (counts == null) {
			counts = new HashMap<String, String>();
		}
		if (counts.containsKey(tag)) {
			int i = Integer.valueOf(counts.get(tag));
			counts.remove(tag);
			counts.put(tag, String.valueOf(i + 1));
		} else {
			counts.put(tag, "1");
		}
	}

}
