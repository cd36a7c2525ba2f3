// Stand-in for the io.dcloud HTML5+ runtime, which no registry serves: only what the app calls.
package io.dcloud.common.DHInterface;

import android.content.Context;

public interface IOnCreateSplashView {
    Object onCreateSplash(Context pContext);

    void onCloseSplash();
}
