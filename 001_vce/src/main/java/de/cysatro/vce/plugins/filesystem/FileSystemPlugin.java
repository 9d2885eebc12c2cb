/*
 * Provides local-disk file operations for one school's filesystem plugin: creating, renaming,
 * copying, listing and deleting files and directories, plus resolving the configured storage
 * paths. Each path getter reads a per-school setting through the vceEnv settings manager, prefixes
 * getBasePath() and collapses double slashes. Tree copies and deletes walk with Files.walk, wrap
 * per-entry IOExceptions in RuntimeExceptions inside the lambda, and turn them back into
 * FileSystemException 5032 outside the stream. The constructor stores vceEnv and schoolID before
 * preparing the deleted-user backup directory, because the path and permission lookups read both.
 */
package de.cysatro.vce.plugins.filesystem;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.world.Admin;
import de.cysatro.vce.world.ExamStudent;
import de.cysatro.vce.world.MasterBean;
import de.cysatro.vce.world.Student;
import de.cysatro.vce.world.Teacher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class FileSystemPlugin implements FileSystemPluginInterface {

	/**
	 * Source of the settings manager used by every path and permission lookup; protected so
	 * subclasses read the same settings.
	 */
	protected VCEEnv vceEnv = null;
	/**
	 * Package-private key passed to every getStringSetting call, so one instance only ever reads
	 * one school's settings.
	 */
	String schoolID=null;
	/**
	 * Static and package-private, so LinuxNSSFileSystem also logs under this class's name.
	 */
	static final Logger logger = LogManager.getLogger(FileSystemPlugin.class.getName());
	public FileSystemPlugin(VCEEnv vceEnv, String schoolID) {
		
		// Both fields must be set first, since getDeletedUserBackupPath and setPermissions below
		// read them.
		this.vceEnv = vceEnv;
		this.schoolID=schoolID;
		
		// Create backup directory for deleted users
		try {
			// Any exception in this block is logged and swallowed, so construction itself never
			// fails; the backup directory may then be missing.
			String deletedUserBackupPath=getDeletedUserBackupPath();

			createDirectory(deletedUserBackupPath);
			// createDirectory creates missing parents, but mode, group and owner are applied only
			// to the last directory.
			setPermissions(Paths.get(deletedUserBackupPath));
			logger.debug("Created backup directory for deleted users: {}", deletedUserBackupPath);
		}
		catch (Exception e) {
			logger.error("Could not create backup directory for deleted users: {}", e.getLocalizedMessage());
		}
	}
	
	/**
	 * Runs three steps, each in its own try so one failure does not stop the others: mode bits,
	 * group from files.acl.groupName, owner from files.acl.userName. Each caught exception is
	 * logged and not rethrown.
	 */
	private void setPermissions(Path filePath) throws IOException {
		
		// Owner and group get read/write; directories additionally get execute.
		try {
			logger.debug("setting file permissions on: " + filePath);
			Set<PosixFilePermission> perms = new HashSet<>();
			perms.add(PosixFilePermission.OWNER_READ);
			perms.add(PosixFilePermission.OWNER_WRITE);
			perms.add(PosixFilePermission.GROUP_READ);
			perms.add(PosixFilePermission.GROUP_WRITE);
			// A directory ends up as rwxrwx--- (0770) and a file as rw-rw---- (0660); others get
			// no access.
			if (filePath.toFile().isDirectory()) {
				perms.add(PosixFilePermission.GROUP_EXECUTE);
				perms.add(PosixFilePermission.OWNER_EXECUTE);
			}

			// On a filesystem without POSIX attribute support this throws
			// UnsupportedOperationException, which is not an IOException and so leaves the method.
			Files.setPosixFilePermissions(filePath, perms);
		} catch (IOException e) {
			logger.error(e.getLocalizedMessage());
		}
		
		
		try {
			String groupName = vceEnv.getSettingsManager().getStringSetting(schoolID, "files.acl.groupName");
			UserPrincipalLookupService lookupService = java.nio.file.FileSystems.getDefault().getUserPrincipalLookupService();
			GroupPrincipal group = lookupService.lookupPrincipalByGroupName(groupName);
			// NOFOLLOW_LINKS changes the group of a symbolic link itself rather than of its
			// target.
			Files.setAttribute(filePath, "posix:group", group, java.nio.file.LinkOption.NOFOLLOW_LINKS);
			
		} catch (UserPrincipalNotFoundException e) {
			logger.error("principle not found: " + e.getName());
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		
		try {
			String userName = vceEnv.getSettingsManager().getStringSetting(schoolID, "files.acl.userName");
			UserPrincipalLookupService lookupService = java.nio.file.FileSystems.getDefault().getUserPrincipalLookupService();
			UserPrincipal user = lookupService.lookupPrincipalByName(userName);
			Files.setOwner(filePath, user);
			
		} catch (UserPrincipalNotFoundException e) {
			logger.error("principle not found: " + e.getName());
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
	
	/**
	 * owner and rights are not used here; the call always applies the fixed mode and configured
	 * group and owner. LinuxNSSFileSystem overrides this method, but the constructor calls the
	 * private Path version, which stays local.
	 */
	public void setPermissions(String filePath, MasterBean owner, String rights) throws Exception {
		File file = new File(filePath);
		setPermissions(file.toPath());
	}


	/**
	 * Returns true whenever something exists at the path afterwards, including a directory that
	 * already existed or even a regular file, because only existence is checked.
	 */
	public boolean createDirectory(String path) throws IOException {
		Path dirToCreate = java.nio.file.FileSystems.getDefault().getPath(path);
		if (!Files.exists(dirToCreate)) {
			Files.createDirectories(dirToCreate);
			logger.trace("Created directory: " + path);
		} else {
			logger.trace("Directory exists: " + path);
		}

		if (Files.exists(dirToCreate)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns false without error when oldPath is missing. REPLACE_EXISTING overwrites a file or
	 * empty directory at newPath; a non-empty target directory makes Files.move throw.
	 */
	public boolean rename(String oldPath, String newPath) throws IOException {
		Path oldDir = java.nio.file.FileSystems.getDefault().getPath(oldPath);
		Path newDir = java.nio.file.FileSystems.getDefault().getPath(newPath);
		if (Files.exists(oldDir)) {
			Files.move(oldDir, newDir, StandardCopyOption.REPLACE_EXISTING);
			logger.trace("Moved path: " + oldPath + " to: " + newPath);
			return true;
		}
		return false;
	}

	/**
	 * A missing path or a regular file raises IllegalArgumentException instead of returning false.
	 * Non-recursive mode succeeds only on an empty directory, otherwise Files.deleteIfExists
	 * throws DirectoryNotEmptyException.
	 */
	public boolean deleteDirectory(String path, boolean recursive) throws IOException, FileSystemException {
		Path dirToDelete = java.nio.file.FileSystems.getDefault().getPath(path);
		if (Files.isDirectory(dirToDelete) && Files.exists(dirToDelete)) {
			if (recursive) {
				try (Stream<Path> stream = Files.walk(dirToDelete)) {
					// Reverse path order puts each child before its parent, e.g. /a/b/c.txt, /a/b,
					// /a, so each directory is already empty when it is deleted.
					stream.sorted(Comparator.reverseOrder()).forEach(source -> {
						try {
							Files.delete(source);
						} catch (IOException e) {
							logger.error("Failed to delete files from: {} to {}: {}", dirToDelete, source, e.getLocalizedMessage());
							// The lambda cannot throw the checked IOException, so it is wrapped
							// and converted below into 5032; entries deleted before the failure
							// stay deleted.
							throw new RuntimeException(e);
						}
					});
					return true;
				} catch (RuntimeException ex) {
					ConcurrentHashMap<String, String> objects = new ConcurrentHashMap<>();
					// Pairs the %param1% placeholder in the default message with its value.
					objects.put("%param1%", ex.getLocalizedMessage());
					throw new FileSystemException(5032, "File or directory could not be deleted: %param1%", objects);
				}
				
			} else {
				return Files.deleteIfExists(dirToDelete);
			}
		} else {
			throw new IllegalArgumentException("Directory does not exist. Delete failed.");
		}
	}

	/**
	 * Moves source into destination by copying it to destination/<source name> and then deleting
	 * the source tree. Copy runs first, so if it throws, the delete is never reached and the
	 * source survives. A missing destination is only logged here, but copyFolder's createDirectory
	 * then throws, so the source is kept.
	 */
	public void backupDirectory(String source, String destination) throws FileSystemException, IOException {
		if (source != null && destination != null) {
			Path dirToBackup = Paths.get(source);
			Path backupDir = Paths.get(destination);
			if (Files.isDirectory(dirToBackup) && Files.exists(dirToBackup)) {
				if (!Files.isDirectory(backupDir) || !Files.exists(backupDir)) {
					logger.error("Backup directory does not exist or is not configured: {}", backupDir);
				}
				// Copy the source directory into the backup location.
				copyFolder(dirToBackup, backupDir, false);

				// After copying, delete the source directory.
				deleteDirectory(dirToBackup.toString(), true);
			} else {
				ConcurrentHashMap<String, String> objects = new ConcurrentHashMap<>();
				objects.put("%param1%", dirToBackup.toString());
				
				// Raised when the source is missing or is not a directory.
				throw new FileSystemException(5031, "File or directory does not exist: %param1%", objects);

			}
		} else {
			throw new IllegalArgumentException("Source and destination must not be null. Backup failed.");
		}
	}

	/**
	 * Replaces any existing file by deleting it first, then writes all bytes in one call; the
	 * parent directory must already exist.
	 */
	public File createFile(String path, byte[] data) throws FileNotFoundException, IOException {
		File file = new File(path);
		java.nio.file.Files.deleteIfExists(file.toPath());
		java.nio.file.Files.write(file.toPath(), data);
		return file;
	}

	/**
	 * Only non-directory entries are deleted; a directory and a missing path both give
	 * FileSystemException 5031 with the same message.
	 */
	public boolean deleteFile(String path) throws IOException, FileSystemException {
		Path dirToDelete = java.nio.file.FileSystems.getDefault().getPath(path);
		if (!Files.isDirectory(dirToDelete) && Files.exists(dirToDelete)) {
			return java.nio.file.Files.deleteIfExists(dirToDelete);
		} else {
			ConcurrentHashMap<String, String> objects = new ConcurrentHashMap<>();
			objects.put("%param1%", dirToDelete.toString());
			
			throw new FileSystemException(5031, "File or directory does not exist: %param1%", objects);
		}
	}

	/**
	 * Always returns true when no exception is thrown. A directory copied with recursive false
	 * goes to the single-entry copy, which creates only the directory without its contents;
	 * replaceSrcWithTargetName matters only for recursive copies.
	 */
	public boolean copy(String from, String to, boolean recursive, boolean replaceSrcWithTargetName) throws FileSystemException, IOException {
		Path fromPath = java.nio.file.FileSystems.getDefault().getPath(from);
		Path toPath = java.nio.file.FileSystems.getDefault().getPath(to);

		if (Files.isDirectory(fromPath) && recursive) {
			copyFolder(fromPath, toPath, replaceSrcWithTargetName);
		} else {
			copy(fromPath, toPath);
		}

		return true;
	}

	/**
	 * For src /data/c1 and entry /data/c1/x/y.txt, true copies to dest/x/y.txt and false to
	 * dest/c1/x/y.txt.
	 */
	private void copyFolder(Path src, Path dest, boolean replaceSrcWithTargetName) throws FileSystemException, IOException {
		if (src != null && dest != null) {
			if (!Files.isDirectory(src)) {
				throw new IllegalArgumentException("Source must be a directory. Copy failed.");
			}
	
			Path targetDir = null;
			if (replaceSrcWithTargetName) {
				// Copy the contents of src directly into dest.
				targetDir = dest;
			} else {
				// Copy into a subdirectory of dest named after src.
				targetDir = dest.resolve(src.getFileName());
			}
			// Files.createDirectory needs dest itself to exist; a missing dest throws an
			// IOException that escapes before the walk starts.
			if (!Files.exists(targetDir)) {
				Files.createDirectory(targetDir);
			}
	
			try (Stream<Path> stream = Files.walk(src)) {
				// Files.walk yields src first with an empty relative path, which resolves to
				// targetDir, and lists each directory before its contents, so directories exist
				// before their files are copied.
				stream.forEach(source -> {
					try {
						Path destination = null;
	
						if (replaceSrcWithTargetName) {
							// Use the destination directory as the target.
							destination = dest.resolve(src.relativize(source));
						} else { 
							// Use the subdirectory named after src as the target.
							destination = dest.resolve(src.getFileName()).resolve(src.relativize(source));
						}
	
						if (Files.isDirectory(source)) {
							if (!Files.exists(destination)) {
								Files.createDirectories(destination);
							}
						} else {
							copy(source, destination);
						}
					} catch (FileSystemException | IOException e) {
						logger.error("Failed to copy files from: {} to {}: {}", src, dest, e.getLocalizedMessage());
						// Wrapped for the lambda; the catch below reports the first failing entry
						// as 5032 and stops the walk, leaving a partial copy behind.
						throw new RuntimeException(e);
					}
				});
			} catch (RuntimeException e) {
				ConcurrentHashMap<String, String> objects = new ConcurrentHashMap<>();
				objects.put("%param1%", e.getLocalizedMessage());
				throw new FileSystemException(5032, "File or directory could not be copied: %param1%", objects);
			}
		} else {
			throw new IllegalArgumentException("Source and destination must not be null. Copy failed.");
		}
	}

	/**
	 * Copies one file, or creates an empty directory when source is a directory, replacing an
	 * existing target; any exception, checked or not, becomes 5032.
	 */
	private void copy(Path source, Path dest) throws FileSystemException {
		try {
			Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			ConcurrentHashMap<String, String> objects = new ConcurrentHashMap<>();
			objects.put("%param1%", e.getLocalizedMessage());
			throw new FileSystemException(5032, "File or directory could not be copied: %param1%", objects);
		}
	}

	/**
	 * Returns every entry under path at any depth in walk order, with path itself first; a regular
	 * file yields a one-element list. A missing path makes Files.walk throw, and the outer catch
	 * reports it as 5032.
	 */
	public ArrayList<File> getFiles(String path) throws FileSystemException {
		ArrayList<File> files = new ArrayList<>();
		try {
			File dir = new File(path);
			Path basepath = java.nio.file.FileSystems.getDefault().getPath(path);
			try (Stream<Path> stream = Files.walk(basepath)) {
				stream.forEach(source -> {
					try {
						files.add(source.toFile());
					} catch (Exception e) {
						logger.error("Failed to list files: " + path + ": " + e.getLocalizedMessage());
						throw new RuntimeException(e);
					}
				});
			} catch (RuntimeException e) {
				ConcurrentHashMap<String, String> objects = new ConcurrentHashMap<>();
				objects.put("%param1%", e.getLocalizedMessage());
				throw new FileSystemException(5032, "File or directory could not be displayed: %param1%", objects);
			}
		} catch (Exception ex) {
			ConcurrentHashMap<String, String> objects = new ConcurrentHashMap<>();
			objects.put("%param1%", ex.getLocalizedMessage());
			throw new FileSystemException(5032, "File or directory could not be displayed: %param1%", objects);
		}
		return files;
	}

	/**
	 * Prefixes /tmp only when os.name equals exactly Mac OS X, e.g. a setting /srv/vce becomes
	 * /tmp/srv/vce; on all other systems the setting is returned unchanged.
	 */
	public String getBasePath() throws Exception {
		String os=System.getProperty("os.name");
		String basePath=vceEnv.getSettingsManager().getStringSetting(schoolID, "files.base.path");
		if (os.equals("Mac OS X")) {
			basePath="/tmp" +basePath;
		} 
		return basePath;
	}

	/**
	 * ExamStudent is tested before Student, so a bean that is an instance of both gets the exam
	 * setting; any other type, and null, falls back to the student setting.
	 */
	public String getNSSVolume(MasterBean bean) throws Exception {
		if (bean instanceof ExamStudent) {
			return vceEnv.getSettingsManager().getStringSetting(schoolID, "files.exam.nssVolume");
		} else if (bean instanceof Student) {
			return vceEnv.getSettingsManager().getStringSetting(schoolID, "files.home.student.nssVolume");
		} else if (bean instanceof Admin) {
			return vceEnv.getSettingsManager().getStringSetting(schoolID, "files.home.admin.nssVolume");
		} else if (bean instanceof Teacher) {
			return vceEnv.getSettingsManager().getStringSetting(schoolID, "files.home.teacher.nssVolume");
		} else {
			return vceEnv.getSettingsManager().getStringSetting(schoolID, "files.home.student.nssVolume");
		}
	}

	/**
	 * Uses the same type order and student fallback as getNSSVolume, reading the nssPath keys
	 * instead.
	 */
	public String getNSSPath(MasterBean bean) throws Exception {
		if (bean instanceof ExamStudent) {
			return vceEnv.getSettingsManager().getStringSetting(schoolID, "files.exam.nssPath");
		} else if (bean instanceof Student) {
			return vceEnv.getSettingsManager().getStringSetting(schoolID, "files.home.student.nssPath");
		} else if (bean instanceof Admin) {
			return vceEnv.getSettingsManager().getStringSetting(schoolID, "files.home.admin.nssPath");
		} else if (bean instanceof Teacher) {
			return vceEnv.getSettingsManager().getStringSetting(schoolID, "files.home.teacher.nssPath");
		} else {
			return vceEnv.getSettingsManager().getStringSetting(schoolID, "files.home.student.nssPath");
		}
	}
	/**
	 * Joins base path and role setting with a slash, then replaces each // with /, e.g. /tmp/srv
	 * plus /home/st gives /tmp/srv//home/st, then /tmp/srv/home/st; three slashes in a row still
	 * leave two.
	 */
	public String getHomePath(MasterBean bean) throws Exception {
		if (bean instanceof ExamStudent) {
			return (getBasePath()+ "/" +vceEnv.getSettingsManager().getStringSetting(schoolID, "files.exam.path")).replace("//", "/");
		} else if (bean instanceof Student) {
			return (getBasePath()+ "/"+vceEnv.getSettingsManager().getStringSetting(schoolID, "files.home.student.path")).replace("//", "/");
		} else if (bean instanceof Admin) {
			return (getBasePath()+ "/"+vceEnv.getSettingsManager().getStringSetting(schoolID, "files.home.admin.path")).replace("//", "/");
		} else if (bean instanceof Teacher) {
			return (getBasePath()+ "/"+vceEnv.getSettingsManager().getStringSetting(schoolID, "files.home.teacher.path")).replace("//", "/");
		} else {
			return (getBasePath()+ "/"+vceEnv.getSettingsManager().getStringSetting(schoolID, "files.home.student.path")).replace("//","/");
		}
	}

	/**
	 * Same join and slash collapse as getHomePath; the getters below differ only in the setting
	 * key they read.
	 */
	public String getFilePackPath() throws Exception {
		return (getBasePath() + "/"+vceEnv.getSettingsManager().getStringSetting(schoolID, "files.filepackage.path")).replace("//", "/");
	}

	public String getExamPath() throws Exception {
		return (getBasePath() + "/"+vceEnv.getSettingsManager().getStringSetting(schoolID, "files.exam.path")).replace("//", "/");
	}
	
	public String getGradePath() throws Exception {
		return (getBasePath() + "/"+vceEnv.getSettingsManager().getStringSetting(schoolID, "files.grade.path")).replace("//", "/");
	}

	public String getCoursePath() throws Exception {
		return (getBasePath() + "/"+vceEnv.getSettingsManager().getStringSetting(schoolID, "files.course.path")).replace("//", "/");
	}

	public String getLecturePath() throws Exception {
		return (getBasePath() + "/"+vceEnv.getSettingsManager().getStringSetting(schoolID, "files.lecture.path")).replace("//", "/");
	}

	public String getProjectPath() throws Exception {
		return (getBasePath() + "/"+vceEnv.getSettingsManager().getStringSetting(schoolID, "files.project.path")).replace("//", "/");
	}
	/**
	 * Read by the constructor, which creates this directory and sets its permissions when the
	 * plugin is built.
	 */
	public String getDeletedUserBackupPath() throws Exception {
		return (getBasePath() + "/"+vceEnv.getSettingsManager().getStringSetting(schoolID, "files.home.deletionPath")).replace("//", "/");
	}

	/**
	 * An empty setting is returned as null, so callers need only one check.
	 */
	public String getHomeDeploySubpath() throws Exception {
		String subpath=vceEnv.getSettingsManager().getStringSetting(schoolID, "files.homedeploy.subpath");
		if (subpath!=null && subpath.length()>0) {
			return subpath;
		} else {
			return null;
		}
		
	}
}
