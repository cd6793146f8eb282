/*
 * One included folder path. MSServiceImpl matches getFolderPath as a prefix to choose which items
 * are backed up.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class BackupFolders {

	private ObjectId id;
	private String folderPath;

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}
}
