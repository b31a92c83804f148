package fd;

import android.view.Display;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import sk.talberel.messenger.helpers.AndroidApp;

/**
 * Puts a banner into a screen's ad container, under the same settings as the main screens'
 * banners (AndroidApp.loadBannerAd).
 */
public class AdBanner {

    /**
     * The display would size an adaptive banner; the banner here keeps its frame's width.
     */
    public static void loadBanner(ViewGroup container, Display display) {
        AdView adView = new AdView(container.getContext());
        container.removeAllViews();
        container.addView(adView);
        AndroidApp.loadBannerAd(adView, false);
    }
}
