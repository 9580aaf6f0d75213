/*
 * Calls the native makeRDS directly, passing a depth picture half the size of the output, and
 * checks the repeat distance of each row. Black depth repeats at the stereo base. A bright square
 * shifts the repeat by grey * depth / 32, nearer in parallel mode and farther in cross mode. The
 * pattern numbers fix which colours appear.
 */
package jp.mellevio.steroidrds;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native engine makeRDS, with its arguments in the positions that ImageView passes them. */
@RunWith(RobolectricTestRunner.class)
public class RdsEngineTest {
	/**
	 * The output is 400x40, so the source is 200x20.
	 */
	static final int W = 400, H = 40;

	/** A depth picture of half the output's size: black with a square of the given grey. */
	static int[] source(int grey) {
		// The square covers source x 75..125 and y 5..15, which doubles to output x 150..250 and y
		// 10..30.
		int[] src = new int[W / 2 * H / 2];
		for (int y = 5; y < 15; y++) {
			for (int x = 75; x < 125; x++) src[y * W / 2 + x] = 0xFF000000 | grey * 0x010101;
		}
		return src;
	}

	static int[] make(int[] src, int pattern, int base, int depth, int mode) {
		int[] out = new int[W * H];
		// makeRDS writes into out and is expected to return 0.
		assertEquals(0, new steroidrds().makeRDS(src, out, W / 2, H / 2, W, H, pattern, base, depth, mode));
		return out;
	}

	static boolean repeats(int[] out, int y, int from, int to, int sep) {
		for (int x = from; x < to; x++) {
			if (out[y * W + x] != out[y * W + x - sep]) return false;
		}
		return true;
	}

	@Test
	public void blackRepeatsAtTheStereoBase() {
		int[] out = make(source(0), 1, 100, 20, 0);
		for (int y = 0; y < H; y++) assertTrue(repeats(out, y, 100, W, 100));
		// Depth 20 over black leaves no shift, so the rows repeat at exactly 100 and not at 99.
		assertFalse(repeats(out, 20, 100, W, 99));
	}

	@Test
	public void aBrightSquareIsNearerInParallelAndFartherInCross() {
		// 255 * 8 / 32 = 63 pixels of shift over the square, output x 150..250, y 10..30
		int[] parallel = make(source(255), 1, 100, 8, 0);
		// Parallel: 100 - 63 = 37. Row 35, below the square, and x from 300 keep the base of 100.
		assertTrue(repeats(parallel, 20, 150, 250, 37));
		assertFalse(repeats(parallel, 20, 150, 250, 100));
		assertTrue(repeats(parallel, 20, 300, W, 100));
		assertTrue(repeats(parallel, 35, 100, W, 100));
		int[] cross = make(source(255), 1, 100, 8, 1);
		// Cross: 100 + 63 = 163.
		assertTrue(repeats(cross, 20, 170, 250, 163));
		assertFalse(repeats(cross, 20, 170, 250, 100));
	}

	@Test
	public void patternsGiveTheirColours() {
		for (int pattern : new int[] { 0, 26 }) {
			// Patterns 0 and 26 give only opaque black or white.
			for (int p : make(source(0), pattern, 100, 5, 0)) {
				assertTrue(p == 0xFF000000 || p == 0xFFFFFFFF);
			}
		}
		boolean red = false;
		// Pattern 2 has no green or blue, and some pixels have red that is neither 0 nor full.
		for (int p : make(source(0), 2, 100, 5, 0)) {
			assertEquals(0, p & 0xFFFF);
			red |= (p & 0xFF0000) != 0 && (p & 0xFF0000) != 0xFF0000;
		}
		assertTrue(red);
	}
}
