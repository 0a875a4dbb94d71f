// Stand-in for the phone's window system giving a SurfaceView its surface (a Robolectric shadow of SurfaceView).
package stub.cameras;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;

/**
 * On a phone a SurfaceView's surface is created after the view joins a window and destroyed when it leaves, and
 * the holder's callbacks hear of both; Robolectric's own shadow never calls them. This one does: shortly after the
 * view is attached (a main-looper post, as the next frame would) each callback gets surfaceCreated and
 * surfaceChanged with the view's size, and surfaceDestroyed when it is detached.
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceViewWindow extends ShadowSurfaceView {

    @RealObject
    private SurfaceView view;
    private boolean created;

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!view.isAttachedToWindow() || created) return;
            created = true;
            SurfaceHolder holder = view.getHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        });
    }

    @Implementation
    protected void onDetachedFromWindow() {
        if (created) {
            created = false;
            SurfaceHolder holder = view.getHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceDestroyed(holder);
            }
        }
        reflector(SurfaceViewReflector.class, view).onDetachedFromWindow();
    }

    /** The framework's own detach. */
    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();
    }
}
