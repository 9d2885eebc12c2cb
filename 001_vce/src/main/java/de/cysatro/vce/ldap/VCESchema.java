/*
 * Central table of LDAP object class and attribute names for the directory code. The table splits
 * into the project's own vce names and standard or directory-specific names. It also keeps one
 * shared map, LDAP_ATTRIBUTE_MAPPING, which translates a few LDAP attribute names into property
 * names used on the object side. _init fills the map from the static initializer when the class is
 * first loaded, so lookups never see it half built.
 */
package de.cysatro.vce.ldap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VCESchema {
	
	/* ************************************************************ *
	 * LDAP Objects                                                 *
	 * ************************************************************ *
	 */
	public static final String VCE_EXTENSION_AUX 	= "vceExtensions";
	
	/**
	 * Object class names, as opposed to the attribute names that follow; in LDAP these are values
	 * of an entry's objectClass attribute (LDAP_ATTRIBUTE_OBJECTCLASS below).
	 */
	public static final String VCE_FILEPACK_STRUCT 	= "vCEFilePackage";
	public static final String VCE_FILE_STRUCT 		= "vCEFile";
	
	/* ************************************************************ *
	 * LDAP Attributes                                              *
	 * ************************************************************ *
	 */
	public static final String LDAP_SCHEMA_VCE_FLAGS	 			= "vceFlags";

	/**
	 * Attribute names with the vce prefix. LDAP matches on the string value, so renaming a
	 * constant changes nothing on the server, but changing a value points the code at a different
	 * attribute.
	 */
	public static final String LDAP_SCHEMA_VCE_CLIENT 				= "vceClient";
	public static final String LDAP_SCHEMA_VCE_TYPE			 		= "vceType";

	public static final String LDAP_SCHEMA_VCE_XPROPS 				= "vceXProps";

	public static final String LDAP_SCHEMA_VCE_APPS 				= "vceApps";
	public static final String LDAP_SCHEMA_VCE_PREFS  				= "vcePrefs";

	public static final String LDAP_SCHEMA_VCE_RESERVATIONS			= "vceReservations";
	public static final String LDAP_SCHEMA_VCE_SCREENSHOT			= "vceScreenshot";
	public static final String LDAP_SCHEMA_VCE_CRON					= "vceCron";

	public static final String LDAP_SCHEMA_VCE_ROOMS				= "vceRooms";
	
	public static final String LDAP_SCHEMA_VCE_STARTTIME			= "vceStartTime";
	public static final String LDAP_SCHEMA_VCE_ENDTTIME				= "vceEndTime";
	public static final String LDAP_SCHEMA_VCE_DURATION				= "vceDuration";
	
	public static final String LDAP_SCHEMA_VCE_CLIENTDN				= "vceClientDN";
	public static final String LDAP_SCHEMA_VCE_ISACTIVE				= "vceIsActive";
	
	public static final String LDAP_SCHEMA_VCE_ACLS = "vceACLs";

	public static final String LDAP_SCHEMA_VCE_SETTINGS = "vceSettings";

	public static final String LDAP_SCHEMA_VCE_TOKEN = "vceToken";

	/**
	 * The COMPLIANT_APPS constant holds vceResCompApps, so the stored attribute name is shorter
	 * than the constant name.
	 */
	public static final String LDAP_SCHEMA_VCE_RES_DO_ARCHIVE 		= "vceResDoArchive";
	public static final String LDAP_SCHEMA_VCE_RES_TYPE				= "vceResType";
	public static final String LDAP_SCHEMA_VCE_RES_FILE_SYNC		= "vceResFileSync";
	public static final String LDAP_SCHEMA_VCE_RES_COMPLIANT_APPS	= "vceResCompApps";
	public static final String LDAP_SCHEMA_VCE_RES_FILE_FILTER		= "vceResFileFilter";
	public static final String LDAP_SCHEMA_VCE_RES_FILES			= "vceResFiles";
	public static final String LDAP_SCHEMA_VCE_RES_FILEPACK			= "vceResFilepack";
	public static final String LDAP_SCHEMA_VCE_RES_PASSWORD 		= "vceResPassword";
	
	public static final String LDAP_SCHEMA_VCE_CLIENT_FINGERPRINT	= "vceClientFingerprint";
	public static final String LDAP_SCHEMA_VCE_CLIENT_IS_COMPLIANT 	= "vceClientIsCompliant";
	public static final String LDAP_SCHEMA_VCE_CLIENT_STATUS		= "vceClientStatus";
	public static final String LDAP_SCHEMA_VCE_CLIENT_MAC			= "vceClientMAC";
	public static final String LDAP_SCHEMA_VCE_CLIENT_IP4			= "vceClientIP4";

	public static final String LDAP_SCHEMA_VCE_CLIENT_RCTYPE		= "vceClientRCType";

	public static final String LDAP_SCHEMA_VCE_CATEGORY				= "vceCategory";
	public static final String LDAP_SCHEMA_VCE_PARENT_CATEGORY		= "vceParentCategory";
	public static final String LDAP_SCHEMA_VCE_APP_PATH				= "vceAppPath";
	public static final String LDAP_SCHEMA_VCE_APP_LINKPATH			= "vceAppLinkPath";
	public static final String LDAP_SCHEMA_VCE_APP_DEPENDSON		= "vceAppDependsOn";
	
	public static final String LDAP_SCHEMA_VCE_APPDN				= "vceAppDN";
	public static final String LDAP_SCHEMA_VCE_DOB					= "vceDoB";
	
	public static final String LDAP_SCHEMA_VCE_ID					= "vceID";
	public static final String LDAP_SCHEMA_VCE_DISPLAYNAME			= "vceDisplayName";

	public static final String LDAP_SCHEMA_VCE_HOMEDIR				= "vceHomeDirectory";
	public static final String LDAP_SCHEMA_VCE_PATH					= "vcePath";
	public static final String LDAP_SCHEMA_VCE_HASH					= "vceHash";

	/**
	 * The value here is vceFileDN, not vceFiles, so code using this constant reads and writes the
	 * vceFileDN attribute.
	 */
	public static final String LDAP_SCHEMA_VCE_FILES				= "vceFileDN";
	public static final String LDAP_SCHEMA_VCE_FILE_GROUPID			= "vceFileGroupID";
	public static final String LDAP_SCHEMA_VCE_FILE_USERID			= "vceFileUserID";
	
	public static final String LDAP_SCHEMA_VCE_DBPATH				= "vceDBPath";
	public static final String LDAP_SCHEMA_VCE_APPTYPE				= "vceAppType";
	
	public static final String LDAP_SCHEMA_VCE_EXAMUSER				= "vceExamUserDN";
	
	public static final String LDAP_SCHEMA_VCE_EXAM					= "vceExamDN";
	
	/**
	 * Standard or directory-defined attribute names without the vce prefix, used alongside the
	 * project's own attributes.
	 */
	public static final String LDAP_ATTRIBUTE_MEMBER 		= "member";
	public static final String LDAP_ATTRIBUTE_GROUPMEMBER 	= "groupMembership";
	
	public static final String LDAP_ATTRIBUTE_SECURITY_EQUALS = "securityEquals";
	public static final String LDAP_ATTRIBUTE_EQUIVALENT_TO_ME = "equivalentToMe";
	public static final String LDAP_ATTRIBUTE_OWNER = "owner";
	public static final String LDAP_ATTRIBUTE_FULLNAME = "fullName";
	public static final String LDAP_ATTRIBUTE_OBJECTCLASS = "objectClass";
	public static final String LDAP_ATTRIBUTE_DESCRIPTION = "description";
	public static final String LDAP_ATTRIBUTE_GIVENNAME = "givenName";
	public static final String LDAP_ATTRIBUTE_SURNAME	= "sn";
	public static final String LDAP_ATTRIBUTE_MAIL		= "mail";
	public static final String LDAP_ATTRIBUTE_PASSWORD	= "userPassword";
	public static final String LDAP_ATTRIBUTE_PHONE		= "telephoneNumber";

	public static final String LDAP_ATTRIBUTE_NDSHOME	= "ndsHomeDirectory";
	public static final String LDAP_ATTRIBUTE_LOGIN_DISABLED = "loginDisabled";

	public static final String LDAP_ATTRIBUTE_STREET	= "street";
	public static final String LDAP_ATTRIBUTE_POSTOFFICEBOX = "postOfficeBox";
	public static final String LDAP_ATTRIBUTE_POSTALCODE = "postalCode";
	/**
	 * The constant named for the city holds physicalDeliveryOfficeName, so that is the attribute
	 * its callers read and write.
	 */
	public static final String LDAP_ATTRIBUTE_CITY		= "physicalDeliveryOfficeName";
	
	public static final String LDAP_ATTRIBUTE_MANAGER	= "manager";
	
	/**
	 * Shared, mutable table from LDAP attribute name (key) to object property name (value). As a
	 * ConcurrentHashMap it allows concurrent access but rejects null keys and values. Example:
	 * get(LDAP_SCHEMA_VCE_STARTTIME) returns startTime, while get(LDAP_SCHEMA_VCE_HASH) returns
	 * null because no entry was put for it.
	 */
	public static final Map<String,String> LDAP_ATTRIBUTE_MAPPING = new ConcurrentHashMap<String,String>();
	static {
		// Runs once, at class initialization, after the constants above are set.
		_init();
	}
	
	/**
	 * Puts nine fixed pairs. Calling it again from the package rewrites those nine keys to these
	 * values and leaves any other keys alone.
	 */
	static void _init() {
		
		// Apply the real object names to their schema names
		LDAP_ATTRIBUTE_MAPPING.put(VCESchema.LDAP_SCHEMA_VCE_ROOMS,"rooms");
		// Two keys come from the standard group rather than the vce group: member becomes members
		// here, and manager becomes masterUserID below.
		LDAP_ATTRIBUTE_MAPPING.put(VCESchema.LDAP_ATTRIBUTE_MEMBER,"members");
		LDAP_ATTRIBUTE_MAPPING.put(VCESchema.LDAP_SCHEMA_VCE_STARTTIME,"startTime");
		LDAP_ATTRIBUTE_MAPPING.put(VCESchema.LDAP_SCHEMA_VCE_ENDTTIME, "endTime");
		LDAP_ATTRIBUTE_MAPPING.put(VCESchema.LDAP_SCHEMA_VCE_DURATION,"duration");
		
		// Distinguished-name attributes map to ID-style names: vceClientDN to clientID, vceAppDN
		// to assignedApps and vceExamUserDN to examUserID.
		LDAP_ATTRIBUTE_MAPPING.put(VCESchema.LDAP_SCHEMA_VCE_CLIENTDN,"clientID");
		
		LDAP_ATTRIBUTE_MAPPING.put(VCESchema.LDAP_SCHEMA_VCE_APPDN, "assignedApps");
		
		LDAP_ATTRIBUTE_MAPPING.put(VCESchema.LDAP_SCHEMA_VCE_EXAMUSER,"examUserID");
		
		LDAP_ATTRIBUTE_MAPPING.put(VCESchema.LDAP_ATTRIBUTE_MANAGER,"masterUserID");
	}
}
