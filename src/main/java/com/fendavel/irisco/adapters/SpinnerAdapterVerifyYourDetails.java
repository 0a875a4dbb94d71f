/*
 * Backs a spinner of strings, and both views inflate one shared row layout. The closed spinner
 * view shows the tick mark and colors its text white or gray depending on whether the parent is
 * enabled. Drop-down rows hide the tick and keep the layout's own text color.
 */
package com.fendavel.irisco.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.fendavel.irisco.R;

import java.util.ArrayList;

public class SpinnerAdapterVerifyYourDetails extends BaseAdapter implements SpinnerAdapter {

    private ArrayList<String> mArrayData;

    private LayoutInflater mLayoutInflater;

    private int mColorDisabled, mColorEnabled;

    /**
     * A null list becomes an empty one. A null context stops construction before the inflater and
     * colors are set.
     */
    public SpinnerAdapterVerifyYourDetails(Context context, ArrayList<String> arrayList) {
        mArrayData = arrayList;

        if (context == null) {
            return;
        }

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (mArrayData == null) {
            mArrayData = new ArrayList<>();
        }

        // Both colors are resolved once here and reused for every row.
        mColorDisabled = context.getResources().getColor(R.color.grey_151_151_151);
        mColorEnabled = context.getResources().getColor(R.color.white);
    }

    @Override
    public int getCount() {
        return mArrayData.size();
    }

    @Override
    public Object getItem(int position) {
        return mArrayData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;

        if (listItem == null) {
            listItem = mLayoutInflater.inflate(R.layout.listitem_spinner_verifyyourdetails, parent, false);
        }
        ImageView tickMark = listItem.findViewById(R.id.imageViewListItemSpinnerVerifyYourDetails);

        // tickMark must be visible only principle item
        tickMark.setVisibility(View.VISIBLE);

        TextView textView = listItem.findViewById(R.id.textViewListItemSpinnerVerifyYourDetails);

        // A null parent counts as enabled and gets the white text.
        if (parent == null || parent.isEnabled()) {
            textView.setTextColor(mColorEnabled);
        } else {
            textView.setTextColor(mColorDisabled);
        }

        // A position past the end sets no text, so a recycled view keeps its previous label.
        if (position < mArrayData.size()) {
            String item = mArrayData.get(position);
            textView.setText(item);
        }

        return listItem;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;
        if (listItem == null) {
            listItem = mLayoutInflater.inflate(R.layout.listitem_spinner_verifyyourdetails, parent, false);
        }

        ImageView tickMark = listItem.findViewById(R.id.imageViewListItemSpinnerVerifyYourDetails);
        // tickMark must be invisible only inside spinner drop down item
        tickMark.setVisibility(View.GONE);

        TextView textView = listItem.findViewById(R.id.textViewListItemSpinnerVerifyYourDetails);
        // Unlike `getView`, this path has no bounds check and leaves the text color as the layout
        // defines it.
        String item = mArrayData.get(position);
        textView.setText(item);

        return listItem;
    }
}
