package jp.mellevio.steroidrds;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: steroidrds run as the host runs it, with Robolectric as the host, on an 800x480
 * landscape mdpi screen, its window drawn into target/screen.png. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Launch {
	@Test
	public void start() throws Exception {
		SteroidrdsTest.grantStorage();
		// the first draw sizes the stereogram view, which builds the stereogram; the second shows it
		Bitmap screen = SteroidrdsTest.screen(SteroidrdsTest.start());
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(png.getAbsolutePath());
	}
}
