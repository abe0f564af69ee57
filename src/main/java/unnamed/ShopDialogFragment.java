/*
 * Builds the shop as a list of product rows, shown either as an alert dialog or as a full-screen
 * fragment laid over the activity content. A caller must run applyConfiguration, directly or
 * through configure or configureExtended, before showing, because both view paths read the
 * catalog. showDialog then picks the mode, which later decides how dismiss tears the shop down.
 * createView filters the catalog's SKUs by purchase state and cached prices and hands the rows to
 * ProductAdapter, whose clicks go through handleSkuSelection to the listener. When accessibility
 * is on, views behind the shop are hidden and focus is moved into it, and both are undone on
 * dismissal.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class ShopDialogFragment extends DialogFragment implements
		DialogInterface.OnClickListener, DialogInterface.OnCancelListener, ShopHost {

	/**
	 * Source of product IDs, titles, descriptions and icons; it is set only by applyConfiguration
	 * and is used without a null check when the view is built.
	 */
	private InAppBilling catalog;
	private PurchaseListener listener;

	/**
	 * When true, unpurchased SKUs without "full" in their ID are skipped, and the support and old
	 * pro rows are left out.
	 */
	private boolean fullOnly;
	private boolean showTemporary;
	/**
	 * Chooses white or black for every product title, and for the price of the highlighted yearly
	 * row.
	 */
	private boolean lightText = true;
	/**
	 * Tint passed to the catalog only for the highlighted yearly subscription icon.
	 */
	@ColorInt
	private int iconColor;
	private boolean showOldPro = false;
	/**
	 * The support row also needs the package prefix check and a yearly or full subscription row to
	 * follow.
	 */
	public boolean showSupportUs = true;
	/**
	 * Set by showDialog; it selects the full-screen layout in onCreateView and the back-stack path
	 * in dismiss.
	 */
	private boolean fullscreen = false;

	/**
	 * Inserted at index 0 after every other row, so it comes first, even ahead of the temporary
	 * entry.
	 */
	public Product extraProduct; // injected before list population

	private ListView productList;
	private ProductAdapter adapter;
	private Analytics analytics;

	/**
	 * Masks out the size bits of screenLayout; small, normal and undefined (zero) sizes count as
	 * small, large and xlarge do not.
	 */
	public static boolean isSmallScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK)
				< Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Pairs a sibling view with the accessibility importance it had before hideSiblingViews
	 * changed it, so restoreHiddenViews can put back the exact value.
	 */
	public static class HiddenViewState {
		final View view;
		final int savedImportance;

		HiddenViewState(@NonNull View view, int savedImportance) {
			this.view = view;
			this.savedImportance = savedImportance;
		}
	}

	/**
	 * One product line: SKU, title, description, price (empty hides the price view)
	 * and whether it can be bought.
	 * Temporary full uses skuPrice_temporary_full as the price.
	 */
	public static class Product {
		public final String sku;
		public final String title;
		public final CharSequence description;
		public final String price;
		public final boolean purchasable;

		/**
		 * Defaults purchasable to true, so the row gets a click listener.
		 */
		public Product(String sku, String title, CharSequence description, String price) {
			this(sku, title, description, price, true);
		}

		public Product(String sku, String title, CharSequence description, String price, boolean purchasable) {
			this.sku = sku;
			this.title = title;
			this.description = description;
			this.price = price;
			this.purchasable = purchasable;
		}

		public CharSequence getDescription() {
			return description;
		}

		public String getTitle() {
			return title;
		}

		public String getPrice() {
			return price;
		}

		public String getSku() {
			return sku;
		}

		public boolean isPurchasable() {
			return purchasable;
		}
	}

	/**
	 * Dialog mode: the cancel button and a cancel gesture both reach the listener through onClick
	 * and onCancel.
	 */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context)
				.setTitle(unnamed.R.string.shop)
				.setIcon(catalog.getDefaultIcon())
				.setNegativeButton(android.R.string.cancel, this)
				.setOnCancelListener(this);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View view = createView(inflater, null, R.layout.shop);

		builder.setView(view);

		Dialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Focus is requested here because the dialog view is attached to a window only
				// once the dialog shows.
				addPreDrawFocus(view);
			}
		});
		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		// Returning null in dialog mode lets DialogFragment use the view from onCreateDialog; only
		// full-screen mode inflates here.
		if (!fullscreen)
			return null;

		View v = createView(inflater, container, R.layout.shop_fullscreen);

		applyMaxWidth(v);

		// Pads the root view by the system bar and display cutout insets.
		View root = v;
		ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
			Insets insets = windowInsets.getInsets(
					WindowInsetsCompat.Type.systemBars()
					| WindowInsetsCompat.Type.displayCutout());
			view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
			// Consuming the insets stops them from being dispatched to the children, so they are
			// not padded a second time.
			return WindowInsetsCompat.CONSUMED;
		});
		// Requests a new inset pass so the listener runs even if insets were dispatched before it
		// was set.
		ViewCompat.requestApplyInsets(root);

		MaterialToolbar toolbar = v.findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_clear_material);
		toolbar.setNavigationContentDescription(android.R.string.cancel);
		// The close button acts like back: it tells the listener, then dismisses.
		toolbar.setNavigationOnClickListener((view) -> cancelAndDismiss());

		setupToolbarTitle(toolbar);
		setupFocus(v);

		// Tied to this fragment's lifecycle, so back cancels the shop through cancelAndDismiss;
		// dismissFully removes it again.
		requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);

		return v;
	}

	@SuppressLint("ClickableViewAccessibility")
	private View createView(LayoutInflater inflater, @Nullable ViewGroup container, int layoutRes) {
		analytics = Analytics.getInstance(getContext());
		SharedPreferences pref = LocationHelper.getPreferences(getContext(),null);

        View view = inflater.inflate(layoutRes, container, false);

		productList = view.findViewById(R.id.shop_products);

		// Each SKU is kept or dropped by two rules. With fullOnly set, an unpurchased "sub_x" is
		// skipped while one containing "full" stays.
		String[] skus = catalog.getAllProductIds();
		boolean isPro = NetworkPolicy.isProUser(getContext());
		List<ShopDialogFragment.Product> products = new ArrayList<>(skus.length);
		for (String sku : skus) {
			boolean purchased = NetworkPolicy.isPurchased(getContext(), sku);

			if (!purchased && fullOnly && !sku.contains("full"))
				continue;
			// A purchased SKU stays listed only when it is a subscription and the user is not pro;
			// every other purchased SKU is dropped.
			if (purchased && !(NetworkPolicy.isSubscription(sku) && !isPro))
				continue;

			// Prices are cached preference strings under "iap_price_" plus the SKU; a missing or
			// empty value becomes "-", so the price view still shows.
			String price = pref.getString("iap_price_" + sku, null);
			if (price == null || price.length() == 0)
				price = "-";
			products.add(new ShopDialogFragment.Product(sku, catalog.getProductTitle(sku, false), catalog.getProductDescription(sku, true), price));
		}

		// The temporary row goes first when enabled and the "full" entitlement is not held; its
		// price is a fixed resource string.
		if (showTemporary && !EntitlementChecker.check(getContext(), "full").isEntitled())
			products.add(0, new ShopDialogFragment.Product("temporary_full", catalog.getProductTitle("temporary_full", false), catalog.getProductDescription("temporary_full", true), getContext().getString(unnamed.R.string.skuPrice_temporary_full)));

		// Runs after the catalog rows are added, so addSupportProduct can find the subscription
		// row it follows.
		if (!fullOnly && showSupportUs)
			addSupportProduct(products);

		if (!fullOnly && showOldPro && getContext().getPackageName().startsWith("com.example.rain")
				&& !isPro && !NetworkPolicy.isFullUnlocked(getContext(), "full")) {
			// Price suffix for the legacy pass card comes from resources (not a billing SKU lookup).
			products.add(new ShopDialogFragment.Product("oldpro", catalog.getProductTitle("oldpro", false), catalog.getProductDescription("oldpro", true), getContext().getString(unnamed.R.string.skuPrice_oldpro)));
		}

		if (extraProduct != null)
			products.add(0, extraProduct);

		// The adapter holds this list, so later changes to it would show up in the rows.
		adapter = new ShopDialogFragment.ProductAdapter(getContext(), products);

		productList.setAdapter(adapter);
		return view;
	}

	private boolean isRainApp() {
		return getContext() != null && getContext().getPackageName().startsWith("com.example.rain");
	}

	// Inserts the support entry right after the yearly or full subscription.
	private void addSupportProduct(@NonNull List<ShopDialogFragment.Product> products) {
		if (!isRainApp())
			return;
		// Stays -1 when neither subscription row is listed, and then nothing is inserted. Example:
		// rows [temporary_full, sub_full_yearly_23, x] give 2, so support_us lands between the
		// yearly row and x.
		int insertIdx = -1;
		for (int i = 0; i < products.size(); i++) {
			String sku = products.get(i).getSku();
			if ("sub_full_yearly_23".equals(sku) || "subscription_full".equals(sku)) {
				insertIdx = i + 1;
				break;
			}
		}
		if (insertIdx == -1)
			return;
		// The empty price makes the adapter hide this row's price view.
		products.add(insertIdx, new Product("support_us", catalog.getProductTitle("support_us", false), catalog.getProductDescription("support_us", true), ""));
	}

	private void cancelAndDismiss() {
		if (listener != null)
			listener.cancel();
		// The listener is told first, then dismiss picks the teardown that matches the mode.
		dismiss();
	}

	/**
	 * Makes a second dismissFully a no-op and stops posted focus work after closing; showDialog
	 * resets it.
	 */
	private boolean dismissed = false;

	public boolean isDismissed() { return dismissed; }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (listener != null)
			listener.cancel();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (listener != null)
			listener.cancel();
	}

	/**
	 * True only when showDialog hid a visible action bar, so restoreActionBar shows the bar only
	 * in that case.
	 */
	private boolean hidActionBar = false;

	private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			cancelAndDismiss();
		}
	};

	public void showDialog(final AppCompatActivity activity, final String tag, boolean fullscreen) {
		this.fullscreen = fullscreen;
		// Reset so a reused instance can tear down again.
		dismissed = false;
		if (!fullscreen) {
			show(activity.getSupportFragmentManager(), tag);
			return;
		}

		final FragmentManager fm = activity.getSupportFragmentManager();
		// A fragment already under this tag stops a second shop from being stacked.
		if (fm.findFragmentByTag(tag) != null) return;

		final ActionBar ab = activity.getSupportActionBar();
		hidActionBar = ab != null && ab.isShowing();
		if (hidActionBar) ab.hide();

		FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// The back stack entry added here is what dismissFully pops.
		ft.add(android.R.id.content, this, tag).addToBackStack(null).commit();
	}

	@Override
	public void dismiss() {
		if (!fullscreen) {
			super.dismiss();
		} else {
			dismissFully();
		}
	}

	private void dismissFully() {
		// The flag is set before any teardown, so repeated calls from back, close and row clicks
		// run it once.
		if (dismissed) return;
		dismissed = true;
		restoreActionBar();
		restoreHiddenViews();
		backCallback.remove();
		// Popping and moving focus need the fragment manager and activity, so they are skipped
		// once detached.
		if (isAdded()) {
			getParentFragmentManager().popBackStack();
			focusContentDelayed();
		}
	}

	private void restoreActionBar() {
		if (!hidActionBar) return;
		final FragmentActivity activity = getActivity();
		if (activity instanceof AppCompatActivity) {
			final ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
			if (ab != null && !ab.isShowing()) ab.show();
		}
		hidActionBar = false;
	}

	// Views behind the full-screen shop that were hidden from accessibility, with their former importance.
	private final List<HiddenViewState> hiddenViews = new ArrayList<>();

	// Moves accessibility focus back to the map once the shop is gone.
	private void focusContentDelayed() {
		final Activity activity = getActivity();
		if (activity == null || !isAccessibilityEnabled(activity)) return;
		final View contentView = activity.findViewById(android.R.id.content);
		if (contentView == null) return;
		contentView.postDelayed(new Runnable() {
			public void run() {
				View mapView = findGoogleMapsView(contentView);
				if (mapView != null) {
					mapView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
				}
			}
		}, 250L);
	}

	private void restoreHiddenViews() {
		for (HiddenViewState state : hiddenViews)
			state.view.setImportantForAccessibility(state.savedImportance);
		// Clearing after restoring makes repeat calls harmless; this runs from dismissFully,
		// onDestroyView and before each new hide pass.
		hiddenViews.clear();
	}

	@Override
	public void onDestroyView() {
		// Restores the siblings even if the view is destroyed without going through dismissFully.
		restoreHiddenViews();
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Dialog-mode counterpart of dismissFully: marks the shop closed and returns focus the
		// same way.
		dismissed = true;
		focusContentDelayed();
	}

	// Prefers the first product row, then the toolbar, then the list itself.
	private View findAccessibilityTarget(@NonNull View view) {
		// getChildAt(0) is the first row on screen, which is not always item 0 of the adapter.
		if (productList != null && productList.getChildCount() > 0)
			return productList.getChildAt(0);

		View toolbarView = view.findViewById(R.id.toolbar);
		if (toolbarView != null)
			return toolbarView;

		return productList != null ? productList : view;
	}

	/**
	 * Depth-first search for the first shown view whose content description contains the fixed
	 * text; a view that is not shown is pruned together with its subtree.
	 */
	private View findGoogleMapsView(View root) {
		if (root == null || !root.isShown()) return null;
		CharSequence desc = root.getContentDescription();
		if (desc != null && desc.toString().contains("Google Maps")) return root;
		if (!(root instanceof ViewGroup)) return null;
		ViewGroup group = (ViewGroup) root;
		for (int i = 0; i < group.getChildCount(); i++) {
			View found = findGoogleMapsView(group.getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	@Nullable
	private TextView findTextView(View view, CharSequence expected) {
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			if (TextUtils.equals(tv.getText(), expected))
				return tv;
		}
		if (!(view instanceof ViewGroup))
			return null;
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) {
			TextView found = findTextView(group.getChildAt(i), expected);
			if (found != null)
				return found;
		}
		return null;
	}

	private void hideSiblingViews(@NonNull View dialogView) {
		// Nothing is hidden when accessibility is off, so there is then nothing to restore.
		if (!isAccessibilityEnabled(dialogView.getContext()))
			return;
		if (!(dialogView.getParent() instanceof ViewGroup))
			return;

		// Restores earlier entries first, so a second pass does not save an already hidden
		// importance as the original.
		restoreHiddenViews();

		ViewGroup parent = (ViewGroup) dialogView.getParent();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View sibling = parent.getChildAt(i);
			if (sibling == dialogView) continue;

			hiddenViews.add(new HiddenViewState(sibling, sibling.getImportantForAccessibility()));
			// NO_HIDE_DESCENDANTS keeps screen readers inside the shop until restoreHiddenViews
			// runs.
			sibling.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		}
	}

	// Once laid out, hides the views behind the full-screen shop from accessibility and focuses it.
	private void setupFocus(View view) {
		// A clickable root takes touches itself, so they do not reach the views behind the
		// full-screen shop.
		view.setClickable(true);
		view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		// Posted because the parent is known only once the view is attached; the check skips the
		// work if the shop closed first.
		view.post(new Runnable() {
			@Override
			public void run() {
				if (isAdded() && !dismissed) {
					hideSiblingViews(view);
					addPreDrawFocus(view);
				}
			}
		});
	}

	private void addPreDrawFocus(@NonNull View dialogView) {
		if (!isAccessibilityEnabled(dialogView.getContext()))
			return;

		// Waits for the first pre-draw, when the list has rows that findAccessibilityTarget can
		// pick.
		dialogView.getViewTreeObserver().addOnPreDrawListener(
				new ViewPreDrawListener(this, dialogView));
	}

	private boolean isAccessibilityEnabled(Context context) {
		if (context == null)
			return false;
		AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		return am != null && am.isEnabled();
	}

	// Called from PreDrawRelayout once the dialog view tree is ready.
	private void performAccessibilityFocus(@NonNull View dialogView) {
		// Re-checks state because this runs after a pre-draw and a post, by which time the shop
		// may have closed.
		if (!isAccessibilityEnabled(dialogView.getContext()) || !isAdded() || dismissed) return;
		findAccessibilityTarget(dialogView).performAccessibilityAction(
				AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
	}

	// Opens the merch store in a browser. Only called in the rain app.
	private void openMerchPage() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://www.weather-app.example/merch.html"));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No browser available — silently ignore.
		}
	}

	private void handleSkuSelection(String sku) {
		if (!isAdded()) return;
		Bundle bundle = new Bundle();
		bundle.putString("sku", sku);
		// The support row opens the external page instead of reaching the listener; both paths log
		// the same event with the SKU, and with no listener other SKUs log nothing.
		if ("support_us".equals(sku) && isRainApp()) {
			openMerchPage();
			analytics.logEvent("generate_lead", bundle);
		} else if (listener != null) {
			listener.onSkuSelected(sku);
			analytics.logEvent("generate_lead", bundle);
		}
	}

	/**
	 * One-shot: removes itself on the first pre-draw and posts the focus step to run after that
	 * frame; returning true lets the draw go ahead.
	 */
	private static class ViewPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
		private final ShopDialogFragment fragment;
		private final View dialogView;

		ViewPreDrawListener(@NonNull ShopDialogFragment fragment, @NonNull View dialogView) {
			this.fragment = fragment;
			this.dialogView = dialogView;
		}

		@Override
		public boolean onPreDraw() {
			if (dialogView.getViewTreeObserver().isAlive())
				dialogView.getViewTreeObserver().removeOnPreDrawListener(this);
			dialogView.post(new PreDrawRelayout(this));
			return true;
		}
	}

	/**
	 * Runs the focus step on the fragment and view held by the listener that posted it.
	 */
	private static class PreDrawRelayout implements Runnable {
		private final ViewPreDrawListener listener;

		PreDrawRelayout(@NonNull ViewPreDrawListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			listener.fragment.performAccessibilityFocus(listener.dialogView);
		}
	}

	// Configures the shop without the temporary full entry and with the old pro entry allowed.
	public void configure(InAppBilling catalog, boolean fullOnly,
						  PurchaseListener listener, boolean lightText, @ColorInt int iconColor) {
		applyConfiguration(catalog, fullOnly, false, listener, lightText, iconColor, true);
	}

	// Same as configure, with the old pro entry chosen by the caller.
	public void configureExtended(InAppBilling catalog, boolean fullOnly,
								   PurchaseListener listener, boolean lightText,
								   @ColorInt int iconColor, boolean showOldPro) {
		applyConfiguration(catalog, fullOnly, false, listener, lightText, iconColor, showOldPro);
	}

	/**
	 * Only stores the values; they are read when the view is built and rows are bound, so calling
	 * this after showing does not rebuild the list.
	 */
	public void applyConfiguration(InAppBilling catalog, boolean fullOnly,
									boolean showTemporary, PurchaseListener listener,
									boolean lightText, @ColorInt int iconColor, boolean showOldPro) {
		this.catalog = catalog;
		this.listener = listener;
		this.fullOnly = fullOnly;
		this.showTemporary = showTemporary;
		this.lightText = lightText;
		this.iconColor = iconColor;
		this.showOldPro = showOldPro;
	}

	private void applyMaxWidth(View v) {
		if (maxWidthDp <= 0) return;
		final View content = v.findViewById(R.id.shop_content);
		if (content == null) return;
		// Adding 0.5 rounds to the nearest pixel. Example: 600 dp at density 2.0 gives 1200 px; on
		// a 1080 px wide screen the width becomes 1080.
		final int maxPx = (int) (maxWidthDp * v.getResources().getDisplayMetrics().density + 0.5f);
		final int screenWidth = v.getResources().getDisplayMetrics().widthPixels;
		final ViewGroup.LayoutParams lp = content.getLayoutParams();
		if (lp == null) return;
		lp.width = Math.min(maxPx, screenWidth);
		if (lp instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams) lp).gravity = Gravity.CENTER_HORIZONTAL;
		}
		content.setLayoutParams(lp);
	}

	/**
	 * Public sizing settings read while views and rows are built; zero or negative keeps the
	 * layout and theme values.
	 */
	public int maxWidthDp = 0;
	public int titleTextSize = 0;
	public int descriptionTextSize = 0;
	public int toolbarTextSize = 0;
	public int iconSize = 0;

	private int dpToPx(View v, int dp) {
		// Example: 25 dp at density 1.5 gives 37.5, plus 0.5 is 38.0, cast to 38 px.
		return (int) (dp * v.getResources().getDisplayMetrics().density + 0.5f);
	}

	private void setTextSizeSp(TextView tv, int sp) {
		if (sp <= 0) return;
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
	}

	private void setupToolbarTitle(MaterialToolbar toolbar) {
		if (toolbarTextSize <= 0) return;
		// The toolbar may not have created its title view yet, so one retry is posted after
		// layout.
		if (applyToolbarTitle(toolbar)) return;
		toolbar.post(new Runnable() {
			@Override public void run() { applyToolbarTitle(toolbar); }
		});
	}

	private boolean applyToolbarTitle(MaterialToolbar toolbar) {
		TextView tv = findTextView(toolbar, toolbar.getTitle());
		if (tv == null) return false;
		setTextSizeSp(tv, toolbarTextSize);
		return true;
	}

	private void constrainIconLayout(ImageView icon) {
		// Pins the icon's top and bottom to the title, centering it on the name row; only when a
		// size is set and the row is a ConstraintLayout.
		if (iconSize <= 0) return;
		final ViewGroup.LayoutParams lp = icon.getLayoutParams();
		if (lp instanceof ConstraintLayout.LayoutParams) {
			ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lp;
			clp.topToTop = R.id.product_name;
			clp.bottomToBottom = R.id.product_name;
			icon.setLayoutParams(clp);
		}
	}

	private void sizeIconLayout(ImageView icon) {
		if (iconSize <= 0) return;
		final ViewGroup.LayoutParams lp = icon.getLayoutParams();
		if (lp == null) return;
		// Width and height get the same pixel size, and FIT_CENTER keeps the drawable's aspect
		// ratio inside that square.
		lp.width = lp.height = dpToPx(icon, iconSize);
		icon.setLayoutParams(lp);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	/**
	 * Inner class because rows read fragment state: lightText, iconColor, text sizes and catalog.
	 */
	public class ProductAdapter extends ArrayAdapter<ShopDialogFragment.Product> {

		/** Captured from an XML-inflated TextView; −1 until the first price view is seen. */
		private int defaultTextColor = Color.WHITE;

		public ProductAdapter(Context ctx, List<ShopDialogFragment.Product> products) {
			super(ctx, 0, products);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ShopDialogFragment.Product product = getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.product, parent, false);
			}
			final String sku = product.getSku();
			// Only the yearly subscription row gets the tinted icon and the title color on its
			// price.
			boolean colorfulIcon = sku.equals("sub_full_yearly_23");
			TextView productName = convertView.findViewById(R.id.product_name);
			productName.setText(product.getTitle());
			productName.setTextColor(lightText ? Color.WHITE : Color.BLACK);
			setTextSizeSp(productName, titleTextSize);
			TextView productPrice = convertView.findViewById(R.id.product_price);
			setTextSizeSp(productPrice, titleTextSize);
			String priceText = product.getPrice();
			if (TextUtils.isEmpty(priceText)) {
				productPrice.setText("");
				productPrice.setVisibility(View.GONE);
			} else {
				productPrice.setVisibility(View.VISIBLE);
				productPrice.setText(priceText);
			}
			// Other rows get the price color captured from the first bound price view; until it is
			// captured, the color is read rather than set.
			if (colorfulIcon) {
				productPrice.setTextColor(lightText ? Color.WHITE : Color.BLACK);
			} else if (defaultTextColor != Color.WHITE) {
				productPrice.setTextColor(defaultTextColor);
			} else {
				// First pass: capture the theme default the XML inflated into the view.
				defaultTextColor = productPrice.getCurrentTextColor();
			}
			TextView productDescription = convertView.findViewById(R.id.product_description);
			productDescription.setText(product.getDescription());
			setTextSizeSp(productDescription, descriptionTextSize);
			ImageView productIcon = convertView.findViewById(R.id.product_icon);
			if (colorfulIcon) {
				productIcon.setImageDrawable(catalog.getProductIconSized(sku, iconColor));
			} else {
				productIcon.setImageDrawable(catalog.getProductIcon(sku));
			}
			sizeIconLayout(productIcon);
			constrainIconLayout(productIcon);
			// Sends the selection, then closes through dismiss, which pops the fragment in
			// full-screen mode.
			View.OnClickListener listener = new View.OnClickListener() {
				public void onClick(View arg0) {
					handleSkuSelection(sku);
					dismiss();
				}
			};
			View itemView = convertView.findViewById(R.id.product_iap);
			if (product.isPurchasable()) {
				itemView.setOnClickListener(listener);
				itemView.setClickable(true);
				itemView.setFocusable(true);
			} else {
				itemView.setOnClickListener(null);
				itemView.setClickable(false);
				itemView.setFocusable(false);
			}
			return convertView;
		}
	}
}
