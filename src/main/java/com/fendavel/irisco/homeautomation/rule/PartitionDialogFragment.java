/*
 * Shows a dialog with a checkbox list of item names and an "All" header row, and reports each
 * checkbox change to a PartitionDialogListener as an index and its new value. The caller first
 * passes names and an optional selection array through setItems. The fragment's selected array and
 * the adapter's selections are the same array, so row toggles, the All box and isAllSelected all
 * read and write one shared state. The OK button cancels the dialog, which leads to onCancel and
 * the listener's onCancel. On resume, the whole back stack is popped if the home automation
 * manager has no devices.
 */
package com.fendavel.irisco.homeautomation.rule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.util.List;

public class PartitionDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener {

    public static final String TAG = "EventDialogFragment";
    /**
     * setItems sets both items and selected, and it must run before onCreateDialog because the
     * adapter reads them; selected holds one flag per item, matched by index.
     */
    protected List<String> items;
    protected boolean[] selected;
    /**
     * Optional listener; every notification checks it for null first.
     */
    private PartitionDialogListener partitionDialogListener;
    /**
     * Kept so the OK button's click handler can cancel the dialog built in onCreateDialog.
     */
    private AlertDialog ad;
    /**
     * Checkbox in the header row; each row change sets it to whether every entry is selected.
     */
    private CheckBox allCheckBox;


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder ab = new AlertDialog.Builder(this.getContext());
        View dialogView = LayoutInflater.from(this.getContext())
                .inflate(R.layout.dialog_with_multi_choice_list, null);

        ab.setView(dialogView);

        final ListView usersListView = (ListView) dialogView.findViewById(R.id.list_view);


        // The header reuses the row layout but is added with addHeaderView, so it sits above the
        // adapter rows and is not one of them.
        RelativeLayout header = (RelativeLayout)LayoutInflater.from(this.getContext()).inflate(R.layout.multi_choice_list_item, null);

        allCheckBox = (CheckBox) header.findViewById(R.id.check_box_name_selection);
        allCheckBox.setText(R.string.all);


        final CustomAdapter customAdapter = new CustomAdapter(items, selected);
        // Clicking All copies its new state into every entry and reports only the entries that
        // actually change; with {true,false,true} and All checked, only index 1 is reported.
        // Calling setChecked from code does not fire this click listener, so when a row listener
        // updates All it cannot loop back here.
        allCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (selected != null) {
                    for (int i = 0; i < selected.length; i++) {
                        boolean value = allCheckBox.isChecked();
                        if (selected[i] != value) {
                            selected[i] = value;
                            if (partitionDialogListener != null) {
                                partitionDialogListener.onClick(i, value);
                            }
                        }
                    }
                }
                // Redraws the rows so their checkboxes show the values just written.
                customAdapter.notifyDataSetChanged();
            }
        });
        // Before API 19, addHeaderView had to be called before setAdapter, so this order keeps
        // older platforms working.
        usersListView.addHeaderView(header);
        final Button ok = (Button)dialogView.findViewById(R.id.ok);

        usersListView.setAdapter(customAdapter);

        // OK only cancels the dialog; each selection has already been reported as it changed, and
        // onCancel marks the end.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ad != null) {
                    ad.cancel();
                }
            }
        });

        DesignController designController = DesignController.getInstance(getContext());
        // For any design other than the default, the dialog background, header, check icons and OK
        // button are restyled.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(dialogView);
            header.setBackground(null);

            Drawable[] drawable = allCheckBox.getCompoundDrawables();

            for (Drawable d : drawable) {
                DesignController.setColor(d, "checkImageBackgroundColor", -1);
            }
            designController.styleMainButton(ok);
        }

        // Sends cancellation to this fragment's onCancel.
        ab.setOnCancelListener(this);

        ad = ab.create();
        return ad;
    }

    public void setPartitionDialogListener(PartitionDialogListener partitionDialogListener) {
        this.partitionDialogListener = partitionDialogListener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (partitionDialogListener != null) {
            partitionDialogListener.onCancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        HAManager haManager = RGSystem.getInstance().getHaManager();
        // With no manager or no devices, the back stack is popped inclusively, which closes this
        // screen and every other screen on the stack.
        if (haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0) {
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * View holder stored in each row's tag so that recycled rows skip findViewById.
     */
    private class Holder {
        CheckBox checkBoxName;
    }

    /**
     * Adapter over the shared item list and selection array; each position indexes both.
     */
    private class CustomAdapter extends BaseAdapter {
        private List<String> items;
        private boolean[] selections;
        private DesignController designController;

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
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            Holder holder;

            // A new row is inflated only on first use; a recycled view reuses the holder stored in
            // its tag.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(PartitionDialogFragment.this.getContext());
                view = inflater.inflate(R.layout.multi_choice_list_item, null);

                CheckBox checkBoxName = (CheckBox) view.findViewById(R.id.check_box_name_selection);
                holder = new Holder();

                holder.checkBoxName = checkBoxName;
                view.setTag(holder);

            } else {
                holder = (Holder) view.getTag();
            }

            // The listener is replaced on every bind so it refers to the current row; its selected
            // parameter is the new checked state and hides the field with the same name.
            holder.checkBoxName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
                    // The position comes from the tag, which is set below before setChecked, so a
                    // state change fired while rebinding a recycled row writes to the row now
                    // shown.
                    int position = (Integer)compoundButton.getTag();
                    boolean value = compoundButton.isChecked();

                    selections[position] = value;

                    // The header box becomes checked only when every entry is selected.
                    if (isAllSelected()) {
                        allCheckBox.setChecked(true);
                    } else {
                        allCheckBox.setChecked(false);
                    }

                    if (partitionDialogListener != null) {
                        partitionDialogListener.onClick(i, selected);
                    }
                }
            });

            holder.checkBoxName.setTag(i);

            String name = items.get(i);
            boolean selection = selections[i];
            holder.checkBoxName.setText(name);
            holder.checkBoxName.setChecked(selection);

            // Looked up once per adapter on the first bind, then reused for all rows.
            if (designController == null) {
                designController = DesignController.getInstance(getContext());
            }
            if (designController != null && !(designController instanceof DefaultDesignController)) {
                view.setBackground(null);
                Drawable[] drawable = holder.checkBoxName.getCompoundDrawables();
                for (Drawable d : drawable) {
                    DesignController.setColor(d, "checkImageBackgroundColor", -1);
                }
                designController.setGeneralTextColor(holder.checkBoxName);
            }

            return view;
        }
    }

    /**
     * Counts the selected entries and compares the count with the array length; a null or empty
     * array gives false. For example, 3 of 3 gives true and 2 of 3 gives false.
     */
    private boolean isAllSelected() {
        boolean isAllSelected = false;
        if (selected != null && selected.length != 0) {
            int checked = 0;
            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    checked ++;
                }
            }

            isAllSelected = (checked == selected.length);
        }
        return isAllSelected;
    }

    /**
     * With no default selection, every item starts selected, so 4 names give
     * {true,true,true,true}. Otherwise the given array is stored as it is, so changes made in the
     * dialog show up in the caller's array, and its length must match items.
     */
    public void setItems(List<String> items, final boolean[] defaultSelection) {
        this.items = items;
        if (defaultSelection == null) {
            this.selected = new boolean[items.size()];
            for (int i = 0; i < selected.length; i++) {
                selected[i] = true;
            }
        } else {
            this.selected = defaultSelection;
        }
    }
}
