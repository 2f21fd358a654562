/*
 * Returns the incoming bean unchanged. CommandDispatcher has no type that maps to this class.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.server.command;

import com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo.CommandBean;

public class GetStatusCommand extends AbstractCommand {

	public GetStatusCommand(CommandBean bean) {
		super(bean);
	}

	@Override
	public CommandBean execute() {
		
		return bean;
	}

}
