/*
 * Runs the configuration dialog for one home-screen weather widget, where the user picks a
 * location, a background and whether the name is shown, with a live scaled preview. onCreate reads
 * the widget id from the launching intent and loads stored choices from per-widget preferences,
 * letting saved instance state override them. It then wires the spinners and the switch, and each
 * of them writes a selected* field and calls updatePreview. updatePreview draws cached weather or
 * a sample, and when the widget is unlocked and data is missing it fetches on a single-thread
 * executor and redraws on the UI thread. Only the OK button reaches save, which persists the
 * choices and returns RESULT_OK with the widget id.
 */
package de.syrero.android.core.weatherwidget;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TableLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AlternativeResultHost;
import unnamed.DebugLog;
import unnamed.StringRes2;
import unnamed.ErrorReporter;
import unnamed.ForecastHost;
import unnamed.ConfigureActivityHandler;
import unnamed.LocationHelper;
import unnamed.WidgetIdLookup;
import unnamed.ErrorHandler;
import unnamed.DrawableRes;
import unnamed.ResourceIds2;
import unnamed.LayoutIds;

public class WeatherWidgetConfigureActivity extends FragmentActivity implements ForecastHost, AlternativeResultHost {
	/**
	 * Keys for the unsaved choices kept across recreation; onSaveInstanceState writes them and
	 * onCreate reads them after the preferences.
	 */
	private static final String STATE_LOCATION = "location";
	private static final String STATE_BACKGROUND = "background";
	private static final String STATE_SHOW_NAME = "showName";

	/**
	 * Stays INVALID_APPWIDGET_ID unless the intent carries an id, in which case onCreate finishes
	 * at once and the view fields stay null.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private String selectedLocationId;
	private int selectedBackground = 0;
	private boolean selectedShowName;
	private String[] locationIds;
	/**
	 * Widget width at index 0 and height at index 1, in dp, since updatePreview multiplies them by
	 * display density to get pixels.
	 */
	private int[] widgetSize;
	private View content;
	private FrameLayout preview;
	private View previewLock;
	private View previewLockScrim;
	private Dialog dialog;
	private ConfigureActivityHandler purchaseController;
	/**
	 * Bitmap owned by this activity; it is recycled before each re-render and in onDestroy.
	 */
	private Bitmap previewBitmap;
	/**
	 * Registered through setResult(callback) and given first refusal of every onActivityResult.
	 */
	private AlternativeResultHost.ActivityResultCallback alternativeActivityResult;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before anything else, so every exit path other than save reports a cancelled
		// configuration to the widget host.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();
		if (intent != null) {
			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		selectedLocationId = LocationHelper.getLocationId(this, appWidgetId);

		SharedPreferences preferences = WidgetIdLookup.getWidgetPreferences(this, appWidgetId);
		// Choices come from the widget preferences first, then from saved state, and the
		// background is finally checked against WidgetTheme.
		selectedBackground = preferences.getInt("widgetTheme_bg", Metrics.get().getDefaultTheme());
		selectedShowName = preferences.getBoolean("weatherWidget_showName", false);
		if (savedInstanceState != null) {
			selectedLocationId = savedInstanceState.getString(STATE_LOCATION, selectedLocationId);
			selectedBackground = savedInstanceState.getInt(STATE_BACKGROUND, selectedBackground);
			selectedShowName = savedInstanceState.getBoolean(STATE_SHOW_NAME, selectedShowName);
		}

		// Replaces an invalid background from either source with the default theme, so the spinner
		// and renderer only see accepted values.
		if (!WidgetTheme.isValidBackground(selectedBackground)) {
			selectedBackground = Metrics.get().getDefaultTheme();
		}

		content = LayoutInflater.from(this).inflate(LayoutIds.weather_widget_theme, null);

		TableLayout table = content.findViewById(ResourceIds2.table);
		// Lets column 1 shrink so long location or theme names stay inside the dialog width.
		table.setColumnShrinkable(1, true);

		preview = content.findViewById(ResourceIds2.preview);
		previewLock = content.findViewById(ResourceIds2.preview_lock);
		previewLockScrim = content.findViewById(ResourceIds2.preview_lock_scrim);
		widgetSize = WidgetIdLookup.getWidgetSize(this, appWidgetId);

		FrameLayout previewFrame = content.findViewById(ResourceIds2.preview_frame);
		// Must run before updatePreview, because it replaces non-positive sizes and sets
		// previewScale.
		configurePreviewSize(previewFrame);

		Spinner locationSpinner = content.findViewById(ResourceIds2.location);
		configureLocationSpinner(locationSpinner);

		Spinner backgroundSpinner = content.findViewById(ResourceIds2.background);
		configureBackgroundSpinner(backgroundSpinner);

		MaterialSwitch showNameSwitch = content.findViewById(ResourceIds2.show_name);
		showNameSwitch.setChecked(selectedShowName);
		showNameSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			selectedShowName = isChecked;
			updatePreview();
		});

		configurePurchase();
		updatePreview();

		// OK saves, while Cancel and back only finish, so RESULT_CANCELED stays in place for them.
		dialog = new MaterialAlertDialogBuilder(this).setTitle(StringRes2.weather_weather)
				.setIcon(DrawableRes.ic_mode_edit_white_24dp).setView(content)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> save())
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> finish())
				.setOnCancelListener(dialog -> finish()).create();
		dialog.show();
	}

	@Override
	public void onDestroy() {
		// Interrupts any running preview fetch; UI callbacks that were already queued check
		// isDestroyed before redrawing.
		previewLoadExecutor.shutdownNow();

		if (purchaseController != null) {
			purchaseController.onDestroy();
			purchaseController = null;
		}

		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		if (
				previewBitmap != null && !previewBitmap.isRecycled()) {
			previewBitmap.recycle();
			previewBitmap = null;
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (purchaseController != null) {
			purchaseController.onPause();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The callback returns true when it consumed the result; otherwise the default handling
		// runs.
		if (alternativeActivityResult == null
				|| !alternativeActivityResult.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_LOCATION, selectedLocationId);
		outState.putInt(STATE_BACKGROUND, selectedBackground);
		outState.putBoolean(STATE_SHOW_NAME, selectedShowName);
	}

	@Override
	public void setResult(AlternativeResultHost.ActivityResultCallback callback) {
		alternativeActivityResult = callback;
	}

	/**
	 * Hides the buy view when the widget is already unlocked, when no purchase class is named, or
	 * when that class is absent. Otherwise it builds the class with its no-arg constructor and
	 * attaches it to the dialog content. Any other exception is reported, and the buy view stays
	 * visible.
	 */
	private void configurePurchase() {
		View buy = content.findViewById(ResourceIds2.weather_widget_buy);
		Metrics.Settings metrics = Metrics.get();
		if (metrics.isUnlocked(this)) {
			buy.setVisibility(View.GONE);
			return;
		}

		try {
			String className = metrics.getPurchaseClassName();
			if (className == null) {
				buy.setVisibility(View.GONE);
				return;
			}
			// purchase UI is optional and loaded by reflection
			purchaseController = (ConfigureActivityHandler) Class.forName(className).getConstructor().newInstance();
			// The unlock callback removes the lock overlay, redraws the now unlocked preview and
			// schedules an update for the selected location from now.
			purchaseController.attachToActivity(this, content, () -> {
				previewLock.setVisibility(View.GONE);
				previewLockScrim.setVisibility(View.GONE);
				updatePreview();
				WeatherWidgetUpdaterWorker.scheduleUpdate(this, selectedLocationId, System.currentTimeMillis());
			});
		} catch (ClassNotFoundException e) {
			buy.setVisibility(View.GONE);
		} catch (Exception e) {
			ErrorHandler.report(e);
		}
	}

	/**
	 * Builds the labels in the order of backgroundIds, so a spinner position maps straight back to
	 * an id. The selection stays at 0 when the current background is not in the list.
	 */
	private void configureBackgroundSpinner(Spinner backgroundSpinner) {
		int[] backgroundIds = Metrics.get().getBackgroundIds();
		CharSequence[] backgroundNames = new CharSequence[backgroundIds.length];
		int selected = 0;
		for (int i = 0; i < backgroundIds.length; i++) {
			backgroundNames[i] = getText(getBackgroundName(backgroundIds[i]));
			if (backgroundIds[i] == selectedBackground) {
				selected = i;
			}
		}

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
				backgroundNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		backgroundSpinner.setAdapter(adapter);
		backgroundSpinner.setSelection(selected);
		backgroundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedBackground = backgroundIds[position];
				updatePreview();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void configureLocationSpinner(Spinner locationSpinner) {
		// Kept in a field because the listener maps spinner positions back through this array.
		locationIds = LocationHelper.getLocationIds(this);
		CharSequence[] locationNames = new CharSequence[locationIds.length];
		int selected = 0;
		for (int i = 0; i < locationIds.length; i++) {
			locationNames[i] = LocationHelper.getName(this, locationIds[i]);
			// Uses sameLocation, so a null selection matches only a null id, and with no match the
			// first location stays selected.
			if (sameLocation(locationIds[i], selectedLocationId)) {
				selected = i;
			}
		}

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
				locationNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		locationSpinner.setAdapter(adapter);
		locationSpinner.setSelection(selected);
		locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedLocationId = locationIds[position];
				updatePreview();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Returns early when onCreate stopped before the views and size existed, which the spinner and
	 * switch callbacks could otherwise hit.
	 */
	private void updatePreview() {
		if (preview == null || widgetSize == null) {
			return;
		}

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		long now = System.currentTimeMillis();
		WidgetWeather weather = WidgetWeather.loadCached(this, selectedLocationId, now);
		// forecast and alerts decide what a background fetch requests, and alerts is true whenever
		// either hasExtraSpace variant holds. needsForecast passes whether the cached data has
		// warnings as the flag.
		boolean forecast = WeatherWidgetRenderer.hasExtraSpace(this, widgetSize[0], widgetSize[1], true);
		boolean alerts = forecast
				|| WeatherWidgetRenderer.hasExtraSpace(this, widgetSize[0], widgetSize[1], false);
		boolean needsForecast = weather != null
				&& WeatherWidgetRenderer.hasExtraSpace(this, widgetSize[0], widgetSize[1], weather.warnings != null);
		// Cached data is unusable when there is none, when current conditions are missing, or when
		// the size needs a forecast that is missing.
		boolean missing = weather == null || weather.currentMissing || (needsForecast && weather.forecastMissing);
		boolean unlocked = Metrics.get().isUnlocked(this);
		// without usable cached data, show sample weather and fetch real data in the background
		if (missing) {
			if (unlocked) {
				loadPreviewWeather(selectedLocationId, forecast, alerts);
			}
			weather = WidgetWeather.createSample(this, LocationHelper.getName(this, selectedLocationId));
		}

		// Converts dp to px, for example 180 dp at density 2.75 gives 495 px. The view is then
		// scaled by previewScale around its top-left corner so it fits the frame sized by
		// configurePreviewSize.
		int widthPx = Math.round(widgetSize[0] * metrics.density);
		int heightPx = Math.round(widgetSize[1] * metrics.density);
		View widget = LayoutInflater.from(this).inflate(LayoutIds.widget_weather, preview, false);
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(widthPx, heightPx);
		widget.setPivotX(0);
		widget.setPivotY(0);
		widget.setScaleX(previewScale);
		widget.setScaleY(previewScale);
		// Old views are removed before the bitmap they displayed is recycled.
		preview.removeAllViews();
		if (previewBitmap != null && !previewBitmap.isRecycled()) {
			previewBitmap.recycle();
			previewBitmap = null;
		}
		preview.addView(widget, frameParams);

		int background = WidgetTheme.resolve(this, selectedBackground);
		configurePreviewWidget(widget, weather, metrics, background);
		// The lock overlay and scrim are shown exactly when the widget is not unlocked.
		previewLock.setVisibility(unlocked ? View.GONE : View.VISIBLE);
		previewLockScrim.setVisibility(unlocked ? View.GONE : View.VISIBLE);
	}

	/**
	 * Fits the preview to 70% of screen width and 45% of screen height in dp, and enlarges small
	 * widgets only until they are 110 dp wide or 84 dp tall. For example, at 1080x1920 px and
	 * density 2.75, a 180x180 widget gets horizontal 1.527, vertical 1.745 and visibility 1.
	 * previewScale is then 1, and the frame becomes 180 dp, or 495 px.
	 */
	private void configurePreviewSize(FrameLayout previewFrame) {
		if (widgetSize[0] <= 0) {
			widgetSize[0] = 180;
		}
		if (widgetSize[1] <= 0) {
			widgetSize[1] = 180;
		}

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float horizontalScale = metrics.widthPixels / metrics.density * 0.70f / widgetSize[0];
		float verticalScale = metrics.heightPixels / metrics.density * 0.45f / widgetSize[1];
		float fitScale = Math.min(horizontalScale, verticalScale);
		float visibilityScale = Math.max(1f, Math.max(110f / widgetSize[0], 84f / widgetSize[1]));
		previewScale = Math.min(fitScale, visibilityScale);
		int previewWidthDp = Math.max(40, Math.round(widgetSize[0] * previewScale));
		int previewHeightDp = Math.max(40, Math.round(widgetSize[1] * previewScale));
		ViewGroup.LayoutParams params = previewFrame.getLayoutParams();
		params.width = Math.round(previewWidthDp * metrics.density);
		params.height = Math.round(previewHeightDp * metrics.density);
		previewFrame.setLayoutParams(params);
	}

	/**
	 * Written by configurePreviewSize and read by every updatePreview call.
	 */
	private float previewScale = 1f;

	/**
	 * Hides every content view, then shows one branch: a sync-problem icon, a scrolling row list
	 * for short heights, or a bitmap rendered like the real widget.
	 */
	private void configurePreviewWidget(View widget, WidgetWeather weather, DisplayMetrics metrics, int background) {
		ImageView image = widget.findViewById(android.R.id.background);
		image.setImageResource(WeatherWidgetRenderer.getBackgroundRes(background));
		View status = widget.findViewById(ResourceIds2.widget_status);
		ImageView statusIcon;
		View statusText;
		View staticContent = widget.findViewById(ResourceIds2.weather_static);
		View list = widget.findViewById(ResourceIds2.weather_list);
		View listMinimal = widget.findViewById(ResourceIds2.weather_list_minimal);
		View listMedium = widget.findViewById(ResourceIds2.weather_list_medium);
		View attribution = widget.findViewById(ResourceIds2.weather_attribution);
		status.setVisibility(View.GONE);
		staticContent.setVisibility(View.GONE);
		listMinimal.setVisibility(View.GONE);
		listMedium.setVisibility(View.GONE);
		list.setVisibility(View.GONE);
		attribution.setVisibility(View.GONE);

		boolean list2 = WeatherWidgetRenderer.isShortHeight(widgetSize[0], widgetSize[1]);
		if (WeatherWidgetRenderer.shouldShowSyncProblem(this, WeatherData.of(weather), widgetSize[0], widgetSize[1])) {
			statusIcon = widget.findViewById(ResourceIds2.status_icon);
			statusIcon.setImageResource(WeatherWidgetRenderer.isDarkStyle(background)
					? DrawableRes.ic_sync_problem_white_48dp : DrawableRes.ic_sync_problem_black_48dp);
			statusText = widget.findViewById(ResourceIds2.status_text);
			// Only the icon is shown, in white or black to match the dark or light background.
			statusText.setVisibility(View.GONE);
			status.setVisibility(View.VISIBLE);
		} else if (list2) {
			configurePreviewCollection(widget, weather, background);
		} else {
			// Both dimensions use the width-based scale, so the bitmap keeps the widget's dp
			// aspect ratio.
			float widthScale = WeatherWidgetRenderer.limitScale(metrics.density, widgetSize[0]);
			previewBitmap = WeatherWidgetRenderer.render(this, WeatherData.of(weather),
					Math.round(widgetSize[0] * widthScale), Math.round(widgetSize[1] * widthScale), widthScale,
					background, selectedShowName);
			ImageView staticImage = widget.findViewById(ResourceIds2.weather_static);
			staticImage.setImageBitmap(previewBitmap);
			staticImage.setContentDescription(weather.summary);
			staticImage.setVisibility(View.VISIBLE);
		}

		ImageView refresh = widget.findViewById(ResourceIds2.refresh);
		// The refresh button appears only in the list layout, and not at tiny widths.
		if (!list2 || WeatherWidgetRenderer.isTiny(widgetSize[0])) {
			refresh.setVisibility(View.GONE);
		} else {
			refresh.setBackgroundResource(WeatherWidgetRenderer.getRefreshBackgroundRes(background));
			refresh.setImageResource(WeatherWidgetRenderer.getRefreshIconRes(background));
			refresh.setContentDescription(getString(StringRes2.main_menu_refresh));
			refresh.setVisibility(View.VISIBLE);
		}
		image.setContentDescription(weather.summary);
	}

	private void configurePreviewCollection(View widget, WidgetWeather weather, int background) {
		// Chooses the list variant by width: tiny uses the minimal list, narrow uses the medium
		// one, and other widths use the full list.
		int listId = ResourceIds2.weather_list;
		if (WeatherWidgetRenderer.isTiny(widgetSize[0])) {
			listId = ResourceIds2.weather_list_minimal;
		} else if (WeatherWidgetRenderer.isNarrow(widgetSize[0])) {
			listId = ResourceIds2.weather_list_medium;
		}
		List<RemoteViews> rows = WeatherWidgetRemoteViewsService.createPreviewRows(this, weather, widgetSize[0],
				widgetSize[1], background, selectedShowName);
		ListView list = widget.findViewById(listId);
		list.setAdapter(new PreviewRowsAdapter(this, rows));
		list.setContentDescription(weather.summary);
		list.setNestedScrollingEnabled(true);
		// keep the dialog from stealing vertical scroll gestures while the list is touched
		list.setOnTouchListener((view, event) -> {
			int action = event.getActionMasked();
			view.getParent().requestDisallowInterceptTouchEvent(
					action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
			return false;
		});
		list.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the RemoteViews preview rows in an ordinary ListView. getView ignores convertView and
	 * applies the row each time, and item ids are just positions.
	 */
	public static final class PreviewRowsAdapter extends BaseAdapter {
		public final WeatherWidgetConfigureActivity activity;
		public final List<RemoteViews> rows;

		public PreviewRowsAdapter(WeatherWidgetConfigureActivity activity, List<RemoteViews> rows) {
			this.activity = activity;
			this.rows = rows;
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public RemoteViews getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return rows.get(position).apply(activity, parent);
		}
	}

	private void save() {
		// Read before moveWidget reassigns the widget, so the old location can be cleaned up
		// afterwards.
		String oldLocationId = LocationHelper.getLocationId(this, appWidgetId);
		// Writes both choices and drops the weatherWidget_rendered entry in one preferences edit.
		WidgetIdLookup.getWidgetPreferences(this, appWidgetId).edit().putInt("widgetTheme_bg", selectedBackground)
				.putBoolean("weatherWidget_showName", selectedShowName)
				.remove("weatherWidget_rendered").apply();
		LocationHelper.moveWidget(this, selectedLocationId, appWidgetId);
		if (!sameLocation(oldLocationId, selectedLocationId)) {
			// Periodic updates for the old location are cancelled only when no other widget of the
			// receiver class still uses it.
			if (!WidgetIdLookup.isLocationInUse(this, oldLocationId, Metrics.get().getReceiverClass())) {
				WeatherWidgetUpdaterWorker.cancelPeriodicUpdate(this, oldLocationId);
			}
			Metrics.get().logUsage(this, oldLocationId, "WeatherWidgetConfigureActivity");
		}

		Metrics.get().logUsage(this, selectedLocationId, "WeatherWidgetConfigureActivity");
		WeatherWidgetUpdaterWorker.scheduleUpdate(this, selectedLocationId, System.currentTimeMillis());

		Intent result = new Intent();
		result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// RESULT_OK with the widget id confirms the configuration to the host.
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * Null-safe equality in which two nulls count as the same location.
	 */
	private static boolean sameLocation(String first, String second) {
		if (first == null) {
			return second == null;
		}
		return first.equals(second);
	}

	/**
	 * Maps background ids 0 to 6 to their labels; any other id is logged and yields 0.
	 */
	private static int getBackgroundName(int background) {
		switch (background) {
			case 0:
				return StringRes2.config_widgetTheme_black;
			case 1:
				return StringRes2.config_widgetTheme_white;
			case 2:
				return StringRes2.config_widgetTheme_transparentWhite;
			case 3:
				return StringRes2.config_widgetTheme_transparentBlack;
			case 4:
				return StringRes2.config_widgetTheme_darkblue;
			case 5:
				return StringRes2.config_widgetTheme_lightblue;
			case 6:
				return StringRes2.config_locationMain_automatic;
			default:
				DebugLog.log("Unknown weather widget background");
				return 0;
		}
	}

	/**
	 * Without this guard, a fetch that leaves data missing would redraw, call this method again
	 * and loop. Instead, a location is retried only in a new activity, and the sample stays on
	 * screen.
	 */
	private void loadPreviewWeather(String locationId, boolean fetchForecast, boolean fetchAlerts) {
		// each location is fetched at most once per activity
		if (!previewLoadLocations.add(locationId)) {
			return;
		}

		previewLoadExecutor.execute(() -> {
			try {
				WeatherWidgetUpdaterWorker.fetchWeather(getApplicationContext(), locationId, true, fetchForecast,
						fetchAlerts);
			} catch (Exception e) {
				ErrorReporter.getInstance().logError(e);
			}

			// The preview is redrawn after the fetch even when it failed, and the redraw then uses
			// whatever the cache holds.
			runOnUiThread(() -> {
				// Drops the redraw when the activity is going away or the user has switched to
				// another location in the meantime.
				if (isFinishing() || isDestroyed() || !sameLocation(locationId, selectedLocationId)) {
					return;
				}
				updatePreview();
			});
		});
	}

	/**
	 * A single thread runs the preview fetches one at a time in submission order.
	 */
	private final ExecutorService previewLoadExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Changed only from loadPreviewWeather, which runs on the UI thread through updatePreview.
	 */
	private final Set<String> previewLoadLocations = new HashSet<>();
}
