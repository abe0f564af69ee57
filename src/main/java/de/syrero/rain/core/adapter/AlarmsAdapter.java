/*
 * Shows alarm rows from a cursor, each with an enabled checkbox and a name, and gives one chosen
 * row a fixed dark background. newView and newDropDownView store each row's child views in a weak
 * map keyed by the row view, and bindView reads that map instead of searching the row again. The
 * name comes from cursor column 1 and the checkbox from the integer in column 2. setSelected picks
 * which position getView highlights.
 */
package de.syrero.rain.core.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.syrero.rain.core.R;

import java.util.WeakHashMap;

public class AlarmsAdapter extends SimpleCursorAdapter {
	private static final String[] from = new String[] { "_id", "name" };
	private static final int[] to = new int[] { R.id.alarms_enabled,
			R.id.alarms_name };

	/**
	 * bindView reads these cursor positions directly, aligned with to, so the query's column order
	 * must put the name at 1 and the enabled flag at 2.
	 */
	private int[] mFrom = new int[] { 2, 1 };
	private int enabledIndex = 2;

	private int padding;
	/**
	 * Weak keys let discarded row views drop out of the map without explicit removal.
	 */
	private final WeakHashMap mHolders = new WeakHashMap();
	/**
	 * -1 matches no list position, so no row is highlighted.
	 */
	private int selectedIndex = -1;

	public AlarmsAdapter(Context context, Cursor cursor) {
		super(context, R.layout.alarms_row, cursor, from, to);
		// The cast applies to the scaled value: density 1.5 gives 15 px.
		padding = (int) (context.getResources().getDisplayMetrics().density * 10);
	}

	/**
	 * Looks each target up once, in the order of to, so index 0 holds the checkbox and index 1 the
	 * name.
	 */
	private View generateViewHolder(View view) {
		final View[] holder = new View[to.length];
		for (int i = 0; i < holder.length; i++) {
			holder[i] = view.findViewById(to[i]);
		}
		this.mHolders.put(view, holder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final View[] holder = (View[]) mHolders.get(view);
		
		final ViewBinder binder = getViewBinder();
		boolean bound = false;

		final int count = to.length;
		final int[] from = mFrom;

		View v;
		String text;

		// index 0 is the enabled checkbox, which is bound separately below
		for (int i = 1; i < count; i++) {
			v = holder[i];

			if (v != null) {
				text = cursor.getString(from[i]);

				bound = false;
				if (binder != null) {
					bound = binder.setViewValue(v, cursor, from[i]);
				}

				if (!bound) {
					setViewText((TextView) v, text);
				}
			}
		}

		// Only the value 1 checks the box; 0 or any other integer leaves it unchecked.
		final int enabled = cursor.getInt(this.enabledIndex);
		((CheckBox) holder[0]).setChecked(enabled == 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		if (selectedIndex == position)
			v.setBackgroundColor(Color.argb(255, 51, 51, 57));
		else
			v.setBackgroundResource(android.R.drawable.list_selector_background);

		// Padding is reapplied after the background, because a background drawable can bring its
		// own padding.
		v.setPadding(padding, padding, padding, padding);
		return v;
	}

	@Override
	public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
		View result = super.newDropDownView(context, cursor, parent);
		result = generateViewHolder(result);
		return result;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View result = super.newView(context, cursor, parent);
		result = generateViewHolder(result);
		return result;
	}

	/**
	 * Only stored; the highlight shows when getView next runs for that position.
	 */
	public void setSelected(int index) {
		this.selectedIndex = index;
	}
}
