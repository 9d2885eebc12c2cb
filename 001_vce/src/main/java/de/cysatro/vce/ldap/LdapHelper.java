package de.cysatro.vce.ldap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.webservices.RequestException;
import de.cysatro.vce.world.MasterBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eltalio.ldap.LdapAdapterException;
import org.eltalio.ldap.LdapConnector;

/**
 *Class to handle LDAP-Specific actions. Mostly wrapper methods are included.
 *@see LdapManager
 *@see SchemaExtender
 */
public class LdapHelper {

	protected static Logger logger = LogManager.getLogger(LdapHelper.class.getName());

	private LdapManager ldapManager;
	private VCEEnv vceEnv;

	private static final ConcurrentHashMap<String, String> class2Naming = new ConcurrentHashMap<String, String>();

	static {
		class2Naming.put("organization", "o");
		class2Naming.put("organizationalunit", "ou");
		class2Naming.put("inetorgperson", "cn");
		class2Naming.put("groupofnames", "cn");
		class2Naming.put("nrfrole", "cn");
		class2Naming.put("country", "c");
	}

	/**
	 * Constructor.
	 * Initializes the schema extender which checks if LDAP Schema Extensions as
	 * defined in class SchemaExtender have been created and creates them if 
	 * necessary. 
	 */
	public LdapHelper(LdapManager ldapManager, VCEEnv vceEnv) {
		this.ldapManager = ldapManager;
		this.vceEnv = vceEnv;
		logger.debug("Initialized LDAPHelper");
		logger.debug("Starting SchemaExtender");
		//This initializes the schema extensions needed for VCE
		SchemaExtender schemaExtender = new SchemaExtender(ldapManager);
		schemaExtender.updateSchema();
	}

	/**
	 * Escapes characters with a special meaning in LDAP search filters.
	 * @param value raw filter value
	 * @return escaped value, null if value is null
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Checks if dn exists in ldap
	 * @param dn
	 * @return true if object exists, false otherwise
	 * @throws Exception 
	 */
	protected boolean objectExists(String dn) throws Exception
	{
		LdapConnector ldapCon = null;
		try {
			ldapCon = ldapManager.getLDAPConnection();
			if (ldapCon == null) {
				logger.error("LDAP Connection is broken, please check LDAP Server state and parameter!");
				return false;
			}
			Attributes results = ldapCon.getAttributes(dn, new String[]{"objectClass"});

			if (results.size() > 0) {
				logger.trace("Ok Object Exists: " + dn);
				return true;
			} else {
				return false;
			}
		} catch (NameNotFoundException e) {
			logger.trace("objectExists: Object does not exist: " + e.getMessage());
			return false;
		} finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}
	}
	
	/**
	 * Searches below baseDn for an object of the given vceType
	 * @param baseDn
	 * @param vceType
	 * @return DN of the first object found, null otherwise
	 * @throws Exception 
	 */
	protected String objectExists(String baseDn, int vceType) throws Exception
	{
		LdapConnector ldapCon = null;
		try {
			ldapCon = ldapManager.getLDAPConnection();
			if (ldapCon == null) {
				logger.error("LDAP Connection is broken, please check LDAP Server state and parameter!");
				return null;
			}
			NamingEnumeration<SearchResult> results = ldapCon.searchRecursive(baseDn, "(&(objectClass=*)(vceType=" + vceType + "))", new String[] {"objectClass"});

			if (results.hasMore()) {
				SearchResult rs = results.next();
				logger.trace("Ok Object Exists: " + rs.getNameInNamespace());
				return rs.getNameInNamespace();
			} else {
				return null;
			}
		} catch (NameNotFoundException e) {
			logger.trace("objectExists: Object does not exist: " + e.getMessage());
			return null;
		} finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}
	}

	/**
	 * Searches below baseDn for an object of the given vceType and cn
	 * @param baseDn
	 * @param cn
	 * @param vceType
	 * @return DN of the first object found, null otherwise
	 * @throws Exception 
	 */
	protected String objectExistsByCN(String baseDn, String cn, int vceType) throws Exception
	{
		LdapConnector ldapCon = null;
		try {
			ldapCon = ldapManager.getLDAPConnection();
			if (ldapCon == null) {
				logger.error("LDAP Connection is broken, please check LDAP Server state and parameter!");
				return null;
			}
			NamingEnumeration<SearchResult> results = ldapCon.searchRecursive(baseDn, "(&(objectClass=*)(vceType=" + vceType + ")(cn="+escapeFilterValue(cn)+"))", new String[] {"objectClass"});

			if (results.hasMore()) {
				SearchResult rs = results.next();
				logger.trace("Ok Object Exists: " + rs.getNameInNamespace());
				return rs.getNameInNamespace();
			} else {
				return null;
			}
		} catch (NameNotFoundException e) {
			logger.trace("objectExists: Object does not exist: " + e.getMessage());
			return null;
		} finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}
	}
	
	/**
	 * Searches below baseDn for an object of the given vceType and vceID
	 * @param baseDn
	 * @param vceID
	 * @param vceType
	 * @return DN of the first object found, null otherwise
	 * @throws Exception 
	 */
	protected String objectExistsByVceID(String baseDn, String vceID, int vceType) throws Exception
	{
		LdapConnector ldapCon = null;
		try {
			ldapCon = ldapManager.getLDAPConnection();
			if (ldapCon == null) {
				logger.error("LDAP Connection is broken, please check LDAP Server state and parameter!");
				return null;
			}
			NamingEnumeration<SearchResult> results = ldapCon.searchRecursive(baseDn, "(&(objectClass=*)(vceType=" + vceType + ")(vceID="+escapeFilterValue(vceID)+"))", new String[] {"objectClass"});

			if (results.hasMore()) {
				SearchResult rs = results.next();
				logger.trace("Ok Object Exists: " + rs.getNameInNamespace());
				return rs.getNameInNamespace();
			} else {
				return null;
			}
		} catch (NameNotFoundException e) {
			logger.trace("objectExists: Object does not exist: " + e.getMessage());
			return null;
		} finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}
	}
	
	/**
	 * Get the DN of the user with the given cn
	 * @param cn
	 * @return DN of the user, null if not found
	 */
	public String getUserDNS(String cn)
	{
		String userDN = null;
		LdapConnector ldapCon = null;
		try {
			ldapCon = ldapManager.getLDAPConnection();
			if (ldapCon == null) {
				logger.error("LDAP Connection is broken, please check LDAP Server state and parameter!");
				return null;
			}
			NamingEnumeration<SearchResult> results = ldapCon.searchRecursive(VCEEnv.vceProperties.getProperty("vce.ldap.base"), "(&(objectClass=inetorgperson)(cn=" + escapeFilterValue(cn) + "))");

			while (results.hasMore()) {

				SearchResult res = results.next();
				userDN = res.getNameInNamespace();
			}
		} catch (Exception e) {
			logger.error("failed getUserDN: " + e.getMessage());
		} finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}

		return userDN;
	}


	/**
	 * Helper method to count entry of a given LDAP class in a
	 * given subtree of the LDAP tree.
	 * @param baseDn
	 * @param className
	 * @return
	 * @throws Exception
	 */
	protected int getNumberOfAllS(String baseDn, String className) throws Exception {

		int count = 0;

		LdapConnector ldapCon = null;
		try {
			ldapCon = ldapManager.getLDAPConnection();
			NamingEnumeration<SearchResult> results = ldapCon.searchRecursive(baseDn, "(objectClass=" + className + ")", new String[0]);

			while (results.hasMore()) {

				results.next();
				count++;
			}
		} catch (NamingException e) {
			logger.error("getNumberOfAll error: " + e.getMessage());		
		} finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}
		return count;
	}

	/**
	 * Helper method to count the results of a given search in a specified LDAP subtree.
	 * @param filter
	 * @param baseDn
	 * @return
	 * @throws Exception
	 */
	protected int getNumberOfFilterS(String filter, String baseDn) throws Exception {

		int count = 0;

		LdapConnector ldapCon = null;
		try {
			ldapCon = ldapManager.getLDAPConnection();

			NamingEnumeration<SearchResult> results = ldapCon.searchRecursive(baseDn, filter, new String[0]);

			while (results.hasMore()) {

				results.next();
				count++;
			}
		} catch (NamingException e) {
			logger.error("getNumberOfFilter error: " + e.getMessage());		
		} finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}
		return count;
	}

	/**
	 * Returns the values of a multi-value attribute as a list of Strings.
	 * @param objectDN
	 * @param attrName
	 * @return
	 */
	public ArrayList<String> getAttributeS(String objectDN, String attrName) {
		ArrayList<String> result 	= new ArrayList<String>();
		LdapConnector ldapCon = null;

		try {
			ldapCon = ldapManager.getLDAPConnection();
			logger.trace("Getting attribute " + attrName + " for " + objectDN);
			Attributes attrs 	= ldapCon.getAttributes(objectDN, new String[]{attrName});
			Attribute attr 		= attrs.get(attrName);

			if (attr != null) {
				NamingEnumeration<?> e = attr.getAll();

				while (e.hasMore()) {
					result.add((String) e.next());
				}
			}
			logger.trace("returning " + result.size() + " attribute values");
		} catch (Exception e) {
			logger.error("Error getting attributes for object " + objectDN + ": " + e.getMessage());	
		} finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}
		return result;
	}

	/**
	 * Returns objectDN's LDAP Attributes.
	 * 
	 * @param objectDN
	 * @return
	 */
	protected Attributes getAttributes(String objectDN) {
		LdapConnector ldapCon = null;
		try {
			ldapCon = ldapManager.getLDAPConnection();
			logger.trace("Getting attributes for " + objectDN);
			Attributes attrs	= ldapCon.getAttributes(objectDN, null);
			logger.trace("returning " + attrs.size() + " attribute values");
			return attrs;
		} catch (Exception e) {
			logger.error("Error getting attributes for object " + objectDN + ": " + e.getMessage());	
			return null;
		}  finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}
	}

	/**
	 * Converts a Attribute to a ArrayList of String
	 * @param attr Attribute
	 * @return ArrayList of String
	 * @throws NamingException
	 */
	protected static ArrayList<String> convertAttributeToListS(Attribute attr) throws NamingException
	{
		ArrayList<String> result = new ArrayList<String>();

		if (attr != null) {
			NamingEnumeration<?> e = attr.getAll();

			while (e.hasMore()) {
				result.add((String) e.next());
			}
		}
		return result;
	}

	/**
	 * Checks if the given DN is a value in the given Attribute
	 * @param attr Attribute
	 * @param dn DN
	 * @return true if DN is a value of the attribute
	 * @throws NamingException
	 */
	protected static boolean containsDN(Attribute attr, String dn) throws NamingException
	{
		ArrayList<String> result = convertAttributeToListS(attr);

		if (result != null) {
			for (String value : result) {
				if (value.equalsIgnoreCase(dn)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get the GUID of objectDN as formatted String.
	 * @param objectDN
	 * @return
	 */
	protected String getObjectIDS(String objectDN) {
		String result = null;
		LdapConnector ldapCon = null;
		try {
			ldapCon = ldapManager.getLDAPConnection();
			if (ldapCon == null) {
				logger.error("LDAP Connection is broken, please check LDAP Server state and parameter!");
				return null;
			}
			logger.trace("Getting objectID for " + objectDN);
			Attributes attrs;
			attrs 		= ldapCon.getAttributes(objectDN, new String[]{"GUID"});
			Attribute attr = attrs.get("GUID");
			if (attr != null) {
				result = LdapHelper.convertGuid((byte[])attr.get());
			}
		} catch (Exception e) {
			logger.error("Error getting objectID for object " + objectDN + ": " + e.getMessage());
		} finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}
		return result;
	}

	/**
	 * Returns all related objects of a given objectDN.
	 * 
	 * @param objectDN
	 * 
	 * @return
	 */
	public ArrayList<MasterBean> getRelatedObjectsS(String objectDN, int beanType) {
		ArrayList<MasterBean> result 	= new ArrayList<MasterBean>();
		LdapConnector ldapCon = null;
		try {
			ldapCon = ldapManager.getLDAPConnection();

			if (objectDN == null) {
				objectDN = VCEEnv.vceProperties.getProperty("vce.ldap.base");
			}
			String filter = "(&(objectClass=*)(vCEtype=" + beanType + ")(!(vceResType=vce3exam)))";


			logger.trace("LDAP: Getting children with filter: " + filter);
			NamingEnumeration<SearchResult> nenum = ldapCon.searchRecursive(objectDN, filter, new String[]{"GUID"});

			while (nenum != null && nenum.hasMore()) {
				SearchResult res = nenum.next();
				Attribute attr = res.getAttributes().get("GUID");
				LdapHelper.convertGuid((byte[])attr.get());
				result.add(getObject(res.getNameInNamespace()));
			}
			logger.trace("LDAP: Returning " + result.size() + " children for vceType: " + VCEType.getConstantName(beanType));
		} catch (Exception e) {
			logger.error("Error getting related objects for object " + objectDN + ": " + e.getMessage());
		} finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}
		return result;
	}


	public ArrayList<MasterBean> getGroupMembers(String objectDN, int beanType) {
		ArrayList<MasterBean> result 	= new ArrayList<MasterBean>();
		LdapConnector ldapCon = null;
		try {
			ldapCon = ldapManager.getLDAPConnection();
			logger.trace("LDAP: Getting members of: " + objectDN);
			Attributes memberAttrs 	= ldapCon.getAttributes(objectDN, new String[]{"member"});
			Attribute memberAttr	= memberAttrs.get("member");
			if (memberAttr != null) {
				for (int i=0; i<memberAttr.size(); i++) {
					result.add( getObject((String) memberAttr.get(i)));
				}
			}
			logger.trace("LDAP: Returning " + result.size() + " members for vceType: " + VCEType.getConstantName(beanType));
		} catch (Exception e) {
			logger.error("Error getting group member objects for object " + objectDN + ": " + e.getMessage());
		} finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}
		return result;
	}

	/**
	 * Returns the objects referenced by the DN values of the given attribute.
	 * @param objectDN
	 * @param attributeName name of the attribute holding the DNs
	 * @return ArrayList of MasterBeans, one for each referenced DN
	 */
	public ArrayList<MasterBean> getDNMembersS(String objectDN, String attributeName) {
		ArrayList<MasterBean> result 	= new ArrayList<MasterBean>();
		LdapConnector ldapCon = null;
		try {
			ldapCon = ldapManager.getLDAPConnection();
			logger.trace("LDAP: Getting dn's of: " + objectDN);
			Attributes memberAttrs 	= ldapCon.getAttributes(objectDN, new String[]{attributeName});
			Attribute memberAttr	= memberAttrs.get(attributeName);
			if (memberAttr != null) {
				for (int i=0; i<memberAttr.size(); i++) {
					result.add( getObject((String) memberAttr.get(i)));
				}
			}
			logger.trace("LDAP: Returning " + result.size() + " dn's for attribute: " + attributeName);
		} catch (Exception e) {
			logger.error("Error getting related objects for object " + objectDN + ": " + e.getMessage());
		} finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}
		return result;
	}

	/**
	 * Takes the attributes of an LDAP Object and retrieves the correct naming attribute.
	 * For some classes, default naming attributes are defined in class2Naming. It 
	 * is not possible to register different naming attributes for the same class.
	 * 
	 * @param attrs
	 * @return the naming attribute
	 * @throws NamingException
	 */
	public String getNamingAttributeS(Attributes attrs) throws NamingException
	{
		String namingAttr = "CN";

		if (attrs != null) {
			NamingEnumeration<?> nenum = attrs.get("objectClass").getAll();

			while (nenum.hasMore()) {
				String objClass = (String) nenum.next();

				if (class2Naming.containsKey(objClass.toLowerCase())) {
					namingAttr = class2Naming.get(objClass.toLowerCase());
				}
			}
		}
		return namingAttr;
	}

	/**
	 * Checks, if the userDN/userPAssword are valid credentials
	 * @param userName
	 * @param userDN
	 * @param userPass
	 * @throws RequestException if the bind fails
	 */
	public void checkBind(String userName, String userDN, String userPass) throws RequestException
	{
		try {
			logger.trace("LDAP: checking bind for: " + userDN);
			boolean useSSL = Boolean.parseBoolean(VCEEnv.vceProperties.getProperty("vce.ldap.useSSL", "true"));

			String prefix = "ldap://";

			if (useSSL) {
				prefix = "ldaps://";
			}
			String url = VCEEnv.vceProperties.getProperty("vce.ldap.server", "127.0.0.1") + ":" + VCEEnv.vceProperties.getProperty("vce.ldap.port", "636");

			// A simple bind with an empty password is an unauthenticated bind.
			if (userPass == null || userPass.isEmpty()) {
				throw new Exception("empty password");
			}
			LdapConnector con = new LdapConnector(userDN, userPass, new String[]{prefix + url}, useSSL);
			boolean connected = con.isConnected();
			con.close();

			if (connected) {
				logger.debug("LDAP: bind success for: " + userDN);
			} else {
				throw new Exception("not connected");
			}

		} catch (Exception e) {
			logger.error("LDAP: bind failed for: " + userName + ": " + e.getMessage());
			ConcurrentHashMap<String, String> objects = new ConcurrentHashMap<String, String>();
			objects.put("%param1%", userName);

			throw new RequestException(6001, "LDAP: bind failed for: %param1%", objects);
		}
	}

	/**
	 * Retrieves the object with all attributes matching objectDN from LDAP
	 * @param objectDN
	 * @return
	 */
	protected MasterBean getObject(String objectDN) {

		MasterBean result 	= null;
		LdapConnector ldapCon = null;

		try {
			logger.trace("LDAP: Query for object " + objectDN);
			ldapCon = ldapManager.getLDAPConnection();
			Attributes attrs 	= ldapCon.getAttributes(objectDN, null);
			//create a new instance of this bean and set all attributes from LDAP
			MasterBean newChild = VCEType.typeMap.get(Integer.parseInt(attrs.get("vceType").get(0).toString())).getDeclaredConstructor().newInstance();
			newChild.setAttributes(attrs);
			newChild.setDN(objectDN);
			newChild.setType(Integer.parseInt(attrs.get("vceType").get(0).toString()));
			//retrieve LDAP GUID and set property
			attrs 	= ldapCon.getAttributes(objectDN, new String[]{"GUID","createTimestamp","modifyTimestamp"});
			Attribute attr = attrs.get("GUID");

			newChild.setLdapGUID(convertGuid((byte[])attr.get()));
			try {
				if (attrs.get("createTimestamp") != null) {
					String value = attrs.get("createTimestamp").get().toString();

					newChild.setCreateTimestamp(Long.parseLong(value.replace("Z", "")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			newChild.transferAttributesToInstanceVars();

			result = newChild;
			logger.trace("LDAP: Returning object " + objectDN + " with " + newChild.getAttributes().size() + " attributes");
		} catch (Exception e) {
			logger.error("Error getting object " + objectDN + ": " + e.getMessage());
		} finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}
		return result;
	}

	/**
	 * Returns the value of the attribute fullName for objectDN from LDAP.
	 * @deprecated 
	 * @param objectDN
	 * @return value of the attribute fullName
	 */
	@Deprecated
	protected String getFullName(String objectDN) {
		String fullname = "";
		LdapConnector ldapCon = null;

		try {
			ldapCon = ldapManager.getLDAPConnection();
			Attributes attrs 	= ldapCon.getAttributes(objectDN, new String[]{"fullName"});
			fullname = attrs.get("fullName").get(0).toString();
		} catch (Exception e) {
			logger.error("Error getting fullName for object " + objectDN + ": " + e.getMessage());
		} finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}
		return fullname;
	}

	/**
	 * Write an object's attributes back to the directory. 
	 * 
	 * @param objectDN 		The objectDN we want to write the values to.
	 * @param attrs 		The attributes to write
	 * @param doReplace 	If set to true, the attributes get replaced, if set to false, the attribute values get added
	 * @return true if successful, false if unsuccessful.
	 */
	protected boolean writeAttributesS(String objectDN, Attributes attrs, boolean doReplace) {
		LdapConnector ldapCon = null;

		try {
			ldapCon = ldapManager.getLDAPConnection();
			if (objectDN == null) throw new LdapAdapterException("DN must be set!");
			if (doReplace) {
				logger.trace("LDAP: Writing attributes with op REPLACE: " + objectDN);
				ldapCon.modify(objectDN, attrs);
			} else {
				logger.trace("LDAP: Writing attributes with op ADD: " + objectDN);
				ldapCon.modifyadd(objectDN, attrs);
			}
			return true;
		} catch (Exception e) {
			logger.trace(attrs);
			logger.warn("Error writing or replacing attribute for: " + objectDN + ": " + e.getMessage());
			return false;
		} finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}
	}

	/**
	 * Converts a binary GUID into its string form, swapping the byte order of the first three groups.
	 * @param guid
	 * @return
	 */
	protected static String convertGuid(byte[] guid) {

		char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

		String hex = "";
		for (int i = 0; i < guid.length; i++) {
			byte octet = guid[i];
			hex = hex + digits[(octet >> 4) & 0xF];
			hex = hex + digits[octet & 0xF];
		}

		return (hex.substring(6, 8) + hex.substring(4, 6) + hex.substring(2, 4) + hex.substring(0, 2) + '-'
				+ hex.substring(10, 12) + hex.substring(8, 10) + '-'
				+ hex.substring(14, 16).toLowerCase()
				+ hex.substring(12, 14).toLowerCase() + '-'
				+ hex.substring(16, 20) + '-' + hex.substring(20)); 
	}


	/**
	 * Clear attributes of any information, the corresponding attribute might contain at the moment.
	 * 
	 * @param objectDN
	 * @param attrs
	 * @return
	 */
	protected boolean clearAttributesS(String objectDN, Attributes attrs) {
		LdapConnector ldapCon = null;

		try {
			ldapCon = ldapManager.getLDAPConnection();
			if (objectDN == null) throw new LdapAdapterException("DN must be set!");
			logger.trace("LDAP: Clearing attributes with op DEL: " + objectDN);

			ldapCon.modifydel(objectDN, attrs);

			return true;
		} catch (Exception e) {
			logger.error("LDAP: Clearing attributes with op DEL: " + objectDN + ": " + e.getMessage());
			return false;
		} finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}
	}

	/**
	 * Creates a new object in the LDAP by the given attributes.
	 * 
	 * @param objectDN
	 * @param attrs
	 * @return
	 */
	protected boolean createObject(String objectDN, Attributes attrs) {
		LdapConnector ldapCon = null;

		try {
			ldapCon = ldapManager.getLDAPConnection();
			if (objectDN == null) throw new LdapAdapterException("DN must be set!");
			logger.trace("LDAP: Creating object with attributes: " + objectDN);
			logger.trace("LDAP Attributes:" + attrs);
			ldapCon.createObject(objectDN, attrs);
			logger.debug("LDAP: Created object with attributes: " + objectDN);
			return true;
		} catch (Exception e) {
			logger.error("Error creating object " + objectDN + ": " + e.getMessage());
			return false;
		} finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}
	}


	/**
	 * Renames the object to newName
	 * 
	 * @param objectDN 		The objectDN which we want to rename.
	 * @param newName 		The new CN of the object
	 * @return the new DN if successful, null if unsuccessful
	 */
	public String renameObjectS(String objectDN, String newName) {
		LdapConnector ldapCon = null;

		try {
			ldapCon = ldapManager.getLDAPConnection();
			if (objectDN == null) throw new LdapAdapterException("DN must be set!");

			logger.trace("LDAP: Renaming object: " + objectDN);
			logger.trace("New Name:" + newName);

			String pathDN 	= objectDN.substring(objectDN.indexOf(","));
			String newDN 	= "CN=" + Rdn.escapeValue(newName) + pathDN;
			logger.trace("New DN:" + newDN);
			ldapCon.rename(objectDN, newDN);

			logger.debug("LDAP: Renamed object to: " + newDN);
			return newDN;

		} catch (Exception e) {
			logger.error("Error renaming object " + objectDN + ": " + e.getMessage());
			return null;
		} finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}
	}

	/**
	 * Deletes the object as defined in objectDN.
	 * 
	 * @param objectDN 		The objectDN which we want to remove.
	 * @return true if successful, false if unsuccessful
	 */
	protected boolean deleteObject(String objectDN) {
		LdapConnector ldapCon = null;

		try {
			ldapCon = ldapManager.getLDAPConnection();
			if (objectDN == null) throw new LdapAdapterException("DN must be set!");

			logger.trace("LDAP: Deleting object: " + objectDN);
			ldapCon.remove(objectDN);

			logger.debug("LDAP: Object deleted: " + objectDN);
			return true;

		} catch (Exception e) {
			logger.error("Error deleting object " + objectDN + ": " + e.getMessage());
			return false;
		} finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}
	}


	/**
	 * Create a container for a specific type of objects
	 * @param containerType
	 * @param schoolDn
	 * @return objectDN of the container
	 * @throws Exception 
	 */
	protected String createContainer(int containerType, String schoolDn) throws Exception {
		if (schoolDn == null) {
			throw new RequestException(6012, "Missing School, please provide correct parents");
		}

		String defaultContainerDN = vceEnv.getWorldController().getContainerDN(containerType, schoolDn);

		if (vceEnv.getLdapHelper().objectExists(schoolDn, containerType) != null) {
			return vceEnv.getLdapHelper().objectExists(schoolDn, containerType);
		}

		if (vceEnv.getLdapHelper().objectExists(defaultContainerDN)) {
			logger.trace("Object container exists: " + defaultContainerDN);
		} else {
			vceEnv.getLdapHelper().createContainerS(containerType, defaultContainerDN );
		}
		return defaultContainerDN;
	}

	/**
	 * This method can be used to get a container for a specific object. The method checks for the right
	 * container name and returns the right LDAP-objectDN
	 * @param containerType
	 * @param schoolDn
	 * @throws Exception 
	 */
	protected String getContainer(int containerType, String schoolDn) throws Exception {
		if (schoolDn == null) {
			throw new RequestException(6012, "Missing School, please provide correct parents");
		}  
		String defaultContainerDN = vceEnv.getWorldController().getContainerDN(containerType, schoolDn);

		if (vceEnv.getLdapHelper().objectExists(schoolDn, containerType) != null) {
			return vceEnv.getLdapHelper().objectExists(schoolDn, containerType);
		}

		if (vceEnv.getLdapHelper().objectExists(defaultContainerDN)) {
			logger.trace("Object container exists: " + defaultContainerDN);
		}

		return defaultContainerDN;
	}

	/**
	 * Create a container for a specific type of objects
	 * @param containerType
	 * @param containerDN
	 * @return true if successful, false if unsuccessful
	 */
	protected boolean createContainerS(int containerType, String containerDN) {
		LdapConnector ldapCon = null;
		String objectDN = null;

		try {
			ldapCon = ldapManager.getLDAPConnection();
			objectDN = containerDN;
			BasicAttributes attrs = new BasicAttributes();

			attrs.put(new BasicAttribute("vceType", ""+containerType));
			attrs.put( new BasicAttribute("description", "Type: " + containerType));

			BasicAttribute objClass = new BasicAttribute("objectClass");
			objClass.add("organizationalUnit");
			objClass.add("vceExtensions");
			attrs.put( objClass);

			logger.trace("LDAP: Creating object with attributes: " + containerType);
			ldapCon.createObject(containerDN, attrs);
			logger.debug("LDAP: Created object with attributes: " + containerType);
			return true;
		} catch (Exception e) {
			logger.error("Error creating object " + objectDN + ": " + e.getMessage());
			return false;
		} finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}
	}

	/**
	 * Helper method to get LDAPtree of root-entry
	 * @return
	 * @throws Exception
	 */
	public String getTreeS() throws Exception {
		String result = "";

		LdapConnector ldapCon = null;
		try {
			ldapCon = ldapManager.getLDAPConnection();
			NamingEnumeration<SearchResult> results = ldapCon.searchRecursive("", "(t=*)");

			while (results.hasMore()) {

				SearchResult res = results.next();
				result = (String) res.getAttributes().get("t").get(0);
			}
		} catch (NameNotFoundException e) {
			logger.trace("objectExists: TreeRootObject does not exist: " + e.getMessage());
			return result;
		} finally {
			if (ldapCon != null) {
				ldapManager.freeLDAPConnection(ldapCon);
			}
		}
		return result;
	}

	/**
	 * Gets the currently set password policy of the given container.
	 * @param	school	the school the container belongs to
	 * @param	containerType	the object type for which the password policy should be returned
	 * @return	a JSON string with the attributes relevant to the password policy. "{}" if this container has no password
	 * 			policy.
	 */
	public String getPasswordPolicyJson(MasterBean school, int containerType) throws Exception {
		String retVal = "{}";
		String pwPolicyDN = "";
		String containerDN = getContainer(containerType, school.getDN());
		ObjectWriter mapper = new ObjectMapper().writer();

		if (objectExists(containerDN)) {
			try {
				logger.trace("Associated Password Policy Container is " + containerDN);
				pwPolicyDN = getAttributeS(containerDN, "nspmPasswordPolicyDN").get(0);
				
				if (	pwPolicyDN == null ||
						pwPolicyDN.isEmpty()) {
					return retVal;
				}
				Attributes attributes = getAttributes(pwPolicyDN);

				if (attributes != null) {
					Map<String, String> attrs = new HashMap<String, String>();
					NamingEnumeration<? extends Attribute> nenum = attributes.getAll();

					while (	  	nenum != null
							&& nenum.hasMore()) {

						Attribute attr = nenum.next();
						if (	attr.getID().indexOf("password") > -1 ||
								attr.getID().indexOf("nspm") > -1) {
							logger.trace("PwPolicy Attribute " + attr.getID());
							attrs.put(attr.getID(), (String)attr.get(0));
						}
					}
					retVal = mapper.writeValueAsString(attrs);
				}
			} catch (Exception e) {
				logger.error("getPasswordPolicyJson: Error on DN " + containerDN + " (" + containerType + ") - " + e.getMessage());
				retVal = "{}";
			}
		}
    
		return retVal;
	}
}
