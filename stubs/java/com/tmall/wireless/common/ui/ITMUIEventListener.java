package com.tmall.wireless.common.ui;

/**
 * Stand-in for the shopping app's UI event listener. The result type is the implementer's own
 * (a covariant return), so the bundle's result class compiles against it.
 */
public interface ITMUIEventListener {
    Object onTrigger(int eventId, Object params);
}
