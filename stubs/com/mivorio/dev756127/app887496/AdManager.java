package com.mivorio.dev756127.app887496;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: the screens call it as they
 * would the real one, and no ad is loaded or shown.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Would load a content ad into container; the container stays empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /**
     * Would refresh the ads already shown.
     */
    public static void refresh() {
    }
}
