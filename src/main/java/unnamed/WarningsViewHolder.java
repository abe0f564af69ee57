/*
 * Fills a horizontally scrolling strip with cards for a forecast list item. bind works out icon
 * and text sizes, a timestamp string and whether one package is installed. It then builds either a
 * single placeholder card, when the item's warning list is empty, or one card per warning. When
 * the package is absent it finally adds one more card linking to a resource URL. Card clicks hand
 * a URL to an ACTION_VIEW intent. Card children are hidden from accessibility, and
 * setAccessibleDescription gives the tappable view one joined description. placeholderShown and
 * placeholderItem persist between binds so the same placeholder is not rebuilt.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.util.Pair;

import de.syrero.android.core.weather.Weather;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WarningsViewHolder extends ForecastHolderBase {
    /**
     * Scrolled back to the start whenever the cards are rebuilt.
     */
    public HorizontalScrollView warningsScroll;
    /**
     * Container that every card is added to. It is cleared at the start of each rebuild, and it
     * carries the click listener itself in the single-target cases below.
     */
    public LinearLayout warningsLayout;
    /**
     * True from building a placeholder until a non-empty list is bound. Together with
     * placeholderItem, it lets a rebind of the same empty item return early.
     */
    public boolean placeholderShown = false;
    /**
     * Compared by reference, so an equal but distinct WarningsData object still triggers a
     * rebuild.
     */
    private WarningsData placeholderItem;

    /**
     * Passes null for the last two base-class arguments and looks up the scroll view and the card
     * container inside the item view.
     */
    public WarningsViewHolder(ForecastAdapter parent, View itemView, int vOffset, int hOffset) {
        super(parent, itemView, vOffset, hOffset, null, null);
        warningsScroll = itemView.findViewById(ResourceIds2.warningsHolder);
        warningsLayout = itemView.findViewById(ResourceIds2.warnings);
    }

    /**
     * One counter shared by all holders and never reset, so generated ids keep growing from 10001
     * onward.
     */
    public static int nextId = 10000;

    /**
     * Pre-increments, so the first call returns 10001 and no call returns the same value twice
     * while the int does not wrap.
     */
    public static int generateId() {
        return ++nextId;
    }

    /**
     * Rebuilds the strip for one item. Any Context used here must be the Weather activity for the
     * snackbar fallback, because the click handlers cast it.
     */
    @Override
    public void bind(ForecastItem forecastItem, long idOffset, int hOffset) {
        // Any other item type is reported to Diagnostics, and the views are left untouched.
        if (forecastItem instanceof WarningsData) {
            final WarningsData embeddedWarnings = (WarningsData) forecastItem;
            Context ctx = itemView.getContext();
            // Starts true and becomes false only when getApplicationInfo throws
            // NameNotFoundException, that is, when the package is not found on the device.
            boolean unwx = true;

            try {
                ctx.getPackageManager().getApplicationInfo("com.example.unwetter.gm", 0);
            } catch (PackageManager.NameNotFoundException e) {
                unwx = false;
            }

            // Dimension resources come back in pixels, so dividing by density gives dp values,
            // later passed to setTextSize as SP. For example, 48 px at density 3.0 gives 16.
            float density = ctx.getResources().getDisplayMetrics().density;
            float dpTextSize = ctx.getResources().getDimension(DimenIds.weather_text_medium) / density;
            float dpTextSizeSmall = ctx.getResources().getDimension(DimenIds.weather_text_small) / density;

            // Icons are one and a half times the two text sizes combined. For example, 16 and 12
            // give round(42.0) = 42.
            int iconSize = (int) Math.round((dpTextSize + dpTextSizeSmall) * 1.5);

            if (DeviceUtil.useSmallIcons(ctx)) {
                // Small icons scale by three quarters, so 42 becomes Math.round(31.5) = 32.
                iconSize = (int) Math.round(iconSize * 18.0 / 24.0);
            }

            // Only used to reverse the order of the warning cards; the placeholder and the extra
            // card are not affected.
            boolean rtl = ctx.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

            // Computed once per bind, so every listener created here sends this same value,
            // however much later it is tapped.
            long now = System.currentTimeMillis();

            // the flag is carried in the timestamp's remainder modulo 17
            if (NetworkPolicy.isEnabled(ctx)) {
                // Enabled case: rounds down to the previous multiple of 17. For example, 1000
                // (remainder 14) becomes 986.
                long nowMod = now % 17;

                if (nowMod != 0) {
                    now -= nowMod;
                }
            } else {
                // Disabled case: only an exact multiple is moved, back by 9. For example, 986
                // becomes 977 with remainder 8, so the result is never divisible by 17.
                long nowMod = now % 17;

                if (nowMod == 0) {
                    now -= 9;
                }
            }

            // Decimal digits of the adjusted time, sent as the now query parameter by the warning
            // listeners.
            String ts = Long.toString(now);

            // Both branches first remove all children and scroll to the start, so no card from an
            // earlier bind remains. The early return below is the exception: it leaves the
            // previous placeholder and any extra card in place.
            if (embeddedWarnings.warnings.isEmpty()) {
                // The placeholder is built only once per item. Later binds of the same item with an
                // empty list skip the rebuild until real warnings have been shown.
                if (placeholderShown && placeholderItem == embeddedWarnings) {
                    return;
                }

                // Recorded before building, so the next bind of this same object returns early.
                placeholderShown = true;
                placeholderItem = embeddedWarnings;

                warningsLayout.removeAllViews();
                warningsScroll.scrollTo(0, 0);

                // The URL gets rid only when regionId is non-null. With regionId R and ts T it
                // ends in ?rid=R&now=T, and without regionId in ?now=T, so exactly one question
                // mark is used. Encoding leaves the digit string ts unchanged.
                View.OnClickListener listener = v -> {
                    try {
                        String url = "https://warnings.example/pwa";

                        if (embeddedWarnings.regionId != null) {
                            url += "?rid=" + URLEncoder.encode(embeddedWarnings.regionId, "UTF-8");
                        }

                        url += (embeddedWarnings.regionId != null ? "&now=" : "?now=") + URLEncoder.encode(ts);

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));

                        // If no app handles the URL, ActivityNotFoundException is caught and a
                        // snackbar is shown through the Weather cast instead.
                        try {
                            ctx.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            ((Weather) ctx).showSnackBar(134);
                        }
                    } catch (UnsupportedEncodingException e) {
                        // won't happen
                    }
                };

                // The placeholder card is a horizontal LinearLayout, so its icon and text column
                // sit side by side without a ConstraintSet. Its end margin is 20 dp, e.g. 60 px at
                // density 3.0.
                LinearLayout parent = new LinearLayout(ctx);
                parent.setOrientation(LinearLayout.HORIZONTAL);
                int w = ViewGroup.LayoutParams.WRAP_CONTENT;
                int h = ViewGroup.LayoutParams.WRAP_CONTENT;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
                layoutParams.setMarginEnd(Math.round(20.0f * density));
                parent.setLayoutParams(layoutParams);
                // With the package installed, the whole strip is the tap target. Otherwise only
                // this card is, and the strip's earlier listener is cleared so taps elsewhere on
                // it do nothing.
                if (unwx) {
                    warningsLayout.setOnClickListener(listener);
                } else {
                    parent.setOnClickListener(listener);
                    warningsLayout.setOnClickListener(null);
                }
                warningsLayout.addView(parent);

                ImageView bitImageView = new ImageView(ctx);
                w = ViewGroup.LayoutParams.WRAP_CONTENT;
                h = ViewGroup.LayoutParams.WRAP_CONTENT;
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(w, h);
                layoutParams1.setMarginEnd(Math.round(10.0f * density));
                layoutParams1.gravity = Gravity.CENTER_VERTICAL;
                bitImageView.setLayoutParams(layoutParams1);
                // The placeholder icon passes the string "0" and a null typeface, coloured with
                // the severity-0 colour.
                bitImageView.setImageBitmap(IconFactory.createIconBitmap("0", null, iconSize, density,
                        ctx.getColor(ColorIds.unwx_severity_0)));
                // The IconFactory tint is layered over the coloured bitmap with SRC_ATOP.
                bitImageView.setImageTintList(IconFactory.getIconTint());
                bitImageView.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
                parent.addView(bitImageView);

                LinearLayout inner = new LinearLayout(ctx);
                inner.setOrientation(LinearLayout.VERTICAL);
                w = ViewGroup.LayoutParams.WRAP_CONTENT;
                h = ViewGroup.LayoutParams.WRAP_CONTENT;
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(w, h);
                layoutParams2.gravity = Gravity.CENTER_VERTICAL;
                inner.setLayoutParams(layoutParams2);
                parent.addView(inner);

                TextView text = new TextView(ctx);
                text.setSingleLine(true);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpTextSize);
                String message = ctx.getString(StringRes2.weather_warnings_nope);
                text.setText(message);
                text.setTextColor(IconFactory.getTextColor(colorMode));
                inner.addView(text);
                // Child texts are excluded from accessibility, so the joined description set below
                // is read only once.
                text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                TextView text2 = new TextView(ctx);
                text2.setSingleLine(true);
                text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpTextSizeSmall);
                // The subtitle comes from the item's region and time zone, since there is no
                // warning to describe.
                String message2 = WarningItem.formatSubtitle(ctx, embeddedWarnings.region, embeddedWarnings.timeZone);
                text2.setText(message2);
                text2.setTextColor(IconFactory.getTextColor(colorMode));
                inner.addView(text2);
                text2.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                bitImageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                // The description goes on whichever view holds the listener: the strip when the
                // package is installed, else the card. Texts A and B are read as "A. B".
                setAccessibleDescription(unwx ? warningsLayout : parent, message, message2);
            } else {
                warningsLayout.removeAllViews();
                warningsScroll.scrollTo(0, 0);

                // Undoes the placeholder's description and its YES accessibility flag on the
                // strip. With exactly one warning, both are set again further down.
                warningsLayout.setContentDescription(null);
                warningsLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

                // Resetting this means a later empty list builds a placeholder again, even for the
                // same item object.
                placeholderShown = false;
                List<WarningItem> warnings = embeddedWarnings.warnings;

                // A reversed copy is used, so embeddedWarnings.warnings itself keeps its
                // order.
                if (rtl) {
                    // reverse for right-to-left layouts
                    warnings = new ArrayList<>(warnings);
                    Collections.reverse(warnings);
                }

                // Each warning becomes a ConstraintLayout card. The icon sits at the top start, a
                // text column sits at its end centred on it, and an optional third line sits under
                // the column.
                for (WarningItem warning : warnings) {
                    // regionId and eventId must be non-null here, or startsWith or encode throws
                    // NullPointerException. Any region id starting with "-" is sent as "-1". For
                    // example, regionId "-7", eventId E and ts T give ?rid=-1&eid=E&now=T.
                    View.OnClickListener listener = v -> {
                        try {
                            String url = "https://warnings.example/pwa?rid=";
                            {
                                String id = warning.regionId;

                                if (id.startsWith("-")) {
                                    id = "-1";
                                }

                                url += URLEncoder.encode(id, "UTF-8");
                            }

                            url += "&eid=" + URLEncoder.encode(warning.eventId, "UTF-8");
                            url += "&now=" + URLEncoder.encode(ts);

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));

                            try {
                                ctx.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                ((Weather) ctx).showSnackBar(134);
                            }
                        } catch (UnsupportedEncodingException e) {
                            // won't happen
                        }
                    };

                    // Every direct child of the card gets an id from generateId, because
                    // ConstraintSet.clone requires ids on all children and connect addresses views
                    // by id.
                    ConstraintLayout parent = new ConstraintLayout(ctx);
                    parent.setId(generateId());
                    int w = ViewGroup.LayoutParams.WRAP_CONTENT;
                    int h = ViewGroup.LayoutParams.WRAP_CONTENT;
                    // The card uses LinearLayout params because its parent, warningsLayout, is a
                    // LinearLayout.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
                    layoutParams.setMarginEnd(Math.round(20.0f * density));
                    parent.setLayoutParams(layoutParams);

                    // With several cards, each card is its own tap target and the strip's listener
                    // is removed. With exactly one, the strip takes that card's listener, so a tap
                    // anywhere opens that warning.
                    if (warnings.size() > 1) {
                        parent.setOnClickListener(listener);
                        warningsLayout.setOnClickListener(null);
                    } else {
                        warningsLayout.setOnClickListener(listener);
                    }

                    int severity = warning.severity;
                    int resId;

                    try {
                        // Reflection reads the colour field named unwx_severity_ plus the
                        // severity, so severity 2 reads ColorIds.unwx_severity_2. A severity
                        // without such a field ends the bind with IllegalStateException, and
                        // renaming those fields breaks this lookup.
                        resId = ColorIds.class.getField("unwx_severity_" + severity).getInt(null);
                    } catch (Exception e) {
                        throw new IllegalStateException("didn't find R.color.severity" + severity, e);
                    }

                    int color = ctx.getColor(resId);
                    Typeface t;
                    String s;
                    {
                        // The pair supplies the typeface and the string that createIconBitmap
                        // draws as this warning's icon.
                        Pair<Typeface, String> icon = IconFactory.getWarningIcon(ctx, warning.iconKey);
                        t = icon.first;
                        s = icon.second;
                    }

                    Bitmap b = IconFactory.createIconBitmap(s, t, iconSize, density, color);

                    ImageView bitImageView = new ImageView(ctx);
                    bitImageView.setId(generateId());
                    ConstraintLayout.LayoutParams layoutParams1 = new ConstraintLayout.LayoutParams(w, h);
                    bitImageView.setLayoutParams(layoutParams1);
                    bitImageView.setImageBitmap(b);
                    bitImageView.setImageTintList(IconFactory.getIconTint());
                    bitImageView.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
                    parent.addView(bitImageView);

                    LinearLayout inner = new LinearLayout(ctx);
                    inner.setOrientation(LinearLayout.VERTICAL);
                    inner.setId(generateId());
                    ConstraintLayout.LayoutParams inLayoutParams = new ConstraintLayout.LayoutParams(w, h);
                    // A 10 dp start margin separates the text column from the icon, e.g. 30 px at
                    // density 3.0.
                    inLayoutParams.setMarginStart(Math.round(10.0f * density));
                    inner.setLayoutParams(inLayoutParams);
                    parent.addView(inner);

                    TextView text = new TextView(ctx);
                    text.setSingleLine(true);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpTextSize);
                    String message = warning.getTitle(ctx);
                    text.setText(message);
                    text.setTextColor(IconFactory.getTextColor(colorMode));
                    inner.addView(text);
                    text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                    TextView text2 = new TextView(ctx);
                    text2.setSingleLine(true);
                    text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpTextSizeSmall);
                    // The warning's HTML description is rendered to styled text. The same Spanned
                    // feeds the accessible description, where toString keeps only its plain text.
                    Spanned spanned = Html.fromHtml(warning.getDescriptionHtml(ctx, true, embeddedWarnings.timeZone));
                    text2.setText(spanned);
                    text2.setTextColor(IconFactory.getTextColor(colorMode));
                    inner.addView(text2);
                    text2.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                    TextView text3 = null;
                    // The third line exists only when getExtraText returns non-null. It is added
                    // to the card itself, not to the text column, so it needs its own id and
                    // constraints.
                    String message2 = warning.getExtraText(ctx);
                    if (message2 != null) {
                        text3 = new TextView(ctx);
                        text3.setId(generateId());
                        text3.setSingleLine(true);
                        text3.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpTextSizeSmall);
                        text3.setText(message2);
                        ConstraintLayout.LayoutParams p = new ConstraintLayout.LayoutParams(w, h);
                        text3.setLayoutParams(p);
                        parent.addView(text3);
                        text3.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    }

                    bitImageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    // A null message2 is skipped by joinNonEmpty, so the description then holds
                    // only the title and the description text.
                    setAccessibleDescription(warnings.size() > 1 ? parent : warningsLayout, message, spanned, message2);

                    // clone copies the card's current child layout. The connects attach the icon's
                    // start and top to the card, and the column's start to the icon's end. They
                    // tie the column's top and bottom to the icon's so it is centred vertically on
                    // it, and put text3 under the column aligned to its start. applyTo writes all
                    // of this back.
                    ConstraintSet set = new ConstraintSet();
                    set.clone(parent);

                    set.connect(bitImageView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
                    set.connect(bitImageView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);

                    set.connect(inner.getId(), ConstraintSet.START, bitImageView.getId(), ConstraintSet.END);
                    set.connect(inner.getId(), ConstraintSet.TOP, bitImageView.getId(), ConstraintSet.TOP);
                    set.connect(inner.getId(), ConstraintSet.BOTTOM, bitImageView.getId(), ConstraintSet.BOTTOM);

                    if (text3 != null) {
                        set.connect(text3.getId(), ConstraintSet.START, inner.getId(), ConstraintSet.START);
                        set.connect(text3.getId(), ConstraintSet.TOP, inner.getId(), ConstraintSet.BOTTOM);
                    }

                    set.applyTo(parent);

                    warningsLayout.addView(parent);
                }
            }

            // Without the package, one more card is appended after the warnings or the
            // placeholder, linking to the URL in the unwx_url string resource.
            if (!unwx) {
                // Unlike the warning links, this URL carries no timestamp, region or event.
                View.OnClickListener listener = v -> {
                    String url = ctx.getString(StringRes2.unwx_url);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));

                    try {
                        ctx.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        ((Weather) ctx).showSnackBar(134);
                    }
                };

                {
                    ConstraintLayout parent = new ConstraintLayout(ctx);
                    parent.setId(generateId());
                    int w = ViewGroup.LayoutParams.WRAP_CONTENT;
                    int h = ViewGroup.LayoutParams.WRAP_CONTENT;
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
                    layoutParams.setMarginEnd(Math.round(20.0f * density));
                    parent.setLayoutParams(layoutParams);
                    // Only this card gets this listener. The strip keeps whatever the branches
                    // above set, for example a single warning's link.
                    parent.setOnClickListener(listener);

                    // The app icon is drawn at the same iconSize as the warning icons, with opaque
                    // white 0xFFFFFFFF as the colour.
                    Bitmap b = IconFactory.createAppIconBitmap(ctx, iconSize, density, 0xFFFFFFFF);

                    ImageView bitImageView = new ImageView(ctx);
                    bitImageView.setId(generateId());
                    ConstraintLayout.LayoutParams layoutParams1 = new ConstraintLayout.LayoutParams(w, h);
                    bitImageView.setLayoutParams(layoutParams1);
                    bitImageView.setImageBitmap(b);
                    bitImageView.setImageTintList(IconFactory.getIconTint());
                    bitImageView.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
                    parent.addView(bitImageView);

                    LinearLayout inner = new LinearLayout(ctx);
                    inner.setOrientation(LinearLayout.VERTICAL);
                    inner.setId(generateId());
                    ConstraintLayout.LayoutParams inLayoutParams = new ConstraintLayout.LayoutParams(w, h);
                    inLayoutParams.setMarginStart(Math.round(10.0f * density));
                    inner.setLayoutParams(inLayoutParams);
                    parent.addView(inner);

                    TextView text = new TextView(ctx);
                    text.setSingleLine(true);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpTextSize);
                    // The two lines show the unwx_get1 and unwx_get2 resource texts, and the same
                    // two strings form the description below.
                    text.setText(StringRes2.unwx_get1);
                    text.setTextColor(IconFactory.getTextColor(colorMode));
                    inner.addView(text);
                    text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                    TextView text2 = new TextView(ctx);
                    text2.setSingleLine(true);
                    text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpTextSizeSmall);
                    text2.setText(StringRes2.unwx_get2);
                    text2.setTextColor(IconFactory.getTextColor(colorMode));
                    inner.addView(text2);
                    text2.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                    bitImageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                    setAccessibleDescription(parent, ctx.getString(StringRes2.unwx_get1), ctx.getString(StringRes2.unwx_get2));

                    // Same constraint layout as the warning cards, except that there is no third
                    // line.
                    ConstraintSet set = new ConstraintSet();
                    set.clone(parent);

                    set.connect(bitImageView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
                    set.connect(bitImageView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);

                    set.connect(inner.getId(), ConstraintSet.START, bitImageView.getId(), ConstraintSet.END);
                    set.connect(inner.getId(), ConstraintSet.TOP, bitImageView.getId(), ConstraintSet.TOP);
                    set.connect(inner.getId(), ConstraintSet.BOTTOM, bitImageView.getId(), ConstraintSet.BOTTOM);

                    set.applyTo(parent);

                    warningsLayout.addView(parent);
                }
            }
        } else {
            Diagnostics.reportUnexpectedType();
        }
    }

    /**
     * Skips nulls and values whose toString is empty, and joins the rest with ". ". For example,
     * ("A", null, "", "B") gives "A. B", and with nothing left the result has zero length.
     */
    public final String joinNonEmpty(Object... ops) {
        StringBuilder b = new StringBuilder();

        for (Object op : ops) {
            if (op != null) {
                String s = op.toString();

                if (s.length() != 0) {
                    // The separator goes only between entries, never at the start or the end.
                    if (b.length() > 0) {
                        b.append(". ");
                    }

                    b.append(s);
                }
            }
        }

        return b.toString();
    }

    /**
     * Marks the view as important for accessibility so screen readers stop on it with the joined
     * text. Callers set the card's children to NO so their texts are not read twice.
     */
    public final void setAccessibleDescription(View view, Object... ops) {
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        view.setContentDescription(joinNonEmpty(ops));
    }
}
