/*
 * Runs as a Quartz job that, when the cloud with id 1 has the mail backup detail switched on,
 * keeps picking office backup policies, waits until a policy's mail schedule is one minute away,
 * and then runs per-user mail delta processing for that policy's enabled users. Policy tasks go to
 * a fixed thread pool through a completion service, and a java.util.Timer task takes each finished
 * future and submits a fresh policy task, keeping the pool busy. User batches run on a second,
 * cached pool held in userPool. Shared state is the static policy queue, the policyUnderProcess
 * set and MemoryStore entries keyed by policy name, which mark a policy as in progress from
 * isBackupAllowed until uploadFiles deletes the key.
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
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.PrivacyGateway;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.Schedule;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.graph.helper.ScheduleTO;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.httpclient.util.HttpClientUtil;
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
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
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
 * DisallowConcurrentExecution stops Quartz from running two executions of the same job detail at
 * once. executeInternal adds its own check for another instance on the same trigger.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class MailAutoScheduleJob extends QuartzJobBean implements Job {

	/**
	 * Injected through the setter below and used by nearly every method, so it must be set before
	 * the first execution.
	 */
	private MSService msService;
	
	private Set<String> userUnderProcess = new HashSet<>();

	/**
	 * Names of policies handed out by getPolicyForProcessing. A name is removed again only when
	 * its policy turns out to have no mail-enabled users.
	 */
	private Set<String> policyUnderProcess = new HashSet<>();
	
	IGraphServiceClient graphClient = null;

	private static Logger logger = LoggerFactory.getLogger(MailAutoScheduleJob.class);
	
	public void setMsService(MSService msService) {
		this.msService = msService;
	}

	/**
	 * Static queue of policies waiting to be picked, shared by all pool threads. It is reset to
	 * empty at the start of each enabled run, refilled from the service whenever it drains, and
	 * consumed head-first.
	 */
	private static List<OfficeBackupPolicy> officeBackupPolicyList = null;

	/**
	 * The timers and their tasks are created once per job instance. A non-null task means its
	 * timer is already scheduled, so later calls do not schedule it again.
	 */
	private TimerTask userTimerTask = null;

	private Timer userTimer = null;

	private TimerTask policyTimerTask = null;

	private Timer policyTimer = null;
	
	/**
	 * Completion service over the cached user pool. schdeuleUsersForPolicy submits user batches
	 * here, and it is replaced on every enabled run.
	 */
	CompletionService<String> userPool = null;

	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

		try {
			// Returns early when the scheduler reports a different job instance executing under
			// this same trigger.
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
			// A scheduler lookup failure is only logged, and the run continues as if no other
			// instance were active.
			logger.debug("" + e);
			logger.error("" + e.getCause());
		}

		logger.debug("....MailAutoScheduleJob job started...");
		ExecutorService executor = null;
		try {
			// The cloud id is fixed at 1, so only that cloud is ever processed.
			int cloudId = 1;
			Cloud cloud = msService.getCloud(cloudId);
			
			boolean isMailEnabled = isExchangeBackupEnabled(cloud);
					
			if(isMailEnabled) {
				if (cloud != null) {
					logger.debug("......cloud val...." + cloud.getCloudName());
				}
				// A configured value of zero falls back to the global thread limit. The value sets
				// how many initial policy tasks are submitted by the loop below, not the pool
				// size.
				long threadSize = msService.getThreadSize(cloud.getCloudId(), cloud.getCloudName());
				if (threadSize == 0) {
					threadSize = PCHelperConstant.getThreadLimit();
				}
				logger.debug(" threads val........" + threadSize);
				int threadSizeVal = (int) threadSize;
				// The policy pool always has 5 threads, so extra initial tasks queue. Example: a
				// thread size of 8 gives 8 submissions, 5 of which run at once while 3 wait.
				executor = Executors.newFixedThreadPool(5);
				CompletionService<String> pool = new ExecutorCompletionService<String>(executor);
				// The cached pool adds a thread for each user batch that runs concurrently with
				// others.
				ExecutorService userExecutor = Executors.newCachedThreadPool();
				userPool = new ExecutorCompletionService<String>(userExecutor);
				// Starting from an empty queue makes the first getPolicyForProcessing call reload
				// every policy from the service.
				officeBackupPolicyList = new ArrayList<OfficeBackupPolicy>();
				logger.debug("... get officeBackupPolicyList list ... " + officeBackupPolicyList.size());

				// The timer is started before the initial submissions. Its first run blocks in
				// take until one of them completes.
				checkThreadStatusAndStartScheduleForPolicy(cloud, executor, pool);
				for (int i = 0; i < threadSizeVal ; i++) {
					logger.debug("Creating thread for first time policy >>>>>>>>> i value::" + i);
					initiatePolicySchedules(cloud, executor, pool);
				}
			} else {
				logger.debug("...mail not enabled.... so sleep for 20 mins...");
				// When mail backup is off, this execution stays occupied for 20 minutes before
				// returning, so the job does not fire again until then.
				Thread.sleep(20 * 60 * 1000);
			}

			

			logger.debug(" exit upload part.........." + isMailEnabled);

		} catch (Exception e) {
			logger.error(" exception in backup upload job......." + e.getMessage());
			logger.trace("exception in backup upload job ......." + e);
		}

		logger.debug("....msDownload job ended...");
	}
	
	/**
	 * Returns true as soon as a customisable detail's name equals the literal below, ignoring
	 * case. The detail's value is not read. A list with no entries, or only null entries, gives
	 * false.
	 */
	private boolean isExchangeBackupEnabled(Cloud cl) {
		boolean isExchangeBackupEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		// Strips null entries from the list the getter returns before it is scanned.
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails == null
						|| StringUtils.isEmpty(cloudPluginDetails.getName())) {
					continue;
				}
				if ("Exchange Backup Enabled"
						.equalsIgnoreCase(cloudPluginDetails.getName())) {
					isExchangeBackupEnabled = true;
					break;
				}
			}
		}
		return isExchangeBackupEnabled;
	}
	
	/**
	 * Wraps one policy pass as a Runnable. The "" result lets the timer's take receive a completed
	 * future with an empty string.
	 */
	private void initiatePolicySchedules(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {

		logger.debug("starting policy schedules ............... :");

		Runnable schedulePolicyJob = () -> schdeuleUsersForPolicy(cloud, executor, pool);
		pool.submit(schedulePolicyJob, "");
	}

	/**
	 * Every 10 seconds after a 1 second delay, the timer run blocks in take until any policy task
	 * finishes, then submits a replacement. Timer runs one task at a time with fixed delay, so
	 * replacements come at most one per period. Example: 5 tasks finishing together are replaced
	 * over about 50 seconds.
	 */
	private void checkThreadStatusAndStartScheduleForPolicy(Cloud cloud, ExecutorService executor,
			CompletionService<String> pool) {
		if (policyTimer == null) {
			policyTimer = new Timer();
		}
		if (policyTimerTask == null) {
			policyTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						logger.error("Check the task is completed schedule policy >>>>>>>>");

						// take only returns futures that have completed, so the isDone test that
						// follows always passes.
						Future<String> future = pool.take();

						if (future.isDone()) {
							// get rethrows a failure from the task wrapped in ExecutionException.
							// The catch below then logs it, and no replacement is submitted for
							// that completion.
							logger.debug("Thread is completed for schedule policy so assign new task with future>>>>>>>>>>>"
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
			policyTimer.schedule(policyTimerTask, 1000l, 1 * 10000l);
		}

	}


	/**
	 * Applies the same take-and-resubmit pattern to user batches every second. Each completion
	 * resubmits uploadFiles with the same user list.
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
			userTimer.schedule(userTimerTask, 1000l, 1 * 1000l);
		}
	}

	/**
	 * Submits the whole user list as a single task, so one future covers the entire batch.
	 */
	private void initiateMSDeltaQueries(Cloud cloud, CompletionService<String> pool, List<User> usersList) {

		logger.debug("Files to backup ............... :");
		Runnable uploadJob = () -> uploadFiles(cloud, pool, usersList);
		pool.submit(uploadJob, "");
	}


	/**
	 * One policy pass: claim the next policy, skip it if a batch for it is already marked in
	 * MemoryStore, and otherwise wait for its schedule. It then hands the policy's mail-enabled
	 * users to the user pool. All exceptions are caught so the pool thread finishes normally and
	 * the timer can replace it.
	 */
	private void schdeuleUsersForPolicy(Cloud cloud, ExecutorService executor,
			CompletionService<String> pool) {
		try {
			OfficeBackupPolicy officeBackupPolicy = getPolicyForProcessing(cloud.getCloudId());
			if (officeBackupPolicy != null) {
				
				logger.debug(policyUnderProcess.contains(officeBackupPolicy.getPolicyName()) + "... entering scheduleusersforpolicy... " + 
						officeBackupPolicy.getPolicyName() + "..." + Thread.currentThread().getName());
				logger.debug((MemoryStore.get(officeBackupPolicy.getPolicyName()) == null) + "... entering memstore... " + 
						officeBackupPolicy.getPolicyName() + "..." + Thread.currentThread().getName());
				// A MemoryStore entry under the policy name means a batch for that policy is still
				// running or waiting, so this pass does nothing.
				if (MemoryStore.get(officeBackupPolicy.getPolicyName()) == null) {

					logger.debug("... is Backup allowed first.... ");
					// Returns true only when the policy's next mail schedule is exactly 1 minute
					// away. In that case it also writes the MemoryStore entry that blocks other
					// passes for the same policy.
					boolean isBackupAllowed = isBackupAllowed(officeBackupPolicy);
					
					logger.debug("... is Backup allowed.... " + isBackupAllowed);
					if (isBackupAllowed) {
						logger.debug(officeBackupPolicy.getPolicyName() + "..policyThreadname..." + 
									MemoryStore.get(officeBackupPolicy.getPolicyName() + "thread") + 
										"...." + Thread.currentThread().getName());
						logger.debug("....inside schdeuleUsersForPolicy.........." + officeBackupPolicy.getPolicyName());
						try {
							// Sleeps one minute so the batch starts at about the scheduled minute.
							// Example: a 10:00 schedule is allowed at 09:59 and work begins near
							// 10:00. An interruption just cuts the wait short.
							Thread.sleep(1 * 60 * 1000);
						} catch (InterruptedException e) {

						}
						
						List<User> allUsersForOfficeBackupPolicy = msService.getAllUsersForOfficeBackupPolicy(
								cloud.getCloudId(), officeBackupPolicy.getPolicyName());

						List<User> users = new ArrayList<>();
								// Only users with mail backup enabled go into the batch. Others
								// are dropped before the service is called per user.
								for (User user : allUsersForOfficeBackupPolicy) {
									if(!user.isExchangeBkpEnabled()) {
										continue;
									}
									users.add(user);
								}
						if(CollectionUtils.isEmpty(users)) {
							logger.debug("... no users available for policy.... " + officeBackupPolicy.getPolicyName());
							// With no eligible users the name is released so it can be claimed
							// again. uploadFiles is not called on this path.
							policyUnderProcess.remove(officeBackupPolicy.getPolicyName());
						} else {
							logger.debug("... get users list ... " + users.size());
							logger.debug("Creating thread for users for policy name ::" + officeBackupPolicy.getPolicyName());
							// Submits to the shared userPool field rather than the policy pool
							// passed in, so user work does not take policy threads.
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
	 * Synchronized on the job instance, so the check of the MemoryStore key and the add below
	 * happen as one step for threads of this instance. Any result other than exactly 1 minute
	 * returns false and leaves MemoryStore untouched.
	 */
	private synchronized boolean isBackupAllowed(OfficeBackupPolicy officeBackupPolicy) {

		boolean isBackupAllowed = false;
		long nextSchedule = getNextScheduledMinute(officeBackupPolicy);
		String policyName = officeBackupPolicy.getPolicyName();

		if (nextSchedule == 1) {
			logger.debug("... wait for backup schedule to start in 1 min for policy ..." + policyName);
				if (MemoryStore.get(policyName) == null) {
					logger.debug("... enable backup for policy ... " + policyName);
					MemoryStore.add(policyName, nextSchedule);
					// Records the name of the thread that enabled the policy under the policy name
					// plus "thread", only if no such entry exists yet.
					if (MemoryStore.get(policyName + "thread") == null) {
						MemoryStore.add(policyName + "thread", Thread.currentThread().getName());
					}
					isBackupAllowed = true;
				} else {
					logger.debug("... already backup enable for policy ... " + policyName);
					isBackupAllowed = false;
				}
			} 

		return isBackupAllowed;
	}
	
	/**
	 * Appends every policy from the service to the static queue and returns that same list object,
	 * which the caller stores back into the field.
	 */
	private List<OfficeBackupPolicy> getPolicyListForProcessing(int cloudId) {
		List<OfficeBackupPolicy> policyList = msService.getAllOfficeBackupPolicies(cloudId);
		for (OfficeBackupPolicy policy : policyList) {		
			officeBackupPolicyList.add(policy);
		}
		return officeBackupPolicyList;
	}

	/**
	 * Processes one policy's batch. Users are handled in parallel on a dedicated ForkJoinPool of
	 * 14 threads. The caller guarantees a non-empty list, because the first user decides which
	 * policy's local copy is compared and which MemoryStore key is cleared at the end.
	 */
	private void uploadFiles(Cloud cloud, CompletionService<String> pool, List<User> usersList) {
		// configure pool with sufficient threads
		User firstUser = usersList.get(0);
		OfficeBackupPolicy firstUserPolicy = msService.getOfficeBackupPolicyForUserName(cloud.getCloudId(), firstUser.getUserName());
		
		OfficeBackupPolicy officeBackupPolicyFromLocal = msService.getOfficeBackupPolicyFromLocal(
				cloud.getCloudId(), firstUserPolicy.getPolicyName());
		
		int parallelism = 14;
		// Running the parallel stream from inside this pool's task makes its work run on these 14
		// threads instead of the common pool.
		ForkJoinPool forkJoinPool = new ForkJoinPool(parallelism);
		try {
			forkJoinPool.submit(() -> {
				usersList.parallelStream().forEach(user -> {
					// Set per user, and true only when the stored local policy's timestamp differs
					// from the current one.
					boolean isPolicyModified = false;
					logger.debug("....inside for loopss.........." + user.getUserName());
					
					String userName = user.getUserName();
					
					Device device = msService.getMailDeviceForUserName(cloud.getCloudId(), userName);
					if(device == null) {
						return;
					}
					RestoreEvents restoreEvents = msService.getRestoreEventsByUUID(cloud.getCloudId(), device.getDeviceUUID());
					// A restore that has suspended backup for this device skips the user for this
					// batch.
					if (restoreEvents != null && restoreEvents.isSuspendBackup()) {
						logger.error(".....restore is running so backup cannot continue...  ");
						return;
					}

					int cloudId = cloud.getCloudId();
					// The policy is fetched again for each user, and that user's own inclusion and
					// exclusion folders are appended to it before processing.
					OfficeBackupPolicy officeBackupPolicy = msService.getOfficeBackupPolicyForUserName(cloud.getCloudId(), user.getUserName());
					if (device != null) {
						List<BackupFolders> inclusionbackupFolders = new ArrayList<>();
						List<UserDefinedFolders> userDefinedFoldersList = msService.getAllUserDefinedInclusionFolders(cloudId, device.getDeviceUUID(), userName);
						if(!CollectionUtils.isEmpty(userDefinedFoldersList)) {
							for(UserDefinedFolders userDefinedFolders : userDefinedFoldersList) {
								BackupFolders backupFolderElement = new BackupFolders();
								backupFolderElement.setId(userDefinedFolders.getId());
								backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
								inclusionbackupFolders.add(backupFolderElement);
							}
						}
						
						List<ExcludedFolders> exclusionbackupFolders = new ArrayList<>();
						List<UserDefinedFolders> exclusionuserDefinedFoldersList = msService.getAllUserDefinedExclusionFolders(cloudId, device.getDeviceUUID(), userName);
						if(!CollectionUtils.isEmpty(exclusionuserDefinedFoldersList)) {
							for(UserDefinedFolders userDefinedFolders : exclusionuserDefinedFoldersList) {
								ExcludedFolders excludedFolderElement = new ExcludedFolders();
								excludedFolderElement.setId(userDefinedFolders.getId());
								excludedFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
								exclusionbackupFolders.add(excludedFolderElement);
							}
						}
						
						// Null or empty folder lists are replaced with new lists so the addAll
						// calls below cannot fail on null.
						if(CollectionUtils.isEmpty(officeBackupPolicy.getMailBackupFolders())) {
							officeBackupPolicy.setMailBackupFolders(new ArrayList<>());
						}
						
						if(CollectionUtils.isEmpty(officeBackupPolicy.getMailExcludedFolders())) {
							officeBackupPolicy.setMailExcludedFolders(new ArrayList<>());
						}
						
						officeBackupPolicy.getMailBackupFolders().addAll(inclusionbackupFolders);
						officeBackupPolicy.getMailExcludedFolders().addAll(exclusionbackupFolders);
					}
					
					officeBackupPolicy.getMailBackupFolders().forEach(folder -> {				
						logger.debug(user.getUserName() + "...folders..." + folder);
						logger.debug(user.getUserName() + "... onedrive policy folder .... " + folder.getFolderPath());
					});
				
					if(officeBackupPolicyFromLocal == null) {
						logger.debug(user.getUserName() +"..... policy local .... null..");
					}

					logger.debug(user.getUserName() +"...officeBackupPolicyFromLocal...");
					// Defaults to the batch's shared local copy. When no local copy exists, this
					// user's current policy is used as the reference and saved. Example: local
					// timestamp 100 and current 120 sets the modified flag and saves; equal
					// timestamps save nothing and leave the flag false.
					OfficeBackupPolicy officeBackupPolicyFromLoc = officeBackupPolicyFromLocal;
					try {
						if(officeBackupPolicyFromLocal == null || 
																officeBackupPolicy.getLastModifiedTimestamp() != officeBackupPolicyFromLocal.getLastModifiedTimestamp()) {
							if(officeBackupPolicyFromLocal == null) {
								officeBackupPolicyFromLoc = officeBackupPolicy;
							} else {
								isPolicyModified = true;
							}
							msService.saveOfficeBackupPolicy(cloud.getCloudId(), officeBackupPolicy);
						}
					}  catch (Exception e) {
						logger.error("...error trying to save local policy");
					}
					
					try {
						logger.debug(user.getUserName() +  "users list1......................................." + user);
						logger.debug(user.isExchangeBkpEnabled() + "users list1......................................."+ user.isActive());
						// Inactive users, and users with mail backup disabled, are skipped but
						// still logged as ready.
						if (user != null && user.isActive() && user.isExchangeBkpEnabled()) {
							logger.error(user.getUserName()
								+ " %%%%%%% process started for user ...");
							processUser(user, cloud, officeBackupPolicy, officeBackupPolicyFromLoc, isPolicyModified);
							logger.error(user.getUserName()
								+ " %%%%%%% process ended for user ...");
						}
						logger.debug(user.getUserName()
								+ "Thread ready for next user11 .... " + usersList.size());
					} catch (Exception e) {
						logger.error(user.getUserName()
								+ "exception inside BackupUploadJob .... " + e.getMessage());
						logger.trace("exception inside BackupUploadJob ...." + e);
					}

				});

			}).get();
		}  catch (Exception e) {
			logger.error("..error trying to parse user mail..." + e.getMessage());
		}
		// Deleting the key lets a later pass enable this policy again when its next schedule is
		// one minute away.
		MemoryStore.delete(firstUserPolicy.getPolicyName());
		logger.debug(".... completed usersList....................");
	}

	/**
	 * Runs backup for one user after four gates: the device exists and is not blocked or deleted;
	 * a privacy gateway answers; and no backup is already started or deferred. It then records a
	 * START_BACKUP event and passes the event id to the service. Any exception is logged and ends
	 * only this user.
	 */
	public void processUser(User user, Cloud cloud, OfficeBackupPolicy officeBackupPolicy,
			OfficeBackupPolicy officeBackupPolicyFromLocal, boolean isPolicyModified) {

		try {
			String userName = user.getUserName();
			logger.debug("Processing " + userName);
			Device device = msService.getMailDeviceForUserName(cloud.getCloudId(), userName);
			if (device == null) {
				logger.debug("... no onedrive device for user... " + userName);
				return;
			}
			
			if(device.isBlocked() || device.isDeleted()) {
				logger.debug("... device blocked for user... " + userName);
				return;
			}
			
			// Gateway names are collected into a set so each distinct host is pinged at most once.
			List<PrivacyGateway> list = officeBackupPolicy.getMailPrivacyGateways();
			Set<String> gateWays = new HashSet<>();

			for(PrivacyGateway gateway : list) {
				gateWays.add(gateway.getGatewayName());	
			}

			boolean isBlukryptRunning = false;
			// Stops at the first gateway that answers 200. Empty names are skipped. If no gateway
			// answers, the user is skipped.
			for (String gateway : gateWays) {

				if(StringUtils.isEmpty(gateway)) {
					continue;
				}

				isBlukryptRunning = isBluKryptRunning(gateway);
				if (isBlukryptRunning) {
					break;
				}
			}
			if (!isBlukryptRunning) {
				logger.debug("... blukrypt is not running .... ");
				return;
			}

			// uploadFiles substitutes the user's own policy when no local copy exists, so this
			// argument is non-null on that path.
			boolean alreadyBkpStarted = isBkpAlreadyStarted(cloud, device, userName, officeBackupPolicyFromLocal.getPolicyName());
			if (!alreadyBkpStarted) {				
				boolean isFullBkp = isFullBkpStarted(cloud, device, userName);
				ObjectId eventHubId = updateEventHub(cloud, device);
				msService.processDeltaChangesForUserMail(user, cloud, officeBackupPolicy, officeBackupPolicyFromLocal, 
						isPolicyModified, isFullBkp, eventHubId.toString());
				// The event hub status is updated only after the service call returns normally.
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
	 * True when any event hub record for the device has action FULL_BACKUP, ignoring case. Null
	 * entries are skipped, and an empty or null list gives false.
	 */
	private boolean isFullBkpStarted(Cloud cloud, Device device, String userName) {
		
		boolean fullBkpStarted =false;
		List<EventHub> list = msService.getEventHubForDeviceUUID(cloud.getCloudId(), device.getDeviceUUID());
		if (!CollectionUtils.isEmpty(list)) {
			for (EventHub eventHub : list) {
				if (eventHub == null) {
					continue;
				}
				if ("FULL_BACKUP"
						.equalsIgnoreCase(eventHub
								.getAction())) {
					fullBkpStarted = true;
					break;
				}
			}
		}
		return fullBkpStarted;
	}
	
	/**
	 * Treats a backup as already in progress in two cases. The first is an interrupted last backup
	 * carrying the specific reason code checked below. The second is any event hub record with
	 * action START_BACKUP or FULL_BACKUP. Either case makes processUser skip the user.
	 */
	private boolean isBkpAlreadyStarted(Cloud cloud, Device device, String userName, String policyName) {
		boolean alreadyBkpStarted = false;
		DeviceBackupOverView deviceBackupOverView = msService.getDeviceBackupOverViewForDevice(cloud.getCloudId(),
				device.getDeviceUUID());
		if (deviceBackupOverView != null
				&& "INTERRUPTED".equals(deviceBackupOverView
						.getLastBkpStatus())
				&& "1996".equals(deviceBackupOverView.getReason())) {
			logger.error(".....overload limit reached and deferred so wait..");
			return true;
		}

		List<EventHub> list = msService.getEventHubForDeviceUUID(cloud.getCloudId(), device.getDeviceUUID());
		if (!CollectionUtils.isEmpty(list)) {
			for (EventHub eventHub : list) {
				if (eventHub == null) {
					continue;
				}
				if ("START_BACKUP"
						.equalsIgnoreCase(eventHub
								.getAction())
						|| "FULL_BACKUP"
								.equalsIgnoreCase(eventHub
										.getAction())) {
					alreadyBkpStarted = true;
					break;
				}
			}
		}
		
		return alreadyBkpStarted;
	}

	/**
	 * Sends a GET to the ping path on the gateway name used as an https host. Only status 200
	 * counts as running. Any other status, or any exception, returns false.
	 */
	protected boolean isBluKryptRunning(String blukryptName) {
		boolean isBlukryptRunning = false;
		String url = "https://" + blukryptName + "/BluKryptBuilder/ping/";
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpClient httpclient = HttpClientUtil.getSSlConnection();
			HttpResponse result = httpclient.execute(httpGet);
			int responseCode = result.getStatusLine().getStatusCode();
			if (responseCode == 200) {
				isBlukryptRunning = true;
			}
			logger.debug(responseCode + "..." + isBlukryptRunning + "... ableto reach blukrypt ..... " + url);
		} catch (Exception e1) {
			logger.debug(e1.getMessage() + "...... unableto reach blukrypt ..... " + url);
		}

		return isBlukryptRunning;
	}

	/**
	 * Synchronized on the job instance. It hands out the head of the policy queue and reloads the
	 * full list from the service once the queue drains, so policies cycle in service order.
	 * Example: with policies A, B, C and five calls, the calls get A, B, C, then after a reload A,
	 * B.
	 */
	private synchronized OfficeBackupPolicy getPolicyForProcessing(int cloudId) {
		if (CollectionUtils.isEmpty(officeBackupPolicyList)) {
			
			officeBackupPolicyList = getPolicyListForProcessing(cloudId);
			
			// When the service has no policies, the thread sleeps 10 seconds while holding the
			// lock and returns null. Other callers wait for the lock during that time.
			if (CollectionUtils.isEmpty(officeBackupPolicyList)) {
				try {
					logger.debug("...no policy to process... ");
					Thread.sleep(1 * 10000);
				} catch (Exception e) {

				}
				return null;
			}
		}
		logger.debug("....policy list .... " + officeBackupPolicyList.size());
		OfficeBackupPolicy officeBackupPolicy = null;
		
		if(!CollectionUtils.isEmpty(officeBackupPolicyList)) {
			officeBackupPolicy = officeBackupPolicyList.get(0);
		}
		
		// Both branches remove the head from the queue, and the head is returned either way. The
		// set only records that the name has been handed out.
		if(officeBackupPolicy != null) {
			if (policyUnderProcess.contains(officeBackupPolicy.getPolicyName())) {
				officeBackupPolicyList.remove(officeBackupPolicy);
			} else {
				policyUnderProcess.add(officeBackupPolicy.getPolicyName());
				officeBackupPolicyList.remove(officeBackupPolicy);
			}
		}
		
		if(officeBackupPolicy == null) {
			try{
				logger.debug("... wait for next policy... ");
				Thread.sleep(1 * 10000);
			}catch (InterruptedException exception){
				
			}
		}
		logger.debug("...after list size....." + officeBackupPolicyList.size());
		return officeBackupPolicy;
	}

	
	/**
	 * Returns the whole minutes from now until the policy's next mail schedule. Candidate dates
	 * for the coming week are built, and the earliest one strictly after now is taken, or the
	 * earliest overall if none is later. Example: at 09:59:30 on a scheduled day for 10:00, the
	 * candidate is 10:00:30 today and the current time is cut to 09:59:00. The difference of 90
	 * seconds truncates to 1. Static synchronized, so calls are serialized across all instances.
	 */
	private static synchronized long getNextScheduledMinute(OfficeBackupPolicy officeBackupPolicy) {

		logger.debug(officeBackupPolicy.getPolicyName() + "inside NEXT SCHEDULE TIME IN MINUTES:");
		List<ScheduleTO> list = getSchedulesList(officeBackupPolicy.getMailSchedules());
		
		if (list != null && !list.isEmpty()) {

			NavigableSet<Date> dates = new TreeSet<Date>();
			getAppropriateDatesForSchedules(list, dates, 0);

			Date highestDateUpUntilNow = dates.higher(Calendar.getInstance().getTime());

			NavigableSet<Date> datesToCheckPreviousSchedule = new TreeSet<Date>();
			getAppropriateDatesForSchedules(list, datesToCheckPreviousSchedule, 1);

			Date currentDate = Calendar.getInstance().getTime();
			currentDate.setSeconds(0);

			Date nextScheduleDate;

			if (highestDateUpUntilNow == null) {
				nextScheduleDate = Collections.min(dates);
			} else {
				nextScheduleDate = highestDateUpUntilNow;
			}

			logger.debug("Next scheduled Date:" + nextScheduleDate);

			Calendar currentTime = Calendar.getInstance();
			// Seconds are zeroed on the current time. Same-day candidates keep the current
			// seconds, so the difference covers the full minute before the schedule.
			currentTime.set(Calendar.SECOND, 0);
			long timeDiff = nextScheduleDate.getTime() - currentTime.getTime().getTime();

			long nextScheduleMinute;
			// A difference that is not positive is counted back from a full day of 1440 minutes.
			if (timeDiff <= 0l) {
				nextScheduleMinute = (24 * 60) - TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff));
			} else {
				nextScheduleMinute = TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff));
			}

			// A zero result triggers a fresh calculation through a call to this same method.
			if (nextScheduleMinute == 0) {
				logger.debug("Next schedule minute is zero");
				nextScheduleMinute = getNextScheduledMinute(officeBackupPolicy);
			}
			logger.debug(officeBackupPolicy.getPolicyName() + "NEXT SCHEDULE TIME IN MINUTES:" + nextScheduleMinute);

			return nextScheduleMinute;
		} else {
			logger.debug("Schedule List is null or empty after retry so set default 12 mins");
			// A policy without mail schedules gets 12, which never equals 1, so isBackupAllowed
			// never enables it.
			return 12;
		}

	}

	/**
	 * Removes square brackets and all whitespace, splits on commas and parses each piece. Example:
	 * "[1, 3, 5]" gives {1, 3, 5}. An empty input leaves one empty piece, and parseInt throws on
	 * it.
	 */
	public static int[] toIntArray(String input) {

		String beforeSplit = input.replaceAll("\\[|\\]|\\s", "");
		String[] afterSplit = beforeSplit.split("\\,");

		int[] result = new int[afterSplit.length];
		for (int i = 0; i < afterSplit.length; i++)
			result[i] = Integer.parseInt(afterSplit[i]);

		return result;
	}

	/**
	 * Copies name, start time, days and backup type into transfer objects with an empty container
	 * name. A null or empty input gives an empty list.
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

	/**
	 * For each schedule day, adds one date at the schedule's HH:mm, compared against
	 * Calendar.DAY_OF_WEEK where Sunday is 1 and Saturday is 7. Mode 0 picks the next occurrence
	 * and mode 1 the previous one. Example: on Wednesday (4), day 2 gives +5 days in mode 0 and -2
	 * in mode 1, and day 6 gives +2 or -5.
	 */
	private static void getAppropriateDatesForSchedules(List<ScheduleTO> list, NavigableSet<Date> dates,
			int checkPrevSchedule) {
		for (ScheduleTO scheduleTO : list) {

			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			try {
				// A start time that does not parse as HH:mm is logged and that schedule adds no
				// dates. The remaining schedules are still processed.
				Date date1 = sdf.parse(scheduleTO.getStartTime());

				// Get Current day in a number representation
				Calendar calendar = Calendar.getInstance();
				int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

				if (!CollectionUtils.isEmpty(scheduleTO.getDayArray())) {
					for (Integer i : scheduleTO.getDayArray()) {
						Calendar calendar1 = Calendar.getInstance();
						int currentSeconds = Calendar.getInstance().getTime().getSeconds();

						if (i > dayOfWeek) {
							if (checkPrevSchedule == 0) {
								calendar1.add(Calendar.DATE, i - dayOfWeek);
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							} else if (checkPrevSchedule == 1) {
								calendar1.add(Calendar.DATE, (i - dayOfWeek) - 7);
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							}
						} else if (i < dayOfWeek) {
							if (checkPrevSchedule == 0) {
								calendar1.add(Calendar.DATE, 7 - (dayOfWeek - i));
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							} else if (checkPrevSchedule == 1) {
								calendar1.add(Calendar.DATE, i - dayOfWeek);
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							}

						} else if (i == dayOfWeek) {
							calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
							calendar1.set(Calendar.MINUTE, date1.getMinutes());
							calendar1.set(Calendar.SECOND, currentSeconds);
							if (checkPrevSchedule == 0
									&& Calendar.getInstance().getTime().getTime() > calendar1.getTime().getTime()) {
								calendar1.add(Calendar.DATE, 7);
							} else if (checkPrevSchedule == 1
									&& Calendar.getInstance().getTime().getTime() < calendar1.getTime().getTime()) {
								calendar1.add(Calendar.DATE, -7);
							}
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

	/**
	 * Saves a new event for the device with action START_BACKUP, status CREATED, OD status STARTED
	 * and actor "Schedule". It returns the id from the service, or null when the save throws.
	 * START_BACKUP is one of the two actions isBkpAlreadyStarted looks for.
	 */
	public ObjectId updateEventHub(Cloud cloud, Device device) {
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

	/**
	 * Builds an audit entry stamped with the current time, with the device user as the object and
	 * "Schedule" as the source. It saves the entry through the service under the cloud's id with
	 * the fixed action type 72.
	 */
	private void addAuditHistory(String cloudName, Cloud cl, String deviceName,
			String deviceUserName, String actionFormPortal) {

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
