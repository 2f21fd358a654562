/*
 * TCP listener on port 32768 for device connections. The constructor starts five ServerHandler
 * workers on Activator.pool and registers them in Activator.connects as "handle-0" to "handle-4".
 * run binds the port and accepts clients while isrun is true. It sets each socket's options, hands
 * it to Activator.addtoqueue, closes it if that returns false, and then calls Activator.startTask.
 * stop clears the flag and closes the listening socket, which makes a blocked accept throw and
 * ends run through its catch.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.server;

import com.evlevio.all.smartgateway.zuwangx.Activator;
import com.evlevio.all.smartgateway.zuwangx.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Server implements Runnable {

	int i = 0;
	ServerSocket server = null;

	public void setI(int i) {
		this.i = i;
	}

	/**
	 * volatile lets the loop in run see a stop call made from another thread.
	 */
	private volatile boolean isrun = true;
	Socket client = null;
	int max_connect = 5;

	public Server() {
		isrun =true;
		for (int i = 0; i < max_connect; i++) {
			ServerHandler handler = new ServerHandler("thread-" + i, i);

			Activator.connects.put("handle-" + i, handler);
			Activator.pool.submit(handler);
		}

	}



	public void run() {

		i = 0;
		LogUtil.log("zuwangtag start Server run ");
		try {
			server = new ServerSocket();
			// Address reuse is set before bind, so a restarted listener can bind the port while
			// old connections linger.
			server.setReuseAddress(true);

			server.bind(new InetSocketAddress(32768));

			LogUtil.log("start Server accepting....");
			while (isrun) {
				LogUtil.log("wait new connect....");
				// While deviceMap holds more than max_connect entries, the loop re-checks without
				// accepting; for example 6 entries pause accepts and 5 allow them.
				if (Activator.deviceMap.size() > max_connect) {
					continue;
				}
				client = server.accept();
			
				String ip = client.getInetAddress().getHostAddress();
				String NO = ip + ":" + client.getPort();

				try {
					// Linger with timeout 0 makes close reset the connection at once; the 10000 ms
					// timeout limits each blocking read on the socket to 10 seconds.
					client.setSoLinger(true, 0);
					client.setReuseAddress(true);
					client.setSoTimeout(10000);
				} catch (IOException e) {
					// A client gone right after accept is closed; the listener goes on.
					LogUtil.log(" server set client option error:" +NO+ "  msg:"+e.getMessage());
					client.close();
					continue;
				}

				// The log line and startTask below run even when the socket was refused and
				// closed.
				if(!Activator.addtoqueue(client)){
					try {
						client.close();
					} catch (IOException e) {
						LogUtil.log(" server close client error:" +NO+ "  msg:"+e.getMessage());
					}
				}

				LogUtil.log("add socket to linked queue:" + NO
						+ ",socketqueue size:" + Activator.sockets.size());

				Activator.startTask();
			}
		} catch (Exception e) {
			LogUtil.log("zuwangtag start Server error:"
					+ e.getClass().getName());
			try {
				server.close();
			} catch (IOException e1) {
				
			}
		}
		LogUtil.log("zuwangtag start Server run end");

	}



	/**
	 * stop can run before run has created the socket; the null-pointer case is caught.
	 */
	public void stop() {

		try {
		  isrun = false;
			server.close();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e1) {
			e1.printStackTrace();
		}
	}

}
