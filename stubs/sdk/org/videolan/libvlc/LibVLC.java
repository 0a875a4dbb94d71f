// Stand-in for libVLC (org.videolan.libvlc.LibVLC): its native engine cannot load on this host.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The engine instance; it keeps the options it was made with. */
public class LibVLC {

    final List<String> options;

    public LibVLC(Context context, ArrayList<String> options) {
        this.options = options == null ? new ArrayList<>() : new ArrayList<>(options);
    }

    /** Frees the engine; it holds nothing but its options here. */
    public void release() {
        options.clear();
    }
}
