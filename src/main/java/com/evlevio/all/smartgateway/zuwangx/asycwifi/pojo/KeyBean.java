/*
 * Holds the client public key, the server public key and the session key as Base64 text. The
 * ByBytes getters decode the stored string on each call, with no cached copy.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo;

import com.evlevio.all.smartgateway.zuwangx.util.Base64;

public class KeyBean {
	private String clientPublicKey;// 客户端公钥，base64编码
	private String serverPublicKey;// 服务端公钥，base64编码
	private String secretKey;// 会话密钥，base64编码

	public String getClientPublicKey() {
		return clientPublicKey;
	}

	public String getServerPublicKey() {
		return serverPublicKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	/**
	 * Each call decodes again, so a changed setter value shows up at once in the bytes.
	 */
	public byte[] getClientPublicKeyByBytes() {
		return Base64.decode(clientPublicKey);
	}

	public byte[] getServerPublicKeyByBytes() {
		return Base64.decode(serverPublicKey);
	}

	public byte[] getSecretKeyByBytes() {
		return Base64.decode(secretKey);
	}

	public void setClientPublicKey(String clientPublicKey) {
		this.clientPublicKey = clientPublicKey;
	}

	public void setServerPublicKey(String serverPublicKey) {
		this.serverPublicKey = serverPublicKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
	
	

}
