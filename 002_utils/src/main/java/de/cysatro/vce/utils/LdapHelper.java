/*
 * Wraps directory access for the rest of the program on top of the shared connection pool in
 * LdapManager. Nearly every instance method borrows a connector from LdapManager, runs one search,
 * read, write, rename or delete, and hands the connector back in a finally block, so no connection
 * is kept between calls. Searches build filter strings, escaping user-supplied names and IDs
 * through escapeFilterValue, and return matching DNs, counts, a first or last match, or attribute
 * values. Static helpers turn attribute values into string lists and binary GUID values into
 * dashed hex text. The container methods compute an organizational-unit DN below a school DN, look
 * for an existing one and create it when missing.
 */
package de.cysatro.vce.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eltalio.ldap.LdapAdapterException;
import org.eltalio.ldap.LdapConnector;

public class LdapHelper {
    protected static Logger logger = LogManager.getLogger(LdapHelper.class.getName());

    /**
     * Source and sink of every pooled connector used here; set once in the constructor and shared
     * by all instance methods except checkBind, which opens its own connection.
     */
    private LdapManager ldapManager;
    /**
     * Maps lowercase objectClass names to the attribute type that names such an entry in its RDN,
     * for example inetorgperson to cn and country to c; filled once by the static block below and
     * never changed afterwards here.
     */
    private static final ConcurrentHashMap<String, String> class2Naming = new ConcurrentHashMap<>();

    static {
        class2Naming.put("organization", "o");
        class2Naming.put("organizationalunit", "ou");
        class2Naming.put("inetorgperson", "cn");
        class2Naming.put("groupofnames", "cn");
        class2Naming.put("nrfrole", "cn");
        class2Naming.put("country", "c");
    }

    /**
     * @param ldapMan
     *             Verwalter des LDAP-ConnectionPools
     */
    public LdapHelper(LdapManager ldapMan) {
        ldapManager = ldapMan;
        logger.debug("Initialized LDAPHelper");
        logger.debug("Starting SchemaExtender");
    }

    /**
     * Maskiert Sonderzeichen eines Wertes fuer die Verwendung in einem LDAP-Suchfilter
     * @param value
     * @return
     */
    private static String escapeFilterValue(String value) {
        // A null value comes back as null instead of an empty string.
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder();
        // Each special character becomes a backslash plus two hex digits, so "a*(b)" turns into
        // "a\2a\28b\29" and matches literally instead of acting as a wildcard or group. The
        // backslash itself is escaped too, so an existing backslash is not read as the start of an
        // escape. Every other character, including non-ASCII, is copied unchanged.
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }


    /**
     * Gibt alle Objekte eines bestimmten Types als String-Liste zurueck
     *
     * @param objectDN
     * @param beanType
     * @return
     */
    public ArrayList<String> getRelatedObjects(String objectDN, int beanType) {
        // Errors are only logged, so an empty list can mean either no match or a failed search;
        // callers cannot tell the two apart.
        ArrayList<String> result =new ArrayList<String>();
        LdapConnector ldapCon = null;
        try {
            ldapCon = ldapManager.getLDAPConnection();
            // beanType is an int, so it needs no escaping; beanType 5 gives
            // (&(objectClass=*)(vCEtype=5)(!(vceResType=vce3exam))). LDAP attribute names ignore
            // case, so vCEtype and the vceType used elsewhere name the same attribute.
            String filter = "(&(objectClass=*)(vCEtype="+beanType+")(!(vceResType=vce3exam)))";
            logger.trace("LDAP: Getting children with filter: "+filter);
            // Only GUID is requested, which keeps the returned entries small; the DN itself comes
            // from the search result, not from an attribute.
            NamingEnumeration<SearchResult> nenum = ldapCon.searchRecursive(objectDN,filter,new String[] {"GUID"});
            while (nenum != null && nenum.hasMore()) {
                SearchResult res = nenum.next();
                // An entry without a GUID value, or with one too short for convertGuid, throws
                // here; the catch block then ends the loop, and the DNs gathered so far are still
                // returned.
                Attribute attr=res.getAttributes().get("GUID");
                convertGuid((byte[]) attr.get());
                // getNameInNamespace yields the full DN of the entry, which is what callers store
                // and pass back into the other methods.
                result.add(res.getNameInNamespace());
            }
            logger.trace("LDAP: Returning " +result.size()+" children for vceType: "+VCEType.getConstantName(beanType));
        } catch (Exception e) {
            logger.error("Error getting related objects for object "+objectDN+": "+e.getMessage());
        } finally {
            // The null check keeps a failed borrow from being freed; freeLDAPConnection returns
            // the connector to the pool, or closes it if the pool was dropped in the meantime.
            if (ldapCon!=null)
                ldapManager.freeLDAPConnection(ldapCon);
        }
        return result;
    }

    /**
     * Gibt alle Objekte zu einer DN zurueck. Ausnahmen werden hier nicht beachtet!
     * @param objectDN
     * @return
     */
    public ArrayList<String> getAllObjectsWithoutExtensions(String objectDN) {
        ArrayList<String> result =new ArrayList<String>();
        LdapConnector ldapCon = null;
        try {
            ldapCon = ldapManager.getLDAPConnection();
            // Leaves out every entry whose objectClass includes vceExtensions, which
            // createContainer adds to each container it creates, so those containers are not part
            // of the result.
            String filter = "(&(!(objectClass=vceExtensions))(!(vceResType=vce3exam)))";
            logger.trace("LDAP: Getting children with filter: "+filter);
            NamingEnumeration<SearchResult> nenum = ldapCon.searchRecursive(objectDN,filter,new String[] {"GUID"});
            while (nenum != null && nenum.hasMore()) {
                SearchResult res = nenum.next();
                Attribute attr=res.getAttributes().get("GUID");
                convertGuid((byte[]) attr.get());

                result.add(res.getNameInNamespace());
            }
            logger.trace("LDAP: Returning " +result.size());
        } catch (Exception e) {
            logger.error("Error getting related objects for object "+objectDN+": "+e.getMessage());
        } finally {
            if (ldapCon!=null)
                ldapManager.freeLDAPConnection(ldapCon);
        }
        return result;
    }


    /**
     * Gibt alle Objekte zu einer DN und einem bestimmten Filter zurueck. Ausnahmen werden hier nicht beachtet!
     * @param filterAttribute
     * @param objectDN
     * @return
     */
    public ArrayList<String> getAllObjectsWithFilter(String filterAttribute, String objectDN) {
        ArrayList<String> result =new ArrayList<String>();
        LdapConnector ldapCon = null;
        try {
            ldapCon = ldapManager.getLDAPConnection();
            // A presence test on filterAttribute: an attribute name such as mail gives
            // (&(mail=*)(!(vceResType=vce3exam))), matching any entry that holds at least one
            // value of it. Note the parameter order, attribute first and base DN second.
            String filter = "(&("+filterAttribute+"=*)(!(vceResType=vce3exam)))";

            logger.trace("LDAP: Getting children with filter: "+filter);
            NamingEnumeration<SearchResult> nenum = ldapCon.searchRecursive(objectDN,filter,new String[] {"GUID"});
            while (nenum != null && nenum.hasMore()) {
                SearchResult res = nenum.next();
                Attribute attr=res.getAttributes().get("GUID");
                convertGuid((byte[]) attr.get());

                result.add(res.getNameInNamespace());
            }
            logger.trace("LDAP: Returning " +result.size());
        } catch (Exception e) {
            logger.error("Error getting related objects for object "+objectDN+": "+e.getMessage());
        } finally {
            if (ldapCon!=null)
                ldapManager.freeLDAPConnection(ldapCon);
        }
        return result;
    }

    /**
     * Prueft, ob ein Objekt mit der angegebenen DN vorhanden ist
     *
     * @param dn
     * @return
     */
    public boolean objectExists(String dn) throws Exception {
        // Unlike the list methods, only NameNotFoundException is turned into false; any other
        // failure, including a failed borrow, reaches the caller as an exception.
        LdapConnector ldapCon = null;
        try {
            ldapCon = ldapManager.getLDAPConnection();
            if (ldapCon==null) {
                logger.error("LDAP Connection is broken, please check LDAP Server state and parameter!");
                return false;
            }
            // objectClass is present on every directory entry, so an existing entry returns at
            // least one attribute and size() is above zero.
            Attributes results = ldapCon.getAttributes(dn, new String[] { "objectClass" });
            if (results.size() > 0) {
                logger.trace("Ok Object Exists: "+dn);
                return true;
            } else
                return false;
        } catch (NameNotFoundException e) {
            logger.trace("objectExists: Object does not exist: " + e.getMessage());
            return false;
        } finally {
            if (ldapCon!=null)
                ldapManager.freeLDAPConnection(ldapCon);
        }
    }

    /**
     * Im OE-Folder nach existierendem Objekt schauen
     *
     * @param baseDn
     * @param vceType
     * @return
     */
    public String objectExists(String baseDn, int vceType) throws Exception {
        // Returns the DN of the first entry of type vceType anywhere under baseDn, or null when
        // there is none or when baseDn itself is missing; other failures propagate.
        LdapConnector ldapCon = null;
        try {
            ldapCon = ldapManager.getLDAPConnection();
            if (ldapCon==null) {
                    logger.error("LDAP Connection is broken, please check LDAP Server state and parameter!");
                    return null;
            }
            NamingEnumeration<SearchResult> results = ldapCon.searchRecursive(baseDn,
                    "(&(objectClass=*)" + "(vceType=" + vceType + "))",
                    new String[] { "objectClass" });
            // Only the first result is used; if several entries match, which one comes first
            // depends on the server's result order.
            if (results.hasMore()) {
                SearchResult rs = results.next();
                logger.trace("Ok Object Exists: "+rs.getNameInNamespace());
               return rs.getNameInNamespace();
            }
            else
                return null;
        } catch (NameNotFoundException e) {
            logger.trace("objectExists: Object does not exist: " + e.getMessage());
           return null;
        } finally {
            if (ldapCon!=null)
                ldapManager.freeLDAPConnection(ldapCon);
        }
    }

    /**
     * Im oE-Folder nach existierendem Objekt schauen
     *
     * @param baseDn
     * @param cn
     * @param vceType
     * @return
     */
    public String objectExistsByCN(String baseDn, String cn, int vceType) throws Exception {
        LdapConnector ldapCon = null;
        try {
            ldapCon = ldapManager.getLDAPConnection();
            if (ldapCon==null) {
                logger.error("LDAP Connection is broken, please check LDAP Server state and parameter!");
                return null;
            }
            // cn goes through escapeFilterValue, so a name such as "a*" searches for the literal
            // text a* instead of every cn starting with a.
            NamingEnumeration<SearchResult> results = ldapCon.searchRecursive(baseDn,
                    "(&(objectClass=*)" + "(vceType=" + vceType + ")"+"(cn=" + escapeFilterValue(cn) + "))",
                    new String[] { "objectClass" });
            if (results.hasMore()) {
                SearchResult rs = results.next();
                logger.trace("Ok Object Exists: "+rs.getNameInNamespace());
                return rs.getNameInNamespace();
            }
            else
                return null;
        } catch (NameNotFoundException e) {
            logger.trace("objectExists: Object does not exist: " + e.getMessage());
            return null;
        } finally {
            if (ldapCon!=null)
                ldapManager.freeLDAPConnection(ldapCon);
        }
    }

    /**
     * Im oE-Folder nach existierendem Objekt schauen
     *
     * @param baseDn
     * @param vceID
     * @param vceType
     * @return
     */
    public String objectExistsByVceID(String baseDn, String vceID, int vceType) throws Exception {
        LdapConnector ldapCon = null;
        try {
            ldapCon = ldapManager.getLDAPConnection();
            if (ldapCon==null) {
                logger.error("LDAP Connection is broken, please check LDAP Server state and parameter!");
                return null;
            }
            // Same lookup as objectExistsByCN, but keyed on the escaped vceID value together with
            // vceType.
            NamingEnumeration<SearchResult> results = ldapCon.searchRecursive(baseDn,
                    "(&(objectClass=*)" + "(vceType=" + vceType + ")"+"(vceID=" + escapeFilterValue(vceID) + "))",
                    new String[] { "objectClass" });
            if (results.hasMore()) {
                SearchResult rs = results.next();
                logger.trace("Ok Object Exists: "+rs.getNameInNamespace());
                return rs.getNameInNamespace();
            }
            else
                return null;
        } catch (NameNotFoundException e) {
            logger.trace("objectExists: Object does not exist: " + e.getMessage());
            return null;
        } finally {
            if (ldapCon!=null)
                ldapManager.freeLDAPConnection(ldapCon);
        }
    }
    /**
     * Gibt die LDAP-DN von einem User zurueck
     * @param baseDN Suchbelauf
     * @param cn  NRF-User
     * @return
     */
    public String getUserDN(String baseDN,String cn) {
        // Stays null when no user matches, the search fails or no connection is available.
        String userDN = null;
        LdapConnector ldapCon = null;
        try {
            ldapCon = ldapManager.getLDAPConnection();
            if (ldapCon==null) {
                logger.error("LDAP Connection is broken, please check LDAP Server state and parameter!");
                return null;
            }
            NamingEnumeration<SearchResult> results;
            // No attribute list is passed, so the connector's default attribute set is fetched;
            // only the DN is used.
            results = ldapCon.searchRecursive(baseDN,
                    "(&(objectClass=inetorgperson)(cn=" + escapeFilterValue(cn) + "))");
            // Each match overwrites userDN, so when several users share the cn the last result
            // returned wins.
            while (results.hasMore()) {
                SearchResult res = results.next();
                userDN = res.getNameInNamespace();
            }
        } catch (Exception e) {
            logger.error("failed getUserDN: " + e.getMessage());
        }  finally {
            if (ldapCon!=null)
                ldapManager.freeLDAPConnection(ldapCon);
        }
        return userDN;
    }


    /**
     * Ermittelt die Anzahl aller Objekte einer bestimmten Objektklasse unterhalb einer DN
     *
     * @param baseDn
     * @param className
     * @return
     * @throws Exception
     */
    public int getNumberOfAll(String baseDn, String className) throws Exception {
        // Counting happens on the client by walking the whole result; the empty attribute array
        // asks the server to return no attribute values with each entry.
        int count = 0;
        LdapConnector ldapCon = null;
        try {
            ldapCon = ldapManager.getLDAPConnection();
            NamingEnumeration<SearchResult> results = ldapCon.searchRecursive(baseDn,
                    "(objectClass="+className+")", new String[]{});
            while (results.hasMore()) {
                results.next();
                count++;
            }
        } catch (NamingException e) {
            logger.error("getNumberOfAll error: " + e.getMessage());
        } finally {
            if (ldapCon!=null)
                ldapManager.freeLDAPConnection(ldapCon);
        }
        return count;
    }


    /**
     * Ermittelt die Anzahl aller Objekte, die einem bestimmten Filter entsprechen
     *
     * @param filter
     * @param baseDn
     * @return
     * @throws Exception
     */
    public int getNumberOfFilter(String filter, String baseDn) throws Exception {
        // Takes a complete filter string as given, for example (objectClass=groupOfNames); note
        // the order, filter first and base DN second.
        int count = 0;
        LdapConnector ldapCon = null;
        try {
            ldapCon = ldapManager.getLDAPConnection();
            NamingEnumeration<SearchResult> results = ldapCon.searchRecursive(baseDn,
                    filter, new String[]{});

            while (results.hasMore()) {
                results.next();
                count++;
            }
        } catch (NamingException e) {
            logger.error("getNumberOfFilter error: " + e.getMessage());
        } finally {
            if (ldapCon!=null)
                ldapManager.freeLDAPConnection(ldapCon);
        }
        return count;
    }




    /**
     * Returns every value of a possibly multi-valued attribute, or an empty list when the entry
     * lacks it; a missing entry or a read error is logged and also yields the list built so far.
     */
    public ArrayList<String> getAttribute(String objectDN,String attrName) {
        ArrayList<String> result =new ArrayList<String>();
        LdapConnector ldapCon = null;
        try {
            ldapCon = ldapManager.getLDAPConnection();
            logger.trace("Getting attribute "+attrName+" for "+objectDN);
            Attributes attrs = ldapCon.getAttributes(objectDN,new String[] {attrName});
            Attribute attr=attrs.get(attrName);
            if (attr!=null) {
                NamingEnumeration<?> e=attr.getAll();
                while (e.hasMore()){
                    // The cast assumes string values; a binary value such as GUID throws
                    // ClassCastException, which the catch below turns into a log entry.
                    result.add((String)e.next());
                }
            }
            logger.trace("returning "+result.size()+" attribute values");
        } catch (Exception e) {
            logger.error("Error getting attributes for object "+objectDN+": "+e.getMessage());
        } finally {
            if (ldapCon!=null)
                ldapManager.freeLDAPConnection(ldapCon);
        }
        return result;
    }

    /**
     * Needs no connection; a null attribute gives an empty list, which lets callers pass the
     * result of Attributes.get directly.
     */
    public static ArrayList<String> convertAttributeToList(Attribute attr) throws NamingException {
        ArrayList<String> result =new ArrayList<String>();
        if (attr!=null) {
            NamingEnumeration<?> e=attr.getAll();
            while (e.hasMore()){
                result.add((String)e.next());
            }
        }
        return result;
    }

    /**
     * Tests whether a multi-valued DN attribute, such as a member list, holds dn, comparing whole
     * strings without case.
     */
    public static boolean containsDN(Attribute attr,String dn) throws NamingException {
        ArrayList<String> result =convertAttributeToList(attr);
        // convertAttributeToList never returns null, so this check always passes; a null attr
        // simply gives false.
        if (result!=null) {
            Iterator<String> iter = result.iterator();
            while (iter.hasNext())
                if (iter.next().equalsIgnoreCase(dn))
                    return true;
        }
        return false;
    }

    /**
     * Returns the formatted GUID of the entry, or null when the entry has no GUID, does not exist,
     * or no connection is available.
     */
    public String getObjectID(String objectDN) {
        String result=null;
        LdapConnector ldapCon = null;
        try {
            ldapCon = ldapManager.getLDAPConnection();
            if (ldapCon==null) {
                logger.error("LDAP Connection is broken, please check LDAP Server state and parameter!");
                return null;
            }

            logger.trace("Getting objectID for "+objectDN);
            Attributes attrs = ldapCon.getAttributes(objectDN,new String[] {"GUID"});
            Attribute attr=attrs.get("GUID");
            if (attr!=null)
                result= convertGuid((byte[]) attr.get());
        } catch (Exception e) {
            logger.error("Error getting objectID for object "+objectDN+": "+e.getMessage());
        } finally {
            if (ldapCon!=null)
                ldapManager.freeLDAPConnection(ldapCon);
        }
        return result;
    }


    /**
     * Opens a separate connector with the user's own DN and password instead of using the pool, so
     * the check binds as that user.
     */
    public void checkBind(String userName,String userDN,String userPass,String server, String port, boolean useSSL) {
        try {
            logger.trace("LDAP: checking bind for: "+userDN);
            String prefix="ldap://";
            if (useSSL)
                prefix="ldaps://";
            String url=server+":"+port;
            LdapConnector con = new LdapConnector(userDN,userPass,new String[] {prefix+url},useSSL);
            if (con.isConnected()){
                logger.debug("LDAP: bind success for: "+userDN);
            }
            // close is reached only when construction succeeded; a failed bind throws from the
            // constructor and is merely logged, and nothing is returned to the caller.
            con.close();
        } catch (Exception e) {
            logger.error("LDAP: bind failed for: "+userName+": " + e.getMessage());

            ConcurrentHashMap<String,String> objects= new ConcurrentHashMap<String,String>();
            objects.put("%param1%",userName);
        }
    }

    /**
     * Aktualisiert oder fuegt Attribute eines Objekts hinzu
     * @param objectDN
     * @param attrs
     * @param doReplace
     * @return
     */
    public boolean writeAttributes(String objectDN, Attributes attrs, boolean doReplace) {
        // The DN check runs after the connector is borrowed, so even a null DN passes through
        // finally and gives the connector back.
        LdapConnector ldapCon = null;
        try {
            ldapCon = ldapManager.getLDAPConnection();
            if (objectDN==null)
                throw new LdapAdapterException("DN must be set!");

            // doReplace picks modify, logged as REPLACE, over modifyadd, logged as ADD; the choice
            // decides whether existing values are replaced or new values added.
            if (doReplace)  {
                logger.trace("LDAP: Writing attributes with op REPLACE: "+objectDN);
                ldapCon.modify(objectDN, attrs);
            }
            else {

                logger.trace("LDAP: Writing attributes with op ADD: "+objectDN);

                ldapCon.modifyadd(objectDN,attrs);
            }
            return true;
        } catch (Exception e) {
            // The attributes are only logged at trace level, so they appear only when that level
            // is enabled for this logger.
            logger.trace(attrs);
            logger.warn("Error writing or replacing attribute for: " +  objectDN  + ": " + e.getMessage());
            return false;
        } finally {
            if (ldapCon!=null)
                ldapManager.freeLDAPConnection(ldapCon);
        }
    }


    /**
     * Expects at least ten bytes, since the last substring starts at index 20 of the hex string; a
     * shorter array throws StringIndexOutOfBoundsException.
     */
    public static String convertGuid(byte[] guid) {
        char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

        String hex="";
        // Each byte adds two uppercase hex digits, so hex is twice as long as guid.
        for (int i = 0; i < guid.length; i++) {
            // A Java byte is signed, so -1 widens to 0xFFFFFFFF, but the two masks keep only the
            // low eight bits: (0xFFFFFFFF & 0xF0) >> 4 is 15 and & 0x0F is 15, giving "FF".
            int byteValue = guid[i];

            hex+= digits[(byteValue & 0x000000f0) >> 4];
            hex+= digits[byteValue & 0x0000000f];
        }

        // Die ersten drei Gruppen liegen in Little-Endian-Reihenfolge vor
        return hex.substring(6,8)+hex.substring(4, 6)+hex.substring(2, 4)+hex.substring(0, 2)+"-"+
                hex.substring(10,12)+hex.substring(8, 10)+"-"+hex.substring(14,16).toLowerCase()+hex.substring(12, 14).toLowerCase()+"-"+
                hex.substring(16, 20)+"-"+hex.substring(20);


    }


    /**
     * Returns false on any failure, for example when an entry with this DN already exists or attrs
     * break the schema; the cause is only logged.
     */
    public boolean createObject(String objectDN, Attributes attrs) {
        LdapConnector ldapCon = null;
        try {
            ldapCon = ldapManager.getLDAPConnection();
            if (objectDN==null)
                throw new LdapAdapterException("DN must be set!");

            logger.trace("LDAP: Creating object with attributes: "+objectDN);
            logger.trace("LDAP Attributes:" + attrs);

            ldapCon.createObject(objectDN,attrs);
            logger.debug("LDAP: Created object with attributes: "+objectDN);

            return true;
        } catch (Exception e) {
            logger.error("Fehler beim Erzeugen des Objekts: " +  objectDN  + ": " + e.getMessage());
            return false;
        } finally {
            if (ldapCon!=null)
                ldapManager.freeLDAPConnection(ldapCon);
        }
    }

    /**
     * Benennt ein bestehendes Objekt um
     * @param objectDN
     * @param newName
     * @return
     */
    public String renameObject(String objectDN,String newName) {
        // Returns the new DN on success and null on any failure, so callers must replace their
        // stored DN with the return value.
        LdapConnector ldapCon = null;
        try {
            ldapCon = ldapManager.getLDAPConnection();
            if (objectDN==null)
                throw new LdapAdapterException("DN must be set!");

            logger.trace("LDAP: Renaming object: "+objectDN);
            logger.trace("New Name:" + newName);

            // DN-Path suchen
            String pathDN=objectDN.substring(objectDN.indexOf(","));
            String newDN="CN="+newName+pathDN;
            logger.trace("New DN:" + newDN);
            ldapCon.rename(objectDN, newDN);

            logger.debug("LDAP: Renamed object to: "+ newDN);
            // new Name
            return newDN;
        } catch (Exception e) {
            logger.error("Error renaming object " +  objectDN  + ": " + e.getMessage());
            return null;
        } finally {
            if (ldapCon!=null)
                ldapManager.freeLDAPConnection(ldapCon);
        }
    }

    /**
     * LOescht ein bestehendes Objekt
     * @param objectDN
     * @return
     */
    public boolean deleteObject(String objectDN) {
        // Returns false on any failure, such as a missing entry or one the server refuses to
        // remove; the cause is only logged.
        LdapConnector ldapCon = null;
        try {
            ldapCon = ldapManager.getLDAPConnection();
            if (objectDN==null)
                throw new LdapAdapterException("DN must be set!");

            logger.trace("LDAP: Deleting object: "+objectDN);

            ldapCon.remove(objectDN);

            logger.debug("LDAP: Object deleted: "+ objectDN);
            return true;
        } catch (Exception e) {
            logger.error("Error deleting object " +  objectDN  + ": " + e.getMessage());
            return false;
        } finally {
            if (ldapCon!=null)
                ldapManager.freeLDAPConnection(ldapCon);
        }
    }

    /**
     * Returns the DN under which objects of containerType belong below schoolDn, creating the
     * default container when no container of that type exists there.
     */
    public String checkContainer(int containerType, String schoolDn) throws Exception {
        // Create Container
        String defaultContainerDN=getContainerDN(containerType, schoolDn);
        // Existing container of this type anywhere below the school is used first
        if (objectExists(schoolDn, containerType)!=null)
            return objectExists(schoolDn, containerType);

        // Reached only when no entry of this type exists under schoolDn, so the default DN is
        // checked by name and created when absent.
        if (objectExists(defaultContainerDN))
            logger.trace("Object container exists: "+defaultContainerDN);
        else
            createContainer(containerType,defaultContainerDN);
        return defaultContainerDN;
    }

    /**
     * @param vceType
     * @param schoolDN
     * @return
     * @throws Exception
     */
    public String getContainerDN(int vceType, String schoolDN) throws Exception {
        // Builds "ou=<label>,<schoolDN>", where the label text comes from VCEMigrator.messages
        // under the key set for each container type; any type not listed gets the label Other.
        String dn="ou=";
        switch (vceType) {
            case VCEType.RESERVATION_CONTAINER:
                dn+=VCEMigrator.messages.getString("7000")+",";
                break;
            case VCEType.APPLICATION_CONTAINER:
                dn+=VCEMigrator.messages.getString("7001")+",";
                break;
            case VCEType.EXAM_CONTAINER:
                dn+=VCEMigrator.messages.getString("7002")+",";
                break;
            case VCEType.WORKSTATION_CONTAINER:
                dn+=VCEMigrator.messages.getString("7003")+",";
                break;
            case VCEType.TEACHER_CONTAINER:
                dn+=VCEMigrator.messages.getString("7004")+",";
                break;
            case VCEType.PUPIL_CONTAINER:
                dn+=VCEMigrator.messages.getString("7005")+",";
                break;
            case VCEType.ADMIN_CONTAINER:
                dn+=VCEMigrator.messages.getString("7006")+",";
                break;
            case VCEType.GRADE_CONTAINER:
                dn+=VCEMigrator.messages.getString("7007")+",";
                break;
            case VCEType.FILEPACK_CONTAINER:
                dn+=VCEMigrator.messages.getString("7008")+",";
                break;
            case VCEType.ROOM_CONTAINER:
                dn+=VCEMigrator.messages.getString("7009")+",";
                break;
            case VCEType.COURSE_CONTAINER:
                dn+=VCEMigrator.messages.getString("7010")+",";
                break;
            case VCEType.PROJECT_CONTAINER:
                dn+=VCEMigrator.messages.getString("7011")+",";
                break;
            case VCEType.LECTURE_CONTAINER:
                dn+=VCEMigrator.messages.getString("7012")+",";
                break;
            default:
                dn+="Other,";
                break;

        }

        // A null schoolDN is skipped instead of being appended as the text null.
        if (schoolDN!=null)
            dn+=schoolDN;

        return dn;

    }

    /**
     * Creates a container with type to a default DN
     * @param containerType
     * @param containerDN
     * @return
     */
    public boolean createContainer(int containerType, String containerDN) {
        // Creates an entry at containerDN and returns true, or false when creation fails; the ou
        // value itself is carried only by containerDN.
        LdapConnector ldapCon = null;
        try {
            ldapCon = ldapManager.getLDAPConnection();

            BasicAttributes attrs = new BasicAttributes();
            // vceType is stored as the decimal text of containerType, which is what
            // objectExists(baseDn, vceType) searches for, so checkContainer finds this container
            // on its next call.
            attrs.put(new BasicAttribute("vceType", ""+containerType));
            attrs.put(new BasicAttribute("description", "Type: "+containerType));

            BasicAttribute objClass = new BasicAttribute("objectClass");
            objClass.add("organizationalUnit");
            // Containers carry vceExtensions, which is the class that
            // getAllObjectsWithoutExtensions leaves out.
            objClass.add("vceExtensions");

            attrs.put(objClass);

            logger.trace("LDAP: Creating object with attributes: "+ containerType);


            ldapCon.createObject(containerDN,attrs);

            logger.debug("LDAP: Created object with attributes: "+ containerType);

            return true;
        } catch (Exception e) {
            logger.error("Fehler beim Erzeugen des Containers: " +  containerDN  + ": " + e.getMessage());
            return false;
        } finally {
            if (ldapCon!=null)
                ldapManager.freeLDAPConnection(ldapCon);
        }
    }


    /**
     * Searches from the empty base for entries that hold a t attribute and returns its first
     * value; with several matches the last one wins, and with none the result is the empty string.
     */
    public String getTreeS() throws Exception {
        String result="";
        LdapConnector ldapCon = null;
        try {
            ldapCon=ldapManager.getLDAPConnection();
            NamingEnumeration<SearchResult> results = ldapCon.searchRecursive("",
                    "(t=*)");
            while (results.hasMore()) {
                SearchResult res = results.next();
                result=(String)res.getAttributes().get("t").get(0);
            }
        } catch (NameNotFoundException e) {
            logger.trace("objectExists: TreeRootObject does not exist: " + e.getMessage());
        } finally {
            if (ldapCon!=null)
                ldapManager.freeLDAPConnection(ldapCon);
        }
        return result;
    }

}
