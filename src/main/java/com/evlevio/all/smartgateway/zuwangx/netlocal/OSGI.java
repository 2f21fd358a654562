/*
 * Reads gateway data from platform services registered in the OSGi context held by Activator: the
 * LAN IP and LOID through CtSysService, the Wi-Fi module state through CtLanService. Each service
 * returns a JSON string from which one field is picked. Every method returns null when the context
 * or service reference is missing or any step throws, printing the stack trace in the throwing
 * case.
 */
package com.evlevio.all.smartgateway.zuwangx.netlocal;

import com.evlevio.all.smartgateway.zuwangx.Activator;
import com.evlevio.all.smartgateway.zuwangx.LogUtil;
import com.evlevio.smartgateway.deviceservice.lanservice.CtLanService;
import com.evlevio.smartgateway.deviceservice.sysservice.CtSysService;

import org.json.JSONObject;
import org.osgi.framework.ServiceReference;

public class OSGI {

    /**
     * Looked up once when the class is loaded and shared by getLanIp and getLOID; getLanWifiStatus
     * instead looks up its own reference on each call.
     */
    private static ServiceReference<?> sysRe = Activator.context.getServiceReference(CtSysService.class.getName());

    public static String getLanIp() {
        if (Activator.context != null) {
            LogUtil.log("zuwangtagCtSysService:" + sysRe);
            try {
                if (sysRe == null) {
                    return null;
                }
                CtSysService sysService = (CtSysService) (Activator.context
                        .getService(sysRe));
                String addresses = sysService.sysGetIpAddr();
                LogUtil.log("lanip address::" + addresses);
                JSONObject obj = new JSONObject(addresses);
                // optString gives an empty string, not null, when LanIPAddr is absent.
                String lanIp = obj.optString("LanIPAddr");
                return lanIp;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getLanWifiStatus() {
        if (Activator.context != null) {
            ServiceReference<?> reference = Activator.context
                    .getServiceReference(CtLanService.class.getName());
            try {
                if (reference == null) {
                    // 无CtLanService服务处理
                    return null;
                }
                CtLanService lanService = (CtLanService) (Activator.context
                        .getService(reference));
                String portStatus = lanService.lanGetPortStatus();
                JSONObject obj = new JSONObject(portStatus);
                LogUtil.log("zuwangtagCtLanService:" + portStatus);
                String wifiStatus;
                // A missing or empty WIFIModuleStatus is reported as "OFF"; any other value is
                // passed through unchanged.
                if (!obj.has("WIFIModuleStatus")) {
                    wifiStatus = "OFF";
                } else {
                    wifiStatus = obj.optString("WIFIModuleStatus");
                    if (wifiStatus == null || wifiStatus.length() == 0) {
                        wifiStatus = "OFF";
                    }
                }
                return wifiStatus;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static String getLOID() {
        if (Activator.context != null) {
            try {
                if (sysRe == null) {
                    return null;
                }
                CtSysService sysSe = (CtSysService) Activator.context
                        .getService(sysRe);
                String loid = sysSe.sysGetLoid();
                JSONObject obj = new JSONObject(loid);
                // Null when Loid is absent; a present but empty value comes back as an empty
                // string, which getSsids treats like null.
                if (obj.has("Loid")) {
                    loid = obj.optString("Loid");
                } else {
                    loid = null;
                }
                LogUtil.log("aaaaaaaaaa:::loid::" + loid);
                return loid;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
