// Stand-in for the io.dcloud HTML5+ runtime, which no registry serves: only what the app calls.
package io.dcloud.common.util;

import android.content.Context;

public class ImageLoaderUtil {
    /** The stand-in loads no images itself: the WebView does. */
    public static void initImageLoaderL(Context context) {
    }
}
