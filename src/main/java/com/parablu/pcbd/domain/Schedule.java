/*
 * Read-only schedule data: a name, a time string, a list of day numbers and a backup type, with
 * getters only.
 */
package com.parablu.pcbd.domain;

import java.util.List;

public class Schedule {

	private String scheduleName;
	private String time;
	private List<Integer> dayArray;
	private String backupType;

	public String getScheduleName() {
		return scheduleName;
	}

	public String getTime() {
		return time;
	}

	public List<Integer> getDayArray() {
		return dayArray;
	}

	public String getBackupType() {
		return backupType;
	}
}
