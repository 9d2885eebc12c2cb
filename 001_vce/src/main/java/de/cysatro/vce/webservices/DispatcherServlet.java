package de.cysatro.vce.webservices;

import de.cysatro.vce.ACLCheck;
import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.utils.JSONMapper;
import de.cysatro.vce.world.MasterBean;
import de.cysatro.vce.world.WorldController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@MultipartConfig
public class DispatcherServlet extends HttpServlet {
	private static final long serialVersionUID = 4051486782665737012L;

	static final Logger logger = LogManager.getLogger(DispatcherServlet.class.getName());

	public static ArrayList<Locale> supportedLanguages;	

	public static final String WS_EP_SEARCHOBJECT= "/ws/searchObjects";
	public static final String WS_EP_GETOBJECT= "/ws/getObject";
	public static final String WS_EP_GETROOT= "/ws/getRoot";
	public static final String WS_EP_GETOBJECTLIST= "/ws/getObjectList";
	public static final String WS_EP_CREATE_MULTIPLE_OBJECTS = "/ws/createObjects";
	
	public static final String WS_EP_DELETEOBJECT = "/ws/deleteObject";
	
	public static final String WS_EP_UPDATEOBJECT = "/ws/updateObjects";
	public static final String WS_EP_PURGE_EMPTY_OBJECTS = "/ws/purgeEmptyGroups";
	public static final String WS_EP_GETFLAGS = "/ws/getFlags";
	public static final String WS_EP_UPDATEFLAGS = "/ws/updateFlags";
	public static final String WS_EP_UPDATERULES = "/ws/updateRules";
	public static final String WS_EP_ADDGROUPMEMBER = "/ws/addGroupMember";
	public static final String WS_EP_REMOVEGROUPMEMBER = "/ws/removeGroupMember";
	public static final String WS_EP_ADDCOMMAND = "/ws/addCommand";
	

	public static final String WS_EP_GETPWDPOLICY = "/ws/getPWDPolicy";
	
	public static final String WS_EP_CREATE_RESERVATION = "/ws/createReservation";
	public static final String WS_EP_UPDATE_RESERVATION = "/ws/updateReservation";
	public static final String WS_EP_GET_RESERVATIONLIST = "/ws/getReservationList";
	public static final String WS_EP_END_RESERVATION = "/ws/endReservation";
	
	public static final String WS_EP_APP_ASSIGN = "/ws/assignApp";
	public static final String WS_EP_APP_REMOVE = "/ws/removeApp";
	
	public static final String WS_EP_COLLECT_FILEPACK = "/ws/collectFilepack";
	public static final String WS_EP_DEPLOY_FILEPACK = "/ws/deployFilepack";
	public static final String WS_EP_GET_FILEPACKS = "/ws/listFiles";
	public static final String WS_EP_CREATE_FILEPACK = "/ws/createFilepack";
	public static final String WS_EP_REUSE_FILEPACK = "/ws/reuseFilepack";
	public static final String WS_EP_DELETE_FILEPACK = "/ws/deleteFilepack";
	public static final String WS_EP_DELETE_FILE_FROM_FILEPACK = "/ws/deleteFileFromFilepack";
	public static final String WS_EP_DOWNLOAD_RESULT = "/ws/download";
	public static final String WS_EP_LIST_FILES = "/ws/listFiles";

	// file handler endpoints
	public static final String WS_EP_EDIT_FILEPACK = "/ws/editFilepack";
	public static final String WS_EP_DEL_FILES = "/ws/delFiles";
	public static final String WS_EP_RENAME_FILE = "/ws/renameFile";
	public static final String WS_EP_MOVE_FILES = "/ws/moveFiles";	

	public static final String FAV_EP_GET_FAVORITES = "/ws/getFavorites";
	public static final String FAV_EP_SET_FAVORITES = "/ws/setFavorites";
	
	public static final String SRV_EP_SETLOGLEVEL = "/ws/setLogLevel";
	public static final String SRV_EP_GETSTATS = "/ws/getServerStats";
	public static final String SRV_EP_GETLOGENTRIES = "/ws/getLogEntries";

	public static final String CLNT_EP_SENDMESSAGE = "/ws/sendMessage";
	public static final String CLNT_EP_REGISTER = "/ws/register";
	public static final String CLNT_EP_GETCOMMANDS = "/ws/getCMDs";
	public static final String CLNT_EP_UPLOADSCREEN = "/ws/uploadScreen";

	public static final String WS_EP_DOIMAGE = "/ws/doImage";
	
	public static final String WS_EP_SETTINGS_SET = "/ws/setSettings";

	public static Map<String, Integer> locationAccessMap = new ConcurrentHashMap<String, Integer>();

	DataReadHandler dataReadHandler = new DataReadHandler();
	DataWriteHandler dataWriteHandler = new DataWriteHandler();
	ServerHandler serverHandler = new ServerHandler();
	ReservationHandler reservationHandler = new ReservationHandler();
	ClientHandler clientHandler = new ClientHandler();
	AppsHandler appsHandler = new AppsHandler();
	FileHandler fileHandler = new FileHandler();
	SettingsHandler settingsHandler = new SettingsHandler();

	public DispatcherServlet() {
		super();

		// Both fields are static, so every servlet instance that is constructed rebuilds the
		// language list and rewrites the same map entries.
		supportedLanguages = new ArrayList<Locale>();
		supportedLanguages.add(new Locale("en"));
		supportedLanguages.add(new Locale("de"));

		// required access level per endpoint
		locationAccessMap.put(WS_EP_SEARCHOBJECT, VCEType.ACCESS_TYPE_READ);
		locationAccessMap.put(WS_EP_GETOBJECT, VCEType.ACCESS_TYPE_READ);
		locationAccessMap.put(WS_EP_GETROOT, VCEType.ACCESS_TYPE_READ);
		locationAccessMap.put(WS_EP_GETOBJECTLIST, VCEType.ACCESS_TYPE_READ);
		
		locationAccessMap.put(WS_EP_CREATE_MULTIPLE_OBJECTS, VCEType.ACCESS_TYPE_CREATE);
		
		locationAccessMap.put(WS_EP_DELETEOBJECT, VCEType.ACCESS_TYPE_DELETE);
		locationAccessMap.put(WS_EP_PURGE_EMPTY_OBJECTS, VCEType.ACCESS_TYPE_DELETE);
		
		locationAccessMap.put(WS_EP_UPDATEOBJECT, VCEType.ACCESS_TYPE_MODIFY);
		locationAccessMap.put(WS_EP_GETFLAGS, VCEType.ACCESS_TYPE_READ);
		locationAccessMap.put(WS_EP_UPDATEFLAGS, VCEType.ACCESS_TYPE_MODIFY);
		locationAccessMap.put(WS_EP_ADDGROUPMEMBER, VCEType.ACCESS_TYPE_MODIFY);
		locationAccessMap.put(WS_EP_REMOVEGROUPMEMBER, VCEType.ACCESS_TYPE_MODIFY);

		locationAccessMap.put(WS_EP_ADDCOMMAND, VCEType.ACCESS_TYPE_MODIFY);

		locationAccessMap.put(WS_EP_DOIMAGE, VCEType.ACCESS_TYPE_MODIFY);
		
		locationAccessMap.put(WS_EP_GETPWDPOLICY, VCEType.ACCESS_TYPE_READ);
		
		locationAccessMap.put(WS_EP_CREATE_RESERVATION, VCEType.ACCESS_TYPE_CREATE);
		locationAccessMap.put(WS_EP_UPDATE_RESERVATION, VCEType.ACCESS_TYPE_MODIFY);
		locationAccessMap.put(WS_EP_GET_RESERVATIONLIST, VCEType.ACCESS_TYPE_READ);
		locationAccessMap.put(WS_EP_END_RESERVATION, VCEType.ACCESS_TYPE_MODIFY);
		
		locationAccessMap.put(WS_EP_APP_ASSIGN, VCEType.ACCESS_TYPE_MODIFY);
		locationAccessMap.put(WS_EP_APP_REMOVE, VCEType.ACCESS_TYPE_MODIFY);

		locationAccessMap.put(WS_EP_COLLECT_FILEPACK, VCEType.ACCESS_TYPE_MODIFY);
		locationAccessMap.put(WS_EP_DEPLOY_FILEPACK, VCEType.ACCESS_TYPE_MODIFY);
		// WS_EP_LIST_FILES has the same value as WS_EP_GET_FILEPACKS, so this one entry sets the
		// level for both.
		locationAccessMap.put(WS_EP_GET_FILEPACKS, VCEType.ACCESS_TYPE_READ);
		locationAccessMap.put(WS_EP_CREATE_FILEPACK, VCEType.ACCESS_TYPE_CREATE);
		locationAccessMap.put(WS_EP_REUSE_FILEPACK, VCEType.ACCESS_TYPE_MODIFY);
		locationAccessMap.put(WS_EP_DELETE_FILEPACK, VCEType.ACCESS_TYPE_DELETE);
		locationAccessMap.put(WS_EP_DOWNLOAD_RESULT, VCEType.ACCESS_TYPE_MODIFY);
		locationAccessMap.put(WS_EP_DELETE_FILE_FROM_FILEPACK, VCEType.ACCESS_TYPE_DELETE);
		locationAccessMap.put(WS_EP_EDIT_FILEPACK, VCEType.ACCESS_TYPE_MODIFY);
		locationAccessMap.put(WS_EP_DEL_FILES, VCEType.ACCESS_TYPE_MODIFY);
		locationAccessMap.put(WS_EP_RENAME_FILE, VCEType.ACCESS_TYPE_MODIFY);
		locationAccessMap.put(WS_EP_MOVE_FILES, VCEType.ACCESS_TYPE_MODIFY);		

		locationAccessMap.put(FAV_EP_GET_FAVORITES, VCEType.ACCESS_TYPE_READ);
		locationAccessMap.put(FAV_EP_SET_FAVORITES, VCEType.ACCESS_TYPE_MODIFY);
		
		locationAccessMap.put(SRV_EP_SETLOGLEVEL, VCEType.ACCESS_TYPE_MODIFY);
		locationAccessMap.put(SRV_EP_GETSTATS, VCEType.ACCESS_TYPE_READ);
		
		locationAccessMap.put(CLNT_EP_SENDMESSAGE, VCEType.ACCESS_TYPE_MODIFY);
		// The three client endpoints share level 75 and are dispatched only on the token path in
		// dispatchRequest.
		locationAccessMap.put(CLNT_EP_REGISTER, VCEType.ACCESS_TYPE_PUBLIC);
		locationAccessMap.put(CLNT_EP_GETCOMMANDS, VCEType.ACCESS_TYPE_PUBLIC);
		locationAccessMap.put(CLNT_EP_UPLOADSCREEN, VCEType.ACCESS_TYPE_PUBLIC);
		
		locationAccessMap.put(WS_EP_SETTINGS_SET, VCEType.ACCESS_TYPE_MODIFY);

		locationAccessMap.put(WS_EP_UPDATERULES, VCEType.ACCESS_TYPE_MODIFY);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			response.setContentType("application/json; charset=utf-8");
			request.setCharacterEncoding("UTF-8");
			String fIP = request.getHeader("x-forwarded-for");
			// request.getSession() with no argument creates an HTTP session if none exists, so
			// even this log line gives the client a session.
			logger.debug("POST Request from: {} ({}) Location: {} SessionID: {}", request.getRemoteAddr(), fIP,
					request.getRequestURI(), request.getSession().getId());
			// The levels are compared for equality, so the parameter dump runs only when the level
			// is exactly TRACE, not at ALL.
			if (logger.getLevel().intLevel() == Level.TRACE.intLevel()) {
				logger.trace("--- Start Params ---");
				for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
					logger.trace(entry.getKey() + " \t : \t " + convertObjectArrayToString(entry.getValue(), ","));
				}
				logger.trace("--- End Params ---");
			}

			DispatchResponse dres = dispatchRequest(request, response);

			String ouptut = JSONMapper.getJSON(dres);
			// If the response cannot be serialized, a fixed JSON body with status 500 is sent
			// instead.
			if (ouptut != null) {
				response.getWriter().println(ouptut);
				response.setStatus(dres.getStatus());
			} else {
				response.getWriter().println("{ \"message\" : \"Internal Error\" , \"status\":500}");
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			response.flushBuffer();

		} catch (Exception e) {
			logger.error("POST Error: " + e.getMessage());
			if (!response.isCommitted()) {
				response.getWriter().println("{ \"message\" : \"Internal Error\" , \"status\":500}");
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}

	}

	protected void doOptions(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Answers preflight requests with a wildcard origin and an empty body.
		response.addHeader("Access-Control-Allow-Origin", "*");
		response.addHeader("Access-Control-Allow-Methods", "POST, OPTIONS, PUT");
		response.addHeader("Access-Control-Allow-Headers", "Content-Type");
		response.setContentType("Application/json");

		response.setStatus(HttpServletResponse.SC_OK);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			logger.trace("GET Request from: " + request.getRemoteAddr() + " Location: " + request.getRequestURI()
					+ " SessionID: " + request.getSession().getId());
			response.setContentType("application/json; charset=utf-8");
			// GET is never dispatched. It always ends with 405 and no body, after creating a
			// session if none existed.
			response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);

			response.flushBuffer();
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

	}



	private DispatchResponse dispatchRequest(HttpServletRequest request, HttpServletResponse response) throws AlertException {
		String location = request.getRequestURI();
		DispatchResponse dres = null;

		// Nothing is dispatched until the world controller exists and has completed a run. Until
		// then every POST gets 503 with code 6011, before any credential check.
		if((VCEEnv.fromServletContext(request).getWorldController()==null) || (!WorldController.isRunOnce()) ) {
			logger.debug("World not ready - loading...");
			dres = new DispatchResponse("World not ready - loading...", HttpServletResponse.SC_SERVICE_UNAVAILABLE, "ERROR",null,null,6011);
			return dres;
		}

		// determine session
		String sessionID = request.getParameter("sessionID");
		String objectID = (String)request.getSession().getAttribute("objectID");
		String token = null;
		try {
			// A missing token may surface either as an exception or as null. Both cases leave
			// token null.
			token = EndPointHandler.getRequestToken(request);
		} catch (Exception e) {
			// no token in request
		}


		MasterBean requestBean = null;


		if (sessionID!=null) {	
			try {
				// A sessionID parameter takes precedence. The objectID from the HTTP session is
				// replaced by the one stored in the looked-up session. If the lookup throws, the
				// stack trace is printed and dispatch continues with the HTTP session's objectID.
				if (VCEEnv.fromServletContext(this).getSessionHandler().checkSessionID(sessionID) ) {
				logger.trace("Reusing session: " + sessionID);
				HttpSession session = VCEEnv.fromServletContext(this).getSessionHandler().getSession(sessionID);
				objectID = (String) session.getAttribute("objectID");
				logger.debug("Session objectID: " + objectID);
				} else {
					dres = new DispatchResponse("Session expired.", HttpServletResponse.SC_FORBIDDEN, "ERROR",
							requestBean, null,6003);
					return dres;									
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}

		if (objectID != null) {
			// The caller's object is cloned and stored as a request attribute, so handlers receive
			// it through the request rather than as an argument.
			requestBean = VCEEnv.fromServletContext(request).getWorldController().getObjectClone(objectID);
			request.setAttribute("requestBean", requestBean);
		}

		// The credential check comes after the session lookup, so a rejected sessionID has already
		// returned 6003 before this point. A request with only a token skips the clone and reaches
		// the ACL check with a null requestBean.
		if ((objectID == null) && (sessionID == null) && (token==null)) {
			dres = new DispatchResponse("Credentials missing from request.", HttpServletResponse.SC_FORBIDDEN, "ERROR",
					requestBean, null,6002);
		} else {

			ACLCheck aclChek = VCEEnv.fromServletContext(this).getAclCheck();
			try {

				// The ACL check runs before any handler is chosen. A RequestException from it is
				// answered with 401 and code 0, not with the 400 used for handler errors.
				if (!aclChek.isEntitled(requestBean, request, location)) {

					logger.debug("User not entitled for this request.");
					dres = new DispatchResponse("User not entitled for this request. ",
							HttpServletResponse.SC_UNAUTHORIZED, "ERROR", requestBean, null,6004);

					return dres;
				}
 
			} catch (RequestException e1) {
				dres = new DispatchResponse("Failed to check ACL", HttpServletResponse.SC_UNAUTHORIZED, "ERROR",
						requestBean, null, 0, e1);
				return dres;
			}
			try {
				// interactive operations
				if ((objectID != null) || (sessionID != null)) {
					// Locations are matched against the full request URI, including the "/vce4"
					// context path, and must match exactly. The query string is not part of
					// getRequestURI, but a trailing slash or a different context path ends in the
					// 5019 "Unknown endpoint" reply.
					if (location.equals("/vce4/ws/getObject")) { 
						return dataReadHandler.getObjectDetail(request);
					} else if (location.equals("/vce4/ws/searchObjects")) {
						return dataReadHandler.searchObject(request);
					} else if (location.equals("/vce4/ws/getRoot")) {
						return dataReadHandler.getRoot(request);					
					} else if (location.equals("/vce4/ws/getObjectList")) {
						return dataReadHandler.getObjectList(request);
					} else if (location.equals("/vce4/ws/getFlags")) {
						return dataReadHandler.getFlags(request);
					} else if (location.equals("/vce4/ws/getPWDPolicy")) {
						return dataReadHandler.getPWDPolicy(request);
					} else if (location.equals("/vce4/ws/createObjects")) {
						return dataWriteHandler.createObjects(request);					
					} else if (location.equals("/vce4/ws/deleteObject")) {
						return dataWriteHandler.deleteObject(request);
					} else if (location.equals("/vce4/ws/updateObjects")) {
						return dataWriteHandler.updateObjects(request);	
					} else if (location.equals("/vce4/ws/updateFlags")) {
						return dataWriteHandler.updateFlags(request);
					} else if (location.equals("/vce4/ws/updateRules")) {
							return dataWriteHandler.updateRules(request);
					} else if (location.equals("/vce4/ws/purgeEmptyGroups")) {
						return dataWriteHandler.purgeEmptyGroups(request);	
					
					} else if (location.equals("/vce4/ws/createReservation")) {
						return reservationHandler.createReservation(request);
					} else if (location.equals("/vce4/ws/updateReservation")) {
						return reservationHandler.updateReservation(request);
					} else if (location.equals("/vce4/ws/getReservationList")) {
						return reservationHandler.getReservationList(request);
					} else if (location.equals("/vce4/ws/endReservation")) {
						return reservationHandler.endReservation(request);

					} else if (location.equals("/vce4/ws/assignApp")) {
						return appsHandler.assignApp(request);
					} else if (location.equals("/vce4/ws/removeApp")) {
						return appsHandler.removeApp(request);

					} else if (location.equals("/vce4/ws/listFiles")) {
						return fileHandler.getFilepacks(request);
					} else if (location.equals("/vce4/ws/collectFilepack")) {
						return fileHandler.collectFilepack(request);
					} else if (location.equals("/vce4/ws/deployFilepack")) {
						return fileHandler.deployFilepack(request);
					} else if (location.equals("/vce4/ws/reuseFilepack")) {
						return fileHandler.reuseFilepack(request);
					} else if (location.equals("/vce4/ws/deleteFilepack")) {
						return fileHandler.deleteFilepack(request);
					} else if (location.equals("/vce4/ws/createFilepack")) {
						return fileHandler.createFilepack(request);
					} else if (location.equals("/vce4/ws/download")) {
						// This is the only handler that is also given the response.
						return fileHandler.download(request, response);
					} else if (location.equals("/vce4/ws/deleteFileFromFilepack")) {
 						return fileHandler.deleteFileFromFilepack(request);

						// file handler
					} else if (location.equals("/vce4/ws/editFilepack")) {
						return fileHandler.editFilepack(request);
					} else if (location.equals("/vce4/ws/delFiles")) {
						return fileHandler.delFiles(request);
					} else if (location.equals("/vce4/ws/renameFile")) {
						return fileHandler.renameFile(request);
					} else if (location.equals("/vce4/ws/moveFiles")) {
						return fileHandler.moveFiles(request);
						

					} else if (location.equals("/vce4/ws/getFavorites")) {
						return dataReadHandler.getFavorites(request);
					} else if (location.equals("/vce4/ws/setFavorites")) {
						return dataWriteHandler.setFavorites(request);

					} else if (location.equals("/vce4/ws/setLogLevel")) {
						return serverHandler.setLogLevel(request);
					} else if (location.equals("/vce4/ws/getServerStats")) {
						return serverHandler.getServerStats(request);
					} else if (location.equals("/vce4/ws/getLogEntries")) {
						return serverHandler.getLogEntries(request);
					

						// message
					} else if (location.equals("/vce4/ws/sendMessage")) {
						return clientHandler.sendMessage(request);
					} else if (location.equals("/vce4/ws/addCommand")) {
						return clientHandler.addCommand(request);
					} else if (location.equals("/vce4/ws/doImage")) {
						return clientHandler.doImage(request);

					} else if (location.equals("/vce4/ws/setSettings")) {
						return settingsHandler.setSetting(request);					

				}	}

				// remote operations
				if (token != null) {
					if (location.equals("/vce4/ws/getObject")) { 
						return dataReadHandler.getObjectDetail(request);
					} else 	if (location.equals("/vce4/ws/getObjectList")) { 
						return dataReadHandler.getObjectList(request);
					} else if (location.equals("/vce4/ws/searchObjects")) {
						return dataReadHandler.searchObject(request);
					} else if (location.equals("/vce4/ws/register")) {
						return clientHandler.registerClient(request);

					} else if (location.equals("/vce4/ws/getCMDs")) {
						return clientHandler.getCMDs(request);
					} else if (location.equals("/vce4/ws/uploadScreen")) {
						return clientHandler.uploadScreen(request);
					}				
				}

			} catch (NamingException e) {
				logger.error("Naming error: " + e.getMessage());
					dres = new DispatchResponse(e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ERROR", null,
							null,6008);
			} catch (RequestException e) {
				logger.error("Request error: " + e.getMessage());
				dres = new DispatchResponse(e.getMessage(), HttpServletResponse.SC_BAD_REQUEST, "ERROR", null,
						null,e.getErrorCode());
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("General error: " + e.getMessage());
				dres = new DispatchResponse(e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ERROR", null,
					null,5030);
			}

			if (dres == null) {
				dres = new DispatchResponse("Unknown endpoint", HttpServletResponse.SC_NOT_FOUND, "ERROR", null, null,5019);

			}

		}

		return dres;

	}


	public static String convertObjectArrayToString(Object[] arr, String delimiter) {
		StringBuilder sb = new StringBuilder();
		for (Object obj : arr) {
			sb.append(obj.toString()).append(delimiter);
		}

		// Drops exactly one trailing character, so the delimiter must be one character long and
		// the array must be non-empty; an empty array makes substring(0, -1) throw.
		return sb.substring(0, sb.length() - 1);
	}

}
