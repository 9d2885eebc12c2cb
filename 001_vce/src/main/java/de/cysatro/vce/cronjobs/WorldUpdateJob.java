/*
 * Pushes pending cache changes to LDAP, then resynchronizes the world from LDAP, under the shared
 * SchedulerController.jobRunning lock so the status and workstation jobs wait meanwhile.
 * SchedulerController registers it both as the recurring WorldUpdate cron job and as the immediate
 * WorldInit run. A run that finds the world not yet marked as run once blocks until the sync
 * finishes and then sets that flag, which WSUpdateJob waits for.
 */
package de.cysatro.vce.cronjobs;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.world.WorldController;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * WorldUpdateJob is called from the scheduler to write pending cache changes to
 * the LDAP server and to read the world from the LDAP server to the cache
 * 
 */
@DisallowConcurrentExecution
public class WorldUpdateJob extends JobTemplate implements Job {
	final static Logger logger = LogManager.getLogger(WorldUpdateJob.class.getName());
	static boolean isRunning = false;

	@Override
	public synchronized void execute(JobExecutionContext context) throws JobExecutionException {
		synchronized (SchedulerController.jobRunning) {
			VCEEnv vceEnv = getVCEEnvFromJobContext(context);
			if (!isRunning && !WorldController.shutdown) {
				try {
					isRunning = true;
					// wait for maximum of 10 intervals (5 secs) for filesystem plugin to start while the world has schools
					int waitCount = 0;
					// Waits for a file-system plugin for up to 10 polls of 5000 ms, about 50
					// seconds, but only while a world with schools exists. With no world or no
					// schools it does not wait.
					while (waitCount < 10 && vceEnv.getWorldController().getWorld() != null && vceEnv.getWorldController().getSchools().size() > 0 && (vceEnv.getPluginManager().getFileSystemPlugin() == null || vceEnv.getPluginManager().getFileSystemPlugin().size() < 1)) {
						logger.debug("SCHEDULER: Waiting for FileSystemPlugin...");
						Thread.sleep(5000);
						waitCount++;
					}
					// Without a file-system plugin the cache write is skipped and only the sync
					// below runs.
					if (vceEnv.getWorldController().getWorld() != null && vceEnv.getPluginManager().getFileSystemPlugin() != null && vceEnv.getPluginManager().getFileSystemPlugin().size() > 0) {
						logger.debug("SCHEDULER: Starting writing from cache to ldap objects...");
						try {
							vceEnv.getWorldController().checkObjects();
						} catch (Exception e) {
							logger.error("WorldWriteJob: Failed to checkObjects" + e.getMessage());
							e.printStackTrace();
						}
						try {
							if (!vceEnv.getWorldController().nothing2Write()) {
								vceEnv.getWorldController().writeObjects2LDAP();
							}
						} catch (Exception e) {
							logger.error("WorldWriteJob: Failed to writeObjects2LDAP" + e.getMessage());
							e.printStackTrace();
						}
						logger.debug("SCHEDULER: Finished writing from cache to ldap objects.");
					} 

					logger.debug("SCHEDULER: Starting world update trigger...");
					vceEnv.getWorldController().syncWorld();
					logger.debug("SCHEDULER: Finished world update trigger.");

					try {
						if (!WorldController.isRunOnce()) {
							// Polls every 2 seconds, and the flag is also set if shutdown ends the
							// wait before the sync completes.
							while (!vceEnv.getWorldController().isSynced() && !WorldController.shutdown) {
								Thread.sleep(2000);
							}
							WorldController.setRunOnce(true);
						}
					} catch (Exception e) {
						e.printStackTrace();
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
