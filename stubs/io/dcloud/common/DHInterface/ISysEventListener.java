// Stand-in for the io.dcloud HTML5+ runtime, which no registry serves: only what the app calls.
package io.dcloud.common.DHInterface;

public interface ISysEventListener {
    enum SysEventType { onCreateOptionMenu, onKeyDown, onKeyUp, onKeyLongPress, onActivityResult }
}
