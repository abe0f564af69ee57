/*
 * Fills the about screen with three parts: a header with the app name and installed version, a
 * privacy-policy hint that depends on whether the plus variant is licensed, and an about text with
 * a short device id formatted into it.
 */
package de.syrero.rain.core.help;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.syrero.rain.core.R;
import de.syrero.rain.core.util.Util;

public class AboutPrivacyPolicyDisclaimerFragment extends Fragment {

	/*
	 * (non-Javadoc)
	 * 
	 * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.help_about_privacypolicy_disclaimer, container,
						false);

		Context context = getActivity();

		TextView about1 = v.findViewById(R.id.help_appd_about1);
		String about = getText(Util.getAppName(context)).toString();
		// If the package lookup fails, the header shows the app name alone and the exception is
		// logged as a warning.
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			about += " " + info.versionName;
		} catch (NameNotFoundException e) {
			Log.w("RainAlarm", e);
		}
		about1.setText(about);

		TextView privacyPolicy = (TextView) v
				.findViewById(R.id.help_appd_privacyPolicy);
		privacyPolicy
				.setText(Util.isPlusAndLicensed(context) ? R.string.main_privacyPolicyHint2_plus
						: R.string.main_privacyPolicyHint2);

		TextView about2 = v.findViewById(R.id.help_appd_about2);
		// The value from Util.getDeviceIdLight fills the format argument of the help_aboutText
		// string.
		String aboutText = String.format(getString(R.string.help_aboutText),
				Util.getDeviceIdLight(context));
		about2.setText(aboutText);

		return v;
	}
}
