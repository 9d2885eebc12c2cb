/*
 * Drives one reservation or exam from start to end within a single execution. It waits for the
 * world to load, takes the Reservation from the job data map, marks it running and persists it,
 * then prepares the members: exam users, exam homes, notifications, apps and filepack. It then
 * polls every five seconds until the computed end or until the stored copy is stopped, deploying
 * the filepack to members added meanwhile. Afterwards it releases the members, collects the
 * filepack, removes apps and notifies clients, and if the reservation is still running it resets
 * it and calls updateJob.
 */
package de.cysatro.vce.cronjobs;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.world.Exam;
import de.cysatro.vce.world.ExamStudent;
import de.cysatro.vce.world.FilePackage;
import de.cysatro.vce.world.MasterBean;
import de.cysatro.vce.world.Person;
import de.cysatro.vce.world.Reservation;
import de.cysatro.vce.world.WorkstationCommand;
import de.cysatro.vce.world.WorldController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ReservationDummyJob extends JobTemplate implements Job {

	/**
	 * Set anew on each execute from the job data map and read through getRes.
	 */
	private Reservation res;
	final static Logger logger = LogManager.getLogger(ReservationDummyJob.class
			.getName());

	public void execute(JobExecutionContext context) throws JobExecutionException {
		
		// Blocks this worker thread, polling every five seconds, until the world has loaded once;
		// an interrupt is only printed and the wait goes on.
		while (!WorldController.isRunOnce()) {
            try {
                Thread.sleep(5_000);
                logger.debug("Reservation start pending cause world not loaded...");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        VCEEnv vceEnv = getVCEEnvFromJobContext(context);
		SimpleDateFormat dateformat = new SimpleDateFormat("HH:mm"); 

		try {

			// A missing jobObject leaves res null, so the getter two lines down throws, and a
			// value of another type fails the cast; both cases end the run in the outer catch.
			res = (Reservation) context.getJobDetail().getJobDataMap().get("jobObject");
			logger.debug("Reservation: "+res);
			logger.trace("Reservation start: "+res.getNextStartDate());
			logger.trace("Reservation end: "+res.getNextEndDate());
			res.setRunning(true);
			res.createUpdateH2Object(true, false);

			long runUntil;
			// For a non-exam reservation with a cron string and a positive duration, the end is
			// the duration in milliseconds minus the minutes already past the hour. For example,
			// 5,400,000 ms fired at 10:05 gives now plus 5,100,000 ms, about 11:30; seconds are
			// not subtracted. Otherwise the trigger's end time is used, and with neither the end
			// is now, so the wait loop is skipped.
			if ((!(res instanceof Exam) && res.getDuration() != null && res.getDuration() > 0 && res.getCronString() != null && res.getCronString().length() > 0)) {
				runUntil = System.currentTimeMillis() + (res.getDuration() - (new Date().getMinutes() * 60 * 1000));
				logger.debug("Reservation started and will run until: " + new Date(runUntil));
			} else if (context.getTrigger().getEndTime() != null) {
				runUntil = context.getTrigger().getEndTime().getTime();
				logger.debug("Reservation started and will run until: " + context.getTrigger().getEndTime());
			} else {
				runUntil = System.currentTimeMillis();
			}

			if (res != null) { //prepare reservation
				// These steps share one catch, so a failure in exam users or app assignment skips
				// the rest of the preparation. Permissions, notifications and the filepack deploy
				// have their own catches and do not stop it.
				try {

					//examuser
					res.enableExamUsers();
					res.setPWD4Users();

					// Homeverzeichnis für Prüfungsteilnehmer setzen

					if (res.getChildren() != null) {
						for (String childID : res.getChildren()) {
							if (vceEnv.getWorldController().objectExists(childID)) {
								MasterBean child = vceEnv.getWorldController().getObject(childID);

								// Only exam students get a home and permissions, on the exam path
								// plus the reservation display name plus the member name, with the
								// rights string RWCEMF.
								if (child != null && child instanceof ExamStudent) {
									((ExamStudent) child).setExamHome(res.getDisplayName());
									String basePath = vceEnv.getPluginManager().getFileSystemPlugin().get(res.getSchoolID()).getExamPath();
									String examPath = basePath + "/" + res.getDisplayName();
									try {
										vceEnv.getPluginManager().getFileSystemPlugin().get(res.getSchoolID()).setPermissions(examPath + "/" + child.getName(), child, "RWCEMF");
									} catch (Exception e) {
										logger.error("Failed to set permissions in reservation: " + e.getMessage());
									}
									Person manager = ((ExamStudent) child).getManagerBean();
									// The manager is warned only when both the person and their
									// registered workstation report online.
									if (manager != null
											&& manager.getRegisteredWorkstationBean() != null
											&& manager.getRegisteredWorkstationBean().getIsOnline()
											&& manager.getIsOnline()) {

										manager.sendToRegisteredWS(new WorkstationCommand("balloon", "on", new Date(runUntil),
												"Achtung es wird zur Prüfung '" + res.getDisplayName() + "' angemeldet!" + "\nGeplantes Ende: " + dateformat.format(new Date(runUntil))));
									}

								}
							}
						}
					}
					//send to RES members

					try {
						if (res instanceof Exam) {
							res.notifyClients(new WorkstationCommand("balloon", "on", new Date(runUntil), "Laufende Prüfung '" + res.getDisplayName() + "'! \\nGeplantes Ende: " + dateformat.format(new Date(runUntil))));
						} else {
							res.notifyClients(new WorkstationCommand("balloon", "on", new Date(runUntil), "Laufende Reservierung '" + res.getDisplayName() + "'! \\nGeplantes Ende: " + dateformat.format(new Date(runUntil))));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					//install apps
					if (res.getAssignedApps() != null && res.getAssignedApps().size() > 0 && res.getChildren() != null) {
						logger.debug("Reservation assigning apps...");
						// Exams first strip all apps from the members so that only the assigned
						// ones remain; plain reservations keep the existing apps and also get a
						// startRes on command.
						if (res instanceof Exam) {
							logger.debug("Reservation assigning exam apps...");
							vceEnv.getPluginManager().getAppDBPlugin().get(res.getSchoolID()).removeAllApps(res.getChildren());
							vceEnv.getPluginManager().getAppDBPlugin().get(res.getSchoolID()).assignApps(res.getAssignedAppsDN(), res.getChildren());
						} else {
							logger.debug("Reservation assigning apps...");
							vceEnv.getPluginManager().getAppDBPlugin().get(res.getSchoolID()).assignApps(res.getAssignedAppsDN(), res.getChildren());
							res.notifyClients(new WorkstationCommand("startRes", "on", new Date(runUntil), res.getObjID()));
						}
						//refresh apps on ws
						vceEnv.getPluginManager().getClientCommunication().refreshApps(res);
					}

					// Deploy filepack files to all members
					try {
						FilePackage filepack = res.getFilepackBean();
						if (filepack != null && res.getChildren() != null) {
							logger.info("Deploying filepack '{}' for reservation '{}'", filepack.getDisplayName(), res.getDisplayName());
							filepack.deployToMembers(vceEnv, res.getChildren());
						}
					} catch (Exception e) {
						logger.error("ReservationJob filepack deploy failed: " + e.getMessage());
					}

				} catch (Exception e) {
					logger.error("ReservationJob prepare failed: " + e.getMessage());
				}
			}
			
				try {
					// This runs even if preparation failed, so the members stay reserved for the
					// whole wait.
					res.setChildsReserved();
				} catch (Exception e) {
					logger.error("ReservationJob error reserving childs: " + e.getMessage());
				}

			// Track PCs that received the filepack deploy for collect
			Set<String> deployedMembers = res.getChildren() != null
					? new HashSet<>(res.getChildren()) : new HashSet<>();

			//run until defined time is reached
			while (runUntil > System.currentTimeMillis() && res.getIsRunning()) {
				// Each pass sleeps five seconds; the loop ends once runUntil has passed or res is
				// marked not running.
				try {
					Thread.sleep(5000);
				} catch (Exception e) {
					logger.error("ReservationJob error waiting: " + e.getMessage());
				}

				// Detect newly added members and deploy filepack to them
				try {
					// endReservation ends the stored reservation, not this copy: it clears running and
					// moves the end to now; the write-back may then delete it
					Reservation stored = vceEnv.getWorldController().objectExists(res.getObjID())
							? (Reservation) vceEnv.getWorldController().getObject(res.getObjID()) : null;
					// Because && binds tighter than ||, the local copy stops when the stored
					// reservation is gone, or when it is not running and its end date lies in the
					// past.
					if (stored == null || !stored.getIsRunning() && stored.getEndDate() != null && stored.getEndDate().before(new Date())) {
						res.setRunning(false);
					}
					FilePackage filepack = res.getFilepackBean();
					if (filepack != null && res.getChildren() != null) {
						// The current members are compared with deployedMembers. That set starts
						// as every member present at start, whether or not the first deploy ran,
						// so only later additions get the deploy and are then remembered for the
						// collect.
						Set<String> newMembers = new HashSet<>(res.getChildren());
						newMembers.removeAll(deployedMembers);
						if (!newMembers.isEmpty()) {
							logger.info("Deploying filepack to {} new member(s) added during reservation '{}'",
									newMembers.size(), res.getDisplayName());
							filepack.deployToMembers(vceEnv, newMembers);
							deployedMembers.addAll(newMembers);
						}
					}
				} catch (Exception e) {
					logger.error("ReservationJob filepack deploy to new member failed: " + e.getMessage());
				}
			}

			try {
				res.setChildsNotReserved();
			} catch (Exception e) {
				logger.error("ReservationJob error un reserving childs: " + e.getMessage());
			}

			// Collect files from all members that received the filepack deploy
			try {
				FilePackage filepack = res.getFilepackBean();
				// Collects from every tracked member, including those that joined during the run.
				if (filepack != null && !deployedMembers.isEmpty()) {
					logger.info("Collecting filepack '{}' for reservation '{}'", filepack.getDisplayName(), res.getDisplayName());
					filepack.collectFromMembers(vceEnv, deployedMembers, false);
				}
			} catch (Exception e) {
				logger.error("ReservationJob filepack collect failed: " + e.getMessage());
			}
			
			if (res != null) {
				try {
					
					// Exams also disable exam users; both kinds send an off command dated one
					// minute after runUntil.
					if (res instanceof Exam) {
						//exam users
						res.disableExamUsers();

						//send to RES members
						res.notifyClients(new WorkstationCommand("startExam", "off",new Date(runUntil+60000), res.getObjID()));
					} else {
						//send to RES members
						res.notifyClients(new WorkstationCommand("startRes", "off",new Date(runUntil+60000), res.getObjID()));
					}
					
					//remove apps
					if (res.getAssignedApps() != null && res.getAssignedApps().size() > 0 && res.getChildren() != null) {
						logger.debug("Reservation removing apps...");
						vceEnv.getPluginManager().getAppDBPlugin().get(res.getSchoolID()).removeApps(res.getAssignedAppsDN(), res.getChildren());
						vceEnv.getPluginManager().getClientCommunication()
								.refreshApps(res.getChildren());	
					}
					
				} catch (Exception e) {
					logger.error("ReservationJob endphase failed: " + e.getMessage());
				}

			}

			try {
				if (res instanceof Exam) {
					res.notifyClients(new WorkstationCommand("balloon", "on", new Date(runUntil), "Prüfung '" + res.getDisplayName() + "' ist beendet!"));

				} else {
					res.notifyClients(new WorkstationCommand("balloon", "on", new Date(runUntil), "Reservierung '" + res.getDisplayName() + "' ist beendet!"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Only a run that ended by time still has running set. A run stopped through the
			// stored copy already cleared it in the loop, so it skips this reset and rescheduling.
			if (res != null && res.getIsRunning()) { //reservation finished - reset running state
				res.setRunning(false);
				// Recurring reservations pass false to updateJob and one-off ones pass true; the
				// state is then persisted again.
				if (res.getIsRecurring()) {//Update the job to refresh the state
					res.updateJob(false);
				} else {
					res.updateJob(true);
				}
				res.createUpdateH2Object(true, false);
			}

		} catch (Exception e) {
			logger.error("ReservationJob error: " + e.getMessage());
		}
	}

	/**
	 * Returns the reservation loaded by the latest execute on this instance, or null before any
	 * run.
	 */
	public Reservation getRes() {
		return res;
	}

	public void setRes(Reservation res) {
		this.res = res;
	}
}
