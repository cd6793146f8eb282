/*
 * Declares the operations that backup scheduling code runs against clouds, users, devices, office
 * backup policies, batches, restore events and event hub records. Most of them are keyed by an int
 * cloud id plus a user name, email id or device UUID. Event hub records are identified by
 * ObjectId, so an id from saveEventHubAction can be passed to updateEventHubOdStatus or
 * deleteEventHub.
 */
package com.pg.service;

import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;

import java.util.List;

import org.bson.types.ObjectId;

public interface MSService {

	Cloud getCloud(int cloudId);
	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId);
	public List<User> getAllUsersForOfficeBackupPolicy(int cloudID,String policyName);
	/**
	 * Takes both the new and the old policy together with an isPolicyModified flag, so the caller
	 * must pass the policy that was in force before the change.
	 */
	public void processDeltaChangesForUserDrive(User userElement,Cloud cloud, OfficeBackupPolicy newOfficeBackupPolicy, OfficeBackupPolicy oldOfficeBackupPolicy,boolean isPolicyModified,String eventHubId);
	public List<EventHub> getStartBackupEventHubList(int cloudID);
	public void deleteActionBasedOnBackupBatchStatus(int cloudID, String deviceUUID, String odTraceId);
	public Device getODDeviceForUserName(int cloudID,String userName);
	public List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID);
	public OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName);
	public void updateEventHubOdStatus(int cloudId, ObjectId eventHubId);
	/**
	 * Unlike most methods here, the pause and deferral checks take no cloud id and key only on
	 * user name with a device UUID or product.
	 */
	public boolean isPrevBkpPaused(String userName,String deviceUUID);
	public void updatePauseBkp(String userName,String deviceUUID);
	User getUserInfo(int cloudId, String userName);
	public long getThreadSize(int cloudId, String cloudName);
	void saveOfficeBackupPolicy(int cloudId, OfficeBackupPolicy officeBackupPolicy);
	public OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId, String policyName);
	public List<ODBBackupBatch> getCurrentBatch(String emailId, String product);
	public void processDeltaChangesForUserMail(User user, Cloud cloud, OfficeBackupPolicy newOfficeBackupPolicy,
			OfficeBackupPolicy oldOfficeBackupPolicy, boolean isPolicyModified, boolean isFullBackup,
			String eventHubId);
	
	/**
	 * Returns the ObjectId of the stored record, the same id type taken by updateEventHubOdStatus
	 * and deleteEventHub.
	 */
	public ObjectId saveEventHubAction(int cloudId, EventHub eventHub);
	public void saveStatisticToDatabase(int cloudId, AuditHistory currentAuditHistory);
	public List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId, String deviceUUID, String emailId);
	public List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId, String deviceUUID, String emailId);
	public Device getMailDeviceForUserName(int cloudID,String userName);
	
	public RestoreEvents getRestoreEventsByUUID(int cloudID,String deviceUUID);
	public boolean isPrevBkpDeferred(String userName, String product);
	public void updateDeferredBkp(String userName,String deviceUUID);
	public DeviceBackupOverView getDeviceBackupOverViewForDevice(int cloudId, String deviceUUID);
	/**
	 * DeleteOldEventsJob uses this list as the set of events it checks for age-based deletion.
	 */
	public List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudID);
	void removeOldEventHub(int cloudId);
	/**
	 * DeleteOldEventsJob calls this for each listed event whose last update is more than 60 whole
	 * minutes old.
	 */
	public void deleteEventHub(int cloudId, ObjectId eventHubId);
}
