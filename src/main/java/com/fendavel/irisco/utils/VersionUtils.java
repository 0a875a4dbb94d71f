package com.fendavel.irisco.utils;

import com.fendavel.iriscomodulelib.module.RGSystem;

public class VersionUtils {

	public static int getSiteVersion(){
		RGSystem wpp = RGSystem.getInstance();
		// Defaults to 1 when the site has no smart home; otherwise returns the smart home major
		// version.
		int version = 1;
		if (wpp.hasSmartHome()){
			version = wpp.getSiteDetails().getSmartHome().getVersionMajor();
		}
		return version;
	}

}
