package unnamed;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * The ad slot at the end of an open day; its content is the native ad placed in it, if any.
 */
public class ForecastFooterItem implements ForecastItem {
    public final ClickableItem parent;
    public Object content;

    public ForecastFooterItem(ClickableItem parent) {
        this.parent = parent;
    }

    public NativeAd getAd() {
        return (NativeAd) content;
    }

    public void setAd(NativeAd ad) {
        content = ad;
    }
}
