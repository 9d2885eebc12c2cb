/*
 * Gives the rest of the program one JPA gateway to the MasterBean table and its typed subclasses:
 * paged and name searches, single lookups by objectID, LDAP GUID, vceID, name or DN, existence
 * checks, per-type counts, per-school lists, saves and deletes. Every instance shares one static
 * EntityManagerFactory, built lazily with retries by waitForEntityManagerFactory, and each method
 * opens its own EntityManager and closes it in finally, so returned entities are detached. Most
 * list and count queries treat a row whose updateStatus is 'DELETE' as gone, while the single-row
 * lookups still see such rows. The sync side pulls work through getObjects2Add, getObjects2Modify,
 * getObjects2Delete and getUnsyncedObjects and stores results with insert_update, which serialises
 * saves per key through the shared beanLocks map. Failures are logged and turned into null, false,
 * an empty list or a zero count, except that the constructor lets a failed factory build propagate
 * as IllegalStateException.
 */
package de.cysatro.vce.utils.db;

import de.cysatro.vce.world.Admin;
import de.cysatro.vce.world.Application;
import de.cysatro.vce.world.Course;
import de.cysatro.vce.world.Exam;
import de.cysatro.vce.world.FilePackage;
import de.cysatro.vce.world.Grade;
import de.cysatro.vce.world.Lecture;
import de.cysatro.vce.world.MasterBean;
import de.cysatro.vce.world.Project;
import de.cysatro.vce.world.Reservation;
import de.cysatro.vce.world.Room;
import de.cysatro.vce.world.School;
import de.cysatro.vce.world.Student;
import de.cysatro.vce.world.Teacher;
import de.cysatro.vce.world.Workstation;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;
import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances hold no state of their own; the factory, the lock map and the logger are static, so
 * any number of DBHelper objects use the same factory and the same per-key monitors.
 */
public class DBHelper {

    /**
     * Read failures are logged at error level, except the single-row lookups, which log a warning
     * and put the exception message only at trace.
     */
    static final Logger logger = LogManager.getLogger(DBHelper.class.getName());

    /**
     * volatile so a factory published by waitForEntityManagerFactory inside its synchronized block
     * is seen by threads that read emf without locking, as all the query methods do.
     */
    private static volatile EntityManagerFactory emf;
    /**
     * Persistence unit name handed to Persistence.createEntityManagerFactory; it must match a
     * persistence unit the JPA provider can find.
     */
    private static final String puName = "vcePU";

    /**
     * Maps a key to the monitor object insert_update synchronises on; local saves use objectIDs
     * and sync saves use ldapGUIDs, both in this one map. computeIfAbsent makes the first caller
     * for a key create the monitor and every later caller receive that same one, and this class
     * only ever adds entries.
     */
    private static final ConcurrentHashMap<String, Object> beanLocks = new ConcurrentHashMap<>();

    /** The monitor that insert_update holds while it saves the object with this objectID. */
    public Object lockFor(String objectID) {
        // Returns the same monitor insert_update(bean, false) takes for that objectID, so a caller
        // that synchronises on it and then calls insert_update re-enters a monitor it already
        // holds, since Java monitors are reentrant, while other savers of that objectID wait.
        return beanLocks.computeIfAbsent(objectID, k -> new Object());
    }

    /**
     * Builds the shared factory on first construction with up to 100 attempts 5000 ms apart, so
     * the first new DBHelper() can block for about 500 seconds of sleeping while the database
     * comes up, and throws IllegalStateException if it never does. The test is only for null, so a
     * factory closed by shutdown is left in place here.
     */
    public DBHelper() {
        logger.debug("Initialized DBHelper");
        if(emf == null)
            emf = waitForEntityManagerFactory(100, 5000); // initial connection
    }

    /**
     * Closes the factory for every instance at once; createEntityManager on a closed factory
     * throws, so later reads land in their catch blocks. The null checks elsewhere do not replace
     * a closed factory, but a direct call to waitForEntityManagerFactory does.
     */
    public static void shutdown() {
        if (emf != null && emf.isOpen()) {
            emf.close();
        }
    }

    /**
     * Case-insensitive substring search over both name and displayName within one school, paged in
     * creation order. For searchName "mat" the pattern becomes "%mat%", matching a name
     * "Mathematics" or a displayName "Format"; a % or _ typed by the user passes through as a LIKE
     * wildcard, and a null searchName becomes the text "%null%" by Java string concatenation.
     */
    public List<MasterBean> searchByNameAndDisplayName(String schoolID, String searchName, int limit, int offset) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            // updateStatus is also tested with IS NULL because in SQL a NULL compared with !=
            // 'DELETE' is not true, so rows never given a status would otherwise drop out.
            // setFirstResult skips offset rows and setMaxResults caps the page: offset 20 and
            // limit 10 give the 21st to 30th oldest matches.
            List<MasterBean> beans = em.createQuery("SELECT r FROM MasterBean r WHERE (lower(r.name) like lower(:pname) OR lower(r.displayName) like lower(:pname)) AND r.schoolID = :schoolID AND (r.updateStatus IS NULL OR r.updateStatus != 'DELETE') ORDER BY r.createTimestamp ASC", MasterBean.class)
                    .setParameter("pname", "%" + searchName + "%")
                    .setParameter("schoolID", schoolID)
                    .setFirstResult(offset)
                    .setMaxResults(limit)
                    .getResultList();
            // getResultList yields an empty list rather than null when nothing matches, so an
            // empty page comes back as an empty list and null only from the catch below.
            if(beans == null)
                return null;
            return beans;
        } catch (Exception e) {
            logger.error("searchByNameAndDisplayName: Failed to get beans with name: " + searchName);
            logger.error(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * Same paging, ordering and DELETE filter as searchByNameAndDisplayName, but only the name
     * column is matched, so a hit found solely in displayName is not returned.
     */
    public List<MasterBean> searchObjectsByName(String schoolID, String searchName, int limit, int offset) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            List<MasterBean> beans = em.createQuery("SELECT r FROM MasterBean r WHERE lower(r.name) like lower(:pname) AND r.schoolID = :schoolID AND (r.updateStatus IS NULL OR r.updateStatus != 'DELETE') ORDER BY r.createTimestamp ASC", MasterBean.class)
                    .setParameter("pname", "%" + searchName + "%")
                    .setParameter("schoolID", schoolID)
                    .setFirstResult(offset)
                    .setMaxResults(limit)
                    .getResultList();
            if(beans == null)
                return null;
            return beans;
        } catch (Exception e) {
            logger.error("searchObjectsByName: Failed to get beans with name: " + searchName);
            logger.error(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * Pages through every non-deleted bean of one numeric type across all schools, oldest first;
     * unlike the searches there is no schoolID condition.
     */
    public List<MasterBean> getObjectsByType(int vceType, int limit, int offset) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            // The parentheses matter: AND binds tighter than OR, so without them the type test
            // would apply only to the IS NULL branch and rows of other types with another status
            // would slip in.
            List<MasterBean> beans = em.createQuery("SELECT r FROM MasterBean r WHERE r.type = :type AND (r.updateStatus IS NULL OR r.updateStatus != 'DELETE') ORDER BY r.createTimestamp ASC", MasterBean.class)
                    .setParameter("type", vceType)
                    .setFirstResult(offset)
                    .setMaxResults(limit)
                    .getResultList();
            if(beans == null)
                return null;
            return beans;
        } catch (Exception e) {
            logger.error("getObjectsByType: Failed to get beans with vceType: " + vceType);
            logger.error(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * An empty page gives an empty list; only a failed query returns null.
     */
    public List<MasterBean> getObjects(int limit, int offset) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            // Here the OR is the whole WHERE clause, so it needs no parentheses, unlike the
            // queries that add a schoolID or type test.
            TypedQuery<MasterBean> query = em.createQuery("SELECT r FROM MasterBean r WHERE r.updateStatus IS NULL OR r.updateStatus != 'DELETE' ORDER BY r.createTimestamp ASC", MasterBean.class);
            query.setFirstResult(offset);
            query.setMaxResults(limit);
            List<MasterBean> beans = query.getResultList();
            if(beans == null)
                return null;
            return beans;
        } catch (Exception e) {
            logger.error("getObjects: Failed to get beans ...");
            logger.error(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * Returns beans that already have a DN but no lastSync stamp and are not marked DELETE, at
     * most limit of them. Unlike getObjects2Add, an empty result comes back as null just like a
     * failure, so callers must null-check before iterating. With no ORDER BY, which rows fill the
     * limit is left to the database.
     */
    public List<MasterBean> getUnsyncedObjects(int limit) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            TypedQuery<MasterBean> query = em.createQuery("SELECT r FROM MasterBean r WHERE r.lastSync IS NULL AND r.dn IS NOT NULL AND (r.updateStatus IS NULL OR r.updateStatus != 'DELETE')", MasterBean.class);
            query.setMaxResults(limit);
            List<MasterBean> beans = query.getResultList();
            if(beans == null || beans.isEmpty())
                return null;
            return beans;
        } catch (Exception e) {
            logger.error("getUnsyncedObjects: Failed to get beans ...");
            logger.error(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * Work queue of beans lacking a DN or an LDAP GUID that are not marked DELETE, lowest id
     * first, so repeated calls with the same limit return the same leading rows until they get
     * both identifiers. It never returns null: no rows and a failed query both yield an empty
     * list, which the caller cannot tell apart.
     */
    public List<MasterBean> getObjects2Add(int limit) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            // The identifier test is parenthesised so the DELETE exclusion applies whichever of DN
            // or GUID is the missing one.
            TypedQuery<MasterBean> query = em.createQuery("SELECT r FROM MasterBean r WHERE (r.dn IS NULL OR r.ldapGUID IS NULL) AND (r.updateStatus IS NULL OR r.updateStatus != 'DELETE') ORDER BY r.id ASC", MasterBean.class);
            query.setMaxResults(limit);
            List<MasterBean> beans = query.getResultList();
            if (beans != null && !beans.isEmpty()) {
                return beans;
            }
        } catch (Exception e) {
            logger.error("getObjects2Add: Failed to get beans ...");
            logger.error(e.getMessage());
        } finally {
            em.close();
        }
        // Reached after an empty result or a caught exception, because the try block only returns
        // a non-empty list.
        return new ArrayList<>();
    }

    /**
     * Selects beans with both a DN and an LDAP GUID whose updateStatus is exactly 'CHANGE', lowest
     * id first, capped at limit. A CHANGE bean missing either identifier is picked up by
     * getObjects2Add instead, so the two queues never share a row; an empty list again covers both
     * no match and failure.
     */
    public List<MasterBean> getObjects2Modify(int limit) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            TypedQuery<MasterBean> query = em.createQuery("SELECT r FROM MasterBean r WHERE r.dn IS NOT NULL AND r.ldapGUID IS NOT NULL AND r.updateStatus = 'CHANGE' ORDER BY r.id ASC", MasterBean.class);
            query.setMaxResults(limit);
            List<MasterBean> beans = query.getResultList();
            if (beans != null && !beans.isEmpty()) {
                return beans;
            }
        } catch (Exception e) {
            logger.error("getObjects2Modify: Failed to get beans ...");
            logger.error(e.getMessage());
        } finally {
            em.close();
        }
        return new ArrayList<>();
    }

    /**
     * Selects beans with both identifiers whose updateStatus is 'DELETE', lowest id first. A
     * DELETE bean lacking a DN or GUID matches none of the three queues, because getObjects2Add
     * excludes DELETE.
     */
    public List<MasterBean> getObjects2Delete(int limit) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            TypedQuery<MasterBean> query = em.createQuery("SELECT r FROM MasterBean r WHERE r.dn IS NOT NULL AND r.ldapGUID IS NOT NULL AND r.updateStatus = 'DELETE' ORDER BY r.id ASC", MasterBean.class);
            query.setMaxResults(limit);
            List<MasterBean> beans = query.getResultList();
            if (beans != null && !beans.isEmpty()) {
                return beans;
            }
        } catch (Exception e) {
            logger.error("getObjects2Delete: Failed to get beans ...");
            logger.error(e.getMessage());
        } finally {
            em.close();
        }
        return new ArrayList<>();
    }


    /**
     * Loads one bean by local objectID whatever its updateStatus. getSingleResult throws when no
     * row or more than one row matches; both are caught, so null means absent, ambiguous or
     * failed, and the cause appears only at trace level.
     */
    public MasterBean getObject(String objectID) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            MasterBean bean = em.createQuery("SELECT r FROM MasterBean r WHERE r.objectID = :objectID", MasterBean.class)
                    .setParameter("objectID", objectID)
                    .getSingleResult();
            if(bean == null)
                return null;
            return bean;
        } catch (Exception e) {
            logger.warn("getObject: Failed to get bean with objectID: " + objectID);
            logger.trace(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * Same lookup keyed on the LDAP GUID; a GUID stored on two rows makes getSingleResult throw,
     * and the method returns null rather than either bean.
     */
    public MasterBean getObjectbyLDAPGUID(String ldapGUID) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            MasterBean bean = em.createQuery("SELECT r FROM MasterBean r WHERE r.ldapGUID = :ldapGUID", MasterBean.class)
                    .setParameter("ldapGUID", ldapGUID)
                    .getSingleResult();
            if(bean == null)
                return null;
            return bean;
        } catch (Exception e) {
            logger.warn("getObjectbyLDAPGUID: Failed to get bean with ldapGUID: " + ldapGUID);
            logger.trace(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * Returns only the objectID of the bean whose displayName equals the given one ignoring case,
     * within one school and numeric type. "Room 1" and "ROOM 1" count as the same value, so two
     * such rows of the same school and type make the lookup throw and return null. Rows marked
     * DELETE are still matched.
     */
    public String getObjectIDByDisplayname(String schoolID, String displayName, int vceType) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            MasterBean bean = em.createQuery("SELECT r FROM MasterBean r WHERE r.schoolID = :schoolID AND LOWER(r.displayName) = LOWER(:displayName) AND r.type = :type", MasterBean.class)
                    .setParameter("schoolID", schoolID)
                    .setParameter("displayName", displayName)
                    .setParameter("type", vceType)
                    .getSingleResult();
            if(bean == null)
                return null;
            return bean.getObjID();
        }  catch (Exception e) {
            logger.warn("getObjectIDByDisplayname: Failed to get bean with displayName: " + displayName);
            logger.trace(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * Exact name match ignoring case within one school but across all types, so two beans of
     * different types sharing a name in the same school make getSingleResult throw and this return
     * null; getObjectIDByNameAndType narrows by type.
     */
    public String getObjectIDByName(String schoolID, String name) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            MasterBean bean = em.createQuery("SELECT r FROM MasterBean r WHERE r.schoolID = :schoolID AND LOWER(r.name) = LOWER(:name)", MasterBean.class)
                    .setParameter("schoolID", schoolID)
                    .setParameter("name", name)
                    .getSingleResult();
            if(bean == null)
                return null;
            return bean.getObjID();
        }  catch (Exception e) {
            logger.warn("getObjectIDByName: Failed to get bean with name: " + name);
            logger.trace(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * Matches the name ignoring case across every school and type, so it finds a bean only when
     * that name occurs once in the whole table.
     */
    public MasterBean getObjectByName(String name) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            MasterBean bean = em.createQuery("SELECT r FROM MasterBean r WHERE LOWER(r.name) = LOWER(:name)", MasterBean.class)
                    .setParameter("name", name)
                    .getSingleResult();
            if(bean == null)
                return null;
            return bean;
        }  catch (Exception e) {
            logger.warn("getObjectByName: Failed to get bean with name: " + name);
            logger.trace(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }


    /**
     * The narrowest name lookup: school, case-insensitive name and numeric type must all match a
     * single row, otherwise null.
     */
    public String getObjectIDByNameAndType(String schoolID, String name, int vceType) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            MasterBean bean = em.createQuery("SELECT r FROM MasterBean r WHERE r.schoolID = :schoolID AND LOWER(r.name) = LOWER(:name) AND r.type = :type ", MasterBean.class)
                    .setParameter("schoolID", schoolID)
                    .setParameter("name", name)
                    .setParameter("type", vceType)
                    .getSingleResult();
            if(bean == null)
                return null;
            return bean.getObjID();
        }  catch (Exception e) {
            logger.warn("getObjectIDByNameAndType: Failed to get bean with name: " + name);
            logger.trace(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * Maps a vceID plus type to an objectID; vceID is compared with plain =, without the LOWER
     * applied to names and DNs.
     */
    public String getObjectIDByIDAndType(String vceID, int vceType) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            MasterBean bean = em.createQuery("SELECT r FROM MasterBean r WHERE r.vceID = :vceid AND r.type = :type ", MasterBean.class)
                    .setParameter("vceid", vceID)
                    .setParameter("type", vceType)
                    .getSingleResult();
            if(bean == null)
                return null;
            return bean.getObjID();
        }  catch (Exception e) {
            logger.warn("getObjectIDByIDAndType: Failed to get bean with name: " + vceID);
            logger.trace(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * Returns the whole bean for a vceID of any type, or null when there is no match, several
     * matches or an error.
     */
    public MasterBean getObjectByID(String vceID) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            MasterBean bean = em.createQuery("SELECT r FROM MasterBean r WHERE r.vceID = :vceid", MasterBean.class)
                    .setParameter("vceid", vceID)
                    .getSingleResult();
            if(bean == null)
                return null;
            return bean;
        }  catch (Exception e) {
            logger.warn("getObjectByID: Failed to get bean with name: " + vceID);
            logger.trace(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * Both sides are lowered, so "CN=a,DC=x" and "cn=A,dc=X" find the same row; only its objectID
     * is returned.
     */
    public String getObjectIDByDN(String dn) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            MasterBean bean = em.createQuery("SELECT r FROM MasterBean r WHERE LOWER(r.dn) = LOWER(:dn)", MasterBean.class)
                    .setParameter("dn", dn)
                    .getSingleResult();
            if(bean == null)
                return null;
            return bean.getObjID();
        }  catch (Exception e) {
            logger.warn("getObjectIDByDN: Failed to get bean with DN: " + dn);
            logger.trace(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * As getObjectIDByDN, but the extra type test lets beans of different types share a DN without
     * this lookup failing.
     */
    public String getObjectIDByDNAndType(String dn, int vceType) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            MasterBean bean = em.createQuery("SELECT r FROM MasterBean r WHERE LOWER(r.dn) = LOWER(:dn) AND r.type = :type ", MasterBean.class)
                    .setParameter("dn", dn)
                    .setParameter("type", vceType)
                    .getSingleResult();
            if(bean == null)
                return null;
            return bean.getObjID();
        }  catch (Exception e) {
            logger.warn("getObjectIDByDNAndType: Failed to get bean with DN and type: " + dn);
            logger.trace(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * Counts rows instead of loading one, so an objectID stored twice still gives true. A failed
     * query also gives false, so false means absent or unknown.
     */
    public boolean objectExists(String objectID) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            Long count = em.createQuery("SELECT COUNT(r) FROM MasterBean r WHERE r.objectID = :objectID", Long.class)
                    .setParameter("objectID", objectID)
                    .getSingleResult();
            if (count > 0)
                return true;
            return false;
        } catch (Exception e) {
            logger.error("objectExists: Failed to check existance of bean with objectID: " + objectID);
            logger.error(e.getMessage());
            return false;
        } finally {
            em.close();
        }
    }

    /**
     * GUID counterpart of objectExists; rows marked DELETE count, and any error yields false.
     */
    public boolean objectLDAPExists(String ldapGUID) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            Long count = em.createQuery("SELECT COUNT(r) FROM MasterBean r WHERE r.ldapGUID = :ldapGUID", Long.class)
                    .setParameter("ldapGUID", ldapGUID)
                    .getSingleResult();
            if (count > 0)
                return true;
            return false;
        } catch (Exception e) {
            logger.error("objectLDAPExists: Failed to check existance of bean with ldapGUID: " + ldapGUID);
            logger.error(e.getMessage());
            return false;
        } finally {
            em.close();
        }
    }

    /**
     * Counts rows with this vceID regardless of type or status; any error yields false.
     */
    public boolean objectVCEIDExists(String vceID) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            Long count = em.createQuery("SELECT COUNT(r) FROM MasterBean r WHERE r.vceID = :vceID", Long.class)
                    .setParameter("vceID", vceID)
                    .getSingleResult();
            if (count > 0)
                return true;
            return false;
        } catch (Exception e) {
            logger.error("objectLDAPExists: Failed to check existance of bean with vceID: " + vceID);
            logger.error(e.getMessage());
            return false;
        } finally {
            em.close();
        }
    }

    /**
     * Loads the single bean whose DN equals objectDN exactly, with no LOWER as in getObjectIDByDN,
     * so a case difference answers false. Because getSingleResult throws on zero or several
     * matches, a DN shared by two rows also gives false, unlike the COUNT-based checks.
     */
    public boolean objectDNExists(String objectDN) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            MasterBean bean = em.createQuery("SELECT r FROM MasterBean r WHERE r.dn = :objectDN", MasterBean.class)
                    .setParameter("objectDN", objectDN)
                    .getSingleResult();
            if (bean == null)
                return false;
            return true;
        } catch (Exception e) {
            if (em != null && em.getTransaction().isActive())
                em.getTransaction().rollback();
            logger.error("objectDNExists: Failed to get bean with objectID: " + objectDN);
            logger.error(e.getMessage());
            return false;
        } finally {
            em.close();
        }
    }

    /**
     * Saves a bean by merging it, as an update of the row found by its key or as a new row, and
     * returns the merged copy, which is detached once the EntityManager closes. fromSync chooses
     * the key: true looks the row up by LDAP GUID and requires one, false uses the objectID and
     * requires that. Saves for one key run one at a time, but a sync save and a local save of the
     * same object lock different keys and do not exclude each other.
     */
    public MasterBean insert_update(MasterBean bean, boolean fromSync) {

        // Debug: Ausgabe des zu mergenden Objekts
        logger.trace("Insert & merge: " + bean);

        // Falls es sich um ein FilePackage-Objekt handelt, gib in Logs die Anzahl der enthaltenen Files aus
        if(bean instanceof FilePackage) {
            // The files collection of the passed bean is read here, before any EntityManager
            // exists, so it has to be available on the bean as given.
            logger.trace("FilePack with # files: " + ((FilePackage)bean).getFiles().size());
        }

        // Überprüfen, ob die School-ID fehlt, und Warnung loggen
        if(bean.getSchoolID() == null)
            logger.warn("!!! Bean missing schoolID: " + bean);

        // Überprüfen, dass beim Nicht-Sync bereits eine lokale ID gesetzt sein muss
        if(!fromSync && (bean.getObjID() == null || bean.getObjID().length()<1)) {
            // Without an objectID a local save has no key to lock or look up, so it stops with
            // null; a missing schoolID above, by contrast, only logs and the save continues.
            logger.warn("!!! Missing objectID: " + bean);
            return null;
        }

        // Überprüfen, dass bei Synchronisationen eine LDAP-GUID vorhanden sein muss
        if(fromSync && (bean.getLdapGUID() == null || bean.getLdapGUID().length()<1)) {
            // A sync save keys everything on the LDAP GUID, so one without a GUID is refused; its
            // objectID is not checked on this path and may be empty.
            logger.warn("!!! Missing ldapGUID: " + bean);
            return null;
        }

        // Sperrobjekt aus der Map abrufen, basierend auf dem Synchronisationstyp (LDAP oder lokale ID)
        Object lock;
        if (fromSync) {
            // The lock key must be the same value the lookup below queries by, so two saves that
            // would find the same row also wait on the same monitor.
            lock = beanLocks.computeIfAbsent(bean.getLdapGUID(), k -> new Object());
        } else {
            lock = beanLocks.computeIfAbsent(bean.getObjID(), k -> new Object());
        }

        // Synchronisierter Block für thread-sichere Datenbankzugriffe
        synchronized (lock) {
            EntityManager em = null; // EntityManager-Objekt für die Datenbankzugriffe

            try {

                // Initialisiere die EntityManagerFactory, falls diese noch nicht verfügbar ist
                if(emf == null)
                    emf = waitForEntityManagerFactory(100, 1000);

                // Erstelle einen neuen EntityManager
                em = emf.createEntityManager();

                // Starte eine neue Transaktion
                em.getTransaction().begin();

                // existing is only read for its id and lastSync and to decide between update and
                // insert; managed is the attached copy merge returns, the one committed and handed
                // back.
                MasterBean existing = null; // Variable für vorhandene Beans
                MasterBean managed = null; // Managed-Bean für DB-Zugriffe

                // Abfrage basierend auf dem Synchronisationstyp (LDAP oder lokale ID)
                if (fromSync) {
                    // getResultStream().findFirst() takes the first row when a key occurs twice,
                    // so unlike the getSingleResult lookups a duplicate key does not make the save
                    // fail.
                    existing = em.createQuery("SELECT m FROM MasterBean m WHERE m.ldapGUID = :ldapGUID", MasterBean.class)
                            .setParameter("ldapGUID", bean.getLdapGUID())
                            .getResultStream()
                            .findFirst()
                            .orElse(null);
                } else {
                    existing = em.createQuery("SELECT m FROM MasterBean m WHERE m.objectID = :objectID", MasterBean.class)
                            .setParameter("objectID", bean.getObjID())
                            .getResultStream()
                            .findFirst()
                            .orElse(null);
                }

                // Falls ein bestehender Datensatz gefunden wurde
                if (existing != null) {
                    // Übernahme der ID des vorhandenen Objekts
                    bean.setId(existing.getId());

                    // Zwischenspeichern von Relationen (children, parents, members)
                    Set<String> newChildren = bean.getChildren() != null ? new HashSet<>(bean.getChildren()) : null;
                    // The caller's bean has already been given the stored id, so merge updates
                    // that row instead of inserting another. The relation sets are copied before
                    // the reset below; a null set stays null and later leaves the stored relation
                    // empty rather than unchanged.
                    Set<String> newParents = bean.getParents() != null ? new HashSet<>(bean.getParents()) : null;
                    Set<String> newMembers = bean.getMembers() != null ? new HashSet<>(bean.getMembers()) : null;

                    // Erzeuge temporäre Relationen
                    bean.setChildren(new HashSet<>());
                    // The bean is merged with empty relation sets and the real ones are written
                    // into the managed collections afterwards, so the stored sets end up exactly
                    // equal to the incoming ones. Example: stored children {B, C} and incoming {A,
                    // B} give stored children {A, B} after commit.
                    bean.setParents(new HashSet<>());
                    // After this reset, a bean arriving without lastSync inherits the stored
                    // stamp, so an ordinary save keeps a previous sync mark and does not by itself
                    // return the bean to getUnsyncedObjects.
                    bean.setClearMembers(new HashSet<>());

                    // Übernehme den letzten Synchronisationszeitstempel, wenn notwendig
                    if(bean.getLastSync() == null)
                        bean.setLastSync(existing.getLastSync());

                    // Merge des Objekts in die DB
                    managed = em.merge(bean);

                    // Aktualisiere Relationen basierend auf den zwischengespeicherten Daten
                    if(managed.getChildren() != null)
                        managed.getChildren().clear(); // Bestehende Kinder löschen
                    // clear before addAll makes each managed set equal the snapshot instead of a
                    // union with whatever merge brought in.
                    if(newChildren != null)
                        managed.getChildren().addAll(newChildren); // Neue Kinder hinzufügen

                    if(managed.getParents() != null)
                        managed.getParents().clear(); // Bestehende Eltern löschen
                    if(newParents != null)
                        managed.getParents().addAll(newParents); // Neue Eltern hinzufügen

                    // Members are read back through getMembers, the counterpart of the
                    // setClearMembers call used to reset them.
                    if(managed.getMembers() != null)
                        managed.getMembers().clear(); // Bestehende Mitglieder löschen
                    if(newMembers != null)
                        managed.getMembers().addAll(newMembers); // Neue Mitglieder hinzufügen
                } else {
                    // Kein vorhandener Datensatz gefunden, merge ohne Änderungen
                    managed = em.merge(bean);
                }

                // Änderungen in der DB committen
                em.getTransaction().commit();

                // Rückübertragung aktualisierter Relationen in das Original-Objekt
                if(existing != null) {
                    // Runs only after a successful commit and only for updates: the caller's bean
                    // is pointed at the managed sets so it reflects what was stored. A newly
                    // inserted bean keeps its own sets, which were never reset.
                    if(managed.getChildren() != null)
                        bean.setChildren(managed.getChildren());
                    if(managed.getParents() != null)
                        bean.setParents(managed.getParents());
                    if(managed.getMembers() != null)
                        bean.setClearMembers(managed.getMembers());
                }

                // Erfolgreich aktualisiertes Objekt zurückgeben
                return managed;

            } catch (Exception e) {
                // Falls ein Fehler auftritt, Rollback durchführen, wenn die Transaktion noch aktiv ist
                if (em != null && em.getTransaction().isActive())
                    em.getTransaction().rollback();

                // Fehlermeldung im Log ausgeben
                logger.error("Failed to merge bean: " + bean);
                // Any failure, from building the factory to the commit, is rolled back when a
                // transaction is active and reported as null, so the return value alone cannot
                // tell a refused input from a database error.
                logger.error(e.getMessage());
                return null; // Rückgabe null, falls der Merge fehlschlägt
            } finally {
                // EntityManager schließen, um Ressourcen freizugeben
                if (em != null)
                    em.close();
            }
        }
    }

    /**
     * Removes every relation row in which this object appears as child, parent or member. The three
     * deletes share one transaction, so either all of them apply or none does.
     */
    public void deleteRelations(MasterBean bean) {
        // The objectID comes from the bean, so it must be set. The deletes are native SQL on the
        // join tables, bypassing the entity mappings, so renaming a join table or column in the
        // mappings requires changing these strings too.
        logger.debug("Delete relations: " + bean);
        EntityManager em = null;
        try {
            if(emf == null)
                emf = waitForEntityManagerFactory(100, 1000);
            em = emf.createEntityManager();
            em.getTransaction().begin();
            int parentChildRows = em.createNativeQuery("DELETE FROM parent_child m WHERE m.child_value = :objectID")
                    .setParameter("objectID", bean.getObjID())
                    .executeUpdate();
            int childParentRows = em.createNativeQuery("DELETE FROM child_parent m WHERE m.parent_value = :objectID")
                    .setParameter("objectID", bean.getObjID())
                    .executeUpdate();
            int groupMemberRows = em.createNativeQuery("DELETE FROM group_member m WHERE m.member_value = :objectID")
                    .setParameter("objectID", bean.getObjID())
                    .executeUpdate();

            // Native deletes do not update entities held by this EntityManager, so its context is
            // cleared before commit; nothing was loaded here, so no entity state can be flushed
            // back over the rows just deleted.
            em.clear();
            em.getTransaction().commit();
            logger.trace("Deleted parent_child rows: " + parentChildRows);
            logger.trace("Deleted child_parent rows: " + childParentRows);
            logger.trace("Deleted group_member rows: " + groupMemberRows);
        } catch (Exception e) {
            if (em != null && em.getTransaction().isActive())
                em.getTransaction().rollback();
            // A failure rolls back all three deletes and is only logged; the caller receives no
            // signal.
            logger.error("Failed to delete lastSyncs");
            logger.error(e.getMessage());
        } finally {
            if(em != null)
                em.close();
        }
    }

    /**
     * Removes the row with the bean's objectID, found with findFirst so a duplicate objectID does
     * not throw. Only a found row is removed and committed.
     */
    public void delete(MasterBean bean) {
        logger.debug("Delete: " + bean);
        EntityManager em = null;
        try {
            if(emf == null)
                emf = waitForEntityManagerFactory(100, 1000);
            em = emf.createEntityManager();
            em.getTransaction().begin();
            MasterBean existing = em.createQuery("SELECT m FROM MasterBean m WHERE m.objectID = :objectID", MasterBean.class)
                    .setParameter("objectID", bean.getObjID())
                    .getResultStream()
                    .findFirst()
                    .orElse(null);
            if (existing != null) {
                // remove requires an instance managed by this EntityManager, which is why the
                // loaded copy is removed rather than the detached bean passed in.
                em.remove(existing);
                em.getTransaction().commit();
            }
        } catch (Exception e) {
            if (em != null && em.getTransaction().isActive())
                em.getTransaction().rollback();
            logger.error("Failed to delete bean: " + bean);
            logger.error(e.getMessage());
        } finally {
            if(em != null)
                em.close();
        }
    }

    /**
     * Clears lastSync on every bean in one bulk UPDATE, so later getUnsyncedObjects calls return
     * every bean that has a DN and is not marked DELETE, limit rows at a time.
     */
    public void deleteLastSync() {
        logger.debug("Deleting lastSync from all objects");
        EntityManager em = null;
        try {
            if(emf == null)
                emf = waitForEntityManagerFactory(100, 1000);
            em = emf.createEntityManager();
            em.getTransaction().begin();
            int count = em.createQuery("UPDATE MasterBean m SET m.lastSync = NULL WHERE m.lastSync IS NOT NULL")
                    .executeUpdate();
            // Bulk JPQL updates skip the persistence context, so it is cleared to avoid keeping
            // entities that still carry the old lastSync.
            em.clear();
            em.getTransaction().commit();
            logger.trace("Deleted lastSync from rows: " + count);
        } catch (Exception e) {
            if (em != null && em.getTransaction().isActive())
                em.getTransaction().rollback();
            logger.error("Failed to delete lastSyncs");
            logger.error(e.getMessage());
        } finally {
            if(em != null)
                em.close();
        }
    }

    /**
     * Returns the shared factory, building it when it is null or closed. Double-checked locking on
     * DBHelper.class lets one thread build while others wait and then take the fast path. Each
     * attempt builds the factory and opens and closes one EntityManager to prove it works; with
     * 100 attempts and 1000 ms the worst case is about 100 seconds of sleep before
     * IllegalStateException. A maxAttempts of zero or less throws at once without trying.
     */
    public static EntityManagerFactory waitForEntityManagerFactory(int maxAttempts, int delayMillis) {

        // Falls emf bereits initialisiert und geöffnet ist, sofort zurückgeben
        if (emf != null && emf.isOpen()) {
            return emf;
        }

        synchronized (DBHelper.class) { // Synchronisation, um parallele Initialisierungen zu vermeiden
            if (emf != null && emf.isOpen()) { // Doppelte Prüfung innerhalb des synchronisierten Blocks
                return emf;
            }

            int attempts = 0; // Zähler für die Anzahl der Versuche
            while (attempts < maxAttempts) {
                try {
                    // Versucht, die EntityManagerFactory mit dem Namen "vcePU" zu erstellen
                    emf = Persistence.createEntityManagerFactory(puName);

                    // Wenn erfolgreich, teste die Initialisierung mit einem EntityManager
                    EntityManager em = emf.createEntityManager();
                    em.close(); // EntityManager sofort schließen, da nur Initialisierung geprüft wird

                    logger.info("EntityManagerFactory 'vcePU' initialized.");
                    return emf; // Rückgabe der initialisierten EntityManagerFactory
                } catch (Exception e) {
                    // Fehler bei der Initialisierung, logge den Fehler
                    attempts++;
                    // The exception object is passed to the logger, so each failed attempt logs a
                    // full stack trace at error level.
                    logger.error("Waiting for 'vcePU' to become ready (" + attempts + "/" + maxAttempts + ")", e);

                    try {
                        // A sleep follows every failure including the last, so the final exception
                        // is thrown delayMillis after the last attempt.
                        Thread.sleep(delayMillis); // Warte vor dem nächsten Versuch
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored before throwing so code further up the
                        // stack still sees that the thread was interrupted.
                        Thread.currentThread().interrupt(); // Setze den Interrupt-Status
                        throw new IllegalStateException("Initialization interrupted", ie); // Werfe Exception bei Unterbrechung
                    }
                }
            }
        }

        // Falls keine Initialisierung nach mehreren Versuchen erfolgreich war
        throw new IllegalStateException("Could not initialize EntityManagerFactory 'vcePU' after " + maxAttempts + " attempts");
    }


    /**
     * Returns a ready-made label with the number of Student rows not marked DELETE across all
     * schools. A failure is not logged and produces the same text as a real zero, "Hibernate
     * Students: 0"; the other count methods below follow the same rules for their own type.
     */
    public String getStudentCount() {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            Long count = em.createQuery("SELECT COUNT(s) FROM Student s WHERE (s.updateStatus IS NULL OR s.updateStatus != 'DELETE')", Long.class)
                    .getSingleResult();
            return "Hibernate Students: " + count;
        } catch (Exception e) {
            return "Hibernate Students: 0";
        } finally {
            if(em != null)
                em.close();
        }
    }

    public String getTeacherCount() {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            Long count = em.createQuery("SELECT COUNT(s) FROM Teacher s WHERE (s.updateStatus IS NULL OR s.updateStatus != 'DELETE')", Long.class)
                    .getSingleResult();
            return "Hibernate Teachers: " + count;
        } catch (Exception e) {
            return "Hibernate Teachers: 0";
        } finally {
            if(em != null)
                em.close();
        }
    }

    /**
     * Reservation count; soft-deleted rows excluded, any error shown as 0.
     */
    public String getResCount() {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            Long count = em.createQuery("SELECT COUNT(s) FROM Reservation s WHERE (s.updateStatus IS NULL OR s.updateStatus != 'DELETE')", Long.class)
                    .getSingleResult();
            return "Hibernate Reservations: " + count;
        } catch (Exception e) {
            return "Hibernate Reservations: 0";
        } finally {
            if(em != null)
                em.close();
        }
    }

    /**
     * School count; unlike getSchools, schools marked DELETE are left out.
     */
    public String getSchoolCount() {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            Long count = em.createQuery("SELECT COUNT(s) FROM School s WHERE (s.updateStatus IS NULL OR s.updateStatus != 'DELETE')", Long.class)
                    .getSingleResult();
            return "Hibernate Schools: " + count;
        } catch (Exception e) {
            return "Hibernate Schools: 0";
        } finally {
            if(em != null)
                em.close();
        }
    }

    /**
     * Lists every school with no updateStatus filter, so schools marked DELETE are included. The
     * JOIN to MasterBean on equal id supplies createTimestamp for ordering oldest first; as an
     * inner join it leaves out a School without a MasterBean row of the same id.
     */
    public List<School> getSchools() {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            List<School> beans = em.createQuery("SELECT s FROM School s JOIN MasterBean mb ON s.id = mb.id ORDER BY mb.createTimestamp ASC", School.class)
                    .getResultList();
            if (beans != null)
                return beans;
            return null;
        } catch (Exception e) {
            if (em != null && em.getTransaction().isActive())
                em.getTransaction().rollback();
            logger.error("Failed to get school ...");
            logger.error(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    public String getAdminCount() {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            Long count = em.createQuery("SELECT COUNT(s) FROM Admin s WHERE (s.updateStatus IS NULL OR s.updateStatus != 'DELETE')", Long.class)
                    .getSingleResult();
            return "Hibernate Admins: " + count;
        } catch (Exception e) {
            return "Hibernate Admins: 0";
        } finally {
            if(em != null)
                em.close();
        }
    }

    public String getGradeCount() {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            Long count = em.createQuery("SELECT COUNT(s) FROM Grade s WHERE (s.updateStatus IS NULL OR s.updateStatus != 'DELETE')", Long.class)
                    .getSingleResult();
            return "Hibernate Grades: " + count;
        } catch (Exception e) {
            return "Hibernate Grades: 0";
        } finally {
            if(em != null)
                em.close();
        }
    }

    public String getCourseCount() {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            Long count = em.createQuery("SELECT COUNT(s) FROM Course s WHERE (s.updateStatus IS NULL OR s.updateStatus != 'DELETE')", Long.class)
                    .getSingleResult();
            return "Hibernate Courses: " + count;
        } catch (Exception e) {
            return "Hibernate Courses: 0";
        } finally {
            if(em != null)
                em.close();
        }
    }

    public String getProjectCount() {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            Long count = em.createQuery("SELECT COUNT(s) FROM Project s WHERE (s.updateStatus IS NULL OR s.updateStatus != 'DELETE')", Long.class)
                    .getSingleResult();
            return "Hibernate Projects: " + count;
        } catch (Exception e) {
            return "Hibernate Projects: 0";
        } finally {
            if(em != null)
                em.close();
        }
    }

    public String getLectureCount() {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            Long count = em.createQuery("SELECT COUNT(s) FROM Lecture s WHERE (s.updateStatus IS NULL OR s.updateStatus != 'DELETE')", Long.class)
                    .getSingleResult();
            return "Hibernate Lectures: " + count;
        } catch (Exception e) {
            return "Hibernate Lectures: 0";
        } finally {
            if(em != null)
                em.close();
        }
    }

    /**
     * Counts workstations of every school, matching getWorkstations, which also has no school
     * filter.
     */
    public String getWSCount() {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            Long count = em.createQuery("SELECT COUNT(s) FROM Workstation s WHERE (s.updateStatus IS NULL OR s.updateStatus != 'DELETE')", Long.class)
                    .getSingleResult();
            return "Hibernate Workstations: " + count;
        } catch (Exception e) {
            return "Hibernate Workstations: 0";
        } finally {
            if(em != null)
                em.close();
        }
    }

    public String getRoomCount() {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            Long count = em.createQuery("SELECT COUNT(s) FROM Room s WHERE (s.updateStatus IS NULL OR s.updateStatus != 'DELETE')", Long.class)
                    .getSingleResult();
            return "Hibernate Rooms: " + count;
        } catch (Exception e) {
            return "Hibernate Rooms: 0";
        } finally {
            if(em != null)
                em.close();
        }
    }

    public String getAppsCount() {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            Long count = em.createQuery("SELECT COUNT(s) FROM Application s WHERE (s.updateStatus IS NULL OR s.updateStatus != 'DELETE')", Long.class)
                    .getSingleResult();
            return "Hibernate Applications: " + count;
        } catch (Exception e) {
            return "Hibernate Applications: 0";
        } finally {
            if(em != null)
                em.close();
        }
    }

    public String getExamCount() {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            Long count = em.createQuery("SELECT COUNT(s) FROM Exam s WHERE (s.updateStatus IS NULL OR s.updateStatus != 'DELETE')", Long.class)
                    .getSingleResult();
            return "Hibernate Exams: " + count;
        } catch (Exception e) {
            return "Hibernate Exams: 0";
        } finally {
            if(em != null)
                em.close();
        }
    }

    public String getFilePacksCount() {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            Long count = em.createQuery("SELECT COUNT(s) FROM FilePackage s WHERE (s.updateStatus IS NULL OR s.updateStatus != 'DELETE')", Long.class)
                    .getSingleResult();
            return "Hibernate FilePackages: " + count;
        } catch (Exception e) {
            return "Hibernate FilePackages: 0";
        } finally {
            if(em != null)
                em.close();
        }
    }

    /**
     * File here is the JPQL entity name, resolved against the mapped entities rather than against
     * Java imports.
     */
    public String getFileCount() {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            Long count = em.createQuery("SELECT COUNT(s) FROM File s WHERE (s.updateStatus IS NULL OR s.updateStatus != 'DELETE')", Long.class)
                    .getSingleResult();
            return "Hibernate Files: " + count;
        } catch (Exception e) {
            return "Hibernate Files: 0";
        } finally {
            if(em != null)
                em.close();
        }
    }

    /**
     * Totals every non-deleted MasterBean row of all types and schools.
     */
    public String getMasterBeanCount() {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            Long count = em.createQuery("SELECT COUNT(s) FROM MasterBean s WHERE (s.updateStatus IS NULL OR s.updateStatus != 'DELETE')", Long.class)
                    .getSingleResult();
            return "Hibernate MasterBean: " + count;
        } catch (Exception e) {
            return "Hibernate MasterBean: 0";
        } finally {
            if(em != null)
                em.close();
        }
    }

    /**
     * Per-school list of one type, oldest first, with rows marked DELETE left out; getCourses,
     * getLectures, getGrades, getStudents, getTeachers, getAdmins, getReservations, getRooms and
     * getApps follow the same pattern for their own entity, returning an empty list on no match
     * and null on failure.
     */
    public List<Project> getProjects(String schoolID) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            List<Project> beans = em.createQuery("SELECT s FROM Project s WHERE s.schoolID = :schoolID AND (s.updateStatus IS NULL OR s.updateStatus != 'DELETE') ORDER BY s.createTimestamp ASC", Project.class)
                    .setParameter("schoolID", schoolID)
                    .getResultList();
            if (beans != null)
                return beans;
            return null;
        } catch (Exception e) {
            if (em != null && em.getTransaction().isActive())
                em.getTransaction().rollback();
            logger.error("Failed to get Project ...");
            logger.error(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * Courses of one school, oldest first, DELETE rows excluded.
     */
    public List<Course> getCourses(String schoolID) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            List<Course> beans = em.createQuery("SELECT s FROM Course s WHERE s.schoolID = :schoolID AND (s.updateStatus IS NULL OR s.updateStatus != 'DELETE') ORDER BY s.createTimestamp ASC", Course.class)
                    .setParameter("schoolID", schoolID)
                    .getResultList();
            if (beans != null)
                return beans;
            return null;
        } catch (Exception e) {
            if (em != null && em.getTransaction().isActive())
                em.getTransaction().rollback();
            logger.error("Failed to get Course ...");
            logger.error(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }


    /**
     * Lectures of one school in creation order; errors return null, not an empty list.
     */
    public List<Lecture> getLectures(String schoolID) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            List<Lecture> beans = em.createQuery("SELECT s FROM Lecture s WHERE s.schoolID = :schoolID AND (s.updateStatus IS NULL OR s.updateStatus != 'DELETE') ORDER BY s.createTimestamp ASC", Lecture.class)
                    .setParameter("schoolID", schoolID)
                    .getResultList();
            if (beans != null)
                return beans;
            return null;
        } catch (Exception e) {
            if (em != null && em.getTransaction().isActive())
                em.getTransaction().rollback();
            logger.error("Failed to get Lecture ...");
            logger.error(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    public List<Grade> getGrades(String schoolID) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            List<Grade> beans = em.createQuery("SELECT s FROM Grade s WHERE s.schoolID = :schoolID AND (s.updateStatus IS NULL OR s.updateStatus != 'DELETE') ORDER BY s.createTimestamp ASC", Grade.class)
                    .setParameter("schoolID", schoolID)
                    .getResultList();
            if (beans != null)
                return beans;
            return null;
        } catch (Exception e) {
            if (em != null && em.getTransaction().isActive())
                em.getTransaction().rollback();
            logger.error("Failed to get Grade ...");
            logger.error(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * Students of one school; soft-deleted students do not appear, matching getStudentCount.
     */
    public List<Student> getStudents(String schoolID) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            List<Student> beans = em.createQuery("SELECT s FROM Student s WHERE s.schoolID = :schoolID AND (s.updateStatus IS NULL OR s.updateStatus != 'DELETE') ORDER BY s.createTimestamp ASC", Student.class)
                    .setParameter("schoolID", schoolID)
                    .getResultList();
            if (beans != null)
                return beans;
            return null;
        } catch (Exception e) {
            if (em != null && em.getTransaction().isActive())
                em.getTransaction().rollback();
            logger.error("Failed to get Student ...");
            logger.error(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * Teachers of one school, same filter and ordering as getStudents.
     */
    public List<Teacher> getTeachers(String schoolID) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            List<Teacher> beans = em.createQuery("SELECT s FROM Teacher s WHERE s.schoolID = :schoolID AND (s.updateStatus IS NULL OR s.updateStatus != 'DELETE') ORDER BY s.createTimestamp ASC", Teacher.class)
                    .setParameter("schoolID", schoolID)
                    .getResultList();
            if (beans != null)
                return beans;
            return null;
        } catch (Exception e) {
            if (em != null && em.getTransaction().isActive())
                em.getTransaction().rollback();
            logger.error("Failed to get Teacher ...");
            logger.error(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    public List<Admin> getAdmins(String schoolID) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            List<Admin> beans = em.createQuery("SELECT s FROM Admin s WHERE s.schoolID = :schoolID AND (s.updateStatus IS NULL OR s.updateStatus != 'DELETE') ORDER BY s.createTimestamp ASC", Admin.class)
                    .setParameter("schoolID", schoolID)
                    .getResultList();
            if (beans != null)
                return beans;
            return null;
        } catch (Exception e) {
            if (em != null && em.getTransaction().isActive())
                em.getTransaction().rollback();
            logger.error("Failed to get Admin ...");
            logger.error(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    public List<Reservation> getReservations(String schoolID) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            List<Reservation> beans = em.createQuery("SELECT s FROM Reservation s WHERE s.schoolID = :schoolID AND (s.updateStatus IS NULL OR s.updateStatus != 'DELETE') ORDER BY s.createTimestamp ASC", Reservation.class)
                    .setParameter("schoolID", schoolID)
                    .getResultList();
            if (beans != null)
                return beans;
            return null;
        } catch (Exception e) {
            if (em != null && em.getTransaction().isActive())
                em.getTransaction().rollback();
            logger.error("Failed to get Reservation ...");
            logger.error(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * Unlike the other list methods it takes no schoolID and returns workstations of every school.
     */
    public List<Workstation> getWorkstations() {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            List<Workstation> beans = em.createQuery("SELECT s FROM Workstation s WHERE (s.updateStatus IS NULL OR s.updateStatus != 'DELETE') ORDER BY s.createTimestamp ASC", Workstation.class)
                    .getResultList();
            if (beans != null)
                return beans;
            return null;
        } catch (Exception e) {
            if (em != null && em.getTransaction().isActive())
                em.getTransaction().rollback();
            logger.error("Failed to get Workstation ...");
            logger.error(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * Rooms of one school, oldest first, DELETE rows excluded.
     */
    public List<Room> getRooms(String schoolID) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            List<Room> beans = em.createQuery("SELECT s FROM Room s WHERE s.schoolID = :schoolID AND (s.updateStatus IS NULL OR s.updateStatus != 'DELETE') ORDER BY s.createTimestamp ASC", Room.class)
                    .setParameter("schoolID", schoolID)
                    .getResultList();
            if (beans != null)
                return beans;
            return null;
        } catch (Exception e) {
            if (em != null && em.getTransaction().isActive())
                em.getTransaction().rollback();
            logger.error("Failed to get Room ...");
            logger.error(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    public List<Application> getApps(String schoolID) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            List<Application> beans = em.createQuery("SELECT s FROM Application s WHERE s.schoolID = :schoolID AND (s.updateStatus IS NULL OR s.updateStatus != 'DELETE') ORDER BY s.createTimestamp ASC", Application.class)
                    .setParameter("schoolID", schoolID)
                    .getResultList();
            if (beans != null)
                return beans;
            return null;
        } catch (Exception e) {
            if (em != null && em.getTransaction().isActive())
                em.getTransaction().rollback();
            logger.error("Failed to get Application ...");
            logger.error(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * left join fetch loads each exam's owner in the same query, so it can be read after the
     * EntityManager closes; exams without an owner still appear because the join is outer.
     */
    public List<Exam> getExams(String schoolID) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            List<Exam> beans = em.createQuery("SELECT s FROM Exam s left join fetch s.owner WHERE s.schoolID = :schoolID AND (s.updateStatus IS NULL OR s.updateStatus != 'DELETE') ORDER BY s.createTimestamp ASC", Exam.class)
                    .setParameter("schoolID", schoolID)
                    .getResultList();
            if (beans != null)
                return beans;
            return null;
        } catch (Exception e) {
            if (em != null && em.getTransaction().isActive())
                em.getTransaction().rollback();
            logger.error("Failed to get Exam ...");
            logger.error(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * Loads a school's packages with their files fetched in the same query, so the files can be
     * read on the detached result, and packages with no files still appear. There is no
     * updateStatus filter here, so packages marked DELETE are included.
     */
    public List<FilePackage> getFilePackages(String schoolID) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            List<FilePackage> beans = em.createQuery("select fp from FilePackage fp left join fetch fp.files where fp.schoolID = :schoolID order by fp.createTimestamp asc", FilePackage.class)
                    .setParameter("schoolID", schoolID)
                    .getResultList();
            if (beans != null)
                return beans;
            return null;
        } catch (Exception e) {
            if (em != null && em.getTransaction().isActive())
                em.getTransaction().rollback();
            logger.error("Failed to get FilePackage ...");
            logger.error(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * Single-package version with files fetched by objectID; no match, several matches or a
     * failure all return null, logged at error level rather than the warn used by the other single
     * lookups.
     */
    public FilePackage getFilePackage(String objectID) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            FilePackage bean = em.createQuery("select fp from FilePackage fp left join fetch fp.files WHERE fp.objectID = :objectID", FilePackage.class)
                    .setParameter("objectID", objectID)
                    .getSingleResult();
            if(bean == null)
                return null;
            return bean;
        } catch (Exception e) {
            logger.error("getFilePackage: Failed to get FilePackage ...");
            logger.error(e.getMessage());
            return null;
        } finally {
            em.close();
        }
    }

}
