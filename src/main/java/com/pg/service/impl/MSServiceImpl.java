/*
 * Backs up a user's drive files and mail messages from Microsoft Graph into folders under the
 * configured mount point, and reads and writes the backup bookkeeping in MongoDB through
 * MongoTemplate. Both delta methods take a delta link saved on the user's Device document (key
 * "root" for the drive, the folder name for each mail folder). They page through Graph delta
 * results, write each kept item to disk, and save the last page's delta link so the next run sees
 * only later changes. A modified policy, or a full mail backup, ignores the saved link and
 * enumerates from scratch. The remaining methods are single queries or updates over event hubs,
 * batches, backup overviews, users and policies.
 */
package com.pg.service.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.microsoft.graph.models.extensions.DriveItem;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.Message;
import com.microsoft.graph.requests.extensions.DriveItemDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.DriveItemDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IDriveItemDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IMessageDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.MessageDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.MessageDeltaCollectionRequestBuilder;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.graph.helper.Graph;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.OneDriveTokenUtil;
import com.pg.service.MSService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Update;

public class MSServiceImpl implements MSService {

	private static Logger logger = LoggerFactory.getLogger(MSServiceImpl.class);

	/**
	 * Product values stored on Device documents; getDevice matches them exactly, so these strings
	 * tell the drive device from the mail device.
	 */
	private static final String ONEDRIVE = "OneDrive";
	private static final String EXCHANGE = "Exchange";
	/**
	 * Delta-link key for the whole drive; mail folders use their own names as keys in the same
	 * map.
	 */
	private static final String DRIVE_ROOT = "root";
	/**
	 * Separate collection for locally saved policy copies, kept apart from the policies that are
	 * read by class alone.
	 */
	private static final String LOCAL_POLICY_COLLECTION = "officeBackupPolicyLocal";

	/**
	 * Both are injected through the setters below; no query works until setMongoTemplate has run,
	 * and getGraphClient needs graphServiceRoot.
	 */
	private MongoTemplate mongoTemplate;
	private String graphServiceRoot;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void setGraphServiceRoot(String graphServiceRoot) {
		this.graphServiceRoot = graphServiceRoot;
	}

	/**
	 * findOne returns the first Cloud with this cloudId, or null when none matches.
	 */
	@Override
	public Cloud getCloud(int cloudId) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId)), Cloud.class);
	}

	@Override
	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId) {
		return mongoTemplate.findAll(OfficeBackupPolicy.class);
	}

	/**
	 * Returns every User whose policyName equals the given name, or an empty list when none does.
	 */
	@Override
	public List<User> getAllUsersForOfficeBackupPolicy(int cloudID, String policyName) {
		return mongoTemplate.find(query(where("policyName").is(policyName)), User.class);
	}

	/**
	 * The policy's drive backup folders limit what is written, and an empty or null list means the
	 * whole drive. isPolicyModified discards the saved delta link, because a resumed delta reports
	 * only items changed after the link was issued; files newly brought into scope would otherwise
	 * never be fetched.
	 */
	@Override
	public void processDeltaChangesForUserDrive(User userElement, Cloud cloud, OfficeBackupPolicy newOfficeBackupPolicy,
			OfficeBackupPolicy oldOfficeBackupPolicy, boolean isPolicyModified, String eventHubId) {
		String userName = userElement.getUserName();
		Device device = getODDeviceForUserName(cloud.getCloudId(), userName);
		String deltaLink = isPolicyModified ? null : getDeltaLink(device, DRIVE_ROOT);
		IGraphServiceClient graphClient = getGraphClient(cloud.getCloudId());
		// With no link, a fresh delta starts from the drive root; otherwise the saved URL is
		// wrapped in a request builder, so Graph resumes from that point.
		IDriveItemDeltaCollectionRequestBuilder request = deltaLink == null
				? graphClient.users(userName).drive().root().delta()
				: new DriveItemDeltaCollectionRequestBuilder(deltaLink, graphClient, null);
		File driveFolder = getBackupFolder(cloud, userName, ONEDRIVE);
		List<BackupFolders> backupFolders = newOfficeBackupPolicy.getOdBackupFolders();
		logger.debug(userName + "... drive delta from ..." + deltaLink + "... event hub ..." + eventHubId);
		while (true) {
			// Each page is fetched synchronously. A Graph error propagates out and leaves the
			// saved delta link unchanged, so the same changes are offered again on the next run.
			DriveItemDeltaCollectionPage page = (DriveItemDeltaCollectionPage) request.buildRequest().get();
			for (DriveItem item : page.getCurrentPage()) {
				// Only live files are written; folders (file == null) and deletion entries are
				// skipped.
				if (item.file == null || item.deleted != null) {
					continue;
				}
				// delta leaves out the parent path; the item fetched by its id carries it
				DriveItem located = item.parentReference.path == null
						? graphClient.users(userName).drive().items(item.id).buildRequest().get() : item;
				// Example: parent path "/drive/root:/Documents" and name "a.txt" give
				// "/Documents/a.txt"; an item at the top of the drive, with parent "/drive/root:",
				// gives "/a.txt". The name comes from the delta item, because only the parent path
				// may be missing there.
				String path = StringUtils.substringAfter(located.parentReference.path, ":") + "/" + item.name;
				// An item is kept when no backup folders are set or its path is under one, and
				// never when it is under an excluded folder. With backup "/Documents" and
				// exclusion "/Documents/Tmp", "/Documents/Tmp/x" is skipped while "/Documents/y"
				// is written.
				if ((backupFolders == null || backupFolders.isEmpty()
						|| isUnder(path, backupFolders, BackupFolders::getFolderPath))
						&& !isUnder(path, newOfficeBackupPolicy.getOdExcludedFolders(), ExcludedFolders::getFolderPath)) {
					logger.debug(userName + "... downloading ..." + path);
					// The path begins with a slash, yet new File(parent, child) resolves it inside
					// driveFolder, so "/Documents/a.txt" lands at driveFolder/Documents/a.txt.
					write(graphClient.users(userName).drive().items(item.id).content().buildRequest().get(),
							new File(driveFolder, path));
				}
			}
			// The delta link arrives only on the last page, so it is saved here and nowhere else;
			// any other way out of the loop is an exception.
			if (page.getNextPage() == null) {
				saveDeltaLink(device, DRIVE_ROOT, page.deltaLink());
				return;
			}
			// Otherwise the loop continues with the builder for the next page.
			request = page.getNextPage();
		}
	}

	/**
	 * Returns only START_BACKUP hubs whose odStatus is still STARTED, that is, those not yet
	 * marked COMPLETED by updateEventHubOdStatus.
	 */
	@Override
	public List<EventHub> getStartBackupEventHubList(int cloudID) {
		return mongoTemplate.find(query(where("action").is(PCHelperConstant.EVENTHUB_ACTION.START_BACKUP.toString())
				.and("odStatus").is(EventHub.ODSTATUS.STARTED.toString())), EventHub.class);
	}

	/**
	 * Removes the event hub only once the device has no ODBBackupBatch with completed false; while
	 * any batch is open, the hub stays.
	 */
	@Override
	public void deleteActionBasedOnBackupBatchStatus(int cloudID, String deviceUUID, String odTraceId) {
		if (!mongoTemplate.exists(query(where("deviceUUID").is(deviceUUID).and("completed").is(false)),
				ODBBackupBatch.class)) {
			// odTraceId must be a valid ObjectId hex string; otherwise new ObjectId throws
			// IllegalArgumentException before anything is deleted.
			deleteEventHub(cloudID, new ObjectId(odTraceId));
		}
	}

	/**
	 * Finds the Device with product "OneDrive" for this user, or null when there is none.
	 */
	@Override
	public Device getODDeviceForUserName(int cloudID, String userName) {
		return getDevice(userName, ONEDRIVE);
	}

	@Override
	public List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.find(query(where("actionToDeviceUUID").is(deviceUUID)), EventHub.class);
	}

	/**
	 * Two lookups: the user first, then the policy named on that user. Returns null when the user
	 * is missing or no policy has that name.
	 */
	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName) {
		User user = getUserInfo(cloudId, userName);
		return user == null ? null
				: mongoTemplate.findOne(query(where("policyName").is(user.getPolicyName())), OfficeBackupPolicy.class);
	}

	/**
	 * Marks the hub COMPLETED and stamps lastUpdatedTime with the current time; removeOldEventHub
	 * later deletes every COMPLETED hub. updateFirst changes at most one document and does nothing
	 * when no id matches.
	 */
	@Override
	public void updateEventHubOdStatus(int cloudId, ObjectId eventHubId) {
		mongoTemplate.updateFirst(query(where("id").is(eventHubId)),
				new Update().set("odStatus", EventHub.ODSTATUS.COMPLETED.toString()).set("lastUpdatedTime",
						System.currentTimeMillis()),
				EventHub.class);
		logger.debug("... event hub " + eventHubId + " odStatus COMPLETED");
	}

	/**
	 * True when the device's DeviceBackupOverView has backupPaused set to true.
	 */
	@Override
	public boolean isPrevBkpPaused(String userName, String deviceUUID) {
		return mongoTemplate.exists(query(where("deviceUUID").is(deviceUUID).and("backupPaused").is(true)),
				DeviceBackupOverView.class);
	}

	/**
	 * Upsert: sets backupPaused on the device's overview and creates the overview document when
	 * none exists, so isPrevBkpPaused then returns true.
	 */
	@Override
	public void updatePauseBkp(String userName, String deviceUUID) {
		mongoTemplate.upsert(query(where("deviceUUID").is(deviceUUID)), new Update().set("backupPaused", true),
				DeviceBackupOverView.class);
	}

	@Override
	public User getUserInfo(int cloudId, String userName) {
		return mongoTemplate.findOne(query(where("userName").is(userName)), User.class);
	}

	/**
	 * Looks the cloud up by name and returns its thread size, or 0 when no cloud has that name.
	 */
	@Override
	public long getThreadSize(int cloudId, String cloudName) {
		Cloud cloud = mongoTemplate.findOne(query(where("cloudName").is(cloudName)), Cloud.class);
		return cloud == null ? 0 : cloud.getThreadSize();
	}

	/**
	 * save inserts the policy into the local collection, or replaces the document with the same id
	 * there; getOfficeBackupPolicyFromLocal reads it back by policyName.
	 */
	@Override
	public void saveOfficeBackupPolicy(int cloudId, OfficeBackupPolicy officeBackupPolicy) {
		mongoTemplate.save(officeBackupPolicy, LOCAL_POLICY_COLLECTION);
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId, String policyName) {
		return mongoTemplate.findOne(query(where("policyName").is(policyName)), OfficeBackupPolicy.class,
				LOCAL_POLICY_COLLECTION);
	}

	/**
	 * Returns open batches only: completed is false, matched on email and product.
	 */
	@Override
	public List<ODBBackupBatch> getCurrentBatch(String emailId, String product) {
		return mongoTemplate.find(
				query(where("emailId").is(emailId).and("product").is(product).and("completed").is(false)),
				ODBBackupBatch.class);
	}

	/**
	 * Processes each mail backup folder in turn, each with its own delta link keyed by the folder
	 * name. isPolicyModified or isFullBackup discards the saved links and re-reads every message
	 * in each folder.
	 */
	@Override
	public void processDeltaChangesForUserMail(User user, Cloud cloud, OfficeBackupPolicy newOfficeBackupPolicy,
			OfficeBackupPolicy oldOfficeBackupPolicy, boolean isPolicyModified, boolean isFullBackup,
			String eventHubId) {
		String userName = user.getUserName();
		Device device = getMailDeviceForUserName(cloud.getCloudId(), userName);
		IGraphServiceClient graphClient = getGraphClient(cloud.getCloudId());
		File mailFolder = getBackupFolder(cloud, userName, "Mail");
		for (BackupFolders folder : newOfficeBackupPolicy.getMailBackupFolders()) {
			String folderName = folder.getFolderPath();
			// A slash is appended so that a folder equal to an excluded one also matches ("Inbox/"
			// starts with "Inbox/"). The same slash keeps "Inbox2" from matching an exclusion of
			// "Inbox".
			if (isUnder(folderName + "/", newOfficeBackupPolicy.getMailExcludedFolders(),
					ExcludedFolders::getFolderPath)) {
				continue;
			}
			String deltaLink = isPolicyModified || isFullBackup ? null : getDeltaLink(device, folderName);
			IMessageDeltaCollectionRequestBuilder request = deltaLink == null
					? graphClient.users(userName).mailFolders(folderName).messages().delta()
					: new MessageDeltaCollectionRequestBuilder(deltaLink, graphClient, null);
			logger.debug(userName + "... mail delta of " + folderName + " from ..." + deltaLink + "... event hub ..."
					+ eventHubId);
			while (true) {
				MessageDeltaCollectionPage page = (MessageDeltaCollectionPage) request.buildRequest().get();
				for (Message message : page.getCurrentPage()) {
					// Delta marks deleted messages with an @removed annotation in the raw JSON;
					// those have no content to fetch, so they are skipped.
					if (message.getRawObject().has("@removed")) {
						continue;
					}
					logger.debug(userName + "... downloading message ..." + folderName + "/" + message.id);
					// Each message is fetched as its MIME content and stored as
					// folder/messageId.eml, so a changed message overwrites its earlier copy.
					write(graphClient.users(userName).messages(message.id).content().buildRequest().get(),
							new File(mailFolder, folderName + "/" + message.id + ".eml"));
				}
				if (page.getNextPage() == null) {
					saveDeltaLink(device, folderName, page.deltaLink());
					// Uses break rather than return, so the outer loop goes on to the next folder.
					break;
				}
				request = page.getNextPage();
			}
		}
	}

	/**
	 * Stamps lastUpdatedTime before the insert. insert returns the same object with its generated
	 * id filled in, and that id is returned.
	 */
	@Override
	public ObjectId saveEventHubAction(int cloudId, EventHub eventHub) {
		eventHub.setLastUpdatedTime(System.currentTimeMillis());
		return mongoTemplate.insert(eventHub).getId();
	}

	@Override
	public void saveStatisticToDatabase(int cloudId, AuditHistory currentAuditHistory) {
		mongoTemplate.insert(currentAuditHistory);
	}

	/**
	 * Inclusion and exclusion folders share one query and differ only in the excluded flag: false
	 * here, true below.
	 */
	@Override
	public List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId, String deviceUUID, String emailId) {
		return getUserDefinedFolders(deviceUUID, false);
	}

	@Override
	public List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId, String deviceUUID, String emailId) {
		return getUserDefinedFolders(deviceUUID, true);
	}

	@Override
	public Device getMailDeviceForUserName(int cloudID, String userName) {
		return getDevice(userName, EXCHANGE);
	}

	@Override
	public RestoreEvents getRestoreEventsByUUID(int cloudID, String deviceUUID) {
		return mongoTemplate.findOne(query(where("deviceUUID").is(deviceUUID)), RestoreEvents.class);
	}

	/**
	 * False when the user has no device for that product. Otherwise true when the device's
	 * overview holds lastBkpStatus "INTERRUPTED" together with reason "1996", the exact pair that
	 * updateDeferredBkp writes; changing either value in only one of the two methods breaks the
	 * match.
	 */
	@Override
	public boolean isPrevBkpDeferred(String userName, String product) {
		Device device = getDevice(userName, product);
		return device != null && mongoTemplate.exists(query(where("deviceUUID").is(device.getDeviceUUID())
				.and("lastBkpStatus").is("INTERRUPTED").and("reason").is("1996")), DeviceBackupOverView.class);
	}

	/**
	 * The upsert writes both fields and creates the overview when it is missing, so
	 * isPrevBkpDeferred sees it on the next check.
	 */
	@Override
	public void updateDeferredBkp(String userName, String deviceUUID) {
		mongoTemplate.upsert(query(where("deviceUUID").is(deviceUUID)),
				new Update().set("lastBkpStatus", "INTERRUPTED").set("reason", "1996"), DeviceBackupOverView.class);
	}

	@Override
	public DeviceBackupOverView getDeviceBackupOverViewForDevice(int cloudId, String deviceUUID) {
		return mongoTemplate.findOne(query(where("deviceUUID").is(deviceUUID)), DeviceBackupOverView.class);
	}

	/**
	 * Returns every START_BACKUP hub whatever its odStatus, unlike getStartBackupEventHubList.
	 */
	@Override
	public List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudID) {
		return mongoTemplate.find(query(where("action").is(PCHelperConstant.EVENTHUB_ACTION.START_BACKUP.toString())),
				EventHub.class);
	}

	/**
	 * Deletes every COMPLETED hub at once, across all devices.
	 */
	@Override
	public void removeOldEventHub(int cloudId) {
		mongoTemplate.remove(query(where("odStatus").is(EventHub.ODSTATUS.COMPLETED.toString())), EventHub.class);
	}

	@Override
	public void deleteEventHub(int cloudId, ObjectId eventHubId) {
		mongoTemplate.remove(query(where("id").is(eventHubId)), EventHub.class);
	}

	/**
	 * Returns the first Device matching both user name and product, or null.
	 */
	private Device getDevice(String userName, String product) {
		return mongoTemplate.findOne(query(where("userName").is(userName).and("product").is(product)), Device.class);
	}

	private List<UserDefinedFolders> getUserDefinedFolders(String deviceUUID, boolean excluded) {
		return mongoTemplate.find(query(where("deviceUUID").is(deviceUUID).and("excluded").is(excluded)),
				UserDefinedFolders.class);
	}

	/**
	 * Builds a new client on every call, authenticated with the current access token for the
	 * cloud, then points it at graphServiceRoot so all of its requests go to that root.
	 */
	private IGraphServiceClient getGraphClient(int cloudId) {
		IGraphServiceClient graphClient = GraphServiceClient.builder()
				.authenticationProvider(
						Graph.getInstance(OneDriveTokenUtil.getInstance().getAccessTokenForODBBackup(cloudId)))
				.buildClient();
		graphClient.setServiceRoot(graphServiceRoot);
		return graphClient;
	}

	/**
	 * Example: mount point "/mnt/", cloud "c1", user "u" and product "Mail" give /mnt/c1/u/Mail.
	 */
	private static File getBackupFolder(Cloud cloud, String userName, String product) {
		return new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint(),
				cloud.getCloudName() + "/" + userName + "/" + product);
	}

	/**
	 * Null when the device has no deltaLinks map or no entry for the key; callers then start a
	 * fresh delta.
	 */
	private static String getDeltaLink(Device device, String key) {
		return device.getDeltaLinks() == null ? null : device.getDeltaLinks().get(key);
	}

	/**
	 * The dotted field "deltaLinks.key" sets one entry of the map and leaves the links stored
	 * under other keys untouched.
	 */
	private void saveDeltaLink(Device device, String key, String deltaLink) {
		mongoTemplate.updateFirst(query(where("deviceUUID").is(device.getDeviceUUID())),
				new Update().set("deltaLinks." + key, deltaLink), Device.class);
		logger.debug(device.getDeviceUUID() + "... saved delta link of " + key + " ..." + deltaLink);
	}

	// true when the path lies in one of the folders (folder paths like "/Documents")
	private static <T> boolean isUnder(String path, List<T> folders, Function<T, String> folderPath) {
		// A null list matches nothing.
		if (folders != null) {
			for (T folder : folders) {
				// Any trailing slash is removed and one added back, so "/Docs" and "/Docs/" both
				// match "/Docs/a" but not "/DocsOld/a". A path equal to the folder itself, with no
				// slash after it, does not match.
				if (path.startsWith(StringUtils.removeEnd(folderPath.apply(folder), "/") + "/")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Writes the whole stream to the file, creating missing parent folders and overwriting an
	 * earlier copy; try-with-resources closes the stream whether or not the copy succeeds.
	 */
	private static void write(InputStream content, File file) {
		try (InputStream in = content) {
			file.getParentFile().mkdirs();
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// the delta link is then left as it was, so the next run fetches the file again
			throw new UncheckedIOException("... unable to write ..." + file, e);
		}
	}
}
