/*
 * Tests for the file-backed gesture view, run under Robolectric through ExampleActivity. Each view
 * test writes a red image of a chosen size and format to a temporary folder and launches the
 * activity with that path. It then checks either the bitmap the view holds or the pixels it draws
 * after synthetic touch events. The sample-size rounding is also checked by calling
 * computeSampleSize directly.
 */
package com.polites.android;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GestureImageByFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String image(int width, int height, Bitmap.CompressFormat format) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 90 only affects JPEG; PNG is lossless and ignores it.
			bitmap.compress(format, 90, out);
		}
		return file.getPath();
	}

	private GestureImageByFile show(String path) {
		Intent intent = new Intent().putExtra("path", path);
		// setup() takes the activity through create, start and resume, so onCreate has already
		// built mImage and handed it the path.
		return Robolectric.buildActivity(ExampleActivity.class, intent).setup().get().mImage;
	}

	private static Bitmap shown(GestureImageByFile view) {
		// Casts to BitmapDrawable, so callers use it only where a decoded image is expected; a
		// null drawable would throw here.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void showsAnImageFileDownsampledToTheScreen() throws Exception {
		// 3000 x 2000 arriving as 750 x 500 means a sample size of 4 in each dimension.
		Bitmap bitmap = shown(show(image(3000, 2000, Bitmap.CompressFormat.JPEG)));
		assertEquals(750, bitmap.getWidth());
		assertEquals(500, bitmap.getHeight());
		assertEquals(Bitmap.Config.RGB_565, bitmap.getConfig());
	}

	@Test
	public void sampleSizeUnderThreeKeepsTheDecodersConfig() throws Exception {
		Bitmap bitmap = shown(show(image(640, 400, Bitmap.CompressFormat.JPEG)));
		assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
	}

	@Test
	public void missingFileLeavesTheViewAsItWas() throws Exception {
		GestureImageByFile view = show(image(100, 100, Bitmap.CompressFormat.PNG));
		Object before = view.getDrawable();
		// The path names a file that was never created, and the assertion requires the same
		// drawable object afterwards.
		view.setImagePath(new File(folder.getRoot(), "none.png").getPath());
		assertSame(before, view.getDrawable());
	}

	@Test
	public void fileWithNoImageLeavesNoDrawable() throws Exception {
		File file = folder.newFile();
		java.nio.file.Files.write(file.toPath(), "not an image".getBytes());
		GestureImageByFile view = show(file.getPath());
		assertNull(view.getDrawable());
		assertFalse(view.mIsLoadSuccess);
	}

	@Test
	public void computeSampleSizeTakesTheSmallerRoundedRatio() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 300;
		options.outHeight = 400;
		// Ratios 0.94 and 0.85 both round to 1.
		assertEquals(1, GestureImageByFile.computeSampleSize(options, 320, 470));
		options.outWidth = 1000; // ratios 3.125 and 2.13
		options.outHeight = 1000;
		assertEquals(2, GestureImageByFile.computeSampleSize(options, 320, 470));
		options.outWidth = 1100; // ratios 3.44 and 2.55
		options.outHeight = 1200;
		assertEquals(3, GestureImageByFile.computeSampleSize(options, 320, 470));
	}

	private static boolean red(GestureImageByFile view, int x, int y) {
		// Draws the whole view into a fresh transparent bitmap, so only pixels covered by the
		// image read as red.
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		return drawn.getPixel(x, y) == Color.RED;
	}

	private static void touch(GestureImageByFile view, int action, float... xy) {
		int count = xy.length / 2;
		PointerProperties[] properties = new PointerProperties[count];
		PointerCoords[] coords = new PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = i;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Advancing the paused main looper moves the clock forward 20 ms, so consecutive events
		// carry increasing times.
		ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; meta state, button state, device, edge flags,
		// source and flags are 0, and x and y precision are 1.
		view.onTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void oneFingerDragMovesTheImage() throws Exception {
		// A square image fitted into the 320 x 414 view spans x 0 to 320, y 47 to 367.
		GestureImageByFile view = show(image(200, 200, Bitmap.CompressFormat.PNG));
		// (5, 52) lies just inside the fitted image before any touch.
		assertTrue(red(view, 5, 52));
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 150, 120);
		// DOWN records (100, 100), and the moves then add (50, 20) and (50, 10). The image should
		// shift by (100, 30) to span x 100 to 420 and y 77 to 397.
		touch(view, MotionEvent.ACTION_MOVE, 200, 130);
		touch(view, MotionEvent.ACTION_UP, 200, 130);
		// (95, 72) now falls left of and above the image, while (105, 82) falls inside it.
		assertFalse(red(view, 95, 72));
		assertTrue(red(view, 105, 82));
	}

	@Test
	public void pinchApartMakesTheImageLarger() throws Exception {
		GestureImageByFile view = show(image(200, 200, Bitmap.CompressFormat.PNG));
		assertFalse(red(view, 160, 30));
		touch(view, MotionEvent.ACTION_DOWN, 160, 160);
		// Adds a second finger as pointer index 1 at (160, 260), while the first stays at (160,
		// 160).
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 160, 160, 260);
		for (int span = 120; span <= 300; span += 20) {
			// The focus stays at (160, 210) while the span widens from 120 to 300. Scaling about
			// that point has to push the image's top above y 30 and its bottom below y 380, from
			// 47 and 367.
			touch(view, MotionEvent.ACTION_MOVE, 160, 210 - span / 2, 160, 210 + span / 2);
		}
		assertTrue(red(view, 160, 30));
		assertTrue(red(view, 160, 380));
	}
}
