/*
 * Core status listener for WEBVIEW integrated mode that shows the bundled app's index.html inside
 * a caller-supplied root view. The constructor makes the root white and relays every layout pass
 * to the webview. onCoreReady sets up the SDK and all its features. onCoreInitEnd creates the
 * webview and handles its state events: it attaches the view hidden when ready and shows it when
 * the page has loaded. A key listener on the underlying WebView sends Back through the page
 * history before the activity sees it.
 */
package com.veldadex.ddlm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.LinearLayout;

import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.feature.internal.sdk.SDK;

class WebviewModeListener implements ICore.ICoreStatusListener {

    public WebviewModeListener(Activity activity, ViewGroup root) {
        mActivity = activity;
        mRootView = root;
        btns = new LinearLayout(activity);
        mRootView.setBackgroundColor(Color.WHITE);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                webview.onRootViewGlobalLayout(mRootView);
            }
        });
    }

    @Override
    public void onCoreInitEnd(ICore coreHandler) {
        // The handle from createWebview is stored in webview, and the global layout listener and
        // the load-finished case read it from there.
        webview = SDK.createWebview(mActivity, "file:///android_asset/apps/H58D1CE38/www/index.html", "H58D1CE38", new IWebviewStateListener() {

            @Override
            public Object onCallBack(int pType, Object pArgs) {
                switch (pType) {
                    // webview已就绪
                    case -1: {
                        IWebview newView = (IWebview) pArgs;
                        // onstart时隐藏webview避免闪烁
                        newView.obtainFrameView().obtainMainView().setVisibility(View.INVISIBLE);
                        // 创建webview
                        SDK.attach(mRootView, newView);
                        break;
                    }
                    // 页面加载完成
                    case 1: {
                        // 显示webview
                        webview.obtainFrameView().obtainMainView().setVisibility(View.VISIBLE);
                        break;
                    }
                }
                return null;
            }
        });
        // The Android WebView inside the DCloud wrapper is fetched so a key listener can be set
        // directly on it.
        final WebView webviewInstance = webview.obtainWebview();
        webviewInstance.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back steps one page back while history exists and consumes the key. On the
                    // first page it returns false, so the activity gets Back as usual.
                    if (webviewInstance.canGoBack()) {
                        webviewInstance.goBack();// 返回前一个页面
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onCoreReady(ICore coreHandler) {
        // Setup failures are printed rather than thrown, so a failing feature request does not
        // stop the core callback.
        try {
            // 初始化sdk
            SDK.initSDK(coreHandler);
            SDK.requestAllFeature();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCoreStop() {
        return false;
    }

    LinearLayout btns = null;
    Activity mActivity = null;
    ViewGroup mRootView = null;
    IWebview webview = null;
    ProgressDialog pd = null;
}
