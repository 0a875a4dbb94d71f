/*
 * Builds grid cells for one group's area-of-interest items and shows a selection overlay on each
 * checked item. A tap sends the cell's position, its item and the group position to the listener.
 * setClickListener must be called before any cell is tapped, because the handlers call the
 * listener directly. A newly inflated cell also updates a running count of checked items and takes
 * its colours from DesignController. A recycled cell only refreshes the overlay visibility and the
 * click handler.
 */
package com.fendavel.irisco.videodoorbell.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fendavel.irisco.R;
import com.fendavel.irisco.videodoorbell.OnItemClickListener;
import com.fendavel.irisco.videodoorbell.model.AreaOfInterestItem;
import com.fendavel.irisco.videodoorbell.model.DoorbellSetting;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class GridAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<AreaOfInterestItem> child;
    private SparseArray<SparseBooleanArray> checkedPositions;
    int groupPosition;
    /**
     * Overwritten on every getView call, so it holds only the most recently requested position.
     */
    int childPosition;
    private OnItemClickListener listener;
    /**
     * Changed only when a new cell is inflated, never on rebinding, and a decrement never takes it
     * below zero.
     */
    AtomicInteger intrestCount = new AtomicInteger(0);
    public Areas intrest;
    private DoorbellSetting doorbellSetting;

    /**
     * Callback type that hands an integer count back to the owner; the adapter keeps the supplied
     * instance in intrest.
     */
    public interface Areas {
        public void intrestCount(int count);
    }

    /*
     * Constructor
     */
    public GridAdapter(Context c, ArrayList<AreaOfInterestItem> child,
                       SparseArray<SparseBooleanArray> checkedPositions, int groupPosition, Areas aoi, DoorbellSetting doorbellSetting) {
        mContext = c;
        this.child = child;
        this.checkedPositions = checkedPositions;
        this.groupPosition = groupPosition;
        this.intrest = aoi;
        this.doorbellSetting = doorbellSetting;
    }

    public int getCount() {
        return child.size();
    }

    /**
     * Returns the position itself, boxed, rather than the AreaOfInterestItem at that position.
     */
    public Object getItem(int position) {
        return position;
    }

    /**
     * Every cell reports id 0, so ids cannot tell items apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    /**
     * The item is read through childPosition, which was set to position on the line above, so both
     * refer to the same index.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        this.childPosition = position;
        View grid;
        final AreaOfInterestItem item = child.get(childPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the layout root's layout params are not resolved
            // against the grid.
            grid = inflater.inflate(R.layout.list_item_aoi, null);
            ViewHolder viewHolder = new ViewHolder();
            RelativeLayout relativeLayout = (RelativeLayout) grid.findViewById(R.id.relativeLayout);
            final RelativeLayout relativeLayoutNew = (RelativeLayout) grid.findViewById(R.id.relativeLayout_new);
            ImageView image = (ImageView) grid.findViewById(R.id.image);
            final ImageView imageView = (ImageView) grid.findViewById(R.id.image_view);
            // The tag holds an empty ViewHolder, so recycled cells still look views up with
            // findViewById.
            grid.setTag(viewHolder);
            // Captures position, item and groupPosition for this binding. The listener field is
            // read only when the cell is clicked.
            grid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(view, position, item, groupPosition);
                }
            });

            // For example, inflating new cells that are checked, unchecked, checked moves the
            // count 0→1→0→1, because an unchecked cell decrements while the count is above zero.
            if (item.isChecked()) {
                relativeLayoutNew.setVisibility(View.VISIBLE);
                intrestCount.getAndIncrement();
            } else {
                relativeLayoutNew.setVisibility(View.GONE);
                if (intrestCount.get() > 0) {
                    intrestCount.getAndDecrement();
                }
            }

            DesignController designController = DesignController.getInstance(mContext);
            // Theming applies only when an "iconColor" entry exists. The tick image and the
            // overlay border then use "mainButtonColor".
            if (designController != null && DesignController.getColor("iconColor", -1) != -1) {
                imageView.setColorFilter(DesignController.getColor("mainButtonColor", -1));
                // Requires the overlay background to be a LayerDrawable with a GradientDrawable
                // layer under R.id.outer; otherwise the casts throw.
                LayerDrawable viewBackgroundDrawable = (LayerDrawable) relativeLayoutNew.getBackground();
                GradientDrawable outerDrawable = (GradientDrawable) viewBackgroundDrawable.findDrawableByLayerId(R.id.outer);
                int colorInt = DesignController.getColor("mainButtonColor", -1);
                if (colorInt != -1) {
                    // Border width of 4 pixels, applied only when the colour lookup found a value.
                    outerDrawable.setStroke(4, colorInt);
                }
            }

        } else {
            grid = convertView;
            ViewHolder viewHolder = (ViewHolder) grid.getTag();
            // Visibility is reset from the item's current state, because a recycled view may still
            // show the previous item's overlay. The count and colours are left as they were at
            // inflation.
            grid.findViewById(R.id.relativeLayout_new).setVisibility(item.isChecked() ? View.VISIBLE : View.GONE);
            grid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(view, position, item, groupPosition);
                }
            });
        }

        return grid;
    }

    /**
     * Can be set after cells are bound, since each click reads the field at the moment of the tap.
     */
    public void setClickListener(OnItemClickListener itemClickListener) {
        this.listener = itemClickListener;
    }

    /**
     * View holder class for controls views
     */
    static class ViewHolder {

    }
}
