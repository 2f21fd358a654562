package com.evlevio.all.smartgateway.zuwangx.asycwifi.server.task;

import com.evlevio.all.smartgateway.zuwangx.Activator;
import com.evlevio.all.smartgateway.zuwangx.LogUtil;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.server.ServerHandler;

import java.util.Iterator;
import java.util.Set;

/**
 * Every 5 seconds asks each handler in connects to check its own timeout, while the service runs.
 */
public class TimeoutCheckTask implements Runnable {

	public TimeoutCheckTask() {
	}

	@Override
	public void run() {
		LogUtil.log(" check timeout start....");
		while (Activator.canthreadrun) {
			try {
				// A timed wait on this instance; a notify on it would start the check early.
				synchronized (this) {
					this.wait(5000);// 每5秒检查一次
				}// end synchronized
				Set<String> keylist = Activator.connects.keySet();
				Iterator<String> it = keylist.iterator();
				while (it.hasNext()) {
					String name = it.next();
					ServerHandler handler = Activator.connects.get(name);
					// Any exception stops this pass over the remaining handlers; the next pass
					// starts after the next wait.
					handler.checktimeout();
				}
			} catch (Exception e) {
				LogUtil.log("check timeout error:" + e.getMessage());
			}
		}
		// end while
		LogUtil.log(" check timeout end....");
	}
}
