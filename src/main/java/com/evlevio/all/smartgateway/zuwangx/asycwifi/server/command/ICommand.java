/*
 * Command handler contract; each implementation shown here returns the same bean it was built
 * with.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.server.command;

import com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo.CommandBean;

public interface ICommand {

	/**
	 * 执行相应命令
	 * @return  CommandBean
	 */
	public CommandBean execute();
}
