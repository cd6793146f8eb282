/*
 * User record exposing the user name, the assigned policy name, an active flag and the
 * onedriveBkpEnabled and exchangeBkpEnabled flags.
 */
package com.parablu.pcbd.domain;

public class User {

	private String userName;
	private String policyName;
	private boolean active;
	private boolean onedriveBkpEnabled;
	private boolean exchangeBkpEnabled;

	public String getUserName() {
		return userName;
	}

	public String getPolicyName() {
		return policyName;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isOnedriveBkpEnabled() {
		return onedriveBkpEnabled;
	}

	public boolean isExchangeBkpEnabled() {
		return exchangeBkpEnabled;
	}
}
