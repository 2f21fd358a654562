/*
 * Records a registering device in two shared maps keyed by its MAC. Activator.secretKeyMap gets
 * the connection's ipKey, and Activator.deviceMap gets the DeviceBean parsed from the message.
 * Each entry is written only when absent, so a repeat registration keeps the first values.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.server.command;

import com.evlevio.all.smartgateway.zuwangx.Activator;
import com.evlevio.all.smartgateway.zuwangx.LogUtil;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo.CommandBean;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo.DeviceBean;
import com.evlevio.all.smartgateway.zuwangx.util.ParseUtil;

/**
 * 设备注册：首次注册时记录设备mac对应的地址，并将解析出的设备信息放入全局设备表
 */
public class DevRegCommand extends AbstractCommand {

	

	public DevRegCommand(CommandBean bean) {
		super(bean);
	}
	
	@Override
	public CommandBean execute() {
		
		
		/** 将设备管理信息保存 */
		String mac = bean.getMac();
		String ipKey=bean.getIpKey();
		if (Activator.secretKeyMap.get(mac) == null) {
			Activator.secretKeyMap.put(mac, ipKey);
		}
		
		if(Activator.deviceMap.get(mac)==null){

			/**获取设备基本信息*/
			DeviceBean device=ParseUtil.parseToDeviceBean(bean.getJsonObject());
			// When parsing returns null, nothing is stored, so a later registration from the same
			// MAC can still fill the device map.
			if(device!=null){
				Activator.deviceMap.put(mac, device);
				LogUtil.log("put device to map");
			}	
		}
		
		
		return bean;
	}
	
	
	
	public static void main(String[] args) {
		
	}
}
