/*
 * Mutable holder for one device's description: mac, model, hardware and software versions, vendor,
 * connection type and a registration timestamp. It has plain getters and setters and a toString
 * that prints every field.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo;

public class DeviceBean {
	private String mac;// 设备mac地址
	private String model;// 设备型号
	private String hdVersion;// 硬件版本
	private String swVersion;// 软件版本
	private String vendor;// 生产厂商
	private String connectType;// 连接类型
	/**
	 * A boxed Long, so it stays null until it is set, unlike a primitive that would read 0.
	 */
	private Long regTime;// 时间戳

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getHdVersion() {
		return hdVersion;
	}

	public void setHdVersion(String hdVersion) {
		this.hdVersion = hdVersion;
	}

	public String getSwVersion() {
		return swVersion;
	}

	public void setSwVersion(String swVersion) {
		this.swVersion = swVersion;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getConnectType() {
		return connectType;
	}

	public void setConnectType(String connectType) {
		this.connectType = connectType;
	}

	public Long getRegTime() {
		return regTime;
	}

	public void setRegTime(Long regTime) {
		this.regTime = regTime;
	}

	@Override
	public String toString() {
		// Fields that are not set print as the text "null".
		return "DeviceBean [mac=" + mac + ", model=" + model + ", hdVersion="
				+ hdVersion + ", swVersion=" + swVersion + ", vendor=" + vendor
				+ ", connectType=" + connectType + ", regTime=" + regTime + "]";
	}

}
