/*
 * Starts 200 threads, each running one ClientTest connection, to load the gateway concurrently.
 */
package com.evlevio.all.smartgateway.zuwangx.test;

public class CopyOfClientTest {

	public static void main(String[] args) {
		System.out.println("start:"+System.currentTimeMillis());
		for (int i = 0; i < 200; i++) {
			ClientTest ct=new ClientTest();
			Thread t=new Thread(ct);
			t.start();
		}
		// Printed once all threads have been started, not after they finish, since none are
		// joined.
		System.out.println("end:"+System.currentTimeMillis());

	}

}
