// Stand-in for libVLC (org.videolan.libvlc.IVLCVout): a player's video output.
package org.videolan.libvlc;

import android.view.SurfaceView;

/** Where a player shows its video. */
public interface IVLCVout {
    void setVideoView(SurfaceView view);

    void setWindowSize(int width, int height);

    void attachViews();

    void detachViews();
}
