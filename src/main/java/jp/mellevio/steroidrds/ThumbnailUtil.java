package jp.mellevio.steroidrds;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Reads the system's thumbnails of images from the MediaStore thumbnails table.
 */
public class ThumbnailUtil {

	/**
	 * Decodes the thumbnail of the given kind that the table at thumbnailsUri holds for imageId,
	 * or returns null where there is none.
	 */
	public static Bitmap getThumbnailBitmap(ContentResolver cr, int imageId, int kind,
			BitmapFactory.Options options, Uri thumbnailsUri) {
		Cursor c = cr.query(thumbnailsUri, new String[] { MediaStore.Images.Thumbnails.DATA },
				MediaStore.Images.Thumbnails.IMAGE_ID + " = ? AND " + MediaStore.Images.Thumbnails.KIND + " = ?",
				new String[] { String.valueOf(imageId), String.valueOf(kind) }, null);
		if (c == null) {
			return null;
		}
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			return BitmapFactory.decodeFile(c.getString(0), options);
		} finally {
			c.close();
		}
	}
}
