/*
 * One event hub record as stored in MongoDB: an action, who issued it, the target user and device,
 * a status and an odStatus. MSServiceImpl stamps lastUpdatedTime on insert, queries records by
 * action and odStatus, and later sets odStatus to COMPLETED or deletes them.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class EventHub {

	private ObjectId id;
	private String action;
	private String actionBy;
	private String actionStatus;
	private String actionToUserName;
	private String actionToDeviceUUID;
	private String odStatus;
	private long lastUpdatedTime;

	public ObjectId getId() {
		return id;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public void setActionStatus(String actionStatus) {
		this.actionStatus = actionStatus;
	}

	public void setActionToUserName(String actionToUserName) {
		this.actionToUserName = actionToUserName;
	}

	public void setActionToDeviceUUID(String actionToDeviceUUID) {
		this.actionToDeviceUUID = actionToDeviceUUID;
	}

	public void setOdStatus(String odStatus) {
		this.odStatus = odStatus;
	}

	public long getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	public void setLastUpdatedTime(long lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}

	/**
	 * Through toString, these constant names are the exact odStatus strings that get written and
	 * queried.
	 */
	public enum ODSTATUS {
		STARTED, COMPLETED
	}
}
