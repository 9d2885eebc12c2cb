/*
 * Static helpers that endpoint handlers use to read request parameters, check that they are there,
 * and turn IDs, fingerprints, display names or login names into world objects through the world
 * controller that VCEEnv gets from the servlet context. A required value that is missing or
 * unreadable becomes a RequestException with a numeric code, while the array, login and token
 * readers return null instead. JSON parameters are parsed with json-simple, and text parameters
 * can be re-decoded from ISO-8859-1 to UTF-8. Subclasses such as the file handler also use the
 * protected helpers for multipart file names, the not-implemented reply and the choice of response
 * locale.
 */
package de.cysatro.vce.webservices;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.world.MasterBean;
import de.cysatro.vce.world.Workstation;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class EndPointHandler {
    static final Logger logger = LogManager.getLogger(EndPointHandler.class.getName());

    public static MasterBean getEntryByID(HttpServletRequest request) throws RequestException {
        String objectID= null;
        try {
            objectID= request.getParameter("objectID");
        } catch (Exception e) {}
        // Any exception while reading the parameter is swallowed, so a missing, unreadable or
        // empty objectID all end in code 5012.
        if (objectID==null || objectID.length()<1) {
            throw new RequestException(5012, "Missing parameter 'objectID'");
        }
        logger.debug("getEntryByID: Request: getObject: "+objectID);
        return VCEEnv.fromServletContext(request).getWorldController().getObject(objectID);
    }

    public static Workstation getMachineByID(HttpServletRequest request) throws RequestException {
        String machineID= null;
        try {
            machineID= request.getParameter("fingerprint");
        } catch (Exception e) {}
        // Only null is rejected here; an empty fingerprint still goes on to the lookup.
        if (machineID==null) {
            throw new RequestException(5100, "Missing parameter 'fingerprint'");
        }
        // The lookup result is cast to Workstation, so a fingerprint that matches another kind of
        // object fails with ClassCastException.
        return (Workstation) VCEEnv.fromServletContext(request).getWorldController().getObjectByFingerprint(machineID);
    }

    public static Workstation getMachineByDisplayName(HttpServletRequest request) throws RequestException {
        String name= null;
        try {
            name= request.getParameter("name");
        } catch (Exception e) {}
        if (name==null) {
            throw new RequestException(5100, "Missing parameter 'name'");
        }

        return (Workstation) VCEEnv.fromServletContext(request).getWorldController().getObjectDisplayName(name);
    }

    /**
     * Parses 'objectIDs' as JSON array text, for example ["a","b"], and resolves each element in
     * turn, so the returned list keeps the array's order and length.
     */
    public static ArrayList<MasterBean> getEntriesByIDs(HttpServletRequest request) throws RequestException {
        ArrayList<MasterBean> result= new ArrayList<MasterBean>();
        JSONArray objIDs= null;
        JSONParser parser = new JSONParser();
        try {
            String objectIDsParam = request.getParameter("objectIDs");            
            objIDs= (JSONArray) parser.parse(objectIDsParam);
        } catch (Exception e) {
            // A missing parameter makes the parser fail on null and a JSON object fails the cast;
            // both are only traced here and then reported as 5013 below.
            logger.trace("no object array: "+e.getMessage());
        }
        if (objIDs==null)
            throw new RequestException(5013, "Missing parameter 'objectIDs'");

        for (Object objID : objIDs) {
            // Each element is cast to String, so a numeric element such as [5] throws
            // ClassCastException, which is not wrapped in a RequestException.
            MasterBean entry= VCEEnv.fromServletContext(request).getWorldController().getObject((String) objID);
            result.add(entry);
        }
        return result;
    }

    /**
     * Unlike getObjectByName, returns null instead of throwing when the parameter is missing,
     * empty or not a JSON array; only a null or empty arrayName is rejected, with
     * IllegalArgumentException.
     */
    public static JSONArray getArrayByName(String arrayName, HttpServletRequest request) throws RequestException {
        if (arrayName == null || arrayName.isEmpty()) {
            throw new IllegalArgumentException("Failed to parse request. Cannot read undefined from request.");
        }

    	JSONArray jsonArray = null;
        JSONParser parser = new JSONParser();
        try {
            String raw = request.getParameter(arrayName);
            if (raw == null || raw.isEmpty()) {
            	logger.error("Failed to parse request. Cannot read {} from request.", arrayName);
                return null;
            }

            // re-decode the ISO-8859-1 bytes as UTF-8
            raw = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);

            // A JSON object or other non-array value fails this cast and lands in the catch, which
            // logs it and leaves the result null.
            jsonArray = (JSONArray) parser.parse(raw);
        } catch (Exception e) {
        	logger.error("Parsing error for parameter '{}': {}", arrayName, e.getMessage(), e);

            ConcurrentHashMap<String, String> objects = new ConcurrentHashMap<String, String>();
            objects.put("%param1%", arrayName);
        }
        if (jsonArray==null) {
            ConcurrentHashMap<String, String> objects = new ConcurrentHashMap<String, String>();
            objects.put("%param1%", arrayName);
        }
        return jsonArray;
    }


    /**
     * Reads a parameter from the request and re-decodes its ISO-8859-1 bytes as UTF-8.
     *
     * @param request the incoming request
     * @param name the name of the parameter to read
     * @return the parameter's value decoded as UTF-8, or null if the parameter is missing
     */
    public static String getUtf8Parameter(HttpServletRequest request, String name) {
        String parameterIso = request.getParameter(name);
        if (parameterIso == null) {
            return null;
        }
        // The container decoded the raw bytes as ISO-8859-1, which maps each byte to one char, so
        // getBytes recovers the original bytes; a UTF-8 'ü' that arrived as the two chars 'Ã¼'
        // comes back as 'ü'.
        return new String(parameterIso.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /**
     * A missing parameter, unparsable text and a non-object value all end in code 5046, whose map
     * pairs %param1% with the parameter name.
     */
    public static JSONObject getObjectByName(String objectName, HttpServletRequest request) throws RequestException {
        JSONObject jsonObject= null;
        JSONParser parser = new JSONParser();
        try {
            jsonObject= (JSONObject) parser.parse(request.getParameter(objectName));
        } catch (Exception e) {}
        if (jsonObject==null) {
            ConcurrentHashMap<String, String> objects = new ConcurrentHashMap<String, String>();
            objects.put("%param1%", objectName);
            throw new RequestException(5046, "Missing parameter '"+objectName+"'", objects);
        }

        return jsonObject;
    }

    /** Find user by the login name passed in the request.
     * @param request HttpServlet Request holder
     * @return the matching bean, or null if no user name was passed
     * @throws RequestException
     */
    public static MasterBean getEntryByLogin(HttpServletRequest request) throws RequestException { 
        MasterBean result= null;
        String userName = null; 
        try {
            userName= request.getParameter("username");
            logger.trace("Passed parameter userName: "+userName);
        } catch (Exception e) {}
        // Without a username no lookup is made and null is returned.
        if (userName!=null) {
            result= VCEEnv.fromServletContext(request).getWorldController().getObjectFromName(userName);
        }
        return result;
    }

    /** Retrieve the request token from the request.
     * 
     * @param request Request holding token
     * @return The request token, or null if none was passed
     */
    public static String getRequestToken(HttpServletRequest request) { 
        String token = null; 
        try {
            token= request.getParameter("token");
            if(token != null) {
                logger.trace("Passed parameter token");
            }
        } catch (Exception e) {}
        return token;
    }

    /**
     * Always throws, so callers never get a DispatchResponse back; the map pairs %param1% in the
     * message with the request URI.
     */
    protected DispatchResponse returnNotImplemented(HttpServletRequest request) throws RequestException {
        ConcurrentHashMap<String, String> objects = new ConcurrentHashMap<String, String>();
        objects.put("%param1%", request.getRequestURI());
        throw new RequestException(5009, "No response implemented for request: %param1%", objects);
    }

    protected String getFileName(final Part part) {
        // Splits the part's content-disposition header on ';' and returns the first entry starting
        // with 'filename', or null when there is none, as for a plain form field.
        for (final String content : part.getHeader("content-disposition").split(";")) {
            if (content.trim().startsWith("filename")) {
                // value after '=' without the surrounding quotes
                String fileName=  content.substring(content.indexOf("=") + 2, content.length()-1);
                try {
                    // The name is then URL-decoded, so 'a%20b.txt' becomes 'a b.txt'; if decoding
                    // fails, the undecoded name is returned.
                    return URLDecoder.decode(fileName, StandardCharsets.UTF_8.name());
                } catch (Exception e) {
                    return fileName; 
                }
            }
        }
        return null;
    }

    protected static Locale getRequestLocale(HttpServletRequest request) {
            Enumeration<Locale> locales= request.getLocales();

            // Walks the request's locales in the client's preference order and returns the first
            // one found in DispatcherServlet.supportedLanguages; matching uses Locale.equals, so
            // de-DE and de count as different entries.
            while (locales.hasMoreElements()) {
                Locale locale= locales.nextElement();
                if (DispatcherServlet.supportedLanguages.contains(locale)) {
                    return locale;
                }
            }
            // Default language German if not found anywhere else ...
            return new Locale("de");
        }

}
