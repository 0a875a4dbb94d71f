package com.ypy.eventbus;

/**
 * Stands in for the com.ypy.eventbus library (not on Maven Central): the same calls, handed on to
 * greenrobot EventBus 2.4.0, which delivers events to onEvent/onEventMainThread methods the same
 * way.
 */
public class EventBus {
    public static final String TAG = "Event";
    private static final EventBus defaultInstance = new EventBus();

    public static EventBus getDefault() {
        return defaultInstance;
    }

    public void register(Object subscriber) {
        de.greenrobot.event.EventBus.getDefault().register(subscriber);
    }

    public void unregister(Object subscriber) {
        de.greenrobot.event.EventBus.getDefault().unregister(subscriber);
    }

    public void post(Object event) {
        de.greenrobot.event.EventBus.getDefault().post(event);
    }
}
