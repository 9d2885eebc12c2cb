/*
 * Imports people and groups from the directory on a schedule: once the world has loaded, it reads
 * an Integer stored under "jobObject" in the job data map and passes it to importObjects on every
 * registered DirectoryPlugin. Each run holds the lock on SchedulerController.jobRunning, the same
 * lock AppUpdateJob takes. The static isRunning flag marks a run in progress until finally clears
 * it.
 */
package de.cysatro.vce.cronjobs;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.plugins.vault.DirectoryPlugin;
import de.cysatro.vce.world.WorldController;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job for periodically import people / groups from active
 * directory.
 */

@DisallowConcurrentExecution
public class ADSyncJob extends JobTemplate implements Job {

	final static Logger logger = LogManager.getLogger(ADSyncJob.class
			.getName());
	/**
	 * Static, so it is shared by every instance of this job, and it is reset in finally even when
	 * no import started.
	 */
	static boolean isRunning = false;

	public synchronized void execute(JobExecutionContext context)
			throws JobExecutionException {
		synchronized (SchedulerController.jobRunning) {
			VCEEnv vceEnv = getVCEEnvFromJobContext(context);
			if (!isRunning) {
				try {
					// Until the world controller exists and has run once, the run only logs and
					// ends.
					if (vceEnv.getWorldController() == null
							|| !WorldController.isRunOnce()) {
						logger.debug("World not ready - waiting...");
					} else {
						Object vceType = context.getJobDetail().getJobDataMap()
								.get("jobObject");
						// A missing or non-Integer value skips the import without any log entry.
						if (vceType != null && vceType instanceof Integer) {
							isRunning = true;
							logger.debug("SCHEDULER: Starting directory sync trigger ...");
							for (DirectoryPlugin plugin : vceEnv.getPluginManager()
									.getDirectoryPlugin().values()) {
								plugin.importObjects((Integer)vceType);
							}
                        logger.debug("SCHEDULER: Finished directory sync trigger.");
					}
				
				}
			} catch (Exception e) {
			logger.error("SCHEDULER: ERROR:" + e.getMessage());
		}finally {
			isRunning = false;
		}
		}
		}
	}

}
