/*
 * Sends commands to workstations. Each command is queued on the workstation object, and the object
 * is written back through createUpdateH2Object. Only then is a pull notice with that object's ID
 * passed to NotifySocketWorkstations.sendToClientsThreaded.
 */
package de.cysatro.vce.plugins;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.webservices.NotifySocketWorkstations;
import de.cysatro.vce.webservices.RequestException;
import de.cysatro.vce.world.MasterBean;
import de.cysatro.vce.world.OnlineObject;
import de.cysatro.vce.world.Person;
import de.cysatro.vce.world.Workstation;
import de.cysatro.vce.world.WorkstationCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientCommunication {
	
	static final Logger	logger		= LogManager.getLogger(ClientCommunication.class.getName());
	
	VCEEnv vceEnv;
	
	public ClientCommunication(VCEEnv vceEnv) {
		this.vceEnv = vceEnv;
	}
	
	public void sendMessage(MasterBean sender,ArrayList<MasterBean> entries,String message) throws RequestException {
		// Commands expire 30000 ms, i.e. 30 seconds, after creation; refreshApps uses the same
		// window.
		Date validTo = new Date(System.currentTimeMillis()+30000);
		// Every entry is cast to both OnlineObject and Workstation, so the list must hold
		// workstations only. The queued text is the sender's display name, a colon and the
		// message, e.g. Teacher: Hello.
		for (MasterBean entry : entries) {
			((OnlineObject)entry).addCommand2Queue(new WorkstationCommand("message", 
					"on", validTo, sender.getDisplayName() + ": " + message,((Workstation)entry).getFingerPrint()));
			entry.createUpdateH2Object(true,false);
			NotifySocketWorkstations.sendToClientsThreaded("pull:message", entry.getObjID());
		}
	}
	
	public void refreshApps(MasterBean entry) throws RequestException {
		Date validTo = new Date(System.currentTimeMillis()+30000);
		String id = entry.getObjID();
		if (entry instanceof Workstation) {
			((Workstation)entry).addCommand2Queue(new WorkstationCommand("refreshApps", "on", validTo, null,((Workstation)entry).getFingerPrint()));
			entry.createUpdateH2Object(true, false);
		}
		// For a person with a registered workstation, the command goes to that workstation bean,
		// and its ID replaces the person's ID in the notice. A person without one gets no command,
		// yet the notice is still sent with the person's ID.
		if (entry instanceof Person && ((Person)entry).getRegisteredWorkstation() != null) {
			Workstation workstation = ((Person)entry).getRegisteredWorkstationBean();
			workstation.addCommand2Queue(new WorkstationCommand("refreshApps", "on", validTo, null, workstation.getFingerPrint()));
			workstation.createUpdateH2Object(true, false);
			id = workstation.getObjID();
		}
		NotifySocketWorkstations.sendToClientsThreaded("pull:refreshApps", id);
	}
	
	/**
	 * Resolves each ID through the world controller and handles the beans one at a time; an
	 * exception on one ID stops the rest.
	 */
	public void refreshApps(Collection<String> beans) throws RequestException {
		for (String beanID : beans) {
			MasterBean bean = vceEnv.getWorldController().getObject(beanID);
			refreshApps(bean);
		}
	}
	
}
