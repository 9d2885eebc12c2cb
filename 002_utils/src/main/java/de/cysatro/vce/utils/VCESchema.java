/*
 * Gathers the object class, attribute and structure names shared by the LDAP code as string
 * constants, so callers such as the migrator build attributes from one place. It also holds
 * LDAP_ATTRIBUTE_MAPPING, which pairs an old attribute name (key) with a new field name (value)
 * and is filled once while the class initializes. ConcurrentHashMap accepts no null keys or
 * values, so each entry must be a non-null string, as these literals are.
 */
package de.cysatro.vce.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// schema attributes for schema extension and storage
public class VCESchema {
	// VCE attribute classes
	public static final String VCE_EXTENSION_AUX = "vceExtensions";
	// vCE attribute filestructure
	public static final String VCE_FILEPACK_STRUCT = "vCEFilePackage";
	public static final String VCE_FILE_STRUCT = "vCEFile";
	// LDAP schema attributes
	public static final String LDAP_SCHEMA_VCE_FLAGS = "vceFlags";
	public static final String LDAP_SCHEMA_VCE_CLIENT = "vceClient";
	/**
	 * The migrator writes String.valueOf(VCEType.ADMIN) here when it creates the admin entry, so
	 * the value is stored as a string.
	 */
	public static final String LDAP_SCHEMA_VCE_TYPE = "vceType";
	public static final String LDAP_SCHEMA_VCE_XPROPS = "vceXProps";
	public static final String LDAP_SCHEMA_VCE_APPS = "vceApps";
	public static final String LDAP_SCHEMA_VCE_PREFS = "vcePrefs";
	public static final String LDAP_SCHEMA_VCE_RESERVATIONS = "vceReservations";
	public static final String LDAP_SCHEMA_VCE_SCREENSHOT = "vceScreenshot";
	public static final String LDAP_SCHEMA_VCE_CRON = "vceCron";
	public static final String LDAP_SCHEMA_VCE_ROOMS = "vceRooms";
	public static final String LDAP_SCHEMA_VCE_STARTTIME = "vceStartTime";
	public static final String LDAP_SCHEMA_VCE_ENDTTIME = "vceEndTime";
	public static final String LDAP_SCHEMA_VCE_DURATION = "vceDuration";
	/**
	 * One of the keys in LDAP_ATTRIBUTE_MAPPING; a lookup of "vceClientDN" gives "clientID".
	 */
	public static final String LDAP_SCHEMA_VCE_CLIENTDN = "vceClientDN";
	public static final String LDAP_SCHEMA_VCE_ISACTIVE = "vceIsActive";
	public static final String LDAP_SCHEMA_VCE_ACLS = "vceACLs";
	public static final String LDAP_SCHEMA_VCE_SETTINGS = "vceSettings";
	public static final String LDAP_SCHEMA_VCE_TOKEN = "vceToken";
	// resource attributes
	public static final String LDAP_SCHEMA_VCE_RES_DO_ARCHIVE = "vceResDoArchive";
	public static final String LDAP_SCHEMA_VCE_RES_TYPE = "vceResType";
	public static final String LDAP_SCHEMA_VCE_RES_FILE_SYNC = "vceResFileSync";
	public static final String LDAP_SCHEMA_VCE_RES_COMPLIANT_APPS = "vceResCompApps";
	public static final String LDAP_SCHEMA_VCE_RES_FILE_FILTER = "vceResFileFilter";
	public static final String LDAP_SCHEMA_VCE_RES_FILES = "vceResFiles";
	public static final String LDAP_SCHEMA_VCE_RES_FILEPACK = "vceResFilepack";
	public static final String LDAP_SCHEMA_VCE_RES_PASSWORD = "vceResPassword";
	// client attributes
	public static final String LDAP_SCHEMA_VCE_CLIENT_FINGERPRINT = "vceClientFingerprint";
	public static final String LDAP_SCHEMA_VCE_CLIENT_IS_COMPLIANT = "vceClientIsCompliant";
	public static final String LDAP_SCHEMA_VCE_CLIENT_STATUS = "vceClientStatus";
	public static final String LDAP_SCHEMA_VCE_CLIENT_MAC = "vceClientMAC";
	public static final String LDAP_SCHEMA_VCE_CLIENT_IP4 = "vceClientIP4";
	public static final String LDAP_SCHEMA_VCE_CLIENT_RCTYPE = "vceClientRCType";
	// vce app object attributes
	public static final String LDAP_SCHEMA_VCE_CATEGORY = "vceCategory";
	public static final String LDAP_SCHEMA_VCE_PARENT_CATEGORY = "vceParentCategory";
	public static final String LDAP_SCHEMA_VCE_APP_PATH = "vceAppPath";
	public static final String LDAP_SCHEMA_VCE_APP_LINKPATH = "vceAppLinkPath";
	public static final String LDAP_SCHEMA_VCE_APP_DEPENDSON = "vceAppDependsOn";
	// refDN to vce apps for User - vceXProps
	public static final String LDAP_SCHEMA_VCE_APPDN = "vceAppDN";
	/**
	 * Not part of LDAP_ATTRIBUTE_MAPPING; only the attributes put in _init are translated there.
	 */
	public static final String LDAP_SCHEMA_VCE_DOB = "vceDoB";
	public static final String LDAP_SCHEMA_VCE_ID = "vceID";
	// vce display name
	public static final String LDAP_SCHEMA_VCE_DISPLAYNAME = "vceDisplayName";
	// vce homedir attribute
	public static final String LDAP_SCHEMA_VCE_HOMEDIR = "vceHomeDirectory";
	// generic filepath for all objects!
	public static final String LDAP_SCHEMA_VCE_PATH = "vcePath";
	// hash
	public static final String LDAP_SCHEMA_VCE_HASH = "vceHash";	
	// list of vceFiles
	public static final String LDAP_SCHEMA_VCE_FILES = "vceFileDN";
	public static final String LDAP_SCHEMA_VCE_FILE_GROUPID= "vceFileGroupID";
	public static final String LDAP_SCHEMA_VCE_FILE_USERID= "vceFileUserID";
	// database path
	public static final String LDAP_SCHEMA_VCE_DBPATH = "vceDBPath";
	// app type
	public static final String LDAP_SCHEMA_VCE_APPTYPE = "vceAppType";
	
	// vce exam attributes
	// user refDN in vceExam
	public static final String LDAP_SCHEMA_VCE_EXAMUSER = "vceExamUserDN";
	// exam refDN
	public static final String LDAP_SCHEMA_VCE_EXAM = "vceExamDN";
	
	// standard LDAP attributes
	public static final String LDAP_ATTRIBUTE_MEMBER = "member";
	public static final String LDAP_ATTRIBUTE_GROUPMEMBER = "groupMembership";
	public static final String LDAP_ATTRIBUTE_SECURITY_EQUALS = "securityEquals";
	public static final String LDAP_ATTRIBUTE_EQUIVALENT_TO_ME = "equivalentToMe";
	public static final String LDAP_ATTRIBUTE_OWNER = "owner";
	/**
	 * The migrator selects objects that have this attribute and copies its first value into
	 * vceDisplayName.
	 */
	public static final String LDAP_ATTRIBUTE_FULLNAME = "fullName";
	/**
	 * Multi-valued: the migrator adds the aux class to existing objects and sets inetOrgPerson
	 * together with the aux class on the new admin entry.
	 */
	public static final String LDAP_ATTRIBUTE_OBJECTCLASS = "objectClass";
	public static final String LDAP_ATTRIBUTE_DESCRIPTION = "description";	
	// standard inetOrgPerson attributes
	public static final String LDAP_ATTRIBUTE_GIVENNAME = "givenName";
	/**
	 * The migrator stores the admin name here, the same value that forms the admin entry's cn.
	 */
	public static final String LDAP_ATTRIBUTE_SURNAME = "sn";
	public static final String LDAP_ATTRIBUTE_MAIL = "mail";
	/**
	 * Receives the admin password as typed; the migrator never writes it to its defaults file.
	 */
	public static final String LDAP_ATTRIBUTE_PASSWORD = "userPassword";
	public static final String LDAP_ATTRIBUTE_PHONE = "telephoneNumber";
	public static final String LDAP_ATTRIBUTE_NDSHOME = "ndsHomeDirectory";
	// standard inetClient attributes
	public static final String LDAP_ATTRIBUTE_LOGIN_DISABLED = "loginDisabled";
	// address data
	public static final String LDAP_ATTRIBUTE_STREET = "street";
	public static final String LDAP_ATTRIBUTE_POSTOFFICEBOX = "postOfficeBox";
	public static final String LDAP_ATTRIBUTE_POSTALCODE = "postalCode";
	/**
	 * Code that uses the CITY constant reads and writes physicalDeliveryOfficeName, not an
	 * attribute named after a city.
	 */
	public static final String LDAP_ATTRIBUTE_CITY = "physicalDeliveryOfficeName";
	// boss
	public static final String LDAP_ATTRIBUTE_MANAGER = "manager";
	
	// map for migration of vce3 refDNs to vce4 attributes
	// in migration old attribute is in key position, new attribute in value
	public static final Map<String, String> LDAP_ATTRIBUTE_MAPPING = new ConcurrentHashMap<String, String>();
	static {
		// Runs once while the class initializes. Static initializers run in textual order, so the
		// map declared above already exists when _init fills it, and readers see it filled from
		// their first access.
		_init();
	}

	/**
	 * Package-private, so code in the same package could call it again. It would only put the same
	 * nine distinct keys with the same values, and the map would keep nine entries.
	 */
	static void _init() {
		// room list in reservation obj
		LDAP_ATTRIBUTE_MAPPING.put(VCESchema.LDAP_SCHEMA_VCE_ROOMS, "rooms");
		// group members
		LDAP_ATTRIBUTE_MAPPING.put(VCESchema.LDAP_ATTRIBUTE_MEMBER, "members");
		// new date time start and end attributes
		LDAP_ATTRIBUTE_MAPPING.put(VCESchema.LDAP_SCHEMA_VCE_STARTTIME, "startTime");
		// Example: looking up "vceEndTime" in the map gives "endTime", and "vceDuration" gives
		// "duration".
		LDAP_ATTRIBUTE_MAPPING.put(VCESchema.LDAP_SCHEMA_VCE_ENDTTIME, "endTime");
		LDAP_ATTRIBUTE_MAPPING.put(VCESchema.LDAP_SCHEMA_VCE_DURATION, "duration");
		// reservation and computer
		LDAP_ATTRIBUTE_MAPPING.put(VCESchema.LDAP_SCHEMA_VCE_CLIENTDN, "clientID");
		// reservation and app
		LDAP_ATTRIBUTE_MAPPING.put(VCESchema.LDAP_SCHEMA_VCE_APPDN, "assignedApps");
		// exam and user
		LDAP_ATTRIBUTE_MAPPING.put(VCESchema.LDAP_SCHEMA_VCE_EXAMUSER, "examUserID");
		// user and boss
		LDAP_ATTRIBUTE_MAPPING.put(VCESchema.LDAP_ATTRIBUTE_MANAGER, "masterUserID");
	}
	
}
