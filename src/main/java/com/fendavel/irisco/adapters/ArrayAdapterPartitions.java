/*
 * Supplies a list of strings to a spinner-style widget, inflating the closed-state view and the
 * dropdown rows from two layout ids chosen by the caller. Both paths put the string into the view
 * with the platform text1 id and leave the row blank if the layout lacks that id. Dropdown rows
 * are also themed from the shared design controller unless it is the default one.
 */
package com.fendavel.irisco.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.List;

public class ArrayAdapterPartitions extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private List<String> mArrayData;
    private int mLayoutResourceId;
    private int mLayoutResourceIdDropDown;
    private DesignController mDesignController;

    /**
     * Both layouts need a view with id android.R.id.text1; in the dropdown layout that view must
     * also be the root and a CheckedTextView, because getDropDownView casts the root itself.
     */
    public ArrayAdapterPartitions(Context context, List<String> arrayData, int layoutResourceId, int LayoutResourceIdDropDown) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mArrayData = arrayData;
        mLayoutResourceId = layoutResourceId;
        mLayoutResourceIdDropDown = LayoutResourceIdDropDown;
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
        if (view == null) {
            view = mLayoutInflater.inflate(mLayoutResourceId, viewGroup, false);
        }

        TextView textView = view.findViewById(android.R.id.text1);
        // A layout without text1 yields an empty row rather than an exception.
        if (textView != null) {
            textView.setText(mArrayData.get(i));
        }

        return view;
    }

    @Override
    public View getDropDownView(int i, @Nullable View view, @NonNull ViewGroup viewGroup) {
        if (view == null) {
            view = mLayoutInflater.inflate(mLayoutResourceIdDropDown, viewGroup, false);
        }

        CheckedTextView checkedTextView = view.findViewById(android.R.id.text1);
        if (checkedTextView != null) {
            checkedTextView.setText(mArrayData.get(i));

            // The root is cast separately from the text1 lookup, so this relies on them being the
            // same CheckedTextView; any other root type throws ClassCastException here.
            CheckedTextView checkedTextViewPartition = (CheckedTextView) view;
            // Inverts whatever checked state the row view already carried, so the result depends
            // on the view's previous binding rather than on position i.
            checkedTextViewPartition.setChecked(!checkedTextViewPartition.isChecked());

            if(mDesignController != null && !(mDesignController instanceof DefaultDesignController))
            {

                // Clearing the row's own background lets the themed background applied to the
                // parent list show through.
                view.setBackground(null);
                mDesignController.setScreenBackground(viewGroup);
                mDesignController.setGeneralTextColor(checkedTextView);
                DesignController.setColor(checkedTextView.getCheckMarkDrawable(), "checkImageBackgroundColor", -1);
            }
        }

        return view;
    }

}
