// Stand-in for the io.dcloud HTML5+ runtime, which no registry serves: only what the app calls.
package io.dcloud.common.DHInterface;

public interface IApp {
    IFrameView obtainWebAppRootView();

    void setIAppStatusListener(IAppStatusListener listener);

    interface IAppStatusListener {
        void onStart();

        void onPause(IApp pWebviewImpl, IApp pReffer);

        String onStoped(boolean pIsExitSDK, String pMessage);

        boolean onStop();
    }
}
