// Stand-in for libVLC (org.videolan.libvlc.MediaPlayer): plays a Media.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

/**
 * Plays a {@link Media}: play() opens it and, when it opens, reports it playing with a 1280x720 video track (a
 * Vout event); nothing is decoded or drawn. Events reach the listener on the main thread.
 */
public class MediaPlayer {

    /** A player event. */
    public static class Event {
        public static final int Opening = 258, Playing = 260, Paused = 261, Stopped = 262, Vout = 274;
        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    /** Receives player events. */
    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Media media;
    private EventListener listener;
    private volatile boolean playing;
    private SurfaceView view;
    private final IVLCVout vout = new IVLCVout() {
        @Override
        public void setVideoView(SurfaceView v) {
            view = v;
        }

        @Override
        public void setWindowSize(int width, int height) {
        }

        @Override
        public void attachViews() {
        }

        @Override
        public void detachViews() {
        }
    };

    public MediaPlayer(Media media) {
        this.media = media;
        media.retain();
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public boolean hasMedia() {
        return media != null && !media.isReleased();
    }

    public Media getMedia() {
        return media;
    }

    /** Opens the media; it plays when its address names a host, else it ends in Error. */
    public void play() {
        if (playing) return;
        event(Event.Opening);
        media.changeState(Media.State.Opening);
        if (media.opens()) {
            playing = true;
            media.changeState(Media.State.Playing);
            event(Event.Playing);
            event(Event.Vout);
        } else {
            media.changeState(Media.State.Error);
        }
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        media.changeState(Media.State.Paused);
        event(Event.Paused);
    }

    public void stop() {
        playing = false;
        media.changeState(Media.State.Stopped);
        event(Event.Stopped);
    }

    /** Stops playing and gives back the player's hold on its media. */
    public void release() {
        playing = false;
        media.release();
    }

    public boolean isPlaying() {
        return playing;
    }

    /** The video track while playing, else null. */
    public Media.VideoTrack getCurrentVideoTrack() {
        if (!playing) return null;
        Media.VideoTrack track = new Media.VideoTrack();
        track.width = 1280;
        track.height = 720;
        return track;
    }

    public void setAspectRatio(String aspect) {
    }

    public void setScale(float scale) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    private void event(int type) {
        main.post(() -> {
            EventListener l = listener;
            if (l != null) l.onEvent(new Event(type));
        });
    }
}
