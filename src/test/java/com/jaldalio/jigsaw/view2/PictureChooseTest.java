/*
 * Starts the app as the launcher would and checks the start screen: its levels, its picture grid
 * and the intents it sends to JigsawActivity. Pictures are written into the folder the screen
 * lists before it is launched, since the grid is filled in onCreate and after a download.
 * Downloads run against a local PictureServer, and the test waits on the main looper until the
 * result toast appears. A run without a server checks the failure message.
 */
package com.jaldalio.jigsaw.view2;

import static com.jaldalio.jigsaw.view2.JigsawActivityTest.picture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.jaldalio.jigsaw.model.utils.Util;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import pictureserver.PictureServer;

/** The start screen, started as the launcher starts the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureChooseTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The folder PictureChoose builds from its files directory.
	 */
	private final File pictures = new File(app.getFilesDir(), ".sex");

	private PictureChoose launch() throws ClassNotFoundException {
		// The launcher class is read from the package, so the cast fails unless PictureChoose is
		// the launcher.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return (PictureChoose) Robolectric.buildActivity(launcher, intent).setup().get();
	}

	private GridView grid(PictureChoose activity) {
		return (GridView) activity.findViewById(R.id.gridView1);
	}

	private String download(PictureChoose activity) throws InterruptedException {
		activity.findViewById(R.id.btn_download).performClick();
		// Polls for up to 200 x 50 ms, 10 seconds, idling so the download thread's UI runnable can
		// show its toast.
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void showsTheLevelsAndPicturesAndPlaysATappedOne() throws Exception {
		// Written before launch, because the grid lists the folder when the screen is created.
		File file = picture(pictures, "l1.jpg", 3, 3, 1);
		PictureChoose activity = launch();

		assertEquals(app.getFilesDir().getPath(), Util.DEFAULT_ROOT);
		Spinner levels = (Spinner) activity.findViewById(R.id.main_level_spinner2);
		// Four levels; position 2 reads "4X3".
		assertEquals(4, levels.getCount());
		assertEquals("4X3", levels.getItemAtPosition(2));
		GridView grid = grid(activity);
		assertEquals(1, grid.getCount());
		// A null convertView makes getView inflate a row and load its thumbnail.
		assertNotNull(((ImageView) grid.getAdapter().getView(0, null, grid)
				.findViewById(R.id.gridItem_imgView)).getDrawable());

		levels.setSelection(2);
		grid.performItemClick(null, 0, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(JigsawActivity.class.getName(), started.getComponent().getClassName());
		// The level extra is the spinner position chosen above.
		assertEquals(2, started.getIntExtra("level", -1));
		assertEquals(file.getPath(), started.getStringExtra("path"));
	}

	@Test
	public void playsAPictureFromTheGallery() throws Exception {
		PictureChoose activity = launch();
		activity.findViewById(R.id.btn_sd).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		Uri uri = Uri.parse("content://media/external/images/media/7");
		// Delivers the pick back under its own request code, so onActivityResult plays the Uri.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent(null, uri));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(JigsawActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("cache", started.getStringExtra("path"));
		assertEquals(uri, started.getData());
	}

	@Test
	public void downloadsEveryKindFromThePictureServer() throws Exception {
		// Each numbered subfolder holds the pictures of one kind; "l1.jpg" is also already in the
		// local folder.
		File served = new File(app.getCacheDir(), "served");
		picture(new File(served, "1"), "l1.jpg", 3, 3, 1);
		picture(new File(served, "1"), "l2.jpg", 3, 3, 2);
		picture(new File(served, "2"), "d1.jpg", 3, 3, 3);
		picture(new File(served, "3"), "d2.jpg", 3, 3, 4);
		byte[] mine = Files.readAllBytes(picture(pictures, "l1.jpg", 4, 4, 5).toPath());
		PictureChoose activity = launch();
		assertEquals(1, grid(activity).getCount());

		// The test expects the download to reach this server on port 80.
		HttpServer server = PictureServer.start(served, 80);
		try {
			assertEquals(app.getString(R.string.downloadSuccess), download(activity));
		} finally {
			server.stop(0);
		}
		String[] names = pictures.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] {"d1.jpg", "d2.jpg", "l1.jpg", "l2.jpg"}, names);
		// The local 4 x 4 "l1.jpg" must keep its bytes after the download.
		assertArrayEquals(mine, Files.readAllBytes(new File(pictures, "l1.jpg").toPath()));
		// The grid was re-listed after the download and now shows all four files.
		assertEquals(4, grid(activity).getCount());
	}

	@Test
	public void saysDownloadFailWithNoServer() throws Exception {
		// No server is running, so the download fails with an IOException.
		assertEquals(app.getString(R.string.downloadFail), download(launch()));
	}
}
