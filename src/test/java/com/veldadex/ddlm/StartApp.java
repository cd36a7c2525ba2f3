/*
 * A runner rather than an assertion test. It takes the launch intent from the manifest and adds
 * the webview system property as the "webview" extra. It then builds whatever activity class that
 * intent names and finds its WebView under the content root. Finally it fires page started,
 * progress 50 and page finished, in that order, and prints the root's children and the latest
 * progress dialog after each step.
 */
package com.veldadex.ddlm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start in Robolectric, its Android host here (not a test: Surefire's default run skips it):
 * mvn test -Dtest=StartApp [-Dwebview=true]. Launches the launcher activity, plays the renderer's part
 * once and prints what the screen holds after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only when the system property webview equals "true", ignoring
        // case, so leaving out -Dwebview gives WebApp mode.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("webview", Boolean.getBoolean("webview"));
        // The class comes from the manifest's launcher entry, so the runner follows whichever
        // activity is declared there.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = null;
        // If there are several WebView children, the last one wins. If there are none, webView
        // stays null and shadowOf fails below.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebView) {
                webView = (WebView) root.getChildAt(i);
            }
        }
        ShadowWebView page = shadowOf(webView);
        System.out.println("started " + activity.getClass().getSimpleName() + ", url loaded: " + page.getLastLoadedUrl());
        print("after start", root);
        page.getWebViewClient().onPageStarted(webView, page.getLastLoadedUrl(), null);
        print("page started", root);
        page.getWebChromeClient().onProgressChanged(webView, 50);
        print("progress 50", root);
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        print("page loaded", root);
    }

    private static void print(String step, ViewGroup root) {
        System.out.println("-- " + step);
        for (int i = 0; i < root.getChildCount(); i++) {
            View view = root.getChildAt(i);
            // A child that is not a WebView but has a background is labelled as the splash. A
            // WebView gets no label.
            System.out.println("  view " + i + ": " + view.getClass().getSimpleName()
                    + (view instanceof WebView ? "" : view.getBackground() != null ? " (splash)" : "")
                    + (view.getVisibility() == View.VISIBLE ? ", shown" : ", hidden"));
        }
        // The latest dialog is cast to ProgressDialog. Null is printed as "none"; otherwise the
        // output shows its message and whether it is still showing.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        System.out.println("  progress dialog: " + (dialog == null ? "none"
                : "\"" + ((ShadowProgressDialog) shadowOf(dialog)).getMessage() + "\""
                + (dialog.isShowing() ? ", showing" : ", gone")));
    }
}
