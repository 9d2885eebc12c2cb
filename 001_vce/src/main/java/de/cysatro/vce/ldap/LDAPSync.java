/*
 * Mirrors in-memory objects (MasterBean and its subtypes) into an LDAP directory and then stores
 * the written state in the local database. write2Ldap turns one bean into a set of directory
 * attributes according to its runtime type. For most types it first calls findMatchingObject to
 * decide whether the entry already exists, which sets the DN and the doCreate flag. The attributes
 * are parked on the bean as pending add or replace sets, and writeSingleObject2LDAP consumes them
 * through the directory helper, reloads the entry and saves the bean. Group membership is then
 * reconciled on both sides: the group's member and equivalentToMe values and the child's
 * groupMembership and securityEquals values are added or removed by the Reziproc and removeOld
 * helpers, which need DNs that only exist after the main write.
 */
package de.cysatro.vce.ldap;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.webservices.NotifySocket;
import de.cysatro.vce.webservices.RequestException;
import de.cysatro.vce.world.ACL;
import de.cysatro.vce.world.Application;
import de.cysatro.vce.world.Course;
import de.cysatro.vce.world.ExamStudent;
import de.cysatro.vce.world.File;
import de.cysatro.vce.world.FileObject;
import de.cysatro.vce.world.FilePackage;
import de.cysatro.vce.world.Flags;
import de.cysatro.vce.world.Grade;
import de.cysatro.vce.world.Lecture;
import de.cysatro.vce.world.MasterBean;
import de.cysatro.vce.world.Person;
import de.cysatro.vce.world.Project;
import de.cysatro.vce.world.Reservation;
import de.cysatro.vce.world.Room;
import de.cysatro.vce.world.School;
import de.cysatro.vce.world.SettingBean;
import de.cysatro.vce.world.SettingsObject;
import de.cysatro.vce.world.Workstation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no per-object state besides the environment, so one instance can handle any number of
 * beans; the pending attribute sets and doCreate flag live on each bean and are cleared as they
 * are written.
 */
public class LDAPSync {

	final static Logger logger = LogManager.getLogger(LDAPSync.class.getName());

	private VCEEnv vceEnv;

	/**
	 * Shared by all instances: the first constructor call creates a pool of 10 threads and later
	 * instances reuse it.
	 */
	static ExecutorService executorService;

	public LDAPSync(VCEEnv vceEnv) {
		this.vceEnv = vceEnv;
		logger.debug("Initialized LDAPSync");

		if (executorService == null) {
			executorService = Executors.newFixedThreadPool(10);
		}
	}

	/**
	 * The database row is removed only when the directory helper reports a successful delete; on
	 * false nothing else happens and the bean stays in the database as it was.
	 */
	public void deleteInLDAP(MasterBean bean) throws RequestException {
		if(vceEnv.getLdapHelper().deleteObject(bean.getDN())) {
			logger.debug("Deleted in LDAP: "+bean);
			vceEnv.getWorldController().finalDeleteObject(bean);
			logger.debug("DEL: Deleting object from DB: "+bean);
		}
	}

	/**
	 * Builds the attribute set for one bean, writes it, then fixes membership links and filesystem
	 * rights. Type branches are separate ifs, not else-ifs, so each branch whose instanceof test
	 * matches adds its attributes to the same set. Each branch ends by parking the set as add
	 * attributes on creation or replace attributes on update. Exceptions from matching, container
	 * creation and the directory write propagate to the caller.
	 */
	public void write2Ldap(MasterBean writebean) throws Exception {

		// Produces a 14-digit timestamp, year first down to seconds, so the stored text sorts in
		// time order; used for reservation start and end.
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMddHHmmss");

		BasicAttributes attrs = new BasicAttributes();
		boolean doSetRights = false;

		// Stays null unless an existing Reservation, group-like object or FilePackage is updated;
		// only then are members that were dropped unlinked after the write.
		ArrayList<MasterBean> oldMembers = null;

		//Write object wide attributes
		if (writebean.getDisplayName() != null) {
			attrs.put(new BasicAttribute("vceDisplayName", writebean.getDisplayName()));
		}
		if (writebean.getCategory() != null) {
			// The string concatenation turns a non-String value into its text form for the
			// attribute value.
			attrs.put(new BasicAttribute("vceCategory", ""+writebean.getCategory()));
		}
		if (writebean.getParentCategory() != null) {
			attrs.put(new BasicAttribute("vceParentCategory", ""+writebean.getParentCategory()));
		}
		if (writebean.getVceID() != null) {
			attrs.put(new BasicAttribute("vceID", ""+writebean.getVceID()));
		}
		// Empty strings are skipped as well as nulls, so an empty description is not sent as a
		// value.
		if (writebean.getDescription() != null && writebean.getDescription().length() > 0) {
			attrs.put(new BasicAttribute("description", ""+writebean.getDescription()));
		}
		if (writebean.getDBPath() != null && writebean.getDBPath().length() > 0) {
			attrs.put(new BasicAttribute("vceDBPath", ""+writebean.getDBPath()));
		}
		// Flags are only written when present; when a bean has none, writeAttributes queues
		// deletion of any old vceFlags on update.
		if (writebean.getFlags() != null && !writebean.getFlags().isEmpty()) {
			Flags flags = new Flags(writebean.getFlags());
			attrs.put(flags.getFlagsAttribute());
		}

		// School never calls findMatchingObject, so its DN and doCreate flag must already be set
		// by the caller.
		if (writebean instanceof School) {
			//Write Schools specific extensions
			ObjectMapper mapper = new ObjectMapper();
			// Serialises fields directly at any visibility, so settings are written in full
			// whether or not they have getters.
			mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
			Attribute settingsAttr = new BasicAttribute("vceSettings");
			try{
				// Each setting becomes one encrypted JSON value of the multi-valued vceSettings
				// attribute; the map keys themselves are not written.
				for(Map.Entry<String, SettingBean> settingEntry:((SettingsObject)writebean).getSettings().entrySet()) {
					settingsAttr.add(vceEnv.getEncryptionEngine().encrypt(mapper.writeValueAsString(settingEntry.getValue())));
				}
				// This put sits inside the try, so if any setting fails to serialise or encrypt
				// the whole vceSettings attribute is left out of this write.
				attrs.put(settingsAttr);    			
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			BasicAttribute aclAttr = new BasicAttribute("vceACLs");
			for(ACL value:writebean.getACLs().getAcls()) {
				aclAttr.add(value.getACLString());
			}
			attrs.put(aclAttr);

			if(writebean.isDoCreate()) {
				writebean.setToAddAttributes(attrs);
			}
			else {
				writebean.setToReplaceAttributes(attrs);
			}

		}
		if (writebean instanceof Workstation) {
			// On a match the bean keeps or takes the found DN and doCreate is false; without a
			// match a new entry is prepared below.
			if(!findMatchingObject(writebean, true)) {
				//Create a Workstation
				writebean.setDoCreate(true);
				//1. Get parent DN and other generalvalues
				String newName = System.currentTimeMillis()+"";
				if(writebean.getName() == null) {
					writebean.setName(newName);
				}
				// The returned container DN sits under the school's DN for this bean's container
				// type, so the new entry's DN is "cn=" plus the name plus that container, e.g.
				// name "P17" and container "ou=c,o=s" give "cn=P17,ou=c,o=s".
				String containerDN = vceEnv.getLdapHelper().createContainer(writebean.getContainerType(), vceEnv.getWorldController().getObject(writebean.getSchoolID()).getDN());
				writebean.setDN("cn="+writebean.getName()+","+containerDN);
				//2.Write workstation to LDAP
				//2.1 Write the general defaults

				BasicAttribute objClass = new BasicAttribute("objectClass");
				objClass.add("Computer");
				objClass.add("vceExtensions");
				attrs.put(objClass);
				attrs.put(new BasicAttribute("vceType", ""+writebean.getType()));
			}

			//2.2 Write the attributes
			if (((Workstation)writebean).getFingerPrint() != null && ((Workstation)writebean).getFingerPrint().length() > 0) {
				attrs.put(new BasicAttribute("vceClientFingerprint", ""+((Workstation)writebean).getFingerPrint()));
			}
			if (((Workstation)writebean).getIpAddress() != null && ((Workstation)writebean).getIpAddress().length() > 0) {
				attrs.put(new BasicAttribute("vceClientIP4", ""+((Workstation)writebean).getIpAddress()));
			}
			if (((Workstation)writebean).getMacAddress() != null && ((Workstation)writebean).getMacAddress().length() > 0) {
				attrs.put(new BasicAttribute("vceClientMAC", ""+((Workstation)writebean).getMacAddress()));
			}
			if (((Workstation)writebean).getRcProtocol() != null && ((Workstation)writebean).getRcProtocol().length() > 0) {
				attrs.put(new BasicAttribute("vceClientRCType", ""+((Workstation)writebean).getRcProtocol()));
			}

			if(writebean.isDoCreate()) {
				writebean.setToAddAttributes(attrs);
			}
			else {
				writebean.setToReplaceAttributes(attrs);
			}
		}
		if (writebean instanceof Application) {
			// Unlike Workstation and File, Application matching is called with the display-name
			// flag off.
			if(!findMatchingObject(writebean, false)) {
				//	Create a Application
				writebean.setDoCreate(true);
				//1. Get parent DN and other general values
				String newName = "A"+System.currentTimeMillis()+"";
				if(writebean.getName() == null) {
					writebean.setName(newName);
				}
				String containerDN = vceEnv.getLdapHelper().createContainer(writebean.getContainerType(), vceEnv.getWorldController().getObject(writebean.getSchoolID()).getDN());
				writebean.setDN("cn="+writebean.getName()+","+containerDN);
				//2.Write Application to LDAP
				//2.1 Write the group member attributes
				BasicAttribute objClass = new BasicAttribute("objectClass");
				objClass.add("group");
				objClass.add("vceExtensions");
				attrs.put(objClass);
				attrs.put(new BasicAttribute("vceType", ""+writebean.getType()));
			}
			//2.1 Write the attributes
			if (writebean.getMembers() != null) {					
				BasicAttribute attr = new BasicAttribute("member");
				for (String memberID: writebean.getMembers()) {
					MasterBean bean = vceEnv.getWorldController().getObject(memberID);
					if(bean!=null) {
						attr.add(bean.getDN());
					}
				}
				if(attr.size()>0)attrs.put(attr);					
			}

			if (((Application)writebean).getSubtype() != null && ((Application)writebean).getSubtype().length() > 0) {
				attrs.put(new BasicAttribute("vceAppType", ""+((Application)writebean).getSubtype()));
			}

			if(writebean.isDoCreate()) {
				writebean.setToAddAttributes(attrs);
			}
			else {
				writebean.setToReplaceAttributes(attrs);
			}
		}
		// Reservations are never matched against the directory: the caller's doCreate flag alone
		// decides between creating a new entry and updating the DN already on the bean.
		if (writebean instanceof Reservation) {
			//	Create a Reservation (group!)
			if(writebean.isDoCreate()) {
				//1. Get parent DN and other general values
				String newName = "R"+System.currentTimeMillis()+"";
				if(writebean.getName() == null) {
					writebean.setName(newName);
				}
				String containerDN = vceEnv.getLdapHelper().createContainer(writebean.getContainerType(), vceEnv.getWorldController().getObject(writebean.getSchoolID()).getDN());
				writebean.setDN("cn="+writebean.getName()+","+containerDN);
				//2.Write Reservation to LDAP
				//2.1 Write the group member attributes
				BasicAttribute objClass = new BasicAttribute("objectClass");
				objClass.add("group");
				objClass.add("vceExtensions");
				attrs.put(objClass);
				attrs.put(new BasicAttribute("vceType", ""+writebean.getType()));
			}
			//2.1 Write the attributes
			if (writebean.getMembers() != null) {					
				BasicAttribute attr = new BasicAttribute("member");
				BasicAttribute attrE = new BasicAttribute("equivalentToMe");
				for (String memberID: writebean.getMembers()) {
					MasterBean bean = vceEnv.getWorldController().getObject(memberID);
					if(bean!=null) {
						attr.add(bean.getDN());
						attrE.add(bean.getDN());
					}
				}
				if(attr.size()>0) {
					attrs.put(attr);
					attrs.put(attrE);
				}					
			}
			//Only rooms not blocked by an existing reservation are written
			if (((Reservation)writebean).rooms_Temp != null) {					
				BasicAttribute attrRoom = new BasicAttribute("vceRooms");
				for (String roomID: ((Reservation)writebean).rooms_Temp) {
					MasterBean bean = vceEnv.getWorldController().getObject(roomID);
					if(bean!=null) {
						if(!vceEnv.getReservationManager().violatesExistingReservation(bean, (Reservation)writebean)) {
							attrRoom.add(bean.getDN());
						}
					}
				}
				if(attrRoom.size()>0) {
					attrs.put(attrRoom);				
				}					
			}
			// Every ID in apps_Temp is cast to Application; vceAppDN gets its DN while vceApps
			// collects its paths, link paths and vceID as plain strings.
			if (((Reservation)writebean).apps_Temp != null) {					
				BasicAttribute attrApp = new BasicAttribute("vceAppDN");
				BasicAttribute attrAppString = new BasicAttribute("vceApps");

				for (String app: ((Reservation)writebean).apps_Temp) {
					MasterBean bean = vceEnv.getWorldController().getObject(app);
					attrApp.add(bean.getDN());
					if(((Application)bean).getPath() != null) {								
						for(String path:((Application)bean).getPath()) {
							attrAppString.add(path);
						}									
					}
					if(((Application)bean).getLinkPath() != null) {								
						for(String path:((Application)bean).getLinkPath()) {
							attrAppString.add(path);
						}									
					}
					if(bean.getVceID() != null) {								
						attrAppString.add(bean.getVceID());
					}
				}
				if(attrApp.size()>0) {
					attrs.put(attrApp);				
				}
				if(attrAppString.size()>0) {
					attrs.put(attrAppString);				
				}					
			}

			//Other attributes
			if(((Reservation)writebean).getResType() != null) {
				attrs.put(new BasicAttribute("vceResType", ""+((Reservation)writebean).getResType()));
			}
			if(((Reservation)writebean).getCronString() != null) {
				attrs.put(new BasicAttribute("vceCron", ((Reservation)writebean).getCronString()));
			}
			if(((Reservation)writebean).getStartDate() != null) {
				attrs.put(new BasicAttribute("vceStartTime", simpleDate.format(((Reservation)writebean).getStartDate())));
			}
			if(((Reservation)writebean).getEndDate() != null) {
				attrs.put(new BasicAttribute("vceEndTime", simpleDate.format(((Reservation)writebean).getEndDate())));
			}
			if(((Reservation)writebean).getDuration() != null) {
				attrs.put(new BasicAttribute("vceDuration", ((Reservation)writebean).getDuration().toString()));
			}
			if(writebean.getOwner() != null) {
				// The owner is stored as a DN looked up from the owner's object ID, not as the ID
				// itself.
				attrs.put(new BasicAttribute("owner", ""+vceEnv.getWorldController().getObjectDN(writebean.getOwner())));
			}
			if(((Reservation)writebean).getDoArchive() != null) {
				attrs.put(new BasicAttribute("vceResDoArchive", ((Reservation)writebean).getDoArchive().toString()));
			}
			if(((Reservation)writebean).getIsActive() != null) {
				attrs.put(new BasicAttribute("vceIsActive", ((Reservation)writebean).getIsActive().toString()));
			}
			if(((Reservation)writebean).getFilepackage() != null) {
				// The presence check uses the file package ID but the value written is the DN of
				// the resolved package bean.
				attrs.put(new BasicAttribute("vceResFilepack", ((Reservation)writebean).getFilepackBean().getDN()));
			}
			if(((Reservation)writebean).getPassword() != null && ((Reservation)writebean).getPassword().length() > 0) {
				// The reservation password is encrypted before writing, unlike a Person's
				// userPassword below.
				attrs.put(new BasicAttribute("vceResPassword", vceEnv.getEncryptionEngine().encrypt(((Reservation)writebean).getPassword())));
			}
			if(((Reservation)writebean).getFiles() != null) {
				BasicAttribute filesAttr = new BasicAttribute("vceResFiles");
				for(String file:((Reservation)writebean).getFiles()) {
					filesAttr.add(file);
				}
				attrs.put(filesAttr);
			}

			if(writebean.isDoCreate()) {
				writebean.setToAddAttributes(attrs);
			}
			else {
				//Get old members
				oldMembers = vceEnv.getLdapHelper().getGroupMembers(writebean.getDN(), writebean.getType());
				writebean.setToReplaceAttributes(attrs);
			}

			//Set the childrens according to definition
			if(writebean.isDoCreate() && !Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(writebean.getSchoolID(), "exam.createUser"))) {
				writebean.setChildren(writebean.getMembers());
			}
			logger.info("Creating reservation: "+((Reservation)writebean).toLongString());
		}
		if (writebean instanceof Person) {
			if(!findMatchingObject(writebean, false)) {
				writebean.setDoCreate(true);
				//1. Get parent DN and other general values
				String newName = "P"+System.currentTimeMillis()+"";
				if(writebean.getName() == null) {
					writebean.setName(newName);
				}
				String containerDN = vceEnv.getLdapHelper().createContainer(writebean.getContainerType(), vceEnv.getWorldController().getObject(writebean.getSchoolID()).getDN());
				writebean.setDN("cn="+writebean.getName()+","+containerDN);
				//2.Write Person to LDAP
				//2.1 Write the object class attributes
				BasicAttribute objClass = new BasicAttribute("objectClass");
				objClass.add("inetOrgPerson");
				objClass.add("vceExtensions");
				attrs.put(objClass);
				attrs.put(new BasicAttribute("vceType", ""+writebean.getType()));
			}
			//2.2 Write the attributes
			if (((Person)writebean).getGivenName() != null) {
				attrs.put(new BasicAttribute("givenName", ""+((Person)writebean).getGivenName()));
			}
			// sn is put on every write, present or not, because the surname is sent
			// unconditionally.
			attrs.put(new BasicAttribute("sn", ""+((Person)writebean).getSN()));
			if (((Person)writebean).getMail() != null && ((Person)writebean).getMail().length() > 0) {
				attrs.put(new BasicAttribute("mail", ""+((Person)writebean).getMail()));
			}
			if (((Person)writebean).getPassword() != null && ((Person)writebean).getPassword().length() > 0) {
				attrs.put(new BasicAttribute("userPassword", ""+((Person)writebean).getPassword()));
			}
			// loginDisabled is always sent as the text "true" or "false", so each write sets the
			// account state explicitly.
			if (((Person)writebean).getIsDisabled()) {
				attrs.put(new BasicAttribute("loginDisabled", "true"));
			}
			else {
				attrs.put(new BasicAttribute("loginDisabled", "false"));
			}

			if (((Person)writebean).getDob() != null && ((Person)writebean).getDob().length() > 0) {
				attrs.put(new BasicAttribute("vceDoB", ""+((Person)writebean).getDob()));
			}
			if (((Person)writebean).getStreet() != null && ((Person)writebean).getStreet().length() > 0) {
				attrs.put(new BasicAttribute("street", ""+((Person)writebean).getStreet()));
			}
			if (((Person)writebean).getPostalCode() != null && ((Person)writebean).getPostalCode().length() > 0) {
				attrs.put(new BasicAttribute("postalCode", ""+((Person)writebean).getPostalCode()));
			}
			if (((Person)writebean).getPostOfficeBox() != null && ((Person)writebean).getPostOfficeBox().length() > 0) {
				attrs.put(new BasicAttribute("postOfficeBox", ""+((Person)writebean).getPostOfficeBox()));
			}
			if (((Person)writebean).getPhysicalDeliveryOfficeName() != null && ((Person)writebean).getPhysicalDeliveryOfficeName().length() > 0) {
				attrs.put(new BasicAttribute("physicalDeliveryOfficeName", ""+((Person)writebean).getPhysicalDeliveryOfficeName()));
			}
			if (((Person)writebean).getPhone() != null && ((Person)writebean).getPhone().length() > 0) {
				attrs.put(new BasicAttribute("telephoneNumber", ""+((Person)writebean).getPhone()));
			}
			if (((Person)writebean).getExamObject() != null && ((Person)writebean).getExamObjectBean() != null && ((Person)writebean).getExamObjectBean().getDN() != null) {
				attrs.put(new BasicAttribute("vceExamUserDN", ""+((Person)writebean).getExamObjectBean().getDN()));
			}
			if (((Person)writebean).getManager() != null) {
				attrs.put(new BasicAttribute("manager", ""+((Person)writebean).getManagerBean().getDN()));
			}
			// Direct group links are added here only on creation or for an ExamStudent.
			// BasicAttributes.put replaces an earlier attribute with the same ID, so with several
			// qualifying parents only the last one's DN stays in this set; the loop after the
			// write links every parent.
			if((writebean.isDoCreate() || writebean instanceof ExamStudent) && writebean.getParents() != null && writebean.getParents().size() > 0) {
				for(String parentID:writebean.getParents()) {
					if(vceEnv.getWorldController().objectExists(parentID)) {
						MasterBean parent = vceEnv.getWorldController().getObject(parentID);
						// Schools, non-group parents and parents without a DN are skipped, the
						// same rule the Reziproc helpers apply.
						if (parent != null && !(parent instanceof School) && parent.getIsGroup() && parent.getDN() != null) {
							attrs.put(new BasicAttribute("groupMembership", parent.getDN()));
							attrs.put(new BasicAttribute("securityEquals", parent.getDN()));
						}
					}
				}
			}
			//File attributes
			if(Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(writebean.getSchoolID(), "files.user.createHome"))) {
				// ndsHomeDirectory is written only when files.base.type is NSS in any letter case;
				// only then are rights set after the write.
				if(((Person)writebean).getNdsHomeDirectory() != null && vceEnv.getSettingsManager().getStringSetting(writebean.getSchoolID(), "files.base.type").equalsIgnoreCase("NSS")) {
					attrs.put(new BasicAttribute("ndsHomeDirectory", ""+((Person)writebean).getNdsHomeDirectory()));
					doSetRights = true;
				}	
				if(((Person)writebean).getHomeDirectory() != null) {
					attrs.put(new BasicAttribute("vceHomeDirectory", ""+((Person)writebean).getHomeDirectory()));
				}
			}

			if(writebean.isDoCreate()) {
				writebean.setToAddAttributes(attrs);
			}
			else {
				writebean.setToReplaceAttributes(attrs);					
			}
		}
		// These five types are all written as named groups. Unlike the other branches, objectClass
		// and vceType are sent on every write, so on update they are replaced too.
		if (writebean instanceof Course || writebean instanceof Grade || writebean instanceof Lecture || writebean instanceof Project || writebean instanceof Room ) {
			//Handle Course,Grade,Lecture,Project,Room as groups
			if(!findMatchingObject(writebean, false)) {
				//Create the group
				writebean.setDoCreate(true);
				//1. Get parent DN and other general values
				String newName = System.currentTimeMillis()+"";
				if(writebean.getName() == null) {
					writebean.setName(newName);
				}
				String containerDN = vceEnv.getLdapHelper().createContainer(writebean.getContainerType(), vceEnv.getWorldController().getObject(writebean.getSchoolID()).getDN());
				writebean.setDN("cn="+writebean.getName()+","+containerDN);
			}
			//2.Write the group to LDAP
			//2.1 Write the object class attributes
			BasicAttribute objClass = new BasicAttribute("objectClass");
			objClass.add("groupOfNames");
			objClass.add("vceExtensions");
			attrs.put(objClass);
			attrs.put(new BasicAttribute("vceType", ""+writebean.getType()));

			if(writebean.getOwner() != null) {
				attrs.put(new BasicAttribute("owner", ""+vceEnv.getWorldController().getObjectDN(writebean.getOwner())));
			}

			//2.2 Write the attributes
			if (writebean.getMembers() != null) {					
				BasicAttribute attr = new BasicAttribute("member");
				BasicAttribute attrE = new BasicAttribute("equivalentToMe");
				for (String memberID: writebean.getMembers()) {
					MasterBean bean = vceEnv.getWorldController().getObject(memberID);
					if(bean!=null) {
						attr.add(bean.getDN());
						attrE.add(bean.getDN());
					}
				}
				if(attr.size()>0) {
					attrs.put(attr);
					attrs.put(attrE);
				}					
			}

			if(writebean.isDoCreate()) {
				writebean.setToAddAttributes(attrs);
			}
			else {
				// Old members are read before replacing, so members removed from the list can be
				// unlinked after the write.
				oldMembers = vceEnv.getLdapHelper().getGroupMembers(writebean.getDN(), writebean.getType());
				writebean.setToReplaceAttributes(attrs);
			}
		}
		if (writebean instanceof File) {
			// Files are matched with the display-name flag on, like Workstations.
			if(!findMatchingObject(writebean, true)) {
				//Create the file object
				writebean.setDoCreate(true);
				//1. Get parent DN and other general values
				String newName = "F"+System.currentTimeMillis()+"";
				if(writebean.getName() == null) {
					writebean.setName(newName);
				}
				String containerDN = vceEnv.getLdapHelper().createContainer(writebean.getContainerType(), vceEnv.getWorldController().getObject(writebean.getSchoolID()).getDN());
				writebean.setDN("cn="+writebean.getName()+","+containerDN);
				//2.1 Write the object class attributes
				BasicAttribute objClass = new BasicAttribute("objectClass");
				objClass.add("vCEFile");
				objClass.add("vceExtensions");
				attrs.put(objClass);
				attrs.put(new BasicAttribute("vceType", ""+writebean.getType()));
			}
			//2.2 Write the attributes					
			if(writebean.getOwner() != null) {
				// The owner DN comes from the owner bean, unlike Reservation and the group types,
				// which look it up by ID.
				attrs.put(new BasicAttribute("owner", ""+writebean.getOwnerBean().getDN()));
			}

			if (((FileObject)writebean).getPath() != null) {
				attrs.put(new BasicAttribute("vcePath", ""+((FileObject)writebean).getPath()));
			}

			if (((FileObject)writebean).getHash() != null) {
				attrs.put(new BasicAttribute("vceHash", ""+((FileObject)writebean).getHash()));
			}

			if(writebean.isDoCreate()) {
				writebean.setToAddAttributes(attrs);
			}
			else {
				writebean.setToReplaceAttributes(attrs);
			}
		}		
		if (writebean instanceof FilePackage) {
			if(!findMatchingObject(writebean, false)) {
				//Create the file package
				writebean.setDoCreate(true);
				//1. Get parent DN and other general values
				String newName = "FP"+System.currentTimeMillis()+"";
				if(writebean.getName() == null) {
					writebean.setName(newName);
				}
				String containerDN = vceEnv.getLdapHelper().createContainer(writebean.getContainerType(), vceEnv.getWorldController().getObject(writebean.getSchoolID()).getDN());
				writebean.setDN("cn="+writebean.getName()+","+containerDN);
				//2.1 Write the object class attributes
				BasicAttribute objClass = new BasicAttribute("objectClass");
				objClass.add("group");
				objClass.add("vceExtensions");
				attrs.put(objClass);
				attrs.put(new BasicAttribute("vceType", ""+writebean.getType()));
			}
			//2.2 Write the attributes
			if (writebean.getMembers() != null) {					
				BasicAttribute attr = new BasicAttribute("member");
				if(((FilePackage)writebean).getMembersF() != null) {
					// the members written are the package's members, also for its member links below
					writebean.setMembers(((FilePackage)writebean).getMembersF());
					for (String memberID: ((FilePackage)writebean).getMembersF()) {
						MasterBean bean = vceEnv.getWorldController().getObject(memberID);
						if(bean!=null) {
							attr.add(bean.getDN());
						}
					}
				}
				if(attr.size()>0) {
					attrs.put(attr);
				}					
			}

			if(writebean.getOwner() != null) {
				attrs.put(new BasicAttribute("owner", ""+writebean.getOwnerBean().getDN()));
			}

			if (((FileObject)writebean).getPath() != null) {
				attrs.put(new BasicAttribute("vcePath", ""+((FileObject)writebean).getPath()));
			}

			// A file whose bean has no DN has not been written yet; the recursive write2Ldap
			// creates it and gives it a DN before this package references it.
			if(((FilePackage)writebean).getFiles() != null) {
				BasicAttribute filesAttr = new BasicAttribute("vceFileDN");
				for(File file:((FilePackage)writebean).getFileBeans()) {
					// a file still waiting for its own LDAP write is written first, so the package names it
					if(file.getDN() == null) {
						write2Ldap(file);
					}
					filesAttr.add(file.getDN());
				}
				// On creation an empty file list is left out; on update the attribute goes into
				// the replace set even when empty.
				if(filesAttr.size() > 0 || !writebean.isDoCreate()) {
					attrs.put(filesAttr);
				}
			}

			if(writebean.isDoCreate()) {
				writebean.setToAddAttributes(attrs);
			}
			else {
				oldMembers = vceEnv.getLdapHelper().getGroupMembers(writebean.getDN(), writebean.getType());
				writebean.setToReplaceAttributes(attrs);
			}
		}

		// Captured before the write because writeSingleObject2LDAP clears doCreate, and filesystem
		// rights below apply only to newly created persons.
		boolean wasCreate = writebean.isDoCreate();
		//Write it to the directory. This is the most critical step
		writeSingleObject2LDAP(writebean);

		// Runs after the main write so the bean has a DN and GUID to link against. Each old member
		// is mapped from its directory GUID to its database ID; any ID missing from the new member
		// list is unlinked from this group.
		if (writebean.getMembers() != null) {
			if(oldMembers != null) {					
				for(MasterBean oldMember: oldMembers) {
					logger.debug("OldMember: "+oldMember);
					String objID = vceEnv.getDbHelper().getObjectbyLDAPGUID(oldMember.getLdapGUID()).getObjID();
					if(!writebean.getMembers().contains(objID)){
						removeOldGroupAttrsUser(oldMember, writebean);
					}
				}					
			}
			// Children are reset to the member list, then each existing child is linked both ways;
			// unknown IDs are skipped.
			writebean.setChildren(writebean.getMembers());
			for (String key:writebean.getChildren()) {
				if(vceEnv.getWorldController().objectExists(key)) {
					MasterBean child = vceEnv.getWorldController().getObject(key);
					// For a Grade, the child is first removed from every other Grade, so a child
					// ends up linked to one Grade: this one.
					if (writebean instanceof Grade) {
						//Need to use this parent to check and remove old members
						removeOldGradeReziprocMembersAttrs(child, writebean);
					}
					addReziprocMembersAttrsUser(child, writebean);
				}
			}
		}

		//Mark persons parents as also groupmembers and security equivalence
		if (writebean instanceof Person && writebean.getParents() != null && writebean.getParents().size() > 0) {
			// Start looking for all parents and set the groupMember and equivalentMe attrs correctly
			for (String parentID: writebean.getParents()) {
				MasterBean parent = vceEnv.getWorldController().getObject(parentID);
				addReziprocMembersAttrsUser(writebean, parent);
			}
		}

		//setting rights for homedirs
		try {

			// Rights are set only when a new Person got an ndsHomeDirectory in this call; updates
			// never reapply them here.
			if(writebean instanceof Person && doSetRights && wasCreate) {
				logger.debug("Try to set filesystem rights for: "+writebean);
				vceEnv.getPluginManager().getFileSystemPlugin().get(writebean.getSchoolID()).setPermissions(((Person)writebean).getHomeDirectory(), writebean, "RWCEMF");
			}
			if (writebean instanceof Course || writebean instanceof Grade || writebean instanceof Lecture 
					|| writebean instanceof Project || writebean instanceof Room ) {

				writebean.createGroupPath();
			}

		}
		catch(Exception e) {
			//Mark as changed so it gets reapplied
			logger.error("Failed to set filesystem rights: "+e.getMessage());
			// The directory write already succeeded, so only the update status is set to CHANGE
			// and saved.
			writebean.setUpdateStatus("CHANGE");
			writebean.createUpdateH2Object(false, false);
		}
	}

	/**
	 * Looks for an existing entry for the bean, in order: by its own DN, by vceID and type under
	 * the school's DN, then by name and type under the school's DN. On a match the bean takes the
	 * found DN and doCreate is set false. On no match it returns false and leaves DN and doCreate
	 * untouched for the caller to set. vceID and name lookups run only when the type is positive.
	 */
	public boolean findMatchingObject(MasterBean newbean, boolean doMatchDisplayName) throws Exception {
		School school = (School)vceEnv.getWorldController().getObject(newbean.getSchoolID());
		String matchedDN;
		if(newbean.getDN() != null && vceEnv.getLdapHelper().objectExists(newbean.getDN())) {
			logger.debug("Using existing object in LDAP by DN: "+newbean.getDN());
			newbean.setDoCreate(false);
			return true;
		}
		else {
			if(newbean.getVceID() != null && newbean.getType() > 0) {
				matchedDN = vceEnv.getLdapHelper().objectExistsByVceID(school.getDN(), newbean.getVceID(), newbean.getType());
				if(matchedDN != null && matchedDN.length() > 0) {
					logger.debug("Found existing object in LDAP by vceID: "+matchedDN);
					newbean.setDN(matchedDN);
					newbean.setDoCreate(false);
					return true;
				}
			}
			if(newbean.getName() != null && newbean.getType() > 0) {
				matchedDN = vceEnv.getLdapHelper().objectExistsByCN(school.getDN(), newbean.getName(), newbean.getType());
				if(matchedDN != null && matchedDN.length() > 0) {
					logger.debug("Found existing object in LDAP by name and type: "+matchedDN);

					// Only the first stored vceID is compared. E.g. bean name "7a" with vceID "X1"
					// finds an entry "7a" whose vceID is "X2" and throws error 5044; a bean
					// without a vceID simply adopts the found DN.
					ArrayList<String> vceIDs = vceEnv.getLdapHelper().getAttributeS(matchedDN, "vceID");
					if(newbean.getVceID() != null && vceIDs != null && !vceIDs.get(0).equals(newbean.getVceID())) {
						throw new RequestException(5044, "Object with this name already exists");
					}
					newbean.setDN(matchedDN);
					newbean.setDoCreate(false);
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Replaces the bean's attributes with a fresh read from the directory; the GUID is filled only
	 * when missing, so an existing GUID is never overwritten.
	 */
	public void pullLdapGUIDAndAttributes(MasterBean bean) {
		//Does not get ACLs
		MasterBean myLdap = vceEnv.getLdapHelper().getObject(bean.getDN());
		bean.setAttributes(myLdap.getAttributes());
		if(bean.getLdapGUID() == null) {			
			bean.setLdapGUID(myLdap.getLdapGUID());
		}
	}

	//Only to be called form write2Ldap
	public void removeOldGroupAttrsUser(MasterBean child, MasterBean oldParent) {

		if (oldParent != null && !(oldParent instanceof School) && oldParent.getIsGroup() && oldParent.getDN() != null && child.getDN() != null) {
			try {
				logger.debug("Removing old group: "+oldParent);

				pullLdapGUIDAndAttributes(child);
				child.removeParent(oldParent);
				// Both deletions share this one set, so a single write removes both values, and
				// the write is skipped when neither was present.
				Attributes attrs = new BasicAttributes();

				if(!(child instanceof Workstation) && LdapHelper.containsDN(child.getAttributes().get("groupMembership"), oldParent.getDN())) {
					attrs.put(new BasicAttribute("groupMembership", oldParent.getDN()));
					child.setToDeleteAttributes(attrs);
				}
				if(!(child instanceof Workstation) && LdapHelper.containsDN(child.getAttributes().get("securityEquals"), oldParent.getDN())) {
					attrs.put(new BasicAttribute("securityEquals", oldParent.getDN()));
					child.setToDeleteAttributes(attrs);
				}
				if(attrs.size()>0)writeSingleObject2LDAP(child);
			}
			catch (Exception e) {
				logger.error("Error removing old existing parent: "+oldParent+" "+e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Walks the child's parents and removes every Grade other than newParent, compared by object
	 * ID ignoring case. For each such Grade it deletes member and equivalentToMe from the Grade,
	 * then groupMembership and securityEquals from the child, each only if present. Each removal
	 * has its own try, so one failing value does not block the others.
	 */
	public void removeOldGradeReziprocMembersAttrs(MasterBean child, MasterBean newParent) {
		String parentkey;
		if (newParent != null && !(newParent instanceof School) && newParent.getIsGroup() && newParent.getDN() != null && child.getDN() != null) {			
			try {
				logger.trace("Checking for removing old classes for: "+child+" new Class/Grade: "+newParent);

				if (child.getParents() != null && !(child instanceof School)) {					

					for(Iterator<String> it = child.getParents().iterator(); it.hasNext();) {					    	
						parentkey = it.next();
						if(vceEnv.getWorldController().objectExists(parentkey)) {	
							MasterBean oldParent = vceEnv.getWorldController().getObject(parentkey);

							if(oldParent instanceof Grade && !(oldParent instanceof School) && !newParent.getObjID().equalsIgnoreCase(parentkey)) {
								logger.debug("Removing old class: "+oldParent);

								// Both sides are reloaded before the presence checks, so the
								// checks see the current directory values.
								pullLdapGUIDAndAttributes(oldParent);
								pullLdapGUIDAndAttributes(child);

								child.removeParent(oldParent);
								oldParent.removeChild(child);
								Attributes attrs = new BasicAttributes();
								try {
									if(LdapHelper.containsDN(oldParent.getAttributes().get("member"), child.getDN())) {
										attrs.put(new BasicAttribute("member", child.getDN()));
										oldParent.setToDeleteAttributes(attrs);
									}
								}
								catch (Exception e) {
									logger.error("Failed to remove from member: "+e.getLocalizedMessage());
								}
								try {
									if(LdapHelper.containsDN(oldParent.getAttributes().get("equivalentToMe"), child.getDN())) {
										attrs.put(new BasicAttribute("equivalentToMe", child.getDN()));
										oldParent.setToDeleteAttributes(attrs);
									}
								}
								catch (Exception e) {
									logger.error("Failed to remove from equivalent: "+e.getLocalizedMessage());
								}
								// The old Grade is written before the child's set is rebuilt, so
								// its pending deletions are sent and not mixed with the child's.
								if(attrs.size()>0)writeSingleObject2LDAP(oldParent);

								attrs = new BasicAttributes();
								try {
									if(!(child instanceof Workstation) && LdapHelper.containsDN(child.getAttributes().get("groupMembership"), oldParent.getDN())) {
										attrs.put(new BasicAttribute("groupMembership", oldParent.getDN()));
										child.setToDeleteAttributes(attrs);

									}
								}
								catch (Exception e) {
									logger.error("Failed to remove from groupmembership: "+e.getLocalizedMessage());
								}
								try {
									if(!(child instanceof Workstation) && LdapHelper.containsDN(child.getAttributes().get("securityEquals"), oldParent.getDN())) {
										attrs.put(new BasicAttribute("securityEquals", oldParent.getDN()));
										child.setToDeleteAttributes(attrs);
									}
								}
								catch (Exception e) {
									logger.error("Failed to remove from security equals: "+e.getLocalizedMessage());
								}
								if(attrs.size()>0)writeSingleObject2LDAP(child);
							}
						}
					}
				}
			}
			catch (Exception e) {
				logger.error("Error removing old existing parent: "+newParent+" "+e.getLocalizedMessage());
			}
		}
	}

	/** adds a reziproc multi-valued attributes string to child and parent if not present yet
	 * 
	 * @param child
	 * @param parent
	 */
	public void addReziprocMembersAttrsUser(MasterBean child, MasterBean parent) {
		if (parent != null && !(parent instanceof School) && parent.getIsGroup() && parent.getDN() != null && child.getDN() != null) {

			try {
				logger.trace("Checking for reziprocal attrs for: "+child+" and parent: "+parent);
				pullLdapGUIDAndAttributes(parent);
				pullLdapGUIDAndAttributes(child);

				child.addParent(parent);
				Attributes attrs = new BasicAttributes();

				//-6. Check if member exists
				if(parent.getAttributes() == null || parent.getAttributes().get("member")== null || !LdapHelper.containsDN(parent.getAttributes().get("member"), child.getDN())) {

					attrs.put(new BasicAttribute("member", child.getDN()));
					parent.setToAddAttributes(attrs);
				}
				//-7. Check for reziprocal attribute
				if(parent.getAttributes() == null || parent.getAttributes().get("equivalentToMe")== null || !LdapHelper.containsDN(parent.getAttributes().get("equivalentToMe"), child.getDN())) {

					attrs.put(new BasicAttribute("equivalentToMe", child.getDN()));
					parent.setToAddAttributes(attrs);
				}
				if(attrs.size()>0)writeSingleObject2LDAP(parent);

				attrs = new BasicAttributes();
				//-8. Check for reziprocal attribute
				if(!(child instanceof Workstation) && (child.getAttributes() == null || child.getAttributes().get("groupMembership")== null || !LdapHelper.containsDN(child.getAttributes().get("groupMembership"), parent.getDN()))) {
					attrs.put(new BasicAttribute("groupMembership", parent.getDN()));
					child.setToAddAttributes(attrs);
				}
				//-9. Check for reziprocal attribute
				if(!(child instanceof Workstation) && (child.getAttributes() == null || child.getAttributes().get("securityEquals")== null || !LdapHelper.containsDN(child.getAttributes().get("securityEquals"), parent.getDN()))) {
					attrs.put(new BasicAttribute("securityEquals", parent.getDN()));
					child.setToAddAttributes(attrs);
				}
				if(attrs.size()>0)writeSingleObject2LDAP(child);

			}
			catch (Exception e) {
				logger.error("Error finding existing parent: "+parent+" "+e.getLocalizedMessage());
			}
		}
	}

	//Writes a single object to LDAP, creating it or writing its pending attribute changes
	public void writeSingleObject2LDAP(MasterBean entry) throws Exception {
		logger.trace("Writing single object to database: "+entry);
		if(entry.isDoCreate()) {
			//If yes, create the object!
			try {
				// If the DN already exists, only a warning is logged; doCreate is still cleared
				// and the pending add set stays on the bean.
				if(vceEnv.getLdapHelper().objectExists(entry.getDN())) {
					logger.warn("Object already exists, can't create: "+entry.getDN());
				}
				else {
					vceEnv.getLdapHelper().createObject(entry.getDN(), entry.getToAddAttributes());
					entry.setToAddAttributes(null);
					logger.debug("Object created: "+entry.getDN());
				}
				entry.setDoCreate(false);
			}
			catch(Exception e) {
				//Abort, something went wrong!!!
				logger.error(e.getLocalizedMessage());
				// A failed create is rethrown, leaving doCreate set and the add set in place, so
				// the database save below is skipped.
				throw new Exception(e);
			}					
		}
		else {
			//Modify attributes if defined
			writeAttributes(entry, false);
		}
		pullLdapGUIDAndAttributes(entry);
		logger.debug("Saved object to ldap: "+entry);
		// Status is cleared before the save, so a normal write leaves the stored object unmarked.
		entry.setUpdateStatus(null);

		// entry may be a copy loaded before a later save (another save stamp), or be marked for
		// deletion: the stored object is then kept, gets only what this write gave it, and stays
		// marked, so that the later change or the delete is written next. The object's database
		// lock is held from the check to the save, so no other save comes between them.
		synchronized (entry.getObjID() != null ? vceEnv.getDbHelper().lockFor(entry.getObjID()) : entry) {
			MasterBean stored = vceEnv.getWorldController().getStored(entry);
			if (entry.isOvertakenBy(stored) || "DELETE".equals(stored.getUpdateStatus())) {
				// The stored object takes the DN and GUID from this write only where it has none,
				// so values it already holds win.
				if (stored.getDN() == null) {
					stored.setDN(entry.getDN());
				}
				if (stored.getLdapGUID() == null) {
					stored.setLdapGUID(entry.getLdapGUID());
				}
				if (!"DELETE".equals(stored.getUpdateStatus())) {
					stored.setUpdateStatus("CHANGE");
				}
				entry = stored;
			}
			entry.createUpdateH2Object(false, false);
		}
	}

	//Same as above but first loads the object by its ID
	public void writeSingleObject2LDAP(String objectID) throws Exception {

		// Resolves the ID through the world controller and writes that object; the same create or
		// update rules apply.
		writeSingleObject2LDAP(vceEnv.getWorldController().getObject(objectID));
	}

	/**
	 * Applies pending changes in a fixed order: deletions, then additions, then replacements. Each
	 * set is cleared once sent, so it is not resent on the next write. If the bean has no flags
	 * but the directory still has vceFlags, a deletion of the whole attribute is queued first.
	 */
	private void writeAttributes(MasterBean entry, boolean doNotify) {
		boolean didWrite = false;
		ArrayList<String> attr;
		if(entry.getFlags() == null || entry.getFlags().size() == 0) {
			attr = vceEnv.getLdapHelper().getAttributeS(entry.getDN(), "vceFlags");
			//Delete the old flags
			if(attr != null && attr.size() > 0) {
				// An attribute with no values queues removal of all vceFlags values, not just
				// some.
				entry.addToDeleteAttributes(new BasicAttribute("vceFlags"));
			}
		}
		if(entry.getToDeleteAttributes() != null) {
			logger.trace("Clearing objects delete attributes: "+entry.getObjID()+" - "+entry.getDN());
			vceEnv.getLdapHelper().clearAttributesS(entry.getDN(), entry.getToDeleteAttributes());
			entry.setToDeleteAttributes(null);
			didWrite = true;
		}
		if(entry.getToAddAttributes() != null) {
			logger.trace("Writing objects add attributes: "+entry.getObjID()+" - "+entry.getDN());
			vceEnv.getLdapHelper().writeAttributesS(entry.getDN(), entry.getToAddAttributes(), false);
			entry.setToAddAttributes(null);				
			didWrite = true;

		}
		if(entry.getToReplaceAttributes() != null) {
			logger.trace("Writing objects replace attributes: "+entry.getObjID()+" - "+entry.getDN());

			vceEnv.getLdapHelper().writeAttributesS(entry.getDN(), entry.getToReplaceAttributes(), true);

			entry.setToReplaceAttributes(null);
			didWrite = true;
		}

		// A notice such as "update#3#abc" for type 3 and object "abc" goes out only when something
		// was written and doNotify is true; a send failure is logged and does not fail the write.
		if (didWrite && doNotify) {
			try {
				NotifySocket.sendToClientsThreaded("update#"+entry.getType()+"#"+entry.getObjID());
			} catch (Exception e) {
				logger.error("NotifySocket: "+e.getLocalizedMessage());
			}
			logger.debug("Written object to LDAP: "+entry);

		}
	}
}
