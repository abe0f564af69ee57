/*
 * Builds a preference dialog where the user picks a widget's location, theme type, background and
 * radius, with a live preview of the result. onCreateDialog reads the fragment arguments, builds a
 * background adapter that greys out locked entries, and hands everything to
 * WidgetThemeDialogBuilder. Its build() loads stored values from the widget's and the default
 * SharedPreferences, wires four spinners and renders the first preview. Each spinner change
 * updates builder fields and calls drawPreview, which re-inflates the preview layout and fills it
 * with fixed sample values. OK stages the choice on the preference, and onDialogClosed saves it
 * and, if asked, finishes the host activity with a result.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.BidiFormatter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.syrero.rain.core.config.WidgetThemeDialogPreference;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.util.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;

/**
 * The fragment is passed to the builder as its positive click listener, its cancel listener and
 * its hook target, so one instance follows the dialog from creation to close.
 */
public class WidgetThemeDialogFragment extends BasePreferenceDialogFragment implements AppConstants, DialogInterface.OnClickListener {

    /**
     * Read from the "locationId" argument; null stands for the default preference set.
     */
    public String locationId = null;

    /**
     * Stays -1 until onCreateDialog reads the argument; onDialogClosed returns it to the activity
     * under "appWidgetId".
     */
    public int realWidgetId = -1;

    public Analytics widgetSettings;

    /**
     * When true, onDialogClosed sets the activity result and finishes the host activity, whether
     * the dialog was confirmed or cancelled.
     */
    public boolean closeActivity;

    /**
     * Picks a background drawable for android.R.id.background and a message text colour from the
     * theme type (2, 3 or any other value) and the background index 0–5. Even indices get white
     * text and odd ones get black. Indices 2 and 3 use the same transparent shape for every type
     * and differ only in text colour. An index outside 0–5 leaves both views untouched. Example:
     * themeType 3, background 4 gives shape_material_darkblue with white text.
     */
    public static void applyThemeToViews(final int themeType, final int background, final @NonNull WidgetThemeViewWrapper views) {
        // The inflated layout must contain an ImageView with this id, because setIconResource
        // casts whatever view it finds.
        final int R_id_background = android.R.id.background;

        if (themeType == 2) {
            if (background == 0) {
                views.setIconResource(R_id_background, Drawables.shape_holo);
                views.setTextColor3(ViewIds.message, 0xFFFFFFFF);
            } else if (background == 1) {
                views.setIconResource(R_id_background, Drawables.shape_holo_white);
                views.setTextColor3(ViewIds.message, 0xFF000000);
            } else if (background == 2) {
                views.setIconResource(R_id_background, Drawables.shape_transparent);
                views.setTextColor3(ViewIds.message, 0xFFFFFFFF);
            } else if (background == 3) {
                views.setIconResource(R_id_background, Drawables.shape_transparent);
                views.setTextColor3(ViewIds.message, 0xFF000000);
            } else if (background == 4) {
                views.setIconResource(R_id_background, Drawables.shape_holo_darkblue);
                views.setTextColor3(ViewIds.message, 0xFFFFFFFF);
            } else if (background == 5) {
                views.setIconResource(R_id_background, Drawables.shape_holo_lightblue);
                views.setTextColor3(ViewIds.message, 0xFF000000);
            }
        } else if (themeType == 3) {
            if (background == 0) {
                views.setIconResource(R_id_background, Drawables.shape_material);
                views.setTextColor3(ViewIds.message, 0xFFFFFFFF);
            } else if (background == 1) {
                views.setIconResource(R_id_background, Drawables.shape_material_white);
                views.setTextColor3(ViewIds.message, 0xFF000000);
            } else if (background == 2) {
                views.setIconResource(R_id_background, Drawables.shape_transparent);
                views.setTextColor3(ViewIds.message, 0xFFFFFFFF);
            } else if (background == 3) {
                views.setIconResource(R_id_background, Drawables.shape_transparent);
                views.setTextColor3(ViewIds.message, 0xFF000000);
            } else if (background == 4) {
                views.setIconResource(R_id_background, Drawables.shape_material_darkblue);
                views.setTextColor3(ViewIds.message, 0xFFFFFFFF);
            } else if (background == 5) {
                views.setIconResource(R_id_background, Drawables.shape_material_lightblue);
                views.setTextColor3(ViewIds.message, 0xFF000000);
            }
        } else {
            if (background == 0) {
                views.setIconResource(R_id_background, Drawables.shape);
                views.setTextColor3(ViewIds.message, 0xFFFFFFFF);
            } else if (background == 1) {
                views.setIconResource(R_id_background, Drawables.shape_white);
                views.setTextColor3(ViewIds.message, 0xFF000000);
            } else if (background == 2) {
                views.setIconResource(R_id_background, Drawables.shape_transparent);
                views.setTextColor3(ViewIds.message, 0xFFFFFFFF);
            } else if (background == 3) {
                views.setIconResource(R_id_background, Drawables.shape_transparent);
                views.setTextColor3(ViewIds.message, 0xFF000000);
            } else if (background == 4) {
                views.setIconResource(R_id_background, Drawables.shape_darkblue);
                views.setTextColor3(ViewIds.message, 0xFFFFFFFF);
            } else if (background == 5) {
                views.setIconResource(R_id_background, Drawables.shape_lightblue);
                views.setTextColor3(ViewIds.message, 0xFF000000);
            }

        }
    }

    /**
     * Empty hook. build() calls it right after inflating the dialog layout and before looking up
     * any view, so an override can adjust that view first.
     */
    public void onThemeViewCreated(final View v) {
    }

    /**
     * True if either the "widget" or the "display" feature is unlocked. The same result enables
     * the locked background entries and the radius spinner.
     */
    public boolean canUseExtendedThemes(final Context context) {
        return ConnectivityUtil.isUnlocked(context, "widget")
                || ConnectivityUtil.isUnlocked(getContext(), "display");
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The builder's OK handler calls this with BUTTON_POSITIVE after it has staged the chosen
        // theme on the preference.
        super.onClick(dialog, which);
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Assigned on each dialog creation.
        widgetSettings = Analytics.getInstance(getContext());

        // The arguments are required, because the reads below dereference the bundle without a
        // null check.
        final Bundle extras = getArguments();

        locationId = extras.getString("locationId");
        realWidgetId = extras.getInt("realWidgetId", -1);
        closeActivity = extras.getBoolean("closeActivity", false);

        // The order must match the background indices 0–5 that applyThemeToViews and drawPreview
        // switch on.
        final CharSequence[] sBackground = {getText(Strings.config_widgetTheme_black), getText(Strings.config_widgetTheme_white), getText(Strings.config_widgetTheme_transparentWhite), getText(Strings.config_widgetTheme_transparentBlack), getText(Strings.config_widgetTheme_darkblue), getText(Strings.config_widgetTheme_lightblue)};
        final ArrayAdapter<CharSequence> backgroundAdapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item, sBackground) {
            @Override
            public View getDropDownView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
                final View view = super.getDropDownView(position, convertView, parent);

                // The cast works because the drop-down row layout set below has a TextView as its
                // root.
                final TextView textView = (TextView) view;

                // Entries rejected by isEnabled are painted grey so the user can see which ones
                // are locked.
                if (!isEnabled(position)) {
                    textView.setTextColor(Color.GRAY);
                } else {
                    textView.setTextColor(Color.WHITE);
                }
                return view;
            }

            @Override
            public boolean isEnabled(final int position) {
                // Black (0) and dark blue (4) are always selectable. The other four need an
                // unlock, so a locked user can pick only those two.
                return position == 0 || position == 4 || canUseExtendedThemes(getContext());
            }
        };
        backgroundAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The radius spinner is enabled only when extended themes are unlocked.
        return new WidgetThemeDialogBuilder(getActivity(),
                locationId,
                realWidgetId,
                this,
                this,
                (WidgetThemeDialogPreference) getPreference(),
                this,
                backgroundAdapter,
                canUseExtendedThemes(getContext())).build();
    }

    @Override
    public void onDialogClosed(final boolean positiveResult) {
        // setTheme in the OK handler has already put the chosen values on the preference, so only
        // a positive close persists them.
        if (positiveResult) {
            final WidgetThemeDialogPreference preference = (WidgetThemeDialogPreference) getPreference();

            preference.save();
        }

        final Activity activity = getActivity();

        // Cancel reports RESULT_CANCELED. OK reports RESULT_OK with the widget id under
        // "appWidgetId", the extra that widget configuration activities return.
        if (closeActivity && activity != null) {
            if (!positiveResult) {
                activity.setResult(Activity.RESULT_CANCELED);
            } else {
                final Intent intent = new Intent();

                intent.putExtra("appWidgetId", realWidgetId);

                activity.setResult(Activity.RESULT_OK, intent);
            }
            activity.finish();
        }
    }

    /**
     * A small helper over a live view tree. Each setter looks up the id inside the container and
     * casts it. A missing id fails with a NullPointerException, and a view of the wrong type fails
     * with a ClassCastException.
     */
    public static class WidgetThemeViewWrapper {

        public View view;

        /**
         * Clears the container and inflates the layout into it, so it holds only the new preview.
         * Keeping the container as view means later lookups search the fresh content.
         */
        public WidgetThemeViewWrapper(final Context context, final ViewGroup container, final int layoutId) {
            view = container;

            container.removeAllViews();

            final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            li.inflate(layoutId, container);
        }

        public void setBitmap(final int id, final Bitmap value) {
            ((ImageView) view.findViewById(id)).setImageBitmap(value);
        }

        public void setIconResource(final int id, final int resourceId) {
            ((ImageView) view.findViewById(id)).setImageResource(resourceId);
        }

        /**
         * The maximum is set before the progress, so the progress is not clamped against an older
         * maximum.
         */
        public void setProgressBar(final int id, final int max, final int progress, final boolean indeterminate) {
            final ProgressBar bar = view.findViewById(id);
            bar.setMax(max);
            bar.setProgress(progress);
            bar.setIndeterminate(indeterminate);
        }

        public void setTextColor3(final int id, final int color) {
            ((TextView) view.findViewById(id)).setTextColor(color);
        }

        public void setText3(final int id, final CharSequence text) {
            ((TextView) view.findViewById(id)).setText(text);
        }

        public void setPadding2(final int id, final int left, final int top, final int right, final int bottom) {
            view.findViewById(id).setPadding(left, top, right, bottom);
        }

        public void setVisibility3(final int id, final int visibility) {
            view.findViewById(id).setVisibility(visibility);
        }
    }

    public static class WidgetThemeDialogBuilder {

        // builder parameter matching the calling fragment
        public Activity activity;
        /**
         * Starts as the fragment's location and is updated by the location spinner. A null entry
         * selects the default location.
         */
        public String selectedLocationId;
        public int widgetId;
        /**
         * The fragment, whose onClick the OK handler forwards to.
         */
        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnCancelListener cancelListener;
        public WidgetThemeDialogPreference preference;
        public WidgetThemeDialogFragment fragment;
        public ArrayAdapter<CharSequence> backgroundAdapter;
        /**
         * Copied to the radius spinner's enabled state.
         */
        public boolean radiusEnabled = false;

        // derived members
        public SharedPreferences defaultPreferences;
        public SharedPreferences locationPreferences;
        /**
         * The per-widget preferences that build() reads the stored background, type and radius
         * from.
         */
        public SharedPreferences widgetPreferences;

        public DisplayMetrics displayMetrics;

        public boolean isLargeWidget;
        public boolean isCompactWidget;
        public boolean isLocationSpecial;
        /**
         * Width and height in dp, after the fallback and half-screen limits in build().
         */
        public int[] previewSize;
        /**
         * The stored type 0–4 that setTheme saves. The theme spinner's position is 4 minus this
         * value.
         */
        public int themeType = 3;
        /**
         * The type the preview actually renders, which can differ from themeType for type 0 on
         * large or special widgets.
         */
        public int appliedThemeType = 3;
        /**
         * 1 means miles; any other value uses kilometres.
         */
        public int units = 0;

        /**
         * The radius choices in the user's unit. They are converted to kilometres only when
         * compared or stored.
         */
        public int[] distanceValues;
        /**
         * Background index 0–5, used both as the spinner position and as the case index in
         * applyThemeToViews.
         */
        public int background = 4;
        public String[] locationIds;
        public ViewGroup previewContainer;
        /**
         * Always held in kilometres; the miles options are multiplied by 1.609344 before they are
         * assigned.
         */
        public float radius = 0f;
        public Dialog dialog;


        public WidgetThemeDialogBuilder(final Activity fragmentActivity,
                                        final String fragmentLocationId,
                                        final int fragmentWidgetId,
                                        final DialogInterface.OnClickListener fragmentPositiveListener,
                                        final DialogInterface.OnCancelListener fragmentCancelListener,
                                        final WidgetThemeDialogPreference fragmentPreference,
                                        final WidgetThemeDialogFragment fragment,
                                        final ArrayAdapter<CharSequence> widgetThemeDialogFragmentBackgroundAdapter,
                                        final boolean radiusEnabled) {
            activity = fragmentActivity;
            selectedLocationId = fragmentLocationId;
            widgetId = fragmentWidgetId;
            positiveListener = fragmentPositiveListener;
            cancelListener = fragmentCancelListener;
            preference = fragmentPreference;
            this.fragment = fragment;

            // A null id yields the default preferences, and locationPreferences falls back to them
            // when no location is set.
            defaultPreferences = LocationHelper.getPreferences(activity, null);
            locationPreferences = selectedLocationId != null ? LocationHelper.getPreferences(activity, selectedLocationId) : defaultPreferences;
            widgetPreferences = WidgetIdLookup.getPreferences(activity, widgetId);

            backgroundAdapter = widgetThemeDialogFragmentBackgroundAdapter;
            this.radiusEnabled = radiusEnabled;

            displayMetrics = activity.getResources().getDisplayMetrics();
        }

        /**
         * Static forwarder to the builder's own drawPreview, used by the spinner callbacks.
         */
        public static void redrawPreview(final @NonNull WidgetThemeDialogBuilder builder,
                                         final Context context,
                                         final float radius,
                                         final ViewGroup viewContainer,
                                         final int themeBackground,
                                         final int themeType,
                                         final boolean isSpecial,
                                         final int[] previewSize) {
            builder.drawPreview(context, radius, viewContainer, themeBackground, themeType, isSpecial, previewSize);
        }

        /**
         * Reads the stored settings, adjusts the theme type for the widget kind, wires the
         * spinners, draws the first preview and creates the dialog. It returns null after
         * reporting an illegal state if the inflater or the layout is missing.
         */
        public Dialog build() {
            // binarySearch is meaningful only if the special id array is sorted ascending; a
            // non-negative result means the widget id is listed.
            isLocationSpecial = Arrays.binarySearch(AlarmScheduler.getSpecialWidgetIds(activity), widgetId) >= 0;

            // The returned array is adjusted in place below.
            previewSize = WidgetIdLookup.getWidgetSize(activity, widgetId);

            // limit the preview to half of the screen
            if (previewSize[0] <= 0) {
                // A width of zero or less falls back to 152 dp, and a height of zero or less to 84
                // dp. Example of the limit: widthPixels 1080 and density 3 give a 540 px
                // half-screen; a 200 dp width is 600 px, so it becomes 180 dp. widthPixels / 2 is
                // integer division done before dividing by density.
                previewSize[0] = 152;
            } else if (previewSize[0] * displayMetrics.density > displayMetrics.widthPixels / 2) {
                previewSize[0] = (int) (displayMetrics.widthPixels / 2 / displayMetrics.density);
            }
            if (previewSize[1] <= 0) {
                previewSize[1] = 84;
            } else if (previewSize[1] * displayMetrics.density > displayMetrics.heightPixels / 2) {
                previewSize[1] = (int) (displayMetrics.heightPixels / 2 / displayMetrics.density);
            }

            // Both flags are computed from the clamped size, so the size category follows the
            // preview size.
            isLargeWidget = WidgetConfig.isLarge(previewSize);
            isCompactWidget = AlarmScheduler.isCompact(previewSize);

            // The defaults 4 and 3 match the field initialisers.
            background = widgetPreferences.getInt("widgetTheme_bg", 4);
            themeType = widgetPreferences.getInt("widgetTheme_type", 3);
            appliedThemeType = themeType;
            radius = widgetPreferences.getFloat("widgetTheme_radius", Utils.getDefaultRadius(activity));

            // Units are stored as a string. A value that is not a number makes parseInt throw
            // NumberFormatException and abort build().
            units = Integer.parseInt(defaultPreferences.getString("units2", "" + Util.getDefaultUnits()));

            String sUnits;

            // Choosing the unit here also chooses the option list, and the radius labels show
            // those raw values with this unit label.
            if (units == 1) {
                sUnits = activity.getText(Strings.unit_miles).toString();

                distanceValues = AppConstants.snowIntensityLevels;
            } else {
                sUnits = activity.getText(Strings.unit_km).toString();

                distanceValues = rainIntensityLevels;
            }

            // A special widget cannot keep type 0, so both the stored and the rendered type become
            // 4. A large widget keeps 0 in storage but previews as type 1.
            if (isLocationSpecial && themeType == 0) {
                themeType = 4;

                appliedThemeType = 4;
            } else if (isLargeWidget && themeType == 0) {
                appliedThemeType = 1;
            }

            final LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (li == null) {
                Diagnostics.illegalState("li == null");
                return null;
            }

            final View v = li.inflate(Layouts.widget_theme, null);

            if (v == null) {
                Diagnostics.illegalState("v == null");
                return null;
            }

            fragment.onThemeViewCreated(v);

            final TableLayout tableLayout = v.findViewById(ViewIds.table);

            tableLayout.setColumnShrinkable(1, true);
            tableLayout.setColumnStretchable(1, false);

            final Spinner locationSpinner = v.findViewById(ViewIds.location);

            locationIds = LocationHelper.getLocationIds(activity);

            final CharSequence[] sLocations = new CharSequence[locationIds.length];

            int selectedLocationIndex = 0;

            // A null entry matches a null selection, and other entries match by equals. With no
            // match, index 0 stays selected.
            for (int i = 0; i < locationIds.length; i++) {
                if (locationIds[i] == null && selectedLocationId == null) {
                    selectedLocationIndex = i;
                } else if (locationIds[i] != null && selectedLocationId != null && locationIds[i].equals(selectedLocationId)) {
                    selectedLocationIndex = i;
                }
                sLocations[i] = LocationHelper.getName(activity, locationIds[i]);
            }
            final ArrayAdapter<CharSequence> locationSpinnerAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, sLocations);
            locationSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            locationSpinner.setAdapter(locationSpinnerAdapter);
            locationSpinner.setSelection(selectedLocationIndex);
            locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // The entry can be null, which puts the default location back into
                    // selectedLocationId.
                    selectedLocationId = locationIds[position];
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {

                }
            });

            final Spinner widgetThemeTypeSpinner = v.findViewById(ViewIds.type);

            // Positions 0–4 correspond to themeType 4 down to 0, so umbrella is type 4 and classic
            // is type 0.
            final CharSequence[] sTypes = {activity.getText(Strings.config_widgetTheme_umbrella), activity.getText(Strings.config_widgetTheme_material), activity.getText(Strings.config_widgetTheme_holo), activity.getText(Strings.config_widgetTheme_compact), activity.getText(Strings.config_widgetTheme_classic)};
            final ArrayAdapter<CharSequence> themeTypeSpinnerAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, sTypes);
            themeTypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            widgetThemeTypeSpinner.setAdapter(themeTypeSpinnerAdapter);
            // the spinner lists the theme types in reverse order
            widgetThemeTypeSpinner.setSelection(4 - themeType);
            widgetThemeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // Both fields are reset first. For example, position 2 (holo) gives type 2.
                    WidgetThemeDialogBuilder.this.themeType = WidgetThemeDialogBuilder.this.appliedThemeType = 4 - position;

                    int tType = themeType;

                    // Type 0 on a special widget is changed to 1 in storage as well. On a large
                    // widget only the preview switches to 1. tType is what gets drawn.
                    if (themeType == 0) {
                        if (isLocationSpecial) {
                            appliedThemeType = 1;

                            tType = themeType = 1;
                        } else if (isLargeWidget) {
                            appliedThemeType = 1;

                            tType = 1;
                        }
                    }
                    // previewContainer is read when the callback runs, not when it is registered,
                    // so it picks up the container assigned further down in build.
                    redrawPreview(WidgetThemeDialogBuilder.this, activity, radius, previewContainer, background, tType, isLocationSpecial, previewSize);
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {

                }
            });

            final Spinner backgroundSpinner = v.findViewById(ViewIds.bg);

            backgroundSpinner.setAdapter(backgroundAdapter);
            // The stored index is used directly as the position, so it must be in 0–5.
            backgroundSpinner.setSelection(background);
            backgroundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                    background = position;

                    // Passes appliedThemeType, so a large widget on type 0 keeps its type-1
                    // preview.
                    redrawPreview(WidgetThemeDialogBuilder.this, activity, radius, previewContainer, position, appliedThemeType, isLocationSpecial, previewSize);
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {

                }
            });

            final Spinner radiusSpinner = v.findViewById(ViewIds.radius);

            final String[] radiusValues = new String[distanceValues.length];
            // Shows at most one decimal place, for example 2.5 as "2.5" and 10 as "10".
            final NumberFormat formatter = new DecimalFormat("##0.#");
            float minDiff = Float.MAX_VALUE;
            int minIndex = 0;
            float val, diff;

            // Finds the option nearest to the stored radius, comparing in kilometres. Example: in
            // miles with a 16 km radius, options 5 and 10 become 8.05 and 16.09 km, with
            // differences 7.95 and 0.09, so 10 miles is selected. The strict < keeps the earlier
            // index on a tie.
            for (int i = 0; i < distanceValues.length; i++) {
                int dist = distanceValues[i];

                if (units == 1) {
                    // miles to km
                    val = dist * 1.609344F;
                } else {
                    val = dist;
                }
                if ((diff = Math.abs(radius - val)) < minDiff) {
                    minDiff = diff;
                    minIndex = i;
                }
                // The label shows the unconverted list value in the user's unit, passed with the
                // unit to the localized format string.
                radiusValues[i] = String.format(activity.getString(Strings.config_alarm_radiusValue), formatter.format(dist), sUnits);
            }
            final ArrayAdapter<CharSequence> radiusAdapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, radiusValues);
            radiusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            radiusSpinner.setAdapter(radiusAdapter);
            radiusSpinner.setSelection(minIndex);
            radiusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // Converted to kilometres so that radius keeps one unit whatever the display
                    // unit.
                    radius = distanceValues[position];
                    if (units == 1) {
                        // miles to km
                        radius = radius * 1.609344F;
                    }
                    redrawPreview(WidgetThemeDialogBuilder.this, activity, radius, previewContainer, background, appliedThemeType, isLocationSpecial, previewSize);
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {

                }
            });
            // When disabled, radius stays at its stored value, and OK saves that value.
            radiusSpinner.setEnabled(radiusEnabled);

            previewContainer = v.findViewById(ViewIds.viewx);
            // previewSize is in dp, so it is multiplied by density to get pixel layout sizes.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (previewSize[0] * displayMetrics.density), (int) (previewSize[1] * displayMetrics.density));
            previewContainer.setLayoutParams(params);

            // Draws the first preview before any spinner callback runs, using the type adjusted
            // above.
            drawPreview(activity, radius, previewContainer, background, appliedThemeType, isLocationSpecial, previewSize);

            final CharSequence title = AlarmScheduler.getWidgetTitle(activity, widgetId);

            // OK stages the stored themeType, not appliedThemeType, so a large widget keeps type 0
            // after saving. Only then does it forward to the fragment as BUTTON_POSITIVE.
            final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity).setOnCancelListener(cancelListener).setTitle(title).setIcon(Drawables.ic_mode_edit_white_24dp).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    preference.setTheme(WidgetThemeDialogBuilder.this.themeType, WidgetThemeDialogBuilder.this.background, WidgetThemeDialogBuilder.this.selectedLocationId, WidgetThemeDialogBuilder.this.radius);

                    positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);

                }
            }).setView(v);

            dialog = builder.create();

            return dialog;
        }

        /**
         * Rebuilds the preview from scratch on every call: it inflates the layout chosen for the
         * widget kind and theme, fills it with fixed sample values, then applies background and
         * text colour. It sets only fields of views, never builder state.
         */
        public final void drawPreview(final Context context, final float radius, final ViewGroup viewContainer, final int background, final int themeType, final boolean isSpecial, final int[] previewSize) {
            // True for the backgrounds that applyThemeToViews pairs with white text, so the white
            // icon variants are picked for them.
            final boolean light = background == 0 || background == 2 || background == 4;

            int layoutId;

            layoutId = AlarmScheduler.getLayoutId(isSpecial, previewSize, light, themeType);

            int resId = -1;

            // Only type 4 shows a single image instead of the bars; other types keep resId at -1.
            if (themeType == 4) {
                resId = light ? Drawables.widget_umbrella_100 : Drawables.widget_umbrella_100_black;
            }

            // Each call clears the container, so views from the previous preview are dropped.
            final WidgetThemeViewWrapper views = new WidgetThemeViewWrapper(context, viewContainer, layoutId);

            final int visibility = View.VISIBLE;
            final int invisibility = View.GONE;

            // messageParent is hidden in both branches. Type 4 shows the icon and hides the
            // displays, and every other type does the reverse.
            if (resId != -1) {
                views.setVisibility3(ViewIds.messageParent, invisibility);
                views.setVisibility3(ViewIds.widget_icon, visibility);
                views.setVisibility3(ViewIds.displays, invisibility);

                views.setIconResource(ViewIds.widget_icon2, resId);
            } else {
                views.setVisibility3(ViewIds.messageParent, invisibility);
                views.setVisibility3(ViewIds.widget_icon, invisibility);
                views.setVisibility3(ViewIds.displays, visibility);
            }

            //--- proximity, strength, area

            final int proximity = 85;
            final int strength = 70;
            final int area = 25;

            // Every bar uses a maximum of 100, so the samples 85, 70 and 25 fill that share of
            // each bar.
            views.setProgressBar(ViewIds.proximity, 100, (int) Math.ceil(proximity), false);
            views.setProgressBar(ViewIds.strength, 100, Math.min(strength, 100), false);
            views.setProgressBar(ViewIds.area, 100, area, false);

            // Type-1 layouts have extra "more" and "less" bars, which get the same samples.
            if (themeType == 1) {
                views.setProgressBar(ViewIds.proximity_more, 100, (int) Math.ceil(proximity), false);
                views.setProgressBar(ViewIds.proximity_less, 100, (int) Math.ceil(proximity), false);

                views.setProgressBar(ViewIds.strength_more, 100, Math.min(strength, 100), false);
                views.setProgressBar(ViewIds.strength_less, 100, Math.min(strength, 100), false);

                views.setProgressBar(ViewIds.area_more, 100, area, false);
                views.setProgressBar(ViewIds.area_less, 100, area, false);
            }

            if (themeType == 0) {
                // The 36 dp icons are used only for a compact widget that is neither special nor
                // large; all other cases use 18 dp.
                final int detailIconType = !isSpecial && !isLargeWidget && isCompactWidget ? 1 : 0;

                Drawable proximityIcon;
                Drawable strengthIcon;
                Drawable areaIcon;

                if (detailIconType == 1) {
                    proximityIcon = AppCompatResources.getDrawable(context, light ? Drawables.keyboard_tab_36dp_white : Drawables.keyboard_tab_36dp_black);
                    strengthIcon = AppCompatResources.getDrawable(context, light ? Drawables.bubble_chart_36dp_white : Drawables.bubble_chart_36dp_black);
                    areaIcon = AppCompatResources.getDrawable(context, light ? Drawables.pie_chart_36dp_white : Drawables.pie_chart_36dp_black);
                } else {
                    proximityIcon = AppCompatResources.getDrawable(context, light ? Drawables.keyboard_tab_18dp_white : Drawables.keyboard_tab_18dp_black);
                    strengthIcon = AppCompatResources.getDrawable(context, light ? Drawables.bubble_chart_18dp_white : Drawables.bubble_chart_18dp_black);
                    areaIcon = AppCompatResources.getDrawable(context, light ? Drawables.pie_chart_18dp_white : Drawables.pie_chart_18dp_black);
                }

                final Bitmap proximityIconScaled = IconRenderer.toBitmap(proximityIcon, 80.0, 85.0, light);
                final Bitmap strengthIconScaled = IconRenderer.toBitmap(strengthIcon, 70.0, 70.0, light);
                final Bitmap areaIconScaled = IconRenderer.toBitmap(areaIcon, 35.0, 25.0, light);

                views.setBitmap(ViewIds.proximity_arrow, proximityIconScaled);
                views.setBitmap(ViewIds.strength_drop, strengthIconScaled);
                views.setBitmap(ViewIds.area_cloud, areaIconScaled);
            } else if (themeType == 1) {
                // Type 1 shows one variant per row: "more" for proximity, the plain bar for
                // strength, and "less" for area.
                views.setVisibility3(ViewIds.proximity_x, View.GONE);
                views.setVisibility3(ViewIds.proximity_more_x, View.VISIBLE);
                views.setVisibility3(ViewIds.proximity_less_x, View.GONE);

                views.setVisibility3(ViewIds.strength_x, View.VISIBLE);
                views.setVisibility3(ViewIds.strength_more_x, View.GONE);
                views.setVisibility3(ViewIds.strength_less_x, View.GONE);

                views.setVisibility3(ViewIds.area_x, View.GONE);
                views.setVisibility3(ViewIds.area_more_x, View.GONE);
                views.setVisibility3(ViewIds.area_less_x, View.VISIBLE);
            } else if (themeType == 2 || themeType == 3) {

                // && binds tighter than ||, so details are hidden for special or large widgets, or
                // for compact ones narrower than 150 dp.
                final boolean noDetails = isSpecial || WidgetConfig.isLarge(previewSize) || AlarmScheduler.isCompact(previewSize) && previewSize[0] < 150;
                int mainColor;
                int trendColor;

                // Types 2 and 3 swap the light and dark main colours, and the trend colour flips
                // with them.
                if (themeType == 2) {
                    mainColor = context.getResources().getColor(light ? Colors.discrete_light : Colors.discrete_dark);
                    trendColor = light ? 0xFFFFFFFF : 0xFF000000;
                } else {
                    mainColor = context.getResources().getColor(light ? Colors.discrete_dark : Colors.discrete_light);
                    trendColor = light ? 0xFF000000 : 0xFFFFFFFF;
                }

                // Example: a radius of 50 gives 7.5, which is converted to the user's unit and
                // formatted with one decimal.
                float value = 15.0F * radius / 100.0F;
                CharSequence uom = oneDecimalFormat.format(Utils.convertDistance(context, value));
                // A value that rounds to zero in either sign is treated as exactly zero, so no
                // "≈0" text is shown.
                if (uom.equals("0.0") || uom.equals("-0.0") || uom.equals("0") || uom.equals("-0")) {
                    value = 0f;
                    uom = "0";
                }
                final CharSequence unit = Utils.getDistanceUnit(context);

                String proximityText = "";

                // The proximity text appears only for a nonzero value below the radius. A radius
                // of 0 leaves it empty.
                if (value != 0f && value < radius) {
                    final BidiFormatter bidiFormatter = BidiFormatter.getInstance();

                    // The ≈ prefix marks the figure as approximate. Bidi wrapping keeps the number
                    // and unit in the right order in right-to-left locales.
                    proximityText = String.format("\u2248%1$s %2$s", bidiFormatter.unicodeWrap(uom), bidiFormatter.unicodeWrap(unit));
                }

                // proximity

                views.setText3(ViewIds.proximityValue, proximityText);
                views.setTextColor3(ViewIds.proximityValue, mainColor);
                views.setVisibility3(ViewIds.proximityValue, noDetails ? View.GONE : View.VISIBLE);
                views.setTextColor3(ViewIds.proximityText, mainColor);
                views.setText3(ViewIds.proximityText, context.getString(Strings.proximity));
                views.setText3(ViewIds.proximityTrend, ">");
                // The trend arrow takes the main colour when the value reaches the radius, as when
                // both are 0, and the trend colour otherwise.
                views.setTextColor3(ViewIds.proximityTrend, value >= radius ? mainColor : trendColor);

                // strength

                views.setText3(ViewIds.strengthValue, Utils.formatIntensity(context, 70.0));
                views.setTextColor3(ViewIds.strengthValue, mainColor);
                views.setVisibility3(ViewIds.strengthValue, noDetails ? View.GONE : View.VISIBLE);
                views.setTextColor3(ViewIds.strengthText, mainColor);
                views.setText3(ViewIds.strengthText, context.getString(Strings.strength));
                views.setText3(ViewIds.strengthTrend, "=");
                views.setTextColor3(ViewIds.strengthTrend, trendColor);

                // area

                views.setText3(ViewIds.areaValue, Utils.formatArea(context, 25.0));
                views.setTextColor3(ViewIds.areaValue, mainColor);
                views.setVisibility3(ViewIds.areaValue, noDetails ? View.GONE : View.VISIBLE);
                views.setTextColor3(ViewIds.areaText, mainColor);
                views.setText3(ViewIds.areaText, context.getString(Strings.area));
                views.setText3(ViewIds.areaTrend, "<");
                views.setTextColor3(ViewIds.areaTrend, trendColor);
            }

            // Applied last, so the background drawable and message colour are set after the
            // per-type content.
            applyThemeToViews(themeType, background, views);

            int sWidth;
            int padding;

            // center a square preview inside the available area
            if (isSpecial || isLargeWidget || AlarmScheduler.isCompact(previewSize) && previewSize[1] > previewSize[0]) {
                // Example: a compact preview of 100 by 180 gives a square of 100, no side padding,
                // and 40 at top and bottom.
                sWidth = Math.min(previewSize[0], previewSize[1]);
                padding = (previewSize[0] - sWidth) / 2;
                int pv = (previewSize[1] - sWidth) / 2;

                // The wrapper's view is the viewx container itself, and findViewById returns a
                // view whose own id matches, so the padding is set on the container.
                views.setPadding2(ViewIds.viewx, padding, pv, padding, pv);
            }
        }
    }
}
