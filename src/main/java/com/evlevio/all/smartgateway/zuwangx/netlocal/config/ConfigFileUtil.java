package com.evlevio.all.smartgateway.zuwangx.netlocal.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.osgi.framework.BundleContext;

/**
 * One setting kept as text in the bundle's data file of the given name.
 */
public class ConfigFileUtil {
	private File file;

	public ConfigFileUtil(BundleContext context, String name) {
		file = context.getDataFile(name);
	}

	public synchronized boolean saveConfig(String value) {
		try {
			// Replaces the whole file, and a failed write is reported only through the false
			// result.
			Files.write(file.toPath(), value.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Null when nothing has been saved. */
	public synchronized String readConfig() throws IOException {
		if (!file.exists()) {
			return null;
		}
		// Trimmed, so surrounding whitespace of a saved value is not read back.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
	}
}
