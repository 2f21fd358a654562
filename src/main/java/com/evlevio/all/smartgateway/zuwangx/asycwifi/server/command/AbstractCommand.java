/*
 * Base for command handlers: it holds the parsed CommandBean that a subclass's execute reads and
 * returns, and setBean lets the bean be swapped after construction.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.server.command;

import com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo.CommandBean;

public abstract class AbstractCommand implements ICommand{
	
	protected CommandBean bean;

	public AbstractCommand(CommandBean bean) {
		super();
		this.bean = bean;
	}

	/**
	 * @return the bean
	 */
	public CommandBean getBean() {
		return bean;
	}

	/**
	 * @param bean the bean to set
	 */
	public void setBean(CommandBean bean) {
		this.bean = bean;
	}
	
	

}
