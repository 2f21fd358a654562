package com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo;

import org.json.JSONObject;

/**
 * One message from a device: its type, mac and sequence, the data part ("dh" or a JSON object),
 * the whole message, and the keys the commands work out for the connection.
 */
public class CommandBean {
	private String type;
	private String mac;
	/**
	 * parseToCommand always fills this, and a missing or non-numeric sequence arrives as 0, not
	 * null.
	 */
	private Long sequence;
	/**
	 * The raw opt("data") value: a JSONObject, a string or other JSON value, or null when absent.
	 */
	private Object data;
	private JSONObject jsonObject;// 整条消息
	/**
	 * Shared by reference: the getter hands out the same array, so changing it changes the
	 * connection's key.
	 */
	private byte[] secretKey;// 会话密钥
	private byte[] serverKey;// 服务端公钥
	private String ipKey;// 连接地址 ip:port

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public Long getSequence() {
		return sequence;
	}

	public void setSequence(Long sequence) {
		this.sequence = sequence;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public byte[] getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(byte[] secretKey) {
		this.secretKey = secretKey;
	}

	public byte[] getServerKey() {
		return serverKey;
	}

	public void setServerKey(byte[] serverKey) {
		this.serverKey = serverKey;
	}

	public String getIpKey() {
		return ipKey;
	}

	public void setIpKey(String ipKey) {
		this.ipKey = ipKey;
	}
}
