/*
 * Gives the photo code what it needs to straighten a picture: the file path behind a URI, the turn
 * that the file's EXIF data records, and a free file name for the camera to write into.
 */
package com.norletor.apps;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;

import java.io.File;

/**
 * Finds where a picture is stored and how its EXIF data says it is turned, and names the file
 * that the camera writes.
 */
public class ImageRotationUtils {

	/** Returns the file path of the image at uri, or null when it has none. */
	public static String getPathFromUri(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// Any other scheme is looked up in the media store's DATA column. No row, a missing column
		// or any query failure falls through to null.
		try (Cursor c = context.getContentResolver().query(uri,
				new String[] { Images.Media.DATA }, null, null, null)) {
			if (c != null && c.moveToFirst()) {
				return c.getString(c.getColumnIndexOrThrow(Images.Media.DATA));
			}
		} catch (Exception e) {
		}
		return null;
	}

	/** Returns the EXIF rotation of the image at path: 0, 90, 180 or 270; 0 when unreadable. */
	public static int getRotationDegrees(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				// Orientations that flip or transpose the picture also give 0.
				default:
					return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/** Names a new picture file on external storage; the camera creates it. */
	public static File createCameraFile() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File file;
		long stamp = System.currentTimeMillis();
		// The stamp is raised until the name is free, so an existing IMG_1000.jpg leads to
		// IMG_1001.jpg.
		do {
			file = new File(dir, "IMG_" + stamp++ + ".jpg");
		} while (file.exists());
		return file;
	}
}
