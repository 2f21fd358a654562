/*
 * Answers a keepalive by returning its bean. The two set calls write back the same MAC and
 * sequence, so nothing changes.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.server.command;

import com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo.CommandBean;

public class KeepAliveCommand extends AbstractCommand {

	public KeepAliveCommand(CommandBean bean) {
		super(bean);
	}

	@Override
	public CommandBean execute() {
		bean.setMac(bean.getMac());
		bean.setSequence(bean.getSequence());
		return bean;
	}

}
