package de.cysatro.vce.world;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cysatro.vce.cronjobs.ReservationDummyJob;
import de.cysatro.vce.plugins.filesystem.FileSystemException;
import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.webservices.RequestException;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.Transient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.Job;
import org.quartz.JobDetail;

/**
 * This class represents a reservation object that can be scheduled.
 */

@Entity
@PrimaryKeyJoinColumn(name = "id")
public class Reservation extends MasterBean {

	/**
	 * Public class constructor 
	 */
	public Reservation() {
		// Every reservation is a group; the type codes are used as they stand.
		this.setType(VCEType.RESERVATION);
		this.setContainerType(VCEType.RESERVATION_CONTAINER);
		this.setGroup(true);
		addRelatedType(VCEType.PUPIL);
		addRelatedType(VCEType.TEACHER);
		addRelatedType(VCEType.ROOM);
	}
	
	/**
	 * The cron string for this reservation.
	 */
	private String cronString;

	/**
	 * The start date for this reservation. 
	 */
	@JsonIgnore
	private Date startDate;
	/**
	 * The end date for this reservation.
	 */
	@JsonIgnore
	private Date endDate;
	/**
	 * Is this a recurring reservation (via cronstring)?
	 */
	private boolean isRecurring;
	
	/**
	 * Is this a active reservation?
	 */
	private Boolean isActive = true;
	
	/**
	 * The Scheduler dummy job for this reservation. 
	 */
	@JsonIgnore
	@Transient
	private JobDetail dummyJob;
	/**
	 * The respective job (reservation) group
	 */
	private String resType;
	
	/**
	 * The duration of the reservation.
	 */
	private Long duration;
	
	/**
	 * Neither persisted nor serialised; set only when doCreateUpdate receives a room list.
	 */
	@JsonIgnore
	@Transient
	public ArrayList<String> rooms_Temp = null;
	
	@JsonIgnore
	@Transient
	public ArrayList<String> apps_Temp = null;
	
	/**
	 * Flag for archiving this object after running/expiration.
	 */
	private Boolean doArchive=false;
	
	/**
	 * The password to set for created users.
	 */
	@JsonIgnore
	private String password;
	
	/**
	 * A list of the assigned apps
	 */
	@JsonIgnore
	@Transient
	private List<MasterBean> assignedAppsDN = new ArrayList<MasterBean>();
	
	/**
	 * Not persisted; getAssignedApps recomputes this list from assignedAppsDN.
	 */
	@Transient
	private ArrayList<String> assignedApps = new ArrayList<String>();
	
	/**
	 * Not persisted; when non-null, doCreateUpdate creates per-member exam directories.
	 */
	@Transient
	private ArrayList<String> files;
	
	/**
	 * The ID of the file package assigned to this reservation.
	 */
	@JsonIgnore
	private String filepackageID;
	
	/**
	 * The members of the reservation collected during creation / update.
	 */
	@JsonIgnore
	@Transient 
	private Set<String> tempMembers;
	
	/**
	 * Is this reservation currently executing?
	 */
	private boolean isRunning = false;

	/**
	 * Sets the cronstring for this reservation.
	 * @param cronString the cron string to set.
	 */
	public void setCronString(String cronString) {
		// A non-empty cron string switches recurring on, null or empty switches it off.
		if ((cronString != null) && (cronString.length() > 0)) {
			setRecurring(true);
		} else {
			setRecurring(false);
		}
		this.cronString = cronString;
	}

	/**
	 * Returns a cron string for this reservation.
	 * @return the cron string.
	 */
	public String getCronString() {
		return cronString;
	}


	/**
	 * Returns the recurring flag as boolean
	 * @return the recurring flag
	 */
	public boolean getIsRecurring() {
		return isRecurring;
	}
	
	/**
	 * Sets the recurring flag
	 * @param isRecur the recurring flag
	 */
	public void setRecurring(boolean isRecur) {
		this.isRecurring = isRecur;
	}
	
	/**
	 * Returns the active flag as boolean
	 * @return the active flag
	 */
	public Boolean getIsActive() {
		return isActive;
	}
	
	/**
	 * Returns the endDate of this reservation (its endDate as Date)
	 * @return the endDate as Date
	 */
	public Date getEndDate() {
		return endDate;
	}
	
	/**
	 * Returns the endDate of this reservation as Long (epoch time)
	 * @return the end Date as Long (epoch time)
	 */
	@JsonProperty("endTime")
	public Long getEndDateString(){
		// The Date field is JSON-ignored, so the end is serialised as "endTime" in epoch
		// milliseconds, or null when unset. For example, one second after the epoch gives 1000.
		if (endDate != null){
			return endDate.getTime();
		}else{
			return null;
		}
	}
	
	/**
	 * Returns the startDate of this reservation as Long (epoch time)
	 * @return the start Date as Long (epoch time)
	 */
	@JsonProperty("startTime")
	public Long getStartDateString(){
		// Serialised as "startTime" in epoch milliseconds; null when no start date is set.
		if (startDate != null){
			return startDate.getTime();
		}else{
			return null;
		}
	}
	
	/**
	 * Sets the endDate for the reservation
	 * @param enddate the endDate to set as Date
	 */
	public void setEndDate(Date enddate) {
		this.endDate = enddate;
	}
	
	/**
	 * Sets the active flag
	 * @param active the active flag
	 */
	public void setActive(Boolean active) {
		this.isActive = active;
	}
	
	/**
	 * Returns the startDate of this reservation (its startDate as Date)
	 * @return the startDate as Date
	 */
	public Date getStartDate() {
		return startDate;
	}
	
	/**
	 * Sets the startDate for the reservation
	 * @param startdate the startDate to set as Date
	 */
	public void setStartDate(Date startdate) {
		this.startDate = startdate;
	}

	/**
	 * Get the dummy job for this reservation
	 * @return the dummy Job
	 */
	public JobDetail getDummyJob() {
		return dummyJob;
	}
	
	/**
	 * Set the dummy job for this reservation
	 * @param dJob the dummy Job to set
	 */
	public void setDummyJob(JobDetail dJob) {
		this.dummyJob = dJob;
	}

	/**
	 * Returns the group name to which this job belongs (if any)
	 * @return the group name (if set)
	 */
	public String getResType() {
		return resType;
	}

	/**
	 * Sets the group name to which this job belongs
	 * @param resType the group name to set
	 */
	public void setResType(String resType) {
		this.resType = resType;
	}
	
	/**
	 * This method serves to set ACLs priorities including ACLs, sorting by that.
	 * @return the ACL priority flag level
	 * @see de.cysatro.vce.world.MasterBean#getFlagPrioLevel()
	 */
	@Override
	public Integer getFlagPrioLevel() {
		return Flags.FLAG_PRIO_RESERVATION;
	}

	/**
	 * Creates or updates the reservation, sets its members, rooms and apps, persists it and updates its job.
	 * @param membersM the member container
	 * @param rooms The assigned rooms
	 * @param apps The assigned apps
	 * @param owner the owner
	 * @param doCreate Should the object be created?
	 * @return the hollistic object (in fact this) as Basebean
	 * @throws Exception
	 */
	public MasterBean doCreateUpdate(Set<String> membersM, ArrayList<String> rooms, ArrayList<String> apps, String owner, boolean doCreate) throws Exception {
		if (doCreate) {
			this.setDoCreate(true);
			// If no name is provided, create one in the format R + epoch
			String newName = "R" + System.currentTimeMillis() + "";
			// A name set beforehand is kept. Example: at epoch millisecond 1700000000000 the
			// generated name is R1700000000000.
			if(this.getName() == null) {
				this.setName(newName);
			}
		}
		
		// A null set leaves the current members untouched. A non-null set, even an empty one,
		// replaces them with the members that pass the checks below.
		if (membersM != null) {
			tempMembers = new HashSet<String>();
			
			for (String memberID : membersM) {
				MasterBean bean = vceEnv.getWorldController().getObject(memberID);
				
				// IDs that resolve to no object are dropped without notice.
				if(bean != null) {
					ExamStudent examStudent = null;
					
					// Exam users are made only for type 391 when the school setting
					// "exam.createUser" is "true"; a missing or other value parses as false.
					if(getType() == VCEType.EXAM && Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(getSchoolID(), "exam.createUser"))) {
						// A plain Person is replaced by a new or existing ExamStudent; the Person
						// itself is never added as a member.
						if(bean instanceof Person && !(bean instanceof ExamStudent)) {
							if(((Person)bean).getExamObject() == null) {
								examStudent = new ExamStudent(bean, this);
								logger.debug("Created new exam user for: " + bean);	
							}
							else {
								examStudent = (ExamStudent)((Person)bean).getExamObjectBean();
							}
							
							if(examStudent != null) { 
								examStudent.updateAttributesAndManager(bean, this);	
							}
							
							if(examStudent != null && !vceEnv.getReservationManager().violatesExistingReservation(examStudent, this)) {
								tempMembers.add(examStudent.getObjID());
							}
						}
						
						// A member that already is an ExamStudent is added without the reservation
						// conflict check.
						if(bean instanceof ExamStudent) {
							tempMembers.add(bean.getObjID());
						}	
					}
					else {
						// Outside the exam case, a member is kept only if it clashes with no
						// existing reservation.
						if(!vceEnv.getReservationManager().violatesExistingReservation(bean, this)) {
							tempMembers.add(bean.getObjID());
						}
					}
					
					// With files set, each member gets the directory examPath/<member name>,
					// seeded from the owner's "Angabe" folder. An exam user takes the place of its
					// Person here.
					if(getFiles() != null) {
						if(examStudent != null) {
							bean = examStudent;
						}
						
						String basePath = vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).getExamPath();
						// Example: exam path "/exam" and display name "Math" give "/exam/Math".
						String examPath = basePath + "/" + getDisplayName();
						
						try{									
							// The copy runs only when the directory was created. Otherwise a
							// FileSystemException 5035 is thrown and caught below.
							if(vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).createDirectory(examPath + "/" + bean.getName())) {
								logger.debug("Copying data from exam path to userhome, from: " + examPath + "/" + this.getOwnerBean().getName() + "/Angabe - to: " + examPath + "/" + bean.getName());
								vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).copy(examPath + "/" + this.getOwnerBean().getName() + "/Angabe", examPath + "/" + bean.getName(), true, false);
							}
							else {
								ConcurrentHashMap<String, String>objects = new  ConcurrentHashMap<String, String>();
								objects.put("%param1%", examPath + "/" + bean.getName());
								throw new FileSystemException(5035, "File or directory does not exist: %param1%", objects);
							}
						}
						catch(Exception e) {
							// A file failure is only printed, so the remaining members are still
							// processed.
							e.printStackTrace();
						}	
					}
				}
			}
			
			this.setMembers(tempMembers);
		}
		
		if (rooms != null) {
			this.rooms_Temp = rooms;
		}
		
		// A non-null app list replaces the apps held so far.
		if (apps != null) {
			this.apps_Temp = apps;
			this.assignedAppsDN = new ArrayList<MasterBean>();
			this.assignedApps = new ArrayList<String>();
			for (String app : apps) {
				MasterBean bean = vceEnv.getWorldController().getObject(app);
				this.assignedAppsDN.add(bean);
				this.assignedApps.add(bean.getObjID());
			}	
		}

		// Children are set to the raw member IDs only on creation and only when exam users are not
		// created.
		if(doCreate && !Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(getSchoolID(), "exam.createUser"))) {
			this.setChildren(membersM);
		}

		
		// Persisting happens before the LDAP write and the job update, so both see the stored
		// state.
		this.createUpdateH2Object(true, false);
		
		logger.info("Created reservation: " + toLongString());
		
		if (this.isDoCreate()) {
			// The LDAP write runs asynchronously. The method returns before it finishes, and its
			// errors are only logged.
			executorService.execute(()-> {
				try {
					// Write to LDAP in a separate thread
					vceEnv.getWorldController().immediateWrite2LDAP(this);
				} catch (Exception e) {
					logger.error("Error writing to ldap: "+this,e);
				}
			});
		}
		
		// Runs last so the scheduler works from the final name, dates and members.
		updateJob(false);
		
		return this;
	}
	
	/**
	 * Method that updates the cron job of a reservation
	 * @param deleteNow delete the reservation now
	 * @throws RequestException
	 * @throws InterruptedException
	 */
	public void updateJob(boolean deleteNow) throws RequestException, InterruptedException{
		//If the reservation is running, don't update the job
		if (this.getIsRunning() && !deleteNow) {
			// deleteNow bypasses the running guard, so a forced delete proceeds even while the job
			// executes.
			return;
		}
		
		//Add job if active and no job exists yet
		if(getIsActive() && !vceEnv.getSchedulerController().checkExists(getName(), (getResType() != null? getResType().toUpperCase():"OTHER"))) {
			// A job is scheduled only for a cron string, or for a start and end date whose end
			// still lies in the future. The scheduler group is resType upper-cased, or "OTHER"
			// when unset: resType "exam" gives group "EXAM".
			if((getCronString() != null || (getStartDate() != null && getEndDate() != null && getEndDate().getTime()> System.currentTimeMillis()))) {
				Job jobClass = new ReservationDummyJob();
	
				setDummyJob(vceEnv.getSchedulerController().addJob(getName(), (getResType() != null? getResType().toUpperCase():"OTHER"), getCronString(), getStartDate(), getEndDate(), jobClass.getClass(), this));
				
				// When the scheduler returns no job, the reservation is removed at once rather
				// than left unscheduled.
				if(getDummyJob() == null){
					deleteReservationAndResetChildren();
				}
			} else {
				// A reservation that cannot be scheduled is removed only when forced or already
				// past its end date; otherwise it stays as it is.
				if (deleteNow || (getEndDate() != null && getEndDate().getTime() < System.currentTimeMillis())) {
					deleteReservationAndResetChildren();
				}
			}
		} else {
			// An inactive or already scheduled reservation is removed only when forced or expired,
			// and only if deleteJob reports success.
			if (deleteNow || (getEndDate() != null && getEndDate().getTime() < System.currentTimeMillis())) {
				if(vceEnv.getSchedulerController().deleteJob(getName(), (getResType() != null? getResType().toUpperCase():"OTHER"))) {
					deleteReservationAndResetChildren();
				}
			}
		}
	}
	
	/**
	 * Order matters: children are unreserved first, then any remaining job is awaited, and only
	 * then is the object deleted. With doArchive set, the object is kept but its children are
	 * still released.
	 */
	private void deleteReservationAndResetChildren() throws RequestException{	
		setRunning(false);
		
		setChildsNotReserved();
		
		//If the job still exists, wait for it to finish
		if(vceEnv.getSchedulerController().checkExists(getName(), (getResType() != null? getResType().toUpperCase():"OTHER"))) {
			try {
				vceEnv.getSchedulerController().waitForJob(getName(), (getResType() != null? getResType().toUpperCase():"OTHER"));
			} catch (Exception e) {
				logger.error("Failed to wait for completion of job: " + e.getMessage());
			}
		}
		
		if (!doArchive) {
			vceEnv.getWorldController().prepareDeleteObject(this);	
		}
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}
	
	/**
	 * Returns the next start date, taken from the scheduler job if there is one, else the start date.
	 * @return the next start date
	 */
	public Date getNextStartDate(){
		// The scheduler's next fire time takes precedence; the fixed start date is used otherwise,
		// and null when neither exists.
		Date nDate = null;
		
		if(getDummyJob() != null) {
			nDate = vceEnv.getSchedulerController().getNextExecute(getDummyJob());
			if(nDate != null) {
				return nDate;
			}
		}
			
		if(getStartDate() != null && nDate == null) {
			return getStartDate();
		}
		return null;
	}
	
	/**
	 * Returns the next end date, computed from the next start date and the duration if possible, else the end date.
	 * @return the next end date
	 */
	public Date getNextEndDate(){
		// The next start plus the duration: a start of 1000 ms and a duration of 3600000 give
		// 3601000.
		Date nDate = null;
		
		if(getNextStartDate() != null && getDuration() != null) {
			nDate = new Date(getNextStartDate().getTime() + getDuration());
			if(nDate != null) {
				return  nDate;
			}
		} else {
			// Without a duration, the duration is derived as end minus next start and cached as a
			// side effect. If that fails it is logged, and the end date is still returned.
			if(getEndDate() != null && getDuration() == null && nDate == null) {
				try{
					setDuration(getEndDate().getTime()-getNextStartDate().getTime());
				}catch(Exception e){
					logger.error("Failed to set duration: "+e.getMessage());
				}
				return getEndDate();
			}
		}
		
		return null;
	}

	/**
	 * Add details of the reservation to debug output
	 * @return String for debugging with detailed info of the reservation
	 */
	public String  toLongString(){
		// Dates are printed as 14 digits in yyyyMMddHHmmss; an unset date shows as " - ".
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMddHHmmss");
		return (this.getName()+" ("+this.getClass().getSimpleName()+", "+this.getObjID()+") - S:"+(this.getStartDate()!=null?simpleDate.format(this.getStartDate()):" - ")+" E:"+(this.getEndDate()!=null?simpleDate.format(this.getEndDate()):" - ")+" D:"+this.getDuration()+" C:"+this.getCronString());
	}
	
	/**
	 * Returns the archive-mark of the reservation
	 * @return doArchive
	 */
	public Boolean getDoArchive() {
		return doArchive;
	}

	/**
	 * Sets the archive-mark of the reservation
	 * @param doArchive the doArchive to set
	 */
	public void setDoArchive(Boolean doArchive) {
		this.doArchive = doArchive;
	}

	@JsonProperty("assignedApps")
	public ArrayList<String> getAssignedApps() {
		// Rebuilt from assignedAppsDN on every call, overwriting assignedApps; null only when the
		// DN list itself is null.
		if (assignedAppsDN != null) {
			assignedApps = new ArrayList<String>();
			for (MasterBean bean : assignedAppsDN) {
				assignedApps.add(bean.getObjID());
			}
			return assignedApps;
		}
		else {
			return null;
		}
	}

	public List<MasterBean> getAssignedAppsDN() {
		return assignedAppsDN;
	}

	public void setAssignedAppsDN(ArrayList<MasterBean> assignedAppsDN) {
		this.assignedAppsDN = assignedAppsDN;
	}
	
	public ArrayList<String> getFiles() {
		return files;
	}

	public void setFiles(ArrayList<String> files) {
		this.files = files;
	}
	
	/**
	 * The first call adopts the passed list itself, so later appends also change the caller's
	 * list.
	 */
	public void updateFiles(ArrayList<String> files) {
		if (this.files == null) {
			this.files = files;
		}
		else {
			this.files.addAll(files);
		}
	}
	
	/**
	 * Only for exams: each existing ExamStudent child gets the reservation password, or a random
	 * one of its own when that is null or empty. It is then saved and written to LDAP
	 * synchronously.
	 */
	public void setPWD4Users() throws Exception {
		if(this instanceof Exam && getChildren() != null) {
			for(String entryID : getChildren()) {
				if(vceEnv.getWorldController().objectExists(entryID)) {
					MasterBean entryBean = vceEnv.getWorldController().getObject(entryID);
					
					if(entryBean instanceof ExamStudent) {
						logger.debug("Setting password for exam user for: " + entryBean);
						if(this.getPassword() != null && this.getPassword().length() > 0) {
							((ExamStudent)entryBean).setPassword(this.getPassword());
						}
						else {
							((ExamStudent)entryBean).setPassword(ExamStudent.newDefaultPassword());
						}
						((ExamStudent)entryBean).doCreateUpdate();
						
						vceEnv.getWorldController().immediateWrite2LDAP(entryBean);
					}
				}
			}
		}
	}
	
	/**
	 * Enables each exam user and disables its manager account; disableExamUsers switches the pair
	 * the other way.
	 */
	public void enableExamUsers() throws RequestException {
		if(this instanceof Exam && getChildren() != null) {
			for(String entryID : getChildren()) {
				if(vceEnv.getWorldController().objectExists(entryID)) {
					MasterBean entryBean = vceEnv.getWorldController().getObject(entryID);
					
					if(entryBean instanceof ExamStudent) {
						((Person)entryBean).setDisabled(false);
						entryBean.createUpdateH2Object(true, false);
						vceEnv.getWorldController().immediateWrite2LDAP(entryBean);
						
						if(((Person)entryBean).getManager() != null) {
							Person manager = ((Person)entryBean).getManagerBean();
							manager.setDisabled(true);
							manager.createUpdateH2Object(true, false);
							vceEnv.getWorldController().immediateWrite2LDAP(manager);
						}
					}
				}
			}
		}
	}
	
	public void disableExamUsers() throws RequestException {
		if(this instanceof Exam && getChildren() != null) {
			for(String entryID : getChildren()) {
				if(vceEnv.getWorldController().objectExists(entryID)) {
					MasterBean entryBean = vceEnv.getWorldController().getObject(entryID);
					
					if(entryBean instanceof ExamStudent) {
						((Person)entryBean).setDisabled(true);
						entryBean.createUpdateH2Object(true, false);
						vceEnv.getWorldController().immediateWrite2LDAP(entryBean);
						
						if(((Person)entryBean).getManager() != null) {
							Person manager = ((Person)entryBean).getManagerBean();
							manager.setDisabled(false);
							manager.createUpdateH2Object(true, false);
							vceEnv.getWorldController().immediateWrite2LDAP(manager);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Each existing child is marked as reserved by this reservation's ID. A failing child is
	 * logged and skipped.
	 */
	public void setChildsReserved() {
		if (getChildren() != null) {
			for (String childID : getChildren()) {
				if (vceEnv.getWorldController().objectExists(childID)) {
					try {
						MasterBean child = vceEnv.getWorldController().getObject(childID);
						if(child != null) {
							child.setReserved(true);
							child.setReservedBy(this.getObjID());
							child.createUpdateH2Object(true, false);
						}
					}
					catch (Exception e) {
						logger.error("Error reserving child: " + e.getMessage() + " - " + childID);
					}
				}
			}
		}
	}
	
	/**
	 * The reverse of setChildsReserved: it clears the flag and reservedBy, skipping failing
	 * children after logging them.
	 */
	public void setChildsNotReserved() {
		if (getChildren() != null) {
			for (String childID : getChildren()) {
				if (vceEnv.getWorldController().objectExists(childID)) {
					try {
						MasterBean child = vceEnv.getWorldController().getObject(childID);
						if(child != null) {
							child.setReserved(false);
							child.setReservedBy(null);
							child.createUpdateH2Object(true, false);
						}
					}
					catch (Exception e) {
						logger.error("Error unreserving child: " + e.getMessage() + " - " + childID);
					}
				}
			}
		}
	}
	
	/**
	 * Get if the reservation is currently being executed.
	 */
	public boolean getIsRunning() {
		return isRunning;
	}
	
	/**
	 * Set if the reservation is currently being executed.
	 */
	public void setRunning(boolean running) {
		this.isRunning = running;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Returns null when no package ID is set or the object no longer exists.
	 */
	public FilePackage getFilepackBean() throws RequestException {
		if (this.filepackageID != null) {
			if (vceEnv.getWorldController().objectExists(this.filepackageID)) {
				return (FilePackage) vceEnv.getWorldController().getObject(this.filepackageID);
			}
		}
		return null;
	}

	/**
	 * The field is JSON-ignored, so the ID is serialised as "filepackID" through this getter.
	 */
	@JsonProperty("filepackID")
	public String getFilepackage() {
		return filepackageID;
	}

	public void setFilepackage(String filepackage) {
		this.filepackageID = filepackage;
	}
	
}
