// Stand-in for libVLC (org.videolan.libvlc.Media): a stream to play.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * A stream address and its state. The stand-in opens nothing: a network address with a host "opens" and
 * "plays", anything else fails. State changes reach the listener on the main thread, as libVLC delivers them.
 */
public class Media {

    /** Media states. */
    public static final class State {
        public static final int NothingSpecial = 0, Opening = 1, Playing = 3, Paused = 4, Stopped = 5, Ended = 6, Error = 7;
    }

    /** A media event; StateChanged: read the new state with getState(). */
    public static class Event {
        public static final int StateChanged = 5;
        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    /** Receives media events. */
    public interface EventListener {
        void onEvent(Event event);
    }

    /** The video track of a playing media. */
    public static class VideoTrack {
        public int width, height;
    }

    final Uri uri;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile int state = State.NothingSpecial;
    private EventListener listener;
    private int references = 1;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public int getState() {
        return state;
    }

    /** Drops one reference; a player holds its own. */
    public synchronized void release() {
        if (references > 0) references--;
    }

    public synchronized boolean isReleased() {
        return references == 0;
    }

    synchronized void retain() {
        references++;
    }

    /** True when the address names a network host (the stand-in's test for "can be opened"). */
    boolean opens() {
        return uri != null && uri.getScheme() != null && uri.getHost() != null && !uri.getHost().isEmpty();
    }

    /** Sets the state and tells the listener on the main thread. */
    void changeState(int newState) {
        main.post(() -> {
            state = newState;
            EventListener l = listener;
            if (l != null) l.onEvent(new Event(Event.StateChanged));
        });
    }
}
