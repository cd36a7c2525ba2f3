/*
 * Hosts the io.dcloud runtime in one activity. onCreate reads the "webview" boolean extra to
 * choose WebView or WebApp mode, gives EntryProxy a mode listener and a FrameLayout, starts the
 * core, and shows that layout. After that, each lifecycle, key, menu, configuration and
 * activity-result callback is passed to the single mEntryProxy field. For keys, the activity's own
 * handling runs only when the proxy returns false. Most of these forwards do not check for null,
 * so they depend on onCreate having set mEntryProxy first.
 */
package com.veldadex.ddlm;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.FrameLayout;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.feature.internal.sdk.SDK;

public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android only accepts window features before any content is added, so this call has to
        // come before setContentView.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        final FrameLayout rootView = new FrameLayout(this);
        // 启动参数webview为true时用WebView模式，否则用WebApp模式
        boolean webviewMode = getIntent().getBooleanExtra("webview", false);
        // The same webviewMode flag chooses both the listener and the IntegratedMode passed to
        // onCreate, so the two always match. init has to run first because onCreate is called on
        // the proxy that init returns.
        mEntryProxy = EntryProxy.init(this, webviewMode ? new WebviewModeListener(this, rootView)
                : new WebappModeListener(this, rootView));
        mEntryProxy.onCreate(this, savedInstanceState,
                webviewMode ? SDK.IntegratedMode.WEBVIEW : SDK.IntegratedMode.WEBAPP, null);
        // rootView, already given to the listener above, becomes the content view only after the
        // core has been started.
        setContentView(rootView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onCreateOptionMenu, menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 通知EntryProxy SDK引擎,暂停
        mEntryProxy.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 通知EntryProxy SDK引擎,重新启动
        mEntryProxy.onResume(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This compares the whole flag set for equality. Only an intent whose flags are exactly
        // these three is kept from the proxy; any extra or missing flag, for example NEW_TASK
        // alone, sends it on.
        if (intent.getFlags() != (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)) {
            // 通知EntryProxy SDK引擎,新的启动请求
            mEntryProxy.onNewIntent(this, intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 销毁EntryProxy
        mEntryProxy.destroy(this);
    }

    // 获取返回键事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The proxy sees the key first. Only when it returns false, as it does for a key it does
        // not consume, does Activity's default handling run and supply the result.
        boolean ret = mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onKeyDown,
                new Object[]{keyCode, event});
        if (!ret) {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onKeyUp,
                new Object[]{keyCode, event});
        if (!ret) {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean ret = mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onKeyLongPress,
                new Object[]{keyCode, event});
        if (!ret) {
            ret = super.onKeyLongPress(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            // The orientation is read from the current resources rather than from newConfig. It is
            // one of the Configuration.ORIENTATION_* values.
            final int newRotation = getResources().getConfiguration().orientation;
            if (mEntryProxy != null) {
                mEntryProxy.onConfigurationChanged(this, newRotation);
            }
            // This line is inside the try, so if the proxy call throws, the super call is skipped
            // and the exception is only printed.
            super.onConfigurationChanged(newConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results are handed only to the proxy, packed as {requestCode, resultCode, intent}.
        mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onActivityResult,
                new Object[]{requestCode, resultCode, intent});
    }

    /**
     * Set once in onCreate. The null check in onConfigurationChanged is the only guard against a
     * callback arriving before that.
     */
    EntryProxy mEntryProxy = null;

}
