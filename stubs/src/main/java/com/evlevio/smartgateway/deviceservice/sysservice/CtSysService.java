// Stand-in for the gateway platform's system service API: the real platform is not available here.
package com.evlevio.smartgateway.deviceservice.sysservice;

/** The gateway's system information, each answer a JSON string. */
public interface CtSysService {

	/** {"LanIPAddr": the gateway's LAN address} */
	String sysGetIpAddr();

	/** {"Loid": the gateway's LOID} */
	String sysGetLoid();
}
