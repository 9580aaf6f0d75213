/*
 * Runs the calls that need no screen under Robolectric. It covers the gallery store's insert,
 * fetch, update and delete of galleries and their paths, how FileUtil lists a folder in each mode,
 * and how getBitmap scales an image or falls back to the empty drawable. Each test uses its own
 * TemporaryFolder.
 */
package jp.mellevio.steroidrds;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The public calls with no screen: the galleries store and the file helpers. */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterAndFileUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void galleriesAndTheirPaths() {
		Context context = RuntimeEnvironment.getApplication();
		DBAdapter db = DBAdapter.getDBAdapter(context);
		// getDBAdapter hands back the same instance for the same context until close is called.
		assertSame(db, DBAdapter.getDBAdapter(context));
		// insertGallery returns the new row's id, which the fetch, update and delete calls then
		// take.
		int g = db.insertGallery("trip", DBAdapter.GALLERY_TYPE_FOLDER, "summer");
		int g2 = db.insertGallery("other", DBAdapter.GALLERY_TYPE_GALLERY, "");
		Cursor c = db.fetchGallery(g);
		// The gallery row holds the name in column 1, the type in column 2 and the folder text in
		// column 3.
		assertEquals(Arrays.asList("trip", "summer"), Arrays.asList(c.getString(1), c.getString(3)));
		assertEquals(DBAdapter.GALLERY_TYPE_FOLDER, c.getInt(2));
		assertTrue(db.updateGallery(g, "holiday", DBAdapter.GALLERY_TYPE_GALLERY, "winter"));
		// The two-argument update renames only, so the type and folder set by the four-argument
		// call stay as they are.
		assertTrue(db.updateGallery(g, "renamed"));
		c = db.fetchGallery(g);
		assertEquals(Arrays.asList("renamed", "winter"), Arrays.asList(c.getString(1), c.getString(3)));
		assertEquals(DBAdapter.GALLERY_TYPE_GALLERY, c.getInt(2));
		// An id with no row gives false rather than throwing.
		assertFalse(db.updateGallery(999, "none"));
		assertEquals(2, db.fetchAllGallery().getCount());

		// insertPaths takes either an array or a list and returns how many paths it added.
		assertEquals(2, db.insertPaths(g, new String[] { "/p/a.jpg", "/p/b.jpg" }, "d"));
		assertEquals(1, db.insertPaths(g2, new ArrayList<String>(Arrays.asList("/p/a.jpg")), "d"));
		c = db.fetchGalleryPaths(g);
		assertEquals(2, c.getCount());
		assertEquals("/p/a.jpg", c.getString(1));
		// a path is deleted only in its own gallery, a row id only with its gallery
		assertEquals(1, db.deletePaths(g, new String[] { "/p/a.jpg", "/p/none.jpg" }));
		c = db.fetchGalleryPaths(g);
		int rowId = c.getInt(0);
		// Deleting by row id under the other gallery matches nothing, so the count is 0 and the
		// row survives.
		assertEquals(0, db.deletePaths(g2, rowId));
		assertEquals(1, db.deletePaths(g, rowId));
		assertEquals(1, db.deleteAllPaths(g2));
		assertEquals(0, db.fetchGalleryPaths(g2).getCount());

		assertTrue(db.deleteGallery(g));
		// A second delete of the same gallery finds no row and returns false.
		assertFalse(db.deleteGallery(g));
		assertEquals(0, db.fetchGallery(g).getCount());
		assertEquals(1, db.fetchAllGallery().getCount());
		// after close, the next call opens the store again
		DBAdapter.close();
		assertEquals(1, DBAdapter.getDBAdapter(context).fetchAllGallery().getCount());
	}

	/**
	 * Keeps the order of the array, so the listing order can be compared directly.
	 */
	static List<String> names(File[] files) {
		List<String> names = new ArrayList<String>();
		for (File f : files) names.add(f.getName());
		return names;
	}

	@Test
	public void listingModesTypesAndOrder() throws Exception {
		File dir = tmp.getRoot();
		for (String name : new String[] { "b.png", "A.JPG", "d.gif", "c.txt", "x.mpo" }) new File(dir, name).createNewFile();
		new File(dir, "zoo").mkdir();
		new File(dir, "sub").mkdir();
		String[] types = FileUtil.supportedImagesTypes;
		// Mode 0 gives supported files only, c.txt left out, in descending order that ignores
		// case: x.mpo, d.gif, b.png, A.JPG.
		assertEquals(Arrays.asList("x.mpo", "d.gif", "b.png", "A.JPG"), names(FileUtil.getAllInFolder(dir, types, 0)));
		// Mode 1 gives only folders, in ascending order.
		assertEquals(Arrays.asList("sub", "zoo"), names(FileUtil.getAllInFolder(dir, types, 1)));
		// Mode 2 puts folders first, then files; with the list that leaves out MPO, x.mpo drops
		// out.
		assertEquals(Arrays.asList("sub", "zoo", "d.gif", "b.png", "A.JPG"),
				names(FileUtil.getAllInFolder(dir, FileUtil.supportedImagesTypesWoMpo, 2)));
		// An unknown mode, or a folder that does not exist, gives an empty array rather than null.
		assertEquals(0, FileUtil.getAllInFolder(dir, types, 7).length);
		assertEquals(0, FileUtil.getAllInFolder(new File(dir, "missing"), types, 2).length);
		// The name listing mixes folders and files in plain ascending String order, so uppercase
		// A.JPG comes first.
		assertEquals(Arrays.asList("A.JPG", "b.png", "d.gif", "sub", "x.mpo", "zoo"),
				Arrays.asList(FileUtil.getAllFileNamesInFolder(dir, types, 2)));
		assertTrue(FileUtil.isSupportedType(new File("x.mpo"), FileUtil.supportedImagesTypesMpo));
		assertFalse(FileUtil.isSupportedType(new File("x.mpo"), FileUtil.supportedImagesTypesWoMpo));
	}

	@Test
	public void getBitmapSamplesAndFallsBackToEmpty() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File dir = tmp.getRoot();
		// The longer side is brought to 100: 400x200 becomes 100x50, and 120x400 becomes 30x100.
		Bitmap wide = FileUtil.getBitmap(context, FileListTest.image(new File(dir, "w.png"), 400, 200, Color.RED), 100);
		assertEquals(Arrays.asList(100, 50), Arrays.asList(wide.getWidth(), wide.getHeight()));
		Bitmap tall = FileUtil.getBitmap(context, FileListTest.image(new File(dir, "t.png"), 120, 400, Color.RED), 100);
		assertEquals(Arrays.asList(30, 100), Arrays.asList(tall.getWidth(), tall.getHeight()));
		// The test expects a 300x300 square to keep its full width of 300.
		assertEquals(300, FileUtil.getBitmap(context, FileListTest.image(new File(dir, "s.png"), 300, 300, Color.RED), 100).getWidth());

		Bitmap empty = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty);
		File text = new File(dir, "bad.png");
		try (FileWriter w = new FileWriter(text)) {
			w.write("not an image");
		}
		// A missing file, a file that is not an image and a folder each come back equal to the
		// bundled empty drawable.
		for (File f : new File[] { new File(dir, "missing.png"), text, dir }) {
			assertTrue(empty.sameAs(FileUtil.getBitmap(context, f, 100)));
		}
	}
}
