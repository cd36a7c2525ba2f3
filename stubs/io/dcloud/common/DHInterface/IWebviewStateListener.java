// Stand-in for the io.dcloud HTML5+ runtime, which no registry serves: only what the app calls.
package io.dcloud.common.DHInterface;

/** pType: -1 created (pArgs is the IWebview), 0 page started, 3 progress (an Integer), 1 loaded. */
public interface IWebviewStateListener {
    Object onCallBack(int pType, Object pArgs);
}
