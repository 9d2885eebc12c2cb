/*
 * Quartz job that, under the lock on the shared SchedulerController.jobRunning object, loads the
 * environment from the job context and guards its body with the static isRunning flag.
 */
package de.cysatro.vce.cronjobs;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@DisallowConcurrentExecution
public class WorldWriteJob extends JobTemplate implements Job {
    
    static final Logger logger = LogManager.getLogger(WorldWriteJob.class.getName());
    static boolean isRunning = false;

    @Override public synchronized void execute(JobExecutionContext jec) throws JobExecutionException {
        // Any other code that locks this same object waits until this job leaves the block, and
        // the reverse.
        synchronized(SchedulerController.jobRunning){
            getVCEEnvFromJobContext(jec);   
            if(!isRunning){
                try{
                    isRunning = true;
                }catch(Exception ex) {
                    logger.error("SCHEDULER: ERROR:"+ex.getMessage());
                }finally{
                    // The flag is cleared here even when an exception was caught.
                    isRunning = false;
                }                      
            }
        }
    }    

}
