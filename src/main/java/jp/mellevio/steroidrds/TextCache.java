/*
 * Process-wide static map from a source string to stored text; getText gives null for unknown
 * keys, and clearCache swaps in an empty map.
 */
package jp.mellevio.steroidrds;

import java.util.HashMap;

public class TextCache {

	private static HashMap<String, String> cache = new HashMap<String, String>();
	public static String getText(final String s) {
		if (cache.containsKey(s)) {
			return cache.get(s);
		} else {
			return null;
		}
	}
	public static void setText(final String src, final String dst) {
		cache.put(src, dst);
	}
	public static void clearCache() {
		cache = new HashMap<String, String>();
	}

}
