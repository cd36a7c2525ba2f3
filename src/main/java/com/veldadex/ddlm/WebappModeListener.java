/*
 * Drives a DCloud core that runs the bundled web app as a whole app inside a caller-supplied root
 * view. It also supplies the splash screen. When the core is ready, the SDK, all features and the
 * image loader are set up. When the core has finished initialising, the web app is started on its
 * goodsDetails route. Its state callbacks move the app's main view into the root hidden, show a
 * progress dialog while loading, and reveal the view once the page is loaded. The splash view,
 * main view and dialog are shared fields across these callbacks.
 */
package com.veldadex.ddlm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.dcloud.RInformation;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.feature.internal.sdk.SDK;

class WebappModeListener implements ICore.ICoreStatusListener, IOnCreateSplashView {

	public WebappModeListener(Activity activity, ViewGroup root) {
		mActivity = activity;
		rootView = root;
	}

	@Override
	public void onCoreInitEnd(ICore coreHandler) {
		// The JSON-like argument picks the start page: index.html with the '#/goodsDetails' hash
		// route inside the bundled app's www folder.
		mApp = SDK.startWebApp(mActivity, "/apps/H58D1CE38",
				"{url:'file:///android_asset/apps/H58D1CE38/www/index.html#/goodsDetails'}", new IWebviewStateListener() {

					@Override
					public Object onCallBack(int pType, Object pArgs) {
						switch (pType) {
							// 页面开始加载
							case 0: {
								pd = ProgressDialog.show(mActivity, "加载中", "0/100");
								break;
							}
							// 加载进度变化
							case 3: {
								// The dialog only exists if a load-start event came first; the
								// null check keeps a stray progress event from throwing.
								if (pd != null) {
									pd.setMessage("" + pArgs + "/100");
								}
								break;
							}
							// 页面加载完成
							case 1: {
								// Setting pd back to null after dismiss lets a later load-start
								// create a fresh dialog and keeps progress events from touching a
								// closed one.
								if (pd != null) {
									pd.dismiss();
									pd = null;
								}
								mApp.obtainWebAppRootView().obtainMainView().setVisibility(View.VISIBLE);
								break;
							}
							// webview创建完成
							case -1: {
								View mainView = ((IWebview) pArgs).obtainApp().obtainWebAppRootView().obtainMainView();
								// The view stays invisible until the load-finished event, so a
								// half-rendered page is never shown.
								mainView.setVisibility(View.INVISIBLE);
								// ViewGroup.addView throws IllegalStateException for a child that
								// already has a parent, so the view is detached first.
								if (mainView.getParent() != null) {
									((ViewGroup) mainView.getParent()).removeView(mainView);
								}
								// Index 0 puts the main view beneath every child already in
								// rootView, such as the splash FrameLayout.
								rootView.addView(mainView, 0);

								break;
							}
						}
						return null;
					}
				}, this);
		mApp.setIAppStatusListener(new IApp.IAppStatusListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onPause(IApp pWebviewImpl, IApp pReffer) {

			}

			@Override
			public String onStoped(boolean pIsExitSDK, String pMessage) {
				// 如果想在退出应用时控制某些自定义流程，则在此函数添加代码
				return null;
			}

			@Override
			public boolean onStop() {
				// Takes the web app's main view back out of rootView when the app stops.
				rootView.removeView(mApp.obtainWebAppRootView().obtainMainView());
				return false;
			}
		});
	}

	@Override
	public void onCoreReady(ICore coreHandler) {
		SDK.initSDK(coreHandler);
		SDK.requestAllFeature();
		// 初始化图片加载器
		ImageLoaderUtil.initImageLoaderL(mActivity);
	}

	@Override
	public boolean onCoreStop() {
		return false;
	}

	@Override
	public Object onCreateSplash(Context pContext) {
		// The splash is a plain FrameLayout with the splash drawable as its background. It is
		// added straight to rootView and kept in splashView so onCloseSplash can remove it.
		View obj = new FrameLayout(mActivity);
		obj.setBackgroundResource(RInformation.DRAWABLE_SPLASH);
		rootView.addView(obj);
		splashView = obj;
		return null;
	}

	@Override
	public void onCloseSplash() {
		rootView.removeView(splashView);
	}

	Activity mActivity;
	ViewGroup rootView;
	View splashView = null;
	IApp mApp = null;
	ProgressDialog pd = null;
}
