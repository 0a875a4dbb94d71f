/*
 * List adapter for the event picker that renders one row per EventModel, with a checkbox bound to
 * the model's selected flag. The constructor records the first pre-selected item as
 * lastCheckedPosition. Each checkbox click updates the clicked model and clears the model at
 * lastCheckedPosition when that is a different row that is still selected. It then records the
 * clicked row and redraws. The models are the same objects the fragment reads when Done is
 * pressed, so the selection state lives on them rather than in the adapter.
 */
package com.fendavel.irisco.homeautomation.rule;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.homeautomation.EventModel;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;

class EventDialogAdapter extends BaseAdapter {

    private ArrayList<EventModel> eventsList;
    private LayoutInflater inflater;
    private EventDialogFragment dialogFragment;
    private DesignController designController;

    /**
     * -1 means no row has been recorded yet; when several items start selected, only the first is
     * recorded here.
     */
    private int lastCheckedPosition = -1;

    public EventDialogAdapter(EventDialogFragment dialogFragment, ArrayList<EventModel> eventsList, LayoutInflater inflater) {
        this.dialogFragment = dialogFragment;
        this.eventsList = eventsList;
        this.inflater = inflater;

        for (int i = 0; i < eventsList.size(); i++) {
            if (eventsList.get(i).isSelected()) {
                lastCheckedPosition = i;
                break;
            }
        }
        designController = DesignController.getInstance(dialogFragment.getContext());
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getCount() {
        return eventsList.size();
    }

    @Override
    public Object getItem(int i) {
        return eventsList.get(i);
    }

    static class ViewHolder {
        protected TextView textView;
        protected CheckBox checkBox;
        /**
         * Index of the item currently bound, refreshed on each getView so that the listener
         * created once per view acts on the right row.
         */
        protected int position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.ha_events_dialog_row, null);
            viewHolder = new ViewHolder();
            viewHolder.checkBox = view.findViewById(R.id.checkBoxIsTriggered);
            viewHolder.textView = view.findViewById(R.id.textViewEvent);
            final ViewHolder clickedHolder = viewHolder;
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventModel element = (EventModel) clickedHolder.checkBox.getTag();
                    element.setSelected(((CompoundButton) v).isChecked());
                    int mLastCheckedPosition = lastCheckedPosition;
                    int clickedPosition = clickedHolder.position;

                    // For example, with row 0 recorded and the user checking row 2, row 0 is
                    // deselected; clicking the recorded row itself only toggles that row.
                    if (mLastCheckedPosition != -1 && clickedPosition != mLastCheckedPosition && eventsList.get(mLastCheckedPosition).isSelected()) {
                        eventsList.get(mLastCheckedPosition).setSelected(false);
                    }

                    lastCheckedPosition = clickedPosition;
                    notifyDataSetChanged();
                }
            });
            view.setTag(viewHolder);
            viewHolder.checkBox.setTag(eventsList.get(position));    // bind the current item to the checkbox
        } else {
            ((ViewHolder) view.getTag()).checkBox.setTag(eventsList.get(position));    // bind the current item to the checkbox
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.position = position;
        viewHolder.textView.setText(getEventName(eventsList.get(position).getName()));
        viewHolder.checkBox.setChecked(eventsList.get(position).isSelected());
        // Text colour and checkbox styling are applied only when the design controller is not the
        // default one.
        DesignController designController = this.designController;
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setGeneralTextColor(viewHolder.textView);
            this.designController.styleCheckBox(viewHolder.checkBox);
        }
        return view;
    }

    /**
     * Maps each event to its label; an event without a case gets an empty label.
     */
    private String getEventName(EventModel.EVENT name) {
        String eventName = "";
        switch (name) {
            case ARM:
                eventName = dialogFragment.getString(R.string.arm);
                break;
            case DISARM:
                eventName = dialogFragment.getString(R.string.disarm);
                break;
            case BURGLARY_ALARM:
                eventName = dialogFragment.getString(R.string.alarm);
                break;
        }
        return eventName;
    }
}
