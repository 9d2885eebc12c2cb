/*
 * Sets access rights by running the /sbin/rights command on a remote host over SSH instead of
 * changing local POSIX attributes, and inherits every other operation from FileSystemPlugin.
 * setPermissions builds the command from the file path, a rights string such as FS_RIGHT_RWCEMF or
 * FS_RIGHT_RF, and the owner's DN, quotes each value for the shell, and runs it through the SSH
 * manager stored for the owner's school.
 */
package de.cysatro.vce.plugins.filesystem;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.plugins.ssh.SSHManager;
import de.cysatro.vce.world.MasterBean;

import net.schmizz.sshj.connection.channel.direct.Session;

public class LinuxNSSFileSystem extends FileSystemPlugin {
	private final String RIGHTS="/sbin/rights";

	public static final String FS_RIGHT_RWCEMF="RWCEMF";
	public static final String FS_RIGHT_RF="RF";
	
	/**
	 * The superclass constructor prepares the backup directory through its private local
	 * setPermissions, not this override.
	 */
	public LinuxNSSFileSystem(VCEEnv vceEnv, String schoolID) {
		super(vceEnv, schoolID);
	}
	
	/**
	 * Returns silently unless files.ssh.useSSH parses as true, ignoring case; every exception is
	 * logged and swallowed, so callers never see a failure.
	 */
	public void setPermissions(String filePath, MasterBean owner, String rights) {
		try {
			if (Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(schoolID, "files.ssh.useSSH"))==false) {
				logger.debug("For setting nss permissions ssh must be enabled!");
				return;
			}
			
			logger.debug("setting nss permissions on: " + filePath + " for: " + owner);
			
			// Commas in the DN become dots and the tree is appended, e.g. cn=a,ou=b becomes the
			// trustee cn=a.ou=b.t= followed by the tree value.
			String cmd = RIGHTS + " -f " + shellQuote(filePath) + " -r " + shellQuote(rights) + " trustee  " + shellQuote(owner.getDN().replaceAll(",",".") + ".t=" + vceEnv.getLdapHelper().getTreeS());
			logger.debug("Try to execute via ssh: "+cmd);
			
			SSHManager sshManager=vceEnv.getPluginManager().getSshManager().get(owner.getSchoolID());
			// Host, user, password and key come from this instance's school settings, while the
			// manager is looked up by the owner's school ID.
			Session session = sshManager.getSession(vceEnv.getSettingsManager().getStringSetting(schoolID, "files.ssh.host"), vceEnv.getSettingsManager().getStringSetting(schoolID, "files.ssh.user"), vceEnv.getSettingsManager().getStringSetting(schoolID, "files.ssh.passwd"),vceEnv.getSettingsManager().getStringSetting(schoolID, "files.ssh.key"));
			vceEnv.getPluginManager().getSshManager().get(owner.getSchoolID()).execute(session, cmd);
			
			logger.debug("Executed: "+cmd);

		} catch (Exception e) {
			logger.error("Failed to setPermission: "+e.getLocalizedMessage());
		}
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
	 * one literal argument, e.g. it's becomes 'it'\''s'; null becomes the text null.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	

	


}
