/*
 * Keeps per-school plugin registries, each a synchronized map keyed by school ID, plus one shared
 * ClientCommunication. The constructor only starts WaitThread. That thread loads settings from the
 * database and waits until school settings are present. It then fills the maps school by school
 * according to each school's settings and finally creates the ClientCommunication. Until the
 * thread finishes, the maps may be empty or partly filled and getClientCommunication returns null.
 */
package de.cysatro.vce.plugins;

import de.cysatro.vce.SettingsManager;
import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.plugins.appdb.AppDBPlugin;
import de.cysatro.vce.plugins.appdb.ZCMPlugin;
import de.cysatro.vce.plugins.auth.ADAuthPlugin;
import de.cysatro.vce.plugins.auth.AuthenticationPlugin;
import de.cysatro.vce.plugins.filesystem.FileSystemPlugin;
import de.cysatro.vce.plugins.filesystem.LinuxNSSFileSystem;
import de.cysatro.vce.plugins.filesystem.LinuxSSHPlugin;
import de.cysatro.vce.plugins.ssh.SSHManager;
import de.cysatro.vce.plugins.vault.ADPlugin;
import de.cysatro.vce.plugins.vault.DirectoryPlugin;
import de.cysatro.vce.world.WorldController;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PluginManager {
	
	/**
	 * The synchronized wrappers make single get and put calls thread-safe between WaitThread and
	 * readers; iterating over one still needs a synchronized block on the map.
	 */
	private Map<String,FileSystemPlugin> 	fileSystemPlugin	= Collections.synchronizedMap(new HashMap<String,FileSystemPlugin>());
	private Map<String,AppDBPlugin>			appDBPlugin			= Collections.synchronizedMap(new HashMap<String,AppDBPlugin>());
	private ClientCommunication				clientCommunication;
	private Map<String,SSHManager> 			sshManager			= Collections.synchronizedMap(new HashMap<String,SSHManager>());
	private Map<String,DirectoryPlugin>		directoryPlugin		= Collections.synchronizedMap(new HashMap<String,DirectoryPlugin>());
	private Map<String,AuthenticationPlugin>		authenticationPlugin		= Collections.synchronizedMap(new HashMap<String,AuthenticationPlugin>());
															
	private VCEEnv							vceEnv;
	
	static final Logger	logger		= LogManager.getLogger(PluginManager.class.getName());
	
	public Map<String, DirectoryPlugin> getDirectoryPlugin() {
		return directoryPlugin;
	}

	public void setDirectoryPlugin(Map<String, DirectoryPlugin> directoryPlugin) {
		// The given map is wrapped, not copied, so it stays the backing store; the other setters
		// follow the same pattern.
		this.directoryPlugin = Collections.synchronizedMap(directoryPlugin);
	}

	public Map<String, AuthenticationPlugin> getAuthenticationPlugin() {
		return authenticationPlugin;
	}

	public void setAuthenticationPlugin(Map<String, AuthenticationPlugin> authenticationPlugin) {
		this.authenticationPlugin = Collections.synchronizedMap(authenticationPlugin);
	}

	/**
	 * Returns as soon as the thread starts; loading finishes in the background.
	 */
	public PluginManager(VCEEnv vceEnv) throws Exception {
		this.vceEnv = vceEnv;
		logger.debug("Loading plugins...");
		WaitThread waitThread = new WaitThread(vceEnv);
		waitThread.start();
	}
	
	public void init() throws Exception {
	}
	
	public Map<String,FileSystemPlugin> getFileSystemPlugin() {
		return fileSystemPlugin;
	}
	
	public void setFileSystemPlugin(Map<String,FileSystemPlugin> fileSystemPlugin) {
		this.fileSystemPlugin = Collections.synchronizedMap(fileSystemPlugin);
	}

	public Map<String, AppDBPlugin> getAppDBPlugin() {
		return appDBPlugin;
	}

	public void setAppDBPlugin(Map<String, AppDBPlugin> appDBPlugin) {
		this.appDBPlugin = Collections.synchronizedMap(appDBPlugin);
	}
	
	public ClientCommunication getClientCommunication() {
		return clientCommunication;
	}

	public void setClientCommunication(ClientCommunication clientCommunication) {
		this.clientCommunication = clientCommunication;
	}
	
	public Map<String,SSHManager> getSshManager() {
		return sshManager;
	}

	public void setSshManager(Map<String,SSHManager> sshManager) {
		this.sshManager = Collections.synchronizedMap(sshManager);
	}

	/**
	 * An inner, not static, class, so it can write into the enclosing manager's maps through
	 * PluginManager.this.
	 */
	public class WaitThread extends Thread {
		private VCEEnv		vceEnv;
		
		public WaitThread(VCEEnv vceEnv) {
			this.vceEnv = vceEnv;
		}
		
		public void run() {
			try {
				/*
				 * Make sure SchoolSettings were already loaded!!
				 */
				int							count		= 0;
				// Settings are loaded first so the wait below can see them. If this throws, the
				// outer catch logs the error and no plugin is loaded.
				this.vceEnv.getSettingsManager().initFromDB();
				// Keeps waiting, unless shutting down, while any of these holds: no school list,
				// an empty list, no settings for the first school, or no settings at all. Only the
				// first school's settings are checked.
				while (!WorldController.shutdown && (vceEnv.getWorldController().getSchools() == null || vceEnv.getWorldController().getSchools().size() == 0 || (SettingsManager.schoolSettings.get(vceEnv.getWorldController().getSchools().get(0).getSchoolID()) == null) || SettingsManager.schoolSettings.isEmpty())) {
					count ++;
					Thread.sleep(1000);
					// count rises once per one-second sleep, so the debug message appears after 61
					// passes, about once a minute, and the counter then starts again.
					if (count > 60) {
						logger.debug("Waiting for school settings... (if this loops, maybe no school defined)");
						count = 0;
					}
				}
				
				if (WorldController.shutdown) { return; }
				
				// Perform for every school
				for (String schoolID : SettingsManager.schoolSettings.keySet()) {
					try {
						// Boolean.parseBoolean is true only for the text true in any letter case;
						// a missing or different value leaves the plugin unloaded.
						if (Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(schoolID,"module.zcm.doLoad"))) {
							logger.debug("Loading ZCM plugin for school: " + schoolID);
							PluginManager.this.getAppDBPlugin().put(schoolID,new ZCMPlugin(vceEnv,schoolID));
						}
					} catch (Exception e) {e.printStackTrace();}
					
					try {
						logger.debug("Loading ssh manager plugin for school: " + schoolID);
						PluginManager.this.getSshManager().put(schoolID, new SSHManager(schoolID));
					} catch (Exception e) {e.printStackTrace();}
					
					try {
						logger.debug("Loading filesystem plugin for school: " + schoolID);
						// NSS in any letter case selects the NSS filesystem; every other value
						// selects the SSH plugin. A null setting makes this call throw, and the
						// catch then leaves that school without a filesystem plugin.
						if (vceEnv.getSettingsManager().getStringSetting(schoolID,"files.base.type").equalsIgnoreCase("NSS")) {
							PluginManager.this.getFileSystemPlugin().put(schoolID,new LinuxNSSFileSystem(vceEnv,schoolID));
						} else {
							PluginManager.this.getFileSystemPlugin().put(schoolID,new LinuxSSHPlugin(vceEnv,schoolID));
						}
					} catch (Exception e) {e.printStackTrace();}

					try {
						if (Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(schoolID,"module.ad.doLoad"))) {
							logger.debug("Loading ActiveDirectory plugin for school: " + schoolID);
							PluginManager.this.getDirectoryPlugin().put(schoolID,new ADPlugin(vceEnv,schoolID));
						}
					} catch (Exception e) {e.printStackTrace();}
					
					try {
						if (Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(schoolID,"module.ad.doAuth"))) {
							logger.debug("Loading ActiveDirectory Authentication plugin for school: " + schoolID);
							PluginManager.this.getAuthenticationPlugin().put(schoolID,new ADAuthPlugin(vceEnv,schoolID));
						}
					} catch (Exception e) {e.printStackTrace();}
				}
					try {
						// Created once, after the loop over schools has run to its end.
						PluginManager.this.setClientCommunication(new ClientCommunication(vceEnv));
					} catch (Exception e) {e.printStackTrace();}
			} catch (Exception e) {
				logger.error("Loading plugins: " + e.getLocalizedMessage());
			}
		}
	}
	
}
