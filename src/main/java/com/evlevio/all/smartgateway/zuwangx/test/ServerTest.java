package com.evlevio.all.smartgateway.zuwangx.test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ServerTest {

	public static void main(String[] args){
		try {
			
			ServerSocket server=new ServerSocket();
			// 服务器结束之后不用等待time_wait
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(8000));
			System.out.println("server start on 8000");
			while (true) {
				
				Socket client = server.accept();
				// Accepted sockets get a 10 second read timeout; they are not read from, only closed.
				client.setSoTimeout(10000);
				System.out.println("new client:"+client.getPort());
				client.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
