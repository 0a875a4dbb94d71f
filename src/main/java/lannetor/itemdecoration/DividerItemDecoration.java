/*
 * Draws a divider after each visible child of a RecyclerView and reserves matching space through
 * item offsets. The divider defaults to the theme's listDivider drawable, read in the constructor.
 * Orientation is set explicitly or, while undefined, read from the LinearLayoutManager on the
 * first onDraw or getItemOffsets call and cached. Both draw loops call getDividerHeight and
 * getDivider for each child, so subclasses can change thickness and drawable.
 */
package lannetor.itemdecoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL_LIST_ORIENTATION = LinearLayout.HORIZONTAL;
    public static final int VERTICAL_LIST_ORIENTATION = LinearLayout.VERTICAL;
    public static final int UNDEFINED_ORIENTATION = -1;
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };
    private static final String TAG = "DividerItemDecoration";
    protected Drawable divider;
    protected Context context;
    /**
     * Once resolved it is kept, so a later change to the layout manager's orientation is seen only
     * through setOrientation.
     */
    private int mOrientation = UNDEFINED_ORIENTATION;
    private boolean isDefaultDrawable = true;

    public DividerItemDecoration(Context context) {
        this.context = context;
        setDefaultDrawable();
    }

    private void setDefaultDrawable() {
        if (!isDefaultDrawable)
            return;

        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        // The TypedArray is recycled after the drawable is read, as the framework requires.
        styledAttributes.recycle();
    }

    private int getOrientation(RecyclerView parent) {
        LinearLayoutManager layoutManager;
        try {
            // A layout manager of another type fails the cast and is reported as
            // IllegalStateException.
            layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        } catch (ClassCastException e) {
            throw new IllegalStateException("DividerDecoration can only be used with a LinearLayoutManager.", e);
        }
        // Caches the result, so later onDraw and getItemOffsets calls skip detection.
        mOrientation = layoutManager.getOrientation();

        return mOrientation;
    }

    public void setOrientation(int orientation) {
        // UNDEFINED_ORIENTATION is rejected too, so auto-detection cannot be restored through this
        // method.
        if (orientation != HORIZONTAL_LIST_ORIENTATION && orientation != VERTICAL_LIST_ORIENTATION) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        if (mOrientation == UNDEFINED_ORIENTATION) {
            getOrientation(parent);
        }

        // Any resolved value other than vertical is drawn horizontally.
        if (mOrientation == VERTICAL_LIST_ORIENTATION) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }

    }

    protected int getDividerHeight() {
        return divider.getIntrinsicHeight();
    }

    /**
     * The base ignores both bounds and returns the shared drawable; they let subclasses size a
     * drawable per child.
     */
    protected Drawable getDivider(int right, int left) {
        return divider;
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // For example, a child ending at 300 with bottomMargin 8 and a 2-pixel divider gets
            // top 308 and bottom 310.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + getDividerHeight();
            Drawable divider = getDivider(right, left);
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Horizontal lists use the divider height as width: right 120 plus margin 4 with
            // height 2 gives left 124, right 126.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + getDividerHeight();
            Drawable divider = getDivider(right, left);
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (mOrientation == UNDEFINED_ORIENTATION) {
            getOrientation(parent);
        }

        // Reserves space after each item for the divider drawn in onDraw. Horizontal lists use the
        // divider height value as the width, matching drawHorizontal.
        if (mOrientation == VERTICAL_LIST_ORIENTATION) {
            outRect.set(0, 0, 0, getDividerHeight());
        } else {
            outRect.set(0, 0, getDividerHeight(), 0);
        }
    }
}
