/*
 * Handles reservation web-service requests: it creates, updates and ends reservations, and rejects
 * listing. Create and update both go through setReservationParams. That method reads each request
 * parameter into a local and validates the values against the reservation's doCreate flag. It then
 * copies accepted values onto the bean, stores any uploaded files under the school's exam path,
 * and hands members, rooms and apps to doCreateUpdate. The doCreate flag must be set before that
 * method runs, because it decides which parameters are mandatory.
 */
package de.cysatro.vce.webservices;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.plugins.filesystem.FileSystemException;
import de.cysatro.vce.world.Exam;
import de.cysatro.vce.world.MasterBean;
import de.cysatro.vce.world.Reservation;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.quartz.CronScheduleBuilder;

/**
 * Each endpoint takes the servlet request and returns a DispatchResponse. The response carries the
 * message, HTTP status and severity, the bean stored in the requestBean request attribute, and the
 * affected object.
 */
public class ReservationHandler extends EndPointHandler {

    static final Logger logger = LogManager.getLogger(ReservationHandler.class.getName());
    /**
     * Creates a new reservation from the request parameters
     */
    public synchronized DispatchResponse createReservation(HttpServletRequest request) throws RequestException, Exception, ParseException, IOException, ServletException {
        // A reservationType of "exam" (in any case) builds an Exam; any other or missing type
        // builds a plain Reservation. setReservationParams checks the type again to set EXAM and
        // archiving.
        Reservation res = "exam".equalsIgnoreCase(request.getParameter("reservationType")) ? new Exam() : new Reservation();
        // Must come before setReservationParams, because with doCreate true it requires
        // displayName, reservationType, members, schoolID, owner and a schedule. The method is
        // synchronized, so concurrent creates on one handler instance run one at a time.
        res.setDoCreate(true);
        // res is reassigned to whatever setReservationParams returns, which is the result of
        // doCreateUpdate.
        res = setReservationParams(request,res);
        return new DispatchResponse("Reservation created: "+res.toLongString(), HttpServletResponse.SC_OK, "INFO", (MasterBean)request.getAttribute("requestBean"), res);
    }

    /**
     * Updates an existing reservation from the request parameters
     */
    public DispatchResponse updateReservation(HttpServletRequest request) throws RequestException, Exception, ParseException, IOException, ServletException {
        // This method does not set doCreate itself; when the entry's flag is false, only
        // parameters that were sent are applied and none is mandatory.
        MasterBean entry = getEntryByID(request);
        if(entry instanceof Reservation) {
            Reservation res = (Reservation)entry;
            res = setReservationParams(request,res);
            logger.debug("Reservation updated: "+res.toLongString());
            return new DispatchResponse("Reservation updated: "+res.toLongString(), HttpServletResponse.SC_OK, "INFO", (MasterBean)request.getAttribute("requestBean"), res);
        } else {
            // Any object that is not a Reservation is rejected with 5010, and its object ID
            // replaces %param1% in the message.
            ConcurrentHashMap<String, String> objects = new ConcurrentHashMap();
            objects.put("%param1%", entry.getObjID());
            throw new RequestException(5010, "The objectID is not from a reservation object: %param1%", objects);
        }
    }

    /**
     * Parses given parameters
     */
    private Reservation setReservationParams(HttpServletRequest request, Reservation res) throws Exception{
        // All locals start as null so later steps can tell a missing parameter from a sent one;
        // only non-null values overwrite the bean.
        String reservationName = null;
        String reservationType = null;
        String endTime = null;
        String startTime = null;
        String cronString = null;
        String duration = null;
        String owner = null;
        String passwd = null;
        Set<String> myMembers = null;
        ArrayList<String> myRooms = null;
        ArrayList<String> myApps = null;
        Boolean isRecurring = null;
        Boolean isActive = null;
        String filepackID = null;
        String schoolID = null;

        // One parser instance is reused for the members, assignedApps and rooms arrays.
        JSONParser parser = new JSONParser();

        request.getParameterNames();

        try {
            // If displayName is missing, the replace chain throws and the stack trace is printed.
            // reservationName then stays null, so a create fails with 5002 below.
            reservationName = request.getParameter("displayName");  
            // Repair umlauts that arrive with a broken encoding
            reservationName = reservationName.replace("\u00c3\u00bc", "\u00fc").replace("\u00c3\u00b6", "\u00f6").replace("\u00d6\u0096", "\u00d6").replace("\u00c3\u0096", "\u00d6").replace("\u00d6\u009c", "\u00dc").replace("\u00c3\u009c", "\u00dc").replace("\u00d6\u0084", "\u00c4").replace("\u00d6\u00a4", "\u00e4");
            // resUtf is only logged, next to the repaired name; it is not used afterwards.
            String resUtf = new String(request.getParameter("displayName").getBytes());
            logger.debug("Passed parameter reservationName: "+reservationName);
            logger.debug("Parsed parameter resUtf: "+resUtf);
        } catch (Exception e) {
            e.printStackTrace();;
        }

        try {
            reservationType = request.getParameter("reservationType");;
            logger.trace("Passed parameter reservationType: "+reservationType);
            // Only the type "exam" changes the bean here: it gets type EXAM and is marked for
            // archiving. A missing parameter throws inside this try and is ignored.
            if(reservationType.equalsIgnoreCase("exam")) {
                res.setType(VCEType.EXAM);
                res.setDoArchive(true);
            }
        } catch (Exception e) {
        }
        try {
            filepackID = request.getParameter("filepackID");;
            logger.trace("Passed parameter filepackID: "+filepackID);
        } catch (Exception e) {
        }

        try {
            schoolID = request.getParameter("schoolID");;
            logger.trace("Passed parameter schoolID: "+schoolID);
        } catch (Exception e) {
        }
        
        try {
            startTime = request.getParameter("startTime");;
            logger.trace("Passed parameter startTime: "+startTime);
        } catch (Exception e) {
        }
        try {
            endTime = request.getParameter("endTime");;
            logger.trace("Passed parameter endTime: "+endTime);
        } catch (Exception e) {
        }
        try {
            duration = request.getParameter("duration");;
            logger.trace("Passed parameter duration: "+duration);
        } catch (Exception e) {
        }
        try {
            // BooleanUtils.toBooleanObject maps values such as "true", "yes" or "on" to TRUE and
            // "false", "no" or "off" to FALSE. Anything else gives null, which leaves the bean's
            // flag unchanged.
            isRecurring = BooleanUtils.toBooleanObject(request.getParameter("isRecurring"));;
            logger.trace("Passed parameter isRecurring: "+isRecurring);
        } catch (Exception e) {
        }
        try {
            isActive = BooleanUtils.toBooleanObject(request.getParameter("isActive"));;
            logger.trace("Passed parameter isActive: "+isActive);
        } catch (Exception e) {
        }
        try {
            cronString = request.getParameter("cronString");;
            logger.trace("Passed parameter cronString: "+cronString);
        } catch (Exception e) {
        }               
        try {
            JSONArray objIDs = null;
            // members must be a JSON array; a missing parameter, bad JSON or a non-array leaves
            // myMembers null. The HashSet drops duplicate IDs, so ["a","a","b"] becomes {a, b}.
            objIDs = (JSONArray) parser.parse(request.getParameter("members"));
            myMembers = new HashSet<>(objIDs);
            logger.trace("Passed parameter members: "+myMembers);
        } catch (Exception e) {
        }
        try {
            JSONArray objIDs = null;
            // Unlike members, apps and rooms keep order and duplicates in an ArrayList. A parse
            // failure leaves them null, which is accepted even on create.
            objIDs = (JSONArray) parser.parse(request.getParameter("assignedApps"));
            myApps = new ArrayList<String>(objIDs);
            logger.trace("Passed parameter apps: "+myApps);
        } catch (Exception e) {
        }
        try {
            JSONArray objIDs = null;
            objIDs = (JSONArray) parser.parse(request.getParameter("rooms"));
            myRooms = new ArrayList<String>(objIDs);
            logger.trace("Passed parameter rooms: "+myRooms);
        } catch (Exception e) {
        }        
        try {
            owner = request.getParameter("owner");;
            logger.trace("Passed parameter owner: "+owner);
        } catch (Exception e) {
        }
        try {
            passwd = request.getParameter("passwd");;
            // Only whether a password was sent shows in the log; its value is masked.
            logger.trace("Passed parameter passwd: "+(passwd != null ? "****" : null));
        } catch (Exception e) {
        }
        
        // On create, both name and type are required; a name lost in the repair step above also
        // ends here with 5002.
        if(res.isDoCreate() && (reservationName == null || reservationType == null)) {
            throw new RequestException(5002, "Missing parameter 'displayName' or 'reservationType'");
        }
        
        if(res.isDoCreate() && myMembers == null) {
            throw new RequestException(5003, "Missing parameter 'members'");
        }
        
        if(res.isDoCreate() && (schoolID == null || schoolID.length() < 1)) {
            throw new RequestException(6012, "Missing parameter 'schoolID'");            
        }  
        
        // schoolID is applied whenever it is non-empty, on updates as well, before any other value
        // is written.
        if(schoolID != null && schoolID.length() > 0) {
            res.setSchoolID(schoolID);
        }

        try {
            // A cron string shorter than two characters, including the empty string, is treated as
            // absent. Quartz's cronSchedule throws on an invalid expression before setCronString
            // runs, so the bean keeps its old cron and the request fails with 5040.
            if(cronString != null && cronString.length() > 1) {
                CronScheduleBuilder.cronSchedule(cronString); // Throws exception if cronstring is wrong
                res.setCronString(cronString);
            } else {
                // Setting this to null matters for the schedule checks at the end, which then
                // treat a one-character string like no cron at all.
                cronString = null;
            }
        } catch (Exception e) {
            logger.error("Failed to set cronstring: "+cronString+" :"+e.getMessage());
            throw new RequestException(5040, "Failed to set cronstring: "+cronString);
        }

        // Start setting parameters
        if(reservationName != null && reservationName.length() > 0) {
            res.setDisplayName(reservationName);
        }               
        
        if(isActive != null) {
            res.setActive(isActive);
        }
        if(isRecurring != null) {
            res.setRecurring(isRecurring);
        }
        if(reservationType != null && reservationType.length() > 0) {
            res.setResType(reservationType);
        }
        if(duration != null) {
            // duration is parsed as a raw long; a non-numeric value throws NumberFormatException
            // out of this method, outside any try.
            res.setDuration(Long.parseLong(duration));
        }
        if(passwd != null) {
            res.setPassword(passwd);
        }
        try {
            if(filepackID != null && filepackID.length() > 0) {
                // Any exception from setFilepackage for the given ID is reported as 5045.
                res.setFilepackage(filepackID);
            }
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage());
            throw new RequestException(5045, "Filepackage not correct");
        }
        // A package ID that is set on the bean but has no resolvable bean also gives 5045, whether
        // it was set by this request or earlier.
        if(res.getFilepackage() != null && res.getFilepackBean() == null) {
            throw new RequestException(5045, "Filepackage not correct");
        }
      
        Date startDate = null;
        Date endDate = null;
        if(startTime != null) {
            // startTime and endTime are epoch milliseconds. The start date is written right away,
            // even if the end-date checks below fail.
            startDate = new Date(Long.parseLong(startTime));
            res.setStartDate(startDate);
        }
        if(endTime != null) {
            endDate = new Date(Long.parseLong(endTime));
            // The end must lie after the current time. Editing a reservation whose end has passed
            // therefore requires sending a new end in the future.
            if(endDate.getTime() < System.currentTimeMillis()) {
                throw new RequestException(5004, "Endtime must be in future!");
            }
            if(startDate != null && endDate.getTime() < startDate.getTime()) {
                throw new RequestException(5005, "Endtime must be greater than Starttime!");
            }
            // Endtime in future, endtime (and starttime) greater than before
            if(startDate != null && duration == null) { // If no duration is set and start+end are set, difference is the duration
                // Example: startTime 1000 and endTime 4000 with no duration give a duration of
                // 3000 ms. An explicit duration parameter was already applied above and is not
                // overwritten.
                res.setDuration(endDate.getTime() - startDate.getTime());
            }                    
            // The end date is only written after both checks pass.
            res.setEndDate(endDate);
        }
        if(owner!= null && owner.length() > 0) {
            res.setOwner(owner);
        } else {
            // On update, an empty or missing owner keeps the existing owner.
            if(res.isDoCreate()) {
                throw new RequestException(5006, "Owner must be set");
            }
        }

        // On create, at least one of cron, start or end is needed; with only a start or only an
        // end this check passes.
        if(res.isDoCreate() && cronString == null && startDate == null && endDate == null) {
            throw new RequestException(5007, "Cronstring or StartTime with EndTime must be set");
        }
        // A cron schedule also needs start, end and an explicit duration parameter. A duration
        // derived from start and end does not count, because this tests the local string.
        if(res.isDoCreate() && cronString != null && (startDate == null || endDate == null || duration == null)) {
            throw new RequestException(5008, "When cronstring is set, StartTime and EndTime and Duration must be set");
        }

        // A first pass only detects whether any part has a file name according to getFileName. A
        // request with only form fields skips all file handling.
        if(request.getParts() != null) {
            boolean hasFiles = false;
            for (Part part : request.getParts()) {                
                String fileName = getFileName(part);
                if(fileName != null) {
                    // Only verify if filenames exist, not if they have content
                    hasFiles = true;
                    break;
} // Process one file
} // Process all files
            if(hasFiles) { // At least one file was sent over the wire (not null)
                try {
                    // Uploaded files go to <exam path>/<displayName>/<owner name>/Angabe on the
                    // school's file system plugin.
                    String basePath = VCEEnv.fromServletContext(request).getPluginManager().getFileSystemPlugin().get(schoolID).getExamPath();
                    ArrayList<String >files = new ArrayList<>();
                    String examPath = basePath+"/"+res.getDisplayName();
                    String ownerSourcePath = examPath+"/"+res.getOwnerBean().getName()+"/Angabe";
                    // checkInside normalizes both paths. A displayName or owner name containing
                    // ".." that leaves the parent raises an IOException, and so does an empty
                    // displayName, which makes examPath equal the base.
                    checkInside(basePath+"/", examPath);
                    checkInside(examPath+"/", ownerSourcePath);
                    if(res.getOwner() != null) {
                        // Owner as well as angabe folder must exist, create it here
                        if(VCEEnv.fromServletContext(request).getPluginManager().getFileSystemPlugin().get(schoolID).createDirectory(ownerSourcePath)) {
                            for (Part part : request.getParts()) {
                                String fileName = getFileName(part);
                                if(fileName!= null) {
                                    // Example: "sub\a.txt" becomes "sub/a.txt" before the path
                                    // check and the directory split.
                                    if (fileName.contains("\\")) {  // Normalize Windows file separators to '/'
                                        fileName = fileName.replace("\\", "/");
                                    }
                                    // Each client-supplied file name is checked to lie strictly
                                    // below the Angabe directory before anything is written.
                                    checkInside(ownerSourcePath+"/", ownerSourcePath+"/"+fileName);
                                    String filePath = null;
                                    // Example: "sub/a.txt" gives filePath "sub", and that
                                    // subdirectory is created. "a.txt" gives null and no
                                    // directory. "/x/a.txt" gives "/x", which is trimmed to "x".
                                    if(fileName.contains("/")){
                                        filePath = fileName.substring(0, fileName.lastIndexOf("/"));
                                    }
                                    if(filePath != null && filePath.length() > 0) {
                                        VCEEnv.fromServletContext(request).getPluginManager().getFileSystemPlugin().get(schoolID).createDirectory(ownerSourcePath+"/"+(filePath.startsWith("/")?filePath.substring(1):filePath));
                                    }
                                    // File name now exists, copy to storage
                                    part.write(ownerSourcePath+"/"+fileName);
                                    // Each entry records the written path and its size on disk,
                                    // joined by "###", for example ".../Angabe/a.txt###512".
                                    files.add(ownerSourcePath+"/"+fileName+"###"+Files.size(FileSystems.getDefault().getPath(ownerSourcePath+"/"+fileName)));
} // Process one file
} // Process all files
                            // The list holds only the files written by this request.
                            res.updateFiles(files);
                            // The owner gets the permission string "RWCEMF" on the Angabe
                            // directory.
                            VCEEnv.fromServletContext(request).getPluginManager().getFileSystemPlugin().get(schoolID).setPermissions(ownerSourcePath, res.getOwnerBean(), "RWCEMF");
                            
                            // This runs only on update and only when files were uploaded. A
                            // missing members parameter is then rebuilt from the existing children
                            // that still exist, which drops IDs of deleted objects, so
                            // doCreateUpdate gets a set instead of null.
                            if(res.isDoCreate() == false && myMembers == null) { // members were not sent and this is not a create reservation, but a modify reservation
                                myMembers = new HashSet<>();
                                for (String memberID : res.getChildren()) {
                                    if(VCEEnv.fromServletContext(request).getWorldController().objectExists(memberID)) {
                                        myMembers.add(memberID);
} // Member object exists
} // Process all old children objects
                            } // Child objects were not send via cgi call, but persisted beforehand
} else {  // Owner directory could not be created
                            ConcurrentHashMap<String, String> objects = new ConcurrentHashMap();
                            objects.put("%param1%", examPath+"/"+res.getOwnerBean().getName());
                            throw new FileSystemException(5035, "File or directory does not exist: %param1%", objects);
} // Owner existance has been checked
} // Owner and file paths were set
                    // The walk over the exam directory only logs each entry of every directory at
                    // trace level and logs failed visits. It continues in every case.
                    Files.walkFileTree(new File(examPath).toPath(), new FileVisitor<Path>() {
                        @Override
                        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                            for(File f : new File(dir.toUri()).listFiles()) {
                                logger.trace("Setting dir permission on "+f);
} // all subfiles of directory
                            return FileVisitResult.CONTINUE;
} // preVisitDirectory of fileTree

                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                            return FileVisitResult.CONTINUE;
} // visitFile of fileTree

                        @Override
                        public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                            logger.error("visitFileFailed failed on "+file+" : "+exc);
                            return FileVisitResult.CONTINUE;
} // visitFileFailed of fileTree

                        @Override
                        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                            return FileVisitResult.CONTINUE;
} // postVisitDirectory of fileTree
});
} catch (Exception e) { // Files pass went wrong
                    // Any failure in the file block is reported as 5036 with the original message.
                    // This includes path checks, IO errors and the 5035 FileSystemException.
                    ConcurrentHashMap<String, String> objects = new ConcurrentHashMap();
                    objects.put("%param1%", e.getLocalizedMessage());
                    throw new RequestException(5036, "Error  handling files: %param1%", objects);
}
} // Files were sent
}

        // Members, rooms and apps are null when they were not sent, apart from the member fallback
        // above. The doCreate flag tells doCreateUpdate whether to create or update.
        return (Reservation)res.doCreateUpdate(myMembers, myRooms, myApps, owner, res.isDoCreate());
    }

    /**
     * Ensures that the target path lies below the given base directory
     */
    private static void checkInside(String base, String target) throws IOException {
        // Both paths are made absolute and normalized first. Path.startsWith compares whole name
        // elements, so "/data/exams2" is not inside "/data/exams". The base itself is rejected
        // too, because the target must lie strictly below it.
        Path basePath = Paths.get(base).toAbsolutePath().normalize();
        Path targetPath = Paths.get(target).toAbsolutePath().normalize();
        if(!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
            throw new IOException("Path is outside of its base directory: "+target);
        }
    }

    /**
     * Not implemented, always throws a RequestException
     */
    public DispatchResponse getReservationList(HttpServletRequest request) throws RequestException {
        // Every call ends in 5009, with the request URI in the message.
        ConcurrentHashMap<String, String> objects = new ConcurrentHashMap();
        objects.put("%param1%", request.getRequestURI());
        throw new RequestException(5009, "No response implemented for request: %param1%", objects);
    }

    /**
     * Ends a reservation immediately
     */
    public DispatchResponse endReservation(HttpServletRequest request) throws RequestException, Exception {
        MasterBean entry = getEntryByID(request);
        if(entry instanceof Reservation) {
            // Ending sets the end to 1 ms before now and the start to 10 s before now, which keeps
            // start before end. It also turns off archiving and marks the reservation not running
            // before the job and the stored object are updated.
            logger.debug("Reservation will be ended: "+((Reservation)entry).toLongString());
            ((Reservation)entry).setEndDate(new Date(System.currentTimeMillis()-1));
            ((Reservation)entry).setStartDate(new Date(System.currentTimeMillis()-10000));
            ((Reservation)entry).setDoArchive(false);
            ((Reservation)entry).setRunning(false);
            ((Reservation)entry).updateJob(true);
            ((Reservation)entry).createUpdateH2Object(true, false);
            return new DispatchResponse("Reservation will be ended: "+((Reservation)entry).toLongString(), HttpServletResponse.SC_OK, "INFO", (MasterBean)request.getAttribute("requestBean"), entry);
        } else {
            // As in updateReservation, objects that are not reservations get 5010 with their
            // object ID.
            ConcurrentHashMap<String, String> objects = new ConcurrentHashMap();
            objects.put("%param1%", entry.getObjID());
            throw new RequestException(5010, "The objectID is not from a reservation object: %param1%", objects);
        }        
    }        
} // END class ReservationHandler
