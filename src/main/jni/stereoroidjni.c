/*
 * The stereogram engine of steroidrds: a random-dot stereogram from a depth picture.
 *
 * Black in the depth picture is the far plane. Each output row is made left to right: a pixel
 * copies the output pixel one separation to its left, where that lies inside the row, and takes
 * a new random dot of the pattern otherwise. The separation is the stereo base over black, less
 * (parallel) or more (cross) brightness*depth/32 over brighter parts, and never below 1.
 */
#include <jni.h>
#include <stdlib.h>
#include <time.h>

#define PATTERNS 26

/* The tints of patterns 2 to 25, in the order of the filterModes array. */
static const unsigned int tints[PATTERNS - 2] = {
	0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF, /* red green blue yellow cyan magenta */
	0xFF8000, 0x8000FF, 0xFF80C0, 0xA05020, 0x808000, 0x008080, /* orange purple pink brown olive teal */
	0x000080, 0x800000, 0x80FF00, 0x80C0FF, 0xFFD700, 0xFFFFFF, /* navy maroon lime sky gold grey */
	0xC09060, 0x80FFC0, 0xC0A0FF, 0xFF7F50, 0x4B0082, 0x40E0D0  /* sepia mint lavender coral indigo turquoise */
};

/* One random dot of the pattern, as opaque ARGB. */
static jint random_dot(int pattern)
{
	unsigned int rgb;
	if (pattern == 0) {
		rgb = (rand() & 1) ? 0xFFFFFF : 0x000000;
	} else if (pattern == 1) {
		rgb = ((unsigned int) (rand() & 0xFF) << 16) | ((rand() & 0xFF) << 8) | (rand() & 0xFF);
	} else {
		unsigned int tint = tints[pattern - 2];
		unsigned int level = rand() & 0xFF;
		rgb = ((((tint >> 16) & 0xFF) * level / 255) << 16)
			| ((((tint >> 8) & 0xFF) * level / 255) << 8)
			| ((tint & 0xFF) * level / 255);
	}
	return (jint) (0xFF000000u | rgb);
}

/*
 * src: ARGB depth picture of srcW x srcH; out: ARGB output of outW x outH; pattern 0-25 (wraps);
 * base: stereo base in output pixels; depth 0-20; mode 0 parallel, 1 cross. Returns 0.
 */
JNIEXPORT jint JNICALL Java_jp_mellevio_steroidrds_steroidrds_makeRDS(JNIEnv *env, jobject self,
		jintArray src, jintArray out, jint srcW, jint srcH, jint outW, jint outH,
		jint pattern, jint base, jint depth, jint mode)
{
	static int seeded = 0;
	jint *in, *dst;
	int x, y;

	if (!seeded) {
		srand((unsigned int) time(NULL));
		seeded = 1;
	}
	pattern %= PATTERNS;
	if (pattern < 0) {
		pattern += PATTERNS;
	}
	in = (*env)->GetIntArrayElements(env, src, NULL);
	dst = (*env)->GetIntArrayElements(env, out, NULL);
	for (y = 0; y < outH; y++) {
		const jint *srow = in + (long) (y * (long) srcH / outH) * srcW;
		jint *row = dst + (long) y * outW;
		for (x = 0; x < outW; x++) {
			unsigned int p = (unsigned int) srow[x * (long) srcW / outW];
			int bright = (int) (((p >> 16) & 0xFF) + ((p >> 8) & 0xFF) + (p & 0xFF)) / 3;
			int shift = bright * depth / 32;
			int sep = (mode == 1) ? base + shift : base - shift;
			if (sep < 1) {
				sep = 1;
			}
			row[x] = (x - sep >= 0) ? row[x - sep] : random_dot(pattern);
		}
	}
	(*env)->ReleaseIntArrayElements(env, src, in, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, out, dst, 0);
	return 0;
}
