/*
 * Drives the steroidrds main activity under Robolectric on an 800x480 landscape screen, and reads
 * results from the rendered window. Tests share the static helpers: start builds a resumed
 * activity, grantStorage grants the media permissions, screen renders the window, repeats checks a
 * row's stereo period, and touch and click send input, with idle running posted main-looper work.
 * The tests cover the defaults and folders made at start, remaking and restoring settings, corner
 * taps and the popup, drawing strokes into depth, saving through MediaStore with and without
 * permission, and the help and version menu items. SteroidrdsTest also provides helpers that other
 * tests use.
 */
package jp.mellevio.steroidrds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs, through steroidrds as the host starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SteroidrdsTest {

	static steroidrds start() {
		// setup takes the activity through create, start and resume, so its views and preferences
		// are ready.
		return Robolectric.buildActivity(steroidrds.class).setup().get();
	}

	static void grantStorage() {
		// Tests that skip this see start ask for permissions, and see a save refused.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** The window as the screen shows it; the first draw sizes the stereogram view. */
	static Bitmap screen(Activity a) {
		View window = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(b));
		window.draw(new Canvas(b));
		return b;
	}

	/** Whether row y repeats at sep for x in [from, to). */
	static boolean repeats(Bitmap b, int y, int from, int to, int sep) {
		for (int x = from; x < to; x++) {
			if (b.getPixel(x, y) != b.getPixel(x - sep, y)) return false;
		}
		return true;
	}

	static void touch(Activity a, int action, float x, float y) {
		// The event's times are 0 and its meta state is none; only the action and position matter
		// to the handlers.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void idle() {
		// Runs every task posted to the main looper, such as work started by a click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idles afterwards, so whatever the click posted has run before the caller checks.
		idle();
	}

	@Test
	public void startMakesFoldersShowsSettingsAndStereogram() {
		steroidrds a = start();
		assertTrue(new File(steroidrds.strgdir, "3DSteroidRDS/drawing").isDirectory());
		assertTrue(new File(steroidrds.strgdir, "3DSteroidRDS/rds_image").isDirectory());
		assertEquals(1, ((Spinner) a.findViewById(R.id.object_select)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) a.findViewById(R.id.filter_select)).getSelectedItemPosition());
		// The shown base is the seek bar's progress plus 50: 150 shows as "200".
		assertEquals("200", ((TextView) a.findViewById(R.id.stbase_value)).getText().toString());
		assertEquals(150, ((SeekBar) a.findViewById(R.id.stbase_seekbar)).getProgress());
		assertEquals(R.id.parallel, ((RadioGroup) a.findViewById(R.id.paramenu)).getCheckedRadioButtonId());
		assertTrue(((CheckBox) a.findViewById(R.id.eyemark_check)).isChecked());
		Bitmap s = screen(a);
		// the far plane along the bottom repeats at the stereo base; eye marks are white at the top
		assertTrue(repeats(s, 470, 200, 800, 200));
		assertFalse(repeats(s, 470, 200, 800, 199));
		// The probe is 5 pixels right of 400 - 100, that is, half the 200 base left of the centre,
		// 20 pixels down.
		assertEquals(Color.WHITE, s.getPixel(400 - 100 + 5, 20));
	}

	@Test
	public void okRemakesTheStereogramAndTheNextStartRestoresTheSettings() {
		steroidrds a = start();
		((Spinner) a.findViewById(R.id.object_select)).setSelection(5);
		((Spinner) a.findViewById(R.id.filter_select)).setSelection(0);
		((SeekBar) a.findViewById(R.id.stbase_seekbar)).setProgress(70);
		((SeekBar) a.findViewById(R.id.depth_seekbar)).setProgress(9);
		((RadioGroup) a.findViewById(R.id.paramenu)).check(R.id.cross);
		a.findViewById(R.id.eyemark_check).performClick();
		idle();
		// OK applies the selections; with progress 70 the base is 120, so the bottom row repeats
		// at 120.
		click(a, R.id.ok_button);
		Bitmap s = screen(a);
		assertTrue(repeats(s, 470, 120, 800, 120));
		// With the eye marks off, a top pixel is a pattern pixel, and under filter 0 it is black
		// or white.
		int p = s.getPixel(10, 5);
		assertTrue(p == Color.BLACK || p == Color.WHITE);
		// Row 20, where the marks would be, now repeats at the base as well.
		assertTrue(repeats(s, 20, 120, 800, 120));

		// A fresh start reads back the saved selections, base, depth and mode; cross shows as
		// nPara 1.
		steroidrds b = start();
		assertEquals(5, ((Spinner) b.findViewById(R.id.object_select)).getSelectedItemPosition());
		assertEquals(0, ((Spinner) b.findViewById(R.id.filter_select)).getSelectedItemPosition());
		assertEquals("120", ((TextView) b.findViewById(R.id.stbase_value)).getText().toString());
		assertEquals("9", ((TextView) b.findViewById(R.id.depth_value)).getText().toString());
		assertEquals(R.id.cross, ((RadioGroup) b.findViewById(R.id.paramenu)).getCheckedRadioButtonId());
		assertFalse(((CheckBox) b.findViewById(R.id.eyemark_check)).isChecked());
		assertEquals(9, b.nDepth);
		assertEquals(1, b.nPara);
	}

	@Test
	public void cornerTapsAndThePopup() {
		steroidrds a = start();
		screen(a);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// The top-left tap shows the object's depth picture as a thumbnail.
		touch(a, MotionEvent.ACTION_DOWN, 50, 50);
		assertTrue(a.bshowobj);
		// the thumbnail of the object's depth picture, the first object's grey circle at its centre
		assertEquals(Color.rgb(140, 140, 140), screen(a).getPixel(60, 36));
		int obj = a.nObjcur, fil = a.nFilcur;
		// Top right steps both the object and the filter, and saves nObjcur at once; the default
		// of -5 would show if the key were missing.
		touch(a, MotionEvent.ACTION_DOWN, 750, 50);
		assertTrue(a.nObjcur != obj && a.nFilcur != fil);
		assertEquals(a.nObjcur, prefs.getInt("nObjcur", -5));
		obj = a.nObjcur;
		fil = a.nFilcur;
		// Bottom left steps only the object.
		touch(a, MotionEvent.ACTION_DOWN, 50, 450);
		assertTrue(a.nObjcur != obj && a.nFilcur == fil);
		obj = a.nObjcur;
		// Bottom right steps only the filter, and saves nFilcur.
		touch(a, MotionEvent.ACTION_DOWN, 750, 450);
		assertTrue(a.nObjcur == obj && a.nFilcur != fil);
		assertEquals(a.nFilcur, prefs.getInt("nFilcur", -5));
		// The left middle edge opens the options menu.
		touch(a, MotionEvent.ACTION_DOWN, 50, 240);
		assertNotNull(shadowOf(a).getOptionsMenu());

		View popup = a.findViewById(R.id.popup_window);
		// A tap at the centre shows the settings popup, and a tap at top centre hides it.
		touch(a, MotionEvent.ACTION_DOWN, 400, 240);
		assertEquals(View.VISIBLE, popup.getVisibility());
		touch(a, MotionEvent.ACTION_DOWN, 400, 50);
		assertEquals(View.GONE, popup.getVisibility());
	}
	@Test
	public void drawingKeepsStrokesErasesAndEndMakesTheStereogram() {
		steroidrds a = start();
		screen(a);
		// Menu item FIRST+6 enters drawing mode and shows the erase button.
		shadowOf(a).clickMenuItem(Menu.FIRST + 6);
		idle();
		assertTrue(a.bScribble);
		assertEquals(View.VISIBLE, a.findViewById(R.id.erase_btn_id).getVisibility());
		((SeekBar) a.findViewById(R.id.draw_depth_seekbar)).setProgress(200);
		((SeekBar) a.findViewById(R.id.draw_stroke_seekbar)).setProgress(10);
		touch(a, MotionEvent.ACTION_DOWN, 300, 240);
		touch(a, MotionEvent.ACTION_MOVE, 500, 240);
		touch(a, MotionEvent.ACTION_DOWN, 20, 20); // the draw seek bars' band starts no stroke
		touch(a, MotionEvent.ACTION_MOVE, 200, 100);
		// lines, colors and stroke are parallel lists; index 1 holds the stroke drawn from 300 to
		// 500. Its grey takes the depth progress 200 in each channel, and its width the stroke
		// progress 10.
		assertEquals(2, a.lines.size());
		assertEquals(Integer.valueOf(Color.argb(255, 200, 200, 200)), a.colors.get(1));
		assertEquals(Integer.valueOf(10), a.stroke.get(1));
		// the stroke, 10% of the height wide, shows in its grey
		Bitmap s = screen(a);
		// A width of 10% of 480 is 48, so a point 20 below the stroke's line at 240 is still on
		// it.
		assertEquals(Color.rgb(200, 200, 200), s.getPixel(400, 260));
		// Erase empties all three lists together.
		click(a, R.id.erase_btn_id);
		assertTrue(a.lines.isEmpty() && a.colors.isEmpty() && a.stroke.isEmpty());

		touch(a, MotionEvent.ACTION_DOWN, 300, 240);
		touch(a, MotionEvent.ACTION_MOVE, 500, 240);
		// Ending the drawing turns the strokes into the depth picture and builds the stereogram.
		click(a, R.id.draw_end_btn_id);
		assertFalse(a.bScribble);
		assertEquals(View.GONE, a.findViewById(R.id.erase_btn_id).getVisibility());
		s = screen(a);
		// over the stroke the row repeats at base - 200*5/32, over black at the base
		assertTrue(repeats(s, 240, 350, 480, 200 - 31));
		// Right of the stroke, and along the bottom, the depth is black and the rows repeat at the
		// plain base of 200.
		assertTrue(repeats(s, 240, 600, 800, 200));
		assertTrue(repeats(s, 470, 200, 800, 200));
		// the drawing-mode menu's Make RDS does the same
		shadowOf(a).clickMenuItem(Menu.FIRST + 6);
		// Menu item FIRST+7 makes the stereogram from the drawing, just as the end button does.
		shadowOf(a).clickMenuItem(Menu.FIRST + 7);
		assertFalse(a.bScribble);
		assertTrue(repeats(screen(a), 240, 350, 480, 200 - 31));
	}

	@Test
	public void saveStoresAJpegInMediaStoreAndShowsThePath() throws Exception {
		grantStorage();
		steroidrds a = start();
		screen(a);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ShadowContentResolver resolver = shadowOf(a.getContentResolver());
		// The first insert gets row 1, and the JPEG written to its URI lands in this buffer.
		resolver.registerOutputStream(
				android.net.Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), jpeg);
		click(a, R.id.save_button);
		ShadowContentResolver.InsertStatement row = resolver.getInsertStatements().get(0);
		assertEquals("Pictures/3DSteroidRDS/rds_image", row.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertEquals("image/jpeg", row.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
		byte[] data = jpeg.toByteArray();
		// More than 1000 bytes, starting with the JPEG start marker FF D8.
		assertTrue(data.length > 1000 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8);
		String name = row.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
		// The toast shows the folder under the storage directory and the display name that was
		// inserted.
		assertEquals(a.getString(R.string.imagesaved) + steroidrds.strgdir + "/3DSteroidRDS/rds_image/" + name,
				ShadowToast.getTextOfLatestToast());

		// in drawing mode the menu saves the drawing
		click(a, R.id.draw_button);
		// In drawing mode, menu item FIRST+5 saves the drawing, which becomes the second insert,
		// under the drawing folder.
		shadowOf(a).clickMenuItem(Menu.FIRST + 5);
		idle();
		assertEquals("Pictures/3DSteroidRDS/drawing", resolver.getInsertStatements().get(1)
				.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

		// a JPEG that can't be written, or no row from MediaStore, is reported as not saved
		android.net.Uri third = android.net.Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/3");
		// Row 3's stream fails on every write, so the save has to delete that row and report it as
		// not saved.
		resolver.registerOutputStream(third, new java.io.OutputStream() {
			public void write(int b) throws java.io.IOException {
				throw new java.io.IOException("full");
			}
		});
		click(a, R.id.save_button);
		assertEquals(third, resolver.getDeleteStatements().get(0).getUri());
		assertEquals(a.getString(R.string.imagenotsaved), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		Robolectric.setupContentProvider(FileListTest.FakeMediaStore.class, MediaStore.AUTHORITY);
		click(a, R.id.save_button);
		assertEquals(a.getString(R.string.imagenotsaved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveWithoutPermissionOffersTheAppSettings() {
		steroidrds a = start();
		screen(a);
		// Without permissions, start asks for them first.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
		click(a, R.id.save_button);
		// The refused save inserts nothing and asks, in a dialog, to open the settings.
		assertTrue(shadowOf(a.getContentResolver()).getInsertStatements().isEmpty());
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(a.getString(R.string.setpermis), shadowOf(dialog).getMessage().toString());
		// The positive button opens this package's details page in the system settings.
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + a.getPackageName(), settings.getDataString());
	}

	@Test
	public void menuOpensHelpAndAbout() {
		steroidrds a = start();
		// Menu item FIRST+1 opens the help page in a viewer, and FIRST+3 shows the version as a
		// toast.
		shadowOf(a).clickMenuItem(Menu.FIRST + 1);
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(a.getString(R.string.webpage2), help.getDataString());
		shadowOf(a).clickMenuItem(Menu.FIRST + 3);
		idle();
		assertEquals(a.getString(R.string.version), ShadowToast.getTextOfLatestToast());
	}
}
