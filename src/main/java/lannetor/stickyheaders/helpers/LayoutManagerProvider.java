package lannetor.stickyheaders.helpers;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Gives the layout manager the header lists are drawn with.
 */
public class LayoutManagerProvider {

    private LayoutManagerProvider() {
    }

    /**
     * A vertical list, first row at the top.
     */
    public static LinearLayoutManager getLinearLayoutManager(Context context) {
        return new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
    }
}
