/*
 * Handles a device report by returning the incoming bean unchanged; no state is read or written.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.server.command;

import com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo.CommandBean;

public class DevReportCommand extends AbstractCommand {

	public DevReportCommand(CommandBean bean) {
		super(bean);
	}

	@Override
	public CommandBean execute() {

		return bean;
	}

}
