/*
 * Activity that hosts one DCloud webview in WEBVIEW integrated mode. It loads a page of the
 * bundled app chosen by the "url" intent extra. EntryProxy is created in onCreate and gets every
 * lifecycle, menu, key, configuration and activity-result event. The webview is attached to a
 * full-screen white FrameLayout once the SDK reports it ready. For key events the proxy gets the
 * first chance; the default Activity handling runs only when the proxy does not consume the event.
 */
package com.veldadex.ddlm;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.feature.internal.sdk.SDK;

public class WebviewActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        // EntryProxy must be created and given onCreate before the webview is built, since each
        // later callback forwards to this instance.
        mEntryProxy = EntryProxy.getInstnace();
        mEntryProxy.onCreate(this, savedInstanceState, SDK.IntegratedMode.WEBVIEW, null);
        final FrameLayout rootView = new FrameLayout(this);
        setContentView(rootView);
        rootView.setBackgroundColor(Color.WHITE);
        // Get the view tree observer and add global layout listener
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                webview.onRootViewGlobalLayout(rootView);
            }
        });

        webview = SDK.createWebview(this,
                "file:///android_asset/apps/H58D1CE38/www/dist/html/"+getIntent().getStringExtra("url"),
                "H58D1CE38", new IWebviewStateListener() {

                    @Override
                    public Object onCallBack(int pType, Object pArgs) {
                        switch (pType) {
                            // webview已就绪
                            case -1: {
                                // 创建webview
                                SDK.attach(rootView, (IWebview) pArgs);
                                break;
                            }
                        }
                        return null;
                    }
                });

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
        // The test is exact equality with the three-flag combination, so only an intent with
        // exactly these flags is kept from EntryProxy; the same flags plus any other flag are
        // still forwarded.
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
        // The key code and event are packed into an Object array for the proxy. When the proxy
        // returns false, the default handling runs, so Back can still finish the activity.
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
            // Orientation is read from the resources' current configuration, not from newConfig,
            // and passed as the Configuration constant, such as 1 for portrait or 2 for landscape.
            final int newRotation = getResources().getConfiguration().orientation;
            if (mEntryProxy != null) {
                mEntryProxy.onConfigurationChanged(this, newRotation);
            }
            super.onConfigurationChanged(newConfig);
        } catch (Exception e) {
            // An exception from the proxy skips the super call and is only printed, so a
            // configuration change never crashes the activity.
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request code, result code and intent are packed into an array, in that order.
        mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onActivityResult,
                new Object[]{requestCode, resultCode, intent});
    }

    EntryProxy mEntryProxy = null;
    IWebview webview = null;

}
