// Stand-in for the io.dcloud HTML5+ runtime, which no registry serves: only what the app calls.
package io.dcloud.feature.internal.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;

public class SDK {
    public enum IntegratedMode { WEBAPP, WEBVIEW }

    public static void initSDK(ICore coreHandler) {
    }

    public static void requestAllFeature() {
    }

    public static IWebview createWebview(Activity activity, String url, String appid,
                                         IWebviewStateListener listener) {
        return new Webview(activity, null, listener).load(url);
    }

    /** args holds the start page as {url:'...'}; the splash is closed once that page has loaded. */
    public static IApp startWebApp(Activity activity, String appBasePath, String args,
                                   final IWebviewStateListener listener, final IOnCreateSplashView splashView) {
        String url;
        try {
            url = new JSONObject(args).getString("url");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        splashView.onCreateSplash(activity);
        App app = new App();
        app.webview = new Webview(activity, app, new IWebviewStateListener() {
            @Override
            public Object onCallBack(int pType, Object pArgs) {
                Object ret = listener.onCallBack(pType, pArgs);
                if (pType == 1) {
                    splashView.onCloseSplash();
                }
                return ret;
            }
        });
        EntryProxy.getInstnace().mOnDestroy.add(app);
        app.webview.load(url);
        return app;
    }

    public static void attach(ViewGroup group, IWebview webview) {
        group.addView(webview.obtainFrameView().obtainMainView());
    }

    private static class App implements IApp, Runnable {
        Webview webview;
        IAppStatusListener listener;

        @Override
        public IFrameView obtainWebAppRootView() {
            return webview;
        }

        @Override
        public void setIAppStatusListener(IAppStatusListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onStop();
            }
        }
    }

    /** A real WebView; its own clients report the page events to the listener. */
    private static class Webview implements IWebview, IFrameView {
        final WebView webView;
        final IApp app;
        final IWebviewStateListener listener;

        Webview(Activity activity, IApp app, final IWebviewStateListener listener) {
            this.app = app;
            this.listener = listener;
            webView = new WebView(activity);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    listener.onCallBack(0, url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    listener.onCallBack(1, url);
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    listener.onCallBack(3, newProgress);
                }
            });
        }

        Webview load(String url) {
            listener.onCallBack(-1, this);
            webView.loadUrl(url);
            return this;
        }

        @Override
        public IApp obtainApp() {
            return app;
        }

        @Override
        public IFrameView obtainFrameView() {
            return this;
        }

        @Override
        public View obtainMainView() {
            return webView;
        }

        @Override
        public WebView obtainWebview() {
            return webView;
        }

        @Override
        public void onRootViewGlobalLayout(View rootView) {
        }
    }
}
