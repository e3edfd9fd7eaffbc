/*
 * Checks the effect tables and NativeWarpWrapper on tiny bitmaps: where each pixel lands for each
 * rotation, with and without mirroring, what each color effect does to one pixel, and that
 * rotations of -90, 45 and 360 are refused. The warpBitmap calls pass the pattern index, the color
 * index, the rotation in degrees, the mirror flag, the input bitmap and a last flag that is always
 * false here.
 */
package de.nortetro.warpcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeWarpTest {
	/**
	 * Distinct pixel values show in the output where each input pixel went.
	 */
	private static final int A = 1, B = 2, C = 3, D = 4, E = 5, F = 6;

	private static List<String> names(List<Effect> effects) {
		List<String> names = new ArrayList<String>();
		for (Effect e : effects)
			names.add(e.getEffectName() + (e.isNoEffect() ? "*" : ""));
		return names;
	}

	@Test
	public void effectTablesHaveOneNoEffectAndMarkProEffects() {
		assertEquals("[Normal*, Zoom, Pinch, Twirl (Pro)]", names(Effect.getPatterns()).toString());
		assertEquals("[Normal*, Gray, Sepia, Negative (Pro)]", names(Effect.getColors()).toString());
		assertEquals(0, Effect.getPatternNoEffect().getIndex());
		assertEquals(0, Effect.getColorNoEffect().getIndex());
		assertTrue(Effect.getPatterns().get(3).isPro());
	}

	/** Warps the picture   A B C / D E F   with no effect; returns the output's rows. */
	private static int[] warp(int rotation, boolean mirrored) {
		Bitmap in = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		in.setPixels(new int[] { A, B, C, D, E, F }, 0, 3, 0, 0, 3, 2);
		Bitmap out = NativeWarpWrapper.warpBitmap(0, 0, rotation, mirrored, in, false);
		int[] pixels = new int[6];
		out.getPixels(pixels, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
		// Masking keeps only the RGB bits, so the comparison sees the values A to F.
		for (int i = 0; i < 6; i++)
			pixels[i] &= 0xffffff;
		return pixels;
	}

	@Test
	public void outputIsTurnedClockwiseThenMirrored() {
		assertArrayEquals(new int[] { A, B, C, D, E, F }, warp(0, false));
		// At 90 the 3 by 2 picture becomes 2 by 3: the left column read upward, D A, is the new
		// top row.
		assertArrayEquals(new int[] { D, A, E, B, F, C }, warp(90, false));
		assertArrayEquals(new int[] { F, E, D, C, B, A }, warp(180, false));
		assertArrayEquals(new int[] { C, F, B, E, A, D }, warp(270, false));
		assertArrayEquals(new int[] { C, B, A, F, E, D }, warp(0, true));
		// Turning 90 gives D A / E B / F C and mirroring each row gives A D / B E / C F, so the
		// turn comes first.
		assertArrayEquals(new int[] { A, D, B, E, C, F }, warp(90, true));
	}

	@Test
	public void colorEffectsChangeEachPixel() {
		Bitmap in = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		in.setPixel(0, 0, Color.rgb(200, 100, 50));
		int gray = NativeWarpWrapper.warpBitmap(0, 1, 0, false, in, false).getPixel(0, 0);
		assertEquals(Color.red(gray), Color.green(gray));
		assertEquals(Color.green(gray), Color.blue(gray));
		int sepia = NativeWarpWrapper.warpBitmap(0, 2, 0, false, in, false).getPixel(0, 0);
		assertTrue(Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia));
		// Negative takes each channel from 255: 255-200=55, 255-100=155 and 255-50=205.
		assertEquals(Color.rgb(55, 155, 205),
				NativeWarpWrapper.warpBitmap(0, 3, 0, false, in, false).getPixel(0, 0));
	}

	@Test
	public void invalidRotationIsRefused() {
		for (int rotation : new int[] { -90, 45, 360 })
			assertThrows(IllegalArgumentException.class,
					() -> NativeWarpWrapper.init(1, 320, 240, rotation, false));
		Bitmap in = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// warpBitmap returns null for a bad rotation where init throws.
		assertNull(NativeWarpWrapper.warpBitmap(1, 0, 45, false, in, false));
		// The progress dialog stops polling at 100 even when the warp fails.
		assertEquals(100, NativeWarpWrapper.getImageProgress());
	}
}
