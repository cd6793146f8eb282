/*
 * Backup summary for one device, exposing only the last backup status and its reason.
 */
package com.parablu.pcbd.domain;

public class DeviceBackupOverView {

	private String deviceUUID;
	private String lastBkpStatus;
	private String reason;
	private boolean backupPaused;

	public String getLastBkpStatus() {
		return lastBkpStatus;
	}

	public String getReason() {
		return reason;
	}
}
