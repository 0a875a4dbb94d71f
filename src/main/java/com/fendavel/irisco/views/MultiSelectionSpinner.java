/*
 * Spinner that replaces the normal dropdown with a dialog of checkbox rows, so several items can
 * be picked at once. setItems must be called first: it stores the items, the text shown when all
 * are selected, the listener and one boolean flag per item. The dialog's adapter writes checkbox
 * changes straight into that same flag array. Closing the dialog, by its OK button or by
 * cancelling, goes through onCancel, which rebuilds the spinner's single line of text and hands
 * the array to the listener.
 */
package com.fendavel.irisco.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.List;

public class MultiSelectionSpinner extends Spinner implements
        DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {

    protected List<String> items;
    protected String defaultText;
    protected MultiSpinnerListener listener;
    protected boolean[] selected;
    protected MultiSelectionType type;

    public MultiSelectionSpinner(Context context) {
        super(context);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MultiSelectionSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Records one item's checked state in the shared flag array; which is the item index and must
     * be below the array length.
     */
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (isChecked) {
            selected[which] = true;
        } else {
            selected[which] = false;
        }
    }

    /**
     * Kept so the dialog's OK button can cancel its own dialog; it is replaced each time the
     * dialog opens.
     */
    private AlertDialog ad;
    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs for both the OK button and a back-press cancel, so the text and the listener see
        // the same final flags either way.
        setTextOnTextField();
        // notify the spinner listener of the item selected
        listener.onItemsSelected(selected, type);
    }

    /**
     * Shows the default text only when every item is selected or the list is empty; otherwise it
     * joins the selected names. For items A, B, C with flags true, false, true the buffer is "A,
     * C, ", and cutting the last two characters gives "A, C".
     */
    protected void setTextOnTextField() {

        boolean showDefaultText = false;

        // refresh text on spinner
        StringBuffer spinnerBuffer = new StringBuffer();

        for (int i = 0; i < items.size(); i++) {
            if (selected[i] == true) {
                spinnerBuffer.append(items.get(i));
                spinnerBuffer.append(", ");
            } else {
                showDefaultText = true;
            }
        }
        String spinnerText;
        if (showDefaultText == true) {
            spinnerText = spinnerBuffer.toString();
            if (spinnerText.length() > 2) {
                spinnerText = spinnerText.substring(0, spinnerText.length() - 2);
            }
        } else {
            spinnerText = defaultText;
        }


        // set adapter with text to trigger change on spinner text
        String[] stringList = {spinnerText};
        // The spinner shows what its adapter holds, so the text is shown by setting a new one-item
        // adapter.
        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(getContext(),
                R.layout.simple_spinner_item, stringList);
        setAdapter(adapterSpinner);
    }

    /**
     * List adapter for the dialog; it holds the same flag array as the spinner, so checkbox
     * changes need no copying back.
     */
    private class CustomAdapter extends BaseAdapter {

        private List<String> items;
        private boolean[] selections;

        CustomAdapter(List<String> items, boolean[] selections) {
            this.items = items;
            this.selections = selections;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            Holder holder;
            // New rows cache a holder in their tag. Under a non-default design controller they
            // also lose their background and get a white-tinted checkbox drawable on the right;
            // reused rows keep that styling.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.multi_choice_list_item, null);
                CheckBox checkBoxName = (CheckBox) convertView.findViewById(R.id.check_box_name_selection);

                holder = new Holder();
                holder.checkBoxName = checkBoxName;
                convertView.setTag(holder);

                DesignController controller = DesignController.getInstance(getContext());
                if (controller != null && (!(controller instanceof DefaultDesignController))) {
                    convertView.setBackground(null);

                    Drawable checkInPadDrawable = getResources().getDrawable(R.drawable.registration_check_box_selector, getContext().getTheme());
                    DesignController.setColor(checkInPadDrawable, "checkImageBackgroundColor", Color.WHITE);
                    checkBoxName.setCompoundDrawablesWithIntrinsicBounds(null, null, checkInPadDrawable, null);
                }
            } else {
                holder = (Holder) convertView.getTag();
            }

            // The listener is replaced on every bind so that a reused row writes to its new
            // position. The tag is set before setChecked, so a change fired by setChecked reads
            // the right index, and it only writes back the value already stored.
            holder.checkBoxName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    int getPosition = (Integer) compoundButton.getTag();

                    selections[getPosition] = compoundButton.isChecked();

                    onClick(null, position, isChecked);
                }
            });

            holder.checkBoxName.setTag(position);
            String itemName = items.get(position);
            boolean isSelected = selections[position];
            holder.checkBoxName.setText(itemName);
            holder.checkBoxName.setChecked(isSelected);

            return convertView;
        }
    }

    private class Holder {
        CheckBox checkBoxName;
    }

    /**
     * Consumes the click and opens the checkbox dialog instead of the normal dropdown; items and
     * selected must already be set by setItems.
     */
    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_with_multi_choice_list, null);
        builder.setView(view);

        ListView listView = view.findViewById(R.id.list_view);
        Button subscribeButton = view.findViewById(R.id.ok);

        CustomAdapter adapter = new CustomAdapter(items, selected);
        listView.setAdapter(adapter);

        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ad != null) {
                    ad.cancel();
                }
            }
        });

        builder.setOnCancelListener(this);
        ad = builder.show();

        // Styling is applied to the inflated layout and the OK button only for a non-default
        // design controller, after the dialog is shown.
        DesignController controller = DesignController.getInstance(getContext());
        if (controller != null && !(controller instanceof DefaultDesignController)) {
            controller.setScreenBackground(view);
            controller.styleMainButton(subscribeButton);
        }
        return true;
    }

    /**
     * A null selections array starts with every item selected, so the spinner first shows allText.
     * A given array is kept, not copied, so the dialog's edits change the caller's array, and it
     * needs at least one entry per item.
     */
    public void setItems(List<String> items,
                         String allText, MultiSpinnerListener listener, boolean[] selections, MultiSelectionType type) {
        this.items = items;
        defaultText = allText;
        this.listener = listener;
        this.type = type;

        // INITIALIZE SELECTION ARRAY TO THE LEN OF THE LIST AND PUT ALL ITEMS
        // TO TRUE, AKA SELECTED
        if (selections == null) {
            selected = new boolean[items.size()];
            for (int i = 0; i < selected.length; i++)
                selected[i] = true;
        } else {
            selected = selections;
        }

        // all text on the spinner
        setTextOnTextField();
    }

    /**
     * Receives the full flag array, index-matched to the item list, plus the type given in
     * setItems, each time the dialog closes.
     */
    public interface MultiSpinnerListener {
        public void onItemsSelected(boolean[] selected, MultiSelectionType type);
    }

    public enum MultiSelectionType {
        PARTITIONS, EVENTS, GENERAL
    }
}
