package lannetor.stickyheaders.itemdecoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

import lannetor.stickyheaders.adapters.IStickyRecyclerHeadersAdapter;

/**
 * Draws a header above the first row of each header id, taken from the adapter's header views, and
 * keeps the header of the top row pinned at the top of the list until the next header pushes it
 * away.
 */
public class RecyclerSimpleHeadersDecoration<THeaderViewHolder extends RecyclerView.ViewHolder>
        extends RecyclerView.ItemDecoration {

    private final IStickyRecyclerHeadersAdapter<THeaderViewHolder> adapter;
    private final LongSparseArray<View> headerViews = new LongSparseArray<>();
    private boolean noHeaderIfOneItem;

    public RecyclerSimpleHeadersDecoration(IStickyRecyclerHeadersAdapter<THeaderViewHolder> adapter) {
        this.adapter = adapter;
    }

    /**
     * When true, a list of a single row shows no header at all.
     */
    public void setNoHeaderIfOneItem(boolean noHeaderIfOneItem) {
        this.noHeaderIfOneItem = noHeaderIfOneItem;
    }

    /**
     * Forgets the built header views, so they are made again from the adapter's current data.
     */
    public void invalidateHeaders() {
        headerViews.clear();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (hasHeader(position)) {
            outRect.set(0, getHeaderView(parent, position).getHeight(), 0, 0);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            boolean starts = hasHeader(position);
            if (position == RecyclerView.NO_POSITION || (i > 0 && !starts) || (i == 0 && !showsHeaders()))
                continue;
            View header = getHeaderView(parent, position);
            int top = child.getTop() - header.getHeight();
            if (i == 0) {
                // The top row's header stays pinned, but moves up when the next group's header
                // reaches it.
                top = Math.max(0, top);
                View next = nextGroupStart(parent, i, adapter.getHeaderId(position));
                if (next != null)
                    top = Math.min(top, next.getTop() - 2 * header.getHeight());
            }
            canvas.save();
            canvas.translate(parent.getPaddingLeft(), top);
            header.draw(canvas);
            canvas.restore();
        }
    }

    private boolean showsHeaders() {
        return !(noHeaderIfOneItem && adapter.getItemCount() <= 1);
    }

    /**
     * True for the first row of each header id.
     */
    private boolean hasHeader(int position) {
        if (position == RecyclerView.NO_POSITION || position >= adapter.getItemCount() || !showsHeaders())
            return false;
        return position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
    }

    private View nextGroupStart(RecyclerView parent, int from, long headerId) {
        for (int i = from + 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && adapter.getHeaderId(position) != headerId)
                return child;
        }
        return null;
    }

    /**
     * Builds (once per header id) the header view for the row, measured to the list's width.
     */
    private View getHeaderView(RecyclerView parent, int position) {
        long headerId = adapter.getHeaderId(position);
        View header = headerViews.get(headerId);
        if (header == null) {
            THeaderViewHolder holder = adapter.onCreateHeaderViewHolder(parent);
            adapter.onBindHeaderViewHolder(holder, position);
            header = holder.itemView;
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            ViewGroup.LayoutParams params = header.getLayoutParams();
            int heightSpec = params != null && params.height > 0
                    ? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            header.measure(View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), View.MeasureSpec.EXACTLY), heightSpec);
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            headerViews.put(headerId, header);
        }
        return header;
    }
}
