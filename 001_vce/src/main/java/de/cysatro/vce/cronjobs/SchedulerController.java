package de.cysatro.vce.cronjobs;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.world.Reservation;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * SchedulerController - Helpermethds
 * 
 *  Start scheduler: scheduler.start();
 *  Stop scheduler: scheduler.shutdown();
 *  
 *  Schedule/start a job, and possible trigger it immediately:
 *  	scheduler.scheduleJob(job, trigger);
 *  	scheduler.scheduleJob(job);
 *  	scheduler.triggerJob(‘jobname’);
 *  	
 *  Start/stop scheduler operation (temporarily): 
 *  	scheduler.standby(); 
 *  	scheduler.start();
 * 
 */
public class SchedulerController {
	
	static final Logger logger = LogManager.getLogger(SchedulerController.class.getName());
	Scheduler scheduler;
	/**
	 * Shared lock. StatusJob, WSUpdateJob and WorldUpdateJob each hold it for their whole run, so
	 * those three never run at the same time, even across job classes.
	 */
	public static Object jobRunning = new Object();

	/**
	 * Constructor
	 * @param scheduler Scheduler object
	 */
	public SchedulerController(Scheduler scheduler) {
		this.scheduler = scheduler;
	}
	
	/**
	 * add default jobs
	 */
	public void addInternalSchedulerJobs() {
		
		// get ldap update interval ( default 15 minutes)
		String updateInterval = VCEEnv.vceProperties.getProperty("vce.ldap.updateInterval", "15");

		// startup jobs
		addJob("StatusJob", "STATUS", "0 * * ? * *", null, null, StatusJob.class);
		// Quartz cron fields are sec min hour day-of-month month day-of-week. Status fires at
		// second 0 every minute. Hello fires at second 5 of minutes 0, 2, 4 and so on.
		addJob("Hello", "STATUS", "5 0/2 * ? * *", null, null, HelloJob.class);
		// With the default "15" this becomes "0 1/15 …", which fires at minutes 1, 16, 31 and 46.
		// A non-numeric property makes cronSchedule throw a RuntimeException outside addJob's try
		// block.
		addJob("WorldUpdate", "UPDATE", "0 1/"+updateInterval+" * ? * *", null, null, WorldUpdateJob.class);
		// This fires at second 30 of minutes 3, 5, …, 59. The different second and minute offsets
		// keep it off the same instant as the other jobs.
		addJob("WorldWriteCache", "UPDATE", "30 3/2 * ? * *", null, null, WorldWriteJob.class);

		// This fires at second 45 of minutes 9, 24, 39 and 54.
		addJob("GarbageCollection", "SYSTEM", "45 9/15 * ? * *", null, null, GarbageCollectionJob.class);

		// Init jobs
		addJob("WorldInit", "UPDATE", null, null, null, WorldUpdateJob.class);
	}
	
	/**
	 * Delete registered job
	 * @param jobName Name of Job 
	 * @param jobGroup Name of Job group
	 * @return successful deleted
	 */
	public boolean deleteJob(String jobName, String jobGroup) {
		logger.debug("SCHEDULER: Deleting job: " + jobName);
		logger.trace("SCHEDULER: Job-Group: " + jobGroup);
		JobKey key = new JobKey(jobName, jobGroup);
		try {
			// Returns false both when no job has this key and when the scheduler throws.
			return scheduler.deleteJob(key);
		} catch (SchedulerException e) {
			logger.trace("SCHEDULER: Error deleting job: " + jobName);
			return false;
		}
	}
	
	/**
	 * Get registered job
	 * @param jobName Name of Job 
	 * @param jobGroup Name of Job group
	 * @return JobDetail
	 */
	public JobDetail getJob(String jobName, String jobGroup) {
		logger.debug("SCHEDULER: Deleting job: " + jobName);
		logger.trace("SCHEDULER: Job-Group: " + jobGroup);
		JobKey key = new JobKey(jobName, jobGroup);
		try {
			// Returns null both for an unknown key and on a scheduler error.
			return scheduler.getJobDetail(key);
		} catch (SchedulerException e) {
			logger.trace("SCHEDULER: Error getting job: " + jobName);
			return null;
		}
	}
	
	/**
	 * Add scheduler job -  default:  handling instructions for misfires - Instructs this JobStore that all misfired triggers
	 * @param jobName Name of Job
	 * @param jobGroup Name Job group
	 * @param cronString String- syntax of Cron String
	 * @param startDate Date- start of job
	 * @param endDate Date- end of job
	 * @param jobClass Class- Job (runAfterRestart: uses withMisfireHandlingInstructionDoNothing)
	 * @return JobDetail
	 */
	public JobDetail addJob(String jobName, String jobGroup, String cronString, Date startDate, Date endDate, Class<? extends Job> jobClass){
		// Same as the full overload, with nothing put into the JobDataMap.
		return addJob(jobName, jobGroup, cronString, startDate, endDate, jobClass, null);
	}

	/**
	 * Add scheduler job -  default:  handling instructions for misfires - Instructs this JobStore that all misfired triggers
	 * @param jobName Name of Job
	 * @param jobGroup Name Job group
	 * @param cronString String- syntax of Cron String
	 * @param startDate Date- start of job
	 * @param endDate Date- end of job
	 * @param jobClass Class- Job (runAfterRestart: uses withMisfireHandlingInstructionDoNothing)
	 * @return JobDetail
	 * @param jobObject Object (Reservation -> Plugin)
	 */
	public JobDetail addJob(String jobName, String jobGroup, String cronString, Date startDate, Date endDate, Class<? extends Job> jobClass, Object jobObject){
		logger.debug("SCHEDULER: Creating job: " + jobName);
		logger.trace("SCHEDULER: Job-Group: " + jobGroup);
		logger.trace("SCHEDULER: Job-Schedule: " + cronString);
		logger.trace("SCHEDULER: Job-Class: " + jobClass.getName());

		// The job and its trigger get the same name and group. waitForJob relies on this to find
		// the trigger from the job key.
		JobDetail job = JobBuilder.newJob(jobClass).withIdentity(jobName, jobGroup).build();

		Trigger trigger = null;
		// job without start and end date but frequently running
		if (cronString != null && startDate == null && endDate == null) {
			// The later startNow() sets the same start field as startAt(now + 300000 ms, which is
			// 5 min), so the trigger starts now. Removing startNow() would delay the first fire by
			// five minutes. With DoNothing, missed fires are skipped until the next cron time.
			trigger = TriggerBuilder.newTrigger()
					.withIdentity(jobName, jobGroup)
					.startAt(new Date(System.currentTimeMillis() + 300000))
					.withSchedule(CronScheduleBuilder.cronSchedule(cronString).withMisfireHandlingInstructionDoNothing())
					.startNow()
					.build();

		} else if (cronString != null && startDate != null && endDate != null) {
			// A reservation whose start is past but whose start + duration is still ahead, e.g.
			// start 10:00 + 3600000 ms checked at 10:20. Its first cron time is already past, so
			// FireAndProceed fires it once immediately.
			if (jobObject != null && jobObject instanceof Reservation && startDate.getTime() < System.currentTimeMillis() && ((Reservation) jobObject).getDuration() + startDate.getTime() > System.currentTimeMillis()) {
				logger.debug("created WITHOUT any MisfireHandlingInstructions: " + jobName);
				// job already started and still within its duration: fire misfired trigger immediately
				trigger = TriggerBuilder.newTrigger()
						.withIdentity(jobName, jobGroup)
						.startAt(startDate)
						.withSchedule(CronScheduleBuilder.cronSchedule(cronString).withMisfireHandlingInstructionFireAndProceed())
						.endAt(endDate)
						.build();
			} else {
				// Missed fire times are dropped here. If every fire time before endDate is already
				// past, scheduleJob throws with "will never fire".
				logger.debug("created with withMisfireHandlingInstructionDoNothing: " + jobName);
				
				// job with standard handling instructions
				trigger = TriggerBuilder.newTrigger()
						.withIdentity(jobName, jobGroup)
						.startAt(startDate)
						.withSchedule(CronScheduleBuilder.cronSchedule(cronString).withMisfireHandlingInstructionDoNothing())
						.endAt(endDate)
						.build();
				
			}
		} else if (cronString == null && startDate != null && endDate != null) {
			// job run only one time at start date
			trigger = TriggerBuilder.newTrigger()
					.withIdentity(jobName, jobGroup)
					.startAt(startDate)
					.endAt(endDate)
					.build();
		} else if (cronString == null && startDate != null && endDate != null && startDate.getTime() < System.currentTimeMillis()) {
			// job run now only one time
			trigger = TriggerBuilder.newTrigger()
					.withIdentity(jobName, jobGroup)
					.startNow()
					.endAt(endDate)
					.build();
		} else {
			// Reached when there is no cron and a date is missing, or when a cron is given with
			// only one date. Any dates given are ignored and the job fires once now.
			trigger = TriggerBuilder.newTrigger()
					.withIdentity(jobName, jobGroup)
					.startNow()
					.build();
		}

		try {
			if (jobObject != null) {
				// The payload is stored under the key "jobObject", which must match the key the
				// job class reads.
				job.getJobDataMap().put("jobObject", jobObject);
			}
			// schedule it
			Date jobDate = scheduler.scheduleJob(job, trigger);
			logger.debug("Job created and will fire: " + jobDate);
		} catch (SchedulerException e) {
			logger.error("Failed to create job for scheduler: " + e.getMessage());
			// Only the "will never fire" rejection yields null. Other scheduling failures still
			// return the built but unscheduled JobDetail.
			if (e.getMessage().contains("will never fire")) {
				job = null;
			}
		}

		return job;
	}

	/**
	 * Checks if a job of given name is currently running in scheduler
	 * @param jobName Name of Job
	 * @return boolean
	 */
    public boolean isJobActive(String jobName) {
        try {
            // Reports false whenever the scheduler is stopped or in standby, whatever the job
            // state.
            if (scheduler.isStarted() && !scheduler.isInStandbyMode()) {
    			logger.trace("SCHEDULER: checking job:  " + jobName);
    			if (scheduler.getCurrentlyExecutingJobs().size() > 0) {
                    for (JobExecutionContext jCtx : scheduler.getCurrentlyExecutingJobs()) {
                        // Matches on name only and ignores case and group, so a same-named job in
                        // any group counts.
                        if (jCtx.getJobDetail().getKey().getName().equalsIgnoreCase(jobName)) {
                            logger.trace("SCHEDULER: job is running: " + jCtx.getJobDetail().getKey() + " since: " + jCtx.getFireTime());
                            return true;
                        }
                    }
    			}
        	} else {
				logger.error("SCHEDULER: ERROR, scheduler not running!!!");
	        }
        } catch (SchedulerException e) {
        	logger.error("SCHEDULER: ERROR:" + e.getMessage());
        } catch (Exception e) {
			logger.error("STATUS: ERROR:" + e.getMessage());
		}
    	return false;
    }

	/**
	 * Get next executing time for job
	 * @param jobDetail JobDetail
	 * @return Date
	 */
    public Date getNextExecute(JobDetail jobDetail) {
        try {
        	if (scheduler.isStarted() && !scheduler.isInStandbyMode()) {
    			logger.trace("SCHEDULER: checking job:  " + jobDetail.getKey().getName());
                for (String groupName : scheduler.getJobGroupNames()) {
                    for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(groupName))) {
    					String jobName = jobKey.getName();
    					String jobGroup = jobKey.getGroup();
    					if (jobKey.getName().equals(jobDetail.getKey().getName()) && jobKey.getGroup().equals(jobDetail.getKey().getGroup()) ) {
	    					//get job's triggers
	    					@SuppressWarnings("unchecked")
	    					List<Trigger> triggers = (List<Trigger>) scheduler.getTriggersOfJob(jobKey);
	    					// Uses the first trigger only; addJob attaches exactly one. An empty
	    					// list throws and ends in the generic catch, which returns null.
	    					Date nextFireTime = triggers.get(0).getNextFireTime();
	    					// Once a trigger has no further fire time, this falls back to its last
	    					// one.
	    					if (nextFireTime == null) nextFireTime = triggers.get(0).getFinalFireTime();
	    					logger.trace("SCHEDULER: getNextExecute: " + nextFireTime + "\tJobGroup: " + jobGroup + "\tJobName: " + jobName);
	    					return nextFireTime;
    					}
                    }
                }
        	} else {
				logger.error("SCHEDULER: ERROR, scheduler not running!!!");
	        }
        } catch (SchedulerException e) {
        	logger.error("SCHEDULER: ERROR:" + e.getMessage());
        } catch (Exception e) {
			logger.error("STATUS: ERROR:" + e.getMessage());
		}
    	return null;
    }
    
	/**
	 * Checks if triggered job of given name exists in scheduler
	 * @param jobName Name of Job
	 * @param groupName Name of Job group
	 * @return boolean
	 */
    public boolean checkExists(String jobName, String groupName) {
        try {
        	// Checks the job key, not a trigger.
        	return scheduler.checkExists(new JobKey(jobName, groupName));
        } catch (SchedulerException e) {
        	logger.error("SCHEDULER: ERROR:" + e.getMessage());
        } catch (Exception e) {
			logger.error("STATUS: ERROR:" + e.getMessage());
		}
    	return false;
    }
    
	
    
    /**
     * Polls once per second until the trigger with the job's name and group is COMPLETE, ERROR or
     * NONE. A repeating cron trigger without an end date stays NORMAL, so waiting on it never
     * returns.
     */
    public void waitForJob(String name, String groupName) throws SchedulerException, InterruptedException {
    	JobKey jobKey = new JobKey(name, groupName); 
        while (true) {
            Trigger.TriggerState jobState = scheduler.getTriggerState(TriggerKey.triggerKey(jobKey.getName(), jobKey.getGroup()));

            if (jobState == Trigger.TriggerState.COMPLETE) {
            	logger.trace(name + " - Job completed successfully.");
                break; // Exit the loop if the job has completed
            } else if (jobState == Trigger.TriggerState.ERROR || jobState == Trigger.TriggerState.NONE){
            	logger.warn(name + " - Job encountered an error or does not exist.");
                break; // Exit the loop if the job has not completed but is not running
            }
            // Wait for a short period before checking the job status again
            TimeUnit.SECONDS.sleep(1);
        }
    }
    
}
