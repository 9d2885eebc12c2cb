package de.cysatro.vce.world;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.ldap.LDAPSync;
import de.cysatro.vce.plugins.filesystem.FileSystemPlugin;
import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.webservices.NotifySocket;
import de.cysatro.vce.webservices.RequestException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.naming.directory.BasicAttribute;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eltalio.ldap.LdapConnector;

/**
 * A WorldController is used to provide access to MasterBeans and 
 * provide loading and saving functionality.
 */
public class WorldController {

    /**
     * All fields below except vceEnv are static and shared by every WorldController. Each
     * constructor call reassigns world.
     */
    private static World world;
    private static boolean runOnce = false;
    private static boolean created = false;
    public static boolean shutdown = false;
    VCEEnv vceEnv;

    public World getWorld() {
        return world;
    }

    static final Logger logger = LogManager.getLogger(WorldController.class.getName());

    public static final int SEARCH_NAME_AND_TYPE = 0;
    public static final int SEARCH_ID_AND_TYPE = 3;

    public static final int SEARCH_OR = 1;
    public static final int SEARCH_GLOBAL = 2;
    /**
     * 2 * 60000 ms = 120000 ms, the window in which checkCache counts an object as freshly synced.
     */
    public static final long LAST_SYNC_OFFSET = 2 * 60_000L;

    /**
     * Used as object ID, LDAP GUID and school ID of the world bean, so the world is its own
     * school.
     */
    public static final String worldID = "00000000-0000-0000-0000-00000001";
    static ExecutorService executorService;
    static LDAPSync ldapSync;

    /**
     * Constructor for WorldController to be instanciated
     *
     * @param worldName
     * @param vceEnv
     */
    public WorldController(String worldName, VCEEnv vceEnv) {
        this.vceEnv = vceEnv;

        // One pool of 10 threads is shared by all controllers. persistAsync queues on it and
        // shutdown() stops it.
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(10);
        }

        if (ldapSync == null) {
            // Built once with the environment of the first controller and used by all later ones.
            ldapSync = new LDAPSync(vceEnv);
        }

        try {
            // getObject throws when the ID is not in the database. The exception is logged and
            // world keeps its previous value, which is null on the first construction.
            world = (World) getObject(worldID);
            // These settings are applied only to a world loaded from the database, not to one
            // built below.
            world.setVceEnv(vceEnv); // Add VCEEnv
            world.setType(VCEType.SCHOOL_CONTAINER); // Set Type
            world.setContainerType(VCEType.SCHOOL_CONTAINER); // Set ContainerType
            world.addRelatedType(VCEType.SCHOOL);
        } catch (RequestException re) {
            logger.warn("Failed to get World from DB, creating new one");
        }

        if (world == null) {
            world = new World(worldName, VCEEnv.vceProperties.getProperty("vce.ldap.base"), VCEType.WORLD, vceEnv);
            world.setObjID(worldID);
            world.setLdapGUID(worldID);
            world.setSchoolID(worldID);
            // Saved with fromLDAP false, as in insertObjectH2.
            vceEnv.getDbHelper().insert_update(world, false);
            logger.info("New world created!");
            created = true;
        }

    }

    /**
     * Perform the first sync with LDAP to retrieve first objects
     *
     * @throws Exception
     */
    public synchronized void syncWorld() throws Exception {

        // runOnce becomes true the first time the database reports nothing unsynced and is not
        // reset here. While it is false, every call queries isSynced.
        if (!isRunOnce() && vceEnv.getWorldController().isSynced()) {
            setRunOnce(true);
        }

        LdapConnector ldapCon = null;
        // A connection is held for the duration of the update; without one the sync is skipped. It
        // is returned in finally even when the update throws.
        try {
            ldapCon = vceEnv
                    .getLdapManager()
                    .getLDAPConnection();

            if (world != null && ldapCon != null) {
                // Last-sync data is cleared before children and then parents are resolved.
                vceEnv.getDbHelper().deleteLastSync();
                logger.debug("Updating world and children...");

                // Resolve children
                world.updateChildren();

                // Resolve parents
                world.updateParents();
            } else {
                logger.warn("Not syncing cause no LDAP");
            }

        } finally {
            if (ldapCon != null) {
                vceEnv.getLdapManager().freeLDAPConnection(ldapCon);
            }
        }
    }

    public void removeObjectRelated(MasterBean bean) throws RequestException {

        if (bean instanceof Student) {
            // The file system plugin is looked up by the school of the deleted bean.
            FileSystemPlugin fileSystemPlugin = vceEnv.getPluginManager().getFileSystemPlugin().get(bean.getSchoolID());

            try {
                String userHome = ((Student) bean).getHomeDirectory();
                String backupDir = fileSystemPlugin.getDeletedUserBackupPath();
                fileSystemPlugin.backupDirectory(userHome, backupDir);
            } catch (Exception e) {
                // The failure is only logged, so deleting a student goes ahead even without a home
                // backup.
                logger.error("Failed to backup user home: {}", e.getMessage());
            }
        }

        // Beim Löschen von Klassen oder Kursen wird der zugehörige Ordner gesichert und entfernt
        if (bean instanceof Grade || bean instanceof Course) {
            FileSystemPlugin fileSystemPlugin = vceEnv.getPluginManager().getFileSystemPlugin().get(bean.getSchoolID());

            try {
                String dirPath = (bean instanceof Grade)
                        ? fileSystemPlugin.getGradePath() + "/" + bean.getName()
                        : fileSystemPlugin.getCoursePath() + "/" + bean.getName();

                // Kopiere den gesamten Inhalt in das Backup-Verzeichnis nach yyyy-MM-dd-Name
                String datePrefix = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
                // Example: a course named "Bio" gives "<backup path>/yyyy-MM-dd-Bio" with today's
                // date. Two grades or courses with the same name deleted on one day target the
                // same destination.
                String destination = fileSystemPlugin.getDeletedUserBackupPath() + "/" + datePrefix + "-" + bean.getName();
                fileSystemPlugin.copy(dirPath, destination, true, true);

                // Lösche den Ordner aus dem ursprünglichen Pfad
                fileSystemPlugin.deleteDirectory(dirPath, true);

            } catch (Exception e) {
                logger.error("Failed to backup class directory for {}: {}", bean.getName(), e.getMessage());
            }
        }
    }

    /**
     * Prepare object to be deleted, all references are removed and update object
     * status to "DELETE"
     *
     * @param object
     * @throws RequestException
     */
    public void prepareDeleteObject(MasterBean object) throws RequestException {
        logger.debug("Delete: " + object);
        // Order matters. The object is flagged first, then links are removed from existing
        // parents, its school and its children, and DB relations are dropped. Only then is the
        // emptied object saved, its files backed up and clients notified.
        object.setUpdateStatus("DELETE");

        // Remove from parent
        for (String parentID : object.getParents()) {
            if (vceEnv.getWorldController().objectExists(parentID)) {
                MasterBean parentBean = vceEnv.getWorldController().getObject(parentID);
                if (parentBean.getChildren().contains(object.getObjID())) {
                    // Each neighbour is changed while holding the lock on the set being edited,
                    // then saved with its new links.
                    synchronized (parentBean.getChildren()) {
                        parentBean.removeChild(object.getObjID());
                        parentBean.createUpdateH2Object(true, false);
                        logger.trace("Removed child " + object + " from parent " + parentBean);
                    }
                }
            }
        }

        // Remove from school
        if (vceEnv.getWorldController().objectExists(object.getSchoolID())) {
            MasterBean school = vceEnv.getWorldController().getObject(object.getSchoolID());
            if (school.getChildren().contains(object.getObjID())) {
                synchronized (school.getChildren()) {
                    school.removeChild(object.getObjID());
                    school.createUpdateH2Object(true, false);
                    logger.trace("Removed child " + object + " from school " + school);
                }
            }
        }

        // Remove from children
        for (String childID : object.getChildren()) {
            if (vceEnv.getWorldController().objectExists(childID)) {
                MasterBean childBean = vceEnv.getWorldController().getObject(childID);
                synchronized (childBean.getParents()) {
                    childBean.removeParent(object.getObjID());
                    childBean.createUpdateH2Object(true, false);
                    logger.trace("Removed parent " + object + " from child " + childBean);
                }
            }
        }

        // Runs after all neighbours are unlinked and saved.
        vceEnv.getDbHelper().deleteRelations(object);

        // Cleared after deleteRelations, so the object is saved without links.
        object.setParents(new HashSet<String>());
        object.setChildren(new HashSet<String>());

        object.createUpdateH2Object(false, false);
        removeObjectRelated(object);

        try {
            /* Notify all open connections of the change */
            NotifySocket.sendToClientsThreaded("delete" + "#" + object.getType() + "#" + object.getObjID());
        } catch (Exception e) {
            logger.error("NotifySocket: " + e.getLocalizedMessage());
        }
    }

    /**
     * Final delete the object from the database
     *
     * @param object
     * @throws RequestException
     */
    public void finalDeleteObject(MasterBean object) throws RequestException {
        logger.debug("Delete: " + object);
        // Removes the stored object, whereas prepareDeleteObject only flags and unlinks it.
        vceEnv.getDbHelper().delete(object);
    }

    /**
     * Merge/Update object from LDAP
     *
     * @param object
     * @return
     */
    public MasterBean insertObjectFromLDAP(MasterBean object) {
        logger.trace("insertObjectFromLDAP: " + object);
        // Same store call as insertObjectH2, but with fromLDAP true.
        return vceEnv.getDbHelper().insert_update(object, true);
    }

    /**
     * Persist or replace an object in H2
     *
     * @param object
     * @return
     */
    public MasterBean insertObjectH2(MasterBean object) {
        logger.trace("insertObjectH2: " + object);
        // An ID and a create timestamp are filled in only for objects flagged doCreate, and only
        // when they are not already set, so existing values are never overwritten.
        if (object.isDoCreate() && object.getObjID() == null) {
            object.setObjID(UUID.randomUUID().toString());
        }
        if (object.isDoCreate() && object.getCreateTimestamp() == null) {
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMddHHmmss");
            // Yields a 14-digit number in local time, so numeric order follows time order and the
            // value fits easily in a long.
            object.setCreateTimestamp(Long.parseLong(simpleDate.format(new Date())));
        }

        return vceEnv.getDbHelper().insert_update(object, false);
    }

    public void persistAsync(MasterBean bean, boolean fromLDAP) {

        // shutdown() sets this flag before stopping the pool, so calls made afterwards return here
        // instead of submitting to it.
        if (shutdown) {
            return;
        }

        // Up to 10 writes run in parallel, so two persists of the same bean have no guaranteed
        // order. Failures are only logged and never reach the caller.
        executorService.execute(() -> {
            try {
                vceEnv.getDbHelper().insert_update(bean, fromLDAP);
            } catch (Exception e) {
                logger.error("Failed to persist bean " + bean.getObjID(), e);
            }
        });
    }

    /**
     * Going through each object in DB and check if object are valid
     *
     * @throws RequestException
     */
    public void checkObjects() throws RequestException {
        int i = 0;

        int pageSize = 100;
        int offset = 0;

        List<MasterBean> results;
        // Pages of 100 are read by offset, and the loop ends on the first short page. Example: 250
        // objects take three queries (100, 100, 50), while exactly 200 take a third, empty one.
        do {
            results = vceEnv.getDbHelper().getObjects(pageSize, offset);

            for (MasterBean entry : results) {
                i++;
                entry.removeInvalidFlags();

                if (entry instanceof Reservation) {
                    try {
                        // Running reservations whose end date has passed call updateJob(true); all
                        // others call updateJob(false).
                        if (((Reservation) entry).getIsRunning() && ((Reservation) entry).getEndDate().getTime() < System.currentTimeMillis()) {
                            ((Reservation) entry).updateJob(true);
                        } else {
                            ((Reservation) entry).updateJob(false);
                        }

                    } catch (RequestException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                /* Reset working stations */
                if (entry instanceof Person) {
                    logger.trace("Removing old clientID from users..");
                    Person p = (Person) entry;
                    if (p != null && (p.getLastPing() != null || p.getRegisteredWorkstation() != null)) {
                        // A person is reset after more than 70000 ms (70 s) without a ping, or
                        // when a workstation is registered but no ping was ever recorded.
                        if ((p.getLastPingTimestamp() + 70000) < System.currentTimeMillis() || (p.getLastPing() == null && p.getRegisteredWorkstation() != null)) {
                            Workstation ws = p.getRegisteredWorkstationBean();
                            if (ws != null) {
                                // The workstation is set offline, its screenshot is dropped and it
                                // is saved before the person's link to it is removed.
                                ws.setOnline(false); // Set workstation offline
                                ws.setBase64ScreenShot(null); // Remove old screenshot
                                ws.createUpdateH2Object(false, false); // Update in DB
                            }
                            p.setRegisteredWorkstation(null); // Remove link
                            p.setOnline(false); // Set offline
                            p.setLastPing(null); // Reset timestamp
                            // vceClientDN is queued for removal only if the person carries it.
                            if (p.getAttributes() != null && p.getAttributes().get("vceClientDN") != null) {
                                p.addToDeleteAttributes(new BasicAttribute("vceClientDN"));
                            } // Flag for removal

                            logger.debug("WorkStation was removed from: " + entry.getDN());
                            p.createUpdateH2Object(false, false);
                        }
                    } else if (p != null && p.getLastPing() == null && p.getRegisteredWorkstation() == null) {
                        if (p.isOnline) {
                            p.setOnline(false);
                            p.createUpdateH2Object(false, false);
                        }
                    }
                }

                /* Clear stale screenshots from offline workstations */
                if (entry instanceof Workstation) {
                    Workstation w = (Workstation) entry;
                    if (w.getBase64ScreenShot() != null && !w.getIsOnline()) {
                        // Workstation has a screenshot but is flagged offline — check if really offline
                        if (w.getLastPing() != null && (w.getLastPingTimestamp() + 600000) < System.currentTimeMillis()) {
                            w.setBase64ScreenShot(null);
                            w.createUpdateH2Object(false, false);
                            logger.trace("Cleared stale screenshot from offline workstation: " + w.getDN());
                        }
                    }
                }
            }
            offset += pageSize;
        } while (results.size() == pageSize);

        logger.debug("Checked #" + i + " objects for validity and online status");
    }

    /**
     * Checks whether no objects are left to be deleted, added or modified in LDAP
     *
     * @return
     */
    public boolean nothing2Write() {
        // Probes each queue with a limit of 1, in the order delete, add, modify, and stops at the
        // first pending entry.
        List<MasterBean> results = vceEnv.getDbHelper().getObjects2Delete(1);
        if (results.size() > 0) {
            logger.debug("Some object are still not written to LDAP - delete: " + results.get(0));
            return false;
        }

        results = vceEnv.getDbHelper().getObjects2Add(1);
        if (results.size() > 0) {
            logger.debug("Some object are still not written to LDAP - add: " + results.get(0));
            return false;
        }

        results = vceEnv.getDbHelper().getObjects2Modify(1);
        if (results.size() > 0) {
            logger.debug("Some object are still not written to LDAP - modify: " + results.get(0));
            return false;
        }

        return true;
    }

    /**
     * Immediate write to LDAP for one update job
     *
     * @param write
     */
    public synchronized void immediateWrite2LDAP(MasterBean write) {
        // Synchronized like writeObjects2LDAP, so on one controller an immediate write never
        // overlaps a batch write. Failures are only logged. A copy that a later save has overtaken
        // meanwhile (another save stamp) is written as it is stored now.
        try {
            MasterBean stored = getStored(write);
            if (write.isOvertakenBy(stored)) {
                write = stored;
            }
            logger.debug("Trigger immediate write: " + write);
            ldapSync.write2Ldap(write);
        } catch (Exception e) {
            logger.error("Failed to write immediate: " + write);
        }
    }

    /**
     * Sync all missing INFOS of the Database with ldap
     *
     * @throws Exception
     */
    public synchronized void writeObjects2LDAP() throws Exception {
        int pageSize = 1000;

        // Deletes run first, then adds, then modifies, at most 1000 of each per call. Anything
        // beyond that stays pending for the next call, which nothing2Write can detect.
        List<MasterBean> results = vceEnv.getDbHelper().getObjects2Delete(pageSize);
        for (MasterBean entry : results) {
            // A failed entry is logged and skipped, and the loop continues with the rest.
            try {
                logger.debug("DEL: Deleting object from LDAP: " + entry);
                ldapSync.deleteInLDAP(entry);
            } catch (RequestException e) {
                logger.error("DEL: FAILED Deleting object from LDAP: " + entry);
            }
        }


        results = vceEnv.getDbHelper().getObjects2Add(pageSize);
        for (MasterBean entry : results) {
            try {
                logger.debug("ADD: Writing back new objects to LDAP: " + entry);
                // Adds and modifies go through the same write2Ldap call and differ only in the
                // doCreate flag set on the entry.
                entry.setDoCreate(true);
                ldapSync.write2Ldap(entry);
            } catch (Exception e) {
                logger.error("ADD: FAILED creating object in LDAP: " + entry);
            }
        }


        results = vceEnv.getDbHelper().getObjects2Modify(pageSize);
        for (MasterBean entry : results) {
            try {
                logger.debug("MODIFY: Writing back modify objects to LDAP: " + entry);
                entry.setDoCreate(false);
                ldapSync.write2Ldap(entry);
            } catch (Exception e) {
                logger.error("MODIFY: FAILED modifing object in LDAP: " + entry);
            }
        }


    }

    /**
     * Renames the object in LDAP and updates the object in the database
     *
     * @param entry Object to rename
     * @param newName New name
     */
    public void renameObject(MasterBean entry, String newName) {
        try {
            entry.setName(newName);

            // The database is updated only after LDAP returns the new DN. Any failure is logged
            // and not rethrown.
            String newDN = vceEnv.getLdapHelper().renameObjectS(entry.getDN(), newName);

            entry.setDN(newDN);
            entry.createUpdateH2Object(true, false);
            logger.debug("Renamed object: " + entry);
        } catch (Exception e) {
            logger.error("Failed to rename object: " + e.getMessage());
        }
    }

    /**
     * Test if object is in LDAP
     *
     * @param objID
     * @return
     */
    public boolean objectLDAPExists(String objID) {
        return vceEnv.getDbHelper().objectLDAPExists(objID);
    }

    /**
     * Check if an object exists in the local cache
     *
     * @param objID
     * @return
     */
    public boolean objectExists(String objID) {
        return vceEnv.getDbHelper().objectExists(objID);
    }

    /**
     * Search for objects based on the name and type
     *
     * @param objectName
     * @param vceType
     * @param searchType
     * @return
     * @throws RequestException
     */
    public List<MasterBean> searchObjects(String schoolID, String objectName, int vceType, int searchType, int limit, int offset) throws RequestException {
        // Only NAME_AND_TYPE, ID_AND_TYPE and GLOBAL are handled; any other searchType returns an
        // empty list.
        List<MasterBean> result = new ArrayList<>();

        String id; // ID of matched Object

        // Try to find then exact match
        if (searchType == SEARCH_NAME_AND_TYPE) {

            // An exact match gives zero or one result, and a non-positive vceType gives an empty
            // list.
            if (objectName != null && vceType > 0) {
                id = vceEnv.getDbHelper().getObjectIDByNameAndType(schoolID, objectName, vceType);
                if (id != null) {
                    result.add(getObject(id));
                }
            }

            // With no name, all objects of the type are listed. limit and offset apply only here
            // and in the global search.
            if (objectName == null && vceType > 0) {
                return vceEnv.getDbHelper().getObjectsByType(vceType, limit, offset);
            }
        }

        if (searchType == SEARCH_ID_AND_TYPE) {

            // Here objectName carries the ID, and schoolID is not used.
            id = vceEnv.getDbHelper().getObjectIDByIDAndType(objectName, vceType);
            if (id != null) {
                result.add(getObject(id));
            }
        }

        // Search on Name and displayname for entry
        if (searchType == SEARCH_GLOBAL) {
            return vceEnv.getDbHelper().searchByNameAndDisplayName(schoolID, objectName, limit, offset);
        }

        return result;
    }

    /**
     * Get object clone of original cached object
     *
     * @param objectId
     * @return
     */
    public MasterBean getObjectClone(String objectId) {
        // Same lookup as getObject, but a missing ID yields null instead of a RequestException.
        if (objectId != null && objectId.length() > 0) {
            if (vceEnv.getDbHelper().objectExists(objectId)) {
                return vceEnv.getDbHelper().getObject(objectId);
            }

            logger.error("Object " + objectId + " does not exist!");

        }

        return null;
    }

    /** The object as it is stored now, or the copy itself when it has no stored row (yet). */
    public MasterBean getStored(MasterBean copy) throws RequestException {
        return copy.getObjID() != null && objectExists(copy.getObjID()) ? getObject(copy.getObjID()) : copy;
    }

    /**
     * Get related object with ID
     *
     * @param objectId
     * @return
     * @throws RequestException
     */
    public MasterBean getObject(String objectId) throws RequestException {
        // A null or empty ID returns null; a non-empty ID that is not stored throws error 1000.
        if (objectId != null && objectId.length() > 0) {
            if (vceEnv.getDbHelper().objectExists(objectId)) {
                return vceEnv.getDbHelper().getObject(objectId);
            }

            logger.error("Object " + objectId + " does not exist!");
            throw new RequestException(1000, "Objekt " + objectId + " existiert nicht!");

        }

        return null;
    }

    /**
     * Get DN of related object
     *
     * @param objectId
     * @return
     */
    public String getObjectDN(String objectId) {
        // Unlike getObject, a missing object is logged and null is returned.
        if (vceEnv.getDbHelper().objectExists(objectId)) {
            return vceEnv.getDbHelper().getObject(objectId).getDN();
        }

        logger.error("GetDN: Object " + objectId + " does not exist!");
        return null;
    }

    /**
     * Returns the object related to the given DN
     *
     * @param dn
     * @return
     * @throws RequestException
     */
    public MasterBean getObjectFromDN(String dn) throws RequestException {
        if (dn != null && dn.length() > 0) {
            // If the lookup yields a null or empty ID, getObject returns null rather than
            // throwing.
            String objID = vceEnv.getDbHelper().getObjectIDByDN(dn);
            return getObject(objID);
        }

        return null;
    }

    /**
     * Returns the object related to the given name and type
     *
     * @param schoolID
     * @param name
     * @param vceType
     * @return
     * @throws RequestException
     */
    public MasterBean getObjectFromName(String schoolID, String name, int vceType) throws RequestException {
        if (name != null && name.length() > 0) {
            String objID = vceEnv.getDbHelper().getObjectIDByNameAndType(schoolID, name, vceType);
            return getObject(objID);
        }

        return null;
    }

    /**
     * Returns the object related to the given name
     *
     * @param schoolID
     * @param name
     * @return
     * @throws RequestException
     */
    public MasterBean getObjectFromName(String schoolID, String name) throws RequestException {
        if (name != null && name.length() > 0) {
            String objID = vceEnv.getDbHelper().getObjectIDByName(schoolID, name);
            return getObject(objID);
        }

        return null;
    }

    public MasterBean getObjectFromName(String name) throws RequestException {
        if (name != null && name.length() > 0) {
            // There is no school or type filter; the database is queried by name alone.
            return vceEnv.getDbHelper().getObjectByName(name);
        }

        return null;
    }

    /**
     * Returns the objectID related to the given DisplayName
     *
     * @param displayName
     * @param vceType
     * @return
     */
    public String getObjectIDFromDisplayName(String schoolID, String displayName, int vceType) {
        if (displayName != null) {
            return vceEnv.getDbHelper().getObjectIDByDisplayname(schoolID, displayName, vceType);
        }

        return null;
    }

    /**
     * Returns all projects for the given school
     *
     * @param schoolID
     * @return
     */
    public List<Project> getProjects(String schoolID) {
        return vceEnv.getDbHelper().getProjects(schoolID);
    }

    /**
     * Returns all courses for the given school
     *
     * @param schoolID
     * @return
     */
    public List<Course> getCourses(String schoolID) {
        return vceEnv.getDbHelper().getCourses(schoolID);
    }

    /**
     * Returns all lectures for the given school
     *
     * @param schoolID
     * @return
     */
    public List<Lecture> getLectures(String schoolID) {
        return vceEnv.getDbHelper().getLectures(schoolID);
    }

    /**
     * Returns all grades for the given school
     *
     * @param schoolID
     * @return
     */
    public List<Grade> getGrades(String schoolID) {
        return vceEnv.getDbHelper().getGrades(schoolID);
    }

    /**
     * Returns all students for the given school
     *
     * @param schoolID
     * @return
     */
    public List<Student> getStudents(String schoolID) {
        return vceEnv.getDbHelper().getStudents(schoolID);
    }

    /**
     * Returns all teachers for the given school
     *
     * @param schoolID
     * @return
     */
    public List<Teacher> getTeachers(String schoolID) {
        return vceEnv.getDbHelper().getTeachers(schoolID);
    }

    /**
     * Returns all admins for the given school
     *
     * @param schoolID
     * @return
     */
    public List<Admin> getAdmins(String schoolID) {
        return vceEnv.getDbHelper().getAdmins(schoolID);
    }

    /**
     * Returns all reservations for the given school
     *
     * @param schoolID
     * @return
     */
    public List<Reservation> getReservations(String schoolID) {
        return vceEnv.getDbHelper().getReservations(schoolID);
    }

    /**
     * Returns all workstations
     *
     * @return
     */
    public List<Workstation> getWorkstations() {
        return vceEnv.getDbHelper().getWorkstations();
    }

    /**
     * Returns all rooms for the given school
     *
     * @param schoolID
     * @return
     */
    public List<Room> getRooms(String schoolID) {
        return vceEnv.getDbHelper().getRooms(schoolID);
    }

    /**
     * Returns all schools
     *
     * @return
     */
    public List<School> getSchools() {
        return vceEnv.getDbHelper().getSchools();
    }

    /**
     * Returns all apps for the given school
     *
     * @param schoolID
     * @return
     */
    public List<Application> getApps(String schoolID) {
        return vceEnv.getDbHelper().getApps(schoolID);
    }

    /**
     * Returns all exams for the given school
     *
     * @param schoolID
     * @return
     */
    public List<Exam> getExams(String schoolID) {
        return vceEnv.getDbHelper().getExams(schoolID);
    }

    /**
     * Returns all filePackages for the given school
     *
     * @param schoolID
     * @return
     */
    public List<FilePackage> getFilePackages(String schoolID) {
        return vceEnv.getDbHelper().getFilePackages(schoolID);
    }

    /**
     * Returns the VCE container DN where a specific object type has to be saved
     *
     * @param vceType
     * @param schoolDN
     * @return DN to the destination container
     * @throws RequestException
     */
    public String getContainerDN(int vceType, String schoolDN) throws RequestException {
        // Builds "ou=<container>,<schoolDN>". For example, type 55 with school DN "ou=S1,dc=x"
        // gives "ou=" + message 7000 + ",ou=S1,dc=x". Unknown types go to "ou=Other,".
        String dn = "ou=";

        switch (vceType) {
            case VCEType.GRADE_CONTAINER:
                dn += VCEEnv.messages.getString("7007") + ",";
                break;
            case VCEType.COURSE_CONTAINER:
                dn += VCEEnv.messages.getString("7010") + ",";
                break;
            case VCEType.PROJECT_CONTAINER:
                dn += VCEEnv.messages.getString("7011") + ",";
                break;
            case VCEType.LECTURE_CONTAINER:
                dn += VCEEnv.messages.getString("7012") + ",";
                break;
            case VCEType.ROOM_CONTAINER:
                dn += VCEEnv.messages.getString("7009") + ",";
                break;
            case VCEType.EXAM_CONTAINER:
                dn += VCEEnv.messages.getString("7002") + ",";
                break;
            case VCEType.TEACHER_CONTAINER:
                dn += VCEEnv.messages.getString("7004") + ",";
                break;
            case VCEType.ADMIN_CONTAINER:
                dn += VCEEnv.messages.getString("7006") + ",";
                break;
            case VCEType.PUPIL_CONTAINER:
                dn += VCEEnv.messages.getString("7005") + ",";
                break;
            case VCEType.RESERVATION_CONTAINER:
                dn += VCEEnv.messages.getString("7000") + ",";
                break;
            case VCEType.APPLICATION_CONTAINER:
                dn += VCEEnv.messages.getString("7001") + ",";
                break;
            case VCEType.WORKSTATION_CONTAINER:
                dn += VCEEnv.messages.getString("7003") + ",";
                break;
            case VCEType.FILEPACK_CONTAINER:
                dn += VCEEnv.messages.getString("7008") + ",";
                break;
            default:
                dn += "Other,";
                break;
        }

        // A null school DN fails with error 6012.
        if (schoolDN != null) {
            dn += schoolDN;
        } else {
            throw new RequestException(6012, "Missing School, please provide correct parents");
        }

        return dn;
    }

    /**
     * Check if an object has been synced within the last LAST_SYNC_OFFSET
     * (2 minutes)
     *
     * @param objId
     * @return
     */
    public boolean checkCache(String objId) {
        if (vceEnv.getDbHelper().objectExists(objId)) {
            MasterBean bean = vceEnv.getDbHelper().getObject(objId);
            // True only within 120000 ms of the last sync: synced 100 s ago gives true, 130 s ago
            // gives false. A missing object or a null lastSync gives false.
            if (bean.getLastSync() != null && (bean.getLastSync() + LAST_SYNC_OFFSET) > System.currentTimeMillis()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Check if there is a repository entry in the DB for the supplied machine ID
     *
     * @param machineFingerprint - Fingerprint supplied in clearance request
     * @return
     */
    public MasterBean getObjectByFingerprint(String machineFingerprint) {
        // Linear scan over all workstations in which the first match wins; a null fingerprint
        // never matches.
        for (Workstation workstation : getWorkstations()) {
            if (workstation.getFingerPrint() != null && workstation.getFingerPrint().equals(machineFingerprint)) {
                return workstation;
            }
        }
        return null;
    }

    /**
     * Check if there is a repository entry in the DB for the supplied machine
     * Name and send the workstation back
     *
     * @param name - Display name of the workstation
     * @return
     */
    public MasterBean getObjectDisplayName(String name) {
        // Case-insensitive scan in which the first match wins; a null name never matches.
        for (Workstation workstation : getWorkstations()) {
            if (workstation.getDisplayName() != null && workstation.getDisplayName().equalsIgnoreCase(name)) {
                return workstation;
            }
        }
        return null;
    }

    public static boolean isRunOnce() {
        return runOnce;
    }

    public static void setRunOnce(boolean runOnce) {
        WorldController.runOnce = runOnce;
    }

    /**
     * Checks the database for unsyced objects
     *
     * @return
     */
    public boolean isSynced() {
        int pageSize = 100;

        // Only whether any unsynced object exists matters: the first one is logged and false is
        // returned. A null list counts as synced.
        List<MasterBean> results = vceEnv.getDbHelper().getUnsyncedObjects(pageSize);
        if (results != null) {
            for (MasterBean entry : results) {
                logger.debug("Waiting for object: " + entry);
                logger.trace("Entry LDAPGUID: " + entry.getLdapGUID());
                if (entry.getLastSync() != null) {
                    logger.debug("LastSync: " + new Date(entry.getLastSync()));
                } else {
                    logger.debug("LastSync: null");
                }
                return false;
            }
        }
        logger.debug("World objects all in sync!");
        return true;

    }

    /**
     * Shutdown pending ExecutorService threads
     */
    public static void shutdown() {
        // The flag goes first so that persistAsync stops queueing before the pool shuts down.
        shutdown = true;

        if (executorService == null) {
            return;
        }

        executorService.shutdown();
        try {
            // Queued writes get up to 30 s to finish. After that, or on interrupt, shutdownNow
            // drops what is left and the interrupt status is restored.
            if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

}
