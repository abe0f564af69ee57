package unnamed;

import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The privacy policy as premises: how the app works, location, rain alarm and services, each
 * accepted in turn and stored under its "privacyPolicy..." key in the global preferences. The
 * services premise also stores the analytics opt-in and the crash and configuration switches;
 * accepting it accepts the privacy policy. Subclasses append premises of their own.
 */
public class PrivacyPolicyFragment extends PremiseFragment {

	/**
	 * A premise of text options that stores its key when accepted and then moves on. Switch
	 * options store their state along with it.
	 */
	public class StoredPremise extends ListPremise {
		final String key;

		public StoredPremise(String key, int title, List<OptionItem> options) {
			super(R.drawable.verified_user_fill0_wght400_grad0_opsz24, title, R.string.agree, options);
			this.key = key;
		}

		@Override
		public boolean isAccepted() {
			return preferences.getBoolean(key, false);
		}

		@Override
		public void setAccepted(boolean accepted) {
			SharedPreferences.Editor edit = preferences.edit();
			edit.putBoolean(key, true);
			for (OptionItem option : options) {
				if (option instanceof SwitchOption) {
					SwitchOption switchOption = (SwitchOption) option;
					edit.putBoolean(switchOption.prefKey, switchOption.toggle.isChecked());
				}
			}
			if (key.equals("privacyPolicyServices")) {
				edit.putBoolean("privacyPolicy", true);
			}
			edit.apply();
			proceed();
		}
	}

	public List<PremiseItem> buildItems() {
		List<PremiseItem> items = new ArrayList<>();
		items.add(new StoredPremise("privacyPolicyHowTo", R.string.privacy_howto,
				Arrays.asList(new OptionItem(0, R.string.privacy_howtoHint))));
		items.add(new StoredPremise("privacyPolicyLocation", R.string.privacy_location,
				Arrays.asList(new OptionItem(0, R.string.privacy_locationHint))));
		items.add(new StoredPremise("privacyPolicyAlarm", R.string.privacy_alarm,
				Arrays.asList(new OptionItem(0, R.string.privacy_alarmHint))));
		items.add(new StoredPremise("privacyPolicyServices", R.string.privacy_services, Arrays.asList(
				new OptionItem(0, R.string.privacy_servicesHint),
				new SwitchOption(R.string.privacy_analytics, R.string.privacy_analyticsHint, 0, Analytics.PREFERENCES_OPT_IN, false),
				new SwitchOption(R.string.privacy_crash, R.string.privacy_crashHint, 0, "privacyPolicy_crash", true),
				new SwitchOption(R.string.privacy_config, R.string.privacy_configHint, 0, "privacyPolicy_config", true))));
		return items;
	}

	/**
	 * Moves on to the next premise; once every premise is accepted the screen closes with
	 * RESULT_OK.
	 */
	public void proceed() {
		if (isAllAccepted()) {
			finishIfAllAccepted();
			getActivity().finish();
		} else if (currentIndex + 1 < premises.size()) {
			selectPremise(currentIndex + 1);
		}
	}

	/**
	 * Shows the stored switch states again, after something other than this screen changed them.
	 */
	public void refresh() {
		for (PremiseItem item : premises) {
			if (item instanceof ListPremise) {
				for (OptionItem option : ((ListPremise) item).options) {
					if (option instanceof SwitchOption && ((SwitchOption) option).toggle != null) {
						SwitchOption switchOption = (SwitchOption) option;
						switchOption.toggle.setChecked(preferences.getBoolean(switchOption.prefKey, switchOption.defaultValue));
					}
				}
			}
		}
	}

	@Override
	public List<PremiseItem> createPremises() {
		return buildItems();
	}

	@Override
	public boolean isPreAccepted() {
		return preferences.getBoolean("privacyPolicy", false);
	}

	@Override
	public SharedPreferences loadPreferences() {
		return LocationHelper.getPreferences(getActivity(), null);
	}

	@Override
	public void prepareViews() {
	}

	/**
	 * A clean start forgets which premises were accepted.
	 */
	@Override
	public void editPreferences(SharedPreferences.Editor editor) {
		for (String key : new String[]{"privacyPolicyHowTo", "privacyPolicyLocation", "privacyPolicyAlarm", "privacyPolicyServices"}) {
			editor.remove(key);
		}
	}

	@Override
	public int getThemeRes() {
		return androidx.appcompat.R.style.Theme_AppCompat_Light;
	}

	@Override
	public int getBackgroundColor() {
		return Color.WHITE;
	}

	@Override
	public int getTextColor() {
		return 0xDE000000;
	}

	@Override
	public int getIconTint() {
		return Color.WHITE;
	}

	@Override
	public int getProgressColor() {
		return ContextCompat.getColor(getActivity(), R.color.accent);
	}

	@Override
	public int getActionBarColor() {
		return ContextCompat.getColor(getActivity(), R.color.primary);
	}

	@Override
	public int getButtonTintRes() {
		return R.color.accent;
	}

	@Override
	public int getButtonTextColor() {
		return Color.WHITE;
	}

	@Override
	public int getRippleColorRes() {
		return R.color.primary;
	}

	@Override
	public int getHomeIconRes() {
		return androidx.appcompat.R.drawable.abc_ic_ab_back_material;
	}

	@Override
	public int getTitleRes() {
		return R.string.main_privacyPolicy;
	}
}
