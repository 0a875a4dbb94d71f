package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Stand-in for the Bigkoo PickerView options picker (com.bigkoo.pickerview.MyOptionsPickerView, a
 * customised copy that takes a Typeface), which no registry serves. It keeps the members the
 * country, state, time-zone and product pickers of the app call: a dialog with a title, the
 * options as a single-choice list and a confirm button that reports the chosen position.
 */
public class MyOptionsPickerView<T> {

    /** Told the chosen position when the user confirms; only the first level is used here. */
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int option1, int option2, int option3);
    }

    private final Dialog dialog;
    private final TextView title;
    private final ListView list;
    private ArrayList<T> options = new ArrayList<>();
    private OnOptionsSelectListener listener;
    private boolean cyclic;

    /** Builds the dialog in the given activity context, with the typeface on its texts. */
    public MyOptionsPickerView(Context context, Typeface typeface) {
        dialog = new Dialog(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        title = new TextView(context);
        title.setTypeface(typeface);
        title.setTextSize(20);
        list = new ListView(context);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        Button confirm = new Button(context);
        confirm.setText(android.R.string.ok);
        confirm.setTypeface(typeface);
        confirm.setOnClickListener(v -> confirm());
        root.addView(title);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(confirm);
        dialog.setContentView(root);
    }

    /** The options, shown by their toString; like a wheel, the first one is current at first. */
    public void setPicker(ArrayList<T> options) {
        this.options = options == null ? new ArrayList<>() : options;
        list.setAdapter(new ArrayAdapter<>(dialog.getContext(), android.R.layout.simple_list_item_single_choice, this.options));
        if (!this.options.isEmpty()) {
            list.setItemChecked(0, true);
        }
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /** A wheel would wrap around; a list has no wrap, so the flag is only kept. */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    /** Preselects a position (ignored when out of range). */
    public void setSelectOptions(int option1) {
        if (option1 >= 0 && option1 < options.size()) {
            list.setItemChecked(option1, true);
            list.setSelection(option1);
        }
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /** Reports the checked position, when there is one, and closes. */
    private void confirm() {
        int position = list.getCheckedItemPosition();
        dialog.dismiss();
        if (listener != null && position != ListView.INVALID_POSITION) {
            listener.onOptionsSelect(position, 0, 0);
        }
    }
}
