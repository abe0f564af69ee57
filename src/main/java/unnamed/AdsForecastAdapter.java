package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

/**
 * The forecast list with an ad slot at the end of each open day, filled by the native ad loader
 * while ads are enabled.
 */
public class AdsForecastAdapter extends ForecastAdapter {
    NativeAdLoader adLoader;

    public AdsForecastAdapter(Context context, long animationDuration, Handler handler, float density, int color, int colorDark, int accent,
                              int primary, int adBackground, Drawable expandMore, Drawable expandLess, boolean warningsEnabled) {
        super(context, animationDuration, handler, density, color, colorDark, accent, expandMore, expandLess, false, warningsEnabled);
    }

    public void setAdsEnabled(boolean enabled, NativeAdLoader adLoader) {
        this.footerEnabled = enabled;
        this.adLoader = adLoader;
    }

    @Override
    public boolean hasFooterContent() {
        return adLoader != null && adLoader.hasAds();
    }

    @Override
    public Object getFooterContent() {
        return adLoader.takeAd();
    }
}
