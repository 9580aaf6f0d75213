/*
 * Builds a small icon for an image file off the UI thread, caches it with its pixel size text, and
 * shows both in a list row if that row still shows the same file. The constructor captures the
 * image view's path tag and the text view's original attribute tag; doInBackground and
 * onPostExecute compare these with the views' current state, since rows are recycled. Icon
 * creation runs under one static lock: the system micro thumbnail when the media id is above -1,
 * otherwise a subsampled decode, then scaling to fit 48 pixels. Other static helpers read and
 * write files under a fixed cache folder and update imglist.txt flags.
 */
package jp.mellevio.steroidrds;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

public class DownloadTask extends AsyncTask<ImageView, Void, Bitmap> {

	private String tag;
	private int nThumID;
	private String tagparam;
	private String tagparam2;
	private TextView textView;
	private static android.widget.ImageView curimageview;
	private android.widget.ImageView imagev;
	/**
	 * Static and overwritten by each new task; makeFileIcon reads it when fetching system
	 * thumbnails.
	 */
	private static ContentResolver cont_reslv; 
	/**
	 * Target length of the icon's longer side.
	 */
	private static int ICONSIZE      = 48;
	private static final Object mLockForMake = new Object();
	public DownloadTask(ImageView imagev,TextView textView,int nThumID,ContentResolver cont_reslv) {

		this.imagev = imagev;
		// Both views must already carry tags; getView sets them just before creating the task.
		tag = imagev.getTag().toString();
		this.textView = textView;
		this.tagparam = textView.getTag().toString();
		// tagparam gets the size appended later, while tagparam2 keeps the original text for
		// comparisons.
		this.tagparam2 = textView.getTag().toString();
		this.nThumID = nThumID;
		DownloadTask.cont_reslv = cont_reslv;
	}

	@Override
	protected Bitmap doInBackground(ImageView... params) {
		Bitmap bmp = null; 
		int[] tagparamimgsize = null;
		// Skips work when the row now shows another path, images are switched off, or the text no
		// longer equals the original attribute, for example because a cached description is shown.
		if(!tag.equals(params[0].getTag())||!CheckboxCursorAdapter.bShowImage
				||!tagparam2.equalsIgnoreCase(textView.getText().toString()))
			return null;	   
		final File file = new File(params[0].getTag().toString());
		bmp = makeFileIcon(file,nThumID);
		// The size is read separately from the icon, giving text such as "12KB (640x480)".
		tagparamimgsize = getimagesizefromfile(file);
		tagparam = tagparam +
				" (" + tagparamimgsize[0] + "x" + tagparamimgsize[1] + ")";
		// Only successful icons are cached, so a failed file is tried again the next time its row
		// is drawn.
		if(bmp==null) {
			return null;
		}
		ImageCache.setImage(file.getPath(), bmp);
		TextCache.setText(file.getPath(), tagparam);
		return bmp;

	}


	@Override
	protected void onPostExecute(Bitmap bmp) {
		if(bmp==null)
			return;
		// Checked again on the UI thread, because the row may have been reused while decoding ran.
		if(tag.equals(imagev.getTag().toString())
				&&CheckboxCursorAdapter.bShowImage
				&&tagparam2.equalsIgnoreCase(textView.getText().toString())){
			imagev.setImageBitmap(bmp);
			textView.setText(tagparam);
		}
	}

	/**
	 * With inJustDecodeBounds only the header is read and no pixels are allocated.
	 */
	public int[] getimagesizefromfile(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inJustDecodeBoundsをtrueに設定 
		int[] imgsize = new int[2];
		options.inJustDecodeBounds = true; 
		// サイズ取得のため読み込み 
		BitmapFactory.decodeFile(file.getPath(), options);
		imgsize[0] = options.outWidth;
		imgsize[1] = options.outHeight;
		return imgsize;
	}

	/**
	 * Scale is min(48/h, 48/w): 96x64 gives min(0.75, 0.5) = 0.5, so 48x32; a 24x24 image gets 2.0
	 * and grows to 48x48. The result is copied to ARGB_4444, and the intermediate is recycled.
	 */
	private static Bitmap resizeBitmapForIcon(Bitmap source, boolean recycle) {
		int srcW = source.getWidth();
		int srcH = source.getHeight();
		float scale = Math.min((float)ICONSIZE / srcH, (float)ICONSIZE / srcW);
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		if (matrix.isIdentity()) {
			return source;
		}
		Bitmap bitmap  = Bitmap.createBitmap(source, 0, 0, srcW, srcH, matrix, true);
		Bitmap bitmap1 = bitmap.copy(Bitmap.Config.ARGB_4444, false);
		bitmap.recycle();
		
		if (recycle) {
			source.recycle();
		}
		return bitmap1;
	}

	/**
	 * Sample size is the larger of width/100 and height/100 in integer division, at least 1:
	 * 1600x1200 gives 16 and 12, so 16, roughly 100x75 pixels.
	 */
	private static Bitmap getIconForImageThumnail(File file) {
		int sampsize = 1;
		int bmpW, bmpH;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inJustDecodeBoundsをtrueに設定 
		options.inJustDecodeBounds = true; 
		// サイズ取得のため読み込み
		BitmapFactory.decodeFile(file.getPath(), options);
		bmpW = options.outWidth;
		bmpH = options.outHeight;
		int qWidthfact = bmpW/100;
		int qHeightfact = bmpH/100;
		int qfact = Math.max(qWidthfact,qHeightfact);
		sampsize = Math.max(qfact,1);
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampsize;
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		return bitmap;
	}

	/**
	 * The lock lets only one icon be built at a time across all tasks; running out of memory or
	 * any exception yields null instead of failing the task.
	 */
	static Bitmap makeFileIcon(File file, int nThumID) {
		Bitmap bitmap = null;
		try{
			synchronized (mLockForMake) {
				Thread.sleep(0);
				//First, check if the system already has Thumbnails or not
				if (nThumID > -1)
					bitmap = loadOSthumb(file.getPath(), cont_reslv, nThumID);
				if (bitmap == null) {
					//Second, finally, Create icon for Image 
					bitmap = getIconForImageThumnail(file);
				}
				if (bitmap != null) {
					// Passing true recycles the thumbnail or decoded bitmap once the scaled copy
					// exists.
					bitmap = resizeBitmapForIcon(bitmap, true);
				}else{
					return null;
				}
			}
		}catch (OutOfMemoryError ex) {
			return null;
		} catch (Exception e) {
			return null;
		}
		return bitmap;
	}

	/**
	 * Uses the same "sdcard" substring rule as the adapter to pick the external or internal
	 * thumbnail store, asking for the micro size.
	 */
	private static Bitmap loadOSthumb(final String path2, ContentResolver cont_reslv2, int nThumID2) {
		int DISK = path2.indexOf("sdcard");
		Uri media_uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
		if (DISK == -1)
			media_uri = MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI;
		return ThumbnailUtil.getThumbnailBitmap(cont_reslv2, nThumID2, MediaStore.Images.Thumbnails.MICRO_KIND
				, null, media_uri);
	}

	/**
	 * Decodes a file under the fixed cache folder at ARGB_4444, full size.
	 */
	private static Bitmap loadthumbnailImage(String file_name) {
		String path2 = "/sdcard/.spm_cache/";
		File file = new File(path2 + file_name);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false; 

		options.inPreferredConfig = Bitmap.Config.ARGB_4444;

		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	private static byte[] bmp2data(Bitmap bitmap, Bitmap.CompressFormat cf, int num) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(cf, num, baos);
		return baos.toByteArray();
	}


	/**
	 * On a write failure the stream is closed if it was opened, and the original exception is
	 * rethrown.
	 */
	private static void writeDataFile(String file_name, byte[] data) throws Exception {
		String path2 = "/sdcard/.spm_cache/";
		File file = new File(path2 + file_name);
		OutputStream out = null;
		try	{
			out = new FileOutputStream(file);
			out.write(data, 0, data.length);
			out.close();
		} catch (Exception e){
			try {
				if(out!=null)
					out.close();
			}catch (Exception closeEx){
			}
			throw e;
		}
	}
	/**
	 * Rewrites imglist.txt for currPath with the flag set to "1" on every line whose name equals
	 * path2, ignoring case, keeping other flags. Nothing happens when the file is missing or
	 * empty.
	 */
	private static void Checkfilelist(String path2) throws IOException {
		int index=0;
		String folderlist[] = null;
		String fromlist0[] = null;
		String fromlist2[] = null;
		BufferedReader fin = null;
		String linestr = null; 
		String cachefolder0 = "/sdcard/.spm_cache/"+FileList.currPath;
		File folderPath = new File(cachefolder0,"imglist.txt");
		if(folderPath.exists()) {
			//読込
			fin = new BufferedReader(new FileReader(folderPath));
			linestr = fin.readLine();

			while (linestr != null) {
				index++;
				linestr = fin.readLine();
			}
			fin.close();
			if(index>0) {
				fromlist0 = new String[index];
				folderlist = new String[index];
				fromlist2 = new String[index];
				fin = new BufferedReader(new FileReader(folderPath));
				linestr = fin.readLine();
				index=0;
				while (linestr != null) {
					String strtok[] = linestr.split(",");
					if(strtok.length!=3){
						linestr = fin.readLine();
						continue;
					}
					if("0".equalsIgnoreCase(strtok[0])) {
						fromlist0[index] = new String("0");
					}else{
						fromlist0[index] = new String("1");
					}
					folderlist[index] = new String(strtok[1]);
					fromlist2[index] = new String(strtok[2]);
					if(path2.equalsIgnoreCase(folderlist[index]))
						fromlist0[index] = new String("1");

					linestr = fin.readLine();
					index++;
				}
				fin.close();
				OutputStream out = null;
				try	{
					out = new FileOutputStream(folderPath);
				} catch (FileNotFoundException e){
					// If the list cannot be opened for writing, the method returns without writing
					// anything.
					return;
				}
				for(int i=0;i<index;i++){
					if("1".equalsIgnoreCase(fromlist0[i])){
						linestr= "1,"+folderlist[i]+","+fromlist2[i] +"\n";
						out.write(linestr.getBytes());
					}else{
						linestr= "0,"+folderlist[i]+","+fromlist2[i] +"\n";
						out.write(linestr.getBytes());
					}
				}
				out.close();
			}
		}
	}
}
