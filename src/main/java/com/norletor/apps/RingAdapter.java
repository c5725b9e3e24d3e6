/*
 * Builds the ringtone dialog's rows from the device's ringtone titles, read through a
 * RingtoneManager cursor, and checks the row at checkedPosition.
 */
package com.norletor.apps;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;

import com.smartech.fake.phone.call.R;

import java.util.ArrayList;

/**
 * Rows of the ringtone dialog: row 0 is the default ringtone, and row n is the device's ringtone
 * at RingtoneManager position n - 1, shown by title.
 */
public class RingAdapter extends DelayAdapter {

	public RingAdapter(Context context, int checkedPosition) {
		// The package-private constructor starts from an empty list, so no delay labels come
		// before the ringtone titles.
		super(context, new ArrayList<String>());
		add(context.getString(R.string.default_ring));
		RingtoneManager ringManager = new RingtoneManager(context);
		ringManager.setType(RingtoneManager.TYPE_RINGTONE);
		Cursor c = ringManager.getCursor();
		while (c.moveToNext()) {
			add(c.getString(RingtoneManager.TITLE_COLUMN_INDEX));
		}
		c.close();
		checkedItems.put(checkedPosition, true);
	}
}
