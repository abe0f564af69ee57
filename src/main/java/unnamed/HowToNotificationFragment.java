/*
 * Builds a help table that explains precipitation strength colours and intensity labels, and shows
 * it in one of two ways chosen by the large_layout boolean resource. Where it is false, showHowTo
 * adds this class as a full-screen fragment over the activity content and hides the action bar,
 * and closeHowTo pops it and restores the bar. Otherwise the same content goes into a Material
 * alert dialog held in the static innerDialog, so a call while one is showing does nothing. Both
 * paths fill their views through populateHelpView.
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
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.syrero.rain.core.MainCore;
import de.syrero.rain.core.util.Utils;

/**
 * This class shows the notification help
 */
public class HowToNotificationFragment extends DialogFragment implements AppConstants {

    /**
     * Shrinks a header that would not fit: if the text measured with the view's paint is wider
     * than maxWidth, the size drops to 10 dip and two lines are allowed. setTextSize updates that
     * same paint, so the second measurement uses the new size; if it now fits, the maximum width
     * is set one pixel below it. Text that already fits is left alone.
     */
    public static void fitTextWidth(TextView textView, float maxWidth) {
        Paint paint = textView.getPaint();
        if (paint.measureText(textView.getText().toString()) > maxWidth) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
            float measureText = paint.measureText(textView.getText().toString());
            if (measureText < maxWidth) {
                textView.setMaxWidth(((int) measureText) - 1);
            }
            textView.setMaxLines(2);
        }
    }

    /**
     * Reads a solid fill colour so a replacement drawable can keep it. A GradientDrawable without
     * a colour list, any other drawable type and a null background all give Color.TRANSPARENT.
     */
    public static int getDrawableColor(Drawable drawable) {
        if (drawable instanceof ColorDrawable) {
            return ((ColorDrawable) drawable).getColor();
        }
        if (drawable instanceof GradientDrawable) {
            ColorStateList color = ((GradientDrawable) drawable).getColor();
            if (color != null) {
                return color.getDefaultColor();
            }
        }
        return Color.TRANSPARENT;
    }

    /**
     * Replaces the background with a rectangle that keeps the old fill colour and rounds only the
     * lower corners; radii are x/y pairs from top-left clockwise, so the first four zeros keep the
     * top square. Any earlier drawable is discarded, and a later setBackgroundColor would bring
     * square corners back.
     */
    public static void roundBottomCorners(TextView textView, float radius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(getDrawableColor(textView.getBackground()));
        gradientDrawable.setCornerRadii(new float[]{0, 0, 0, 0, radius, radius, radius, radius});
        textView.setBackground(gradientDrawable);
    }

    /**
     * Mirror of roundBottomCorners: the first four radii round the two top corners.
     */
    public static void roundTopCorners(TextView textView, float radius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(getDrawableColor(textView.getBackground()));
        gradientDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        textView.setBackground(gradientDrawable);
    }

    public static void setCellBackground(Resources resources, Resources.Theme theme, View view, int viewId, int colorResId) {
        TextView textView = view.findViewById(viewId);
        textView.setBackgroundColor(resources.getColor(colorResId, theme));
    }

    public static void setCellColors(Resources resources, Resources.Theme theme, View view, int viewId, int colorResId, int textColor) {
        TextView textView = view.findViewById(viewId);
        textView.setBackgroundColor(resources.getColor(colorResId, theme));
        textView.setTextColor(textColor);
    }

    /**
     * Colours the twelve rain cells for the strength scale: 0 uses the old_color_strength palette
     * and collapses table columns 4 to 6, 1 uses the color_strength palette and shows those
     * columns again. Any other value leaves cells and columns as they were.
     */
    public static void applyStrengthScale(Context context, int strength, View view, float cornerRadius) {
        Resources resources = context.getResources();
        Resources.Theme theme = context.getTheme();
        TableLayout tableLayout = view.findViewById(ViewIds.table);
        if (strength == 0) {
            setCellColors(resources, theme, view, ViewIds.rain_1, ColorResources.old_color_strength_1, Color.BLACK);
            setCellColors(resources, theme, view, ViewIds.rain_2, ColorResources.old_color_strength_2, Color.WHITE);
            setCellColors(resources, theme, view, ViewIds.rain_3, ColorResources.old_color_strength_3, Color.BLACK);
            setCellColors(resources, theme, view, ViewIds.rain_4, ColorResources.old_color_strength_4, Color.WHITE);
            setCellBackground(resources, theme, view, ViewIds.rain_5, ColorResources.old_color_strength_5);
            setCellBackground(resources, theme, view, ViewIds.rain_6, ColorResources.old_color_strength_6);
            setCellBackground(resources, theme, view, ViewIds.rain_7, ColorResources.old_color_strength_7);
            setCellBackground(resources, theme, view, ViewIds.rain_8, ColorResources.old_color_strength_8);
            setCellBackground(resources, theme, view, ViewIds.rain_9, ColorResources.old_color_strength_9);
            setCellBackground(resources, theme, view, ViewIds.rain_10, ColorResources.old_color_strength_10);
            setCellBackground(resources, theme, view, ViewIds.rain_11, ColorResources.old_color_strength_11);
            setCellBackground(resources, theme, view, ViewIds.rain_12, ColorResources.old_color_strength_12);
            tableLayout.setColumnCollapsed(4, true);
            tableLayout.setColumnCollapsed(5, true);
            tableLayout.setColumnCollapsed(6, true);
        } else if (strength == 1) {
            setCellColors(resources, theme, view, ViewIds.rain_1, ColorResources.color_strength_1, Color.BLACK);
            setCellColors(resources, theme, view, ViewIds.rain_2, ColorResources.color_strength_2, Color.WHITE);
            setCellColors(resources, theme, view, ViewIds.rain_3, ColorResources.color_strength_3, Color.WHITE);
            setCellColors(resources, theme, view, ViewIds.rain_4, ColorResources.color_strength_4, Color.WHITE);
            setCellBackground(resources, theme, view, ViewIds.rain_5, ColorResources.color_strength_5);
            setCellBackground(resources, theme, view, ViewIds.rain_6, ColorResources.color_strength_6);
            setCellBackground(resources, theme, view, ViewIds.rain_7, ColorResources.color_strength_7);
            setCellBackground(resources, theme, view, ViewIds.rain_8, ColorResources.color_strength_8);
            setCellBackground(resources, theme, view, ViewIds.rain_9, ColorResources.color_strength_9);
            setCellBackground(resources, theme, view, ViewIds.rain_10, ColorResources.color_strength_10);
            setCellBackground(resources, theme, view, ViewIds.rain_11, ColorResources.color_strength_11);
            setCellBackground(resources, theme, view, ViewIds.rain_12, ColorResources.color_strength_12);
            tableLayout.setColumnCollapsed(4, false);
            tableLayout.setColumnCollapsed(5, false);
            tableLayout.setColumnCollapsed(6, false);
        }
        // Rounding comes after colouring because the round methods copy the current background
        // colour; done first, the setBackgroundColor calls above would replace the rounded shapes
        // with square ones.
        roundTopCorners(view.findViewById(ViewIds.rain_1), cornerRadius);
        roundBottomCorners(view.findViewById(ViewIds.rain_12), cornerRadius);
    }

    public static void setCellText(View view, int viewId, int stringResId) {
        TextView textView = view.findViewById(viewId);
        textView.setText(stringResId);
    }

    /**
     * Picks the labels for rain_1..rain_12 and snow_1..snow_12 from the precipitation unit: 0
     * takes the mmh and snow_cmh strings, 1 the inh and snow_inh strings, and any other value
     * leaves the layout text.
     */
    public static void setIntensityLabels(int strength, View view) {
        if (strength == 0) {
            setCellText(view, ViewIds.rain_1, StringRes.help_intensity_mmh_1);
            setCellText(view, ViewIds.rain_2, StringRes.help_intensity_mmh_2);
            setCellText(view, ViewIds.rain_3, StringRes.help_intensity_mmh_3);
            setCellText(view, ViewIds.rain_4, StringRes.help_intensity_mmh_4);
            setCellText(view, ViewIds.rain_5, StringRes.help_intensity_mmh_5);
            setCellText(view, ViewIds.rain_6, StringRes.help_intensity_mmh_6);
            setCellText(view, ViewIds.rain_7, StringRes.help_intensity_mmh_7);
            setCellText(view, ViewIds.rain_8, StringRes.help_intensity_mmh_8);
            setCellText(view, ViewIds.rain_9, StringRes.help_intensity_mmh_9);
            setCellText(view, ViewIds.rain_10, StringRes.help_intensity_mmh_10);
            setCellText(view, ViewIds.rain_11, StringRes.help_intensity_mmh_11);
            setCellText(view, ViewIds.rain_12, StringRes.help_intensity_mmh_12);
            setCellText(view, ViewIds.snow_1, StringRes.help_intensity_snow_cmh_1);
            setCellText(view, ViewIds.snow_2, StringRes.help_intensity_snow_cmh_2);
            setCellText(view, ViewIds.snow_3, StringRes.help_intensity_snow_cmh_3);
            setCellText(view, ViewIds.snow_4, StringRes.help_intensity_snow_cmh_4);
            setCellText(view, ViewIds.snow_5, StringRes.help_intensity_snow_cmh_5);
            setCellText(view, ViewIds.snow_6, StringRes.help_intensity_snow_cmh_6);
            setCellText(view, ViewIds.snow_7, StringRes.help_intensity_snow_cmh_7);
            setCellText(view, ViewIds.snow_8, StringRes.help_intensity_snow_cmh_8);
            setCellText(view, ViewIds.snow_9, StringRes.help_intensity_snow_cmh_9);
            setCellText(view, ViewIds.snow_10, StringRes.help_intensity_snow_cmh_10);
            setCellText(view, ViewIds.snow_11, StringRes.help_intensity_snow_cmh_11);
            setCellText(view, ViewIds.snow_12, StringRes.help_intensity_snow_cmh_12);
        } else if (strength == 1) {
            setCellText(view, ViewIds.rain_1, StringRes.help_intensity_inh_1);
            setCellText(view, ViewIds.rain_2, StringRes.help_intensity_inh_2);
            setCellText(view, ViewIds.rain_3, StringRes.help_intensity_inh_3);
            setCellText(view, ViewIds.rain_4, StringRes.help_intensity_inh_4);
            setCellText(view, ViewIds.rain_5, StringRes.help_intensity_inh_5);
            setCellText(view, ViewIds.rain_6, StringRes.help_intensity_inh_6);
            setCellText(view, ViewIds.rain_7, StringRes.help_intensity_inh_7);
            setCellText(view, ViewIds.rain_8, StringRes.help_intensity_inh_8);
            setCellText(view, ViewIds.rain_9, StringRes.help_intensity_inh_9);
            setCellText(view, ViewIds.rain_10, StringRes.help_intensity_inh_10);
            setCellText(view, ViewIds.rain_11, StringRes.help_intensity_inh_11);
            setCellText(view, ViewIds.rain_12, StringRes.help_intensity_inh_12);
            setCellText(view, ViewIds.snow_1, StringRes.help_intensity_snow_inh_1);
            setCellText(view, ViewIds.snow_2, StringRes.help_intensity_snow_inh_2);
            setCellText(view, ViewIds.snow_3, StringRes.help_intensity_snow_inh_3);
            setCellText(view, ViewIds.snow_4, StringRes.help_intensity_snow_inh_4);
            setCellText(view, ViewIds.snow_5, StringRes.help_intensity_snow_inh_5);
            setCellText(view, ViewIds.snow_6, StringRes.help_intensity_snow_inh_6);
            setCellText(view, ViewIds.snow_7, StringRes.help_intensity_snow_inh_7);
            setCellText(view, ViewIds.snow_8, StringRes.help_intensity_snow_inh_8);
            setCellText(view, ViewIds.snow_9, StringRes.help_intensity_snow_inh_9);
            setCellText(view, ViewIds.snow_10, StringRes.help_intensity_snow_inh_10);
            setCellText(view, ViewIds.snow_11, StringRes.help_intensity_snow_inh_11);
            setCellText(view, ViewIds.snow_12, StringRes.help_intensity_snow_inh_12);
        }
    }

    /**
     * Fills a freshly inflated help layout for both the fragment and the dialog. The layout must
     * contain every id used here, including intensity_1..intensity_12 and area_1..area_10, which
     * are resolved by name at run time.
     */
    public static void populateHelpView(Context context, View view) {
        // Clickable with an empty listener so taps on the full-screen overlay stop here instead of
        // reaching the activity views below; the container itself is marked unimportant for
        // accessibility.
        view.setClickable(true);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clicks are intentionally consumed.
            }
        });
        Resources resources = context.getResources();
        // The stored notificationStyle "0", also the default, selects the help_noti2slash format
        // and any other value help_noti2; either gets Utils.getNotificationHelpValue as its
        // argument.
        SharedPreferences preferences = LocationHelper.getPreferences(context, null);
        ((TextView) view.findViewById(ViewIds.description)).setText(
                String.format(context.getString(preferences.getString("notificationStyle", "0").equals("0") ? StringRes.help_noti2slash : StringRes.help_noti2), Utils.getNotificationHelpValue(context)));
        // 12 dip in pixels for the current density, e.g. 36 px at density 3.0, shared by every
        // rounded cell.
        float cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, resources.getDisplayMetrics());
        // The mixed, snow and fr columns keep their layout colours, so they are rounded now; the
        // rain column waits for applyStrengthScale to recolour it.
        roundTopCorners(view.findViewById(ViewIds.mixed_1), cornerRadius);
        roundBottomCorners(view.findViewById(ViewIds.mixed_12), cornerRadius);
        roundTopCorners(view.findViewById(ViewIds.snow_1), cornerRadius);
        roundBottomCorners(view.findViewById(ViewIds.snow_12), cornerRadius);
        roundTopCorners(view.findViewById(ViewIds.fr_1), cornerRadius);
        roundBottomCorners(view.findViewById(ViewIds.fr_12), cornerRadius);
        // The unit is stored as a string; the UnitPrefs default is turned into one too, so both go
        // through Integer.parseInt, which throws on a non-numeric value.
        int unitSystem = Integer.parseInt(preferences.getString("unitsPrecipitation", "" + UnitPrefs.getDefaultPrecipitationUnit(preferences)));
        setIntensityLabels(unitSystem, view);
        int strengthScale = Utils.getAlarmScale(context);
        applyStrengthScale(context, strengthScale, view, cornerRadius);
        // Width each column header may take before fitTextWidth shrinks it.
        float maxHeaderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115.0f, resources.getDisplayMetrics());
        fitTextWidth(view.findViewById(ViewIds.header_intensity), maxHeaderWidth);
        fitTextWidth(view.findViewById(ViewIds.header_radar), maxHeaderWidth);
        fitTextWidth(view.findViewById(ViewIds.header_rain), maxHeaderWidth);
        fitTextWidth(view.findViewById(ViewIds.header_hail), maxHeaderWidth);
        fitTextWidth(view.findViewById(ViewIds.header_mixed), maxHeaderWidth);
        fitTextWidth(view.findViewById(ViewIds.header_snow), maxHeaderWidth);
        fitTextWidth(view.findViewById(ViewIds.header_fr), maxHeaderWidth);
        // Labels the twelve intensity cells with Utils.formatIntensity of 10, 20 ... 120, and the
        // loop below labels the ten area cells with Utils.formatArea of 10 ... 100.
        for (int i = 1; i <= 12; i++) {
            TextView intensityTextView = view.findViewById(resources.getIdentifier("intensity_" + i, "id", context.getPackageName()));
            intensityTextView.setText(Utils.formatIntensity(context, i * 10));
        }
        for (int j = 1; j <= 10; j++) {
            TextView areaTextView = view.findViewById(resources.getIdentifier("area_" + j, "id", context.getPackageName()));
            areaTextView.setText(Utils.formatArea(context, j * 10));
        }
    }

    public static void showHowTo(final AppCompatActivity activity) {
        if (!activity.getResources().getBoolean(ResourceIds.large_layout)) {
            // The tag check keeps a second call from adding another copy while one is present.
            if (activity.getSupportFragmentManager().findFragmentByTag("howto_notification") == null) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                final HowToNotificationFragment howtoFragment = new HowToNotificationFragment();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                ActionBar actionBar = activity.getSupportActionBar();
                // Hidden with animation off so the overlay appears at once, then animation is
                // turned back on so the show in closeHowTo animates.
                if (actionBar != null && actionBar.isShowing()) {
                    actionBar.setShowHideAnimationEnabled(false);
                    actionBar.hide();
                    actionBar.setShowHideAnimationEnabled(true);
                }
                // Added over android.R.id.content and put on the back stack, so popBackStack in
                // closeHowTo removes it.
                transaction.add(android.R.id.content, howtoFragment, "howto_notification")
                        .addToBackStack(null).commit();
            }
            return;
        }

        // Any dismissal clears innerDialog, so a new dialog is built only when none exists or the
        // last one is no longer showing.
        if (innerDialog == null || !innerDialog.isShowing()) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View contentView = inflater.inflate(LayoutIds2.howto_notification, null);
            populateHelpView(activity, contentView);

            // Build the dialog using MaterialAlertDialogBuilder
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity).setView(contentView);

            // Set the title
            builder.setTitle(StringRes.strengthScale);

            // Add an OnDismissListener to reset the "inner dialog shown" state and clear the local reference
            builder.setOnDismissListener(dialog -> {
                // Runs on any dismissal, including the destroy observer below, so MainCore's shown
                // state and the static reference are reset together.
                MainCore.notifyInnerDialogDismissed(activity);
                innerDialog = null;
            });

            // Set the OK button to dismiss the dialog
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());

            // Create and show the dialog
            final Dialog dialog = builder.create();
            // Dismissed with the activity, so the dismiss listener still clears the static reference.
            activity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override
                public void onDestroy(@NonNull LifecycleOwner owner) {
                    dialog.dismiss();
                }
            });
            dialog.show();

            // Update the "inner dialog shown" state and the local reference
            MainCore.notifyInnerDialogShown(activity);
            // Stored after show, so the check at the top sees this dialog on the next call.
            innerDialog = dialog;
        }
    }

    /**
     * The dialog on screen, or null; being static, it outlives the activity that built it until a
     * dismissal clears it.
     */
    public static Dialog innerDialog;

    /**
     * Created enabled and registered in onCreateView so back closes the overlay through
     * closeHowTo; closeHowTo removes it again.
     */
    public OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            closeHowTo();
        }
    };

    /**
     * Undoes what showHowTo and onCreateView set up. It can run twice for one close, first from
     * the toolbar or back and then from onPause during removal, so each step tolerates repeats:
     * the pop is skipped once removing, the bar is shown only if hidden, and removing the callback
     * again has no effect.
     */
    public void closeHowTo() {
        // Not again once the fragment is being removed, as onPause then runs after a close.
        if (!isRemoving()) {
            requireActivity().getSupportFragmentManager().popBackStack();
        }

        FragmentActivity activity = requireActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null && !actionBar.isShowing()) {
                actionBar.show();
            }
            backCallback.remove();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(LayoutIds2.howto_notification_fullscreen, container, false);
        populateHelpView(requireContext(), view);

        // Pads the root by the status bar on top and the navigation bar on the sides and bottom,
        // then consumes the insets so children do not apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets navigationInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(navigationInsets.left, systemInsets.top, navigationInsets.right, navigationInsets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        // The new view is not attached yet, so the decor view's current insets are dispatched to
        // it directly to set the padding now; null insets are skipped.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(requireActivity().getWindow().getDecorView());
        if (insets != null) {
            ViewCompat.dispatchApplyWindowInsets(view, insets);
        }


        MaterialToolbar toolbar = view.findViewById(ViewIds.toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeHowTo();
            }
        });

        // Back handling is hooked up only for an AppCompatActivity, matching the check in
        // closeHowTo that removes it.
        FragmentActivity activity = requireActivity();
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).getOnBackPressedDispatcher().addCallback(backCallback);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the host closes the overlay rather than leaving it on the back stack.
        closeHowTo();
    }

}
