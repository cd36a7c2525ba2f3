// Stand-in for the io.dcloud HTML5+ runtime, which no registry serves: only what the app calls.
package io.dcloud.common.DHInterface;

public interface ICore {
    interface ICoreStatusListener {
        void onCoreReady(ICore coreHandler);

        void onCoreInitEnd(ICore coreHandler);

        boolean onCoreStop();
    }
}
