/*
 * Turns a picture into a Bitmap, either by streaming a content URI through the content resolver or
 * from a drawable resource id. A URI that cannot be opened or decoded gives null.
 */
package com.norletor.apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

/**
 * Decodes the caller's photo from a picked image or from a drawable resource.
 */
public class BitmapLoader {

	/** Returns the image at uri, or null when it cannot be read. */
	public static Bitmap loadFromUri(Context context, Uri uri) {
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		}
	}

	public static Bitmap loadResource(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}
}
