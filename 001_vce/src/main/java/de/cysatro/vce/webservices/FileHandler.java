/*
 * Serves the file-package endpoints of the web service. Creating and editing a package take the
 * same path: processAttrs applies the members and displayName parameters, processFiles stores the
 * uploaded multipart files under the owner's directory, and only then does doCreateUpdate persist
 * the package. processAttrs has to run first because the display name it sets becomes part of the
 * upload directory. Collect and deploy resolve packages from the objectIDs JSON array and hand
 * them to FilePackage, download streams a stored file straight into the response, and several
 * endpoints end in returnNotImplemented. The file system plugin for the package's school supplies
 * the base path, creates directories and sets permissions.
 */
package de.cysatro.vce.webservices;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.plugins.filesystem.FileSystemException;
import de.cysatro.vce.world.Admin;
import de.cysatro.vce.world.FilePackage;
import de.cysatro.vce.world.MasterBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileHandler extends EndPointHandler {
    static final Logger logger = LogManager.getLogger(FileHandler.class.getName());
    /**
     * Size of the read buffer in download; each loop pass copies at most this many bytes.
     */
    private final static int BYTES_DOWNLOAD = 1024;
    
    /**
     * Appended to owner/displayName to form the directory that uploads are written into.
     */
    private final String TASKS_PREFIX = "/TASKS";
    private final String RESULTS_PREFIX = "/RESULTS";

    public FileHandler() {}


    private void processAttrs(HttpServletRequest request, FilePackage fileP) throws RequestException, IOException, ServletException {
        

        // Both parameters are optional; any failure while reading members is swallowed, and the
        // package keeps its existing members.
        try {
            String objIDs= null;
            objIDs= request.getParameter("members");
            if (objIDs != null && objIDs.length() > 0) {
                // Members arrive as comma-separated object IDs; the set drops duplicates, so
                // 'a,b,a' becomes {a, b}.
                fileP.setMembersF(new HashSet<String>(Arrays.asList(objIDs.split(","))));
                logger.trace("Passed parameter members: " + fileP.getMembers());
            }
        } catch (Exception e) {}

        try {
            String filePName= EndPointHandler.getUtf8Parameter(request, "displayName");
            // A missing or empty displayName leaves the current name unchanged; the value is
            // re-decoded as UTF-8 before this check.
            if (filePName != null && filePName.length() > 0) {
                fileP.setDisplayName(filePName);
            }
            logger.debug("Passed parameter displayName: " + filePName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }


    private void processFiles(HttpServletRequest request, FilePackage fileP, String schoolID) throws RequestException, IOException, ServletException {
        // A first pass over the parts checks whether any of them carries a file name; without one,
        // nothing is written and the package's path and files are left untouched.
        boolean hasFiles= false;
        if (request.getParts() != null) {
            for (Part part : request.getParts()) {
                String fileName= getFileName(part);
                if (fileName != null) {
                    hasFiles= true;
                    break;
                }
            }
        }
        if (hasFiles) {
            try {
                ArrayList<String> files = new ArrayList<String>();

                String fpPath = VCEEnv.fromServletContext(request).getPluginManager().getFileSystemPlugin()
                        .get(schoolID).getFilePackPath();
                // For fpPath /data, owner u1 and display name P, the uploads go to
                // /data/u1/P/TASKS.
                String ownerSourcePath = fpPath + "/" + fileP.getOwnerBean().getName() + "/" + fileP.getDisplayName() + TASKS_PREFIX;
                Path ownerBasePath = Paths.get(fpPath, fileP.getOwnerBean().getName()).toAbsolutePath().normalize();
                // Normalizing resolves '..' before the prefix check, so the display name '../u2'
                // gives /data/u2/TASKS, which is not under /data/u1 and is rejected.
                if (!Paths.get(ownerSourcePath).toAbsolutePath().normalize().startsWith(ownerBasePath)) {
                    throw new RequestException(5036, "Invalid file package name");
                }
                if (fileP.getOwner() != null) {
                    if (! VCEEnv.fromServletContext(request).getPluginManager().getFileSystemPlugin().get(schoolID).createDirectory(ownerSourcePath)) {
                        ConcurrentHashMap<String, String> objects = new ConcurrentHashMap<String, String>();
                        objects.put("%param1%", fpPath + "/" + fileP.getOwnerBean().getName());
                        throw new FileSystemException(5035, "File or directory does not exist: %param1%", objects);
                    }
                    // The package path is set before any part is written, so it already points at
                    // the TASKS directory if a later write fails.
                    fileP.setPath(ownerSourcePath);
                    for (Part part : request.getParts()) {
                        String filePath= null;
                        String fileName= getFileName(part);
                        if(fileName != null) {
                            // Backslashes are turned into '/', so 'sub\a.txt' becomes 'sub/a.txt',
                            // and the '..' check below sees every segment.
                            if(fileName.contains("\\")) {
                                fileName= fileName.replace("\\", "/");
                            }
                            // skip names that would leave the package directory
                            if (Arrays.asList(fileName.split("/")).contains("..")) {
                                continue;
                            }
                            // The text before the last '/' names the subdirectory to create first;
                            // for 'sub/a.txt' that is 'sub', and a leading '/' is stripped before
                            // it is joined to the package directory.
                            if(fileName.contains("/")) {
                               filePath = fileName.substring(0, fileName.lastIndexOf("/"));
                            }
                            if (filePath != null && filePath.length() > 0) {
                                VCEEnv.fromServletContext(request).getPluginManager().getFileSystemPlugin()
                                    .get(schoolID).createDirectory(ownerSourcePath + "/" + (filePath.startsWith("/") ? filePath.substring(1) : filePath));
                            }

                            part.write(ownerSourcePath + "/" + fileName);
                            // A path is recorded only after part.write returns, so files lists
                            // just the parts this request wrote.
                            files.add(ownerSourcePath + "/" + fileName);
                        }
                    }

                    // updateFiles receives only this request's uploads, not the files that were
                    // already in the directory.
                    fileP.updateFiles(files);

                    // Permissions on the TASKS directory are set for the owner after all parts
                    // have been written.
                    VCEEnv.fromServletContext(request).getPluginManager().getFileSystemPlugin().get(schoolID)
                            .setPermissions(ownerSourcePath, fileP.getOwnerBean(), "RWCEMF");
                }

                // Walks the school's whole file-pack tree, not only this package, and logs each
                // directory entry at trace level; visitFileFailed logs and returns CONTINUE, so an
                // unreadable entry does not stop the walk.
                Files.walkFileTree(new File(fpPath).toPath(), new FileVisitor<Path>() {
                    @Override
                    public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
                        for (final File f : new File(dir.toUri()).listFiles()) {
                            logger.trace("should be setting dir permission on " + f);
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                        logger.error("visitFileFailed failed on " + file + " : " + exc);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                        return FileVisitResult.CONTINUE;
                    }
                });

            } catch (Exception e) {
                // Every failure above, including the 5036 name check and the 5035 directory error,
                // is rethrown here as code 5036 with its message as %param1%.
                ConcurrentHashMap<String, String> objects = new ConcurrentHashMap<String, String>();
                objects.put("%param1%", e.getLocalizedMessage());
                throw new RequestException(5036, "Error  handling files: %param1%", objects);
            }
        }
    }

    /**
     * @param  request
     * @return Dispatch response after successfully created file pack
     * @throws Exception
     */
    public DispatchResponse createFilepack(HttpServletRequest request) throws Exception {
        // The requester comes from the requestBean request attribute; when it is absent, the
        // package is created without an owner.
        MasterBean requester = (MasterBean) request.getAttribute("requestBean");
        String schoolID = null;
        try {
            schoolID= request.getParameter("schoolID");
            logger.trace("Passed parameter schoolID: "+schoolID);
        } catch (Exception e) {}
        // schoolID is required and an empty value counts as missing; it becomes both the package's
        // school and its parent.
        if (schoolID== null || schoolID.length()<1) {
            throw new RequestException(6012, "Missing parameter 'schoolID'");
        }

        FilePackage fileP= new FilePackage();
        fileP.setDoCreate(true);
        fileP.setSchoolID(schoolID);
        fileP.addParent(schoolID);
        if (requester != null) {
            fileP.setOwner(requester.getObjID());
        }

        // doCreateUpdate is reached only if both steps succeed, so an upload error stops the
        // request before the package is persisted.
        processAttrs(request, fileP);
        processFiles(request, fileP, schoolID);

        fileP.doCreateUpdate();

        logger.debug("FilePackage updated: "+fileP);
        return new DispatchResponse("FilePackage updated: " + fileP, HttpServletResponse.SC_OK, "INFO", (MasterBean) request.getAttribute("requestBean"), fileP);
    }


    /**
     * 
     * Collect files back from the members into the file packages
     * 
     * @param  request
     * @return Dispatch response after successfully collected file packs
     * @throws Exception
     */
    public DispatchResponse collectFilepack(HttpServletRequest request) throws Exception {
        ArrayList<MasterBean> entries= getEntriesByIDs(request);
        boolean deleteWhenCollected= false;
        try {
            // Boolean.parseBoolean accepts 'true' in any letter case; a missing value or any other
            // text, such as 'yes', gives false.
            deleteWhenCollected= Boolean.parseBoolean(request.getParameter("deleteWhenCollected"));
            logger.trace("Passed parameter deleteWhenCollected: "+deleteWhenCollected);
        } catch (Exception e) {}

        VCEEnv vceEnv= VCEEnv.fromServletContext(request);
        // Each entry is cast to FilePackage, so every ID in objectIDs must name a file package;
        // its children are passed as the members to collect from.
        for (MasterBean filepack : entries) {
            ((FilePackage)filepack).collectFromMembers(vceEnv, filepack.getChildren(), deleteWhenCollected);
        }
        logger.debug("FilePackage collected: "+entries);
        return new DispatchResponse("Dateipaket eingesammelt: " + entries, HttpServletResponse.SC_OK, "INFO", (MasterBean) request.getAttribute("requestBean"), entries);
    }


    /**
     * Deploy the file packages to their members
     * 
     * @param  request
     * @return Dispatch response after successfully deployed file packs
     * @throws Exception
     */
    public DispatchResponse deployFilepack(HttpServletRequest request) throws Exception {
        ArrayList<MasterBean> entries= getEntriesByIDs(request);

        VCEEnv vceEnv= VCEEnv.fromServletContext(request);
        // As in collectFilepack, each ID must name a FilePackage, and its children are the members
        // the files are deployed to.
        for (MasterBean filepack : entries) {
            ((FilePackage)filepack).deployToMembers(vceEnv, filepack.getChildren());
        }
        logger.debug("FilePackage deployed: "+entries);
        return new DispatchResponse("Dateipaket ausgeteilt: " + entries, HttpServletResponse.SC_OK, "INFO", (MasterBean) request.getAttribute("requestBean"), entries);
    }

    public DispatchResponse getFilepacks(HttpServletRequest request) throws Exception {
        MasterBean requester = (MasterBean) request.getAttribute("requestBean");
        String schoolID = null;
        try {
            schoolID= request.getParameter("schoolID");
            logger.trace("Passed parameter schoolID: "+schoolID);
        } catch (Exception e) {}
        
        ArrayList<MasterBean> results= new ArrayList<MasterBean>();
        
        // Without schoolID, the requester's own school is used, so the requestBean attribute must
        // be present on this path.
        if(schoolID == null) {
            schoolID = requester.getSchoolID();
        }

        // Admins get every package of the school; other requesters get only the packages whose
        // owner bean equals them, and unowned packages are skipped.
        if (requester instanceof Admin) {
            for (FilePackage filepack : VCEEnv.fromServletContext(request).getWorldController().getFilePackages(schoolID)) {
                results.add(filepack);
            }
        } else {
            for (FilePackage filepack : VCEEnv.fromServletContext(request).getWorldController().getFilePackages(schoolID)) {
                if (filepack.getOwner() != null) {
                    if (requester.equals(filepack.getOwnerBean())) {
                        results.add(filepack);
                    }
                }
            }
        }
        return new DispatchResponse("", HttpServletResponse.SC_OK, (MasterBean) request.getAttribute("requestBean"), results);
    }

    public DispatchResponse download(HttpServletRequest request, HttpServletResponse response) throws RequestException, IOException {
        de.cysatro.vce.world.File entry = (de.cysatro.vce.world.File) getEntryByID(request);

        // The output stream is fetched and closed whatever happens, so a missing file yields an
        // empty response with content type text/html.
        response.setContentType("text/html");

        int read = 0;
        byte[] bytes = new byte[BYTES_DOWNLOAD];
        ServletOutputStream os = response.getOutputStream();
        // open filepath
        if (new java.io.File(entry.getPath()).exists()) {
            response.setContentType("text/plain");
            // The download name offered to the client is the entry's display name, not the file
            // name on disk.
            response.setHeader("Content-Disposition", "attachment;filename=" + entry.getDisplayName());
            try (FileInputStream is = new FileInputStream(entry.getPath())) {
                // Copies the file in chunks of BYTES_DOWNLOAD bytes until read returns -1 at end
                // of file.
                while ((read = is.read(bytes)) != -1) {
                    os.write(bytes, 0, read);
                }
            }
        }
        // cleanup
        os.flush();
        os.close();
        
        // Returns null because the body has already been written to the response.
        return null;
    }



    public DispatchResponse reuseFilepack(HttpServletRequest request) throws RequestException {
        // Resolving objectIDs first means a missing parameter is reported as 5013 before the
        // not-implemented error.
        ArrayList<MasterBean> entries= getEntriesByIDs(request);

        returnNotImplemented(request);

        return null;
    }

    /**
     * @param request
     * @return Dispatch response after successfully updated file pack
     * @throws Exception
     */
    public DispatchResponse editFilepack(HttpServletRequest request) throws Exception {
        MasterBean entry = getEntryByID(request);
        MasterBean requester = (MasterBean) request.getAttribute("requestBean");

        // The entry is looked up again by its objID and cast to FilePackage, so the ID must name a
        // file package.
        FilePackage fileP= (FilePackage) VCEEnv.fromServletContext(request).getWorldController().getObject(entry.getObjID());
        fileP.setDoCreate(false);
        // An existing owner is kept; the requester becomes owner only of a package that has none.
        if (requester != null && fileP.getOwner() == null) {
            fileP.setOwner(requester.getObjID());
        }

        processAttrs(request, fileP);
        // Uploads go under the school stored on the package rather than a request parameter.
        processFiles(request, fileP, fileP.getSchoolID());

        fileP.doCreateUpdate();

        logger.debug("FilePackage updated: "+fileP);
        return new DispatchResponse("FilePackage updated: " + fileP, HttpServletResponse.SC_OK, "DATA", (MasterBean) request.getAttribute("requestBean"), fileP);
    }

    /**
     * @param request
     * @return Dispatch response after successfully deleted file from file pack
     * @throws RequestException
     */
    public DispatchResponse deleteFileFromFilepack(HttpServletRequest request) throws RequestException {
        FilePackage filePackage = (FilePackage) getEntryByID(request);

        // fileObjectId is passed to deleteFile as read, which is null when the parameter is
        // missing.
        String fileToDelete = request.getParameter("fileObjectId");
            
        filePackage.deleteFile(fileToDelete);
        
        return new DispatchResponse("File deleted: " + fileToDelete, HttpServletResponse.SC_OK, "INFO", (MasterBean) request.getAttribute("requestBean"), filePackage);
    }


    /** Deletion of files; not implemented
     * @param request
     * @return
     * @throws RequestException always
     */
    public DispatchResponse delFiles(HttpServletRequest request) throws RequestException {
        returnNotImplemented(request);
        return null;
    }



    /** Rename of a file; not implemented
     * @param request
     * @return
     * @throws RequestException always
     */
    public DispatchResponse renameFile(HttpServletRequest request) throws RequestException {
        returnNotImplemented(request);
        return null;
    }


    /** Move of files; not implemented
     * @param request
     * @return
     * @throws RequestException always
     */
    public DispatchResponse moveFiles(HttpServletRequest request) throws RequestException {
        returnNotImplemented(request);
        return null;
    }


    public DispatchResponse deleteFilepack(HttpServletRequest request) throws RequestException {
        MasterBean entry= getEntryByID(request);

        // prepareDeleteObject receives the resolved bean, and the response then carries that bean
        // in a one-element list together with code 5015.
        VCEEnv.fromServletContext(request).getWorldController().prepareDeleteObject(entry);

        // Remember: getEntryByID() throws a RequestException if 'objectID' is empty
        ArrayList<MasterBean> result= new ArrayList<MasterBean>();
        result.add(entry);

        return new DispatchResponse("FilePackage deleted: " + entry, HttpServletResponse.SC_OK, "INFO", (MasterBean) request.getAttribute("requestBean"), result, 5015);
    }

}
