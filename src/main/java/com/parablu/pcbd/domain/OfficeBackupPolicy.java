/*
 * Named backup policy with a last-modified timestamp and, kept separately for the od side and the
 * mail side, schedules, backup folders and excluded folders, plus mail privacy gateways. Schedules
 * and gateways can only be read here, while the four folder lists also have setters, so a caller
 * can replace the folder lists on a loaded policy.
 */
package com.parablu.pcbd.domain;

import java.util.List;
import org.bson.types.ObjectId;

public class OfficeBackupPolicy {

	private ObjectId id;
	private String policyName;
	private long lastModifiedTimestamp;
	private List<Schedule> odSchedules;
	private List<Schedule> mailSchedules;
	private List<BackupFolders> odBackupFolders;
	private List<ExcludedFolders> odExcludedFolders;
	private List<BackupFolders> mailBackupFolders;
	private List<ExcludedFolders> mailExcludedFolders;
	private List<PrivacyGateway> mailPrivacyGateways;

	public String getPolicyName() {
		return policyName;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public List<Schedule> getOdSchedules() {
		return odSchedules;
	}

	public List<Schedule> getMailSchedules() {
		return mailSchedules;
	}

	public List<BackupFolders> getOdBackupFolders() {
		return odBackupFolders;
	}

	/**
	 * Each folder-list setter stores the given list reference as is, so later changes to that list
	 * show through this policy.
	 */
	public void setOdBackupFolders(List<BackupFolders> odBackupFolders) {
		this.odBackupFolders = odBackupFolders;
	}

	public List<ExcludedFolders> getOdExcludedFolders() {
		return odExcludedFolders;
	}

	public void setOdExcludedFolders(List<ExcludedFolders> odExcludedFolders) {
		this.odExcludedFolders = odExcludedFolders;
	}

	public List<BackupFolders> getMailBackupFolders() {
		return mailBackupFolders;
	}

	public void setMailBackupFolders(List<BackupFolders> mailBackupFolders) {
		this.mailBackupFolders = mailBackupFolders;
	}

	public List<ExcludedFolders> getMailExcludedFolders() {
		return mailExcludedFolders;
	}

	public void setMailExcludedFolders(List<ExcludedFolders> mailExcludedFolders) {
		this.mailExcludedFolders = mailExcludedFolders;
	}

	public List<PrivacyGateway> getMailPrivacyGateways() {
		return mailPrivacyGateways;
	}
}
