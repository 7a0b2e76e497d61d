/*
 * Mutable holder of a byte array, a string-to-string-list map and two strings.
 */
package com.amap.api.col.sl3;

import java.util.List;
import java.util.Map;

public final class ll {
	public byte[] a;

	public Map<String, List<String>> b;

	public String c;

	public String d;
}
