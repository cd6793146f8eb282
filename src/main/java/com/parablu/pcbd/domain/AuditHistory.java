/*
 * Write-only record of an audit event, holding an action, the object acted on, the object used, a
 * numeric action type and a timestamp, all filled in through setters.
 */
package com.parablu.pcbd.domain;

public class AuditHistory {

	private String action;
	private String actionOnObject;
	private long timestamp;
	private String actionUsingObject;
	private int actionType;

	public void setAction(String action) {
		this.action = action;
	}

	public void setActionOnObject(String actionOnObject) {
		this.actionOnObject = actionOnObject;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setActionUsingObject(String actionUsingObject) {
		this.actionUsingObject = actionUsingObject;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}
}
