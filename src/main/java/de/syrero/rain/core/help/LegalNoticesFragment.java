/*
 * Shows the legal notices screen and loads the attribution text off the main thread. onCreateView
 * inflates the layout and starts ReadNotices. ReadNotices turns on the activity's progress
 * indicator and reads the text from MyVariant in the background. It then puts the text into the
 * text view and turns the indicator off.
 */
package de.syrero.rain.core.help;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.syrero.android.core.util.ParallelAsyncTask;
import de.syrero.rain.core.MyVariant;
import de.syrero.rain.core.R;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.widget.SimpleFragmentActivity;

public class LegalNoticesFragment extends Fragment {

	/*
	 * (non-Javadoc)
	 * 
	 * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.help_legal_notices, container,
				false);

		Activity activity = getActivity();

		if (activity instanceof SimpleFragmentActivity)
			activity.setTitle(R.string.help_legalNotices);

		new ReadNotices(this).executeParallel();

		return v;
	}

	private static class ReadNotices extends ParallelAsyncTask<Void, Void, Void> {

		final LegalNoticesFragment fragment;
		/**
		 * Null until onPreExecute stores the fragment's activity; doInBackground depends on that
		 * having run first.
		 */
		Activity context = null;
		String notices = null;

		ReadNotices(LegalNoticesFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected Void doInBackground(Void... dummy) {
			Util.prepareCatcher(context);

			MyVariant variant = MyVariant.getInstance(context);
			notices = variant.getAttribution(context);

			return null;
		}

		@Override
		protected void onPostExecute(Void dummy) {
			super.onPostExecute(dummy);

			View v = fragment.getView();

			// If the fragment's view is already gone, the result is dropped and the progress
			// indicator is left on.
			if (v != null) {
				TextView licenses = (TextView) v
						.findViewById(R.id.help_legalNoticesText);
				licenses.setText(notices);

				context.setProgressBarIndeterminateVisibility(false);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			context = fragment.getActivity();
			context.setProgressBarIndeterminateVisibility(true);
		}
	}
}
