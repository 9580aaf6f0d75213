/*
 * Saves the stack trace of an uncaught exception to a report file in the app's files folder, and
 * on a later call to bugreport hands its text to a send chooser and deletes the file. setup must
 * run before a crash for anything to be written. It points reportFile at the given context's
 * folder on every call, but installs the handler only on the first. The handler passes each
 * exception on to the default handler that was set before it.
 */
package jp.mellevio.steroidrds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception's stack trace to the app's files folder, and offers it for sending
 * at the next start, once.
 */
public class ErrorReporter {
	private static final String REPORT_FILE = "bugreport.txt";
	private static File reportFile;
	private static boolean installed = false;

	public static void setup(Context context) {
		// reportFile is reassigned before the installed check, so repeat calls move the handler's
		// output to the latest context's files folder.
		reportFile = new File(context.getFilesDir(), REPORT_FILE);
		if (installed) {
			return;
		}
		installed = true;
		// Captured once, so the chain stays one deep however many times setup runs.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				try {
					// FileWriter without append replaces any earlier report, so only the last
					// crash is kept.
					PrintWriter writer = new PrintWriter(new FileWriter(reportFile));
					ex.printStackTrace(writer);
					writer.close();
				} catch (IOException e) {
				}
				// Passing the exception on keeps whatever the earlier default handler does with
				// it.
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
	}

	public static void bugreport(Activity activity) {
		File file = new File(activity.getFilesDir(), REPORT_FILE);
		if (!file.exists()) {
			return;
		}
		// The buffer is sized from the file's length before reading, and readFully fills it
		// exactly.
		byte[] data = new byte[(int) file.length()];
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(data);
			in.close();
		} catch (IOException e) {
		}
		// Deleting before the chooser opens makes each report offered only once; the crash test
		// checks this across three starts.
		file.delete();
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
		send.putExtra(Intent.EXTRA_TEXT, new String(data));
		activity.startActivity(Intent.createChooser(send, null));
	}
}
