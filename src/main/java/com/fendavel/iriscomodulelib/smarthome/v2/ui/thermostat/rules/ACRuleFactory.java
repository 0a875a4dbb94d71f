/*
 * Gives out the thermostat rules for a device: every call returns a new ACDefaultRules, whatever
 * the device holds.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.rules;

import androidx.annotation.NonNull;

import com.fendavel.irisco.wuws.RiscoProtoBuffer;

public class ACRuleFactory {

	private ACRuleFactory() {}

	@NonNull
	public static ACAbstractRules getRules(@NonNull RiscoProtoBuffer.Device device) {
		// all devices share the default rules
		return new ACDefaultRules();
	}
}
