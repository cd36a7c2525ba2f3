// Stand-in for the io.dcloud HTML5+ runtime, which no registry serves: only what the app calls.
package io.dcloud.common.DHInterface;

import android.view.View;
import android.webkit.WebView;

public interface IWebview {
    IApp obtainApp();

    IFrameView obtainFrameView();

    WebView obtainWebview();

    void onRootViewGlobalLayout(View rootView);
}
