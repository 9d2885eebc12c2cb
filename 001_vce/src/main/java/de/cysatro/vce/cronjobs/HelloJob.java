package de.cysatro.vce.cronjobs;

import de.cysatro.vce.webservices.NotifySocket;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job that pings the clients to check
 * if a client is still connected
 */


public class HelloJob extends JobTemplate implements Job {

	
	/**
	 * Not marked DisallowConcurrentExecution, so Quartz may run firings of this job in parallel.
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		NotifySocket.pingClientsThreaded();
	}

}
