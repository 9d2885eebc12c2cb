/*
 * Declares the operations a filesystem plugin offers: directory creation, rename, flat or
 * recursive deletion, file creation and deletion, copying, permission setting and recursive
 * listing. FileSystemPlugin implements all of them on local paths, and subclasses may override
 * setPermissions.
 */
package de.cysatro.vce.plugins.filesystem;

import de.cysatro.vce.world.MasterBean;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public interface FileSystemPluginInterface {

	public boolean createDirectory(String path) throws Exception;

	public boolean rename(String oldPath, String newPath) throws IOException;

	public boolean deleteDirectory(String path, boolean recursive) throws IOException, FileSystemException;

	public File createFile(String path, byte[] data) throws FileNotFoundException, IOException;

	public boolean deleteFile(String path) throws IOException, FileSystemException;

	public boolean copy(String from, String to, boolean recursive, boolean replaceSrcWithTargetName) throws FileSystemException, IOException;

	public void setPermissions(String filePath, MasterBean owner, String rights) throws Exception;

	public ArrayList<File> getFiles(String path) throws FileSystemException;

	
}
