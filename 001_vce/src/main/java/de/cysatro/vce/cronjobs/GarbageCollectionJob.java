/*
 * Scheduled job that asks the JVM for a garbage collection and logs the start and the finish; it
 * takes no shared lock and has no world-ready check.
 */
package de.cysatro.vce.cronjobs;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class GarbageCollectionJob extends JobTemplate implements Job {

	final static Logger logger = LogManager.getLogger(GarbageCollectionJob.class
			.getName());

	public synchronized void execute(JobExecutionContext context)
			throws JobExecutionException {
	    try {
			logger.debug("SCHEDULER: Starting GarbageCollectionJob...");
            // This is only a request, and the JVM may ignore it.
            System.gc();
			logger.debug("SCHEDULER: Finished GarbageCollectionJob.");
		}catch (Exception e) {
			logger.error("SCHEDULER: ERROR:" + e.getMessage());
		}
	}

}
