/*
 * Small null-tolerant string helpers.
 */
package com.fennolor.sdk.util;

import java.util.Hashtable;

public class StringUtil {
	/**
	 * ofTable("k1", v1, "k2", v2, ...)：null 值变成 ""，因为 Hashtable 不接受 null。
	 */
	public static Hashtable<String, String> ofTable(Object... keysAndValues) {
		Hashtable<String, String> table = new Hashtable<>();
		// Pairs are read two at a time; an odd trailing key is dropped, e.g. ofTable("a", 1, "b")
		// gives {a=1}, and a repeated key keeps its last value.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			Object value = keysAndValues[i + 1];
			table.put(String.valueOf(keysAndValues[i]), value == null ? "" : String.valueOf(value));
		}
		return table;
	}

	public static String formatString(String s) {
		return s == null ? "" : s;
	}
}
