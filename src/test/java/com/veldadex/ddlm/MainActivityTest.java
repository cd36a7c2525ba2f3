/*
 * Robolectric tests that start MainActivity, and WebviewActivity, then drive page events by hand
 * through the WebView's shadowed clients. They check which views sit under the content root, which
 * asset URL was loaded, what the progress dialog reads, how the back key is handled, and that
 * destroying the activity empties the root.
 */
package com.veldadex.ddlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns the first child of the system content frame, which is the FrameLayout that
     * MainActivity.onCreate sets as its content view.
     */
    private static ViewGroup root(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Takes the most recently created dialog, which must be a ProgressDialog, and reads its
     * message through the shadow.
     */
    private static String dialogMessage() {
        return ((ShadowProgressDialog) shadowOf((ProgressDialog) ShadowDialog.getLatestDialog())).getMessage().toString();
    }

    @Test
    public void webAppModeShowsSplashProgressThenPage() {
        // With no "webview" extra, the activity starts in WebApp mode. setup runs create, start
        // and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup root = root(controller.get());
        WebView page = (WebView) root.getChildAt(0);
        // Before loading, the page is hidden and a second child at index 1, the splash, is
        // visible.
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertEquals(2, root.getChildCount());
        assertEquals(View.VISIBLE, root.getChildAt(1).getVisibility());
        ShadowWebView shadow = shadowOf(page);
        assertEquals("file:///android_asset/apps/H58D1CE38/www/index.html#/goodsDetails", shadow.getLastLoadedUrl());

        // Robolectric renders nothing, so the test fires started, progress 50 and finished itself.
        // The dialog text follows as "0/100" and then "50/100".
        shadow.getWebViewClient().onPageStarted(page, shadow.getLastLoadedUrl(), null);
        assertEquals("0/100", dialogMessage());
        shadow.getWebChromeClient().onProgressChanged(page, 50);
        assertEquals("50/100", dialogMessage());
        shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, page.getVisibility());
        // Once the page is loaded, the dialog is dismissed, the page is shown and the splash is
        // removed, leaving one child.
        assertEquals(1, root.getChildCount());

        // Destroying the activity reaches EntryProxy.destroy, which runs the app's onStop. The
        // root is empty afterwards.
        controller.pause().stop().destroy();
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void webviewModeShowsPageOnLoadAndGoesBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("webview", true)).setup().get();
        WebView page = (WebView) root(activity).getChildAt(0);
        ShadowWebView shadow = shadowOf(page);
        // WebView mode loads index.html without the "#/goodsDetails" fragment that WebApp mode
        // uses.
        assertEquals("file:///android_asset/apps/H58D1CE38/www/index.html", shadow.getLastLoadedUrl());
        assertEquals(View.INVISIBLE, page.getVisibility());
        shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getVisibility());

        // Robolectric's WebView hands no key to its OnKeyListener: play the renderer's part.
        View.OnKeyListener keys = ReflectionHelpers.getField(
                ReflectionHelpers.callInstanceMethod(page, "getListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With canGoBack false, back is not consumed. After setCanGoBack(true), the listener
        // consumes it and calls goBack exactly once.
        assertFalse(keys.onKey(page, KeyEvent.KEYCODE_BACK, back));
        shadow.setCanGoBack(true);
        assertTrue(keys.onKey(page, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadow.getGoBackInvocations());
    }

    @Test
    public void webviewActivityShowsDistPageOnceTheAppRuns() {
        // MainActivity is started first so that the runtime is already up when WebviewActivity
        // asks for a page.
        Robolectric.buildActivity(MainActivity.class).setup();
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class,
                new Intent().putExtra("url", "a.html")).setup().get();
        WebView page = (WebView) root(activity).getChildAt(0);
        assertSame(page, activity.webview.obtainWebview());
        // The "url" extra "a.html" is resolved under www/dist/html/ in the app's assets.
        assertEquals("file:///android_asset/apps/H58D1CE38/www/dist/html/a.html", shadowOf(page).getLastLoadedUrl());
    }
}
