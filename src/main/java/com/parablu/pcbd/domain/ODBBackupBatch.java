/*
 * Declares only fields: email id, product, device UUID and a completion flag.
 */
package com.parablu.pcbd.domain;

public class ODBBackupBatch {

	private String emailId;
	private String product;
	private String deviceUUID;
	private boolean completed;
}
