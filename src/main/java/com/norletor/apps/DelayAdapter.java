/*
 * Supplies list rows whose check marks come from the adapter's own checkedItems rather than from
 * the ListView. The public constructor loads the six delay labels. The package-private one lets a
 * subclass such as RingAdapter start from an empty list and add its own labels.
 */
package com.norletor.apps;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import com.smartech.fake.phone.call.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the delay dialog, in the order of SettingActivity's delayIndex: 15 s, 30 s, 1 min,
 * 2 min, 5 min and 10 min. A row shows as checked while checkedItems holds its position.
 */
public class DelayAdapter extends ArrayAdapter<String> {

	private static final int[] DELAY_LABELS = { R.string.time_delay_15s, R.string.time_delay_30s,
			R.string.time_delay_1m, R.string.time_delay_2m, R.string.time_delay_5m,
			R.string.time_delay_10m };

	/**
	 * A position marked true shows a check, and a position never put reads as false, so a new
	 * adapter shows no row checked.
	 */
	public SparseBooleanArray checkedItems = new SparseBooleanArray();

	public DelayAdapter(Context context) {
		this(context, new ArrayList<String>());
		for (int label : DELAY_LABELS) {
			add(context.getString(label));
		}
	}

	DelayAdapter(Context context, List<String> labels) {
		super(context, 0, labels);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The check mark sits inside a plain frame, so that the list's own choice state does not
		// replace checkedItems.
		ViewGroup row = (ViewGroup) convertView;
		// A recycled row already holds the inflated CheckedTextView as child 0, so inflating is
		// done only for a new row.
		if (row == null) {
			row = new FrameLayout(getContext());
			LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_single_choice,
					row);
		}
		CheckedTextView text = (CheckedTextView) row.getChildAt(0);
		text.setText(getItem(position));
		text.setChecked(checkedItems.get(position));
		return row;
	}

	public static class ViewHolder {

		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}
}
