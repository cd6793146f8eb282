/*
 * Runs as a Quartz job that, when cloud 1 carries the OneDrive backup setting, keeps a set of
 * policy tasks cycling and starts OneDrive backups for a policy's users in the minute before one
 * of that policy's schedules fires. executeInternal seeds the policy pool and starts a Timer that
 * replaces each finished policy task with a new one. Each policy task takes the next policy from
 * the static officeBackupPolicyList, which is refilled from MSService when empty, and passes the
 * policy's OneDrive-enabled users to userPool. Users are then handled in parallel: their folders
 * are merged into the policy, the policy is saved locally when new or changed, and unless a backup
 * is already pending an EventHub record is created and MSService processes the drive's delta
 * changes. A MemoryStore key of "SCH_" plus the policy name is set when a policy's run is claimed
 * and is checked before claiming.
 */
package com.pg.timer;

import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.Schedule;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.graph.helper.ScheduleTO;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.MSService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * DisallowConcurrentExecution keeps Quartz from running two executions of the same job detail at
 * once; executeInternal adds its own check against other running instances that share this
 * trigger.
 */
@DisallowConcurrentExecution
@PersistJobDataAfterExecution
public class MSDownloadJob extends QuartzJobBean implements Job {

	private MSService msService;

	/**
	 * @param msService the msService to set
	 */
	public void setMsService(MSService msService) {
		this.msService = msService;
	}

	/**
	 * Both sets are instance state shared by every policy task of one execution;
	 * policyUnderProcess records policy names taken by getPolicyForProcessing.
	 */
	private Set<String> userUnderProcess = new HashSet<>();
	private Set<String> policyUnderProcess = new HashSet<>();
	IGraphServiceClient graphClient = null;
	private static Logger logger = LoggerFactory.getLogger(MSDownloadJob.class);
	/**
	 * Static, so it is shared by every instance of this job; executeInternal replaces it with an
	 * empty list on each enabled run, and getPolicyForProcessing drains and refills it.
	 */
	private static List<OfficeBackupPolicy> officeBackupPolicyList = null;
	private TimerTask userTimerTask = null;
	private Timer userTimer = null;
	private TimerTask policyTimerTask = null;
	private Timer policyTimer = null;
	/**
	 * Set in executeInternal before any policy task is submitted, because schdeuleUsersForPolicy
	 * submits user batches to this pool rather than to the policy pool.
	 */
	CompletionService<String> userPool = null;

	@Override
	protected void executeInternal(final JobExecutionContext context) throws JobExecutionException {
		try {
			// Another running execution with the same trigger but a different job object makes
			// this run return at once; a SchedulerException only skips this check, and the job
			// then continues.
			List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
			if (jobs != null && !jobs.isEmpty()) {
				for (JobExecutionContext job : jobs) {
					if (job.getTrigger().equals(context.getTrigger()) && !job.getJobInstance().equals(this)) {
						logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
						return;
					}
				}
			}
		} catch (SchedulerException e) {
			logger.debug("" + e);
			logger.error("" + e.getCause());
		}
		logger.debug("....msDownload job started...");

		ExecutorService executor = null;
		try {
			// Only cloud 1 is processed; removeOldEventHub runs before the enabled check, so it
			// happens even when OneDrive backup is off.
			int cloudId = 1;
			Cloud cloud = msService.getCloud(cloudId);
			msService.removeOldEventHub(cloudId);

			boolean isOneDriveForBusinessBackupEnabled = isOneDriveForBusinessBackupEnabled(cloud);

			if (isOneDriveForBusinessBackupEnabled) {

				if (cloud != null)
					logger.debug("......cloud val...." + cloud.getCloudName());
				// A stored thread size of 0 falls back to PCHelperConstant.getThreadLimit(); the
				// result sets how many policy tasks are in flight at once, not the pool size.
				long threadSize = msService.getThreadSize(cloud.getCloudId(), cloud.getCloudName());
				if (threadSize == 0) {
					threadSize = PCHelperConstant.getThreadLimit();
				}

				logger.debug(" threads val........" + threadSize);
				int threadSizeVal = (int) threadSize;

				// Policy tasks run on five threads; if threadSizeVal is larger than five, the
				// extra submissions wait in the executor's queue until a thread frees up.
				executor = Executors.newFixedThreadPool(5);
				CompletionService<String> pool = new ExecutorCompletionService<String>(executor);

				// User batches go to an unbounded cached pool, so each batch submitted by a policy
				// task gets its own thread.
				ExecutorService userExecutor = Executors.newCachedThreadPool();
				userPool = new ExecutorCompletionService<String>(userExecutor);

				// The list starts empty, so the first getPolicyForProcessing call loads every
				// policy from MSService.
				officeBackupPolicyList = new ArrayList<OfficeBackupPolicy>();
				logger.debug("... get officeBackupPolicyList list ... " + officeBackupPolicyList.size());

				// The refill timer is started before the initial tasks are submitted, so its
				// blocking take() is already waiting when the first task completes.
				checkThreadStatusAndStartScheduleForPolicy(cloud, executor, pool);

				// Seeds threadSizeVal policy tasks; after that the timer keeps the number in
				// flight steady by submitting one new task for each one that finishes.
				for (int i = 0; i < threadSizeVal; i++) {
					logger.debug("Creating thread for first time policy >>>>>>>>> i value::" + i);

					initiatePolicySchedules(cloud, executor, pool);
				}

			} else {
				logger.debug("...odb not enabled.... so sleep for 20 mins...");
				// 1200000 ms is 20 minutes; the Quartz thread stays blocked for that time before
				// this execution ends.
				Thread.sleep(1200000);
			}
			logger.debug(" exit upload part.........." + isOneDriveForBusinessBackupEnabled);
		} catch (Exception e) {
			logger.error(" exception in backup upload job......." + e.getMessage());
			logger.trace("exception in backup upload job ......." + e);
		}
		logger.debug("....msDownload job ended...");
	}

	/**
	 * Removes null entries from the list that getCloudCustomisableDetails returns, then reports
	 * true if any entry's name equals "OneDrive Backup Enabled" ignoring case. The entry's value
	 * is never read, so the setting's presence alone enables backup. A null cloud throws here, and
	 * the exception is caught by executeInternal.
	 */
	private boolean isOneDriveForBusinessBackupEnabled(Cloud cloud) {
		boolean isOneDriveForBusinessBackupEnabled = false;
		List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())) {

					if ("OneDrive Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
						isOneDriveForBusinessBackupEnabled = true;
						break;
					}

				}
			}
		}
		return isOneDriveForBusinessBackupEnabled;
	}

	private void initiatePolicySchedules(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
		logger.debug("starting policy schedules ............... :");
		// The task never throws out of schdeuleUsersForPolicy, so its Future always completes
		// normally with the empty string as result; this is what lets the timer's take() see it.
		Runnable schedulePolicyJob = () -> schdeuleUsersForPolicy(cloud, executor, pool);
		pool.submit(schedulePolicyJob, "");
	}

	private void checkThreadStatusAndStartScheduleForPolicy(Cloud cloud, ExecutorService executor,
			CompletionService<String> pool) {
		// Timer and task are created once per job object; later calls with a non-null
		// policyTimerTask do not schedule anything more.
		if (policyTimer == null) {
			policyTimer = new Timer();
		}
		if (policyTimerTask == null) {
			policyTimerTask = new TimerTask() {

				@Override
				public void run() {
					try {
						logger.error("Check the task is completed schedule policy >>>>>>>>");
						// take() blocks the single Timer thread until some policy task finishes.
						// With fixed-delay scheduling, the next run starts 10 seconds after this
						// one returns. As a result each completion leads to exactly one new
						// submission, not one every 10 seconds.
						Future<String> future = pool.take();
						if (future.isDone()) {
							logger.debug(
									"Thread is completed for schedule policy so assign new task with future>>>>>>>>>>>"
											+ future.get());

							initiatePolicySchedules(cloud, executor, pool);
						}
					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartScheduleForPolicy", e);
						logger.trace("" + e);
					}
				}
			};
			logger.debug(".......inside checkThreadStatusAndStartScheduleForPolicy....  ");

			// First run after 1 second, then 10 seconds (1 * 10000 ms) after each run ends.
			policyTimer.schedule(policyTimerTask, 1 * 1000, 1 * 10000);
		}
	}

	/**
	 * @param pool
	 * @param usersList
	 */
	public void checkThreadStatusAndStartUpload(Cloud cloud, CompletionService<String> pool, List<User> usersList) {
		if (userTimer == null) {
			userTimer = new Timer();
		}
		if (userTimerTask == null) {
			userTimerTask = new TimerTask() {

				@Override
				public void run() {
					try {
						logger.error("Check the task is completed>>>>>>>>");
						Future<String> future = pool.take();

						if (future.isDone()) {
							logger.debug("Thread is completed so assign new task>>>>>>>>>>>");

							initiateMSDeltaQueries(cloud, pool, usersList);
						}
					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartUpload", e);
						logger.trace("" + e);
					}
				}
			};

			userTimer.schedule(userTimerTask, 1 * 1000, 1 * 1000);
		}
	}

	private void initiateMSDeltaQueries(Cloud cloud, CompletionService<String> pool, List<User> usersList) {
		logger.debug("Files to backup ............... :");
		// Submits the whole user list as one task; the task ends only after every user in the list
		// has been processed and the 50-second pause in uploadFiles has passed.
		Runnable uploadJob = () -> uploadFiles(cloud, pool, usersList);
		pool.submit(uploadJob, "");
	}

	@SuppressWarnings("deprecation")
	private void schdeuleUsersForPolicy(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {

		List<User> users = new ArrayList<>();

		try {

			// getPolicyForProcessing removes the policy from the shared list, so each policy is
			// looked at by only one task per pass. Once the list is empty it is reloaded, and
			// every policy is checked again on the next pass.
			OfficeBackupPolicy oneDriveBackupPolicy = getPolicyForProcessing(cloud.getCloudId());
			logger.debug("... entering scheduleusersforpolicy... " + oneDriveBackupPolicy);
			if (oneDriveBackupPolicy != null) {
				logger.debug(
						policyUnderProcess.contains(oneDriveBackupPolicy.getPolicyName()) + "... entering scheduleusersforpolicy... "
								+ oneDriveBackupPolicy);

				// A present "SCH_" key means another task has already claimed this policy's coming
				// schedule, so the policy is dropped for this pass.
				if (MemoryStore.get("SCH_" + oneDriveBackupPolicy.getPolicyName()) == null) {

					boolean isBackupAllowed = isBackupAllowed(oneDriveBackupPolicy);
					logger.debug(
							oneDriveBackupPolicy.getPolicyName() + "... is Backup allowed.... " + isBackupAllowed);
					if (isBackupAllowed) {

						logger.debug("....inside schdeuleUsersForPolicy.........." + oneDriveBackupPolicy.getPolicyName());

						try {
							// isBackupAllowed only returns true when the schedule is one minute
							// away, so this minute-long sleep lines the user load up with the
							// scheduled start; an interrupt cuts the wait short and is ignored.
							Thread.sleep(60000);
						} catch (InterruptedException e) {

						}

						List<User> allUsersForOfficeBackupPolicy = msService
								.getAllUsersForOfficeBackupPolicy(cloud.getCloudId(), oneDriveBackupPolicy.getPolicyName());
						// Only users whose OneDrive backup flag is set are queued; an empty result
						// frees the policy name in policyUnderProcess.
						for (User user : allUsersForOfficeBackupPolicy) {
							if (!user.isOnedriveBkpEnabled()) {
								continue;
							}
							users.add(user);
						}

						if (CollectionUtils.isEmpty(users)) {
							logger.debug("... no users available for policy.... " + oneDriveBackupPolicy.getPolicyName());
							policyUnderProcess.remove(oneDriveBackupPolicy.getPolicyName());
						} else {

							logger.debug("... get users list ... " + users.size());

							logger.debug("Creating thread for users for policy name ::" + oneDriveBackupPolicy.getPolicyName());

							// The claim key is removed once the batch is handed over, which is
							// after the scheduled minute has passed because of the sleep above.
							MemoryStore.delete("SCH_" + oneDriveBackupPolicy.getPolicyName());

							initiateMSDeltaQueries(cloud, userPool, users);
						}

						logger.debug("Thread ready for next File11 .... " + officeBackupPolicyList.size());

					}
				}
			} else {
				logger.error(".. no policy for ");

			}

		} catch (Exception e) {
			logger.error("exception inside BackupUploadJob .... " + e.getMessage());
			logger.trace("exception inside BackupUploadJob ...." + e);
		}
		logger.error("completed users for schedule wait for next retry>>>>");
	}

	/**
	 * Synchronized on this job object, so the check-then-add on the "SCH_" key is not interleaved
	 * between policy tasks. It returns true only when getNextScheduledMinute is exactly 1 and no
	 * key exists yet; in that case it stores the key with 90000 before returning. Any other minute
	 * count, including the default 12 for a policy without schedules, gives false.
	 */
	private synchronized boolean isBackupAllowed(OfficeBackupPolicy oneDriveBackupPolicy) {

		boolean isBackupAllowed = false;
		long nextSchedule = getNextScheduledMinute(oneDriveBackupPolicy);

		String policyName = oneDriveBackupPolicy.getPolicyName();

		if (nextSchedule == 1) {

			logger.debug("... wait for backup schedule to start in 1 min for policy ..." + policyName);

			if (MemoryStore.get("SCH_" + policyName) == null) {
				logger.debug("... enable backup for policy ... " + policyName);
				MemoryStore.add("SCH_" + policyName, 90000);
				isBackupAllowed = true;
			} else {
				logger.debug("... already backup enable for policy ... " + policyName);
				isBackupAllowed = false;
			}
		}
		return isBackupAllowed;
	}

	/**
	 * Appends every policy from MSService to the shared static list and returns that same list. It
	 * is only called when the list is empty, so no policy is added twice in a pass.
	 */
	private List<OfficeBackupPolicy> getPolicyListForProcessing(int cloudId) {

		List<OfficeBackupPolicy> policyList = msService.getAllOfficeBackupPolicies(cloudId);
		for (OfficeBackupPolicy policy : policyList) {
			officeBackupPolicyList.add(policy);
		}
		return officeBackupPolicyList;
	}

	private void uploadFiles(Cloud cloud, CompletionService<String> pool, List<User> usersList) {

		// usersList must be non-empty; schdeuleUsersForPolicy only calls this for a non-empty
		// list. The first user's policy name picks which "SCH_" key is deleted at the end.
		User firstUser = usersList.get(0);
		OfficeBackupPolicy firstUserPolicy = msService.getOfficeBackupPolicyForUserName(cloud.getCloudId(), firstUser.getUserName());

		// forEach on a parallel stream returns only after every user has been processed, so the
		// pause and key removal below come after all users are done.
		usersList.parallelStream().forEach(user -> uploadUserFiles(cloud, usersList, user));

		try {
			logger.debug("...wait to start next process... ");
			// The 50-second pause keeps this pool task, and so this batch, running before the key
			// is removed and the method returns; an interrupt ends the pause early.
			Thread.sleep(50000);
		} catch (Exception e) {

		}

		MemoryStore.delete("SCH_" + firstUserPolicy.getPolicyName());

		logger.debug(".... completed usersList....................");

	}

	private void uploadUserFiles(Cloud cloud, List<User> usersList, User user) {

		boolean isPolicyModified = false;
		OfficeBackupPolicy officeBackupPolicy = null;
		logger.debug("....inside for loopss.........." + user.getUserName());

		String userName = user.getUserName();

		// Users with no OneDrive device, or whose device has a restore event with suspendBackup
		// set, are skipped before any policy is loaded or saved.
		Device device = msService.getODDeviceForUserName(cloud.getCloudId(), userName);

		if (device == null) {
			logger.debug("...device does not exist for user ... " + userName);
			return;
		}
		RestoreEvents restoreEvents = msService.getRestoreEventsByUUID(cloud.getCloudId(), device.getDeviceUUID());
		if (restoreEvents != null && restoreEvents.isSuspendBackup()) {
			logger.error(".....restore is running so backup cannot continue...  ");
			return;
		}

		int cloudId = cloud.getCloudId();
		if (officeBackupPolicy == null) {
			// officeBackupPolicy is still null here, so the policy is always fetched freshly for
			// each user.
			officeBackupPolicy = msService.getOfficeBackupPolicyForUserName(cloud.getCloudId(), user.getUserName());
		}

		// The locally saved copy is what the fresh policy is compared against, to tell a new
		// policy from a modified one.
		OfficeBackupPolicy officeBackupPolicyFromLocal = msService.getOfficeBackupPolicyFromLocal(cloud.getCloudId(),
				officeBackupPolicy.getPolicyName());

		logger.debug(userName + "... policy..local.. " + officeBackupPolicyFromLocal);

		if (device != null) {

			// User-defined inclusion and exclusion folders are converted to BackupFolders and
			// ExcludedFolders, keeping their id and path, and then appended to the fetched
			// policy's own folder lists. Empty or null policy lists are replaced with new lists
			// first, so the appends below have a list to add to.
			List<BackupFolders> inclusionbackupFolders = new ArrayList<BackupFolders>();
			List<UserDefinedFolders> userDefinedFoldersList = msService.getAllUserDefinedInclusionFolders(cloudId,
					device.getDeviceUUID(), userName);
			if (!CollectionUtils.isEmpty(userDefinedFoldersList)) {

				for (UserDefinedFolders userDefinedFolders : userDefinedFoldersList) {

					BackupFolders backupFolderElement = new BackupFolders();

					backupFolderElement.setId(userDefinedFolders.getId());
					backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
					inclusionbackupFolders.add(backupFolderElement);
				}

			}

			List<ExcludedFolders> exclusionbackupFolders = new ArrayList<ExcludedFolders>();
			List<UserDefinedFolders> exclusionuserDefinedFoldersList = msService
					.getAllUserDefinedExclusionFolders(cloudId, device.getDeviceUUID(), userName);
			if (!CollectionUtils.isEmpty(exclusionuserDefinedFoldersList)) {

				for (UserDefinedFolders userDefinedFolders : exclusionuserDefinedFoldersList) {

					ExcludedFolders excludedFolderElement = new ExcludedFolders();
					excludedFolderElement.setId(userDefinedFolders.getId());
					excludedFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
					exclusionbackupFolders.add(excludedFolderElement);
				}

			}

			if (CollectionUtils.isEmpty(officeBackupPolicy.getOdBackupFolders()))
				officeBackupPolicy.setOdBackupFolders(new ArrayList<BackupFolders>());

			if (CollectionUtils.isEmpty(officeBackupPolicy.getOdExcludedFolders()))
				officeBackupPolicy.setOdExcludedFolders(new ArrayList<ExcludedFolders>());

			officeBackupPolicy.getOdBackupFolders().addAll(inclusionbackupFolders);
			officeBackupPolicy.getOdExcludedFolders().addAll(exclusionbackupFolders);
		}

		officeBackupPolicy.getOdBackupFolders()
				.forEach(folder -> logger.debug("... onedrive policy folder .... " + folder.getFolderPath()));

		if (officeBackupPolicyFromLocal == null)
			logger.debug("..... policy local .... null..");

		// Three outcomes: no local copy means the fresh policy stands in as the local one; a
		// different lastModifiedTimestamp sets isPolicyModified; either way the fresh policy, now
		// also carrying this user's folders, is saved as the local copy. An equal timestamp leaves
		// both copies as they are.
		if (officeBackupPolicyFromLocal == null
				|| officeBackupPolicy.getLastModifiedTimestamp() != officeBackupPolicyFromLocal.getLastModifiedTimestamp()) {
			if (officeBackupPolicyFromLocal == null)// policy addded
				officeBackupPolicyFromLocal = officeBackupPolicy;
			else// policy modified
				isPolicyModified = true;
			msService.saveOfficeBackupPolicy(cloud.getCloudId(), officeBackupPolicy); // saving the latest to local
		}

		try {

			logger.debug("users list......................................." + usersList.size());

			// Inactive users and users with OneDrive backup off reach this point but are not
			// processed; exceptions from processUser are logged and do not stop the other users in
			// the parallel stream.
			if (user != null && user.isActive() && user.isOnedriveBkpEnabled()) {
				logger.error(user.getUserName() + " %%%%%%% process started for user ...");
				processUser(user, cloud, officeBackupPolicy, officeBackupPolicyFromLocal, isPolicyModified);
				logger.error(user.getUserName() + " %%%%%%% process ended for user ...");
			}

			logger.debug("Thread ready for next user .... " + usersList.size());

		} catch (Exception e1) {

			logger.error("exception inside BackupUploadJob .... " + e1.getMessage());
			logger.trace("exception inside BackupUploadJob ...." + e1);
		}
	}

	public void processUser(User user, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy,
			OfficeBackupPolicy oneDriveBackupPolicyFromLocal, boolean isPolicyModified) {

		try {
			String userName = user.getUserName();

			logger.debug("Processing " + userName);

			// The device is fetched again; blocked or deleted devices are skipped here even though
			// uploadUserFiles already checked that one exists.
			Device device = msService.getODDeviceForUserName(cloud.getCloudId(), userName);

			if (device == null) {
				logger.debug("... no onedrive device for user... " + userName);
				return;
			}

			if (device.isBlocked() || device.isDeleted()) {
				logger.debug("... device blocked for user... " + userName);
				return;
			}


			// The name comes from the local policy copy, which uploadUserFiles has made non-null.
			// If it was null, the fresh policy was used in its place.
			boolean alreadyBkpStarted = isBkpAlreadyStarted(cloud, device, userName, oneDriveBackupPolicyFromLocal.getPolicyName());

			logger.debug(userName + "....ready for backup ..." + alreadyBkpStarted);

			if (!alreadyBkpStarted) {
				// The EventHub record is saved before delta processing, and its id is passed
				// along; updateEventHubOdStatus runs only if processDeltaChangesForUserDrive
				// returns without throwing. If updateEventHub returns null, toString throws and
				// the catch below logs it, so no delta processing runs for that user.
				ObjectId eventHubId = updateEventHub(cloud, device);
				msService.processDeltaChangesForUserDrive(user, cloud, oneDriveBackupPolicy, oneDriveBackupPolicyFromLocal,
						isPolicyModified, eventHubId.toString());
				msService.updateEventHubOdStatus(cloud.getCloudId(), eventHubId);
			} else {
				logger.debug("... backup already forced....");
			}

			logger.debug(" processed user .............. " + userName);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception inside BackupUploadJob Processor PooledConnectionFactory !" + e.getMessage());
		}
	}

	/**
	 * Returns true, meaning skip, on the first of three checks that matches. The first is a device
	 * overview whose last status is "INTERRUPTED" with reason "1996". The second is an EventHub
	 * entry for the device whose action is START_BACKUP or FULL_BACKUP. The third is a non-empty
	 * current ODBBackupBatch list for this policy and user. Only when none of them match does it
	 * return false.
	 */
	private boolean isBkpAlreadyStarted(Cloud cloud, Device device, String userName, String policyName) {
		boolean alreadyBkpStarted = false;

		DeviceBackupOverView deviceBackupOverView = msService.getDeviceBackupOverViewForDevice(cloud.getCloudId(),
				device.getDeviceUUID());

		if (deviceBackupOverView != null && "INTERRUPTED".equals(deviceBackupOverView.getLastBkpStatus())
				&& "1996".equals(deviceBackupOverView.getReason())) {
			logger.error(".....overload limit reached and deferred so wait..");
			return true;
		}

		List<EventHub> list = msService.getEventHubForDeviceUUID(cloud.getCloudId(), device.getDeviceUUID());
		if (!CollectionUtils.isEmpty(list)) {

			for (EventHub eventHub : list) {
				if (eventHub != null && ("START_BACKUP".equalsIgnoreCase(eventHub.getAction())
						|| "FULL_BACKUP".equalsIgnoreCase(eventHub.getAction()))) {
					logger.debug("... already eventhub created for users .... " + userName);

					return true;
				}
			}
		}
		List<ODBBackupBatch> batchlist = msService.getCurrentBatch(policyName, userName);
		if (!CollectionUtils.isEmpty(batchlist)) {
			logger.debug("... already batchlist is not empty  .... " + userName);
			return true;
		}
		return alreadyBkpStarted;

	}

	/**
	 * Synchronized on this job object because every policy task pulls from the shared list. An
	 * empty list is reloaded from MSService; if it is still empty, the call sleeps 10 seconds and
	 * returns null, which paces idle policy tasks. Otherwise the first policy is removed and
	 * returned whether or not its name was already in policyUnderProcess; the set only records the
	 * name.
	 */
	private synchronized OfficeBackupPolicy getPolicyForProcessing(int cloudId) {

		if (CollectionUtils.isEmpty(officeBackupPolicyList)) {
			officeBackupPolicyList = getPolicyListForProcessing(cloudId);

			if (CollectionUtils.isEmpty(officeBackupPolicyList)) {
				try {
					logger.debug("...no policy to process... ");
					Thread.sleep(10000);
				} catch (Exception e) {

				}
				return null;
			}
		}

		logger.debug("....policy list .... " + officeBackupPolicyList.size());

		OfficeBackupPolicy oneDriveBackupPolicy = null;
		if (!CollectionUtils.isEmpty(officeBackupPolicyList)) {
			oneDriveBackupPolicy = officeBackupPolicyList.get(0);
		}

		if (oneDriveBackupPolicy != null) {
			if (policyUnderProcess.contains(oneDriveBackupPolicy.getPolicyName())) {
				officeBackupPolicyList.remove(oneDriveBackupPolicy);
			} else {
				policyUnderProcess.add(oneDriveBackupPolicy.getPolicyName());
				officeBackupPolicyList.remove(oneDriveBackupPolicy);
			}

		}

		if (oneDriveBackupPolicy == null) {
			try {
				logger.debug("... wait for next policy... ");
				Thread.sleep(10000);
			} catch (InterruptedException e) {

			}
		}

		logger.debug("...after list size....." + officeBackupPolicyList.size());

		return oneDriveBackupPolicy;
	}

	/**
	 * Returns minutes from now, with the seconds of now zeroed, to the earliest schedule date
	 * after now. Example: at Tuesday 09:59:20 with a Tuesday 10:00 schedule, the date is today
	 * 10:00:20 and now becomes 09:59:00. The gap of about 80 seconds truncates to 1, so
	 * isBackupAllowed passes during the minute before 10:00. A policy with no schedules returns
	 * 12.
	 */
	@SuppressWarnings("deprecation")
	private static synchronized long getNextScheduledMinute(OfficeBackupPolicy oneDriveBackupPolicy) {
		List<ScheduleTO> list = getSchedulesList(oneDriveBackupPolicy.getOdSchedules());

		if (list != null && !list.isEmpty()) {
			NavigableSet<Date> dates = new TreeSet<Date>();
			// Mode 0 collects, for every schedule day, the next occurrence from today, so dates
			// normally holds only times at or after now.
			getAppropriateDatesForSchedules(list, dates, 0);

			// higher() gives the earliest date strictly after now; when none exists, the earliest
			// collected date is used instead.
			Date highestDateUpUntilNow = dates.higher(Calendar.getInstance().getTime());
			NavigableSet<Date> datesToCheckPreviousSchedule = new TreeSet<Date>();
			getAppropriateDatesForSchedules(list, datesToCheckPreviousSchedule, 1);

			Date currentDate = Calendar.getInstance().getTime();
			currentDate.setSeconds(0);

			Date nextScheduleDate;

			if (highestDateUpUntilNow == null) // no more scheduled dates available for current week
				nextScheduleDate = Collections.min(dates);
			else
				nextScheduleDate = highestDateUpUntilNow;

			logger.debug("Next scheduled Date:" + nextScheduleDate);

			Calendar currentTime = Calendar.getInstance();
			currentTime.set(Calendar.SECOND, 0);

			long timeDiff = nextScheduleDate.getTime() - currentTime.getTime().getTime();

			long nextScheduleMinute;
			// A non-positive gap is mapped into a day as 1440 minus the gap in minutes; a positive
			// gap is truncated to whole minutes.
			if (timeDiff <= 0)
				nextScheduleMinute = 1440 - TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff));
			else
				nextScheduleMinute = TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff));
			// A zero result makes the method call itself again, which repeats the whole date
			// calculation with a fresh current time.
			if (nextScheduleMinute == 0) {
				logger.debug("Next schedule minute is zero");
				nextScheduleMinute = getNextScheduledMinute(oneDriveBackupPolicy);
			}
			logger.debug("NEXT SCHEDULE TIME IN MINUTES:" + nextScheduleMinute);
			return nextScheduleMinute;

		} else {

			logger.debug("Schedule List is null or empty after retry so set default 12 mins");
			return 12;
		}
	}

	public static int[] toIntArray(String input) {
		String beforeSplit = input.replaceAll("\\[|\\]|\\s", "");
		String[] split = beforeSplit.split("\\,");
		int[] result = new int[split.length];
		for (int i = 0; i < split.length; i++)
			result[i] = Integer.parseInt(split[i]);
		return result;
	}

	/**
	 * Copies name, start time, day array and backup type from each Schedule into a ScheduleTO with
	 * an empty container name; a null or empty input gives an empty list.
	 */
	private static List<ScheduleTO> getSchedulesList(List<Schedule> schedulesList) {
		List<ScheduleTO> list = new ArrayList<ScheduleTO>();
		if (!CollectionUtils.isEmpty(schedulesList)) {
			for (Schedule schedule : schedulesList) {
				ScheduleTO scheduleTO = new ScheduleTO();
				scheduleTO.setScheduleName(schedule.getScheduleName());
				scheduleTO.setStartTime(schedule.getTime());
				scheduleTO.setDayArray(schedule.getDayArray());
				scheduleTO.setBackupType(schedule.getBackupType());
				scheduleTO.setContainerName("");
				list.add(scheduleTO);
			}
		}
		return list;

	}

	@SuppressWarnings("deprecation")
	private static void getAppropriateDatesForSchedules(List<ScheduleTO> list, NavigableSet<Date> dates,
			int checkPrevSchedule) {
		// If checkPrevSchedule==1, method is checking if previous schedules are
		// appropriate
		for (ScheduleTO scheduleTO : list) {
			// Start times are parsed as "HH:mm", so only the hour and minute carry over; an
			// unparsable time skips that schedule and is logged.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			// get dates for each schedule
			Date date1;
			try {
				date1 = sdf.parse(scheduleTO.getStartTime());

				Calendar calendar = Calendar.getInstance();
				// Day numbers from dayArray are compared directly with Calendar.DAY_OF_WEEK, which
				// runs from Sunday as 1 to Saturday as 7.
				int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

				if (!CollectionUtils.isEmpty(scheduleTO.getDayArray())) {

					for (Integer i : scheduleTO.getDayArray()) {
						Calendar calendar1 = Calendar.getInstance();
						int currentSeconds = Calendar.getInstance().getTime().getSeconds();
						if (i > dayOfWeek) {

							if (checkPrevSchedule == 0) {
								calendar1.add(Calendar.DAY_OF_MONTH, i - dayOfWeek);
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());

								dates.add(calendar1.getTime());
							} else if (checkPrevSchedule == 1) {
								calendar1.add(Calendar.DAY_OF_MONTH, i - dayOfWeek - 7);
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());

								dates.add(calendar1.getTime());
							}
						} else if (i < dayOfWeek) {
							if (checkPrevSchedule == 0) {
								// add the difference to 7
								calendar1.add(Calendar.DAY_OF_MONTH, 7 - (dayOfWeek - i));
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							} else if (checkPrevSchedule == 1) {
								// subtract actual difference
								calendar1.add(Calendar.DAY_OF_MONTH, i - dayOfWeek);
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							}
						} else if (i == dayOfWeek) {
							// On today's weekday the current seconds are kept rather than the
							// parsed ones. In mode 0, a time already passed is pushed 7 days
							// ahead; in mode 1, a time still ahead is pulled 7 days back.
							calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
							calendar1.set(Calendar.MINUTE, date1.getMinutes());
							calendar1.set(Calendar.SECOND, currentSeconds);

							if (checkPrevSchedule == 0
									&& Calendar.getInstance().getTime().getTime() > calendar1.getTime().getTime())
								calendar1.add(Calendar.DAY_OF_MONTH, 7);
							else if (checkPrevSchedule == 1
									&& Calendar.getInstance().getTime().getTime() < calendar1.getTime().getTime())
								calendar1.add(Calendar.DAY_OF_MONTH, -7);

							dates.add(calendar1.getTime());
						}

					}

				}

			} catch (ParseException e) {
				logger.trace("" + e);
				logger.error("Exception getting schedules " + e.getMessage());
			}

		}
	}

	// Update eventHub
	public ObjectId updateEventHub(Cloud cloud, Device device) {

		// Builds a START_BACKUP EventHub record, with actionBy "Schedule", status CREATED and
		// OneDrive status STARTED, for the device's user and UUID. It returns the id from
		// saveEventHubAction, or null when saving throws. START_BACKUP is one of the two actions
		// isBkpAlreadyStarted looks for.
		logger.debug("calling updateEventHub ....");
		ObjectId eventHubId = null;

		try {

			int cloudId = cloud.getCloudId();
			String deviceUUID = device.getDeviceUUID();
			String userName = device.getUserName();

			String actionByUserName = "Schedule";

			logger.debug("... creating event hub....");
			EventHub eventHub = new EventHub();
			eventHub.setActionBy(actionByUserName);
			eventHub.setActionStatus(PCHelperConstant.EVENTHUB_ACTION_STATUS.CREATED.toString());
			eventHub.setActionToUserName(userName);
			eventHub.setActionToDeviceUUID(deviceUUID);
			eventHub.setOdStatus(EventHub.ODSTATUS.STARTED.toString());

			String action = PCHelperConstant.EVENTHUB_ACTION.START_BACKUP.toString();
			eventHub.setAction(action);

			eventHubId = msService.saveEventHubAction(cloudId, eventHub);
		} catch (Exception e) {
			logger.error("... exception trying to save eventhub ..." + e.getMessage());
		}
		return eventHubId;

	}

	private void addAuditHistory(String cloudName, Cloud cl, String deviceName, String deviceUserName, String actionFormPortal) {
		String actionName = " Started backup of";
		int actionType = 72;
		AuditHistory audit = new AuditHistory();
		audit.setAction(actionName);
		audit.setActionOnObject(deviceUserName);
		audit.setTimestamp(System.currentTimeMillis());
		audit.setActionUsingObject("Schedule");
		audit.setActionType(actionType);
		msService.saveStatisticToDatabase(cl.getCloudId(), audit);
	}

}
