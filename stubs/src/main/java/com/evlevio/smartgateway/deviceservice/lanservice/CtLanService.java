// Stand-in for the gateway platform's LAN service API: the real platform is not available here.
package com.evlevio.smartgateway.deviceservice.lanservice;

/** The gateway's LAN port state, as a JSON string. */
public interface CtLanService {

	/** {"WIFIModuleStatus": "ON" or "OFF", ...} */
	String lanGetPortStatus();
}
