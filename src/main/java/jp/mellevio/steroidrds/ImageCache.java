package jp.mellevio.steroidrds;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Process-wide bitmap map; an absent key returns null from getImage.
 */
public class ImageCache {

	private static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	public static Bitmap getImage(final String s) {
		return cache.get(s);
	}
	public static void setImage(final String src, final Bitmap dst) {
		cache.put(src, dst);
	}

}
