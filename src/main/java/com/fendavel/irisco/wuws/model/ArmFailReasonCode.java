/*
 * Lists the reasons arming can fail, each constant's ordinal being its numeric code, since
 * ArmFailReason indexes values() by that number. Each carries an English label, and getName swaps
 * the label for a localized string from the application's resources, reached through the current
 * application instance.
 */
package com.fendavel.irisco.wuws.model;

import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;

public enum ArmFailReasonCode {
	/**
	 * Ordinals are the codes given in the trailing notes, so inserting or reordering constants
	 * shifts every code after that point.
	 */
	ConfirmedAlarm("Confirmed Alarm"),//0
	TechnicianTamperOrReset("Technician Tamper Or Reset"),//1
	RestoreAlarm("Restore Alarm"),//2
	Trouble("Trouble"),//3
	CommTrouble("Comm Trouble"),//4
	PowerOnDelay("Power On Delay"),//5
	DefaultJumperOn("Default Jumper On"),//6
	LowBattery("Low Battery"),//7
	ACTrouble("AC Trouble"),//8
	DualPathFault("Dual Path Fault"),//9
	WalkTestMode("Walk Test Mode"),//10
	TamperBox("Tamper Box"),//11
	TamperBell("Tamper Bell"),//12
	Tamper("Tamper"),//13
	Alarm("Alarm"),//14
	Open("Open"),//15
	Lost("Lost"),//16
	Invalid("Invalid"),//17
	Jamming("Jamming"),//18
	FailedToExit("Failed To Exit"),//19
	AntiMask("Anti Mask");//20

	/**
	 * The English label, also the key getName matches against to pick a resource string.
	 */
	private String name;

	private ArmFailReasonCode(String name){
		this.name = name;
	}
 	/**
 	 * Compares the label case-insensitively with each literal in turn; because equalsIgnoreCase
 	 * matches whole strings and the labels are distinct, at most one branch fires, and an
 	 * unmatched label is returned as is. Each call goes through the current application instance,
 	 * so that instance must exist when this runs.
 	 */
 	public String getName(){
		String name =this.name;
		if(this.name.equalsIgnoreCase("Confirmed Alarm")){
			// Resources are fetched on every call; nothing is cached between calls.
			name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.confirmed_alarm);
		}
        if(this.name.equalsIgnoreCase("Technician Tamper Or Reset")){
            name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.technician_tamper_or_reset);
        }
        if(this.name.equalsIgnoreCase("Restore Alarm")){
            name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.restore_alarm);
        }
        if(this.name.equalsIgnoreCase("Trouble")){
            name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.trouble);
        }
        if(this.name.equalsIgnoreCase("Comm Trouble")){
            name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.comm_trouble);
        }
        if(this.name.equalsIgnoreCase("Power On Delay")){
            name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.power_on_delay);
        }
        if(this.name.equalsIgnoreCase("Default Jumper On")){
            name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.default_jumper_On);
        }
        if(this.name.equalsIgnoreCase("Low Battery")){
            name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.low_battery);
        }
        if(this.name.equalsIgnoreCase("AC Trouble")){
            name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.ac_trouble);
        }
        if(this.name.equalsIgnoreCase("Dual Path Fault")){
            name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.dual_path_fault);
        }
        if(this.name.equalsIgnoreCase("Walk Test Mode")){
            name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.walk_test_mode);
        }
        if(this.name.equalsIgnoreCase("Tamper Box")){
            name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.tamper_box);
        }
        if(this.name.equalsIgnoreCase("Tamper Bell")){
            name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.tamper_bell);
        }
        // Whole-string match: Tamper Box and Tamper Bell do not land here, only the bare Tamper
        // label.
        if(this.name.equalsIgnoreCase("Tamper")){
            name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.tamper);
        }
        if(this.name.equalsIgnoreCase("Alarm")){
            name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.alarm);
        }
        if(this.name.equalsIgnoreCase("Open")){
            name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.open);
        }
        if(this.name.equalsIgnoreCase("Lost")){
            name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.lost);
        }
        if(this.name.equalsIgnoreCase("Invalid")){
            name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.invalid);
        }
        if(this.name.equalsIgnoreCase("Jamming")){
            name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.jamming);
        }
        if(this.name.equalsIgnoreCase("Failed To Exit")){
            name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.failed_to_exit);
        }
		// AntiMask has no branch above, so it returns its English label Anti Mask unchanged.
		return name;
 	}
}
