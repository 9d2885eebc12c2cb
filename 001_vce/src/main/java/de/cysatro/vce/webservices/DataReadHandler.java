/*
 * Read-only handlers for the DATA endpoint: each method takes the servlet request, reads objects
 * through VCEEnv's WorldController, DbHelper or the inherited getEntryByID/getEntriesByIDs, and
 * wraps them in a DispatchResponse with status 200 and the bean stored under the "requestBean"
 * request attribute. Most handlers also pass a set of field names to setFilterFields: LIST_FILTER
 * for lists and searches, only "members" for the root, and the names of non-public settings for a
 * single object. Whether that attribute is an Admin decides which settings a caller gets. Query
 * parameters are parsed leniently, so a missing or unparseable value keeps its default.
 */
package de.cysatro.vce.webservices;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.world.Admin;
import de.cysatro.vce.world.FilePackage;
import de.cysatro.vce.world.Flags;
import de.cysatro.vce.world.FlagsException;
import de.cysatro.vce.world.MasterBean;
import de.cysatro.vce.world.School;
import de.cysatro.vce.world.SettingBean;
import de.cysatro.vce.world.SettingsObject;
import de.cysatro.vce.world.WorldController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for receiving GET Method rest access.
 *  
 * <p>This class is used by main dispatcher servlet to process DATA end point.
 * It holds method to process GET method request from web browser.
 */
public class DataReadHandler extends EndPointHandler
{
	static final Logger logger  = LogManager.getLogger(DataReadHandler.class.getName());
	
	/**
	 * Filter lists for DataReadHandler
	 */
	static final List<String> LIST_FILTER = Arrays.asList(
			"members","settings","clientID","base64ScreenShot","ipAddress",
			"fingerPrint","clientStatusMessages","dob","phone","street",
			"postOfficeBox","postalCode","physicalDeliveryOfficeName",
			"vceFlags","vceFlags-TEMP","vceEffectiveFlags", "vceACLs",
			"files",
			"assignedApps",
			"startDate","endDate"
			);

	/**
	 * Handles a single object request {objectID}/ call
	 */
	public DispatchResponse getObjectDetail(HttpServletRequest request) throws RequestException,Exception {
        
        // create object
        MasterBean entry = getEntryByID(request);
        // The ID is kept before the branch because entry may be replaced below, and the reload
        // looks the package up by this ID.
        String entryID = entry.getObjID();
        
        // A FilePackage is swapped for the copy read through getDbHelper().getFilePackage and
        // skips the flag step; every other entry keeps its bean and gets its effective flags
        // computed.
        if (entry instanceof FilePackage) {
        	// reload the file package from the DB layer
        	entry = VCEEnv.fromServletContext(request).getDbHelper().getFilePackage(entryID);
        } else {
        	Flags effFlags = entry.getEffectiveFlags(true);
        	// The computed flags are written back onto the bean so the response carries them;
        	// getFlags does the same per entry.
        	entry.setEffectiveFlags(effFlags.getFlagsSet());
        }
                
        // create dispatch response object with parameters
        DispatchResponse dr =  new DispatchResponse("", HttpServletResponse.SC_OK,"DATA",(MasterBean)request.getAttribute("requestBean"),entry);
        
        // An admin requester, a non-SettingsObject entry or null settings all leave this list
        // empty, so an empty filter set is passed.
        List<String> filterSettings = new ArrayList<String>();
        
		if (entry instanceof SettingsObject) {
			if (((SettingsObject)entry).getSettings() != null) {
				// For non-admins each setting whose getIsPublicReadable is false adds its
				// getName(), not its map key; e.g. settings A public and B private give the filter
				// {B's name}.
				if (!(request.getAttribute("requestBean") instanceof Admin)) {
					// filter only publicReadable
					for (String beanID:((SettingsObject)entry).getSettings().keySet()){
						SettingBean bean = ((SettingsObject)entry).getSettings().get(beanID);
						if (!bean.getIsPublicReadable()) {
							filterSettings.add(bean.getName());
							logger.trace("added settings filter for: " + bean.getName());
						}
					}
				}
			}
		}		
		
		/**
		 * Set Global Filter for this request
		 */
		dr.setFilterFields(new HashSet<String>(filterSettings));							  
        
        return dr;
        
	}	

	/**
	 * Handles a list request for the children of an object
	 */
	public DispatchResponse getObjectList(HttpServletRequest request) throws Exception, RequestException {
		request.getRequestURI();
		VCEEnv.fromServletContext(request).getAclCheck();
		// Defaults: -1 means no type given; parseInt(null) throws NumberFormatException, which is
		// swallowed, so a missing or non-numeric value keeps its default.
		int vceType = -1;
		int limit = 1000; // Defaults
		int cursor = 0; // Defaults
		String objectID = null;
		try { vceType = Integer.parseInt(request.getParameter("vceType")); } catch (Exception e) {}
		try { limit = Integer.parseInt(request.getParameter("limit")); } catch (Exception e) {}
		try { cursor = Integer.parseInt(request.getParameter("cursor")); } catch (Exception e) {}
		try { objectID = request.getParameter("objectID"); } catch (Exception e) {}
		
		// Both objectID and a non-negative vceType are required; otherwise control reaches the
		// 5017 RequestException at the end.
		if (objectID != null && vceType >= 0) {
			List<MasterBean> result = new ArrayList<MasterBean>();
			if (objectID != null) {
				logger.debug("Request: getObjectList for children of: " + objectID);
				MasterBean parent = VCEEnv.fromServletContext(request).getWorldController().getObject(objectID);
				if (parent != null && parent.getChildren() != null) {
					// Each child ID is checked with objectExists before getObject; IDs not found
					// are logged at warn and skipped instead of failing the request.
					for (String childID : parent.getChildren()) {
						if (VCEEnv.fromServletContext(request).getWorldController().objectExists(childID)) {
							MasterBean child = VCEEnv.fromServletContext(request).getWorldController().getObject(childID);
							// keep children of the requested type that are not marked for deletion
							if (child != null && ((vceType >= 0 && child.getType() == vceType) || vceType < 0)
									&& (child.getUpdateStatus() == null || !child.getUpdateStatus().equals("DELETE"))) {
								// A child is kept when its getType equals vceType and its update
								// status is null or anything other than "DELETE"; e.g. with
								// vceType 3 a type-3 child with no status stays, a type-3 child
								// marked DELETE is dropped.
								result.add(child);
							}
						} else {
							logger.warn("!!! fix - Missing child in DB: " + childID);
						}
					}
				}
			} else if (objectID == null && vceType >= 0) {
				result = new ArrayList<>(VCEEnv.fromServletContext(request).getWorldController().getStudents(objectID));
			}
			
			// Sorted in place by name before wrapping, so clients receive the children in name
			// order.
			result.sort(MasterBean.getCompByName());
			
			DispatchResponse dr =  new DispatchResponse("", HttpServletResponse.SC_OK,"DATA",(MasterBean)request.getAttribute("requestBean"),result);
			
			/**
			 * Set Global Filter for this request
			 */
			dr.setFilterFields(new HashSet<String>(LIST_FILTER));
			
			return(dr);
		}
		throw(new RequestException(5017,"Missing parameter 'objectID' or 'vceType'"));
	}
	
	/**
	 * Handles a http /DATA/ROOT call                                                                      
	 */
	public DispatchResponse getRoot(HttpServletRequest request) throws Exception {
		// The list is copied, but its School entries are the shared instances, hence the clone
		// before settings are replaced.
		ArrayList<MasterBean> schools = new ArrayList<MasterBean>(VCEEnv.fromServletContext(request).getWorldController().getSchools());	
		ArrayList<MasterBean> schoolResults = new ArrayList<MasterBean>();
		boolean isAdmin = false;
		
		// isAdmin decides below whether a school copy keeps all settings or only the allow-listed
		// ones.
		if (request.getAttribute("requestBean") instanceof Admin) {
			isAdmin = true;
		}
		
		for (MasterBean school:schools) {					
			// clone School so the shared instance is not modified
			if (school instanceof School) {
				// Entries that are not School instances are skipped, so schoolResults can be
				// shorter than schools.
				School schoolDeepCopy = ((School)school).clone();
				
				// settings visible to the requesting user type
				Map<String, SettingBean>  allSettings = getSchoolSettingsByUserType(schoolDeepCopy, isAdmin);							
				
				// override HashMap settings using this
				schoolDeepCopy.setSettings(allSettings);

				schoolResults.add(schoolDeepCopy);
			}
		}
		
		// Only "members" is passed as a filter field here, unlike the LIST_FILTER used by list and
		// search responses.
		DispatchResponse dr =  new DispatchResponse("", HttpServletResponse.SC_OK,"DATA",(MasterBean)request.getAttribute("requestBean"),schoolResults);							
		
		/**
		 * Set Global Filter for this request
		 */
		dr.setFilterFields(new HashSet<String>(Collections.singletonList("members")));
		
		return(dr);
		
    }

    // Helper für USER RESCRITIONS
    private  static Map<String, SettingBean> getSchoolSettingsByUserType(SettingsObject school, boolean isAdmin){
    	// Admins get the school's own settings map back unchanged; non-admins get a new HashMap
    	// holding only the allow-listed keys.
    	Map<String, SettingBean> allSettings = school.getSettings();

    	Map<String, SettingBean> userSettings = new HashMap<>();

    	if (!isAdmin) {
    		// Matching is by exact map key; e.g. a school with keys webapp.theme and any key
    		// outside this set gives a non-admin only webapp.theme.
    		Set<String> allowedSettingsForUser = new HashSet<>(Arrays.asList("lesson.table", "webapp.theme", "webapp.language","webapp.modules", "importSettings"));
    		for (Map.Entry<String, SettingBean> entry : allSettings.entrySet()) {
        			if (allowedSettingsForUser.contains(entry.getKey())) {
        				userSettings.put(entry.getKey(), entry.getValue());
        			}
        	}
    	}
    	return isAdmin?allSettings:userSettings;    	
    }

	/* Dummy Method body for GET HANDLER */
	public DispatchResponse dummy(HttpServletRequest request) throws RequestException {		
		returnNotImplemented(request);
		// Whatever returnNotImplemented does with the request, this method's own result is null.
		return(null);
	}	    

   /**
     * Handles a http /DATA/SEARCH call
     * @throws Exception 
     */
	 public DispatchResponse searchObject(HttpServletRequest request) throws RequestException,Exception {

			/**
			 * HANDLE/FILTER INCOMING PARAMETERS
			 */
			String objectName = null;
			int vceType = -1;
			int limit = 1000; // Defaults
			int cursor = 0; // Defaults
			Boolean returnParents = false; // Defaults
			Boolean returnChildren = false; // Defaults
			String schoolID = null;
			// new String(null) throws NullPointerException, which is caught, so a missing schoolID
			// stays null.
			try { schoolID = new String(request.getParameter("schoolID")); logger.trace("Passed parameter schoolID: "+schoolID); } catch (Exception e) {}							
			if ((schoolID == null) || (schoolID.length() < 1)) {					
				// A missing or empty schoolID falls back to the ID of the first school returned by
				// getSchools().
				schoolID = VCEEnv.fromServletContext(request).getWorldController().getSchools().get(0).getSchoolID();					
			} 
			if (schoolID != null && schoolID.length() >= 0) {
			} else {
				// Code 6012 is thrown only when schoolID is still null after the fallback.
				throw(new RequestException(6012,"Missing parameter 'schoolID'"));
			}
			logger.trace("Starting object search...");
			try { vceType = Integer.parseInt(request.getParameter("vceType")); logger.trace("Passed parameter vceType: "+vceType); } catch (Exception e) {}							
			try { objectName = request.getParameter("objectName"); logger.trace("Passed parameter objectName: "+objectName); } catch (Exception e) {}
			// Boolean.parseBoolean returns false for null or any text other than "true" in any
			// letter case, so these two flags default to false.
			try { returnParents = Boolean.parseBoolean(request.getParameter("returnParents")); logger.trace("Passed parameter returnParents: "+returnParents); } catch (Exception e) {}
			try { returnChildren = Boolean.parseBoolean(request.getParameter("returnChildren")); logger.trace("Passed parameter returnChildren: "+returnChildren); } catch (Exception e) {}
			try { limit = Integer.parseInt(request.getParameter("limit")); logger.trace("Passed parameter limit: "+limit); } catch (Exception e) {}
			try { cursor = Integer.parseInt(request.getParameter("cursor")); logger.trace("Passed parameter cursor: "+cursor); } catch (Exception e) {}
			
			// A type of 0 counts as no type here, while getObjectList accepts 0; the request needs
			// a positive vceType or an objectName.
			if ((vceType <= 0) && (objectName == null)) {
				throw(new RequestException(5014,"Missing parameter 'vceType' or 'objectName'"));
			}
			
			/**
			 * MAIN LOGIC OF REQUEST HANDLER
			 */
			// search by name and type when a type is given, globally for a search by name only
			List<MasterBean> result = null;
			// The 5014 check guarantees one of the three branches runs, so result is non-null when
			// sorted; e.g. objectName "abc" with vceType 0 takes the SEARCH_GLOBAL branch, and
			// limit and cursor (defaults 1000 and 0) are passed through in every branch.
			if (objectName != null && vceType > 0) {
				result = (VCEEnv.fromServletContext(request).getWorldController()).searchObjects(schoolID, objectName, vceType, WorldController.SEARCH_NAME_AND_TYPE, limit, cursor);					
			}
			else if (vceType <= 0 && objectName != null) {
				result = (VCEEnv.fromServletContext(request).getWorldController()).searchObjects(schoolID, objectName, vceType, WorldController.SEARCH_GLOBAL, limit, cursor);
			}
			else if (vceType > 0 && objectName == null){
				// A type-only search passes a null objectName with SEARCH_NAME_AND_TYPE.
				result = (VCEEnv.fromServletContext(request).getWorldController()).searchObjects(schoolID, objectName, vceType, WorldController.SEARCH_NAME_AND_TYPE, limit, cursor);
			}

			// sort the list by name
			result.sort(MasterBean.getCompByName());
			logger.trace("Search has #"+result.size()+" results");
			
			/**
			 * RESPONSE OBJECT
			 */
			DispatchResponse dispatchResponse =  new DispatchResponse("", HttpServletResponse.SC_OK,"DATA",(MasterBean)request.getAttribute("requestBean"),result);

			/**
			 * Set Global Filter for this request
			 */
			dispatchResponse.setFilterFields(new HashSet<String>(LIST_FILTER));						
			
			return(dispatchResponse);								
	 }

	/**
     * Handles a http /DATA/FAV call
     * Return the requested object
     */	
	public DispatchResponse getFavorites(HttpServletRequest request) throws RequestException,NamingException {
		MasterBean entry = getEntryByID(request);
		// The response wraps entry itself; the value returned by getFavorites is not put into it.
		entry.getFavorites();
		return new DispatchResponse("", HttpServletResponse.SC_OK,"DATA", (MasterBean)request.getAttribute("requestBean"), entry);        	
	}
	
	/**
     * Handles a http /DATA/FLAGS call
     * Return the requested objects with their effective flags
	 * @throws Exception 
     */	
	public DispatchResponse getFlags(HttpServletRequest request) throws RequestException,FlagsException,Exception {
		// Entries come from the inherited getEntriesByIDs; no filter fields are set on this
		// response.
		ArrayList<MasterBean> entries = getEntriesByIDs(request);
		
		// read permissions for objects
		for (MasterBean entry : entries) {			
			Flags effFlags = entry.getEffectiveFlags(true);
			entry.setEffectiveFlags(effFlags.getFlagsSet());
		}

		return new DispatchResponse("", HttpServletResponse.SC_OK,"DATA", (MasterBean)request.getAttribute("requestBean"), entries);        	
	}
	
	/**
     * Handles a http /DATA/PWDpolicy call
     * Returns the school's password policy of the given type in description
     */	
	public DispatchResponse getPWDPolicy(HttpServletRequest request) throws RequestException {
		String schoolID = null;
		int vceType = -1;
		// A missing or non-numeric vceType stays -1 and is rejected with 5017, but only after
		// schoolID passes the 6012 check.
		try { vceType = Integer.parseInt(request.getParameter("vceType")); } catch (Exception e) {}
		try { schoolID = new String(request.getParameter("schoolID")); logger.trace("Passed parameter schoolID: "+schoolID); } catch (Exception e) {}
		
		if ((schoolID == null) || (schoolID.length() < 1)) {
			throw(new RequestException(6012,"Missing parameter 'schoolID'"));
		}		
		if (vceType < 0) {
			throw(new RequestException(5017,"Missing parameter 'vceType'"));
		}		
		
		// The object found under schoolID is cast to School before its policy getters are called.
		School school = (School) VCEEnv.fromServletContext(request).getWorldController().getObject(schoolID);
		// No bean is attached; the policy text travels in the response description.
		DispatchResponse dr = new DispatchResponse("", HttpServletResponse.SC_OK, "DATA", (MasterBean)request.getAttribute("requestBean"), (MasterBean)null);
		// Only PUPIL, EXAM_PUPIL, TEACHER and ADMIN set a description; any other non-negative
		// vceType leaves it as the constructor set it.
		switch (vceType) {
			case VCEType.PUPIL: dr.setDescription(school.getStudentPWDPolicy()); break;
			case VCEType.EXAM_PUPIL: dr.setDescription(school.getExamStudentPWDPolicy()); break;
			case VCEType.TEACHER: dr.setDescription(school.getTeacherPWDPolicy()); break;
			case VCEType.ADMIN: dr.setDescription(school.getAdminPWDPolicy()); break;
		}
		return dr;
	}	
}
