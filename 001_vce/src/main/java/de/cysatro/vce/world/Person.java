/*
 * Abstract persisted person record that holds contact and directory fields and links to a
 * registered workstation, a manager and an exam object by stored IDs, which the world controller
 * resolves on demand. doCreateUpdate matches or creates the record, creates a home directory when
 * the school's settings ask for it, and writes the H2 object. Only then does it attach grade,
 * project, course and lecture groups from transient text fields, because those links need the
 * object ID that the write provides. It finishes by queueing an LDAP write. doRename moves or
 * creates the home directory and stores the new path attributes before the world controller
 * renames the object, and sendToRegisteredWS queues commands on the person's workstation.
 */
package de.cysatro.vce.world;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.webservices.NotifySocketWorkstations;
import de.cysatro.vce.webservices.RequestException;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.Transient;

import java.io.IOException;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

@Entity
@PrimaryKeyJoinColumn(name="id")
public abstract class Person extends OnlineObject {
    //Variablen
    @JsonIgnore
    private String registeredWorkstationID;
    private String managerID;
    @JsonIgnore
    private String password;
    @Transient
    private boolean passwordChanged = false;
    private String givenName;
    @JsonProperty("sn")
    private String SN;
    private String mail;
    private String dob;
    private String phone;
    private String street;
    private String postOfficeBox;
    private String postalCode;
    private String physicalDeliveryOfficeName;
    //Transiente, müssen aber in der Bean stehen für die Verarbeitung
    @Transient
    private String grade;
    @Transient
    private String lectures;
    @Transient
    private String projects;
    @Transient
    private String courses;
    private String homeDirectory;
    private String ndsHomeDirectory;
    /**
     * ID of the linked exam object, resolved by getExamObjectBean and brought offline by
     * setOnline.
     */
    private String examObjectID;

    private boolean isDisabled = false;

    public String getRegisteredWorkstation() {
        return registeredWorkstationID;
    }

    @JsonProperty("clientID")
    public String getOwnerID(){
        if(registeredWorkstationID != null)
            return registeredWorkstationID;
        else
            return null;
    }

    @JsonProperty("examObject")
    public String getExamUserID() {
        return examObjectID;
    }

    /**
     * Returns null when no ID is set or the world controller no longer knows the ID; the cast
     * throws ClassCastException if the ID names an object that is not a Workstation.
     */
    public Workstation getRegisteredWorkstationBean() throws RequestException {
        if(registeredWorkstationID != null && vceEnv.getWorldController().objectExists(registeredWorkstationID))
            return (Workstation) vceEnv.getWorldController().getObject(registeredWorkstationID);
        else
            return null;
    }

    public void setRegisteredWorkstation(String registeredWorkstation) {
        this.registeredWorkstationID = registeredWorkstation;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        // Every call marks the password as changed, even when the value is the same, so the next
        // doCreateUpdate queues an LDAP write.
        this.password = password;
        this.passwordChanged = true;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getSN() {
        return SN;
    }

    public void setSN(String sn) {
        this.SN = sn;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getGrade() {
        return grade;
    }

    /**
     * Does nothing for a null or empty grade. Otherwise it looks up a Grade by name within this
     * person's school, builds a new one with that name if none is found, links both directions and
     * saves the grade. Exceptions are logged and swallowed, so a failed link does not stop the
     * person's own save.
     */
    public void addGrade(){
        Grade gradeBean=null;
        if(grade!=null && grade.length()>0){
            try {
                gradeBean = (Grade) vceEnv.getWorldController().getObjectFromName(getSchoolID(),grade, VCEType.GRADE);
                if(gradeBean == null){
                    gradeBean = new Grade();
                    gradeBean.setName(grade);
                    gradeBean.setDisplayName(grade);
                    gradeBean.setSchoolID(getSchoolID());
                }
                // Both sides are linked before the grade is saved, so the grade's save already
                // includes this person as a child.
                gradeBean.addChild(this);
                this.addParent(gradeBean);
                gradeBean.doCreateUpdate();

            } catch (Exception e) {
                logger.error("Error finding existing grade: "+grade+" "+e.getLocalizedMessage());
            }
        }
    }

    /**
     * Same lookup-or-create pattern as addGrade, but with a Project; a new Project sets its own
     * type and group flag in its constructor, and its doCreateUpdate runs the default group save.
     */
    public void addProject(String name){
        Project bean=null;
        if(name!=null && name.length()>0){
            try {
                // Looks up by name with the PROJECT type and this person's school, so two schools
                // can have projects with the same name.
                bean = (Project) vceEnv.getWorldController().getObjectFromName(getSchoolID(), name, VCEType.PROJECT);
                if(bean == null){
                    bean = new Project();
                    bean.setName(name);
                    bean.setDisplayName(name);
                    bean.setSchoolID(getSchoolID());
                }
                bean.addChild(this);
                this.addParent(bean);
                bean.doCreateUpdate();

            } catch (Exception e) {
                logger.error("Error finding existing project: "+bean+" "+e.getLocalizedMessage());
            }
        }
    }

    /**
     * Same lookup-or-create-and-link pattern as addProject, using the COURSE type and a new Course
     * when the name is unknown.
     */
    public void addCourse(String name){
        Course bean=null;
        if(name!=null && name.length()>0){
            try {
                bean = (Course) vceEnv.getWorldController().getObjectFromName(getSchoolID(), name, VCEType.COURSE);
                if(bean == null){
                    bean = new Course();
                    bean.setName(name);
                    bean.setDisplayName(name);
                    bean.setSchoolID(getSchoolID());
                }
                bean.addChild(this);
                this.addParent(bean);
                bean.doCreateUpdate();

            } catch (Exception e) {
                logger.error("Error finding existing course: "+bean+" "+e.getLocalizedMessage());
            }
        }
    }

    /**
     * Same lookup-or-create-and-link pattern as addProject, using the LECTURE type and a new
     * Lecture when the name is unknown.
     */
    public void addLecture(String name){
        Lecture bean=null;
        if(name!=null && name.length()>0){
            try {
                bean = (Lecture) vceEnv.getWorldController().getObjectFromName(getSchoolID(), name, VCEType.LECTURE);
                if(bean == null){
                    bean = new Lecture();
                    bean.setName(name);
                    bean.setDisplayName(name);
                    bean.setSchoolID(getSchoolID());
                }
                bean.addChild(this);
                this.addParent(bean);
                bean.doCreateUpdate();

            } catch (Exception e) {
                logger.error("Error finding existing lecture: "+bean+" "+e.getLocalizedMessage());
            }
        }
    }

    //Anlegen oder updaten.
    public MasterBean doCreateUpdate() throws Exception {
        // newName is only used when no matching stored object exists and no name was set; it is
        // "P" plus the current epoch milliseconds, for example "P123456789".
        String newName=null;
        String homeDir=null;

        // findMatchingObject(false) returning false means there is no stored counterpart, so the
        // object is marked for creation; a name set by the caller is kept.
        if(!this.findMatchingObject(false)){
            this.setDoCreate(true);
            newName = "P"+System.currentTimeMillis()+"";
            if(this.getName()==null)
                this.setName(newName);
        }

        //Pfade setzen für Home und Homelaufwerk
        if(this.isDoCreate() && Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(getSchoolID(), "files.user.createHome")) && !(this instanceof ExamStudent)){
            // The home path is built only for a new person when "files.user.createHome" parses as
            // true and the person is not an ExamStudent. The plugin's home base plus "/" plus the
            // name, for example "/home/pupils" and "P123", gives "/home/pupils/P123". If the
            // directory cannot be created, this is only logged and homeDirectory stays unset.
            String homeBase = vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).getHomePath(this);
            homeDir = homeBase+"/"+this.getName();

            if(vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).createDirectory(homeDir)){
                this.setHomeDirectory(homeDir);
                logger.debug("Created home for: "+this.getDisplayName()+" at: "+homeDir);
            }else{
                logger.error("Failed creating home for: "+this.getDisplayName()+" at: "+homeDir);
            }

            //ToDo NSS ?
            if(vceEnv.getSettingsManager().getStringSetting(this.getSchoolID(), "files.base.type").equalsIgnoreCase("NSS")){
                // The NSS value is the volume, then "#0#", then the NSS path with each '/' turned
                // into '\', then '\' and the name; for example volume VOL, path users/pupils and
                // name P123 give "VOL#0#users\pupils\P123".
                String homeDirValue = vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).getNSSVolume(this)+"#0#"+vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).getNSSPath(this).replace('/','\\')+"\\"+getName();

                logger.debug("NSS Volume: "+homeDirValue);
                this.setNdsHomeDirectory(homeDirValue);
            }
        }

        // Fertig machen und Schreiben
        this.createUpdateH2Object(true, false);


        //Gruppen und Sachen zuweisen nachdem es eine ID hat.
        if(getObjID()!= null && getObjID().length()>0) {

            // These links run only when the H2 write has given the person an ID. Each add method
            // saves its group and logs its own errors, so one failing name does not block the
            // others.
            if (this.getGrade()!= null && this.getGrade().length()>0)
                this.addGrade();

            if (this.getProjects()!= null && this.getProjects().length()>0) {
                // Entries are trimmed, so "a, b" looks up "b". Empty entries are skipped by the
                // add methods.
                for (String name : this.getProjects().split(",")) {
                    this.addProject(name.trim());
                }
            }

            // Split, trimmed and linked the same way as the project list.
            if (this.getCourses()!= null && this.getCourses().length()>0) {
                for (String name : this.getCourses().split(",")) {
                    this.addCourse(name.trim());
                }
            }

            // Split, trimmed and linked the same way as the project list.
            if (this.getLectures()!= null && this.getLectures().length()>0) {
                for (String name : this.getLectures().split(",")) {
                    this.addLecture(name.trim());
                }
            }
        }

        // The LDAP write runs only for a new person or after setPassword. It runs on
        // executorService, so this method returns before the write ends. The flag is cleared here
        // before the write starts, so a setPassword during the write marks it for the next save.
        if(this.isDoCreate() || this.passwordChanged){
            passwordChanged=false;
            executorService.execute(() ->{
                try {
                    vceEnv.getWorldController().immediateWrite2LDAP(this);
                } catch (Exception e) {
                    logger.error("Error writing to ldap: "+this,e);
                }
            });
        }
        // Returns the person before the queued LDAP write may have finished.
        return this;
    }

    @Override
    public void doRename(String newName)throws IOException, Exception{
        // The file-system part only runs when "files.user.createHome" is true and the person is
        // not an ExamStudent. A stored home is renamed; a missing home (null) is created at the
        // new path; an empty stored path goes to the failure log branch. Any exception in this
        // part is printed, and renameObject still runs afterwards, so the object is renamed even
        // when the directory work fails.
        logger.debug("Starting renaming process for person: "+this);
        try {
            if(Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(getSchoolID(), "files.user.createHome")) && !(this instanceof ExamStudent)){

                String oldHome = this.getHomeDirectory();

                // Collects the attributes to replace in the write below: ndsHomeDirectory only
                // under NSS, and vceHomeDirectory in every case.
                BasicAttributes attrs = new BasicAttributes();

                String homeBase = vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).getHomePath(this);
                String homeDir = homeBase+"/"+newName;

                if(oldHome != null && oldHome.length()>0 && vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).rename(oldHome, homeDir)){
                    this.setHomeDirectory(homeDir);
                    logger.debug("Renamed home for: "+this.getDisplayName()+" to: "+homeDir+" oldPath: "+oldHome);
                }else if(oldHome == null && vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).createDirectory(homeDir)){
                    this.setHomeDirectory(homeDir);
                    logger.debug("Created home for: "+this.getDisplayName()+" at: "+homeDir);
                }else{
                    logger.error("Failed creating home for: "+this.getDisplayName()+" at: "+homeDir);
                }

                if(vceEnv.getSettingsManager().getStringSetting(this.getSchoolID(), "files.base.type").equalsIgnoreCase("NSS")){
                    String homeDirValue = vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).getNSSVolume(this)+"#0#"+vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).getNSSPath(this).replace('/','\\')+"\\"+newName;

                    logger.debug("NSS Volume: "+homeDirValue);
                    this.setNdsHomeDirectory(homeDirValue);
                }

                if(this.getNdsHomeDirectory()!=null && vceEnv.getSettingsManager().getStringSetting(this.getSchoolID(), "files.base.type").equalsIgnoreCase("NSS"))
                    attrs.put(new BasicAttribute("ndsHomeDirectory",""+ this.getNdsHomeDirectory()));

                attrs.put(new BasicAttribute("vceHomeDirectory",""+ this.getHomeDirectory()));


                // Permissions are applied to the new path whichever branch above ran, including
                // the failure branch.
                vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).setPermissions(homeDir, this, "RWCEMF");

                // The replacement attributes are set before the write, which is called with its
                // second flag true, unlike the call in doCreateUpdate.
                this.setToReplaceAttributes(attrs);
                this.createUpdateH2Object(true, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        vceEnv.getWorldController().renameObject(this, newName);
    }

    public MasterBean getExamObjectBean() throws RequestException {

        // Returns null when no exam object ID is set or the ID no longer resolves; unlike the
        // workstation and manager getters, it returns a MasterBean without a cast.
        if(examObjectID!=null && vceEnv.getWorldController().objectExists(examObjectID))
            return vceEnv.getWorldController().getObject(examObjectID);
        else
            return null;
    }

    public String getExamObject() {
        return examObjectID;
    }

    public void setExamObject(String examObject) {
        this.examObjectID = examObject;
    }

    public String getHomeDirectory() {
        return homeDirectory;
    }

    public void setHomeDirectory(String homeDirectory) {
        this.homeDirectory = homeDirectory;
    }

    public boolean getIsDisabled() {
        return isDisabled;
    }

    public void setDisabled(boolean isDisabled) {
        this.isDisabled = isDisabled;
    }

    public String getLectures() {
        return lectures;
    }

    public void setLectures(String lectures) {
        this.lectures = lectures;
    }

    public String getProjects() {
        return projects;
    }

    public void setProjects(String projects) {
        this.projects = projects;
    }

    public String getCourses() {
        return courses;
    }

    public void setCourses(String courses) {
        this.courses = courses;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getPostOfficeBox() {
        return postOfficeBox;
    }

    public void setPostOfficeBox(String postOfficeBox) {
        this.postOfficeBox = postOfficeBox;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getPhysicalDeliveryOfficeName() {
        return physicalDeliveryOfficeName;
    }

    public void setPhysicalDeliveryOfficeName(String physicalDeliveryOfficeName) {
        this.physicalDeliveryOfficeName = physicalDeliveryOfficeName;
    }

    public Person getManagerBean() throws RequestException {
        // Returns null when no manager ID is set or the ID is unknown; throws ClassCastException
        // if the ID resolves to something that is not a Person.
        if(managerID!=null && vceEnv.getWorldController().objectExists(managerID))
            return (Person) vceEnv.getWorldController().getObject(managerID);
        else
            return null;
    }

    @JsonProperty("manager")
    public String getManager() {
        return managerID;
    }

    public void setManager(String user) {
        this.managerID = user;
    }

    public String getNdsHomeDirectory() {
        return ndsHomeDirectory;
    }

    public void setNdsHomeDirectory(String ndsHomeDirectory) {
        this.ndsHomeDirectory = ndsHomeDirectory;
    }

    @Override
    public void setOnline(boolean isOnline) throws RequestException {
        // Going online sets the manager and then the exam object offline; going offline leaves
        // both unchanged. Each bean is looked up again at each call, and the exam object must be a
        // Person or the cast throws.
        if(this instanceof Person && getManagerBean() != null && isOnline)
            getManagerBean().setOnline(!isOnline);

        if(this instanceof Person && (Person) getExamObjectBean() != null && isOnline)
            ((Person) getExamObjectBean()).setOnline(!isOnline);

        this.isOnline = isOnline;
    }

    public void sendToRegisteredWS(WorkstationCommand cmd) throws RequestException {
        // A stored ID that no longer resolves gives a null workstation, and nothing is sent. The
        // command gets the fingerprint before it is queued and saved with the workstation, and
        // then clients are told to pull it.
        if(this instanceof Person && this.getRegisteredWorkstation() != null){
            // The bean can still be null here because the ID is checked only for being set, not
            // for whether it exists.
            Workstation workstation = this.getRegisteredWorkstationBean();
            if(workstation == null)
                return;
            cmd.setFingerprint(workstation.getFingerPrint());
            workstation.addCommand2Queue(cmd);
            workstation.createUpdateH2Object(true, false);
            // Clients are told by workstation ID to pull, with a message made of "pull:" and the
            // command name, once the command is already saved on the workstation.
            NotifySocketWorkstations.sendToClientsThreaded("pull:"+cmd.getCommand(),workstation.getObjID());
        }
    }
}
