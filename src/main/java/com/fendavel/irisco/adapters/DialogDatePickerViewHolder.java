/*
 * Holds a date picker cell's day label and selection image, found once when the holder is created
 * so that binding does not search the layout again.
 */
package com.fendavel.irisco.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;

public class DialogDatePickerViewHolder extends RecyclerView.ViewHolder {
    public ImageView imageViewSelected;
    public TextView textView;

    public DialogDatePickerViewHolder(View v) {
        super(v);

        imageViewSelected = v.findViewById(R.id.imageViewSelectedItemRiscoDatePicker);
        textView = v.findViewById(R.id.textViewListItemRiscoDatePicker);
    }
}
