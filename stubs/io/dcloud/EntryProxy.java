// Stand-in for the io.dcloud HTML5+ runtime, which no registry serves: only what the app calls.
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.feature.internal.sdk.SDK;

public class EntryProxy implements ICore {
    private static EntryProxy sInstance;
    private final Activity mActivity;
    private final ICore.ICoreStatusListener mListener;
    private boolean mCoreUp = false;
    /** Runs when the activity that brought the core up is destroyed: each web app's onStop. */
    public final List<Runnable> mOnDestroy = new ArrayList<Runnable>();

    private EntryProxy(Activity activity, ICore.ICoreStatusListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public static EntryProxy init(Activity activity, ICore.ICoreStatusListener listener) {
        sInstance = new EntryProxy(activity, listener);
        return sInstance;
    }

    public static EntryProxy getInstnace() {
        return sInstance;
    }

    /** The first call brings the core up. */
    public void onCreate(Activity activity, Bundle savedInstanceState, SDK.IntegratedMode mode,
                         IOnCreateSplashView splashView) {
        if (!mCoreUp) {
            mCoreUp = true;
            mListener.onCoreReady(this);
            mListener.onCoreInitEnd(this);
        }
    }

    /** The stand-in handles no system event itself. */
    public boolean onActivityExecute(Activity activity, ISysEventListener.SysEventType type, Object args) {
        return false;
    }

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onConfigurationChanged(Activity activity, int newRotation) {
    }

    public void destroy(Activity activity) {
        if (activity == mActivity) {
            for (Runnable r : mOnDestroy) {
                r.run();
            }
        }
    }
}
