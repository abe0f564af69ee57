/*
 * Shows a help screen that lists provider availability parsed from a JSON array, either as a
 * full-screen fragment added over the activity content or as a Material alert dialog. show chooses
 * the form, and both paths inflate a layout and pass it to bindContent. bindContent parses the
 * payload with parseProviders, switches the empty, list and forecast rows, and fills rows through
 * ProviderAdapter or EmptyAdapter. The static currentDialog is shared by show, the dialog's
 * dismiss listener and the forecast row's click handler. In the fragment form, the back callback
 * is registered on resume and removed on teardown, and the action bar hidden by show is shown
 * again; with touch exploration on, requestInitialFocus moves screen-reader focus to the first
 * visible row.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.syrero.rain.core.MainCore;
import de.syrero.rain.core.util.Utils;

public class HowToOooFragment extends DialogFragment {
    /**
     * Dialog currently open from the dialog path of show, or null. It is set after the dialog is
     * shown and cleared by its dismiss listener, so a second show call returns early while the
     * dialog is showing.
     */
    public static Dialog currentDialog;
    /**
     * Enabled from creation and registered with the activity's back dispatcher in onResume, so
     * back presses close the fragment through dismissFragment.
     */
    public final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            dismissFragment();
        }
    };


    public static void show(final AppCompatActivity activity, final String oooJson, final boolean watch) {
        // The fragment path runs when watch is true. The tag "howto_ooo" both finds an existing
        // instance and names the new one, so a call while one is already attached returns without
        // adding another.
        if (watch) {
            if (activity.getSupportFragmentManager().findFragmentByTag("howto_ooo") != null)
                return;

            final Bundle arguments = new Bundle();
            arguments.putString("ooo_json", oooJson);

            final HowToOooFragment fragment = new HowToOooFragment();
            fragment.setArguments(arguments);

            final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            // The open transition is skipped on watch hardware, even when the fragment path was
            // requested.
            if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH))
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            // The action bar hidden here is shown again in onDestroyView and dismissFragment, each
            // of which acts only when the bar is hidden.
            final ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null && actionBar.isShowing())
                actionBar.hide();

            // The fragment is added over the activity's content view and put on the back stack, so
            // popping the back stack removes it.
            transaction.add(android.R.id.content, fragment, "howto_ooo").addToBackStack(null).commit();
            return;
        }

        // Dialog path: a dialog that is still showing blocks a second one.
        if (currentDialog != null && currentDialog.isShowing())
            return;

        final View content = activity.getLayoutInflater().inflate(LayoutIds2.howto_ooo, null);
        // Converts 24 dp to pixels for the start and end padding, truncated by the cast; at a
        // density of 2.0 this gives 48 px. The top and bottom padding keep their layout values.
        final int inset = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                24f,
                activity.getResources().getDisplayMetrics()
        );
        content.setPaddingRelative(inset, content.getPaddingTop(), inset, content.getPaddingBottom());
        bindContent(activity, content, oooJson);

        final AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity)
                .setView(content)
                .setTitle(AppStrings.help_mapCoverage)
                .setOnDismissListener(dialog -> {
                    // This listener runs for the OK button, for back and for the lifecycle
                    // dismissal below. That pairs each shown notification with these calls and
                    // clears the static reference in every case.
                    MainCore.notifyOooDialogDismissed(activity);
                    MainCore.notifyInnerDialogDismissed(activity);
                    currentDialog = null;
                })
                .setPositiveButton(android.R.string.ok, (d, w) -> d.dismiss());
        final AlertDialog dialog = builder.create();
        // Outside taps do not close the dialog; OK and back still do.
        dialog.setCanceledOnTouchOutside(false);
        // Dismissed with the activity, so the dismiss listener still clears the reference.
        activity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                dialog.dismiss();
            }
        });
        dialog.show();
        MainCore.notifyOooDialogShown(activity);
        MainCore.notifyInnerDialogShown(activity);
        // findVisibleRow checks isShown, so the focus request runs only after dialog.show has
        // attached the content; currentDialog is set last.
        requestInitialFocus(activity, content);
        currentDialog = dialog;
    }

    /**
     * Uses the fragment path on devices that report the watch feature, and the dialog path
     * elsewhere.
     */
    public static void showAuto(final AppCompatActivity activity, final String oooJson) {
        show(
                activity,
                oooJson,
                activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH)
        );
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Fills the full-screen layout from the JSON that show stored in the arguments; a null
        // payload yields the empty state.
        final View view = inflater.inflate(LayoutIds2.howto_ooo_fullscreen, container, false);
        bindContent(requireContext(), view, getOooJson());
        // Clickable with an empty listener so taps on the overlay are consumed and do not reach
        // the activity views beneath. The root itself is kept out of the accessibility tree, while
        // its children stay in it.
        view.setClickable(true);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        final boolean watch = requireContext()
                .getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_WATCH);
        view.setOnClickListener(v -> {
            // content consumes taps
        });

        if (!watch) {
            MaterialToolbar toolbar = view.findViewById(ViewIds.toolbar);
            // If the layout has no toolbar, one is created with the same id and inserted as the
            // first child; this requires the root to be a ViewGroup. Otherwise toolbar stays null
            // and no bar is set up.
            if (toolbar == null && view instanceof ViewGroup) {
                toolbar = new MaterialToolbar(requireContext());
                toolbar.setId(ViewIds.toolbar);
                ((ViewGroup) view).addView(toolbar, 0);
            }

            if (toolbar != null) {
                // Fixes the bar at full width and 56 dp high, for example 168 px at a density of
                // 3.0. Existing layout params are reused when the view already has them.
                final int height = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        56f,
                        requireContext().getResources().getDisplayMetrics()
                );
                android.view.ViewGroup.LayoutParams params = toolbar.getLayoutParams();
                if (params == null) {
                    params = new android.view.ViewGroup.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            height
                    );
                } else {
                    params.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = height;
                }
                toolbar.setLayoutParams(params);
                toolbar.setVisibility(View.VISIBLE);

                final int bgColor = ContextCompat.getColor(requireContext(), ColorRes.primary);
                toolbar.setBackgroundColor(bgColor);
                // A navigation icon set by the layout is kept, and only a missing one becomes the
                // close icon. Either icon is tinted with the title colour and closes the fragment
                // the same way back does.
                if (toolbar.getNavigationIcon() == null)
                    toolbar.setNavigationIcon(DrawableRes.close_24dp);
                final int iconTint = ContextCompat.getColor(requireContext(), ColorRes.onPrimary);
                toolbar.setTitle(AppStrings.help_mapCoverage);
                toolbar.setTitleTextColor(iconTint);
                toolbar.setNavigationIconTint(iconTint);
                toolbar.setNavigationOnClickListener(v -> dismissFragment());
            }
        }

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            // Pads the root so content clears the system bars. On a watch the status bar inset is
            // ignored; left, right and bottom come from the navigation bar insets.
            final int top = watch ? 0 : insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            final int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            v.setPadding(
                    insets.getInsets(WindowInsetsCompat.Type.navigationBars()).left,
                    top,
                    insets.getInsets(WindowInsetsCompat.Type.navigationBars()).right,
                    bottom
            );
            // Returning CONSUMED stops the insets from reaching child views, so they are not
            // padded a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Asks for a new inset dispatch so the listener runs for the current insets.
        ViewCompat.requestApplyInsets(view);
        requestInitialFocus(requireContext(), view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The callback is removed here as well as in dismissFragment, so a view torn down another
        // way, such as the back stack pop from the forecast row, leaves no handler registered.
        backPressedCallback.remove();
        final FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            final ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null && !actionBar.isShowing())
                actionBar.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final FragmentActivity activity = requireActivity();
        if (activity instanceof AppCompatActivity) {
            // Removing before adding keeps the callback registered once across repeated resumes.
            // Adding it again puts it last in the dispatcher, which gives it priority over
            // callbacks registered earlier.
            backPressedCallback.remove();
            ((AppCompatActivity) activity).getOnBackPressedDispatcher().addCallback(backPressedCallback);
        }
    }

    /**
     * Binds one inflated help layout. The caller must supply either the empty row or the empty
     * description, plus the list container, which must be a RecyclerView on watch hardware because
     * it is cast there. The forecast views may be missing and are null-checked.
     */
    public static void bindContent(final Context context, final View content, final String oooJson) {
        content.setClickable(true);
        content.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        content.setOnClickListener(v -> {
            // content consumes taps
        });

        final TextView emptyDescription = content.findViewById(ViewIds.oooEmptyDescription);
        final View emptyRow = content.findViewById(ViewIds.oooEmptyRow);
        final ViewGroup recycler = content.findViewById(ViewIds.oooRecycler);
        final View forecastRow = content.findViewById(ViewIds.oooForecastRow);
        final View forecastDivider = content.findViewById(ViewIds.oooForecastDivider);
        final ImageView forecastIcon = content.findViewById(ViewIds.oooForecastIcon);
        final TextView forecastTitle = content.findViewById(ViewIds.oooForecastTitle);
        // Availability 1 is the only value counted as available. Every other value counts as
        // unavailable, including the default 3 for a missing field.
        final List<ProviderStatus> providers = parseProviders(oooJson);
        int availableCount = 0;

        for (final ProviderStatus provider : providers) {
            if (provider.availability == 1)
                availableCount++;
        }

        final boolean watch = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
        // The forecast shortcut appears only off-watch and only when nothing is available. For
        // example, three providers all with availability 3 give a count of 0 and show it, and so
        // does an empty list.
        final boolean showForecast = !watch && (providers.isEmpty() || availableCount == 0);
        final int severity0Color = context.getResources().getColor(ColorIds.unwx_severity_0);

        if (forecastTitle != null)
            forecastTitle.setText(AppStrings.weather_forecastShow);
        if (forecastTitle != null)
            forecastTitle.setTextColor(severity0Color);
        if (forecastIcon != null)
            forecastIcon.setImageResource(DrawableRes.trending_up_24dp);
        if (forecastIcon != null)
            forecastIcon.setImageTintList(ColorStateList.valueOf(severity0Color));

        if (forecastDivider != null)
            forecastDivider.setVisibility(showForecast ? View.VISIBLE : View.GONE);
        if (forecastRow != null)
            forecastRow.setVisibility(showForecast ? View.VISIBLE : View.GONE);
        // When shown, the row is read as one item labelled with the forecast text, and its
        // children are hidden from the screen reader.
        if (forecastRow != null) {
            if (showForecast) {
                forecastRow.setContentDescription(context.getString(AppStrings.weather_forecastShow));
                hideChildrenFromAccessibility(forecastRow);
                forecastRow.setOnClickListener(v -> {
                    // Clicks the activity's weather widget button if it exists, then closes this
                    // help. A showing dialog is dismissed; otherwise the full-screen fragment is
                    // closed by popping the back stack. A context that is not an Activity skips
                    // both the click and the pop.
                    final Activity host = context instanceof Activity ? (Activity) context : null;
                    if (host != null) {
                        final View widgetButton = host.findViewById(ViewIds.topbar_weatherWidget);
                        if (widgetButton != null)
                            widgetButton.performClick();
                    }
                    if (currentDialog != null && currentDialog.isShowing()) {
                        currentDialog.dismiss();
                        return;
                    }
                    if (host instanceof AppCompatActivity)
                        ((AppCompatActivity) host).getSupportFragmentManager().popBackStack();
                });
            } else {
                // Clears any listener left from an earlier bind of the same view when the row is
                // hidden.
                forecastRow.setOnClickListener(null);
            }
        }

        // With no providers, watches show one EmptyAdapter row inside the list. Other devices show
        // the static empty row or text and hide the list.
        if (providers.isEmpty()) {
            if (watch) {
                final RecyclerView recyclerView = (RecyclerView) recycler;
                if (emptyRow != null)
                    emptyRow.setVisibility(View.GONE);
                else
                    emptyDescription.setVisibility(View.GONE);
                recyclerView.setNestedScrollingEnabled(false);
                recyclerView.setVisibility(View.VISIBLE);
                setupList(recyclerView);
                recyclerView.setAdapter(new EmptyAdapter(context));
                return;
            }
            if (emptyRow != null)
                emptyRow.setVisibility(View.VISIBLE);
            else
                emptyDescription.setVisibility(View.VISIBLE);
            // Makes the visible empty row a single accessibility item that reads the description
            // text. announceText does nothing when either view is null, so it is skipped without
            // an empty row.
            announceText(emptyRow, emptyDescription);
            recycler.setVisibility(View.GONE);
            return;
        }

        if (emptyRow != null)
            emptyRow.setVisibility(View.GONE);
        else
            emptyDescription.setVisibility(View.GONE);
        recycler.setVisibility(View.VISIBLE);
        // Watches use a real RecyclerView with the adapter, with nested scrolling off and the
        // padding set by setupList.
        if (watch) {
            final RecyclerView recyclerView = (RecyclerView) recycler;
            recyclerView.setNestedScrollingEnabled(false);
            setupList(recyclerView);
            recyclerView.setAdapter(new ProviderAdapter(context, providers));
            return;
        }

        // Elsewhere the container is filled directly. The adapter only creates and binds a holder
        // for each provider, and that holder's row view is added as a child, so every row stays in
        // the layout without recycling. Clearing first keeps a repeated bind from duplicating
        // rows.
        recycler.removeAllViews();
        final ProviderAdapter phoneAdapter = new ProviderAdapter(context, providers);
        for (int i = 0; i < providers.size(); i++) {
            final ProviderAdapter.ProviderViewHolder holder = phoneAdapter.onCreateViewHolder(recycler, 0);
            phoneAdapter.onBindViewHolder(holder, i);
            recycler.addView(holder.itemView);
        }
    }

    public static void setupList(final RecyclerView recycler) {
        // Vertical linear list; padListToCenter then adds a quarter of the list height above and
        // below.
        recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext()));
        padListToCenter(recycler, 0.25f);
        try {
            // Turns off edge-item centering by reflection, and only on list classes that have
            // setEdgeItemsCenteringEnabled(boolean). On other classes the lookup throws and the
            // failure is ignored, as is any error from the call itself.
            recycler.getClass().getMethod("setEdgeItemsCenteringEnabled", boolean.class).invoke(recycler, false);
        } catch (final Throwable ignored) {
            // method is absent on a plain RecyclerView
        }
    }

    /**
     * Adds topFraction of the measured height as extra padding on both top and bottom. This
     * happens once, on the first pre-draw pass where the height is positive. The padding is
     * captured now, so the extra is added to the values the list had at this call.
     */
    public static void padListToCenter(final RecyclerView recycler, final float topFraction) {
        final int left = recycler.getPaddingStart();
        final int top = recycler.getPaddingTop();
        final int right = recycler.getPaddingEnd();
        final int bottom = recycler.getPaddingBottom();
        recycler.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                final int height = recycler.getHeight();
                // Until layout gives a height, the frame draws normally and the listener stays for
                // the next pass.
                if (height <= 0)
                    return true;

                // Example: a height of 800 px and a fraction of 0.25 add 200 px of padding at the
                // top and at the bottom, so the first row starts a quarter of the way down.
                final int centerPadding = Math.round(height * topFraction);
                recycler.setPaddingRelative(left, top + centerPadding, right, bottom + centerPadding);
                final ViewTreeObserver observer = recycler.getViewTreeObserver();
                if (observer.isAlive())
                    observer.removeOnPreDrawListener(this);
                recycler.scrollToPosition(0);
                // Returns false to cancel this frame, because the padding just changed. The
                // listener has already removed itself, so this happens only once.
                return false;
            }
        });
    }

    /**
     * Turns a container into one accessibility item whose description is the text view's current
     * text. Its children are hidden so the text is not read twice. Null for either argument leaves
     * everything unchanged.
     */
    public static void announceText(final View view, final TextView textView) {
        if (view == null || textView == null)
            return;

        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        view.setContentDescription(textView.getText());
        hideChildrenFromAccessibility(view);
    }

    /**
     * Marks only the direct children, but the HIDE_DESCENDANTS mode also hides everything beneath
     * them. A view that is not a group is left alone.
     */
    public static void hideChildrenFromAccessibility(final View root) {
        if (!(root instanceof ViewGroup))
            return;

        final ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    public static void requestInitialFocus(final Context context, final View root) {
        requestFocusWithRetry(context, root, 0);
    }

    public static String buildDistanceLabel(final Context context, final double distanceKm) {
        final String unit = Utils.getDistanceUnit(context);
        return context.getString(
                ResStrings.provider_distance,
                AppConstants.oneDecimalFormat.format(Utils.convertDistance(context, distanceKm)),
                unit != null ? unit : ""
        );
    }

    /**
     * Moves screen-reader focus to the first visible row of root. Each try runs 100 ms after it is
     * posted; if no row is visible yet, it reschedules with the next attempt number. Attempts 0 to
     * 6 make at most seven tries, over about 700 ms, before giving up.
     */
    public static void requestFocusWithRetry(
            final Context context,
            final View root,
            final int attempt
    ) {
        // Nothing is posted unless touch exploration is on. The check repeats on every retry, so
        // turning it off stops the chain.
        if (!isTouchExplorationActive(context) || root == null)
            return;

        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                final View target = findVisibleRow(root);
                if (target == null) {
                    if (attempt < 6)
                        requestFocusWithRetry(context, root, attempt + 1);
                    return;
                }
                target.requestFocus();
                // Requests input focus and also performs the accessibility focus action, which
                // moves the screen reader's cursor to the row.
                target.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
            }
        }, 100);
    }

    /**
     * Touch exploration counts as active only when the accessibility manager exists, is enabled
     * and has touch exploration turned on.
     */
    public static boolean isTouchExplorationActive(final Context context) {
        final AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    /**
     * Picks the focus target in this order: the first child of the visible list, then the empty
     * row, then the empty description text, then the forecast row. Returns null if none of them is
     * shown.
     */
    public static View findVisibleRow(final View root) {
        final ViewGroup recycler = root.findViewById(ViewIds.oooRecycler);
        if (isVisibleOnScreen(recycler)) {
            // Only the first attached child is tried; a visible list with no children yet falls
            // through to the other rows.
            final View child = recycler.getChildCount() > 0 ? recycler.getChildAt(0) : null;
            if (isVisibleOnScreen(child))
                return child;
        }

        View view = root.findViewById(ViewIds.oooEmptyRow);
        if (isVisibleOnScreen(view))
            return view;

        final TextView emptyText = root.findViewById(ViewIds.oooEmptyDescription);
        if (isVisibleOnScreen(emptyText))
            return emptyText;

        view = root.findViewById(ViewIds.oooForecastRow);
        if (isVisibleOnScreen(view))
            return view;

        return null;
    }

    public static boolean isVisibleOnScreen(final View view) {
        // isShown also requires every ancestor to be visible and the view to be attached to a
        // window. A view inside a hidden parent therefore fails even when its own visibility is
        // VISIBLE.
        return view != null
                && view.getVisibility() == View.VISIBLE
                && view.isShown();
    }

    /**
     * Closes the full-screen form and undoes its side effects: it pops the back stack, shows the
     * action bar again if it is hidden, and unregisters the back callback.
     */
    private void dismissFragment() {
        final FragmentActivity activity = requireActivity();
        // When the immediate pop throws IllegalStateException, for example while the manager is
        // already executing transactions, the queued pop is used instead.
        try {
            activity.getSupportFragmentManager().popBackStackImmediate();
        } catch (final IllegalStateException ignored) {
            activity.getSupportFragmentManager().popBackStack();
        }
        if (activity instanceof AppCompatActivity) {
            final ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null && !actionBar.isShowing())
                actionBar.show();
        }
        backPressedCallback.remove();
    }

    /**
     * Parses the payload as a JSON array of provider objects and skips elements that are not
     * objects. A null string gives an empty list. Text that is not a JSON array also gives an
     * empty list, because only the array constructor throws, and it does so before any row is
     * added.
     */
    public static List<ProviderStatus> parseProviders(final String oooJson) {
        final List<ProviderStatus> providers = new ArrayList<>();
        if (oooJson == null)
            return providers;

        try {
            final JSONArray array = new JSONArray(oooJson);
            for (int i = 0; i < array.length(); i++) {
                final JSONObject object = array.optJSONObject(i);
                if (object == null)
                    continue;

                // When absent, "c" defaults to availability 3 and "u" to an update time of -1,
                // which later hides the time.
                final int availability = object.optInt("c", 3);
                final long updateTime = object.optLong("u", -1L);
                // isNull is true both for a missing key and for JSON null, so either one gives
                // null here. Present strings are trimmed, and blank ones become null. "gn" falls
                // back to an empty string instead and is not trimmed.
                final String regionName = object.isNull("rn") ? null : trimToNull(object.optString("rn", null));
                final String groupName = object.isNull("gn") ? "" : object.optString("gn", "");
                final String countryCode = object.isNull("cc") ? null : trimToNull(object.optString("cc", null));
                final String outageInfo = object.isNull("oi") ? null : trimToNull(object.optString("oi", null));
                // Distance is kept only as a finite number; missing, null, non-numeric or infinite
                // values end up null. Example: {"c":1,"rn":" North ","d":"x"} gives availability
                // 1, update time -1, name "North", group "" and distance null.
                final Double distance = object.has("d") && !object.isNull("d")
                        ? object.optDouble("d", Double.NaN)
                        : null;
                providers.add(new ProviderStatus(
                        availability,
                        updateTime,
                        regionName,
                        groupName,
                        countryCode,
                        distance != null && !Double.isNaN(distance) && !Double.isInfinite(distance) ? distance : null,
                        outageInfo
                ));
            }
        } catch (final JSONException ignored) {
            // Empty state is enough for invalid payloads.
        }
        return providers;
    }

    /**
     * Returns the trimmed value, or null when the input is null or only whitespace, so callers
     * treat blank and missing values alike.
     */
    public static String trimToNull(final String value) {
        if (value == null)
            return null;

        final String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Immutable row of parsed provider data. The adapter treats availability 1 as available, shows
     * updateTime as epoch milliseconds only when positive, and reads distance as kilometres or
     * null.
     */
    public static final class ProviderStatus {
        public final int availability;
        public final long updateTime;
        /**
         * Holds the "rn" value from the payload.
         */
        public final String providerName;
        public final String groupName;
        public final String countryCode;
        public final Double distance;
        public final String outageInfo;

        public ProviderStatus(
                final int availability,
                final long updateTime,
                final String providerName,
                final String groupName,
                final String countryCode,
                final Double distance,
                final String outageInfo
        ) {
            this.availability = availability;
            this.updateTime = updateTime;
            this.providerName = providerName;
            this.groupName = groupName;
            this.countryCode = countryCode;
            this.distance = distance;
            this.outageInfo = outageInfo;
        }
    }

    /**
     * Reads the payload that show stored under "ooo_json"; returns null when the fragment has no
     * arguments or the key is absent.
     */
    public final String getOooJson() {
        final Bundle arguments = getArguments();
        return arguments != null ? arguments.getString("ooo_json") : null;
    }

    /**
     * Adapter with exactly one fixed row, used on watches to show the empty state inside the list.
     */
    public static final class EmptyAdapter extends RecyclerView.Adapter<EmptyAdapter.EmptyViewHolder> {
        public final LayoutInflater inflater;

        public EmptyAdapter(final Context context) {
            inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public EmptyViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            return new EmptyViewHolder(inflater.inflate(LayoutIds2.ooo_empty_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final EmptyViewHolder holder, final int position) {
            // The row shows the close icon and a fixed text, and is made one accessibility item
            // read from that text.
            holder.icon.setImageResource(DrawableRes.close_24dp);
            holder.text.setText(ResStrings.help_grey_dark_description);
            holder.itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            holder.itemView.setContentDescription(holder.text.getText());
            hideChildrenFromAccessibility(holder.itemView);
        }

        @Override
        public int getItemCount() {
            return 1;
        }

        public static final class EmptyViewHolder extends RecyclerView.ViewHolder {
            public final ImageView icon;
            public final TextView text;

            public EmptyViewHolder(@NonNull final View itemView) {
                super(itemView);
                icon = itemView.findViewById(ViewIds.oooEmptyItemIcon);
                text = itemView.findViewById(ViewIds.oooEmptyItemText);
            }
        }
    }

    /**
     * Binds parsed providers to rows. On watches a RecyclerView drives it; on other devices
     * bindContent calls onCreateViewHolder and onBindViewHolder itself for each position. Binding
     * therefore must not depend on the holder being attached to a RecyclerView.
     */
    public static final class ProviderAdapter extends RecyclerView.Adapter<ProviderAdapter.ProviderViewHolder> {
        public final List<ProviderStatus> providers;
        public final LayoutInflater inflater;
        public final Context context;

        public ProviderAdapter(final Context context, final List<ProviderStatus> providers) {
            inflater = LayoutInflater.from(context);
            this.providers = providers;
            this.context = context;
        }

        @NonNull
        @Override
        public ProviderViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            return new ProviderViewHolder(inflater.inflate(LayoutIds2.ooo_provider_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final ProviderViewHolder holder, final int position) {
            final ProviderStatus provider = providers.get(position);

            // Availability 1 shows a check icon and the available label. Any other value shows the
            // close icon and the unavailable label, which also begins the row's spoken
            // description.
            holder.icon.setImageResource(provider.availability == 1
                    ? DrawableRes.check_24dp
                    : DrawableRes.close_24dp);
            holder.icon.setContentDescription(context.getString(
                    provider.availability == 1
                            ? ResStrings.main_available
                            : ResStrings.main_notAvailable
            ));
            // A null or empty name falls back to the overall label.
            holder.regionName.setText(TextUtils.isEmpty(provider.providerName)
                    ? context.getString(ResStrings.provider_overall)
                    : provider.providerName);
            holder.groupName.setText(formatGroupWithCountry(provider.groupName, provider.countryCode));

            // Only a positive timestamp is shown, as an abbreviated span relative to now at minute
            // resolution. The -1 parse default and 0 both hide the view.
            if (provider.updateTime > 0L) {
                holder.updateTime.setVisibility(View.VISIBLE);
                holder.updateTime.setText(
                        DateUtils.getRelativeTimeSpanString(
                                provider.updateTime,
                                System.currentTimeMillis(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE
                        )
                );
            } else {
                holder.updateTime.setVisibility(View.GONE);
            }

            if (provider.distance != null) {
                holder.distance.setVisibility(View.VISIBLE);
                holder.distance.setText(buildDistanceLabel(context, provider.distance));
            } else {
                holder.distance.setVisibility(View.GONE);
            }

            // Outage text appears only for unavailable providers. It uses the payload's own text
            // if present, otherwise the default string, and turns web addresses into clickable
            // links.
            if (provider.availability != 1) {
                holder.outageInfo.setVisibility(View.VISIBLE);
                holder.outagePatience.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(provider.outageInfo)) {
                    setLinkedText(holder.outageInfo, provider.outageInfo);
                } else {
                    setLinkedText(holder.outageInfo, context.getString(ResStrings.provider_outage_info));
                }
                holder.outagePatience.setText(ResStrings.provider_outage_patience);
            } else {
                holder.outageInfo.setVisibility(View.GONE);
                holder.outagePatience.setVisibility(View.GONE);
            }
            // Runs after all texts and visibilities are set, because the row description is built
            // from the views visible at this point.
            bindAccessibility(holder);

            // Hides the divider after the last row: with three providers, positions 0 and 1 show
            // it and position 2 does not.
            holder.rowDivider.setVisibility(position < providers.size() - 1 ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return providers.size();
        }

        /**
         * Links are detected after the text is set, and the link movement method makes taps on
         * them act on the links.
         */
        public final void setLinkedText(final TextView textView, final CharSequence text) {
            textView.setText(text);
            Linkify.addLinks(textView, Linkify.WEB_URLS);
            textView.setLinksClickable(true);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        /**
         * Builds one spoken description for the whole row from the icon label and the visible
         * texts in a fixed order, then hides the children so each row is read once.
         */
        public final void bindAccessibility(final ProviderViewHolder holder) {
            holder.itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            holder.itemView.setContentDescription(joinNonEmpty(
                    holder.icon.getContentDescription(),
                    visibleText(holder.regionName),
                    visibleText(holder.updateTime),
                    visibleText(holder.groupName),
                    visibleText(holder.distance),
                    visibleText(holder.outageInfo),
                    visibleText(holder.outagePatience)
            ));
            hideChildrenFromAccessibility(holder.itemView);
        }

        /**
         * Returns the text only when the view exists and is VISIBLE, so hidden time, distance or
         * outage views add nothing.
         */
        public static CharSequence visibleText(final TextView textView) {
            return textView != null && textView.getVisibility() == View.VISIBLE
                    ? textView.getText()
                    : null;
        }

        /**
         * Joins the trimmed, non-blank values with ". " and skips the rest. For example,
         * "Available", " North ", null and " " give "Available. North"; no usable values give an
         * empty string.
         */
        public static String joinNonEmpty(final CharSequence... values) {
            final StringBuilder text = new StringBuilder();
            for (final CharSequence value : values) {
                if (TextUtils.isEmpty(value))
                    continue;
                final String str = value.toString().trim();
                if (str.isEmpty())
                    continue;
                if (text.length() > 0)
                    text.append(". ");
                text.append(str);
            }
            return text.toString();
        }

        /**
         * Returns the group name alone when the country code is null, empty or blank. Otherwise
         * the formatted string receives the group and the trimmed code.
         */
        public final CharSequence formatGroupWithCountry(final String groupName, final String countryCode) {
            if (TextUtils.isEmpty(countryCode))
                return groupName;

            final String country = countryCode.trim();
            if (country.isEmpty())
                return groupName;

            // The code is upper-cased with the root locale so the result is the same in every
            // device language; for example "de" becomes "DE". It is wrapped as left-to-right text
            // so it keeps its order inside right-to-left strings.
            return context.getString(
                    ResStrings.provider_group_with_country,
                    groupName,
                    BidiFormatter.getInstance().unicodeWrap(
                            country.toUpperCase(Locale.ROOT),
                            TextDirectionHeuristics.LTR
                    )
            );
        }

        /**
         * Looks up each row view once, when the holder is created; binding assumes the provider
         * layout contains all of these ids.
         */
        public static final class ProviderViewHolder extends RecyclerView.ViewHolder {
            public final ImageView icon;
            public final TextView updateTime;
            public final TextView regionName;
            public final TextView groupName;
            public final TextView distance;
            public final TextView outageInfo;
            public final TextView outagePatience;
            public final View rowDivider;

            public ProviderViewHolder(@NonNull final View itemView) {
                super(itemView);
                icon = itemView.findViewById(ViewIds.coverageIcon);
                updateTime = itemView.findViewById(ViewIds.updateTime);
                regionName = itemView.findViewById(ViewIds.regionName);
                groupName = itemView.findViewById(ViewIds.groupName);
                distance = itemView.findViewById(ViewIds.distance);
                outageInfo = itemView.findViewById(ViewIds.outageInfo);
                outagePatience = itemView.findViewById(ViewIds.outagePatience);
                rowDivider = itemView.findViewById(ViewIds.rowDivider);
            }
        }
    }
}
