/*
 * Robolectric tests that start JigsawActivity with the same intent extras the start screen sends,
 * then check it as a player would. Test pictures are solid-colour grids whose red channel codes
 * each tile's index and whose blue channel codes the picture, so a drawn board can be read back
 * cell by cell. Taps are plain touch-down events at cell centres, and solve uses them to swap
 * tiles until the board is won. The main looper is paused, so timer ticks and dialogs appear only
 * after idle runs them. The last started activity is kept in a static controller.
 */
package com.jaldalio.jigsaw.view2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import com.jaldalio.jigsaw.model.utils.Util;
import com.jaldalio.jigsaw.model.widgets.JigsawView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The puzzle screen, read as a player sees it: the board is drawn and its tiles looked at. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JigsawActivityTest {

	/** Writes a picture of row x col solid tiles: red tells the tile (16 a step), blue the picture. */
	static File picture(File folder, String name, int row, int col, int pictureId) throws IOException {
		// "row" counts tiles across and "col" down: 3 by 4 gives a 120 x 120 bitmap, with tile 11
		// at x 80, y 90.
		Bitmap bitmap = Bitmap.createBitmap(row * 40, col * 30, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		for (int tile = 0; tile < row * col; tile++) {
			// Red 0..240 fits at most 16 tiles, and blue fits picture ids 0..6.
			paint.setColor(Color.rgb(tile * 16, 0, pictureId * 40));
			int x = tile % row * 40, y = tile / row * 30;
			canvas.drawRect(x, y, x + 40, y + 30, paint);
		}
		folder.mkdirs();
		File file = new File(folder, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so colours read back exactly even though names end in ".jpg".
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Shared so a test can drive the lifecycle (pause, stop, destroy) of the activity that start
	 * created.
	 */
	static ActivityController<JigsawActivity> controller;

	static JigsawActivity start(int level, String path, Uri data) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JigsawActivity.class);
		intent.putExtra("level", level);
		intent.putExtra("path", path);
		intent.setData(data);
		// setup runs create, start and resume; idle then runs whatever those posted.
		controller = Robolectric.buildActivity(JigsawActivity.class, intent).setup();
		idle();
		return controller.get();
	}

	static void idle() {
		// Posted main-thread work, such as timer ticks and dialogs, runs only here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static JigsawView board(JigsawActivity activity) {
		return (JigsawView) activity.findViewById(R.id.main_JigsawView);
	}

	static String text(JigsawActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static Bitmap drawn(JigsawView view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The pixel at the centre of a cell, or at its left edge where a frame would be drawn. */
	static int pixel(Bitmap drawn, int row, int col, int cell, boolean edge) {
		// Cell sizes are integer divisions; the edge sample is one pixel in from the cell's left
		// side.
		int w = drawn.getWidth() / row, h = drawn.getHeight() / col;
		return drawn.getPixel(cell % row * w + (edge ? 1 : w / 2), cell / row * h + h / 2);
	}

	/** The tile shown in each cell, cells counted across then down. */
	static int[] tiles(JigsawView view, int row, int col) {
		Bitmap drawn = drawn(view);
		int[] tiles = new int[row * col];
		for (int cell = 0; cell < tiles.length; cell++) {
			// Dividing red by 16 undoes the tile coding: red 176 gives tile 11.
			tiles[cell] = Color.red(pixel(drawn, row, col, cell, false)) / 16;
		}
		return tiles;
	}

	/** Asserts that the board shows each tile of the picture once. */
	static void assertBoardShows(JigsawView view, int row, int col, int pictureId) {
		// Blue at cell 0 names the picture; the sorted tiles must then read 0, 1, ..., n-1, so
		// each appears once.
		assertEquals(pictureId * 40, Color.blue(pixel(drawn(view), row, col, 0, false)));
		int[] tiles = tiles(view, row, col);
		Arrays.sort(tiles);
		for (int tile = 0; tile < tiles.length; tile++) {
			assertEquals(tile, tiles[tile]);
		}
	}

	static void tap(JigsawView view, int row, int col, int cell) {
		// Only a touch-down is sent, at the centre of the cell.
		float w = view.getWidth() / row, h = view.getHeight() / col;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				(cell % row + 0.5f) * w, (cell / row + 0.5f) * h, 0));
	}

	/** Reads the board once, then taps each tile into place with swaps of neighbours. */
	static void solve(JigsawView view, int row, int col) {
		// The board is read once; swap keeps the array in step with every tap afterwards.
		int[] tiles = tiles(view, row, col);
		for (int p = 0; p < tiles.length; p++) {
			// Cells before p already hold their tiles, so the tile p is found at some q of at
			// least p.
			int q = 0;
			while (tiles[q] != p) {
				q++;
			}
			// Moves the tile along its own row to p's column; every cell passed is at or after p,
			// so placed tiles stay put. For tile 0 at cell 5 on a 3 x 3 board: 5 to 4 to 3.
			while (q % row != p % row) {
				q = swap(view, row, col, tiles, q, q + (p % row > q % row ? 1 : -1));
			}
			// Then moves it up one row per swap, e.g. 3 to 0, again passing only unplaced cells.
			while (q != p) {
				q = swap(view, row, col, tiles, q, q - row);
			}
		}
	}

	/**
	 * Two taps on neighbouring cells swap them on the board; the same swap is mirrored in the
	 * array.
	 */
	private static int swap(JigsawView view, int row, int col, int[] tiles, int from, int to) {
		tap(view, row, col, from);
		tap(view, row, col, to);
		int tile = tiles[from];
		tiles[from] = tiles[to];
		tiles[to] = tile;
		return to;
	}

	static File folder() {
		// Separate from the start screen's folder, so these pictures never appear in its grid.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "pictures");
	}

	@Test
	public void showsTheLevelThePreviewAndTheBoardCutIntoItsGrid() throws IOException {
		File file = picture(folder(), "l1.jpg", 3, 4, 1);
		JigsawActivity activity = start(1, file.getPath(), null);

		// Level 1 gives 3 across by 4 down.
		assertEquals("3X4", text(activity, R.id.jigsaw_level_tv));
		Bitmap preview = ((BitmapDrawable) activity.previewImgView.getBackground()).getBitmap();
		// The preview shows the whole picture: cell 0 holds tile 0, cell 11 tile 11.
		assertEquals(Color.rgb(0, 0, 40), pixel(preview, 3, 4, 0, false));
		assertEquals(Color.rgb(11 * 16, 0, 40), pixel(preview, 3, 4, 11, false));
		assertBoardShows(board(activity), 3, 4, 1);
	}

	@Test
	public void startRunsTheTimeAndTapsFrameMoveAndSwapTiles() throws Exception {
		JigsawActivity activity = start(0, picture(folder(), "l1.jpg", 3, 3, 1).getPath(), null);
		JigsawView view = board(activity);
		Button start = (Button) activity.findViewById(R.id.jigsaw_start_btn);
		assertEquals("PLAY", start.getText().toString());
		start.performClick();
		assertEquals("REPLAY", start.getText().toString());

		int[] before = tiles(view, 3, 3);
		tap(view, 3, 3, 0);
		Bitmap drawn = drawn(view);
		// One tap frames cell 0, so its edge pixel differs from its centre.
		assertNotEquals(pixel(drawn, 3, 3, 0, false), pixel(drawn, 3, 3, 0, true));
		tap(view, 3, 3, 8);
		drawn = drawn(view);
		// A tap on the non-neighbouring cell 8 moves the frame there instead of swapping.
		assertEquals(pixel(drawn, 3, 3, 0, false), pixel(drawn, 3, 3, 0, true));
		assertNotEquals(pixel(drawn, 3, 3, 8, false), pixel(drawn, 3, 3, 8, true));
		// Cell 5 is above cell 8, so this tap swaps them and counts one step.
		tap(view, 3, 3, 5);
		int[] after = tiles(view, 3, 3);
		assertEquals(before[8], after[5]);
		assertEquals(before[5], after[8]);
		// A tap on the board's right edge, next to the framed tile, is ignored.
		tap(view, 3, 3, 2);
		// x is the width rounded down to a multiple of 3, e.g. 300 for a 300-pixel board, past the
		// last column.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 3 * 3, 1, 0));

		// The timer needs real time to pass before its ticks run, e.g. "0:01".
		Thread.sleep(1500);
		idle();
		assertEquals("1", text(activity, R.id.jigsaw_stepNum_tv));
		assertTrue(text(activity, R.id.jigsaw_time_tv).matches("0:0[1-9]"));
		// After destroy, the shown time must stop changing.
		controller.pause().stop().destroy();
		assertTimeStops(activity);
	}

	static Uri galleryUri(final File file) {
		// The activity reads this Uri through the content resolver, which here serves the test
		// file.
		Uri uri = Uri.parse("content://media/external/images/media/7");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStreamSupplier(uri, () -> {
					try {
						return new FileInputStream(file);
					} catch (FileNotFoundException e) {
						throw new RuntimeException(e);
					}
				});
		return uri;
	}

	@Test
	public void playsAGalleryPictureFromItsUri() throws IOException {
		// Level 3 gives 4 x 4.
		JigsawActivity activity = start(3, "cache", galleryUri(picture(folder(), "gallery.png", 4, 4, 2)));

		assertEquals("4X4", text(activity, R.id.jigsaw_level_tv));
		assertBoardShows(board(activity), 4, 4, 2);
	}

	static JigsawActivity play(String path, Uri data) {
		// Always level 0 (3 x 3), with the start button clicked so taps are played.
		JigsawActivity activity = start(0, path, data);
		activity.findViewById(R.id.jigsaw_start_btn).performClick();
		return activity;
	}

	/** Solves the board and gives the title of the dialog that the win shows. */
	static String win(JigsawActivity activity) {
		// idle lets the win dialog appear before it is read.
		solve(board(activity), 3, 3);
		idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	static void assertTimeStops(JigsawActivity activity) throws InterruptedException {
		// Reads the time after a wait, waits again, and expects the same text.
		Thread.sleep(1500);
		idle();
		String stopped = text(activity, R.id.jigsaw_time_tv);
		Thread.sleep(1500);
		idle();
		assertEquals(stopped, text(activity, R.id.jigsaw_time_tv));
	}

	@Test
	public void winningPlaysTheNextRoundsThenStopsTheTime() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The start screen, which sets this root, never runs here.
		Util.DEFAULT_ROOT = app.getFilesDir().getPath();
		File sex = new File(Util.DEFAULT_ROOT + "/.sex/");
		// "dog.jpg" has no number, unlike the numbered pictures beside it.
		picture(sex, "dog.jpg", 3, 3, 4);
		File first = picture(sex, "l1.jpg", 3, 3, 1);
		picture(sex, "l2.jpg", 3, 3, 2);
		picture(sex, "d1.jpg", 3, 3, 3);
		SharedPreferences progress = app.getSharedPreferences("sex", Context.MODE_PRIVATE);
		JigsawActivity activity = play(first.getPath(), null);
		// Lets the test see whether the timer is reset by a win.
		activity.second = 100;

		assertEquals(app.getString(R.string.success), win(activity));
		// The first win loads picture 2, the preview shows blue 80 (2 x 40), time is reset and
		// progress "default" is 1.
		assertBoardShows(board(activity), 3, 3, 2);
		Bitmap preview = ((BitmapDrawable) activity.previewImgView.getBackground()).getBitmap();
		assertEquals(80, Color.blue(pixel(preview, 3, 3, 0, false)));
		assertTrue(activity.second <= 1);
		assertEquals(1, progress.getInt("default", 0));

		activity.findViewById(R.id.jigsaw_start_btn).performClick();
		assertEquals(app.getString(R.string.success), win(activity));
		// The next round after l2 is d1, picture 3.
		assertBoardShows(board(activity), 3, 3, 3);

		// The third win shows a different title and sets "download" to 1.
		assertEquals(app.getString(R.string.success2), win(activity));
		assertEquals(1, progress.getInt("download", 0));
		assertTimeStops(activity);
	}

	@Test
	public void aWonGalleryPictureLoadsNothingAndStopsTheTime() throws Exception {
		// A gallery picture played with "cache" as its path.
		JigsawActivity activity = play("cache", galleryUri(picture(folder(), "gallery.png", 3, 3, 2)));
		activity.second = 100;

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.success), win(activity));
		assertBoardShows(board(activity), 3, 3, 2);
		// Winning it loads no new picture and leaves the time as it was.
		assertTrue(activity.second >= 100);
		AlertDialog won = ShadowAlertDialog.getLatestAlertDialog();
		tap(board(activity), 3, 3, 0);
		// A tap after the win opens no further dialog.
		assertSame(won, ShadowAlertDialog.getLatestAlertDialog());
		assertTimeStops(activity);
	}
}
