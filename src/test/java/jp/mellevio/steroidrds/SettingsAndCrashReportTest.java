/*
 * Opens MenuList from the drawing-mode menu of steroidrds and checks its two rows. It also checks
 * ErrorReporter across three starts: a crash passed to the installed default handler is offered at
 * the next start as a send chooser, and not at the start after that.
 */
package jp.mellevio.steroidrds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** MenuList from steroidrds's drawing-mode menu, and ErrorReporter across starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingsAndCrashReportTest {

	@Test
	public void settingsListShowsTheStoredFolderAndSwitch() {
		steroidrds a = SteroidrdsTest.start();
		SteroidrdsTest.click(a, R.id.draw_button);
		// Menu item FIRST+8 starts MenuList for a result; the activity is built from that intent.
		shadowOf(a).clickMenuItem(Menu.FIRST + 8);
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		MenuList m = Robolectric.buildActivity(MenuList.class, intent).setup().get();
		assertEquals(a.getString(R.string.storagepath) + ": " + steroidrds.strgdir, m.getListAdapter().getItem(0));
		// The storage switch has never been set in this test, so it shows the default, false.
		assertEquals(a.getString(R.string.storagesw) + ": false", m.getListAdapter().getItem(1));
	}

	/** The report a start offers for sending, or null: the last activity that it starts. */
	static Intent offered(steroidrds a) {
		Intent last = shadowOf(a).getNextStartedActivity();
		shadowOf(a).clearNextStartedActivities();
		// A chooser means a report was offered; any other activity counts as none. Clearing the
		// list keeps one start's activities out of the next check.
		return Intent.ACTION_CHOOSER.equals(last.getAction()) ? last : null;
	}

	@Test
	public void aCrashIsOfferedForSendingAtTheNextStartOnce() {
		assertNull(offered(SteroidrdsTest.start()));
		// Calling the installed handler directly writes the report without ending the test's
		// thread.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("boom"));
		Intent chooser = offered(SteroidrdsTest.start());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));
		// The report file was deleted when it was offered, so the third start offers nothing.
		assertNull(offered(SteroidrdsTest.start()));
	}
}
