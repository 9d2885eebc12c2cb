/*
 * FilePackage is a persisted group object that holds a set of File object IDs and moves a package
 * directory between a shared location and the directories of its person members. Stored IDs are
 * turned into File beans through the world controller. doCreateUpdate persists the package and,
 * only for a new package, queues an LDAP write. deployToMembers copies the package path into each
 * member's directory, and collectFromMembers copies those directories back under a RESULTS path.
 * Both methods build the member directory with buildMemberDestPath, which checks each name part
 * with pathSegment.
 */
package de.cysatro.vce.world;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.plugins.filesystem.FileSystemException;
import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.webservices.RequestException;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

@Entity
public class FilePackage extends FileObject {

	/**
	 * Holds object IDs of File beans, stored in table filepack_file. JSON exposes the raw IDs as
	 * "fileIDs" and the resolved beans as "files".
	 */
	@JsonProperty("fileIDs")
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "filepack_file", joinColumns = @JoinColumn(name = "filepack_id"))
	@Column(name = "file_value")
	private Set<String> files = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Pending member IDs set through setMembersF and applied by the next doCreateUpdate.
	 */
	private Set<String> membersF;

	public Set<String> getFiles() {
		return files;
	}

	/**
	 * Resolves each stored ID through the world controller and silently skips null IDs and unknown
	 * objects, so {"a", null, "b"} with "b" missing yields [File a]. Every stored ID that resolves
	 * must be a File, or the cast fails.
	 */
	@JsonProperty("files")
    public List<File> getFileBeans() throws RequestException {
		List<File> files = new ArrayList<>();
		for (String fileID : getFiles()) {
			if (fileID != null) {
				if (vceEnv.getWorldController().objectExists(fileID)) {
					files.add((File) vceEnv.getWorldController().getObject(fileID));
				}
			}
		}

		return files;
	}

	/**
	 * Marks the package as a FILEPACK group whose related types are pupil, teacher, room, grade
	 * and course.
	 */
	public FilePackage() {
		super();
		this.setType(VCEType.FILEPACK);
		this.setContainerType(VCEType.FILEPACK_CONTAINER);
		this.setGroup(true);
		this.addRelatedType(VCEType.PUPIL);
		this.addRelatedType(VCEType.TEACHER);
		this.addRelatedType(VCEType.ROOM);
		this.addRelatedType(VCEType.GRADE);
		this.addRelatedType(VCEType.COURSE);
	}

	@Override
	public Integer getFlagPrioLevel() {
		return Flags.FLAG_PRIO_NOTSET;
	}

	/**
	 * A package with no matching stored object is flagged for creation. It is named "FP" plus the
	 * current epoch milliseconds only when it has no name yet.
	 */
	public MasterBean doCreateUpdate() throws RequestException {
		if (!findMatchingObject(false)) {
			setDoCreate(true);
			String newName = "FP" + System.currentTimeMillis() + "";
			if (this.getName() == null) {
				this.setName(newName);
			}

		}

		// A null membersF leaves the members unchanged; a non-null one replaces them, and members left
		// out lose this package as parent.
		if (membersF != null) {
			this.setMembers(membersF);
		}

		// The package is persisted before the LDAP task is queued, so the async write sees the
		// stored state.
		createUpdateH2Object(true, false);

		logger.info("Created or updated filepackage: " + this.toString());

		if (this.isDoCreate()) {
			// The LDAP write runs on the executor, and doCreateUpdate returns without waiting for
			// it. A failure there is only logged and does not undo the persisted package.
			executorService.execute(() -> {
				try {
					vceEnv.getWorldController().immediateWrite2LDAP(this);
				} catch (Exception e) {
					logger.error("Error writing to ldap: " + this, e);
				}
			});
		}

		return this;
	}
	
	/**
	 * Removes the physical file first, then the ID, then the File object, and finally persists the
	 * package. If the plugin throws an IOException, it is rethrown as a RuntimeException before
	 * the set changes.
	 */
	public void deleteFile(String objectId) throws RequestException {
	    if (this.files == null) {
	        throw new IllegalArgumentException("Failed to delete file: The filepack does not contain any files");
	    }

	    if (objectId == null || objectId.isEmpty()) {
	        throw new IllegalArgumentException("Please provide a valid objectId to delete a file");
	    }

	    // Only IDs that still resolve can match, so a stored ID whose object is gone gives the "No
	    // file found" error.
	    File file = getFileBeans().stream()
	                             .filter(f -> f.getObjID().equals(objectId))
	                             .findFirst()
	                             .orElse(null);

	    if (file == null) {
	        throw new IllegalArgumentException("Failed to delete file: No file found with objectId: " + objectId);
	    }

		try {
			vceEnv.getPluginManager().getFileSystemPlugin().get(this.getSchoolID())
					.deleteFile(file.getPath());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		this.files.remove(file.getObjID());
		vceEnv.getWorldController().prepareDeleteObject(file);
		this.doCreateUpdate();
	}

	/**
	 * Wraps the given set in a synchronized view, then registers this package as parent of every
	 * file that resolves.
	 */
	public void setFiles(Set<String> files) throws RequestException {
		this.files = Collections.synchronizedSet(files);

		for (MasterBean file : getFileBeans()) {
			file.addParent(this);
		}
	}

	/**
	 * Replaces the set with a new one and gives each bean this package's school and owner. Only
	 * beans whose LDAP GUID maps to a stored object with an ID are added, using that stored ID.
	 * Beans without a GUID are dropped, and unlike the other overload no parent is set.
	 */
	public void setFiles(List<MasterBean> fileBeans) throws RequestException, NamingException {
		files = Collections.synchronizedSet(new HashSet<>());

		for (MasterBean file : fileBeans) {
			file.setSchoolID(this.getSchoolID());
			file.setOwner(this.getOwner());

			if (file.getLdapGUID() != null) {
				MasterBean entry = vceEnv.getDbHelper().getObjectbyLDAPGUID(
						file.getLdapGUID());

				if (entry != null) {
					if (entry.getObjID() != null) {
						files.add(entry.getObjID());
					}
				}
			}
		}
	}

	/**
	 * Appends to the existing set and never clears it. Each path becomes a new hashed, persisted
	 * File whose display name is the last path element, so "/data/a/report.pdf" gets "report.pdf".
	 */
	public void updateFiles(ArrayList<String> filesS) throws NoSuchAlgorithmException, IOException, RequestException, NamingException {
		for (String filePath : filesS) {
			File fileF = new File();
			fileF.setPath(filePath);
			Path path = FileSystems.getDefault().getPath(filePath);
			fileF.setDisplayName(path.getFileName().toString());
			fileF.doHash();
			fileF.setSchoolID(this.getSchoolID());
			fileF.doCreateUpdate();
			this.files.add(fileF.getObjID());
		}
	}

	public Set<String> getMembersF() {
		return membersF;
	}

	public void setMembersF(Set<String> list) {
		membersF = Collections.synchronizedSet(list);
	}
	
	/**
	 * Deploys the filepack to the directories of all filepack members that are persons.
	 * Target path: see {@link #buildMemberDestPath(VCEEnv, Person)}
	 */
	public void deployToMembers(VCEEnv vceEnv, Collection<String> memberIDs) {
		// Without a package path or a member list, nothing is deployed and no error is raised.
		if (getPath() == null || memberIDs == null) {
			return;
		}

		for (String memberID : memberIDs) {
			// IDs the world controller does not know, and members that are not persons, are
			// skipped.
			if (!vceEnv.getWorldController().objectExists(memberID)) {
				continue;
			}

			try {
				MasterBean member = vceEnv.getWorldController().getObject(memberID);

				if (!(member instanceof Person)) {
					continue;
				}

				Person memberPerson = (Person) member;
				String destPath = buildMemberDestPath(vceEnv, memberPerson);

				// Copying and permission setting happen only when the plugin's createDirectory
				// returns true; otherwise the member is skipped without logging.
				if (vceEnv.getPluginManager().getFileSystemPlugin().get(this.getSchoolID())
						.createDirectory(destPath)) {
                    vceEnv.getPluginManager().getFileSystemPlugin().get(this.getSchoolID())
                            .copy(this.getPath(), destPath, true, true);
                    vceEnv.getPluginManager().getFileSystemPlugin().get(this.getSchoolID())
                            .setPermissions(destPath, member, "RF");

					logger.info("Filepack deployed to member {}: {}", member.getName(), destPath);
				}
			} catch (FileSystemException | IOException e) {
				logger.error("Failed to deploy filepack to member {}: {}", memberID, e.getMessage());
			} catch (Exception e) {
				logger.error("Unexpected error deploying filepack to member {}: {}", memberID, e.getMessage());
			}
		}
	}

	/**
	 * Collects the filepack back from the directories of all members that are persons.
	 * Source path: see {@link #buildMemberDestPath(VCEEnv, Person)}
	 * Target path: this.getPath() with {@code TASKS} replaced by {@code RESULTS}, plus the member name
	 * (e.g. {@code /TASKS/aufgabe1} -&gt; {@code /RESULTS/aufgabe1/member1})
	 */
	public void collectFromMembers(VCEEnv vceEnv, Collection<String> memberIDs, boolean deleteWhenCollected) {
		if (getPath() == null || memberIDs == null) {
			return;
		}

		// replaceFirst treats "TASKS" as a regex and replaces only the first match. If the path
		// has no TASKS, results are placed under the package path itself.
		String resultsPath = this.getPath().replaceFirst("TASKS", "RESULTS");

		for (String memberID : memberIDs) {
			if (!vceEnv.getWorldController().objectExists(memberID)) {
				continue;
			}

			try {
				MasterBean member = vceEnv.getWorldController().getObject(memberID);

				if (!(member instanceof Person)) {
					continue;
				}

				Person memberPerson = (Person) member;
				String srcPath = buildMemberDestPath(vceEnv, memberPerson);
				// Each member gets a results subdirectory named after them, checked by
				// pathSegment.
				String destPath = resultsPath + "/" + pathSegment(member.getName());

				if (vceEnv.getPluginManager().getFileSystemPlugin().get(this.getSchoolID())
						.createDirectory(destPath)) {
                    vceEnv.getPluginManager().getFileSystemPlugin().get(this.getSchoolID())
                            .copy(srcPath, destPath, true, true);
                    vceEnv.getPluginManager().getFileSystemPlugin().get(this.getSchoolID())
                            .setPermissions(destPath, this.getOwnerBean(), "RF");

					logger.info("Filepack collected from member {}: {} -> {}", member.getName(), srcPath, destPath);

					// Optionally remove the member's copy once it has been collected
					if (deleteWhenCollected) {
                        // The member's copy is deleted only after the destination directory was
                        // created and the copy call returned.
                        vceEnv.getPluginManager().getFileSystemPlugin().get(this.getSchoolID()).deleteDirectory(srcPath, true);
						logger.debug("Filepack source deleted after collect: {}", srcPath);
					}
				}
			} catch (FileSystemException | IOException e) {
				logger.error("Failed to collect filepack from member {}: {}", memberID, e.getMessage());
			} catch (Exception e) {
				logger.error("Unexpected error collecting filepack from member {}: {}", memberID, e.getMessage());
			}
		}
	}

	/**
	 * Builds the filepack path for a member.
	 * With a home directory: HomePath/name/[subpath/]FilePackName,
	 * otherwise: FilePackPath/name/FilePackName
	 */
	private String buildMemberDestPath(VCEEnv vceEnv, Person member) throws Exception {
		// The home branch is taken if either the home directory or the NDS home directory is
		// non-empty. The base path itself comes from the plugin's getHomePath. For example, base
		// "/h", member "anna", subpath "Inbox" and pack "Task1" give "/h/anna/Inbox/Task1". With
		// no home directory and filePackPath "/fp", the result is "/fp/anna/Task1".
		String filePackPath = vceEnv.getPluginManager().getFileSystemPlugin().get(this.getSchoolID()).getFilePackPath();
		String homePath = member.getHomeDirectory();
		String ndsHomePath = member.getNdsHomeDirectory();
		String memberName = pathSegment(member.getName());
		String packName = pathSegment(this.getDisplayName());

		if ((homePath != null && !homePath.isEmpty()) || (ndsHomePath != null && !ndsHomePath.isEmpty())) {
			String subpath = vceEnv.getPluginManager().getFileSystemPlugin().get(this.getSchoolID()).getHomeDeploySubpath();

			if (subpath != null) {
				return vceEnv.getPluginManager().getFileSystemPlugin().get(this.getSchoolID()).getHomePath(member) + "/"
						+ memberName + "/" + subpath + "/" + packName;
			} else {
				return vceEnv.getPluginManager().getFileSystemPlugin().get(this.getSchoolID()).getHomePath(member) + "/"
						+ memberName + "/" + packName;
			}
		} else {
			return filePackPath + "/" + memberName + "/" + packName;
		}
	}

	/**
	 * Returns the given name if it is a single path element, i.e. it is not empty,
	 * not "." or ".." and contains no path separator.
	 */
	private static String pathSegment(String name) throws IOException {
		// Names such as "a.b" pass. Names such as "..", "../x" or "a\\b" throw an IOException,
		// which deploy and collect catch per member.
		if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
				|| name.contains("/") || name.contains("\\")) {
			throw new IOException("Invalid path segment: " + name);
		}
		return name;
	}
}
