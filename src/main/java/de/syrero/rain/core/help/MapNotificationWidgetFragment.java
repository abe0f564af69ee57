/*
 * Shows the map, notification and widget how-to with an embedded sample widget. The sample's look
 * follows the theme stored for the widget named in the realWidgetId extra, or for id -1 when that
 * extra is absent.
 */
package de.syrero.rain.core.help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.syrero.rain.core.R;
import de.syrero.rain.core.util.Util;

public class MapNotificationWidgetFragment extends Fragment {

	/*
	 * (non-Javadoc)
	 * 
	 * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.howto_map_notification_widget,
				container, false);

		Activity activity = getActivity();
		Intent intent = activity.getIntent();

		int realWidgetId = -1;
		if (intent.hasExtra("realWidgetId"))
			realWidgetId = intent.getIntExtra("realWidgetId",
					-1);

		ViewGroup widgetContainer = (ViewGroup) v
				.findViewById(R.id.help_howto_widget);
		// Layouts without the widget container skip the sample entirely.
		if (widgetContainer != null) {

			SharedPreferences preferences = Util.getPreferences(activity,
					realWidgetId);
			int layout = -1;

			// determine widget layout

			int type = preferences.getInt("widgetTheme_type", 2);

			if (type == 2)
				layout = R.layout.howto_widget_holo;
			else if (type == 1)
				layout = R.layout.howto_widget_gingerbread;
			else if (type == 0)
				layout = R.layout.howto_widget_classic;

			LayoutInflater widgetInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Unlike the outer view, the sample is attached directly to its container.
			widgetInflater.inflate(layout, widgetContainer);
		}

		return v;
	}
}
