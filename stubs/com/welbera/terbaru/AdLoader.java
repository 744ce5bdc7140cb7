// Stand-in for the ad service the screens load content ads from: it shows no ad. The screens keep
// their calls; the ad slot stays empty.
package com.welbera.terbaru;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {

    /** Shows no ad; the container (which may be null) stays as it is. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }
}
