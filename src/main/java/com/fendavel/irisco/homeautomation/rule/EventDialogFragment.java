/*
 * Dialog that lets the user pick events, translating between a flat list of numeric event IDs and
 * three checkable event groups. The caller supplies the current IDs through setChosenEvent and a
 * callback through setEventDialogListener before showing it; after recreation, the IDs come back
 * from the saved state. setListView marks a group selected only when every ID of that group is
 * present. The Done button expands the selected groups back into IDs and passes them to the
 * listener. When the HA manager has no devices, onResume pops the whole back stack.
 */
package com.fendavel.irisco.homeautomation.rule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.homeautomation.EventModel;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.util.ArrayList;
import java.util.List;

public class EventDialogFragment extends DialogFragment {
    public static final String TAG = "EventDialogFragment";
    private static final String KEY_EVENTS_ID_LIST = "eventsIdList";
    private EventDialogListener dialogListener;
    private ListView listViewEvents;
    private ArrayList<EventModel> eventsList;
    private List<Integer> eventsIdList;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The field is null after the fragment is recreated, since only setChosenEvent fills it,
        // so the saved copy takes its place.
        if (eventsIdList == null && savedInstanceState != null) {
            eventsIdList = savedInstanceState.getIntegerArrayList(KEY_EVENTS_ID_LIST);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        HAManager haManager = RGSystem.getInstance().getHaManager();

        // The list and the Done button are built only when the HA manager has at least one device
        // and a rules list; otherwise the dialog is created with no view.
        if (haManager != null && haManager.getDevices() != null && haManager.getDevices().size() != 0 && haManager.getRules() != null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.ha_events_dialog_layout, null, false);
            builder.setView(view);
            builder.setCancelable(true);

            setListView(view, inflater);
            DesignController designController = DesignController.getInstance(getContext());
            if (designController != null) {
                designController.setAlertViewBackground(view);
            }
            if (designController != null && !(designController instanceof DefaultDesignController)) {
                designController.setScreenBackground(view);
                designController.setGeneralTextColor((TextView) view.findViewById(R.id.textView));
            }
            final Button buttonDone = view.findViewById(R.id.buttonDone);
            buttonDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<Integer> chosenEvent = new ArrayList<>();
                    // Selected groups are expanded back into their IDs. For example, only DISARM
                    // selected gives [16, 109, 110], and nothing selected gives an empty list.
                    for (EventModel item : eventsList) {
                        if (item.isSelected()) {
                            switch (item.getName()) {
                                case ARM: {
                                    chosenEvent.add(13);
                                    chosenEvent.add(14);
                                    chosenEvent.add(15);
                                    break;
                                }
                                case DISARM: {
                                    chosenEvent.add(16);
                                    chosenEvent.add(109);
                                    chosenEvent.add(110);
                                    break;
                                }
                                case BURGLARY_ALARM: {
                                    chosenEvent.add(3);
                                    break;
                                }
                            }
                        }
                    }
                    // dialogListener must be set before Done is pressed, because it is called
                    // directly.
                    dialogListener.onClickDone(chosenEvent);
                    dismiss();
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        HAManager haManager = RGSystem.getInstance().getHaManager();
        // With no devices, every entry of the activity's back stack is popped.
        if (haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0) {
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Builds one EventModel per enum value and sets its selected flag from eventsIdList, which
     * must not be null here. A group needs all of its IDs: [13, 14, 3] selects only
     * BURGLARY_ALARM, because 15 is missing for ARM. Enum values without a case start unselected.
     */
    private void setListView(View view, LayoutInflater inflater) {
        listViewEvents = view.findViewById(R.id.listViewEvents);
        eventsList = new ArrayList<>();
        for (EventModel.EVENT v : EventModel.EVENT.values()) {
            EventModel item = new EventModel(v);
            switch (v) {
                case ARM:
                    if (eventsIdList.contains(13) && eventsIdList.contains(14) && eventsIdList.contains(15)) {
                        item.setSelected(true);
                    } else {
                        item.setSelected(false);
                    }
                    break;
                case DISARM:
                    if (eventsIdList.contains(16) && eventsIdList.contains(109) && eventsIdList.contains(110)) {
                        item.setSelected(true);
                    } else {
                        item.setSelected(false);
                    }
                    break;
                case BURGLARY_ALARM:
                    if (eventsIdList.contains(3)) {
                        item.setSelected(true);
                    } else {
                        item.setSelected(false);
                    }
                    break;
                default:
                    item.setSelected(false);
                    break;
            }
            eventsList.add(item);
        }
        EventDialogAdapter adapter = new EventDialogAdapter(this, eventsList, inflater);
        listViewEvents.setAdapter(adapter);
        listViewEvents.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (eventsIdList != null) {
            // Copied into an ArrayList because putIntegerArrayList takes that type, while the
            // field may hold any List.
            outState.putIntegerArrayList(KEY_EVENTS_ID_LIST, new ArrayList<>(eventsIdList));
        }
    }

    public void setEventDialogListener(EventDialogListener listener) {
        this.dialogListener = listener;
    }

    /**
     * Stores the list by reference. It is read when the dialog view is built, so it must be set
     * before the dialog is shown.
     */
    public void setChosenEvent(List<Integer> eventsIdList) {
        this.eventsIdList = eventsIdList;
    }
}
