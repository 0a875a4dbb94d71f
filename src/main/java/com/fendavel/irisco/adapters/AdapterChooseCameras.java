/*
 * Backs a single-choice list of camera names. getView fills each row's text from the string list
 * and shows the row's check image only at the index held by setSelectedPosition, hiding it on
 * every other row. setSelectedPosition does not refresh the list, so callers must redraw it for
 * the change to appear, because the index is only read while binding. When the shared design
 * controller is not the default one, rows also take its text color and check tint.
 */
package com.fendavel.irisco.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;

public class AdapterChooseCameras extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private ArrayList<String> mArrayData;
    /**
     * Starts at 0, so the first row shows the check until another index is set; a value outside
     * 0..count-1 leaves every row unchecked.
     */
    private int mSelectedPosition;
    private DesignController mDesignController;


    public AdapterChooseCameras(Context context, ArrayList<String> arrayData) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mArrayData = arrayData;
        mDesignController = DesignController.getInstance(context);
    }

    @Override
    public int getCount() {
        return mArrayData.size();
    }

    @Override
    public Object getItem(int i) {
        return mArrayData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Rows are recycled, so the check visibility below is set in both branches; setting only
        // VISIBLE would leave stale checks on reused rows.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.listitem_choosecameras, viewGroup, false);
        }

        TextView textView = view.findViewById(R.id.textViewListItemChooseCameras);
        ImageView imageView = view.findViewById(R.id.imageViewListItemChooseCameras);
        textView.setText(mArrayData.get(i));
        if (mSelectedPosition == i) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // The default design keeps the layout's own colors; only other controllers restyle the
        // row.
        if(mDesignController != null && !(mDesignController instanceof DefaultDesignController))
        {
            mDesignController.setGeneralTextColor(textView);
            DesignController.setColor(imageView.getDrawable(), "checkImageBackgroundColor", -1);
        }

        return view;
    }

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }
}
