/*
 * Asks every AppDB plugin to refresh its workstations, but only once WorldUpdateJob has marked the
 * first world sync complete through WorldController.isRunOnce(). Until then each run only logs,
 * and the next fire tries again.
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
 * WSUpdateJob is called from the scheduler to update the workstations of all
 * AppDB plugins once the world is ready
 * 
 */
@DisallowConcurrentExecution
public class WSUpdateJob extends JobTemplate implements Job {
	final static Logger logger = LogManager.getLogger(WSUpdateJob.class.getName());
	static boolean isRunning = false;

	@Override
	public synchronized void execute(JobExecutionContext context) throws JobExecutionException {
		synchronized (SchedulerController.jobRunning) {
			VCEEnv vceEnv = getVCEEnvFromJobContext(context);
			// isRunning is set and cleared inside the shared jobRunning lock, and finally resets
			// it even when the world was not ready, so a later run finds it false again.
			if (!isRunning) {
			
				try {
					if (vceEnv.getWorldController() != null && WorldController.isRunOnce()) {
						isRunning = true;
			
						logger.debug("SCHEDULER: Starting ws update trigger ...");
						for (AppDBPlugin plugin : vceEnv.getPluginManager().getAppDBPlugin().values()) {
							plugin.getWorkstations();
						}
						logger.debug("SCHEDULER: Finished ws update trigger.");
					} else {
			            logger.debug("World not ready - waiting...");
			        }
				} catch (Exception e) {
					logger.error("SCHEDULER: ERROR:" + e.getMessage());
				} finally {
					isRunning = false;
				}
			}
		}
	}
}
