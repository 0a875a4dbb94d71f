/*
 * Returns the smart home major version, or 1 when the site has no smart home.
 */
package com.fendavel.irisco.utils;

import com.fendavel.iriscomodulelib.module.RGSystem;

public class VersionUtils {

	public static int getSiteVersion(){
		RGSystem rgSystem = RGSystem.getInstance();
		int version = 1;
		if (rgSystem.hasSmartHome()){
			version = rgSystem.getSiteDetails().getSmartHome().getVersionMajor();
		}
		return version;
	}

}
