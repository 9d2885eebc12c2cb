/*
 * Logs a periodic status report: currently executing scheduler jobs with their fire, end,
 * previous, next, scheduled and final times, the next fire time of every registered job, then LDAP
 * pool and update-interval data, database entity counts, JVM heap figures and license details. The
 * report runs while holding the static SchedulerController.jobRunning monitor, which WSUpdateJob
 * and WorldUpdateJob also hold, so it never interleaves with their work. When the scheduler is
 * stopped, in standby or the world is shutting down, only the scheduler section is skipped. Any
 * exception ends the report early and is only logged, never passed to Quartz.
 */
package de.cysatro.vce.cronjobs;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.world.WorldController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * Status Job - prints scheduler, LDAP, database, heap and license statistics
 * 
 */
public class StatusJob extends JobTemplate implements Job
{
	final static Logger logger = LogManager.getLogger(StatusJob.class.getName());

	@Override
	public synchronized void execute(JobExecutionContext context)
			throws JobExecutionException {
		
		// The method's own synchronized locks only this job instance, so this static monitor is
		// what keeps the report apart from the other jobs. A report therefore waits while an
		// update job sleeps inside the same lock.
		synchronized (SchedulerController.jobRunning) {
		
			// get date format
			SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			
			// get VCE environment
			VCEEnv vceEnv = getVCEEnvFromJobContext(context);
	
			try {
				if (vceEnv.getScheduler().isStarted() && !vceEnv.getScheduler().isInStandbyMode() && !WorldController.shutdown) {
					logger.debug("##### Scheduler statistics ######");
					logger.debug("SCHEDULER: Scheduler is alive and has " + vceEnv.getScheduler().getCurrentlyExecutingJobs().size() + " running jobs:");
					if (vceEnv.getScheduler().getCurrentlyExecutingJobs().size() > 0) {
						for (JobExecutionContext jCtx : vceEnv.getScheduler().getCurrentlyExecutingJobs()) {
							// The UNTIL part is appended only when the trigger has an end time,
							// and cron triggers built without start and end dates have none.
							logger.debug("SCHEDULER: RUNNING: " + jCtx.getJobDetail().getKey() + " SINCE: " + dateformat.format(jCtx.getFireTime()) + (jCtx.getTrigger().getEndTime() != null ? " UNTIL: " + dateformat.format(jCtx.getTrigger().getEndTime()) + "" : ""));
							// The remaining times are logged at trace level, and only when Quartz
							// reports them; for example, a trigger that will not fire again has no
							// next fire time.
							if (jCtx.getTrigger().getPreviousFireTime() != null) logger.trace("SCHEDULER: RUNNING: " + jCtx.getJobDetail().getKey() + " PREV: " + dateformat.format(jCtx.getTrigger().getPreviousFireTime()));
							if (jCtx.getTrigger().getNextFireTime() != null) logger.trace("SCHEDULER: RUNNING: " + jCtx.getJobDetail().getKey() + " NEXT: " + dateformat.format(jCtx.getTrigger().getNextFireTime()));
							if (jCtx.getScheduledFireTime() != null) logger.trace("SCHEDULER: RUNNING: " + jCtx.getJobDetail().getKey() + " SCHED: " + dateformat.format(jCtx.getScheduledFireTime()));
							if (jCtx.getTrigger().getFinalFireTime() != null) logger.trace("SCHEDULER: RUNNING: " + jCtx.getJobDetail().getKey() + " FINAL: " + dateformat.format(jCtx.getTrigger().getFinalFireTime()));
						}
					}
					logger.debug("SCHEDULER: ---");
					for (String groupName : vceEnv.getScheduler().getJobGroupNames()) {
						for (JobKey jobKey : vceEnv.getScheduler().getJobKeys(GroupMatcher.jobGroupEquals(groupName))) {
							String jobName = jobKey.getName();
							String jobGroup = jobKey.getGroup();
							//get job's triggers
							@SuppressWarnings("unchecked")
							List<Trigger> triggers = (List<Trigger>) vceEnv.getScheduler().getTriggersOfJob(jobKey);
							// Only the first trigger of each job is read, matching
							// SchedulerController, which schedules each job it adds with one
							// trigger. A job with no trigger raises an exception that ends the
							// report.
							Date nextFireTime = triggers.get(0).getNextFireTime();
							// When no further fire time exists, the trigger's final fire time is
							// shown instead.
							if (nextFireTime == null) nextFireTime = triggers.get(0).getFinalFireTime();
							logger.debug("SCHEDULER: NextExecute: " + dateformat.format(nextFireTime) + "\tJobGroup: " + jobGroup + "\tJobName: " + jobName);
						}
					}
				} else {
					logger.error("SCHEDULER: ERROR, scheduler not running!!!");
				}
				
				// print ldap information
				printLDAPInfo(vceEnv);
	
				// print database information
				printDBInfo(vceEnv);
				
				// print information about java heap utillization
				printHeapStats();
				
				// print license information
				printLicense(vceEnv);
	        } catch (SchedulerException e) {
	        	// Scheduler errors land here, and the generic catch below takes any other
	        	// exception, including one from the LDAP, database or license helpers. In both
	        	// cases the sections after the failing one are skipped.
	        	logger.error("SCHEDULER: ERROR:" + e.getMessage());
			} catch (Exception e) {
				logger.error("STATUS: ERROR:" + e.getMessage());
			}
		}
	}
	
	/**
	 * Print databse information entity statistics
	 * @param vceEnv VCEEnv Environment
	 */
	private void printDBInfo(VCEEnv vceEnv) {
		// Each count getter's return value is logged as returned, with no label added here, unlike
		// printWorldStats, which puts a label before each count.
		logger.info("##### DB H2 statistics ###########");
		logger.info("World: vCE4 Version: 4.1.0 Build: " + VCEEnv.PRODUCT_BUILD);
		logger.info(vceEnv.getDbHelper().getMasterBeanCount());
		logger.info(vceEnv.getDbHelper().getSchoolCount());
		logger.info(vceEnv.getDbHelper().getAdminCount());
		logger.info(vceEnv.getDbHelper().getStudentCount());
		logger.info(vceEnv.getDbHelper().getTeacherCount());
		logger.info(vceEnv.getDbHelper().getGradeCount());
		logger.info(vceEnv.getDbHelper().getCourseCount());
		logger.info(vceEnv.getDbHelper().getProjectCount());
		logger.info(vceEnv.getDbHelper().getLectureCount());
		logger.info(vceEnv.getDbHelper().getWSCount());
		logger.info(vceEnv.getDbHelper().getRoomCount());
		logger.info(vceEnv.getDbHelper().getResCount());
		logger.info(vceEnv.getDbHelper().getAppsCount());
		logger.info(vceEnv.getDbHelper().getExamCount());
		logger.info(vceEnv.getDbHelper().getFilePacksCount());
		logger.info(vceEnv.getDbHelper().getFileCount());
	}
	
	/**
	 * Print ldap information
	 * @param vceEnv VCEEnvironment
	 */
	private void printLDAPInfo(VCEEnv vceEnv) {
		logger.info("##### LDAP statistics ###########");
		logger.info(vceEnv.getLdapManager().checkPool());
		logger.info("LDAP Update interval: " + VCEEnv.vceProperties.getProperty("vce.ldap.updateInterval", "15") + " min");
		// The trace line converts the interval from minutes to milliseconds, so the default 15
		// gives 15 × 60 × 1000 = 900000 ms. A non-numeric property makes Long.parseLong throw,
		// which execute catches, so the database, heap and license sections are then skipped.
		logger.trace("LDAP Update interval: " + Long.parseLong(VCEEnv.vceProperties.getProperty("vce.ldap.updateInterval", "15")) * 60 * 1000L + " ms");
	}
	
	/**
	 * Print world statistics
	 * @param vceEnv VCEEnvironment
	 */
	@SuppressWarnings("unused")
	private void printWorldStats(VCEEnv vceEnv) {
		logger.info("##### World statistics ###########");
		logger.info("World: vCE4 Version: 4.1.0 Build: " + VCEEnv.PRODUCT_BUILD);
		logger.info("Schools: " + vceEnv.getDbHelper().getSchoolCount());
		logger.info("Admins: " + vceEnv.getDbHelper().getAdminCount());
		logger.info("Students: " + vceEnv.getDbHelper().getStudentCount());
		logger.info("Teachers: " + vceEnv.getDbHelper().getTeacherCount());
		logger.info("Grades: " + vceEnv.getDbHelper().getGradeCount());
		logger.info("Courses: " + vceEnv.getDbHelper().getCourseCount());
		logger.info("Projects: " + vceEnv.getDbHelper().getProjectCount());
		logger.info("Lectures: " + vceEnv.getDbHelper().getLectureCount());
		logger.info("Workstations: " + vceEnv.getDbHelper().getWSCount());
		logger.info("Rooms: " + vceEnv.getDbHelper().getRoomCount());
		logger.info("Reservations: " + vceEnv.getDbHelper().getResCount());
		logger.info("Apps: " + vceEnv.getDbHelper().getAppsCount());
		logger.info("Exams: " + vceEnv.getDbHelper().getExamCount());
		logger.info("FilePackages: " + vceEnv.getDbHelper().getFilePacksCount());
	}
	
	/**
	 * Print heap utilization
	 */
	private void printHeapStats() {
		// Bytes per mebibyte (1024 × 1024), held as a double so the divisions below give fractions
		// rather than truncated whole megabytes.
		double mb = 1048576;
		Runtime runtime = Runtime.getRuntime();
		logger.info("##### Java Heap utilization #####");
		// Used memory is the allocated heap minus its free part. Multiplying by 100, rounding and
		// dividing by 100 keeps two decimals, so 123456789 bytes gives 117.7376 MB, logged as
		// 117.74.
		logger.info("Used Memory:\t" + (Math.round(((runtime.totalMemory()-runtime.freeMemory())/mb)*100.0)/100.0) + " MB");
		logger.info("Free Memory:\t" + (Math.round((runtime.freeMemory()/mb)*100.0)/100.0) + " MB");
		logger.info("Heap size:  \t" + (Math.round((runtime.totalMemory()/mb)*100.0)/100.0) + " MB");
		logger.info("Max heap size:\t" + (Math.round((runtime.maxMemory()/mb)*100.0)/100.0) + " MB");
		logger.info("##################################");
	}
	
	/**
	 * Print license information
	 * @param vceEnv VCE environment
	 */
	private void printLicense(VCEEnv vceEnv) {
		// The license section is left out when no license is loaded, and the validity and
		// maintenance dates below are each optional too.
		if (vceEnv.getLicenseManager().getLicense() != null) {
			// get date format
			SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy");
			logger.info("##### VCE4 Lizenz #####");
			logger.info("Customer:\t" + vceEnv.getLicenseManager().getLicense().getName());
			logger.info("Used seats:\t" + vceEnv.getLicenseManager().getLicense().getUsedSeats());
			logger.info("Valid seats:\t" + vceEnv.getLicenseManager().getLicense().getValidUsers());
			if (vceEnv.getLicenseManager().getLicense().getValidUntil() != null) logger.info("Valid until:\t" + dateformat.format(vceEnv.getLicenseManager().getLicense().getValidUntil()));
			if (vceEnv.getLicenseManager().getLicense().getMaintenanceUntil() != null) logger.info("Maintenance until:\t" + dateformat.format(vceEnv.getLicenseManager().getLicense().getMaintenanceUntil()));
			logger.info("#######################");
		}
	}
}
