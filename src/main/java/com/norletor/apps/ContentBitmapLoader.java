/*
 * Decodes a picked contact's photo: the picker's result intent gives the contact URI, the contacts
 * provider opens the photo stream and BitmapFactory decodes it.
 */
package com.norletor.apps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import java.io.InputStream;

/**
 * Decodes a contact's photo from the contacts provider.
 */
public class ContentBitmapLoader {

	/** Returns the photo of the contact at contactUri, or null when it has none. */
	public static Bitmap loadFromUri(Context context, Uri contactUri) {
		try (InputStream in = Contacts.openContactPhotoInputStream(context.getContentResolver(),
				contactUri)) {
			// The provider gives a null stream for a contact without a photo, so null comes back
			// without decoding.
			return in == null ? null : BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		}
	}

	/** Returns the photo of the contact that the picker's result intent names. */
	public static Bitmap loadFromIntent(Context context, Intent data) {
		return loadFromUri(context, data.getData());
	}
}
