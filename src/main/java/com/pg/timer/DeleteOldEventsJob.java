/*
 * Quartz job that deletes event hub records for cloud 1 that have not been updated for more than
 * 60 whole minutes. It first scans the scheduler's running jobs and returns early if another
 * execution holds the same trigger. A SchedulerException from that check is only logged, and the
 * run goes on. The events come from getStartBackupEventHubListForBlukrypt, and each stale one is
 * removed through deleteEventHub.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.EventHub;
import com.pg.service.MSService;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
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
 * DisallowConcurrentExecution stops Quartz from running two executions of this job definition at
 * once, and the trigger check below adds a second guard.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class DeleteOldEventsJob extends QuartzJobBean implements Job {
	
	/**
	 * Set through the setter; if it is null, the first call throws and the catch at the end of the
	 * run logs it.
	 */
	private MSService msService;


	public void setMsService(MSService msService) {
		this.msService = msService;
	}

	private static Logger logger = LoggerFactory
			.getLogger(DeleteOldEventsJob.class);

	@Override
	protected void executeInternal(JobExecutionContext context)throws JobExecutionException {

		try {
			List<JobExecutionContext> currentJobs = context.getScheduler()
					.getCurrentlyExecutingJobs();
			if (currentJobs != null && !currentJobs.isEmpty()) {
				for (JobExecutionContext jobCtx : currentJobs) {
					// The running list includes this execution too, so a match only counts when it
					// shares the trigger and is a different job object.
					if (jobCtx.getTrigger().equals(context.getTrigger())
							&& !jobCtx.getJobInstance().equals(this)) {
						logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : "+ this);
						return;
					}// end of Inner jobs check
				}// end of all jobs
			}// end of first instance check
		} catch (SchedulerException e) {
		  logger.debug(""+ e);
		  logger.error(""+ e.getCause());
		}
		
		logger.debug("....DeleteOldEventsJob job started latest...");
	
		try{
			// Only cloud id 1 is handled, and the same id is passed to the delete call.
			int cloudId = 1;
			 Cloud cloud=msService.getCloud(cloudId);
			 
		  List<EventHub> eventsToProcess = getEventsToProcess(cloud);
		  
			for (EventHub eventHub : eventsToProcess) {
			 
			  long currentTime = System.currentTimeMillis();
			  long eventTime = eventHub.getLastUpdatedTime();
			  logger.debug(eventHub.getId().toString()+".....event time..... "+currentTime+"..."+eventTime);
			  // Events with a zero or negative timestamp, or with a timestamp later than now, are
			  // never deleted.
			  if(eventTime > 0){
				  if((currentTime-eventTime) > 0){
					  // Integer division floors the result. For example, 3,659,999 ms becomes 3659
					  // s, then 60 min, and the event is kept. At 3,660,000 ms the result is 61
					  // min and the event is deleted.
					  long diffSec = (currentTime-eventTime)/1000;
					  long min = diffSec/60;
					  logger.debug("......diff in time...."+min);
					  // events not updated for more than an hour are removed
					  if(min > 60){
					    logger.debug(".....deleting event...."+eventHub.getId().toString());
					    msService.deleteEventHub(cloudId, eventHub.getId());
					  }
				  }
			  }
			}
		}  catch (Exception e) {
			logger.error(" exception in DeleteOldEventsJob job......."+ e.getMessage());
			logger.trace("exception in DeleteOldEventsJob job ......." +e);
		}

		logger.debug("....DeleteOldEventsJob job ended...");

	}
	

	private boolean isOneDriveForBusinessBackupEnabled(Cloud cloud) {
		boolean isOneDriveForBusinessBackupEnabled = false;
		List<CloudCustomisableDetails> list = cloud
				.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null
						&& !StringUtils.isEmpty(cloudPluginDetails.getName())
						&& "OneDrive Backup Enabled"
								.equalsIgnoreCase(cloudPluginDetails.getName())) {
					isOneDriveForBusinessBackupEnabled = true;
					break;
				}
			}
		}
		return isOneDriveForBusinessBackupEnabled;
	}

	/**
	 * The lock is on this job object, so it only orders calls made on the same instance.
	 */
	private synchronized List<EventHub> getEventsToProcess(Cloud cloud) {
		return msService.getStartBackupEventHubListForBlukrypt(cloud.getCloudId());
	}

 
}
