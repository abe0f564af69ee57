/*
 * Builds a scrolling screen of collapsible cards, one per item returned by createPremises, and
 * tracks which card is selected and whether each one is accepted. onCreateView turns every item
 * into a header row (icon, title, and optionally a switch and a spinner) plus a hidden details
 * panel inside cardLayout, then expands the first card. Tapping a header goes through
 * selectPremise, which expands that card, collapses the previous one and relabels the single
 * bottom button. That button calls acceptCurrent, and finishIfAllAccepted sets RESULT_OK once
 * every item reports accepted. Subclasses supply the items, colors, sizes and the
 * SharedPreferences that switch states are read from.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.android.material.button.MaterialButton;

import de.syrero.rain.core.widget.MaxLinearLayout;
import de.syrero.android.core.widget.SimpleFragmentActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Subclasses create the items in createPremises and return the colors and resources below. The
 * view fields are filled in onCreateView and then read by selectPremise and the lifecycle
 * callbacks, so none of them is usable before the view exists.
 */
public abstract class PremiseFragment extends Fragment implements ShopHost, CallbackFragmentProvider {
    /**
     * Shared by every instance. It is true from onResume until the next onPause or onDestroy of
     * any instance, so one fragment's pause clears it for all of them.
     */
    public static final AtomicBoolean resumed = new AtomicBoolean(false);

    public View rootView;
    /**
     * Parent of every item container, in list order, and also the scene root that selection
     * transitions animate.
     */
    public LinearLayout cardLayout;
    /**
     * Items in display order. An item's position in this list is the index used by currentIndex,
     * selectPremise and the header click listener.
     */
    public List<PremiseItem> premises;
    /**
     * Read from loadPreferences in onCreateView before any switch is built, because switch initial
     * states are read from it.
     */
    public SharedPreferences preferences;
    public MaterialButton yesButton;
    public ScrollView scrollView;
    /**
     * Index of the selected item, or -1 for none. It starts at 0, which matches onCreateView
     * expanding the first item by default.
     */
    public int currentIndex;

    /**
     * Snapshot of isPreAccepted, taken once in onCreateView after the optional reset of stored
     * values.
     */
    public boolean preAccepted;
    /**
     * Color for the icon and title of headers that are not selected. It is set from getTextColor
     * in onCreateView and stays -1 until then.
     */
    public int activeColor = -1;
    /**
     * Color for the selected header's icon and title, set from getProgressColor in onCreateView.
     */
    public int inactiveColor = -1;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment. The frame swaps of AnimatedPremise run on it.
     */
    public Handler handler = new Handler();

    // Counter for the ids of the views created in code
    public int idCounter = 10000;

    public abstract boolean isPreAccepted();

    public abstract int getThemeRes();

    public abstract List<PremiseItem> createPremises();

    public abstract int getButtonTintRes();

    public abstract SharedPreferences loadPreferences();

    public abstract void prepareViews();

    public abstract void editPreferences(SharedPreferences.Editor editor);

    public abstract int getBackgroundColor();

    public abstract int getTextColor();

    public abstract int getIconTint();

    /**
     * Title size in sp, applied with COMPLEX_UNIT_SP so it follows the user's font scale.
     */
    public int getTitleTextSize() {
        return 18;
    }

    /**
     * Action bar title size in dp. Only a value above 0 adds an AbsoluteSizeSpan, so the default 0
     * keeps the theme's size.
     */
    public int getTitleAbsoluteSize() {
        return 0;
    }

    /**
     * Size in sp for description labels and bold detail lines.
     */
    public int getBodyTextSize() {
        return 14;
    }

    /**
     * Size in sp for option titles inside list items.
     */
    public int getOptionTextSize() {
        return 16;
    }

    /**
     * Passed to setHyphenationFrequency on every item title and option label.
     */
    public int getHyphenationFrequency() {
        return Layout.HYPHENATION_FREQUENCY_NORMAL;
    }

    /**
     * When false, onCreateView hides the action bar of a SimpleFragmentActivity instead of styling
     * it.
     */
    public boolean showActionBar() {
        return true;
    }

    @DrawableRes
    public abstract int getHomeIconRes();

    /**
     * Upper bound in dp for cardLayout's width, applied only when cardLayout is a MaxLinearLayout.
     * A value of 0 or less passes -1 instead. With the default 500 at density 2.0 the bound is
     * 1000 px.
     */
    public int getMaxWidthDp() {
        return 500;
    }

    @StringRes
    public abstract int getTitleRes();

    /**
     * Start indent in dp for option rows and their description labels in list items. The default
     * 54 at density 3.0 gives 162 px.
     */
    public int getTextIndentDp() {
        return 54;
    }

    public abstract int getProgressColor();

    /**
     * Defaults to the screen background, so the bar matches it unless this is overridden.
     */
    public int getActionBarColor() {
        return getBackgroundColor();
    }

    public abstract int getButtonTextColor();

    /**
     * Background of the button strip, which defaults to the screen background.
     */
    public int getButtonsBackgroundColor() {
        return getBackgroundColor();
    }

    @ColorRes
    public abstract int getRippleColorRes();

    /**
     * Minimum width and height in dp for the bottom button; 0 leaves the button's own minimum. For
     * 48 at density 2.625, Math.round gives 126 px for both.
     */
    public int getButtonMinSizeDp() {
        return 0;
    }

    /**
     * Text size in sp for the bottom button. Only values above 0 are applied.
     */
    public int getButtonTextSizeDp() {
        return 0;
    }

    /**
     * Returns null for every id; subclasses override it to supply dialogs.
     */
    @Nullable
    @Override
    public Dialog createDialog(int id) {
        return null;
    }

    /**
     * One row inside a ListPremise, made of a title and a description. onCreateView fills row,
     * titleView and descriptionView while it builds the list, so they are null before that.
     */
    public static class OptionItem {
        public int titleRes;
        /**
         * String resource for the description, rendered through Html.fromHtml. A value of 0 leaves
         * the label empty.
         */
        public int descriptionRes;

        public View row;
        public TextView titleView;
        public View descriptionView;

        public OptionItem(@StringRes int titleRes, @StringRes int descriptionRes) {
            this.titleRes = titleRes;
            this.descriptionRes = descriptionRes;
        }
    }

    /**
     * Mutable int holder. Anonymous LayoutParams initializers can only capture effectively final
     * locals, so the list builder keeps one holder and changes its value instead of reassigning a
     * variable. A value of 0 means no view yet.
     */
    public static class OptionIdHolder {
        public int lastOptionId;

        public OptionIdHolder(int lastOptionId) {
            this.lastOptionId = lastOptionId;
        }

        public int getValue() {
            return lastOptionId;
        }

        public void setValue(int lastOptionId) {
            this.lastOptionId = lastOptionId;
        }
    }

    /**
     * Option row with a switch. Its initial state is read from preferences under prefKey, falling
     * back to defaultValue. A detailRes other than 0 adds a bold line below the description.
     */
    public static class SwitchOption extends OptionItem {
        public int detailRes;
        public String prefKey;
        public boolean defaultValue;
        public SwitchCompat toggle;
        public TextView detailView;

        public SwitchOption(@StringRes int titleRes, @StringRes int descriptionRes, @StringRes int detailRes, @Nullable String prefKey, boolean defaultValue) {
            super(titleRes, descriptionRes);
            this.detailRes = detailRes;
            this.prefKey = prefKey;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * Option row with an outlined button labeled by labelRes; a click on the button calls onClick.
     * Its description comes from descriptionText, a plain string, instead of a resource, which is
     * why the super call passes 0.
     */
    public abstract static class ButtonOption extends OptionItem {
        public String descriptionText;
        public int labelRes;
        public MaterialButton button;

        public ButtonOption(@StringRes int titleRes, String descriptionText, @StringRes int labelRes) {
            super(titleRes, 0);
            this.descriptionText = descriptionText;
            this.labelRes = labelRes;
        }

        public abstract void onClick();
    }

    /**
     * Base type for every card. It is an inner class, so subclasses reach the fragment's handler
     * and fields. onCreateView assigns the view fields: clickTarget is the header that selects the
     * card, and details is the panel shown only while the card is selected.
     */
    public abstract class PremiseItem {
        @DrawableRes
        public int iconRes;
        public ImageView icon;

        @StringRes
        public int titleRes;
        public TextView title;

        /**
         * Label for the bottom button while this item is selected.
         */
        @StringRes
        public int summaryRes;

        public LinearLayout container;
        public ConstraintLayout details;
        public MaterialProgressBar progress;

        public View clickTarget;

        public PremiseItem(int iconRes, int titleRes, int summaryRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.summaryRes = summaryRes;
        }

        /**
         * Queried by selectPremise, isAllAccepted and the lifecycle callbacks to decide which
         * moves are allowed and what the activity result is.
         */
        public abstract boolean isAccepted();

        public abstract void setAccepted(boolean accepted);

        /**
         * Called by selectPremise each time a header tap makes this item the selected one. Empty
         * by default, and not called for the first item that onCreateView expands.
         */
        public void onActivated() {
        }
    }

    /**
     * Card with an optional switch at the end of its header. The switch shows only while the card
     * is selected and prefKey is not null. A layoutRes other than 0 is inflated below the detail
     * line into customView. The constructor leaves iconRes, titleRes and summaryRes at 0, so
     * subclasses must assign them before onCreateView reads them.
     */
    public abstract class SwitchPremise extends PremiseItem {
        @StringRes
        public int descriptionRes;
        public TextView detailView;
        @LayoutRes
        public int layoutRes;
        public String prefKey;
        public boolean defaultValue;
        @StringRes
        public int detailRes;
        public SwitchCompat toggle;
        public View customView;
        /**
         * Spinner at the end of the header, created hidden.
         */
        public MaterialProgressBar progress2;

        protected SwitchPremise() {
            super(0, 0, 0);
        }
    }

    /**
     * Card whose details panel lists one row per OptionItem, in list order.
     */
    public abstract class ListPremise extends PremiseItem {
        public List<OptionItem> options;

        public ListPremise(int iconRes, int titleRes, int deailRes, List<OptionItem> options) {
            super(iconRes, titleRes, deailRes);
            this.options = options;
        }
    }

    /**
     * Card whose details panel shows a description and an image that alternates between
     * frameOneRes and frameTwoRes every 2000 ms while it is visible.
     */
    public abstract class AnimatedPremise extends PremiseItem {
        public int imageRes;
        public ImageView image;
        public int frameOneRes;
        public int frameTwoRes;

        /**
         * Which frame is showing, 1 or 2, so that startAnimation resumes with the other one.
         */
        public int frameIndex = 1;

        /**
         * Shows frame one and schedules frame two. Once the image is no longer shown, for example
         * while the card's details are GONE, nothing is reposted and the chain ends.
         */
        public Runnable showFrameOne = new Runnable() {

            @Override
            public void run() {
                if (image != null && image.isShown()) {
                    image.setImageResource(frameOneRes);
                    frameIndex = 1;
                    handler.postDelayed(showFrameTwo, 2000);
                }
            }
        };

        /**
         * Counterpart of showFrameOne: shows frame two and posts showFrameOne after 2000 ms.
         */
        public Runnable showFrameTwo = new Runnable() {

            @Override
            public void run() {
                if (image != null && image.isShown()) {
                    image.setImageResource(frameTwoRes);
                    frameIndex = 2;
                    handler.postDelayed(showFrameOne, 2000);
                }
            }
        };

        public AnimatedPremise(int iconRes, int titleRes, int summaryRes, int imageRes, int frameOneRes, int frameTwoRes) {
            super(iconRes, titleRes, summaryRes);
            this.imageRes = imageRes;
            this.frameOneRes = frameOneRes;
            this.frameTwoRes = frameTwoRes;
        }

        /**
         * Posts the runnable for the frame that is not currently showing. After a pause on frame
         * 2, for example, frame 1 returns after 2000 ms.
         */
        public void startAnimation() {
            if (frameIndex == 1) {
                handler.postDelayed(showFrameTwo, 2000);
            } else {
                handler.postDelayed(showFrameOne, 2000);
            }
        }

        /**
         * Removes both pending runnables from the handler, which breaks the alternation until
         * startAnimation runs again.
         */
        public void stopAnimation() {
            handler.removeCallbacks(showFrameOne);
            handler.removeCallbacks(showFrameTwo);
        }
    }

    /**
     * Moves the selection to newIndex if the move is allowed. It is allowed when the target is
     * accepted, or when the current item is accepted and the target is the next item or any
     * earlier one. With states [true, false, false] and currentIndex 0, index 1 is allowed and
     * index 2 is not. Reselecting the current index does nothing.
     */
    public void selectPremise(int newIndex) {
        boolean allowedDueScroll = premises.get(newIndex).isAccepted() ||
                (premises.get(currentIndex).isAccepted() &&
                        (newIndex == currentIndex + 1 || newIndex < currentIndex));

        if (currentIndex != newIndex &&
                allowedDueScroll) {
            // Once the transition ends, the views have their final positions, so the scroll target
            // computed in onTransitionEnd is correct.
            Transition transition = new AutoTransition();
            transition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(@NonNull Transition transition) {

                }

                @Override
                public void onTransitionEnd(@NonNull Transition transition) {
                    Context context = getActivity();
                    if (context != null) {
                        float density = context.getResources().getDisplayMetrics().density;
                        // Scrolls so that the top of the new item's container (the parent of
                        // clickTarget) sits 20 dp below the top edge. At density 2.0, a top of 400
                        // px gives a scroll position of 360 px.
                        scrollView.smoothScrollTo(0, (int) (((View) premises.get(newIndex).clickTarget.getParent()).getTop() - 20 * density));
                    }
                }

                @Override
                public void onTransitionCancel(@NonNull Transition transition) {

                }

                @Override
                public void onTransitionPause(@NonNull Transition transition) {

                }

                @Override
                public void onTransitionResume(@NonNull Transition transition) {

                }
            });
            // Must run before the visibility changes below, so the transition captures the
            // starting layout and animates to the new one.
            TransitionManager.beginDelayedTransition(cardLayout, transition);


            if (currentIndex != -1) {
                PremiseItem prev = premises.get(currentIndex);
                // Restyles the previous header in the unselected color. The drawable is rebuilt
                // from its constant state and mutated, so the change does not reach other
                // drawables that share that state.
                prev.icon.setImageDrawable(ViewStyler.tint(prev.icon.getDrawable().getConstantState().newDrawable().mutate(), activeColor));
                prev.title.setTextColor(activeColor);
                // Collapsing the details also hides an AnimatedPremise image, which ends its frame
                // chain at the next tick.
                prev.details.setVisibility(View.GONE);
                if (prev instanceof SwitchPremise) {
                    ((SwitchPremise) prev).toggle.setVisibility(View.GONE);
                }
            }
            if (newIndex != -1) {
                PremiseItem inflater1 = premises.get(newIndex);

                yesButton.setEnabled(true);
                inflater1.icon.setImageDrawable(ViewStyler.tint(inflater1.icon.getDrawable().getConstantState().newDrawable().mutate(), inactiveColor));
                inflater1.title.setTextColor(inactiveColor);
                inflater1.details.setVisibility(View.VISIBLE);
                // The bottom button's label follows the selected item.
                yesButton.setText(inflater1.summaryRes);
                if (inflater1 instanceof SwitchPremise) {
                    SwitchPremise pref = (SwitchPremise) inflater1;
                    // The switch appears only when the selected item has a preference key.
                    pref.toggle.setVisibility(pref.prefKey != null ? View.VISIBLE : View.GONE);
                }
                inflater1.onActivated();
            } else {
                yesButton.setEnabled(false);
            }
            // Updated last, so the restyling above still refers to the old index through
            // currentIndex.
            currentIndex = newIndex;
        }
    }

    /**
     * Increments first, so the first call returns 10001. A view that others are constrained to
     * must get its id before those constraints are built.
     */
    public int nextId() {
        idCounter++;
        return idCounter;
    }

    /**
     * Forwards a click on a TextView to the ClickableSpan under the finger. onTouch records the
     * last touch position, and onClick then maps that position to a character offset.
     */
    public static class LinkClickListener implements View.OnClickListener, View.OnTouchListener {

        public float x;
        public float y;

        @Override
        public void onClick(View v) {
            if (v instanceof TextView) {
                TextView widget = (TextView) v;
                // Maps the last touch position to a text offset and forwards the click to a link there
                float touchX = x - widget.getTotalPaddingLeft() + widget.getScrollX();
                float touchY = y - widget.getTotalPaddingTop() + widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical((int) touchY);
                int off = layout.getOffsetForHorizontal(line, touchX);

                // A SpannableString copy lets getSpans find ClickableSpans whatever type of
                // CharSequence the TextView holds.
                Spannable buffer = new SpannableString(widget.getText());
                ClickableSpan[] link = buffer.getSpans(off, off,
                        ClickableSpan.class);

                // When several spans cover the offset, only the first one is clicked. With none,
                // the click does nothing.
                if (link.length > 0)
                    link[0].onClick(widget);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            x = event.getX();
            y = event.getY();

            // Returns false, so the touch is not consumed and the click listener still fires.
            return false;
        }
    }

    /**
     * Builds the whole screen. The order matters: preferences load before switches read them,
     * colors are set before headers are tinted, ids are assigned before constraints refer to them,
     * and the first item is expanded last to match currentIndex 0. At least one item is required,
     * because premises.get(0) is read unconditionally.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity act = getActivity();
        // Themed context used for the SwitchCompat widgets, so they take their look from
        // getThemeRes. The other views are created with the activity.
        Context context = new ContextThemeWrapper(act, getThemeRes());
        // Subclass hook, run before any view is inflated.
        prepareViews();
        View rootView = inflater.inflate(ActivityLayouts.premise, container, false);
        this.rootView = rootView;
        preferences = loadPreferences();

        // The result starts as canceled; only finishIfAllAccepted switches it to RESULT_OK.
        act.setResult(Activity.RESULT_CANCELED);
        if (act instanceof SimpleFragmentActivity) {
            if (showActionBar()) {
                ActionBar actionBar = ((SimpleFragmentActivity) act).getSupportActionBar();
                // Passes a mutated copy of the home icon and getIconTint to ViewStyler.tint, so
                // other users of the drawable's shared state are unaffected.
                actionBar.setHomeAsUpIndicator(ViewStyler.tint(act.getDrawable(getHomeIconRes()).getConstantState().newDrawable().mutate(), getIconTint()));
                actionBar.setBackgroundDrawable(new ColorDrawable(getActionBarColor()));

                SpannableStringBuilder ssb = new SpannableStringBuilder(getText(getTitleRes()));
                // Colors the whole title. SPAN_INCLUSIVE_INCLUSIVE also covers text that is later
                // inserted at either end.
                ssb.setSpan(
                        new ForegroundColorSpan(getIconTint()),
                        0,
                        ssb.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                int size = getTitleAbsoluteSize();
                if (size > 0) {
                    // The true argument makes the size dip rather than pixels.
                    ssb.setSpan(new AbsoluteSizeSpan(size, true), 0, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
                actionBar.setTitle(ssb);
            } else {
                ((SimpleFragmentActivity) act).getSupportActionBar().hide();
            }
        }
        Intent intent = act.getIntent();
        // The intent extra clean removes the stored privacyPolicy value and whatever the subclass
        // removes in editPreferences. apply updates the in-memory preferences at once and writes
        // them to disk asynchronously.
        if (intent != null && intent.getBooleanExtra("clean", false)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("privacyPolicy");
            editPreferences(editor);
            editor.apply();
        }

        // Evaluated after the reset above.
        preAccepted = isPreAccepted();

        scrollView = rootView.findViewById(ActivityIds.scrollview);
        rootView.findViewById(ActivityIds.privacy_buttons).setBackgroundColor(getButtonsBackgroundColor());
        yesButton = rootView.findViewById(ActivityIds.privacy_yes);
        // The bottom button's only action is acceptCurrent, which acts on the selected item.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptCurrent();
            }
        });
        yesButton.setTextColor(getButtonTextColor());
        yesButton.setBackgroundTintList(ContextCompat.getColorStateList(act, getButtonTintRes()));
        yesButton.setRippleColorResource(getRippleColorRes());

        float density = getResources().getDisplayMetrics().density;
        int sp;
        // The assignment inside the condition stores the subclass value in sp, which is applied
        // only if it is positive.
        if ((sp = getButtonTextSizeDp()) > 0) {
            yesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }
        int dp;
        if ((dp = getButtonMinSizeDp()) > 0) {
            int px = Math.round(dp * density);
            yesButton.setMinWidth(px);
            yesButton.setMinHeight(px);
        }

        cardLayout = rootView.findViewById(ActivityIds.cardView);
        if (cardLayout instanceof MaxLinearLayout) {
            int maxWidth = getMaxWidthDp();
            ((MaxLinearLayout) cardLayout).setMaxWidth(maxWidth > 0 ? Math.round(maxWidth * density) : -1);
        }

        // Set before the items are built, because every header icon is tinted with activeColor.
        activeColor = getTextColor();
        inactiveColor = getProgressColor();

        // Called once per view creation. The loop below fills each item's view fields.
        premises = createPremises();

        // Each item becomes a vertical container holding a header (clickTarget) and a details
        // panel, and containers are added to cardLayout in list order. SwitchPremise,
        // AnimatedPremise and ListPremise are handled, checked with instanceof in that order.
        for (int i = 0; i < premises.size(); i++) {
            PremiseItem item = premises.get(i);
            if (item instanceof SwitchPremise) {
                SwitchPremise pref = (SwitchPremise) item;
                LinearLayout textLayout = new LinearLayout(act);
                textLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                textLayout.setOrientation(LinearLayout.VERTICAL);
                // 20 dp of bottom padding separates the containers; the header reuses the same
                // value as its side padding.
                int padding = Math.round(20 * density);
                textLayout.setPadding(0, 0, 0, padding);
                pref.container = textLayout;

                // CONTENT
                final ConstraintLayout contentLayout = new ConstraintLayout(act);
                int base = nextId();
                contentLayout.setId(base);
                contentLayout.setLayoutParams(new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                contentLayout.setPadding(padding, 0, padding, 0);
                pref.clickTarget = contentLayout;
                textLayout.addView(contentLayout);

                // PROGRESS
                MaterialProgressBar progress = new MaterialProgressBar(act);
                progress.setId(nextId());
                // A 36 dp square spinner, 108 px at density 3.0, pinned to the end of the header.
                // It is created GONE, so ConstraintLayout collapses it and the toggle constrained
                // to its start ends at the edge.
                int progressSize = Math.round(36 * density);
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(progressSize, progressSize);
                params.setMargins(0, 0, 0, 0);
                params.endToEnd = ConstraintSet.PARENT_ID;
                params.topToTop = ConstraintSet.PARENT_ID;
                params.bottomToBottom = ConstraintSet.PARENT_ID;
                progress.setLayoutParams(params);
                progress.setPadding(Math.round(10 * density), 0, 0, 0);
                progress.setIndeterminate(true);
                progress.setIndeterminateTintList(ColorStateList.valueOf(getProgressColor()));
                progress.setVisibility(View.GONE);
                pref.progress2 = progress;
                contentLayout.addView(progress);

                // TOGGLE
                SwitchCompat toggle = new SwitchCompat(context);
                toggle.setId(nextId());
                // An anonymous subclass with an instance initializer sets the constraint fields at
                // construction, so progress must already have its id at this point.
                ConstraintLayout.LayoutParams toggleParams = new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ) {
                    {
                        endToStart = progress.getId();
                        topToTop = ConstraintSet.PARENT_ID;
                        bottomToBottom = ConstraintSet.PARENT_ID;
                    }
                };
                toggle.setLayoutParams(toggleParams);
                // Hidden until the item is selected. selectPremise and the initial selection
                // decide whether it shows.
                toggle.setVisibility(View.GONE);
                if (pref.prefKey != null) {
                    // Without a prefKey the switch keeps its unchecked default and is never shown.
                    toggle.setChecked(preferences.getBoolean(pref.prefKey, pref.defaultValue));
                }
                pref.toggle = toggle;
                contentLayout.addView(toggle);

                // ICON
                final ImageView iconView = new ImageView(act);
                iconView.setId(nextId());
                iconView.setLayoutParams(new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ) {{
                    startToStart = ConstraintSet.PARENT_ID;
                    topToTop = ConstraintSet.PARENT_ID;
                    bottomToBottom = ConstraintSet.PARENT_ID;
                }});
                // Tinted with activeColor as unselected; the first item is retinted at the end of
                // onCreateView.
                iconView.setImageDrawable(ViewStyler.tint(act.getDrawable(pref.iconRes).getConstantState().newDrawable().mutate(), this.activeColor));
                iconView.setPadding(0, 0, Math.round(10 * density), 0);
                pref.icon = iconView;
                contentLayout.addView(iconView);

                // TITLE
                final TextView textView1 = new TextView(act);
                textView1.setId(nextId());
                // A width of 0 means match constraints: the title stretches between the icon and
                // the toggle, on at most 2 lines with an ellipsis.
                textView1.setLayoutParams(new ConstraintLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ) {{
                    endToStart = toggle.getId();
                    startToEnd = iconView.getId();
                    topToTop = iconView.getId();
                    bottomToBottom = iconView.getId();
                }});
                textView1.setText(pref.titleRes);
                textView1.setTextColor(getTextColor());
                textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTitleTextSize());
                textView1.setEllipsize(TextUtils.TruncateAt.END);
                textView1.setMaxLines(2);
                textView1.setHyphenationFrequency(getHyphenationFrequency());
                pref.title = textView1;
                contentLayout.addView(textView1);

                // DETAILS
                ConstraintLayout detailsLayout = new ConstraintLayout(act);
                detailsLayout.setLayoutParams(new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                int detailPadding = Math.round(12 * density);
                detailsLayout.setPadding(0, detailPadding, 0, detailPadding);
                // Collapsed until the item is selected.
                detailsLayout.setVisibility(View.GONE);
                pref.details = detailsLayout;
                textLayout.addView(detailsLayout);

                // DESCRIPTION
                final TextView label = new TextView(act);
                label.setId(nextId());
                label.setLayoutParams(new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ) {{
                    startToStart = ConstraintSet.PARENT_ID;
                    topToTop = ConstraintSet.PARENT_ID;
                }});
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, getBodyTextSize());
                // The description resource is rendered as HTML, and the LinkClickListener pair
                // below makes its links clickable.
                label.setText(Html.fromHtml(getString(pref.descriptionRes)));
                final LinkClickListener linkListener = new LinkClickListener();
                label.setOnTouchListener(linkListener);
                label.setOnClickListener(linkListener);
                // A 54 dp start indent and 20 dp end padding, for example 162 px and 60 px at
                // density 3.0.
                int indet = Math.round(54 * density);
                int end = Math.round(20 * density);
                label.setPadding(indet, 0, end, 0);
                ViewStyler.style(label);
                detailsLayout.addView(label);

                // DETAIL
                final TextView label2 = new TextView(act);
                label2.setId(nextId());
                label2.setLayoutParams(new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ) {{
                    startToStart = ConstraintSet.PARENT_ID;
                    // Placed under the description. When it is GONE it collapses, and anything
                    // constrained below it moves up.
                    topToBottom = label.getId();
                }});
                label2.setTextSize(TypedValue.COMPLEX_UNIT_SP, getBodyTextSize());
                label2.setTypeface(null, android.graphics.Typeface.BOLD);
                label2.setTextColor(getTextColor());
                // detailView stays null when detailRes is 0.
                if (pref.detailRes != 0) {
                    label2.setText(pref.detailRes);
                    pref.detailView = label2;
                } else {
                    label2.setVisibility(View.GONE);
                }
                label2.setPadding(indet, 0, end, 0);
                ViewStyler.style(label2);
                detailsLayout.addView(label2);

                // CUSTOM CONTENT LAYOUT
                if (pref.layoutRes != 0) {
                    LayoutInflater inflater1 = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View content = inflater1.inflate(pref.layoutRes, null);
                    content.setLayoutParams(new ConstraintLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ) {{
                        startToStart = ConstraintSet.PARENT_ID;
                        topToBottom = label2.getId();
                    }});
                    pref.customView = content;
                    detailsLayout.addView(content);
                }

                cardLayout.addView(textLayout);
            } else if (item instanceof AnimatedPremise) {
                AnimatedPremise animated = (AnimatedPremise) item;
                LinearLayout textLayout = new LinearLayout(act);
                textLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                textLayout.setOrientation(LinearLayout.VERTICAL);
                int padding = Math.round(20 * density);
                textLayout.setPadding(0, 0, 0, padding);
                animated.container = textLayout;

                // CONTENT
                final ConstraintLayout contentLayout = new ConstraintLayout(act);
                int base = nextId();
                contentLayout.setId(base);
                contentLayout.setLayoutParams(new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                contentLayout.setPadding(padding, 0, padding, 0);
                animated.clickTarget = contentLayout;
                textLayout.addView(contentLayout);

                // ICON
                final ImageView iconView = new ImageView(act);
                iconView.setId(nextId());
                iconView.setLayoutParams(new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ) {{
                    startToStart = ConstraintSet.PARENT_ID;
                    topToTop = ConstraintSet.PARENT_ID;
                    bottomToBottom = ConstraintSet.PARENT_ID;
                }});
                iconView.setImageDrawable(ViewStyler.tint(act.getDrawable(animated.iconRes).getConstantState().newDrawable().mutate(), this.activeColor));
                iconView.setPadding(0, 0, Math.round(10 * density), 0);
                animated.icon = iconView;
                contentLayout.addView(iconView);

                // TITLE
                final TextView textView1 = new TextView(act);
                textView1.setId(nextId());
                textView1.setLayoutParams(new ConstraintLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ) {{
                    // 0 is ConstraintSet.PARENT_ID, so the title extends to the end of the header.
                    endToEnd = 0;
                    startToEnd = iconView.getId();
                    topToTop = iconView.getId();
                    bottomToBottom = iconView.getId();
                }});
                textView1.setText(animated.titleRes);
                textView1.setTextColor(getTextColor());
                textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTitleTextSize());
                textView1.setEllipsize(TextUtils.TruncateAt.END);
                textView1.setMaxLines(2);
                textView1.setHyphenationFrequency(getHyphenationFrequency());
                animated.title = textView1;
                contentLayout.addView(textView1);

                // DETAILS
                ConstraintLayout detailsLayout = new ConstraintLayout(act);
                detailsLayout.setLayoutParams(new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                int detailPadding = Math.round(12 * density);
                detailsLayout.setPadding(0, detailPadding, 0, detailPadding);
                detailsLayout.setVisibility(View.GONE);
                animated.details = detailsLayout;
                textLayout.addView(detailsLayout);

                // DESCRIPTION
                final TextView label = new TextView(act);
                label.setId(nextId());
                label.setLayoutParams(new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ) {{
                    startToStart = ConstraintSet.PARENT_ID;
                    topToTop = ConstraintSet.PARENT_ID;
                }});
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, getBodyTextSize());
                label.setText(Html.fromHtml(getString(animated.imageRes)));
                final LinkClickListener linkListener = new LinkClickListener();
                label.setOnTouchListener(linkListener);
                label.setOnClickListener(linkListener);
                int indet = Math.round(54 * density);
                int end = Math.round(20 * density);
                label.setPadding(indet, 0, end, 0);
                ViewStyler.style(label);
                detailsLayout.addView(label);

                // IMAGE
                ImageView image = new ImageView(act);
                image.setId(nextId());
                image.setLayoutParams(new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ) {{
                    startToStart = ConstraintSet.PARENT_ID;
                    endToEnd = ConstraintSet.PARENT_ID;
                    topToBottom = label.getId();
                }});
                // FIT_CENTER with adjustViewBounds keeps the frame's aspect ratio. The image
                // starts on frame one, which matches frameIndex 1.
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setCropToPadding(true);
                image.setAdjustViewBounds(true);
                image.setImageResource(animated.frameOneRes);
                image.setPadding(Math.round(indet), Math.round(detailPadding), Math.round(end), 0);
                animated.image = image;
                detailsLayout.addView(image);

                cardLayout.addView(textLayout);
            } else if (item instanceof ListPremise) {
                ListPremise list = (ListPremise) item;
                LinearLayout textLayout = new LinearLayout(act);
                textLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                textLayout.setOrientation(LinearLayout.VERTICAL);
                int padding = Math.round(20 * density);
                textLayout.setPadding(0, 0, 0, padding);
                list.container = textLayout;

                // CONTENT
                final ConstraintLayout contentLayout = new ConstraintLayout(act);
                int base = nextId();
                contentLayout.setId(base);
                contentLayout.setLayoutParams(new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                contentLayout.setPadding(padding, 0, padding, 0);
                list.clickTarget = contentLayout;
                textLayout.addView(contentLayout);


                // PROGRESS
                MaterialProgressBar progress = new MaterialProgressBar(act);
                progress.setId(nextId());
                int progressSize = Math.round(36 * density);
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(progressSize, progressSize);
                params.setMargins(0, 0, 0, 0);
                params.endToEnd = ConstraintSet.PARENT_ID;
                params.topToTop = ConstraintSet.PARENT_ID;
                params.bottomToBottom = ConstraintSet.PARENT_ID;
                progress.setLayoutParams(params);
                progress.setPadding(Math.round(10 * density), 0, 0, 0);
                progress.setIndeterminate(true);
                progress.setIndeterminateTintList(ColorStateList.valueOf(getProgressColor()));
                progress.setVisibility(View.GONE);
                list.progress = progress;
                contentLayout.addView(progress);

                // ICON
                final ImageView iconView = new ImageView(act);
                iconView.setId(nextId());
                iconView.setLayoutParams(new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ) {{
                    startToStart = ConstraintSet.PARENT_ID;
                    topToTop = ConstraintSet.PARENT_ID;
                    bottomToBottom = ConstraintSet.PARENT_ID;
                }});
                iconView.setImageDrawable(ViewStyler.tint(act.getDrawable(list.iconRes).getConstantState().newDrawable().mutate(), this.activeColor));
                iconView.setPadding(0, 0, Math.round(10 * density), 0);
                list.icon = iconView;
                contentLayout.addView(iconView);

                // TITLE
                final TextView title = new TextView(act);
                title.setId(nextId());
                title.setLayoutParams(new ConstraintLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ) {{
                    // The title ends at the spinner's start, which is the header end while the
                    // spinner is GONE.
                    endToStart = progress.getId();
                    startToEnd = iconView.getId();
                    topToTop = iconView.getId();
                    bottomToBottom = iconView.getId();
                }});
                title.setText(list.titleRes);
                title.setTextColor(getTextColor());
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTitleTextSize());
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setMaxLines(2);
                title.setHyphenationFrequency(getHyphenationFrequency());
                list.title = title;
                contentLayout.addView(title);

                // LIST
                ConstraintLayout detailsList = new ConstraintLayout(act);
                detailsList.setLayoutParams(new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                int detailPadding = Math.round(12 * density);
                // 20 dp of end padding on the whole panel, in addition to each row's own padding.
                detailsList.setPadding(0, detailPadding, Math.round(20 * density), detailPadding);
                detailsList.setVisibility(View.GONE);
                list.details = detailsList;
                textLayout.addView(detailsList);

                // Id of the last view added for the previous option, 0 before the first.
                OptionIdHolder lastOptionId = new OptionIdHolder(0);

                int indet = Math.round(getTextIndentDp() * density);
                // Each option adds a row with its title and control, then a description label
                // below the row, and for a SwitchOption a bold detail line. Each following row is
                // constrained below the last of these. With a switch option A followed by a button
                // option B, B's row sits 12 dp under A's detail line.
                for (OptionItem option : list.options) {
                    ConstraintLayout row = new ConstraintLayout(act);
                    row.setId(nextId());
                    // The initializer below runs while the params are constructed, so it reads the
                    // holder's current value: the previous option's last view.
                    final OptionIdHolder lastIds = lastOptionId;
                    row.setLayoutParams(new ConstraintLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ) {{
                        // The first row attaches to the top with no margin. Later rows go below
                        // the previous option's last view with 12 dp of spacing.
                        if (lastIds.getValue() == 0) {
                            topToTop = ConstraintSet.PARENT_ID;
                        } else {
                            topToBottom = lastIds.getValue();
                            topMargin = Math.round(12 * density);
                        }
                        startToStart = ConstraintSet.PARENT_ID;
                    }});
                    detailsList.addView(row);
                    option.row = row;

                    // For a ButtonOption this value is replaced by descriptionText below.
                    CharSequence description = option.descriptionRes == 0 ? "" : Html.fromHtml(getString(option.descriptionRes));
                    // Id of the control at the end of the row, or 0 for a plain OptionItem, which
                    // has none.
                    OptionIdHolder lastViewId = new OptionIdHolder(0);

                    if (option instanceof SwitchOption) {
                        SwitchOption switchOption = (SwitchOption) option;

                        SwitchCompat toggle = new SwitchCompat(context);
                        toggle.setId(nextId());
                        toggle.setLayoutParams(new ConstraintLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        ) {{
                            // 0 is PARENT_ID, so the switch sits at the end of the row, centered
                            // vertically.
                            endToEnd = 0;
                            topToTop = 0;
                            bottomToBottom = 0;
                        }});
                        // The state is read with the option's prefKey and defaultValue, only here
                        // at build time.
                        toggle.setChecked(preferences.getBoolean(switchOption.prefKey, switchOption.defaultValue));
                        switchOption.toggle = toggle;
                        row.addView(toggle);
                        lastViewId.setValue(toggle.getId());
                    } else if (option instanceof ButtonOption) {
                        ButtonOption buttonOption = (ButtonOption) option;
                        String text = buttonOption.descriptionText;

                        // Wraps the activity in the Material 3 outlined button style, so the
                        // MaterialButton takes that look.
                        ContextThemeWrapper buttonContextWrapper = new ContextThemeWrapper(act, StyleIds.Widget_Material3_Button_OutlinedButton);
                        MaterialButton button = new MaterialButton(buttonContextWrapper);
                        button.setId(nextId());
                        button.setLayoutParams(new ConstraintLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        ) {{
                            endToEnd = 0;
                            topToTop = 0;
                            bottomToBottom = 0;
                        }});
                        button.setText(buttonOption.labelRes);
                        button.setElevation(0f);
                        // The listener casts the captured option back to ButtonOption and calls
                        // its onClick.
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((ButtonOption) option).onClick();
                            }
                        });
                        row.addView(button);
                        buttonOption.button = button;
                        lastViewId.setValue(button.getId());

                        // Button options show their plain string description instead of a
                        // resource.
                        description= text;
                    }

                    TextView optionLabel = new TextView(act);
                    optionLabel.setId(nextId());
                    optionLabel.setLayoutParams(new ConstraintLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ) {{
                        startToStart = ConstraintSet.PARENT_ID;
                        // With a control present, the title ends 8 dp before it; otherwise it
                        // spans to the end of the parent.
                        if (lastViewId.getValue() != 0){
                            endToStart = lastViewId.getValue();
                            setMarginEnd(Math.round(8 * density));
                        } else {
                            endToEnd = ConstraintSet.PARENT_ID;
                        }
                        topToTop = 0;
                        bottomToBottom = 0;
                    }});
                    if (option.titleRes != 0) {
                        optionLabel.setText(option.titleRes);
                    } else {
                        // Without a title the label is GONE and the row shows only its control.
                        optionLabel.setVisibility(View.GONE);
                    }
                    optionLabel.setTextColor(getTextColor());
                    optionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getOptionTextSize());
                    optionLabel.setEllipsize(TextUtils.TruncateAt.END);
                    optionLabel.setMaxLines(2);
                    optionLabel.setHyphenationFrequency(getHyphenationFrequency());
                    // The row gets the option indent at its start and 5 dp at its end.
                    row.setPadding(
                            Math.round(getTextIndentDp() * density),
                            0,
                            Math.round(5 * density),
                            0
                    );
                    option.titleView = optionLabel;
                    row.addView(optionLabel);

                    TextView label = new TextView(act);
                    label.setId(nextId());
                    label.setLayoutParams(new ConstraintLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ) {{
                        startToStart = ConstraintSet.PARENT_ID;
                        // The description sits below the row inside detailsList, not inside the
                        // row.
                        topToBottom = row.getId();
                    }});
                    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, getBodyTextSize());
                    label.setText(description);
                    final LinkClickListener linkListener = new LinkClickListener();
                    label.setOnTouchListener(linkListener);
                    label.setOnClickListener(linkListener);
                    label.setPadding(indet, 0, 0, 0);
                    ViewStyler.style(label);
                    // This label anchors the next row unless a detail line follows it.
                    lastOptionId.setValue(label.getId());
                    option.descriptionView = label;
                    detailsList.addView(label);

                    if (option instanceof SwitchOption) {
                        SwitchOption switchOption = (SwitchOption) option;
                        TextView label2 = new TextView(act);
                        label2.setId(nextId());
                        label2.setLayoutParams(new ConstraintLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        ) {{
                            startToStart = ConstraintSet.PARENT_ID;
                            topToBottom = label.getId();
                        }});
                        label2.setTextSize(TypedValue.COMPLEX_UNIT_SP, getBodyTextSize());
                        label2.setTypeface(null, android.graphics.Typeface.BOLD);
                        label2.setTextColor(getTextColor());
                        if (switchOption.detailRes != 0) {
                            label2.setText(switchOption.detailRes);
                            switchOption.detailView = label2;
                        } else {
                            label2.setVisibility(View.GONE);
                        }
                        label2.setPadding(indet, 0, Math.round(20 * density), 0);
                        ViewStyler.style(label2);
                        // The detail line becomes the anchor even when it is GONE.
                        // ConstraintLayout lays out a GONE view as a zero-size point just under
                        // the description, so the next row still follows the description with its
                        // 12 dp margin.
                        lastOptionId.setValue(label2.getId());
                        detailsList.addView(label2);
                    }
                }

                cardLayout.addView(textLayout);
            } else {
                // Any other item type goes to StateChecks.illegalState, and if that returns,
                // onCreateView returns null instead of a view.
                StateChecks.illegalState("Unknown premise type: " + item.getClass().getName());
                return null;
            }
        }

        // One listener serves every header. It finds the item whose clickTarget is the tapped view
        // by identity and passes its index to selectPremise; taps on any other view are ignored.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newIndex = -1;
                for (int i = 0; i < premises.size() && newIndex == -1; i++) {
                    PremiseItem prefI = premises.get(i);
                    if (prefI.clickTarget == v) {
                        newIndex = i;
                    }
                }
                if (newIndex != -1) {
                    selectPremise(newIndex);
                }
            }
        };

        for (int i = 0; i < premises.size(); i++) {
            premises.get(i).clickTarget.setOnClickListener(onClickListener);
        }

        // The initial selection mirrors the selection branch of selectPremise for index 0, without
        // a transition or onActivated, matching currentIndex's default of 0.
        PremiseItem prefI = premises.get(0);

        prefI.icon.setImageDrawable(ViewStyler.tint(prefI.icon.getDrawable().getConstantState().newDrawable().mutate(), inactiveColor));
        prefI.title.setTextColor(inactiveColor);
        prefI.details.setVisibility(View.VISIBLE);
        yesButton.setText(prefI.summaryRes);
        if (prefI instanceof SwitchPremise) {
            SwitchPremise pref = (SwitchPremise) prefI;
            pref.toggle.setVisibility(pref.prefKey != null ? View.VISIBLE : View.GONE);
        }

        return rootView;
    }

    /**
     * Passes the selected item's own isAccepted result to its setAccepted. With currentIndex -1
     * nothing happens.
     */
    public void acceptCurrent() {
        if (currentIndex != -1) {
            PremiseItem premise = premises.get(currentIndex);
            premise.setAccepted(premise.isAccepted());
        }
    }

    /**
     * Stops at the first item that is not accepted. An empty list returns true.
     */
    public boolean isAllAccepted() {
        for (PremiseItem premise : premises) {
            if (!premise.isAccepted()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only sets RESULT_OK on the activity and does not finish it. The fragment must be attached,
     * since getActivity is dereferenced.
     */
    public void finishIfAllAccepted() {
        if (isAllAccepted()) {
            getActivity().setResult(Activity.RESULT_OK);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared flag for every instance.
        resumed.set(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed.set(false);
        // Removes pending frame swaps so that none run while paused; onResume restarts them.
        for (PremiseItem premise : premises) {
            if (premise instanceof AnimatedPremise) {
                ((AnimatedPremise) premise).stopAnimation();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only delegates to the base class.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed.set(true);
        // Gives the bottom button focus each time the fragment resumes.
        yesButton.requestFocus();

        // current stays null when currentIndex is -1.
        PremiseItem current = null;
        if (currentIndex >= 0) {
            current = premises.get(currentIndex);
        }
        // If the selected item is accepted and is either the last one or any one after the first,
        // the result is rechecked and the item is told again that it is accepted. With 3 items, an
        // accepted index 2 takes the first branch, index 1 the second, and index 0 neither.
        if (currentIndex == premises.size() - 1 && current.isAccepted()) {
            finishIfAllAccepted();
            current.setAccepted(true);
        } else if (currentIndex > 0 && current.isAccepted()) {
            finishIfAllAccepted();
            current.setAccepted(true);
        }

        // Restarts each animated item's chain from its saved frameIndex.
        for (PremiseItem premise : premises) {
            if (premise instanceof AnimatedPremise) {
                ((AnimatedPremise) premise).startAnimation();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scans for any item that is not accepted.
        boolean anyMissing = false;
        for (PremiseItem permission : premises) {
            if (!permission.isAccepted()) {
                anyMissing = true;
                break;
            }
        }
        if (anyMissing) {
            // When some item is not accepted, setAccepted(true) is called on each leading accepted
            // item up to the first unaccepted one. For [true, true, false, true], items 0 and 1
            // get the call and item 3 does not. When all items are accepted, none are called.
            for (int i = 0; i < premises.size(); i++) {
                PremiseItem permission = premises.get(i);
                if (!permission.isAccepted()) {
                    break;
                } else {
                    permission.setAccepted(true);
                }
            }
        }
        // Sets RESULT_OK right away when every item is already accepted.
        finishIfAllAccepted();
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        // Whenever the window regains focus, focus returns to the bottom button. The null check
        // covers a callback that arrives while yesButton is not set.
        viewTreeObserver.addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                if (hasFocus) {
                    if (yesButton != null) {
                        yesButton.requestFocus();
                    }
                }
            }
        });
    }
}
