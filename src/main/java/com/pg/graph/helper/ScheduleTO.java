/*
 * Transfer object for one backup schedule: name, start time, a list of day numbers, backup type
 * and container name. Only the start time and the day list can be read back; the other fields are
 * set-only.
 */
package com.pg.graph.helper;

import java.util.List;

public class ScheduleTO {

	private String scheduleName;
	private String startTime;
	private List<Integer> dayArray;
	private String backupType;
	private String containerName;

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public List<Integer> getDayArray() {
		return dayArray;
	}

	/**
	 * Stores the list reference itself, not a copy.
	 */
	public void setDayArray(List<Integer> dayArray) {
		this.dayArray = dayArray;
	}

	public void setBackupType(String backupType) {
		this.backupType = backupType;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}
}
