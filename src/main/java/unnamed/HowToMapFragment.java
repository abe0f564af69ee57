/*
 * Builds a help screen that explains the precipitation color scale and lets the user change three
 * display preferences from it. setupHelpView colors and labels the table from the stored
 * precipitation unit, palette and palette visibility, and attaches toggle listeners that relabel
 * or recolor the rows and write the new choice back to the shared preferences. showHowToMap picks
 * the presentation: on large layouts it shows the view in an alert dialog tracked by the static
 * currentDialog, otherwise it adds this fragment full screen over android.R.id.content on the back
 * stack and hides the action bar. closeHowToMap reverses the full-screen case, and back presses,
 * the toolbar's navigation button and onPause all call it.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.syrero.rain.core.MainCore;
import de.syrero.rain.core.MapWidgetUpdaterWorker;
import de.syrero.rain.core.util.Utils;

public class HowToMapFragment extends DialogFragment implements AppConstants {

    /**
     * Holds the large-layout dialog while it is open; showHowToMap checks it to avoid stacking a
     * second dialog, and the dismiss listener sets it back to null.
     */
    public static Dialog currentDialog;
    /**
     * Enabled from construction, but it only receives back presses after onCreateView registers
     * it, and closeHowToMap removes it again.
     */
    public OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            closeHowToMap();
        }
    };

    /**
     * Time in milliseconds of the last completed close. closeHowToMap ignores calls within 500 ms
     * of it, so the onPause that follows the fragment's own removal does not pop a second
     * back-stack entry.
     */
    public long lastBackPressTime = 0;

    /**
     * Text that already fits is left alone. Wider text is switched to 10 dp and allowed two lines,
     * and if it now fits, the width is capped one pixel below the measured width. For example,
     * with a 230 px limit, 300 px text re-measured at 10 dp as 200 px gets a max width of 199.
     */
    public static void fitTextWidth(TextView textView, float maxWidthPx) {
        Paint paint = textView.getPaint();
        float textWidth = paint.measureText(textView.getText().toString());
        if (textWidth > maxWidthPx) {
            // setTextSize updates the TextView's paint, so the second measureText sees the new
            // size.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            textWidth = paint.measureText(textView.getText().toString());
            // If even the 10 dp text is wider than the limit, no width cap is set and the text
            // relies on the two-line limit.
            if (textWidth < maxWidthPx)
                textView.setMaxWidth((int)textWidth - 1);
            int maxLines = 2;
            textView.setMaxLines(maxLines);
        }
    }

    /**
     * Returns 0, a fully transparent color, for any other drawable type, for a null background
     * (instanceof is false for null), and for a GradientDrawable without a color state list.
     */
    public static int getDrawableColor(Drawable drawable) {
        if (drawable instanceof ColorDrawable)
            return ((ColorDrawable)drawable).getColor();
        if (drawable instanceof GradientDrawable) {
            ColorStateList colorStateList = ((GradientDrawable) drawable).getColor();
            if (colorStateList != null)
                return colorStateList.getDefaultColor();
        }
        return 0;
    }

    /**
     * GradientDrawable orders the radii as x/y pairs for top-left, top-right, bottom-right and
     * bottom-left. This array therefore rounds the two bottom corners. The previous background is
     * replaced by a plain rectangle that keeps only its solid color, so callers must set the color
     * first.
     */
    public static void roundTopCorners(TextView textView, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(getDrawableColor(textView.getBackground()));
        drawable.setCornerRadii(new float[]{0f, 0f, 0f, 0f, radius, radius, radius, radius});
        textView.setBackground(drawable);
    }

    /**
     * By the same radii order, this array rounds the top-left and top-right corners and leaves the
     * bottom ones square.
     */
    public static void roundBottomCorners(TextView textView, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(getDrawableColor(textView.getBackground()));
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0f, 0f, 0f, 0f});
        textView.setBackground(drawable);
    }

    /**
     * Changes only the background and keeps the text color from the layout. The color resource is
     * resolved against the given theme.
     */
    public static void setRowBackground(Resources resources, Resources.Theme theme, View view, int rowId, int colorRes) {
        TextView rowView = view.findViewById(rowId);
        rowView.setBackgroundColor(resources.getColor(colorRes, theme));
    }

    /**
     * Used for the lowest rows, where the palette needs a specific black or white text color for
     * contrast with the background.
     */
    public static void setRowColors(Resources resources, Resources.Theme theme, View view, int rowId, int bgColorRes, int textColor) {
        TextView rowView = view.findViewById(rowId);
        rowView.setBackgroundColor(resources.getColor(bgColorRes, theme));
        rowView.setTextColor(textColor);
    }

    /**
     * Palette 0 uses the old_color_strength colors and collapses columns 3 to 5. Palette 1 uses
     * the color_strength colors and shows those columns again. Any other value changes neither
     * colors nor columns, but the rain_1 and rain_12 corners are still re-rounded.
     */
    public static void applyPaletteLayout(Context context, int palette, View view, float radius) {
        Resources resources = context.getResources();
        Resources.Theme theme = context.getTheme();
        TableLayout tableLayout = view.findViewById(RId.table);
        if (palette == 0) {
            setRowColors(resources, theme, view, RId.rain_1, RColor.old_color_strength_1, Color.BLACK);
            setRowColors(resources, theme, view, RId.rain_2, RColor.old_color_strength_2, Color.WHITE);
            setRowColors(resources, theme, view, RId.rain_3, RColor.old_color_strength_3, Color.BLACK);
            setRowColors(resources, theme, view, RId.rain_4, RColor.old_color_strength_4, Color.WHITE);
            setRowBackground(resources, theme, view, RId.rain_5, RColor.old_color_strength_5);
            setRowBackground(resources, theme, view, RId.rain_6, RColor.old_color_strength_6);
            setRowBackground(resources, theme, view, RId.rain_7, RColor.old_color_strength_7);
            setRowBackground(resources, theme, view, RId.rain_8, RColor.old_color_strength_8);
            setRowBackground(resources, theme, view, RId.rain_9, RColor.old_color_strength_9);
            setRowBackground(resources, theme, view, RId.rain_10, RColor.old_color_strength_10);
            setRowBackground(resources, theme, view, RId.rain_11, RColor.old_color_strength_11);
            setRowBackground(resources, theme, view, RId.rain_12, RColor.old_color_strength_12);
            // Both branches set all three columns explicitly, so toggling between palettes
            // repeatedly hides and restores them correctly.
            tableLayout.setColumnCollapsed(3, true);
            tableLayout.setColumnCollapsed(4, true);
            tableLayout.setColumnCollapsed(5, true);
        } else if (palette == 1) {
            setRowColors(resources, theme, view, RId.rain_1, RColor.color_strength_1, Color.BLACK);
            setRowColors(resources, theme, view, RId.rain_2, RColor.color_strength_2, Color.WHITE);
            setRowColors(resources, theme, view, RId.rain_3, RColor.color_strength_3, Color.WHITE);
            setRowColors(resources, theme, view, RId.rain_4, RColor.color_strength_4, Color.WHITE);
            setRowBackground(resources, theme, view, RId.rain_5, RColor.color_strength_5);
            setRowBackground(resources, theme, view, RId.rain_6, RColor.color_strength_6);
            setRowBackground(resources, theme, view, RId.rain_7, RColor.color_strength_7);
            setRowBackground(resources, theme, view, RId.rain_8, RColor.color_strength_8);
            setRowBackground(resources, theme, view, RId.rain_9, RColor.color_strength_9);
            setRowBackground(resources, theme, view, RId.rain_10, RColor.color_strength_10);
            setRowBackground(resources, theme, view, RId.rain_11, RColor.color_strength_11);
            setRowBackground(resources, theme, view, RId.rain_12, RColor.color_strength_12);
            tableLayout.setColumnCollapsed(3, false);
            tableLayout.setColumnCollapsed(4, false);
            tableLayout.setColumnCollapsed(5, false);
        }
        // This must come after the row colors, because the rounding helpers copy the current
        // background color. setBackgroundColor has just replaced the previous rounded drawable, so
        // the corners are rebuilt on every call.
        roundBottomCorners(view.findViewById(RId.rain_1), radius);
        roundTopCorners(view.findViewById(RId.rain_12), radius);
    }

    /**
     * Unit 0 shows the millimetre rain and centimetre snow labels, and unit 1 shows the inch
     * labels for both. Any other value, such as the -1 a toggle listener produces for an unknown
     * button, leaves all labels as they were.
     */
    public static void setIntensityLabels(int unit, View view) {
        if (unit == 0) { // mm
            setIntensityText(view, RId.rain_1, RString.help_intensity_mmh_1);
            setIntensityText(view, RId.rain_2, RString.help_intensity_mmh_2);
            setIntensityText(view, RId.rain_3, RString.help_intensity_mmh_3);
            setIntensityText(view, RId.rain_4, RString.help_intensity_mmh_4);
            setIntensityText(view, RId.rain_5, RString.help_intensity_mmh_5);
            setIntensityText(view, RId.rain_6, RString.help_intensity_mmh_6);
            setIntensityText(view, RId.rain_7, RString.help_intensity_mmh_7);
            setIntensityText(view, RId.rain_8, RString.help_intensity_mmh_8);
            setIntensityText(view, RId.rain_9, RString.help_intensity_mmh_9);
            setIntensityText(view, RId.rain_10, RString.help_intensity_mmh_10);
            setIntensityText(view, RId.rain_11, RString.help_intensity_mmh_11);
            setIntensityText(view, RId.rain_12, RString.help_intensity_mmh_12);
            setIntensityText(view, RId.snow_1, RString.help_intensity_snow_cmh_1);
            setIntensityText(view, RId.snow_2, RString.help_intensity_snow_cmh_2);
            setIntensityText(view, RId.snow_3, RString.help_intensity_snow_cmh_3);
            setIntensityText(view, RId.snow_4, RString.help_intensity_snow_cmh_4);
            setIntensityText(view, RId.snow_5, RString.help_intensity_snow_cmh_5);
            setIntensityText(view, RId.snow_6, RString.help_intensity_snow_cmh_6);
            setIntensityText(view, RId.snow_7, RString.help_intensity_snow_cmh_7);
            setIntensityText(view, RId.snow_8, RString.help_intensity_snow_cmh_8);
            setIntensityText(view, RId.snow_9, RString.help_intensity_snow_cmh_9);
            setIntensityText(view, RId.snow_10, RString.help_intensity_snow_cmh_10);
            setIntensityText(view, RId.snow_11, RString.help_intensity_snow_cmh_11);
            setIntensityText(view, RId.snow_12, RString.help_intensity_snow_cmh_12);
        } else if (unit == 1) { // inch
            setIntensityText(view, RId.rain_1, RString.help_intensity_inh_1);
            setIntensityText(view, RId.rain_2, RString.help_intensity_inh_2);
            setIntensityText(view, RId.rain_3, RString.help_intensity_inh_3);
            setIntensityText(view, RId.rain_4, RString.help_intensity_inh_4);
            setIntensityText(view, RId.rain_5, RString.help_intensity_inh_5);
            setIntensityText(view, RId.rain_6, RString.help_intensity_inh_6);
            setIntensityText(view, RId.rain_7, RString.help_intensity_inh_7);
            setIntensityText(view, RId.rain_8, RString.help_intensity_inh_8);
            setIntensityText(view, RId.rain_9, RString.help_intensity_inh_9);
            setIntensityText(view, RId.rain_10, RString.help_intensity_inh_10);
            setIntensityText(view, RId.rain_11, RString.help_intensity_inh_11);
            setIntensityText(view, RId.rain_12, RString.help_intensity_inh_12);
            setIntensityText(view, RId.snow_1, RString.help_intensity_snow_inh_1);
            setIntensityText(view, RId.snow_2, RString.help_intensity_snow_inh_2);
            setIntensityText(view, RId.snow_3, RString.help_intensity_snow_inh_3);
            setIntensityText(view, RId.snow_4, RString.help_intensity_snow_inh_4);
            setIntensityText(view, RId.snow_5, RString.help_intensity_snow_inh_5);
            setIntensityText(view, RId.snow_6, RString.help_intensity_snow_inh_6);
            setIntensityText(view, RId.snow_7, RString.help_intensity_snow_inh_7);
            setIntensityText(view, RId.snow_8, RString.help_intensity_snow_inh_8);
            setIntensityText(view, RId.snow_9, RString.help_intensity_snow_inh_9);
            setIntensityText(view, RId.snow_10, RString.help_intensity_snow_inh_10);
            setIntensityText(view, RId.snow_11, RString.help_intensity_snow_inh_11);
            setIntensityText(view, RId.snow_12, RString.help_intensity_snow_inh_12);
        }
    }

    /**
     * text is a string resource id, which setText(int) resolves through the view's resources.
     */
    public static void setIntensityText(View view, int viewId, int text) {
        ((TextView)view.findViewById(viewId)).setText(text);
    }

    /**
     * Serves both the dialog and the full-screen layout. Each toggle group is checked from the
     * stored value before its listener is added, so the initial check() calls do not fire
     * listeners or write preferences.
     */
    public static void setupHelpView(Context context, View view) {
        view.setClickable(true);
        // Only the root is hidden from accessibility services; its child views remain reachable.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Swallow clicks so they don't reach the views underneath
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        Resources resources = context.getResources();
        SharedPreferences preferences = LocationHelper.getPreferences(context, null);
        // Converts 12 dp to pixels, for example 24 px at a display density of 2.0.
        float cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, resources.getDisplayMetrics());
        // These columns keep fixed colors, so they are rounded once here. The rain column is
        // rounded in applyPaletteLayout because its colors change with the palette.
        roundBottomCorners(view.findViewById(RId.mixed_1), cornerRadius);
        roundTopCorners(view.findViewById(RId.mixed_12), cornerRadius);
        roundBottomCorners(view.findViewById(RId.snow_1), cornerRadius);
        roundTopCorners(view.findViewById(RId.snow_12), cornerRadius);
        roundBottomCorners(view.findViewById(RId.fr_1), cornerRadius);
        roundTopCorners(view.findViewById(RId.fr_12), cornerRadius);
        roundBottomCorners(view.findViewById(RId.coverage_top), cornerRadius);
        roundTopCorners(view.findViewById(RId.coverage_bottom), cornerRadius);

        // The unit is stored as a string and parsed, and the default is also turned into a string
        // first. Mode 0 checks the mm button and any other value checks the inch button.
        int mode = Integer.parseInt(preferences.getString("unitsPrecipitation", "" + UnitPrefs.getDefaultPrecipitationUnit(preferences)));
        MaterialButtonToggleGroup unitToggle = view.findViewById(RId.unitGroup);
        unitToggle.check(mode == 0 ? RId.unit_mm : RId.unit_in);
        setIntensityLabels(mode, view);
        unitToggle.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // A toggle group reports both the button being unchecked and the one being
                // checked, so only the newly checked button acts.
                if (isChecked) {
                    int unit = -1;
                    if (checkedId == RId.unit_mm)
                        unit = 0;
                    else if (checkedId == RId.unit_in)
                        unit = 1;
                    setIntensityLabels(unit, view);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("unitsPrecipitation", "" + unit);
                    editor.apply();
                }
            }
        });

        // Defaults to true and is stored as a boolean, unlike the unit and the palette, which are
        // stored as strings.
        boolean show = preferences.getBoolean("palette_show", true);
        MaterialButtonToggleGroup visibilityToggle = view.findViewById(RId.visibilityGroup);
        visibilityToggle.check(show ? RId.visibility_show : RId.visibility_hide);
        visibilityToggle.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                if (isChecked) {
                    // Any checked button other than the hide button counts as show.
                    boolean showSetting = checkedId != RId.visibility_hide;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("palette_show", showSetting);
                    editor.apply();
                }
            }
        });

        // A palette of 0 checks the intensity button and any other value checks the type button.
        // applyPaletteLayout then colors the rows to match before the listener is attached.
        int palette = Utils.getPalette(preferences);
        MaterialButtonToggleGroup paletteToggle = view.findViewById(RId.paletteGroup);
        paletteToggle.check(palette == 0 ? RId.palette_intensity : RId.palette_type);
        applyPaletteLayout(context, palette, view, cornerRadius);
        paletteToggle.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                if (isChecked) {
                    int newPalette = -1;
                    if (checkedId == RId.palette_intensity)
                        newPalette = 0;
                    else if (checkedId == RId.palette_type)
                        newPalette = 1;
                    // Recolors right away, stores the palette as a string, then asks
                    // MapWidgetUpdaterWorker to schedule an update at the current time.
                    applyPaletteLayout(context, newPalette, view, cornerRadius);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("palette", "" + newPalette);
                    editor.apply();
                    MapWidgetUpdaterWorker.scheduleUpdate(context, System.currentTimeMillis());
                }
            }
        });

        // Header width limit of 115 dp, for example 345 px at a density of 3.0.
        float maxWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, resources.getDisplayMetrics());
        fitTextWidth(view.findViewById(RId.header_radar), maxWidthPx);
        fitTextWidth(view.findViewById(RId.header_rain), maxWidthPx);
        fitTextWidth(view.findViewById(RId.header_hail), maxWidthPx);
        fitTextWidth(view.findViewById(RId.header_mixed), maxWidthPx);
        fitTextWidth(view.findViewById(RId.header_snow), maxWidthPx);
        fitTextWidth(view.findViewById(RId.header_fr), maxWidthPx);
    }

    public static void showHowToMap(AppCompatActivity activity) {
        // The resource boolean chooses between a windowed dialog and the full-screen fragment.
        if (activity.getResources().getBoolean(RBool.large_layout)) {
            // A reference that is set but no longer showing does not block a new dialog.
            if (currentDialog == null || !currentDialog.isShowing()) {
                View view = activity.getLayoutInflater().inflate(RLayout.howto_map, null);
                setupHelpView(activity, view);
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity).setView(view);
                builder.setTitle(RString.strengthScale);
                // Reports the dismissal to MainCore and clears the static reference, whether the
                // dialog closes through OK, by cancel, or through the activity's onDestroy.
                builder.setOnDismissListener(dialogInterface -> {
                    MainCore.notifyInnerDialogDismissed(activity);
                    currentDialog = null;
                });
                builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss());
                Dialog dialog = builder.create();
                // Dismissed with the activity, so the dismiss listener still clears the reference.
                activity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
                    @Override
                    public void onDestroy(@NonNull LifecycleOwner owner) {
                        dialog.dismiss();
                    }
                });
                // MainCore is notified only after show(), and currentDialog is set last.
                dialog.show();
                MainCore.notifyInnerDialogShown(activity);
                currentDialog = dialog;
            }
        } else {
            FragmentManager fm = activity.getSupportFragmentManager();
            // The tag lookup stops repeated calls from adding a second copy while one is on the
            // back stack.
            if (fm.findFragmentByTag("howto_map") == null) {
                DialogFragment fragment = new HowToMapFragment();
                FragmentTransaction ft = fm.beginTransaction();

                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null && actionBar.isShowing()) {
                    // Animation is switched off only for this hide, so the bar vanishes instantly
                    // while later show and hide calls still animate.
                    actionBar.setShowHideAnimationEnabled(false);
                    actionBar.hide();
                    actionBar.setShowHideAnimationEnabled(true);
                }
                // The fragment goes on the back stack, which is the entry the popBackStack call in
                // closeHowToMap removes.
                ft.add(android.R.id.content, fragment, "howto_map").addToBackStack(null).commit();
            }
        }
    }

    public void closeHowToMap() {
        // Example: a back press closes at t = 1000, and the removal's onPause at t = 1200 returns
        // here without popping again.
        if (System.currentTimeMillis() - lastBackPressTime < 500) return;
        // Throws IllegalStateException if the fragment is no longer attached to an activity.
        FragmentActivity activity = requireActivity();
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.popBackStack();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
            if (actionBar != null && !actionBar.isShowing())
                actionBar.show();
            // The callback is removed only in the AppCompatActivity branch, matching onCreateView,
            // which registers it only there.
            backPressedCallback.remove();
        }
        // The timestamp is set after the pop, so the debounce window starts from the moment of
        // this close.
        lastBackPressTime = System.currentTimeMillis();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the full-screen layout, which has a toolbar, unlike the dialog, which uses the
        // howto_map layout.
        View output = inflater.inflate(RLayout.howto_map_fullscreen, container, false);
        setupHelpView(requireContext(), output);

        // Pad the view for the status and navigation bars
        ViewCompat.setOnApplyWindowInsetsListener(output, (view, windowInsets) -> {
            // Status-bar height pads the top and the navigation bars pad the sides and bottom.
            // Returning CONSUMED stops child views from applying the same insets again.
            int statusBarHeight = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            Insets navInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

            view.setPadding(navInsets.left, statusBarHeight, navInsets.right, navInsets.bottom);

            return WindowInsetsCompat.CONSUMED;
        });
        // Applies the window's current insets right away. The value is null when the decor view
        // has none yet, and the listener then waits for a later dispatch.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(requireActivity().getWindow().getDecorView());
        if (insets != null) {
            ViewCompat.dispatchApplyWindowInsets(output, insets);
        }
        MaterialToolbar myToolbar = output.findViewById(RId.toolbar);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeHowToMap();
            }
        });
        FragmentActivity activity = requireActivity();
        // The callback is added without a lifecycle owner, so it stays active until closeHowToMap
        // removes it.
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity)activity).getOnBackPressedDispatcher().addCallback(backPressedCallback);
        }
        return output;
    }

    /**
     * Any pause of the fragment, such as leaving the app, closes the full-screen help. The 500 ms
     * guard absorbs the extra call made during the fragment's own removal.
     */
    @Override
    public void onPause() {
        super.onPause();
        closeHowToMap();
    }
}
