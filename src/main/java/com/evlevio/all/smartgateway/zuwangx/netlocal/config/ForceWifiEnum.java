package com.evlevio.all.smartgateway.zuwangx.netlocal.config;

public enum ForceWifiEnum {
	/**
	 * Constant names are written to the config file as they stand, so renaming one changes the
	 * stored value.
	 */
	force2_4G,force5G,both,neither
}
