/*
 * Lists the sources an arm failure can come from; ArmFailReason maps a numeric source id to a
 * constant by ordinal, so declaration order is the id mapping. getName replaces each English label
 * with a localized resource string.
 */
package com.fendavel.irisco.wuws.model;

import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;

public enum ArmFailSource {
	System("System"),//0,
	Partition("Partition"),//1,
	/**
	 * Sensor's label is Zone, so getName resolves it through the zone string, not a sensor one.
	 */
	Sensor("Zone"),//2,
	VoiceModule("Voice Module"),//3,
	CellularOnBus("Cellular On Bus"),//4,
	Siren("Siren"),//5,
	WirelessExpander("Wireless Expander"),//6,
	PowerSupply("Power Supply"),//7,
	Keypad("Keypad"),//8,
	ZoneExpander("Zone Expander"),//9,
	BusZoneExpander("Bus Zone Expander"),//10,
	UtilityOutput("Utility Output"),//11,
	/**
	 * These last three constants take ids 12, 13 and 14 by position even without trailing notes.
	 */
	UOExpandert("UOExpandert"),
	NotReady("Not Ready"),
	ALARM("Alarm");
	private String name;
	private ArmFailSource(String name){
		this.name = name;
	}
	/**
	 * Each of the fifteen labels has a matching branch below, so every constant resolves to a
	 * resource string and the label serves only as the lookup key. Branch order does not matter
	 * because the labels are distinct whole strings.
	 */
	public String getName(){
		String name=this.name;
		if(this.name.equalsIgnoreCase("Not Ready")){
			name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.not_ready);
		}
		if(this.name.equalsIgnoreCase("System")){
			name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.system_wnr);
		}
		if(this.name.equalsIgnoreCase("Partition")){
			name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.partition);
		}
		if(this.name.equalsIgnoreCase("Zone")){
			name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.zone);
		}
		if(this.name.equalsIgnoreCase("Voice Module")){
			name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.voice_module);
		}
		if(this.name.equalsIgnoreCase("Cellular On Bus")){
			name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.cellular_on_bus);
		}
		if(this.name.equalsIgnoreCase("Siren")){
			name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.siren);
		}
		if(this.name.equalsIgnoreCase("Wireless Expander")){
			name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.wireless_expander);
		}
		if(this.name.equalsIgnoreCase("Power Supply")){
			name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.power_supply);
		}
		if(this.name.equalsIgnoreCase("Keypad")){
			name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.keypad);
		}
		if(this.name.equalsIgnoreCase("Zone Expander")){
			name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.zone_expander);
		}
		if(this.name.equalsIgnoreCase("Bus Zone Expander")){
			name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.bus_zone_expander);
		}
		if(this.name.equalsIgnoreCase("Utility Output")){
			name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.utility_output);
		}
		if(this.name.equalsIgnoreCase("UOExpandert")){
			name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.uoexpander);
		}
		// ALARM reuses the same alarm string as ArmFailReasonCode.Alarm.
		if(this.name.equalsIgnoreCase("Alarm")){
			name = RiscoApplication.getCurrentInstance().getResources().getString(R.string.alarm);
		}
		return name;
	}
}
