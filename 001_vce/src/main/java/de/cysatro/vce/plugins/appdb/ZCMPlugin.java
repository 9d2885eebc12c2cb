package de.cysatro.vce.plugins.appdb;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.cronjobs.AppUpdateJob;
import de.cysatro.vce.cronjobs.WSUpdateJob;
import de.cysatro.vce.plugins.PluginManager;
import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.world.Application;
import de.cysatro.vce.world.MasterBean;
import de.cysatro.vce.world.Room;
import de.cysatro.vce.world.Workstation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * ZCM Plugin implementation, fetch objects etc.
 * 
 */
public class ZCMPlugin extends AppDBPlugin {

	ZCMWrapper zcmDBWrapper;

	// Logger
	final static Logger logger = LogManager.getLogger(PluginManager.class.getName());

	public ZCMPlugin(VCEEnv vceEnv, String schoolID) {
		super(vceEnv, schoolID);

		// The wrapper is built before the imports below, which all go through it.
		zcmDBWrapper = new ZCMWrapper(vceEnv, schoolID);

		this.schoolID = schoolID;

		// A failed first import is only logged; its job is still scheduled and the other import
		// still runs.
		try {
			// fetch initial and schedule the periodic updates
			if (Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.doImportApps"))) {
				try {
					getApps();
				} catch (Exception e) {
					logger.error("ZCM plugin error: " + e.getLocalizedMessage());
				}
				// Cron fields are second, minute, hour, day, month and weekday, so this fires at
				// minutes 2, 22 and 42 of every hour.
				vceEnv.getSchedulerController().addJob("AppUpdate", "UPDATE", "0 2/20 * ? * *", null, null,
						AppUpdateJob.class);
			}

			if (Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.doImportWS"))) {
				try {
					getWorkstations();
				} catch (Exception e) {
					logger.error("ZCM plugin error: " + e.getLocalizedMessage());
				}
				// Fires at minutes 12, 32 and 52, ten minutes after each app update.
				vceEnv.getSchedulerController().addJob("WSUpdate", "UPDATE", "0 12/20 * ? * *", null, null,
						WSUpdateJob.class);
			}
		} catch (Exception e) {
			logger.error("ZCM plugin error: " + e.getLocalizedMessage());
		}

		logger.debug("ZCM plugin loaded.");

	}

	/**
	 * fetch apps from zcm database
	 * 
	 */
	@Override
	public void getApps() throws Exception {

		// fetch all apps
		logger.debug("Loading ZCM apps...");
		ArrayList<Application> apps = zcmDBWrapper.getApplications();

		// Every fetched app is marked for create and attached to this school before it is written.
		for(Application app : apps) {
			app.setDoCreate(true);
			app.addParent(schoolID);
			app.setSchoolID(schoolID);
			app.setLastSync();
			app.doCreateUpdate(null);
		}
		
		// fetch all images
		logger.debug("Loading ZCM images...");
		// Images go through the same steps as apps and are listed with them.
		ArrayList<Application> images = zcmDBWrapper.getImages();

		for(Application app : images) {
			app.setDoCreate(true);
			app.addParent(schoolID);
			app.setSchoolID(schoolID);
			app.setLastSync();
			app.doCreateUpdate(null);
		}

		
		// delete local apps/images that no longer exist in ZCM
		logger.debug("Checking apps and images if deleted");
		
		// A null name from ZCM means the object was removed there; it is only marked for deletion
		// here.
		for(Application app: vceEnv.getWorldController().getApps(schoolID)) {
			// we skip the unsynched objects, only objects with db path set
			if(app != null && app.getVceID() != null && app.getDBPath() != null) {
				String objName = zcmDBWrapper.getObjectNameByID(app.getVceID());
				if(objName == null) {
					logger.debug("App or Image not found in ZCM, will be deleted: " + app);
					vceEnv.getWorldController().prepareDeleteObject(app);
				}
			}
		}

	}

	/**
	 * fetch a specific app
	 * 
	 */
	@Override
	public Application getApp(String appID) throws Exception {

		return null;

	}

	/**
	 * fetch workstations and rooms zcm database
	 * 
	 */
	@Override
	public void getWorkstations() throws Exception {

		// Rooms are written first, then workstations, so the association step below can find both
		// by name.
		logger.debug("Loading ZCM rooms...");
		
		// get all rooms
		ArrayList<Room> rooms = zcmDBWrapper.getRooms();

		for(Room room: rooms) {
			room.setDoCreate(true);
			room.setLastSync();
			room.addParent(schoolID);
			room.setSchoolID(schoolID);
			room.doCreateUpdate();
		}
		
		logger.debug("Loading ZCM workstations...");
		
		// fetch all workstations 
		ArrayList<Workstation> wss = zcmDBWrapper.getWorkstations();

		for(Workstation ws: wss) {
			ws.setDoCreate(true);
			ws.setLastSync();
			ws.setSchoolID(schoolID);
			ws.addParent(schoolID);
			ws.doCreateUpdate();
		}
	
		logger.debug("Loading ZCM associations...");
		
		// now get all additional associations of the rooms
		HashMap<String, ArrayList<String>> assos = zcmDBWrapper.getRoomAssociations();
		// Keys are room names matched against the fetched rooms; a key with no matching room is
		// ignored.
		for(String roomID : assos.keySet()) {
			ArrayList<String> members = assos.get(roomID);
			
			for(Room room: rooms) {
				if(room.getName().equals(roomID)) {

					// A failure, such as a member that is not a Workstation, stops only the rest
					// of this room's members.
					try {
						
						// now get the workstations
						for(String memberID : members) {
							// A null lookup, for example a member not imported above, is skipped.
							MasterBean bean = vceEnv.getWorldController().getObjectFromName(this.schoolID, memberID, VCEType.WORKSTATION);
							if(bean != null) {
								bean.addParent(room);
								((Workstation)bean).doCreateUpdate();
								room.addChild(bean);
								// The room is rewritten after each added member, so a room with
								// three members is saved three times.
								room.doCreateUpdate();
							}	
						}
						
					} catch(Exception e) {
						logger.error("Failed to add ws to room: " + e.getLocalizedMessage());
					}
					
				}
			}
		}
		
		
		// delete local rooms and workstations that no longer exist in ZCM
		
		logger.debug("Checking rooms if deleted");
		// Same rule as for apps, limited to this school's rooms.
		for(Room room: vceEnv.getWorldController().getRooms(schoolID)) {
			// we skip the unsynched objects, only objects with db path set
			if(room != null && room.getVceID() != null && room.getDBPath() != null) {
				String objName = zcmDBWrapper.getObjectNameByID(room.getVceID());
				if(objName == null) {
					logger.debug("Room not found in ZCM, will be deleted: " + room);
					vceEnv.getWorldController().prepareDeleteObject(room);
				}
			}	
		}
		
		logger.debug("Checking workstations if deleted");
		// This walks all workstations, so those of other schools are skipped like in the room check.
		for(Workstation ws: vceEnv.getWorldController().getWorkstations()) {
			// we skip the unsynched objects, only objects with db path set
			if(ws != null && schoolID.equals(ws.getSchoolID()) && ws.getVceID() != null && ws.getDBPath() != null) {
				String objName = zcmDBWrapper.getObjectNameByID(ws.getVceID());
				if(objName == null) {
					logger.debug("WS not found in ZCM, will be deleted: " + ws);
					vceEnv.getWorldController().prepareDeleteObject(ws);
				}
			}	
		}	

	}

	/**
	 * fetch a specific workstation
	 * 
	 */
	@Override
	public Workstation getWorkstation(String wsID) throws Exception {

		return null;

	}

	/**
	 * 
	 * checkAppAssignments - this is not implemented
	 */
	@Override
	public void checkAppAssignements(MasterBean wsBean) throws Exception {
	}

	@Override
	public void checkAppAssignements(Collection<String> wsID) throws Exception {
	}

	@Override
	public void removeAllApps(MasterBean bean) {

	}

	@Override
	public void removeAllApps(Collection<String> beans) throws Exception {

		// Each ID is resolved and passed to the single-bean form, even if the lookup returns null.
		for (String beanID : beans) {

			MasterBean bean = vceEnv.getWorldController().getObject(beanID);

			this.removeAllApps(bean);

		}
	}

	@Override
	public void assignApps(List<MasterBean> apps, MasterBean bean) throws Exception {

		// The user lookup runs even when SSH is off; only the commands are skipped.
		String objects = zcmDBWrapper.getZCMUser(bean.getDN(), schoolID);

		if (Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.useSSH"))) {
			for (MasterBean app : apps) {
				zcmDBWrapper.assignApp(app.getDBPath(), objects, schoolID);
			}
		} else {
			logger.warn("No ssh for zcm configured, skipping add command...");
		}

	}

	@Override
	public void assignApps(List<MasterBean> apps, Collection<String> beans) throws Exception {

		// get all objects as a list to send them at 1
		String objects = "";
		// Users are joined with a trailing space, e.g. u1 and u2 give "u1 u2 ", so one call per
		// app covers them all. A null bean stops the loop with an exception.
		for (String beanID : beans) {
			MasterBean bean = vceEnv.getWorldController().getObject(beanID);
			objects += zcmDBWrapper.getZCMUser(bean.getDN(), schoolID) + " ";
		}

		// now send the command
		if (Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.useSSH"))) {
			// One command per app, each carrying the whole object list.
			for (MasterBean app : apps) {
				logger.debug("ZCM assign app to WS object: " + app);
				zcmDBWrapper.assignApp(app.getDBPath(), objects, schoolID);
			}
		} else {
			logger.warn("No ssh for zcm configured, skipping add command...");
		}

	}

	@Override
	public void removeApps(List<MasterBean> apps, Collection<String> beans) throws Exception {

		// get all objects as a list to send them at 1
		String objects = "";
		// Same joining as in assignApps; an empty collection gives an empty list.
		for (String beanID : beans) {
			MasterBean bean = vceEnv.getWorldController().getObject(beanID);
			objects += zcmDBWrapper.getZCMUser(bean.getDN(), schoolID) + " ";
		}

		// now send the command
		if (Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.useSSH"))) {
			for (MasterBean app : apps) {
				zcmDBWrapper.removeApp(app.getDBPath(), objects, schoolID);
			}
		} else {
			logger.warn("No ssh for zcm configured, skipping remove command...");
		}

	}

	@Override
	public void removeApps(List<MasterBean> apps, MasterBean bean) throws Exception {

		String objects = "";
		objects += zcmDBWrapper.getZCMUser(bean.getDN(), schoolID);

		// now send the command
		if (Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.useSSH"))) {
			for (MasterBean app : apps) {
				zcmDBWrapper.removeApp(app.getDBPath(), objects, schoolID);
			}
		} else {
			logger.warn("No ssh for zcm configured, skipping remove command...");
		}

	}

	@Override
	public void imageWorkstation(MasterBean wsBean, MasterBean imageBean) throws Exception {
		String objects = "";
		objects += imageBean.getVceID();

		// now send the command
		if (Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.useSSH"))) {
			zcmDBWrapper.imageWS(wsBean.getDBPath(), imageBean.getDBPath(), schoolID);
			logger.debug("Imaged WS: " + wsBean + " with " + imageBean);
		} else {
			logger.warn("No ssh for zcm configured, skipping remove command...");
		}

	}

}
