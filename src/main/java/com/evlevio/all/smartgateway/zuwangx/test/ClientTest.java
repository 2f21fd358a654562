/*
 * Opens one TCP connection to the gateway, sends a single JSON request through SocketUtil.send,
 * and keeps the socket open for 20 seconds before closing it. It is a Runnable so that many
 * instances can be started as concurrent clients.
 */
package com.evlevio.all.smartgateway.zuwangx.test;

import com.evlevio.all.smartgateway.zuwangx.util.SocketUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class ClientTest implements Runnable {

	/**
	 * Sends one framed request, then holds the connection open for 20 seconds and closes it.
	 */
	public void send(){
		String msg = "{\"type\":\"keyngreq\",\"sequence\":1,\"mac\":\"A4560292796C\",\"keymodelist\":[{\"keymode\":\"dh\"}]}";
		// Prints the payload size in default-charset bytes, the same bytes handed to
		// SocketUtil.send.
		System.err.println(msg.getBytes().length);
		Socket socket=new Socket();
		try {
			// The host comes from the gateway.ip system property, with a default. The port is
			// fixed at 32768.
			SocketAddress socketAddress=new InetSocketAddress(System.getProperty("gateway.ip", "192.168.1.1"), 32768);
			socket.connect(socketAddress);
			socket.setKeepAlive(true);
			System.out.println("aaa:"+System.currentTimeMillis());

			DataOutputStream os = new DataOutputStream(socket.getOutputStream());
			SocketUtil.send(os, msg.getBytes());
			System.out.println("ccc:"+System.currentTimeMillis());
			try {
				// If interrupted, it prints "bbb" with a timestamp and goes straight on to close
				// the socket.
				Thread.sleep(20000);
			} catch (InterruptedException e) {
				System.out.println("bbb:"+System.currentTimeMillis());
				e.printStackTrace();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The socket is closed even when connect or send throws.
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void run() {
		send();
		
	}
	
}
