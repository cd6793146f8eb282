/*
 * A device record: its UUID, owning user name, product, blocked and deleted flags, and a string
 * map of delta links.
 */
package com.parablu.pcbd.domain;

import java.util.Map;

public class Device {

	private String deviceUUID;
	private String userName;
	private String product;
	private boolean blocked;
	private boolean deleted;
	private Map<String, String> deltaLinks;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public Map<String, String> getDeltaLinks() {
		return deltaLinks;
	}
}
