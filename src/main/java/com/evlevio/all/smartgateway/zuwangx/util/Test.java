/*
 * Holds a main that only builds an array of ten ones and then returns.
 */
package com.evlevio.all.smartgateway.zuwangx.util;

public class Test {

	public static void main(String[] args) {
		int[] array = {1,1,1,1,1,1,1,1,1,1};
	}

}
