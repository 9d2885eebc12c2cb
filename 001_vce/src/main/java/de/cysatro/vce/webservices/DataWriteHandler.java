/*
 * Handles web requests that change stored objects: deleting one object, purging empty groups of a
 * school, creating or updating objects from a JSON array, and writing favorites, flags and access
 * rules. Each public method takes the servlet request and resolves its targets through the
 * inherited lookup helpers or the world controller from the servlet context. It answers with a
 * DispatchResponse carrying a message, HTTP status, kind, the requesting bean from the
 * "requestBean" attribute and a numeric code. createObjects resets and fills the instance field
 * importSettings before calling createObject once per JSON entry, and createObject reads that
 * field, so the two must run in that order within one request.
 */
package de.cysatro.vce.webservices;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.utils.ImportSettings;
import de.cysatro.vce.utils.UmlautConverter;
import de.cysatro.vce.world.Application;
import de.cysatro.vce.world.Course;
import de.cysatro.vce.world.Flags;
import de.cysatro.vce.world.FlagsException;
import de.cysatro.vce.world.Grade;
import de.cysatro.vce.world.Lecture;
import de.cysatro.vce.world.MasterBean;
import de.cysatro.vce.world.Person;
import de.cysatro.vce.world.Project;
import de.cysatro.vce.world.School;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * This class implements delete, create entry, and modify flag handlers
 * 
 *
 */
public class DataWriteHandler extends EndPointHandler {
    static final Logger logger = LogManager.getLogger(DataWriteHandler.class.getName());
    /**
     * Source of the random passwords set in createObject when the import settings ask for the
     * "random" password type.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Instance state shared by createObjects and createObject: replaced at the start of every
     * createObjects call, then read for the schoolID fallback, the default grade and the password
     * type.
     */
    ImportSettings importSettings = new ImportSettings();

    public DataWriteHandler() {
        super();
    }

    /**
     * Resolves the target with getEntryByID and compares its objID with the requester's. If they
     * differ, the entry goes to the world controller's prepareDeleteObject and code 5015 is
     * returned; otherwise error 1000 is thrown.
     */
    public DispatchResponse deleteObject(HttpServletRequest request) throws RequestException {
        MasterBean entry = getEntryByID(request);
        MasterBean requester = (MasterBean) request.getAttribute("requestBean");
        // Stops a user from deleting their own object; the requester bean must be present with a
        // non-null objID for this comparison.
        if (!requester.getObjID().equals(entry.getObjID())) {
            VCEEnv.fromServletContext(request).getWorldController().prepareDeleteObject(entry);
            return new DispatchResponse("Object deleted", HttpServletResponse.SC_OK, "INFO",
                    (MasterBean) request.getAttribute("requestBean"), null, 5015);
        } else {
            throw new RequestException(1000, "Cannot delete myself!");
        }
    }

    public DispatchResponse purgeEmptyGroups(HttpServletRequest request) throws RequestException {
        MasterBean entry = getEntryByID(request);
        String schoolID = null;
        try {
            schoolID = request.getParameter("schoolID");
            logger.trace("Passed parameter schoolID: " + schoolID);
        } catch (Exception ignored) {
        }
        // An empty schoolID counts as missing, and error 6012 is raised before anything is
        // deleted.
        if (schoolID == null || schoolID.length() < 1) {
            throw new RequestException(6012, "Missing parameter 'schoolID'");
        }

        // Grades, courses, projects and lectures are purged in separate try blocks, so a failure
        // while listing or deleting one kind is only logged and the other kinds still run; the
        // reply is success code 5107 either way.
        try {
            logger.warn("Empty classes will be deleted!");
            for (Grade bean : VCEEnv.fromServletContext(request).getWorldController().getGrades(schoolID)) {
                // A group is deleted only when it has zero children and is not marked
                // doSkipDelete. For example, a grade with 0 children and doSkipDelete false is
                // handed to prepareDeleteObject, while a grade with 3 children stays.
                if (!bean.isDoSkipDelete() && bean.getChildren().size() == 0) {
                    VCEEnv.fromServletContext(request).getWorldController().prepareDeleteObject(bean);
                }
            }
        } catch (Exception e) {
            logger.error("Purging empty classes: " + e.getMessage());
        }
        try {
            logger.warn("Empty courses will be deleted!");
            for (Course bean : VCEEnv.fromServletContext(request).getWorldController().getCourses(schoolID)) {
                if (!bean.isDoSkipDelete() && bean.getChildren().size() == 0) {
                    VCEEnv.fromServletContext(request).getWorldController().prepareDeleteObject(bean);
                }
            }
        } catch (Exception e) {
            logger.error("Purging empty courses: " + e.getMessage());
        }
        try {
            logger.warn("Empty projects will be deleted!");
            for (Project bean : VCEEnv.fromServletContext(request).getWorldController().getProjects(schoolID)) {
                if (!bean.isDoSkipDelete() && bean.getChildren().size() == 0) {
                    VCEEnv.fromServletContext(request).getWorldController().prepareDeleteObject(bean);
                }
            }
        } catch (Exception e) {
            logger.error("Purging empty projects: " + e.getMessage());
        }
        try {
            logger.warn("Empty lectures will be deleted!");
            for (Lecture bean : VCEEnv.fromServletContext(request).getWorldController().getLectures(schoolID)) {
                if (!bean.isDoSkipDelete() && bean.getChildren().size() == 0) {
                    VCEEnv.fromServletContext(request).getWorldController().prepareDeleteObject(bean);
                }
            }
        } catch (Exception e) {
            logger.error("Purging empty lectures: " + e.getMessage());
        }
        

        return new DispatchResponse("Objects purged", HttpServletResponse.SC_OK, "INFO",
                (MasterBean) request.getAttribute("requestBean"), null, 5107);
    }

    /*
     * This can be used to create or update an object, depending if the object
     * exists already.
     */
    private MasterBean createObject(JSONObject objects, HttpServletRequest request)
            throws Exception {

        // createObject builds one MasterBean from a JSON entry, or updates an existing one when
        // objectID names a known object. It gathers name and type, checks required fields, fills
        // common and type-specific fields, and calls the type's doCreateUpdate. It returns the
        // bean with a per-object message and status of 200 or 400.
        int vceType = -1;
        String objectName = null;
        String objectID = null;
        UmlautConverter umlConv = new UmlautConverter();

        // True only when objectID is given and the world controller knows it; this flag picks
        // update or create and relaxes the name, type and vceID checks for updates.
        boolean objectExists = (objects.get("objectID") != null
                && VCEEnv.fromServletContext(request).getWorldController()
                        .objectExists(objects.get("objectID").toString()));

        String schoolID = null;

        try {
            // Concatenating with "" lets both a JSON number and a numeric string parse, e.g. 5 or
            // "5" both give 5; an absent key becomes "null", fails to parse and leaves vceType at
            // -1.
            vceType = Integer.parseInt((objects.get("vceType")) + "");
            logger.trace("Passed parameter vceType: " + vceType);
        } catch (Exception ignored) {
        }
        try {
            objectName = (String) objects.get("cn");
            logger.trace("Passed parameter cn: " + objectName);
        } catch (Exception ignored) {
        }
        // For new objects other than teachers, pupils and admins, displayName stands in for a
        // missing cn; those three types fall through to loginName or the timestamp below.
        if (!objectExists && (objectName == null || objectName.length() < 1)
                && objects.get("displayName") != null && vceType != VCEType.TEACHER && vceType != VCEType.PUPIL
                && vceType != VCEType.ADMIN) {
            objectName = (String) objects.get("displayName");
        }
        // Without import settings, a missing vceID is auto-created from the cn
        if (!objectExists && request.getParameter("settings") == null
                && objects.get("vceID") == null && objects.get("cn") != null) {
            // The generated vceID is cn plus the current milliseconds, e.g. cn "math" at clock
            // value 123456 gives "math123456".
            objects.put("vceID", objects.get("cn").toString() + System.currentTimeMillis());
            logger.error("vceID: {}", objects.get("vceID"));
        }
        try {
            objectID = (String) objects.get("objectID");
            logger.trace("Passed parameter objectID: " + objectID);
        } catch (Exception ignored) {
        }
        try {
            String loginName = (String) objects.get("loginName");
            logger.trace("Passed parameter loginName: " + loginName);
            // loginName supplies the name only when neither cn nor, where allowed, displayName
            // gave one.
            if ((objectName == null || objectName.length() < 1) && loginName != null
                    && loginName.length() > 0) {
                objectName = loginName;
            }
        } catch (Exception ignored) {
        }
        try {
            // Last fallback for new objects is the millisecond clock as a string; for existing
            // objects the name may stay null, which later means no rename.
            if (!objectExists && (objectName == null || objectName.length() < 1)) {
                objectName = System.currentTimeMillis() + "";
            }
            logger.debug("using objectname: " + objectName);
        } catch (Exception ignored) {
        }

        // Since new objects always have a name by now, in practice this rejects only a new object
        // whose vceType was missing or unparsable.
        if (!objectExists && (vceType < 0 || objectName == null)) {
            throw new RequestException(5014, "Missing parameter 'vceType' or 'cn'");
        }

        // This lookup runs for updates too, so an update must still carry a vceType present in
        // typeMap.
        if (VCEType.typeMap.get(vceType) == null) {
            throw new RequestException(5016,
                "vceType could not be translated to beanType and class, missing mappping");
        }

        // New teachers and pupils need a vceID, which the generated value from cn can satisfy when
        // no settings parameter was sent.
        if (!objectExists && objects.get("vceID") == null && (vceType == VCEType.TEACHER || vceType == VCEType.PUPIL)) {
            throw new RequestException(5043, "Missing parameter 'vceID' for vce type " + vceType);
        }

        // let's construct the required object with possibly safe defaults
        MasterBean newObject = null;
        try {
            // at first we check if the uses wants to update an existing object.
            // This can be
            // done with objectID as new object could change DN/login name
            
            boolean doRename = false;
            // Update path: the bean is loaded by objectID, and a rename is scheduled only when the
            // name differs ignoring case, e.g. "Maths" against stored "maths" triggers none.
            if (objectID != null && !objectID.isEmpty() && objectExists) {
                newObject = VCEEnv.fromServletContext(request).getWorldController()
                        .getObject(objectID);
                if (objectName != null && !objectName.equalsIgnoreCase(newObject.getName())) {
                    doRename = true;
                }
                
            } else {
                // Create path: the class mapped to vceType is instantiated through its no-argument
                // constructor.
                newObject = VCEType.typeMap.get(vceType).getDeclaredConstructor()
                        .newInstance();

                Collections.synchronizedSet(new HashSet<>());

                // we link the current object to the parentID choosen in web interface
                // and/or provide it as field
                if (objects.get("parentID") != null) {
                    // parentID and schoolID are each added as parents, so a new object can receive
                    // both links.
                    newObject.addParent((String) objects.get("parentID"));
                }
                // we link the given school as parent
                if (objects.get("schoolID") != null) {
                    newObject.addParent((String) objects.get("schoolID"));
                }
                
                try {
                    // schoolID is taken first from the JSON entry, then from the request
                    // parameter, then from the import settings' parent ID; if still empty, error
                    // 6012 is thrown.
                    schoolID = (String) objects.get("schoolID");
                    logger.trace("Passed parameter schoolID: " + schoolID);
                } catch (Exception ignored) {
                }
                if (schoolID == null) {
                    try {
                        schoolID = request.getParameter("schoolID");
                        logger.trace("Passed parameter schoolID: " + schoolID);
                    } catch (Exception ignored) {
                    }
                }
                // fall back to the parent ID of the import settings
                if ((schoolID == null || schoolID.length() < 1) && importSettings.getParentID() != null) {
                    schoolID = importSettings.getParentID();
                }
                if (schoolID == null || schoolID.length() < 1) {
                    throw new RequestException(6012, "Missing parameter 'schoolID'");
                }
                
                newObject.setSchoolID(schoolID);
                newObject.setDoCreate(true);
                // The name is passed through umlConvert only when creating; a later rename uses
                // objectName as given.
                newObject.setName(umlConv.umlConvert(objectName));
            }

            if (objects.get("displayName") != null) {
                newObject.setDisplayName((String) objects.get("displayName"));
            }
            // vceID is written only for teachers and pupils, even if other types send one.
            if (objects.get("vceID") != null && (vceType == VCEType.TEACHER || vceType == VCEType.PUPIL)) {
                newObject.setVceID((String) objects.get("vceID"));
            }
            if (objects.get("category") != null) {
                newObject.setCategory((String) objects.get("category"));
            }
            if (objects.get("description") != null) {
                newObject.setDescription((String) objects.get("description"));
            }
            // The single parentCategory string is wrapped into a one-element list and set on the
            // object.
            if (objects.get("parentCategory") != null) {
                ArrayList<String> pc = new ArrayList<>();
                pc.add((String) objects.get("parentCategory"));
                newObject.setParentCategory(pc);
            }

            // Applications are persisted here with a null argument, before the type-specific
            // blocks below.
            if (newObject instanceof Application) {
                ((Application) newObject).doCreateUpdate(null);
            }
            if (newObject instanceof Person) {
                if (objects.get("passwd") != null) {
                    ((Person) newObject).setPassword((String) objects.get("passwd"));
                }
                if (objects.get("dob") != null) {
                    ((Person) newObject).setDob((String) objects.get("dob"));
                }
                if (objects.get("givenName") != null) {
                    ((Person) newObject).setGivenName((String) objects.get("givenName"));
                }
                if (objects.get("sn") != null) {
                    ((Person) newObject).setSN((String) objects.get("sn"));
                }
                if (objects.get("mail") != null) {
                    ((Person) newObject).setMail((String) objects.get("mail"));
                }
                if (objects.get("phone") != null) {
                    ((Person) newObject).setPhone((String) objects.get("phone"));
                }
                // telephoneNumber is applied after phone, so when both are sent telephoneNumber is
                // the value kept.
                if (objects.get("telephoneNumber") != null) {
                    ((Person) newObject).setPhone((String) objects.get("telephoneNumber"));
                }
                // Without a grade field, the grade falls back to the import settings' new class
                // name, if one was set.
                if (objects.get("grade") != null) {
                    ((Person) newObject).setGrade((String) objects.get("grade"));
                } else if (importSettings.getNewClassName() != null) {
                    ((Person) newObject).setGrade(importSettings.getNewClassName());
                }

                if (objects.get("street") != null) {
                    ((Person) newObject).setStreet((String) objects.get("street"));
                }
                if (objects.get("postOfficeBox") != null) {
                    ((Person) newObject).setPostOfficeBox((String) objects.get("postOfficeBox"));
                }
                if (objects.get("postalCode") != null) {
                    ((Person) newObject).setPostalCode((String) objects.get("postalCode"));
                }
                if (objects.get("physicalDeliveryOfficeName") != null) {
                    ((Person) newObject).setPhysicalDeliveryOfficeName(
                            (String) objects.get("physicalDeliveryOfficeName"));
                }

                // An empty display name is built from given name and surname, e.g. "Ada" and
                // "Lovelace" give "Ada Lovelace".
                if (newObject.getDisplayName() == null || newObject.getDisplayName().isEmpty()) {
                    newObject.setDisplayName(
                            ((Person) newObject).getGivenName() + " " + ((Person) newObject).getSN());
                }
                if (objects.get("projects") != null) {
                    ((Person) newObject).setProjects((String) objects.get("projects"));
                }
                if (objects.get("courses") != null) {
                    ((Person) newObject).setCourses((String) objects.get("courses"));
                }
                if (objects.get("lectures") != null) {
                    ((Person) newObject).setLectures((String) objects.get("lectures"));
                }

                // A random password replaces any passwd sent: the next long is printed as unsigned
                // decimal plus "PWD", e.g. -1 gives "18446744073709551615PWD".
                if (importSettings.getNewPasswordType().equalsIgnoreCase("random")) {
                    ((Person) newObject).setPassword(Long.toUnsignedString(RANDOM.nextLong()) + "PWD");
                }
 
                ((Person) newObject).doCreateUpdate();
            }
            // The members array is copied into a set, so duplicate IDs collapse; if members is
            // absent, building the set throws, the error is ignored and doCreateUpdate still runs
            // without setting members.
            if (newObject instanceof Grade) {
                try {
                    JSONArray objIDs = null;
                    objIDs = (JSONArray) objects.get("members");
                    ((Grade) newObject).setMembers(new HashSet<>(objIDs));
                    logger.trace("Passed parameter members: " + objIDs);
                } catch (Exception ignored) {
                }
                ((Grade) newObject).doCreateUpdate();
            }
            if (newObject instanceof Course) {
                try {
                    JSONArray objIDs = null;
                    objIDs = (JSONArray) objects.get("members");
                    ((Course) newObject).setMembers(new HashSet<>(objIDs));
                    logger.trace("Passed parameter members: " + objIDs);
                } catch (Exception ignored) {
                }
                ((Course) newObject).doCreateUpdate();
            }
            if (newObject instanceof Project) {
                try {
                    JSONArray objIDs = null;
                    objIDs = (JSONArray) objects.get("members");
                    ((Project) newObject).setMembers(new HashSet<>(objIDs));
                    logger.trace("Passed parameter members: " + objIDs);
                } catch (Exception ignored) {
                }
                ((Project) newObject).doCreateUpdate();
            }
            if (newObject instanceof Lecture) {
                try {
                    JSONArray objIDs = null;
                    objIDs = (JSONArray) objects.get("members");
                    ((Lecture) newObject).setMembers(new HashSet<>(objIDs));
                    logger.trace("Passed parameter members: " + objIDs);
                } catch (Exception ignored) {
                }
                ((Lecture) newObject).doCreateUpdate();
            }
            
            // The rename happens after doCreateUpdate, so the fields above are stored before the
            // object takes its new name.
            if (doRename) {
                newObject.doRename(objectName);
            }
            
            // Marking the object doSkipDelete keeps purgeEmptyGroups from deleting it even while
            // it has no children.
            newObject.setDoSkipDelete(true);

            // Status 200 or 400 is per object and reaches the caller in the results list of
            // createObjects.
            newObject.setMessage(newObject.getDisplayName() + " created or updated");
            newObject.setMessageStatus(200);
        } catch (Exception ex) {
            logger.error("Create/Update: " + ex.getMessage());
            newObject.setMessage(
                    newObject.getName() + " failed to create or updated: " + ex.getMessage());
            newObject.setMessageStatus(400);
        }

        return newObject;
    }

    /*
     * This method delegates to createObjects
     */
    public DispatchResponse updateObjects(HttpServletRequest request)
            throws RequestException, InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
            SecurityException, NamingException, UnsupportedEncodingException {
        // Creation and update share one path; createObject decides per entry from objectID whether
        // the object already exists.
        return createObjects(request);
        
    }
    
    public DispatchResponse createObjects(HttpServletRequest request)
            throws RequestException, InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
            SecurityException, NamingException, UnsupportedEncodingException {

        ArrayList<MasterBean> results = new ArrayList<>();

        // Fresh settings per call keep values from an earlier request out of this batch; missing
        // or invalid settings are only logged and the defaults stay.
        importSettings = new ImportSettings();
        try {
            JSONObject settings = getObjectByName("settings", request);
            importSettings.doImport(settings);
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }

        JSONArray objects = getArrayByName("objects", request);

        // A RequestException aborts the whole batch and drops the results gathered so far, while
        // any other exception is logged and that entry is left out of the results.
        for (int i = 0; i < objects.size(); i++) {
            try {
                results.add(createObject((JSONObject)objects.get(i), request));
            } catch (RequestException e) {
                throw e;
            } catch (Exception e) {
                logger.error("Error creating object: {} Exception: {}", objects.get(i), e.getMessage());
            }
        }

        // The reply is always SC_OK with code 6010; failures of single objects show only in their
        // own message and status.
        return new DispatchResponse("Objects created/updated, see details", HttpServletResponse.SC_OK, "DATA",
                (MasterBean) request.getAttribute("requestBean"),
                results, 6010);
    }

    public DispatchResponse setFavorites(HttpServletRequest request)
            throws RequestException {

        // Stores the raw favorites parameter on the entry, persists it with
        // createUpdateH2Object(true, false) and echoes the string back.
        MasterBean entry = getEntryByID(request);
        String favorites = request.getParameter("favorites");

        entry.setFavorites(favorites);
        entry.createUpdateH2Object(true, false);

        return new DispatchResponse(favorites, HttpServletResponse.SC_OK, "DATA",
                (MasterBean) request.getAttribute("requestBean"), entry);
    }

    public DispatchResponse updateFlags(HttpServletRequest request)
            throws RequestException, Exception, CloneNotSupportedException, FlagsException {

        Boolean cd = null;
        Boolean floppy = null;
        Boolean internet = null;
        Boolean login = null;
        Boolean print = null;
        Boolean screen = null;
        Boolean usb = null;
        Boolean wlan = null;
        String sourceID = null;

        try {
            // BooleanUtils.toBooleanObject gives TRUE for values such as "true", "yes" or "on",
            // FALSE for "false", "no" or "off", and null for an absent or unrecognised parameter.
            cd = BooleanUtils.toBooleanObject(request.getParameter("cddvd"));
            logger.trace("Passed parameter cd: " + cd);
        } catch (Exception ignored) {
        }
        try {
            floppy = BooleanUtils.toBooleanObject(request.getParameter("floppy"));
            logger.trace("Passed parameter floppy: " + floppy);
        } catch (Exception ignored) {
        }
        try {
            internet = BooleanUtils.toBooleanObject(request.getParameter("internet"));
            logger.trace("Passed parameter internet: " + internet);
        } catch (Exception ignored) {
        }
        try {
            login = BooleanUtils.toBooleanObject(request.getParameter("login"));
            logger.trace("Passed parameter login: " + login);
        } catch (Exception ignored) {
        }
        try {
            print = BooleanUtils.toBooleanObject(request.getParameter("print"));
            logger.trace("Passed parameter print: " + print);
        } catch (Exception ignored) {
        }
        try {
            screen = BooleanUtils.toBooleanObject(request.getParameter("screen"));
            logger.trace("Passed parameter screen: " + screen);
        } catch (Exception ignored) {
        }
        try {
            usb = BooleanUtils.toBooleanObject(request.getParameter("usb"));
            logger.trace("Passed parameter usb: " + usb);
        } catch (Exception ignored) {
        }
        try {
            wlan = BooleanUtils.toBooleanObject(request.getParameter("wlan"));
            logger.trace("Passed parameter wlan: " + wlan);
        } catch (Exception ignored) {
        }
        try {
            sourceID = request.getParameter("sourceID");
            logger.trace("Passed parameter sourceID: " + sourceID);
        } catch (Exception ignored) {
        }

        // Error 5201 is thrown when every one of the checked flag parameters is null.
        if (cd == null &&
                wlan == null && internet == null && login == null && print == null && screen == null
                && usb == null) {
            throw new RequestException(5201, "Missing flag parameter");
        }

        ArrayList<MasterBean> entries = getEntriesByIDs(request);

        MasterBean source = null;
        // The source bean is loaded only when sourceID names an existing object; an unknown
        // sourceID is still passed on as text.
        if (sourceID != null
                && VCEEnv.fromServletContext(request).getWorldController().objectExists(sourceID)) {
            source = VCEEnv.fromServletContext(request).getWorldController()
                    .getObject(sourceID);
        }

        for (MasterBean entry : entries) {
            String entrySourceID = sourceID;
            // When both the source and the entry are schools, that entry gets no source ID; every
            // other entry receives sourceID unchanged.
            if (source != null && source instanceof School && entry instanceof School) {
                entrySourceID = null;
            }
            // The Flags constructor takes the values in the order cd, wlan, internet, login,
            // print, screen, usb, then the source ID, and the same Flags values are written to
            // every entry.
            entry.writeVCEFlags(new Flags(cd, wlan, internet, login, print, screen, usb, entrySourceID),
                    true);
        }
        return new DispatchResponse("", HttpServletResponse.SC_OK, "DATA", (MasterBean) request.getAttribute("requestBean"), entries);
    }

    public DispatchResponse updateRules(HttpServletRequest request)
            throws RequestException {

        // Each element of the rules array is cast to String, so a non-string element raises
        // ClassCastException before anything is written; the list is then passed to writeACLs and
        // code 6010 is returned.
        MasterBean target = getEntryByID(request);
        JSONArray rules = getArrayByName("rules", request);
        ArrayList<String> acls = new ArrayList<>();

        for (Object rule : rules) {
            acls.add((String) rule);
        }

        target.writeACLs(acls);

        return new DispatchResponse("OK", HttpServletResponse.SC_OK, "INFO",
                (MasterBean) request.getAttribute("requestBean"), null, 6010);
    }
}
