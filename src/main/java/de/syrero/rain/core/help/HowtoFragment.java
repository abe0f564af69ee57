/*
 * Shows the static how-to layout; it is inflated without attaching to the container because the
 * fragment manager adds the returned view itself.
 */
package de.syrero.rain.core.help;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.syrero.rain.core.R;

public class HowtoFragment extends Fragment {

	/*
	 * (non-Javadoc)
	 * 
	 * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.help_howto, container, false);
		return v;
	}

}
