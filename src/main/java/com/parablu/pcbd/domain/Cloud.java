/*
 * Read-only view of a cloud record: its id, name, a thread size and a list of customisable detail
 * entries, exposed only through getters.
 */
package com.parablu.pcbd.domain;

import java.util.List;

public class Cloud {

	private int cloudId;
	private String cloudName;
	private long threadSize;
	private List<CloudCustomisableDetails> cloudCustomisableDetails;

	public int getCloudId() {
		return cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public long getThreadSize() {
		return threadSize;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}
}
