/*
 * Finds, filters, sorts and decodes image files. isSupportedType matches a file name, ignoring
 * case, against a list of extensions; the two folder listers apply it through a mode-driven filter
 * and then sort the result, plain names by locale collation and File objects by the shared
 * FileComparator. getBitmap decodes a file downsampled toward a target size and falls back to the
 * bundled empty drawable when the file or decode is unusable.
 */
package jp.mellevio.steroidrds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

public class FileUtil {
	/**
	 * Shared by sortFile(File[]); it holds only a Collator and keeps no per-call state.
	 */
	private static FileComparator comparator = new FileComparator();

    public static String[] supportedImagesTypes = {
    	".jpg", ".jpeg",  ".jps", ".mpo", ".bmp", ".png", ".gif"
    };

    /**
     * The same extension list split by whether MPO is included, so callers can pass either subset
     * to isSupportedType.
     */
    public static String[] supportedImagesTypesWoMpo = {
    	".jpg", ".jpeg",  ".jps",  ".bmp", ".png", ".gif"
    };

    public static String[] supportedImagesTypesMpo = {
    	".mpo"
    };

	public static boolean isSupportedType(final File f, final String[] types) {
		// Lower-casing makes the match ignore case, so "A.JPG" matches ".jpg"; any name ending in
		// a listed suffix counts, directories included.
		final String name = f.getName().toLowerCase();
        for (final String element : types) {
            if (name.endsWith(element)) {
                return true;
            }
        }
        return false;
	}

	public static Bitmap getBitmap(final Context context, final File f,final int size) {

        // Missing files and directories get the placeholder drawable instead of null.
        if (!f.exists() || f.isDirectory()) {
        	return BitmapFactory.decodeResource(context.getResources(), R.drawable.empty);
        }
        Bitmap bitmap=null;
        InputStream is = null;

        try {
			BitmapFactory.Options options;
		    //獲取圖片大小
		    is = new FileInputStream(f);
		    options = new BitmapFactory.Options();
		    // The first pass reads only the dimensions and consumes the stream, which is why it is
		    // closed and reopened for the real decode.
		    options.inJustDecodeBounds = true;//獲取圖片大小
		    options.inSampleSize=1;
		    bitmap=BitmapFactory.decodeStream(is, null, options);
		    // The sample size is the longer side divided by size, e.g. 4000x3000 with size 500
		    // gives 4000/500 = 8; a square image matches neither branch and keeps 1.
		    if (options.outWidth > options.outHeight && options.outWidth>size) {
		        options.inSampleSize=options.outWidth/size;
		    } else if (options.outWidth < options.outHeight && options.outHeight>size) {
		        options.inSampleSize=options.outHeight/size;
		    }
		    if (options.inSampleSize < 1) {
		        options.inSampleSize =1;
		    }
		    options.inJustDecodeBounds = false;
		    is.close();
		    //按照可能的大小加載圖片
		    is = new FileInputStream(f);
		    bitmap=BitmapFactory.decodeStream(is, null, options);
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
    		// Closes whichever stream is still open: the second one on the normal path, or the
    		// first if the bounds pass threw.
    		try {
	    		if (is!=null) {
	    			is.close();
	    		}
    		} catch (final IOException e) {
    			e.printStackTrace();
    		}
        }
        // A failed decode leaves bitmap null (the bounds-only pass also returns null), and that
        // maps to the placeholder.
        if (bitmap==null) {
        	return BitmapFactory.decodeResource(context.getResources(), R.drawable.empty);
        } else {
        	return bitmap;
        }
	}

	/**
	 * 获得文件夹下的所有文件名
	 * @param mode 0 supported files only, 1 directories only, 2 directories and supported files
	 */
	public static String[] getAllFileNamesInFolder(final File f, final String[] types, final int mode) {
		// A missing folder yields an empty array, as does a path for which list returns null
		// below.
		if (!f.exists()) {
			return new String[0];
		}
		final String[] children = f.list(new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String name) {
				final File f = new File(dir, name);
				// Any mode other than 0, 1 or 2 falls through to false, so the result is empty.
				switch (mode) {
				case 0:
					if (f.isFile() && isSupportedType(f, types)) {
						return true;
					}
					break;
				case 1:
					if(f.isDirectory()) {
						return true;
					}
					break;
				case 2:
					// Mode 2 has no isFile check; directories are already accepted by the first
					// test.
					if (f.isDirectory() || isSupportedType(f, types)) {
						return true;
					}
					break;
				}
				return false;
			}
		});
		if (children==null) {
			return new String[0];
		} else {
			// Plain names carry no file type, so they are collated alphabetically without the
			// directories-first grouping used for File arrays.
			FileUtil.sortFile(children);
			return children;
		}
	}

	/**
	 * 获得文件夹下的所有文件
	 * @param mode 0 supported files only, 1 directories only, 2 directories and supported files
	 */
	public static File[] getAllInFolder(final File f, final String[] types, final int mode) {
		if (!f.exists()) {
			return new File[0];
		}
		// Same filter as getAllFileNamesInFolder, but the File objects it returns are sorted with
		// directories first by FileComparator.
		final File[] children = f.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String name) {
				final File f = new File(dir, name);
				switch (mode) {
				case 0:
					if (f.isFile() && isSupportedType(f, types)) {
						return true;
					}
					break;
				case 1:
					if(f.isDirectory()) {
						return true;
					}
					break;
				case 2:
					if (f.isDirectory() || isSupportedType(f, types)) {
						return true;
					}
					break;
				}
				return false;
			}
		});
		if (children==null) {
			return new File[0];
		} else {
			FileUtil.sortFile(children);
			return children;
		}
	}

	public static void sortFile(final File[] list) {
		Arrays.sort(list, comparator);
	}

	public static void sortFile(final String[] files) {
		Arrays.sort(files, Collator.getInstance());
	}

	/**
	 * Directories come before files. Directories ascend by collated name, while files and entries
	 * that are neither descend, because their comparison is negated.
	 */
	private static class FileComparator implements Comparator<File> {
		private Collator collator = Collator.getInstance();
		@Override
		public int compare(final File lhs, final File rhs) {
			// Identity check only; distinct File objects with equal paths still go through the
			// name comparison.
			if (lhs==rhs) {
				return 0;
			} else if (lhs.isDirectory() && rhs.isFile()) {
				return -1;
			} else if (lhs.isFile() && rhs.isDirectory()) {
				return 1;
			} else if (lhs.isDirectory() && rhs.isDirectory()) {
				return collator.compare(lhs.getName(), rhs.getName());
			} else {
				return -collator.compare(lhs.getName(), rhs.getName());
			}
		}
	};
}
