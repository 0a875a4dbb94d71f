package com.ypy.eventbus;

/**
 * Stands in for the com.ypy.eventbus library (not on Maven Central): the same calls, handed on to
 * greenrobot EventBus 2.4.0, which delivers events to onEvent/onEventMainThread methods the same
 * way.
 */
public class EventBus {
    public static final String TAG = "Event";
    private static final EventBus defaultInstance = new EventBus();
    private final de.greenrobot.event.EventBus bus = de.greenrobot.event.EventBus.getDefault();

    public static EventBus getDefault() {
        return defaultInstance;
    }

    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    public void post(Object event) {
        bus.post(event);
    }
}
