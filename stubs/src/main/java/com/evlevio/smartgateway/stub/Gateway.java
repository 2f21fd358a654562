// Stand-in for the gateway platform that loads the bundle: the real platform is not available here.
package com.evlevio.smartgateway.stub;

import com.evlevio.smartgateway.deviceservice.lanservice.CtLanService;
import com.evlevio.smartgateway.deviceservice.sysservice.CtSysService;
import com.evlevio.smartgateway.mangement.AbsSetMsgConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.framework.FrameworkFactory;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * Starts Apache Felix, exports the platform API packages and org.json to bundles, registers
 * CtSysService and CtLanService answering from the settings file, starts the local-service stand-in,
 * installs and starts the bundle jar named on the command line, then hands each standard-input line
 * to the registered AbsSetMsgConfig and prints the reply. End of input stops the framework.
 * <p>
 * Usage: java [-Dgateway.settings=stubs/gateway.properties] -jar gateway-stubs.jar bundle.jar
 */
public class Gateway {
	static final String EXPORTS = "org.json, com.evlevio.smartgateway.mangement,"
			+ " com.evlevio.smartgateway.deviceservice.sysservice,"
			+ " com.evlevio.smartgateway.deviceservice.lanservice";

	/** The local-service stand-in that the last start opened. */
	public static LocalService localService;

	public static Framework start(final File settings, File storage) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, storage.getPath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, EXPORTS);
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		context.registerService(CtSysService.class.getName(), new CtSysService() {
			public String sysGetIpAddr() {
				return answer(settings, "LanIPAddr");
			}

			public String sysGetLoid() {
				return answer(settings, "Loid");
			}
		}, null);
		context.registerService(CtLanService.class.getName(), new CtLanService() {
			public String lanGetPortStatus() {
				return answer(settings, "WIFIModuleStatus");
			}
		}, null);
		localService = new LocalService(settings);
		localService.start();
		return framework;
	}

	/** The settings file as it is now. */
	public static Properties settings(File settings) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(settings);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties;
	}

	/** {name: its value in the settings file} */
	static String answer(File settings, String name) {
		try {
			return new JSONObject().put(name, settings(settings).getProperty(name)).toString();
		} catch (IOException e) {
			return new JSONObject().put("FailReason", e.toString()).toString();
		}
	}

	/** Hands one management message to the registered AbsSetMsgConfig, as the platform does. */
	public static String send(BundleContext context, String msg) {
		ServiceReference<?> reference = context.getServiceReference(AbsSetMsgConfig.class.getName());
		if (reference == null) {
			return "no AbsSetMsgConfig registered";
		}
		return ((AbsSetMsgConfig) context.getService(reference)).SetMsgProcess(msg);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java -jar gateway-stubs.jar <bundle.jar>");
			System.exit(2);
		}
		File settings = new File(System.getProperty("gateway.settings", "stubs/gateway.properties"));
		Framework framework = start(settings, new File("felix-cache"));
		Bundle bundle = framework.getBundleContext().installBundle(new File(args[0]).toURI().toString());
		bundle.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() > 0) {
				System.out.println(send(framework.getBundleContext(), line));
			}
		}
		framework.stop();
		framework.waitForStop(10000);
		localService.stop();
		// Felix's event dispatcher thread may outlive the framework.
		System.exit(0);
	}
}
