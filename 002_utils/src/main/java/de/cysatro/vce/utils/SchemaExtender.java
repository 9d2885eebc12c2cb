package de.cysatro.vce.utils;

import java.util.ArrayList;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eltalio.ldap.LdapConnector;

public class SchemaExtender {
    protected static Logger logger = LogManager.getLogger(SchemaExtender.class.getName());

    private LdapManager ldapManager;
    private ArrayList<LDAPAttribute> attrList = new ArrayList<LDAPAttribute>();
    private ArrayList<LDAPClass> classList = new ArrayList<LDAPClass>();
    
    public static final String COMMON_LDAP_SYNTAX_DN = "1.3.6.1.4.1.1466.115.121.1.12";
    public static final String COMMON_LDAP_SYNTAX_CIS = "1.3.6.1.4.1.1466.115.121.1.15";
    public static final boolean SINGLE_VALUED = true;
    public static final boolean MULTI_VALUED = false;

    /**
     * Only builds the in-memory definitions. Nothing is sent to the directory until updateSchema
     * is called.
     */
    public SchemaExtender(LdapManager ldapManager) {
	this.ldapManager = ldapManager;
	logger.debug("Checking LDAP schema...");
	initSchema();
    }

    /**
     * The complete schema is initialized here.
     */
    private void initSchema() {

	// Any exception aborts the rest of this method and is only logged. Whatever was added to
	// attrList and classList up to that point is kept, and updateSchema works with those partial
	// lists.
	try {
	    BasicAttribute classMayAttr = new BasicAttribute("MAY");
	    LDAPClass vce4Class = new LDAPClass("vceExtensions", true, "");

	    // Each attribute takes the next number under the same arc, .1 to .50 so far. The classes
	    // use .0, .0.1 and .0.2, so a new attribute needs a number not taken by either.
	    attrList.add(getLDAPAttribute("vceFlags",		"1.3.6.1.4.1.9189.4711.42.1", COMMON_LDAP_SYNTAX_CIS, null, MULTI_VALUED ));
            attrList.add(getLDAPAttribute("vceClient",          "1.3.6.1.4.1.9189.4711.42.2", COMMON_LDAP_SYNTAX_CIS, null, MULTI_VALUED ));
	    attrList.add(getLDAPAttribute("vceType",		"1.3.6.1.4.1.9189.4711.42.3", "1.3.6.1.4.1.1466.115.121.1.27", null, SINGLE_VALUED));
	    attrList.add(getLDAPAttribute("vceXProps",		"1.3.6.1.4.1.9189.4711.42.4", COMMON_LDAP_SYNTAX_CIS, null, MULTI_VALUED ));
	    attrList.add(getLDAPAttribute("vceApps",		"1.3.6.1.4.1.9189.4711.42.5", COMMON_LDAP_SYNTAX_CIS, null, MULTI_VALUED ));
	    attrList.add(getLDAPAttribute("vcePrefs",		"1.3.6.1.4.1.9189.4711.42.6", COMMON_LDAP_SYNTAX_CIS, null, MULTI_VALUED ));
	    attrList.add(getLDAPAttribute("vceReservations",	"1.3.6.1.4.1.9189.4711.42.7", COMMON_LDAP_SYNTAX_CIS, null, MULTI_VALUED ));
            attrList.add(getLDAPAttribute("vceScreenshot",      "1.3.6.1.4.1.9189.4711.42.8", "1.3.6.1.4.1.1466.115.121.1.40", null, SINGLE_VALUED ));
            attrList.add(getLDAPAttribute("vceCron",            "1.3.6.1.4.1.9189.4711.42.9", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED ));
            attrList.add(getLDAPAttribute("vceRooms",           "1.3.6.1.4.1.9189.4711.42.10", COMMON_LDAP_SYNTAX_DN, null, MULTI_VALUED));
            attrList.add(getLDAPAttribute("vceStartTime",       "1.3.6.1.4.1.9189.4711.42.11", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED));
            attrList.add(getLDAPAttribute("vceEndTime",         "1.3.6.1.4.1.9189.4711.42.12", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED));
            attrList.add(getLDAPAttribute("vceDuration",        "1.3.6.1.4.1.9189.4711.42.13", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED));
            attrList.add(getLDAPAttribute("vceClientDN",        "1.3.6.1.4.1.9189.4711.42.14", COMMON_LDAP_SYNTAX_DN, null, MULTI_VALUED));
            attrList.add(getLDAPAttribute("vceIsActive",        "1.3.6.1.4.1.9189.4711.42.15", "1.3.6.1.4.1.1466.115.121.1.7", null, SINGLE_VALUED ));
            attrList.add(getLDAPAttribute("vceACLs",            "1.3.6.1.4.1.9189.4711.42.16", COMMON_LDAP_SYNTAX_CIS, null, MULTI_VALUED ));
            attrList.add(getLDAPAttribute("vceSettings",        "1.3.6.1.4.1.9189.4711.42.17", COMMON_LDAP_SYNTAX_CIS, null, MULTI_VALUED ));
            attrList.add(getLDAPAttribute("vceToken",           "1.3.6.1.4.1.9189.4711.42.18", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED ));
	    attrList.add(getLDAPAttribute("vceResDoArchive",	"1.3.6.1.4.1.9189.4711.42.19", "1.3.6.1.4.1.1466.115.121.1.7", null, SINGLE_VALUED));
	    attrList.add(getLDAPAttribute("vceResType",		"1.3.6.1.4.1.9189.4711.42.20", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED));
	    attrList.add(getLDAPAttribute("vceResFileSync",     "1.3.6.1.4.1.9189.4711.42.21", COMMON_LDAP_SYNTAX_CIS, null, MULTI_VALUED ));
	    attrList.add(getLDAPAttribute("vceResCompApps",     "1.3.6.1.4.1.9189.4711.42.22", COMMON_LDAP_SYNTAX_CIS, null, MULTI_VALUED ));
	    attrList.add(getLDAPAttribute("vceResFileFilter",   "1.3.6.1.4.1.9189.4711.42.23", COMMON_LDAP_SYNTAX_CIS, null, MULTI_VALUED ));
	    attrList.add(getLDAPAttribute("vceClientFingerprint","1.3.6.1.4.1.9189.4711.42.24", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED));
	    attrList.add(getLDAPAttribute("vceClientIsCompliant","1.3.6.1.4.1.9189.4711.42.25", "1.3.6.1.4.1.1466.115.121.1.7", null, SINGLE_VALUED));
	    attrList.add(getLDAPAttribute("vceClientStatus",	"1.3.6.1.4.1.9189.4711.42.26", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED));
	    attrList.add(getLDAPAttribute("vceCategory",        "1.3.6.1.4.1.9189.4711.42.27", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED ));
	    attrList.add(getLDAPAttribute("vceParentCategory",  "1.3.6.1.4.1.9189.4711.42.28", COMMON_LDAP_SYNTAX_CIS, null, MULTI_VALUED ));
	    attrList.add(getLDAPAttribute("vceAppPath",         "1.3.6.1.4.1.9189.4711.42.29", COMMON_LDAP_SYNTAX_CIS, null, MULTI_VALUED ));
	    attrList.add(getLDAPAttribute("vceAppLinkPath",     "1.3.6.1.4.1.9189.4711.42.30", COMMON_LDAP_SYNTAX_CIS, null, MULTI_VALUED ));
	    attrList.add(getLDAPAttribute("vceAppDependsOn",    "1.3.6.1.4.1.9189.4711.42.31", COMMON_LDAP_SYNTAX_DN, null, MULTI_VALUED ));
	    attrList.add(getLDAPAttribute("vceAppDN",		"1.3.6.1.4.1.9189.4711.42.32", COMMON_LDAP_SYNTAX_DN, null, MULTI_VALUED ));
	    attrList.add(getLDAPAttribute("vceResFiles",        "1.3.6.1.4.1.9189.4711.42.33", COMMON_LDAP_SYNTAX_CIS, null, MULTI_VALUED ));
	    attrList.add(getLDAPAttribute("vceDoB",             "1.3.6.1.4.1.9189.4711.42.34", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED ));
            attrList.add(getLDAPAttribute("vceID",              "1.3.6.1.4.1.9189.4711.42.35", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED ));
	    attrList.add(getLDAPAttribute("vceDisplayName",	"1.3.6.1.4.1.9189.4711.42.36", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED));	
	    attrList.add(getLDAPAttribute("vceHomeDirectory",	"1.3.6.1.4.1.9189.4711.42.37", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED));
	    attrList.add(getLDAPAttribute("vcePath",		"1.3.6.1.4.1.9189.4711.42.38", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED));
	    attrList.add(getLDAPAttribute("vceHash",		"1.3.6.1.4.1.9189.4711.42.39", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED));
	    attrList.add(getLDAPAttribute("vceFileGroupID",	"1.3.6.1.4.1.9189.4711.42.40", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED));
	    attrList.add(getLDAPAttribute("vceFileUserID",	"1.3.6.1.4.1.9189.4711.42.41", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED));
	    attrList.add(getLDAPAttribute("vceFileDN",		"1.3.6.1.4.1.9189.4711.42.42", COMMON_LDAP_SYNTAX_DN,  null, MULTI_VALUED));
            attrList.add(getLDAPAttribute("vceDBPath",          "1.3.6.1.4.1.9189.4711.42.43", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED));
	    attrList.add(getLDAPAttribute("vceAppType",         "1.3.6.1.4.1.9189.4711.42.44", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED));
            attrList.add(getLDAPAttribute("vceExamUserDN",      "1.3.6.1.4.1.9189.4711.42.45", COMMON_LDAP_SYNTAX_DN,  null, SINGLE_VALUED));
	    attrList.add(getLDAPAttribute("vceClientMAC",	"1.3.6.1.4.1.9189.4711.42.46", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED));
	    attrList.add(getLDAPAttribute("vceClientIP4",	"1.3.6.1.4.1.9189.4711.42.47", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED));
	    attrList.add(getLDAPAttribute("vceClientRCType",	"1.3.6.1.4.1.9189.4711.42.48", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED));
	    attrList.add(getLDAPAttribute("vceResFilepack",	"1.3.6.1.4.1.9189.4711.42.49", COMMON_LDAP_SYNTAX_DN, null, SINGLE_VALUED));
	    attrList.add(getLDAPAttribute("vceResPassword",     "1.3.6.1.4.1.9189.4711.42.50", COMMON_LDAP_SYNTAX_CIS, null, SINGLE_VALUED));
                                
            /* Add all attributes to class */
            for (LDAPAttribute attr : attrList) {
                classMayAttr.add(attr.getName());
                vce4Class.addMayAttr(attr.getName());
            }
            
	    /* vceExtensions class */
	    Attributes attrs = new BasicAttributes(true);
            // Auxiliary, so entries of any structural class can carry these attributes.
            attrs.put("AUXILIARY", "true");
	    attrs.put("NAME", "vceExtensions");
	    attrs.put("NUMERICOID", "1.3.6.1.4.1.9189.4711.42.0");
	    attrs.put(classMayAttr);

	    vce4Class.setBasicAttributes(attrs);
	    classList.add(vce4Class);

            /* vCEFilePackage class */
            LDAPClass vce4FilePackClass = new LDAPClass("vCEFilePackage" , true, ""); 
            BasicAttribute classMayAttrFP = new BasicAttribute("MAY");

	    Attributes attrsFilePack = new BasicAttributes(true);
            attrsFilePack.put("STRUCTURAL", "true");
	    // Both structural classes name description and owner. Those are not defined in attrList,
	    // so the server must already know them.
	    attrsFilePack.put("SUP", "Top");
	    attrsFilePack.put("MUST", "cn");
	    attrsFilePack.put("NAME", "vCEFilePackage");
	    attrsFilePack.put("NUMERICOID", "1.3.6.1.4.1.9189.4711.42.0.1");
            classMayAttrFP.add("vceType");
            classMayAttrFP.add("vceXProps");
            classMayAttrFP.add("vceDisplayName");
            classMayAttrFP.add("description");
            classMayAttrFP.add("owner");
            classMayAttrFP.add("vcePath");
            attrsFilePack.put(classMayAttrFP);

	    vce4FilePackClass.setBasicAttributes(attrsFilePack);
	    classList.add(vce4FilePackClass);

            /* vCEFile class */
            LDAPClass vce4FileClass = new LDAPClass("vCEFile" , true, ""); 
            BasicAttribute classMayAttrF = new BasicAttribute("MAY");

	    Attributes attrsFile = new BasicAttributes(true);
            attrsFile.put("STRUCTURAL", "true");
	    attrsFile.put("SUP", "Top");
	    attrsFile.put("MUST", "cn");
	    attrsFile.put("NAME", "vCEFile");
	    attrsFile.put("NUMERICOID", "1.3.6.1.4.1.9189.4711.42.0.2");
            classMayAttrF.add("vceType");
            classMayAttrF.add("vceDisplayName");
            classMayAttrF.add("description");
            classMayAttrF.add("vcePath");
            classMayAttrF.add("owner");
            classMayAttrF.add("vceHash");
	    classMayAttrF.add("vceFileGroupID");
	    classMayAttrF.add("vceFileUserID");
	    attrsFile.put(classMayAttrF);

	    vce4FileClass.setBasicAttributes(attrsFile);
	    classList.add(vce4FileClass);


	} catch (Exception e) {
	    logger.error(e.getMessage());
	}
    }

    /**
     * Builds one attribute definition without contacting the server. Every call in this class
     * passes null for upperBound, so X-NDS_UPPER_BOUND is never written. When singelValued is
     * false, no SINGLE-VALUE key is put at all.
     */
    private LDAPAttribute getLDAPAttribute(String attrName, String oid,  String syntax, String upperBound, boolean singelValued ){
	LDAPAttribute vceAttr = new LDAPAttribute(attrName,true, "" );

	Attributes attrAttrs = new BasicAttributes(true);
	attrAttrs.put("NAME", attrName);
	attrAttrs.put("NUMERICOID", oid);
	attrAttrs.put("SYNTAX", syntax);
	if( upperBound != null)
	    attrAttrs.put("X-NDS_UPPER_BOUND", upperBound);
	if(singelValued)
         attrAttrs.put("SINGLE-VALUE", "true");

	
	vceAttr.setBasicAttributes(attrAttrs);

	return vceAttr;
    }

    /**
     * Creates or replaces every definition held in attrList and classList, so running it again
     * rewrites the same values.
     */
    public void updateSchema(){
        LdapConnector ldapCon = null;
	try {
	    ldapCon = ldapManager.getLDAPConnection();
            
	    DirContext schema = ldapCon.getSchema("");
	
	    // Attributes are written before classes because the class definitions list them by name
	    // under MAY.
	    for (LDAPAttribute lAttr : attrList) {
		if(lAttr.isOn()){
		    // One failing attribute is logged at debug level and does not stop the others or the
		    // class pass.
		    try {
			String attrDN = "AttributeDefinition/"+lAttr.getName();
			try {
			    // The real existence test is the lookup, which throws when the definition is
			    // missing. Any exception here, including one from the replace below, falls through
			    // to creating the definition.
			    if( ((DirContext)schema.lookup(attrDN)).getAttributes("") != null ){
				// REPLACE_ATTRIBUTE overwrites only the keys present in the set. A key left out,
				// such as SINGLE-VALUE on a multi-valued attribute, keeps whatever value the
				// server already holds.
				schema.modifyAttributes(attrDN, DirContext.REPLACE_ATTRIBUTE, lAttr.getBasicAttributes() );
			    }
			} catch (Exception e) {
			    schema.createSubcontext(attrDN, lAttr.getBasicAttributes());
			}
                        logger.trace("Updated schema attribute: " + lAttr.getName());
		    } catch (Exception e) {
                        logger.debug("ERROR: Updating schema attribute (" + lAttr.getName() + "): " + e.getMessage());
		    }
		}
	    }

	    // Each class is handled in its own try, so one rejected class is logged and the remaining
	    // classes are still attempted.
	    for (LDAPClass lClass : classList) {
		if(lClass.isOn()){
		    try {
			String classDN = "ClassDefinition/"+lClass.getName();

			String attrPrefix = "AttributeDefinition/";
			String attrDN = "";
			ArrayList<String> allAttrs = new ArrayList<String>();
			allAttrs.addAll(lClass.getMayAttr());
			allAttrs.addAll(lClass.getMustAttr());
			allAttrs.addAll(lClass.getNamingAttr());
			// This pass only looks up and logs the attributes a class names. It writes nothing;
			// attribute definitions come from the first loop.
			for (String ldapAttr : allAttrs) {
			    try {
				attrDN = attrPrefix+ldapAttr;
				if( ((DirContext)schema.lookup(attrDN)).getAttributes("") != null ){
				    logger.trace("Existing schema attribute: " + ldapAttr );
                                    logger.trace(((DirContext) schema.lookup(attrDN)).getAttributes(""));
				}
		
			    } catch (Exception e) {
                                logger.debug("Created schema attribute: " + ldapAttr );
			    }
			}

			try {
			    // As with attributes, a failed lookup or a failed replace leads to creating the
			    // class definition.
			    if( ((DirContext)schema.lookup(classDN)).getAttributes("") != null ){
                                logger.trace("Class exists, updating: " + classDN);
				schema.modifyAttributes(classDN, DirContext.REPLACE_ATTRIBUTE, lClass.getBasicAttributes() );
			    }
			} catch (Exception e) {
			    schema.createSubcontext(classDN, lClass.getBasicAttributes());
			    logger.debug("Created schema class: " + lClass.getName() );

			}
		    } catch (Exception e) {
                        logger.error("ERROR: Updating schema: (" + lClass.getName() + "): " + e.getMessage());
		    }
		}
	    }

	} catch (Exception ex) {
            logger.error("ERROR: LDAP: " + ex.getMessage());
        }finally {
            if (ldapCon != null) {
                ldapManager.freeLDAPConnection(ldapCon);
            }
        }
    }
}
