/*
 * Binds one utility output to a list row, picks which controls to show from the device type, and
 * routes each press to the listener given at construction. initView must run first. It looks up
 * the name, on/off, pulse and door lock views. Under any design controller other than the default
 * one, it also gives the three square buttons a shared selector background. populateFrom then sets
 * the name and shows the two door lock buttons, the on/off control or the pulse button, hiding the
 * rest. It attaches handlers that capture the model of the current bind, so a recycled row reports
 * the item it now shows.
 */
package com.fendavel.irisco.views.viewholders;

import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.views.designcontrollers.UnifiedDesignControllerV5;
import com.fendavel.irisco.views.selectors.SelectorColorElement;
import com.fendavel.irisco.views.selectors.SelectorGenerator;
import com.fendavel.irisco.wuws.model.LastCommand;
import com.fendavel.irisco.wuws.model.UtilityOutput;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.util.List;

import lannetor.base.RecyclerViewHolderBase;

public class AutomationListItemViewHolder extends RecyclerViewHolderBase<UtilityOutput>{

    private TextView deviceName;
    private View onOffButton;
    private Button pulseButton;
    private Button buttonDoorLock;
    private Button buttonDoorUnLock;
    /**
     * Receives every press from this row; the handlers pass along the model bound at that time.
     */
    private IAutomationListItemViewHolderListener listener;

    private View view;

    public AutomationListItemViewHolder(View itemView,IAutomationListItemViewHolderListener listener) {
        super(itemView);
        this.listener = listener;
    }

    @Override
    public void initView(View view) {
        this.view=view;
        deviceName=view.findViewById(R.id.deviceName);
        onOffButton=view.findViewById(R.id.deviceOnOffButton);
        pulseButton=view.findViewById(R.id.devicePulseButton);
        buttonDoorLock=view.findViewById(R.id.buttonDoorLock);
        buttonDoorUnLock=view.findViewById(R.id.buttonDoorUnLock);

        DesignController designController = DesignController.getInstance(view.getContext());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            // If no selector elements are returned, the three buttons keep the backgrounds from
            // the layout.
            List<SelectorColorElement> selectorElements = UnifiedDesignControllerV5.getSimpleSelectorElements("squareButtonColor", "squareButtonColor");
            if (selectorElements != null) {
                // One StateListDrawable instance is shared by all three buttons.
                StateListDrawable selector = SelectorGenerator.createSelector(selectorElements);
                pulseButton.setBackground(selector);
                buttonDoorLock.setBackground(selector);
                buttonDoorUnLock.setBackground(selector);
            }
        }
    }

    @Override
    public void populateFrom(UtilityOutput model, int position) {
        // The left-to-right mark (U+200E) in front keeps the name's text direction stable in
        // right-to-left layouts.
        deviceName.setText("\u200e"+model.getDeviceName());

        // Under this design the three action buttons are marked selected, so state-based
        // backgrounds draw their selected state.
        if(RGSystem.getInstance().isFalckDesign()){
            buttonDoorUnLock.setSelected(true);
            buttonDoorLock.setSelected(true);
            pulseButton.setSelected(true);
        }

        // device type 3: door lock, 0/1: on/off outputs, anything else: pulse
        if(model.getDeviceType()==3){
            buttonDoorUnLock.setVisibility(View.VISIBLE);
            buttonDoorLock.setVisibility(View.VISIBLE);
            pulseButton.setVisibility(View.GONE);

            onOffButton.setVisibility(View.GONE);
            // Unlock reports 0 and lock reports 1 as the second argument of
            // onDoorLockButtonPressed.
            buttonDoorUnLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onDoorLockButtonPressed(model,0);
                }
            });

            buttonDoorLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onDoorLockButtonPressed(model,1);
                }
            });

        }else if(model.getDeviceType()==1||model.getDeviceType()==0){
            pulseButton.setVisibility(View.GONE);
            buttonDoorUnLock.setVisibility(View.GONE);
            buttonDoorLock.setVisibility(View.GONE);

            onOffButton.setVisibility(View.VISIBLE);
            // The on/off control is a ToggleButton or a Switch depending on the layout. Any view
            // that is not a ToggleButton is cast to Switch, so the layout must provide one of the
            // two. In both branches the old listener is removed before setChecked, because
            // setChecked fires the change listener. Otherwise showing the new item's state would
            // report a toggle through the previous binding's handler. The control is checked only
            // when the last command is LastCommand.True.
            if(onOffButton instanceof ToggleButton){
                ((ToggleButton)onOffButton).setOnCheckedChangeListener(null);
                ((ToggleButton)onOffButton).setChecked(model.getLastCommand()==LastCommand.True);
                ((ToggleButton)onOffButton).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Fires only for changes after binding, since the listener is attached
                        // after setChecked; b is the new checked state.
                        listener.onCheckedChanged(model,b);
                    }
                });
            }else {
                ((Switch)onOffButton).setOnCheckedChangeListener(null);
                ((Switch)onOffButton).setChecked(model.getLastCommand()==LastCommand.True);
                ((Switch)onOffButton).setSwitchTextAppearance(view.getContext(), R.style.iRisco_Switch_TextStyle);
                ((Switch)onOffButton).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        listener.onCheckedChanged(model,b);
                    }
                });
            }
        }else {
            // Any device type other than 0, 1 or 3, including negative values, lands here and gets
            // a single pulse button that calls onClick.
            buttonDoorUnLock.setVisibility(View.GONE);
            buttonDoorLock.setVisibility(View.GONE);

            onOffButton.setVisibility(View.GONE);
            pulseButton.setVisibility(View.VISIBLE);
            pulseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onClick(model);
                }
            });
        }
    }
}
