/*
 * Plays the device for the tests. It is registered as the media and contacts provider, and query
 * answers from the static rows map that setUp and the tests fill. setUp also makes "Alpha" the
 * system default ringtone. launch opens the app's launcher activity, and jpeg writes EXIF-tagged
 * pictures.
 */
package com.norletor.apps;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The host's parts that a device has: its ringtones and default ringtone, and the contacts and
 * media providers, which answer from the rows a test puts in; and the app's launcher start.
 */
public class Device extends ContentProvider {

	/**
	 * MediaStore's internal audio URI. Ringtone rows are put under it, and a ringtone's own URI is
	 * this URI plus "/" and its _id.
	 */
	static final String RINGTONES = "content://media/internal/audio/media";
	/** Rows by URI, each row a map from column to value; a URI ending in an id finds that row. */
	static final Map<String, List<Map<String, Object>>> rows = new HashMap<>();

	/**
	 * Arguments alternate column name and value. The LinkedHashMap keeps that order, which becomes
	 * the column order of a query with no projection. Rows for one URI are appended in call order.
	 */
	static void put(String uri, Object... columnsAndValues) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		rows.computeIfAbsent(uri, k -> new ArrayList<>()).add(row);
	}

	/** Sets up the ringtones "Alpha" (the default) and "Beta", the ring volume and the providers. */
	static void setUp() {
		Context ctx = RuntimeEnvironment.getApplication();
		// rows is static and outlives a test, so it is emptied first.
		rows.clear();
		put(RINGTONES, "_id", 1L, "title", "Alpha", "title_key", "alpha");
		put(RINGTONES, "_id", 2L, "title", "Beta", "title_key", "beta");
		// Both authorities map to this class and read the same rows map.
		Robolectric.setupContentProvider(Device.class, "media");
		Robolectric.setupContentProvider(Device.class, "com.android.contacts");
		((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(
				AudioManager.STREAM_RING, 5, 0);
		Settings.System.putString(ctx.getContentResolver(), Settings.System.RINGTONE, RINGTONES + "/1");
		for (String uri : new String[] { RINGTONES + "/1", RINGTONES + "/2" }) {
			// Each ringtone URI gets media info 1000 ms long, so that the shadow media player can
			// prepare and play it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Uri.parse(uri)),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
	}

	/** Starts the activity that the launcher intent names, as Android would. */
	@SuppressWarnings("unchecked")
	static ActivityController<Activity> launch(Intent extras) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The intent comes from the manifest, so the test opens whichever activity the launcher
		// would.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		launch.putExtras(extras);
		Class<Activity> cls = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
		return Robolectric.buildActivity(cls, launch).setup();
	}

	/** Writes a w x h JPEG picture whose EXIF data gives the orientation. */
	static File jpeg(File file, int w, int h, int orientation) throws Exception {
		file.getParentFile().mkdirs();
		// ImageIO writes a black w x h JPEG, and ExifInterface then adds the orientation tag to
		// that file.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return file;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// A URI that was put exactly is answered from its own rows. Otherwise a trailing "/digits"
		// is stripped, and rows whose _id matches it are kept. For example, RINGTONES + "/2" has
		// no rows of its own, so the RINGTONES rows are searched and the one with _id 2L is
		// returned, because String.valueOf(2L) is "2".
		List<Map<String, Object>> found = rows.get(uri.toString());
		if (found == null) {
			found = new ArrayList<>();
			for (Map<String, Object> row : rows.getOrDefault(uri.toString().replaceAll("/\\d+$", ""),
					Collections.emptyList())) {
				if (String.valueOf(row.get("_id")).equals(uri.getLastPathSegment())) {
					found.add(row);
				}
			}
		}
		// Selection, arguments and order are ignored, so every row found is returned. A null
		// projection takes the first row's columns, or no columns when nothing matched.
		if (projection == null) {
			projection = found.isEmpty() ? new String[0] : found.get(0).keySet().toArray(new String[0]);
		}
		MatrixCursor c = new MatrixCursor(projection);
		for (Map<String, Object> row : found) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				// A quoted column asks for that text itself.
				String col = projection[i];
				// A column the row lacks comes back as null.
				values[i] = col.startsWith("\"") ? col.replace("\"", "") : row.get(col);
			}
			c.addRow(values);
		}
		return c;
	}

	/** The media scanner, which Android asks about a file handed to the camera. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		return extras;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
