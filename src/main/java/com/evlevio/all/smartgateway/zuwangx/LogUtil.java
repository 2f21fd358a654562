/*
 * Writes each log line with a millisecond timestamp to standard output and, once the bundle
 * context exists, to the bundle data file "zuwang". The file is opened lazily on the first log
 * after the context is set, and each line is flushed at once; destroy closes it.
 */
package com.evlevio.all.smartgateway.zuwangx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class LogUtil {
	private static boolean enableLog = true;
	private static OutputStreamWriter out = null;

	public static void log(int s) {
		log(s + "");
	}

	public static void log(boolean s) {
		log(s + "");
	}

	/**
	 * Synchronized so lines from pooled threads don't interleave and the file is opened only once.
	 */
	public synchronized static void log(String s) {
		if (enableLog) {
			System.out.println(System.currentTimeMillis() + "::" + s);
			if (Activator.context != null && out == null) {
				File file = Activator.context.getDataFile("zuwang");
				// An existing file is deleted and created again, so every opening, including one
				// after destroy, starts from an empty log.
				if (file.exists()) {
					file.delete();
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					out = new OutputStreamWriter(new FileOutputStream(file,
							true), "UTF-8");
				} catch (IOException e) {
					e.printStackTrace();
					System.out.println(System.currentTimeMillis() + "::"
							+ Activator.TAG + " create log file fail...");
				}
			}
			if (out != null) {
				try {
					out.write(System.currentTimeMillis() + ":::" + s + "\r\n");
					out.flush();
				} catch (IOException e) {
					e.printStackTrace();
					// A failed write closes the writer; the next log call with a context opens,
					// and so empties, the file again.
					destroy();
				}
			}
		}

	}

	public synchronized static void destroy() {
		if (enableLog) {
			try {
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			out = null;
			System.out.print(System.currentTimeMillis() + "::" + Activator.TAG
					+ " log file destroyed...");
		}
	}

}
