/*
 * hosts one WebView, built in onAttach and returned from onCreateView. loadUrl can come before or
 * after the view exists: under urlSync it records the url and overview mode and loads at once when
 * the WebView exists, or else leaves it for onCreateView. After recreation, the url saved in
 * onSaveInstanceState is reloaded. An alpha set early is kept and applied when the view is
 * created. Links to a different page open outside the fragment
 */
package de.syrero.rain.core.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WebViewFragment extends Fragment {
	private WebView webView;

	String url;
	/**
	 * true once the current url has been handed to the WebView; onCreateView loads the url only
	 * while this is false
	 */
	private boolean urlUsed;
	private final Object urlSync = new Object();

	private boolean overview = false;

	/**
	 * these stay null below Honeycomb or when the lookup fails, and setAlphaImpl then does nothing
	 */
	private Method setAlpha, setLayerType;
	private int layer_type_software;

	boolean googleTV = false;

	/**
	 * -1 means no alpha has been requested yet
	 */
	private float alpha = -1;
	private Object alphaSync = new Object();

	public void loadUrl(String url, boolean overview) {
		synchronized (urlSync) {
			this.url = url;
			this.overview = overview;

			if (webView != null) {
				webView.clearView();
				WebSettings settings = webView.getSettings();
				// overview mode and wide viewport are always switched together, and only when the
				// mode differs
				if (settings.getLoadWithOverviewMode() != overview) {
					settings.setLoadWithOverviewMode(overview);
					settings.setUseWideViewPort(overview);
				}
				webView.loadUrl(url);
				urlUsed = true;
			} else
				urlUsed = false;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		googleTV = Util.isGoogleTV(activity);

		if (Util.getSdk() >= Build.VERSION_CODES.HONEYCOMB) {
			// looked up by reflection as these are missing on older platforms
			try {
				setAlpha = WebView.class.getMethod("setAlpha", float.class);
				setLayerType = WebView.class.getMethod("setLayerType",
						int.class, Paint.class);
				Field lt = View.class.getField("LAYER_TYPE_SOFTWARE");
				layer_type_software = lt.getInt(null);
			} catch (Exception e) {
			}
		}

		webView = new WebView(activity);

		// WebView timers are global, so onPause pauses them and onResume resumes them; on Google
		// TV both calls are skipped
		if (!googleTV)
			webView.resumeTimers();

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				Activity activity = getActivity();
				// window progress runs from 0 to 10000, so page progress 50 becomes 5000. The
				// spinner stays visible until 100
				activity.setProgress(progress * 100);

				activity.setProgressBarIndeterminateVisibility(progress != 100);
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);

		webView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// the target and the loaded url are compared with their first "thin_" removed, so
				// "a/thin_b" and "a/b" count as the same page and stay in the WebView. A different
				// url is opened by ACTION_VIEW and returns true. With no url loaded yet, every
				// link stays inside
				String notThis;
				String notThat = url;

				if (WebViewFragment.this.url != null) {
					notThis = WebViewFragment.this.url;
					int index = notThis.indexOf("thin_");
					if (index >= 0)
						notThis = notThis.substring(0, index)
								+ notThis.substring(index + 5);
				} else
					notThis = null;

				int index = notThat.indexOf("thin_");
				if (index >= 0)
					notThat = notThat.substring(0, index)
							+ notThat.substring(index + 5);

				// links leaving the loaded page are opened externally
				boolean should = (notThis != null && !notThis.equals(notThat));

				if (should) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(notThat));
						startActivity(i);
					} catch (Exception e) {
					}
				}

				return should;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		synchronized (urlSync) {
			// a url still pending from loadUrl takes precedence over saved state
			if (url != null && !urlUsed) {
				webView.clearView();
				webView.loadUrl(url);
				WebSettings settings = webView.getSettings();
				if (settings.getLoadWithOverviewMode() != overview) {
					settings.setLoadWithOverviewMode(overview);
					settings.setUseWideViewPort(overview);
				}
				urlUsed = true;
			} else if (savedInstanceState != null) {
				url = savedInstanceState.getString("url");
				overview = savedInstanceState.getBoolean("overview", overview);
				if (url != null) {
					webView.clearView();
					webView.loadUrl(url);
					WebSettings settings = webView.getSettings();
					if (settings.getLoadWithOverviewMode() != overview) {
						settings.setLoadWithOverviewMode(overview);
						settings.setUseWideViewPort(overview);
					}
					urlUsed = true;
				}
			}

			// the lock order here is urlSync, then alphaSync; setAlpha takes alphaSync alone
			synchronized (alphaSync) {
				if (alpha >= 0)
					setAlphaImpl(alpha);
			}
		}

		return webView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (webView != null)
			webView.destroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (!googleTV && webView != null)
			webView.pauseTimers();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!googleTV) {
			// a throwaway WebView is enough to resume the global timers
			WebView tmp = new WebView(getActivity());
			tmp.resumeTimers();
			tmp.destroy();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		synchronized (urlSync) {
			if (url != null)
				outState.putString("url", url);
			outState.putBoolean("overview", overview);
		}
	}

	public void setAlpha(float a) {
		synchronized (alphaSync) {
			alpha = a;

			if (webView != null)
				setAlphaImpl(a);
		}
	}

	void setAlphaImpl(float a) {
		if (setAlpha != null) {
			try {
				setAlpha.invoke(webView, a);
				// any alpha from 0 up to but not including 1, such as 0.5, also switches to a
				// software layer; an alpha of 1 leaves the layer type unchanged
				if (a >= 0 && a < 1)
					setLayerType.invoke(webView, layer_type_software, null);
			} catch (Exception e) {
			}
		}
	}
}
