package io.dcloud.common.DHInterface;

/** Stand-in for DCloud's system event types handed to the runtime. */
public interface ISysEventListener {
	enum SysEventType {
		onCreateOptionMenu, onKeyDown, onKeyUp, onKeyLongPress, onActivityResult
	}
}
