/*
 * Handles an acknowledgement from a device by waking the thread that waits on the matching
 * MsgLock. The lock is keyed by the connection's ipKey plus the message sequence, and it is
 * removed from Activator's shared lock map, so a repeated acknowledgement finds nothing to wake.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.server.command;

import com.evlevio.all.smartgateway.zuwangx.Activator;
import com.evlevio.all.smartgateway.zuwangx.LogUtil;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.msg.MsgLock;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo.CommandBean;

import org.json.JSONObject;

public class AckCommand extends AbstractCommand{

	public AckCommand(CommandBean bean) {
		super(bean);
	}

	@Override
	public CommandBean execute() {
		JSONObject obj= bean.getJsonObject();
		LogUtil.log("ackCommand get status: "+obj.toString());
		try{
			Long sequence=Long.valueOf(obj.getInt("sequence"));			 
			MsgLock lock = Activator.getLockMap().remove(Activator.lockKey(bean.getIpKey(), sequence));
			LogUtil.log("zuwangtag ackCommand sequence is"+sequence);
			// With no lock under this key nothing is waiting, so the bean is returned as it is.
			if(lock==null){
				LogUtil.log("zuwangtag ackCommand lock is null");
				return bean;
			}else{
				LogUtil.log("zuwangtag ackCommand lock is not null");
			}
			synchronized (lock) {
				JSONObject json = new JSONObject();
				// The waiter always receives Status "0"; none of the device's own payload is
				// passed on.
				json.put("Status", "0");
				lock.setObj(json);
				lock.notify();
				LogUtil.log("ackCommand lock notify "+ obj.toString());
			}//end asyn	
		}catch(Exception e){
			LogUtil.log("zuwangtag ackCommand"+e.getMessage());
		}		
		return bean;
	}

}
