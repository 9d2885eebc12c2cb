package de.cysatro.vce.cronjobs;

import de.cysatro.vce.VCEEnv;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;

/** Base of the scheduler's jobs: hands them the VCEEnv that VCEEnv put into the scheduler context. */
public abstract class JobTemplate {

	protected VCEEnv getVCEEnvFromJobContext(JobExecutionContext context) throws JobExecutionException {
		try {
			VCEEnv vceEnv = (VCEEnv) context.getScheduler().getContext().get("VCEEnv");
			if (vceEnv == null) {
				throw new JobExecutionException("No VCEEnv in the scheduler context");
			}
			return vceEnv;
		} catch (SchedulerException e) {
			throw new JobExecutionException(e);
		}
	}
}
