/*
 * Lets the player pick a puzzle level and a picture, then starts JigsawActivity with them.
 * Pictures come from a private folder under the app's files directory, shown as thumbnails in a
 * grid; tapping one passes its file path, while a gallery pick passes a content Uri instead. A
 * background thread can download three kinds of pictures into the same folder and then re-lists
 * the grid on the UI thread. The level is always the spinner's selected position at the moment a
 * picture is chosen.
 */
package com.jaldalio.jigsaw.view2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.jaldalio.download.ImageDownloader;
import com.jaldalio.jigsaw.model.service.IMain;
import com.jaldalio.jigsaw.model.service.MainImpl;
import com.jaldalio.jigsaw.model.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start screen: choose a level and a picture, download pictures, or pick one from the gallery.
 */
public class PictureChoose extends Activity {

	/**
	 * Request code for the gallery pick; onActivityResult acts only on results carrying it.
	 */
	private static final int PICK_IMAGE = 1;

	private Spinner levelSpinner;
	private GridView gridView;
	private File folder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic_choose);

		// The picture folder path below is built from this root, so it must be set first.
		Util.DEFAULT_ROOT = getFilesDir().getPath();
		folder = new File(Util.DEFAULT_ROOT + "/.sex/");
		// The folder must exist before showPictures lists it.
		folder.mkdirs();

		IMain main = new MainImpl();
		levelSpinner = (Spinner) findViewById(R.id.main_level_spinner2);
		levelSpinner.setAdapter(main.getLevelAdapter(this));

		gridView = (GridView) findViewById(R.id.gridView1);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter holds File objects, so the item is the picture file itself; no Uri
				// is passed for a file.
				play(((File) parent.getItemAtPosition(position)).getPath(), null);
			}
		});
		findViewById(R.id.btn_sd).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_IMAGE);
			}
		});
		findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread(new DownloadRunnable()).start();
			}
		});
		showPictures();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
			// A gallery picture is handed over by its Uri, with the fixed path "cache" in place of
			// a file path.
			play("cache", data.getData());
		}
	}

	private void play(String path, Uri data) {
		Intent intent = new Intent(this, JigsawActivity.class);
		intent.setData(data);
		// The level is the spinner index, e.g. 2 when the third entry ("4X3") is selected.
		intent.putExtra("level", levelSpinner.getSelectedItemPosition());
		intent.putExtra("path", path);
		startActivity(intent);
	}

	private void showPictures() {
		File[] pictures = folder.listFiles();
		// File order compares paths, so "d1.jpg" is listed before "l1.jpg".
		Arrays.sort(pictures);
		gridView.setAdapter(new ArrayAdapter<File>(this, R.layout.grid_item, pictures) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row view is reused and only its image is replaced.
				View item = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.grid_item, parent, false);
				ImageView imageView = (ImageView) item.findViewById(R.id.gridItem_imgView);
				// Each call decodes the file again at a 100 x 75 size.
				imageView.setImageBitmap(Util.getBitmapByPath(getItem(position).getPath(), 100, 75));
				return item;
			}
		});
	}

	class DownloadRunnable implements Runnable {
		public void run() {
			// Stays the success message unless an IOException is caught; one failure skips any
			// kinds not yet downloaded.
			int message = R.string.downloadSuccess;
			try {
				ImageDownloader downloader = new ImageDownloader(ImageDownloader.DOWN_URL);
				for (int kind : new int[] { ImageDownloader.CARTON, ImageDownloader.XS, ImageDownloader.ANIMAL }) {
					downloader.download(kind, folder.getPath());
				}
			} catch (IOException e) {
				message = R.string.downloadFail;
			}
			final int text = message;
			// Toasts and adapters must be touched on the UI thread; showPictures re-lists the
			// folder so new files appear.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(PictureChoose.this, text, Toast.LENGTH_SHORT).show();
					showPictures();
				}
			});
		}
	}

	/**
	 * Round number of a picture file name: 12 for l12.jpg, 3 for d3.jpg, -1 for a name with no
	 * number.
	 */
	public static int getNumber(String name) {
		// Takes the first run of digits, so "a1b22" gives 1; a run too long for an int makes
		// parseInt throw.
		Matcher m = Pattern.compile("\\d+").matcher(name);
		return m.find() ? Integer.parseInt(m.group()) : -1;
	}
}
