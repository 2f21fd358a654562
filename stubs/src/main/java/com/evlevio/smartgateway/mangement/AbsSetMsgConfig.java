// Stand-in for the gateway platform's management API: the real platform is not available here.
package com.evlevio.smartgateway.mangement;

import org.osgi.framework.BundleContext;

/**
 * A bundle's management handler. Constructing one hands it to the platform by registering it as an
 * OSGi service under this class's name; the platform then passes each management message, a JSON
 * string, to SetMsgProcess and takes the JSON string it returns as the reply.
 */
public abstract class AbsSetMsgConfig {

	public AbsSetMsgConfig(BundleContext context) {
		context.registerService(AbsSetMsgConfig.class.getName(), this, null);
	}

	public abstract String SetMsgProcess(String msg);
}
