/*
 * Refreshes app data on a schedule by calling getApps on every registered AppDBPlugin once the
 * world controller exists and has run once. Like the directory sync job, it holds the
 * SchedulerController.jobRunning lock and uses its own static isRunning flag, which finally resets
 * after every run.
 */
package de.cysatro.vce.cronjobs;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.plugins.appdb.AppDBPlugin;
import de.cysatro.vce.world.WorldController;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job that updates apps
 */

@DisallowConcurrentExecution
public class AppUpdateJob extends JobTemplate implements Job {

	final static Logger logger = LogManager.getLogger(AppUpdateJob.class
			.getName());
	static boolean isRunning = false;

	public synchronized void execute(JobExecutionContext context)
			throws JobExecutionException {
		synchronized (SchedulerController.jobRunning) {
			VCEEnv vceEnv = getVCEEnvFromJobContext(context);
			if (!isRunning) {
				try {
							if (vceEnv.getWorldController() == null
									|| !WorldController.isRunOnce()) {
										logger.debug("World not ready - waiting...");
									} else {
										isRunning = true;
										logger.debug("SCHEDULER: Starting app update trigger ...");
										for (AppDBPlugin plugin : vceEnv.getPluginManager().getAppDBPlugin().values()) {
												// The returned apps are not used here, so any effect
												// comes from the plugin call itself.
												plugin.getApps();
							}
            				logger.debug("SCHEDULER: Finished app update trigger.");
		}
            }catch (Exception e) {
			// Only the exception message is logged.
			logger.error("SCHEDULER: ERROR:" + e.getMessage());
		}finally {
			isRunning = false;
		}
		}
		}
	}

}
