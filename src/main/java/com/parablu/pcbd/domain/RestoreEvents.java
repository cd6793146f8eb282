/*
 * Restore event for a device, exposing only whether backup is suspended.
 */
package com.parablu.pcbd.domain;

public class RestoreEvents {

	private String deviceUUID;
	private boolean suspendBackup;

	public boolean isSuspendBackup() {
		return suspendBackup;
	}
}
