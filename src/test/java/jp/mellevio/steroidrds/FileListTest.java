package jp.mellevio.steroidrds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Importing a background through FileList, started from steroidrds's drawing-mode menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FileListTest {

	/** Stands in for the device's MediaStore: one image, id 7, with a micro thumbnail. */
	public static class FakeMediaStore extends ContentProvider {
		/**
		 * Set by each test before the provider is queried; query reads them on every call.
		 */
		static String image, thumb;
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Queries on the thumbnails table get a row only when both arguments match image id 7
			// and the micro kind, 3; any other pair gets an empty cursor.
			if (uri.getPath().contains("thumbnails")) {
				MatrixCursor c = new MatrixCursor(new String[] { "_data" });
				if (args[0].equals("7") && args[1].equals("3")) c.addRow(new Object[] { thumb });
				return c;
			}
			// Any other query returns the single image row, id 7, so b.jpg is the image with a
			// thumbnail.
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data", "_size", "_display_name" });
			c.addRow(new Object[] { 7, image, 0, new File(image).getName() });
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Writes a solid-colour bitmap as a JPEG when the name ends in .jpg and as a PNG otherwise,
	 * and returns the same File for chaining.
	 */
	static File image(File f, int w, int h, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(f.getName().endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/**
	 * Reads column 2, the name, from each cursor row of the adapter.
	 */
	static List<String> names(FileList f) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < f.getListAdapter().getCount(); i++) {
			names.add(((Cursor) f.getListAdapter().getItem(i)).getString(2));
		}
		return names;
	}

	/**
	 * Menu item FIRST+4 is expected to start FileList for a result in mode 2, folders and files.
	 * The activity is built from that same intent, and the looper is idled so queued work finishes
	 * before the checks.
	 */
	static FileList open(steroidrds a) {
		shadowOf(a).clickMenuItem(Menu.FIRST + 4);
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(2, started.intent.getIntExtra("filelist.type", 0));
		FileList f = Robolectric.buildActivity(FileList.class, started.intent).setup().get();
		SteroidrdsTest.idle();
		return f;
	}

	static Intent ok(FileList f) {
		f.findViewById(R.id.filelist_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		return shadowOf(f).getResultIntent();
	}

	@Test
	public void browsePickAndDrawWithTheBackground() throws Exception {
		SteroidrdsTest.grantStorage();
		steroidrds a = SteroidrdsTest.start();
		SteroidrdsTest.click(a, R.id.draw_button);
		File dir = new File(steroidrds.strgdir);
		FakeMediaStore.image = image(new File(dir, "b.jpg"), 120, 80, Color.BLUE).getPath();
		FakeMediaStore.thumb = image(new File(a.getCacheDir(), "t.png"), 96, 96, Color.GREEN).getPath();
		image(new File(dir, "a.png"), 100, 50, Color.RED);
		new File(dir, "note.txt").createNewFile();
		new File(dir, "sub").mkdir();
		image(new File(dir, "sub/d.png"), 10, 10, Color.RED);
		Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
		// Runs AsyncTask work inline, so the thumbnails are in place when the rows are inspected.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		FileList f = open(a);
		assertEquals(dir.getPath(), FileList.currPath);
		// ".." comes first, then the folders, then the images in descending order; note.txt is not
		// listed.
		assertEquals(Arrays.asList("..", "3DSteroidRDS", "sub", "b.jpg", "a.png"), names(f));
		ListView list = f.getListView();
		// b.jpg's icon is the MediaStore thumbnail, a.png's is decoded from the file
		Bitmap thumb = ((BitmapDrawable) ((android.widget.ImageView) list.getChildAt(3).findViewById(R.id.file_icon_id)).getDrawable()).getBitmap();
		// The 96x96 green thumbnail is shown 48 pixels wide, and its centre is at 24.
		assertEquals(48, thumb.getWidth());
		assertEquals(Color.GREEN, thumb.getPixel(24, 24));
		Bitmap icon = ((BitmapDrawable) ((android.widget.ImageView) list.getChildAt(4).findViewById(R.id.file_icon_id)).getDrawable()).getBitmap();
		// The 100x50 red file becomes a 24-pixel-high icon, probed at its centre.
		assertEquals(24, icon.getHeight());
		assertEquals(Color.RED, icon.getPixel(24, 12));
		// (f.length() + 1023) / 1024 rounds a small PNG up to 1 KB, and the size in pixels follows
		// in brackets.
		assertEquals("1 KB (100x50)", ((TextView) list.getChildAt(4).findViewById(R.id.file_attr_id)).getText().toString());

		// Row 2 is sub; clicking a folder row lists it, and only ".." and d.png are left.
		shadowOf(list).performItemClick(2);
		SteroidrdsTest.idle();
		assertEquals(Arrays.asList("..", "d.png"), names(f));
		// Row 0 is "..", which goes back to the parent.
		shadowOf(f.getListView()).performItemClick(0);
		SteroidrdsTest.idle();
		assertEquals(dir.getPath(), FileList.currPath);
		list = f.getListView();
		CheckBox folderBox = list.getChildAt(2).findViewById(R.id.selected_chbox_id);
		// onItemChosen returns false for a folder, so its box does not stay checked.
		folderBox.performClick();
		assertFalse(folderBox.isChecked());
		// Row 3 is b.jpg, so the result carries only that name with the folder.
		CheckBox fileBox = list.getChildAt(3).findViewById(R.id.selected_chbox_id);
		fileBox.performClick();
		assertTrue(fileBox.isChecked());
		Intent result = ok(f);
		assertEquals(dir.getPath(), result.getStringExtra("file.path"));
		assertArrayEquals(new String[] { "b.jpg" }, result.getStringArrayExtra("file.name.array"));

		// Handing the result back makes steroidrds load b.jpg; the centre of the screen comes out
		// mostly blue.
		shadowOf(a).receiveResult(f.getIntent(), Activity.RESULT_OK, result);
		int p = SteroidrdsTest.screen(a).getPixel(400, 240);
		assertTrue(Color.blue(p) > 200 && Color.red(p) < 40 && Color.green(p) < 40);
	}

	@Test
	public void okWithNothingPickedShowsNoImageSelected() {
		SteroidrdsTest.grantStorage();
		steroidrds a = SteroidrdsTest.start();
		SteroidrdsTest.click(a, R.id.draw_button);
		Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
		FakeMediaStore.image = "/none/x.jpg";
		FileList f = open(a);
		Intent result = ok(f);
		// With nothing picked, the result intent has no extras, and steroidrds answers with the
		// no-image toast.
		assertNull(result.getStringExtra("file.path"));
		shadowOf(a).receiveResult(f.getIntent(), Activity.RESULT_OK, result);
		assertEquals(a.getString(R.string.noimageselect), ShadowToast.getTextOfLatestToast());
	}
}
