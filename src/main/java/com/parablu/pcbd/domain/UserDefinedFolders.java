/*
 * A folder path tied to a device, with its ObjectId and an excluded flag that has no getter.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class UserDefinedFolders {

	private ObjectId id;
	private String deviceUUID;
	private boolean excluded;
	private String folderPath;

	public ObjectId getId() {
		return id;
	}

	public String getFolderPath() {
		return folderPath;
	}
}
