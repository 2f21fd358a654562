/*
 * Fixed byte values shared across the device protocol: the frame marker and the common key.
 */
package com.evlevio.all.smartgateway.zuwangx.util;

public class Constant {
	/** 消息头标记，后接4字节大端的消息体长度 */
	public static final byte[] MSG_HEAD = { 0x3F, 0x72, 0x1F, (byte) 0xB5 };
	/** 通用密钥（16字节） */
	public static final byte[] KEY = "zuwangx-commonky".getBytes();
}
