/*
 * Keeps one header view, laid over a ListView, showing the section header that owns the topmost
 * visible row, so the section title stays pinned while the list scrolls. setupSticky must be
 * called first: it binds the overlay views, styles them, and installs scroll and click listeners
 * that both call setHeaderText and then setHeaderOffset. setHeaderText finds the header by
 * scanning the adapter backwards and caches the position it drew for. setHeaderOffset uses that
 * cached position to find the next header and pushes the overlay up with a negative top margin as
 * the next header reaches it. Clicking the overlay toggles that section's expanded state in the
 * adapter's item.
 */
package com.fendavel.irisco.adapters;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.QuickButtonListItem;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

public class StickyHeadersQuickButtonsSelectionList {

	private static final String TAG = StickyHeadersQuickButtonsSelectionList.class.getSimpleName();

	/**
	 * Custom colours are applied only when this controller is not the default one; with the
	 * default controller, setHeaderText sets fixed colour resources instead.
	 */
	private DesignController mDesignController;
	private QuickButtonsSelectionListAdapter mListAdapter;
	private ListView mListView;

	private RelativeLayout mRelativeLayoutHeaderRoot1;
	private TextView mTextViewHeader1;
	private ImageView mImageViewHeader1;
	private ImageView mImageViewDiscloseHeader1;
    /**
     * Left margins for the header icon, one for first-level and one for second-level headers, read
     * once from dimension resources.
     */
    private int mPaddingStartHeader1;
    private int mPaddingStartHeader2;

    /**
     * These stay null until the runnable posted in setupSticky runs, and setHeaderOffset skips
     * margin changes while the overlay's params are null.
     */
    private ViewGroup.MarginLayoutParams mParamsRelativeLayoutHeaderRoot1;
	private ViewGroup.MarginLayoutParams mParamsImageViewHeader1;

	/**
	 * Overlay height in pixels; it is zero until the first layout pass has run.
	 */
	private int mHeaderHeight;
	/**
	 * The list position setHeaderText last drew for, not the header's own index; -1 forces the
	 * next setHeaderText call to redraw.
	 */
	private int mHeaderCurrentIdx = -1;

    /**
     * Every other method uses the views, adapter and list stored here, so this must run first; it
     * ends with a first draw for position 0.
     */
    public void setupSticky(View parentView, ListView listView, QuickButtonsSelectionListAdapter adapter) {
        this.mListView = listView;
        this.mListAdapter = adapter;
        mRelativeLayoutHeaderRoot1 = (RelativeLayout) parentView.findViewById(R.id.relativeLayoutQuickButtonsListHeader1);
        mTextViewHeader1 = (TextView) parentView.findViewById(R.id.textViewLabelQuickButtonsListHeader1);
        mImageViewHeader1 = (ImageView) parentView.findViewById(R.id.imageViewIconQuickButtonsListHeader1);
        mImageViewDiscloseHeader1 = (ImageView) parentView.findViewById(R.id.imageViewDiscloseQuickButtonsListHeader1);

        Resources resources = parentView.getResources();
        mPaddingStartHeader1 = (int)resources.getDimension(R.dimen.quickbuttons_listheader1_paddingstart);
        mPaddingStartHeader2 = (int)resources.getDimension(R.dimen.quickbuttons_listheader2_paddingstart);

        mDesignController = DesignController.getInstance(parentView.getContext());

        if((mDesignController != null) && !(mDesignController instanceof DefaultDesignController)) {

            mDesignController.setTableSectionHeaderBackgroundColor(mRelativeLayoutHeaderRoot1);

            // Falls back to the screen background colour; if neither colour is mapped, the
            // background set by the line above stays.
            ComplexColor complexColor = RGColorMap.getInstance().getColor("tableSectionHeaderColor");
            if(complexColor == null) {
                complexColor = RGColorMap.getInstance().getColor("screenBackgroundColor");
            }
            if(complexColor != null) {
                int hexColor = complexColor.getHexColor();
                // Alpha is forced to 255 so the overlay is opaque and hides the rows scrolling
                // beneath it, whatever alpha the mapped colour had.
                int alpha = 255;
                int red = Color.red(hexColor);
                int green = Color.green(hexColor);
                int blue = Color.blue(hexColor);
                int rgb = Color.argb(alpha, red, green, blue);
                mRelativeLayoutHeaderRoot1.setBackgroundColor(rgb);

            }

            View imgView = mRelativeLayoutHeaderRoot1.findViewById(R.id.imageViewDividerQuickButtonsListHeader1);
            mDesignController.setTableSeparatorColor(imgView);

        }

		// custom scroll listener
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int first, int visibleCount, int itemCount) {

                // With no visible children there is no row to measure, so the overlay is left as
                // it is.
                if(visibleCount == 0) {
                    return;
                }

                // setHeaderText must run first, because setHeaderOffset finds the next header from
                // the position it caches.
                setHeaderText(first);
                setHeaderOffset(first);
            }
        });

        // read header height and layout params once laid out
        mRelativeLayoutHeaderRoot1.post(new Runnable() {

            @Override
            public void run() {
                // This is posted because height and layout params only hold real values once the
                // overlay has been laid out; before that, getHeight returns 0.
                mHeaderHeight = mRelativeLayoutHeaderRoot1.getHeight();
                mParamsRelativeLayoutHeaderRoot1 = (ViewGroup.MarginLayoutParams)mRelativeLayoutHeaderRoot1.getLayoutParams();
                mParamsImageViewHeader1 = (ViewGroup.MarginLayoutParams)mImageViewHeader1.getLayoutParams();
            }
        });
        mRelativeLayoutHeaderRoot1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The overlay shows the header of the first visible row, so the same backward scan
                // finds the item to toggle.
                int headerIndex = mListView.getFirstVisiblePosition();
                QuickButtonListItem item = getHeaderCurrent(headerIndex);

                boolean isExpanded = !item.getIsExpanded();
                item.setIsExpanded(isExpanded);
                mListAdapter.notifyDataSetChanged();

                int index = mListAdapter.getIndexOf(item);

                // Worked example: with last visible position 10, an expanded header at index 9
                // passes 9 > 8 and is scrolled to the top so its newly shown rows fit below it; a
                // header at index 8 does not move.
                if(isExpanded && (index > mListView.getLastVisiblePosition() - 2)) {
                    mListView.setSelection(index);
                }

                // The refresh waits 16 ms so it reads the first visible position after the list
                // has had a chance to relayout; resetting the cache forces a redraw even if that
                // position is unchanged.
                mListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mHeaderCurrentIdx = -1;
                        int position = mListView.getFirstVisiblePosition();
                        setHeaderText(position);
                        setHeaderOffset(position);
                    }
                }, 16);
            }
        });

        // first update
        setHeaderText(0);
        setHeaderOffset(0);
    }

    /**
     * Draws the nearest header at or above headerIndex; with no such header it hides the overlay
     * and leaves the cache unchanged. The early return makes repeated scroll callbacks for the
     * same first position cheap.
     */
    private void setHeaderText(int headerIndex) {

        if(mHeaderCurrentIdx == headerIndex) {
            return;
        }

        QuickButtonListItem userItem = getHeaderCurrent(headerIndex);

        if(userItem == null) {
            mRelativeLayoutHeaderRoot1.setVisibility(View.INVISIBLE);
            return;
        }
        mRelativeLayoutHeaderRoot1.setVisibility(View.VISIBLE);
        mHeaderCurrentIdx = headerIndex;
        mTextViewHeader1.setText(userItem.getLabel());
        mImageViewHeader1.setImageResource(userItem.getIconResourceId());

        // The params are read here as well, since this can run before the posted layout runnable
        // has stored them.
        if(mParamsImageViewHeader1 == null) {
            mParamsImageViewHeader1 = (ViewGroup.MarginLayoutParams)mImageViewHeader1.getLayoutParams();
        }

        // With a custom controller the background was set once in setupSticky, so only the icon
        // indent varies by level; otherwise the background also comes from a colour resource for
        // each level. Other view types keep the previous styling.
        if((mDesignController != null) && !(mDesignController instanceof DefaultDesignController)) {
            if(userItem.getViewType() == QuickButtonListItem.kViewTypeHeader1) {
                mParamsImageViewHeader1.leftMargin = mPaddingStartHeader1;
                mImageViewHeader1.setLayoutParams(mParamsImageViewHeader1);
            } else if(userItem.getViewType() == QuickButtonListItem.kViewTypeHeader2) {
                mParamsImageViewHeader1.leftMargin = mPaddingStartHeader2;
                mImageViewHeader1.setLayoutParams(mParamsImageViewHeader1);
            }
        } else {
            if(userItem.getViewType() == QuickButtonListItem.kViewTypeHeader1) {
                mRelativeLayoutHeaderRoot1.setBackgroundResource(R.color.screen_background);
                mParamsImageViewHeader1.leftMargin = mPaddingStartHeader1;
                mImageViewHeader1.setLayoutParams(mParamsImageViewHeader1);
            } else if(userItem.getViewType() == QuickButtonListItem.kViewTypeHeader2) {
                mRelativeLayoutHeaderRoot1.setBackgroundResource(R.color.outer_space_58_72_87);
                mParamsImageViewHeader1.leftMargin = mPaddingStartHeader2;
                mImageViewHeader1.setLayoutParams(mParamsImageViewHeader1);
            }
        }
        // The arrow points down for an expanded section and right for a collapsed one.
        if(userItem.getIsExpanded()) {
            mImageViewDiscloseHeader1.setImageResource(R.drawable.quickbuttons_arrow_down);
        } else {
            mImageViewDiscloseHeader1.setImageResource(R.drawable.quickbuttons_arrow_right);
        }
    }

    /**
     * The overlay only moves when the next header is the second visible row; in every other case
     * its top margin goes back to 0.
     */
    private void setHeaderOffset(int first) {

		QuickButtonListItem headerNext = getHeaderNext(mHeaderCurrentIdx);
		int headerNextIdx = mListAdapter.getIndexOf(headerNext);
		if (headerNextIdx != first + 1) {

            if((mParamsRelativeLayoutHeaderRoot1 != null) && (mParamsRelativeLayoutHeaderRoot1.topMargin < 0)) {
                mParamsRelativeLayoutHeaderRoot1.topMargin = 0;
                mRelativeLayoutHeaderRoot1.setLayoutParams(mParamsRelativeLayoutHeaderRoot1);
            }

            // At position 0 the overlay is hidden while the first row sits at top 0 or is not laid
            // out, and shown once that row has moved.
            if(first == 0) {
                if((mParamsRelativeLayoutHeaderRoot1 != null) && (mParamsRelativeLayoutHeaderRoot1.topMargin == 0)) {
                    View viewFirstInList = mListView.getChildAt(first);
                    if(viewFirstInList != null) {
                        int viewFirstInListTop = viewFirstInList.getTop();
                        if(viewFirstInListTop == 0) {
                            mRelativeLayoutHeaderRoot1.setVisibility(View.INVISIBLE);
                        } else {
                            mRelativeLayoutHeaderRoot1.setVisibility(View.VISIBLE);
                        }

                    } else {
                        mRelativeLayoutHeaderRoot1.setVisibility(View.INVISIBLE);
                    }

                }
            }
            return;
        }

		// Child views are indexed from the first visible position, so this is child 1, the second
		// visible row.
		View viewNext = mListView.getChildAt(headerNextIdx - first);
		if (viewNext == null) {

            if(first == 0) {
                mRelativeLayoutHeaderRoot1.setVisibility(View.INVISIBLE);
            }

            return;
        }
		int viewNextTop = viewNext.getTop();
		// Until the next header's top reaches the overlay's bottom edge, or while the params are
		// unknown, the overlay stays at margin 0.
		if ((viewNextTop > mHeaderHeight) || (mParamsRelativeLayoutHeaderRoot1 == null)) {

            if((mParamsRelativeLayoutHeaderRoot1 != null) && (mParamsRelativeLayoutHeaderRoot1.topMargin < 0)) {
                mParamsRelativeLayoutHeaderRoot1.topMargin = 0;
                mRelativeLayoutHeaderRoot1.setLayoutParams(mParamsRelativeLayoutHeaderRoot1);
            }

        } else {

			// Worked example: with an overlay height of 48 and the next header's top at 30, the
			// margin becomes -18, which shifts the overlay up by the 18 pixels they would overlap.
			int topMargin = -(mHeaderHeight - viewNextTop);

            // When the list is at position 0 and the next header is at index 1, the overlay is
            // hidden instead of pushed.
            if((topMargin < 0) && (first == 0) && (headerNextIdx == 1)) {
                mRelativeLayoutHeaderRoot1.setVisibility(View.INVISIBLE);
                return;
            }

            // push the sticky header up by its overlap with the next header
            mRelativeLayoutHeaderRoot1.setVisibility(View.VISIBLE);
            mParamsRelativeLayoutHeaderRoot1.topMargin = topMargin;
            mRelativeLayoutHeaderRoot1.setLayoutParams(mParamsRelativeLayoutHeaderRoot1);
		}

        // At position 0 with no push applied, the overlay is also hidden when the next header's
        // top equals its own height.
        if(first == 0) {
            if((mParamsRelativeLayoutHeaderRoot1 != null) && (mParamsRelativeLayoutHeaderRoot1.topMargin == 0)) {
                if(viewNextTop == viewNext.getHeight()) {
                    mRelativeLayoutHeaderRoot1.setVisibility(View.INVISIBLE);
                }
            }
        }

	}

    /**
     * The scan includes idx, so a header at idx is its own current header.
     */
    public QuickButtonListItem getHeaderCurrent(int idx) {
        return getHeaderPrevious(idx);
    }

    /**
     * Scans forward from idx + 1 to the end and returns null when no header follows; called with
     * -1, it starts at position 0.
     */
    public QuickButtonListItem getHeaderNext(int idx) {

        QuickButtonListItem item;
        int n = mListAdapter.getCount();

        for(int i=idx + 1; i<n; i++) {
            item = (QuickButtonListItem)mListAdapter.getItem(i);
            if((item != null) && item.getIsHeader()) {
                return item;
            }
        }
        return null;

    }

    /**
     * Scans from idx down to 0 inclusive and returns null when no header sits at or above idx, as
     * when the list begins with plain items.
     */
    public QuickButtonListItem getHeaderPrevious(int idx) {

        QuickButtonListItem item;
        int n = mListAdapter.getCount();

        for(int i=idx; i>=0; i--) {
            item = (QuickButtonListItem)mListAdapter.getItem(i);
            if((item != null) && item.getIsHeader()) {
                return item;
            }
        }
        return null;
    }

    /**
     * GONE also removes the overlay from layout; a later scroll or refresh that finds a header
     * sets it back to VISIBLE.
     */
    public void hideHeader() {
        mRelativeLayoutHeaderRoot1.setVisibility(View.GONE);
    }

	/**
	 * Resetting the cache makes setHeaderText redraw even at the same position, since the header
	 * there may have changed with the data.
	 */
	public void notifyDataSetChanged(int firstVisibleItem) {
		mHeaderCurrentIdx = -1;
        setHeaderText(firstVisibleItem);
        setHeaderOffset(firstVisibleItem);
	}
}
