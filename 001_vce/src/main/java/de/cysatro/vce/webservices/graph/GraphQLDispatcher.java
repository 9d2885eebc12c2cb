/*
 * Takes each POST to the web-service endpoints, works out who the caller is and routes the request
 * by its URI to one of eight handler objects, then returns that handler's DispatchResponse as
 * JSON. doPost sets the encodings, calls dispatchRequest, serializes the result with JSONMapper
 * and writes it out with the response's status; doGet answers every request with 405, and
 * doOptions answers CORS preflight requests. dispatchRequest answers 503 until a world controller
 * exists and WorldController.isRunOnce() holds. After that it finds the caller from the HTTP
 * session, a sessionID parameter or a request token, and asks ACLCheck whether that caller may use
 * the path. The constructor fills the static supportedLanguages list and locationAccessMap, which
 * every instance shares.
 */
package de.cysatro.vce.webservices.graph;

import de.cysatro.vce.ACLCheck;
import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.utils.JSONMapper;
import de.cysatro.vce.webservices.AlertException;
import de.cysatro.vce.webservices.AppsHandler;
import de.cysatro.vce.webservices.ClientHandler;
import de.cysatro.vce.webservices.DataReadHandler;
import de.cysatro.vce.webservices.DataWriteHandler;
import de.cysatro.vce.webservices.DispatchResponse;
import de.cysatro.vce.webservices.EndPointHandler;
import de.cysatro.vce.webservices.FileHandler;
import de.cysatro.vce.webservices.RequestException;
import de.cysatro.vce.webservices.ReservationHandler;
import de.cysatro.vce.webservices.ServerHandler;
import de.cysatro.vce.webservices.SettingsHandler;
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
public class GraphQLDispatcher extends HttpServlet {
  private static final long serialVersionUID = 4051486782665737012L;
  /**
   * Static logger shared by all instances; doPost checks its level directly to decide whether to
   * dump every request parameter.
   */
  static final Logger logger = LogManager.getLogger(GraphQLDispatcher.class.getName());
  /**
   * Public and static, but the constructor assigns it a new list each time it runs, so it holds
   * the languages of the most recently built dispatcher: English and German.
   */
  public static ArrayList<Locale> supportedLanguages;
  /**
   * Endpoint paths are relative to the web application; dispatchRequest compares the full request
   * URI against "/vce4" followed by one of these constants, so a path only matches when the
   * application is deployed under /vce4.
   */
  public static final String WS_EP_SEARCHOBJECT = "/ws2/searchObjects";
  public static final String WS_EP_GETOBJECT = "/ws2/getObject";
  public static final String WS_EP_GETROOT = "/ws2/getRoot";
  public static final String WS_EP_GETOBJECTLIST = "/ws2/getObjectList";

  public static final String WS_EP_CREATE_MULTIPLE_OBJECTS = "/ws2/createObjects";
  public static final String WS_EP_DELETEOBJECT = "/ws2/deleteObject";
  public static final String WS_EP_UPDATEOBJECT = "/ws2/updateObjects";
  public static final String WS_EP_PURGE_EMPTY_OBJECTS = "/ws2/purgeEmptyGroups";
  public static final String WS_EP_GETFLAGS = "/ws2/getFlags";
  public static final String WS_EP_UPDATEFLAGS = "/ws2/updateFlags";
  public static final String WS_EP_UPDATERULES = "/ws2/updateRules";
  public static final String WS_EP_ADDGROUPMEMBER = "/ws2/addGroupMember";
  public static final String WS_EP_REMOVEGROUPMEMBER = "/ws2/removeGroupMember";
  public static final String WS_EP_ADDCOMMAND = "/ws2/addCommand";

  public static final String WS_EP_CREATE_RESERVATION = "/ws2/createReservation";
  public static final String WS_EP_UPDATE_RESERVATION = "/ws2/updateReservation";
  public static final String WS_EP_GET_RESERVATIONLIST = "/ws2/getReservationList";
  public static final String WS_EP_END_RESERVATION = "/ws2/endReservation";

  public static final String WS_EP_APP_ASSIGN = "/ws2/assignApp";
  public static final String WS_EP_APP_REMOVE = "/ws2/removeApp";

  public static final String WS_EP_COLLECT_FILEPACK = "/ws2/collectFilepack";
  public static final String WS_EP_DEPLOY_FILEPACK = "/ws2/deployFilepack";
  public static final String WS_EP_GET_FILEPACKS = "/ws2/listFiles";
  public static final String WS_EP_CREATE_FILEPACK = "/ws2/createFilepack";
  public static final String WS_EP_REUSE_FILEPACK = "/ws2/reuseFilepack";
  public static final String WS_EP_DELETE_FILEPACK = "/ws2/deleteFilepack";
  public static final String WS_EP_DELETE_FILE_FROM_FILEPACK = "/ws2/deleteFileFromFilepack";
  public static final String WS_EP_DOWNLOAD_RESULT = "/ws2/download";
  /**
   * Holds the same path as WS_EP_GET_FILEPACKS, so both names refer to one endpoint, which
   * dispatchRequest sends to fileHandler.getFilepacks.
   */
  public static final String WS_EP_LIST_FILES = "/ws2/listFiles";
  public static final String WS_EP_EDIT_FILEPACK = "/ws2/editFilepack";
  public static final String WS_EP_DEL_FILES = "/ws2/delFiles";
  public static final String WS_EP_RENAME_FILE = "/ws2/renameFile";
  public static final String WS_EP_MOVE_FILES = "/ws2/moveFiles";

  public static final String FAV_EP_GET_FAVORITES = "/ws2/getFavorites";
  public static final String FAV_EP_SET_FAVORITES = "/ws2/setFavorites";

  public static final String SRV_EP_SETLOGLEVEL = "/ws2/setLogLevel";
  public static final String SRV_EP_GETSTATS = "/ws2/getServerStats";
  public static final String SRV_EP_GETLOGENTRIES = "/ws2/getLogEntries"; 
  
  public static final String CLNT_EP_SENDMESSAGE = "/ws2/sendMessage";
  public static final String CLNT_EP_REGISTER = "/ws2/register";
  public static final String CLNT_EP_GETCOMMANDS = "/ws2/getCMDs";
  public static final String CLNT_EP_UPLOADSCREEN = "/ws2/uploadScreen";
  public static final String WS_EP_DOIMAGE = "/ws2/doImage";
  public static final String WS_EP_SETTINGS_SET = "/ws2/setSettings";
  

  /**
   * Maps each endpoint path, without the "/vce4" prefix, to the VCEType access type it needs
   * (read, create, modify, delete or public). A ConcurrentHashMap is used because the map is
   * static and public and can be read by request threads while another instance's constructor
   * rewrites the same keys with the same values.
   */
  public static Map<String, Integer> locationAccessMap = new ConcurrentHashMap<>();

  /**
   * One handler instance per servlet, so each handler is shared by all request threads the
   * container runs through this servlet.
   */
  DataReadHandler dataReadHandler = new DataReadHandler();
  DataWriteHandler dataWriteHandler = new DataWriteHandler();
  ServerHandler serverHandler = new ServerHandler();
  ReservationHandler reservationHandler = new ReservationHandler();
  ClientHandler clientHandler = new ClientHandler();
  AppsHandler appsHandler = new AppsHandler();
  FileHandler fileHandler = new FileHandler();
  SettingsHandler settingsHandler = new SettingsHandler();

  /**
   * Runs once for each servlet instance the container creates. Each put overwrites an entry with
   * the same value, so building a second instance leaves locationAccessMap unchanged in content.
   */
  public GraphQLDispatcher() {
    supportedLanguages = new ArrayList<Locale>();
    supportedLanguages.add(new Locale("en"));
    supportedLanguages.add(new Locale("de"));
    // Read Operations
    locationAccessMap.put(WS_EP_SEARCHOBJECT, VCEType.ACCESS_TYPE_READ);
    locationAccessMap.put(WS_EP_GETOBJECT, VCEType.ACCESS_TYPE_READ);
    locationAccessMap.put(WS_EP_GETROOT, VCEType.ACCESS_TYPE_READ);
    locationAccessMap.put(WS_EP_GETOBJECTLIST, VCEType.ACCESS_TYPE_READ);
    // Object Operations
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

    // Reservation Operations
    locationAccessMap.put(WS_EP_CREATE_RESERVATION, VCEType.ACCESS_TYPE_CREATE);
    locationAccessMap.put(WS_EP_UPDATE_RESERVATION, VCEType.ACCESS_TYPE_MODIFY);
    locationAccessMap.put(WS_EP_GET_RESERVATIONLIST, VCEType.ACCESS_TYPE_READ);
    locationAccessMap.put(WS_EP_END_RESERVATION, VCEType.ACCESS_TYPE_MODIFY);
    // App Operations
    locationAccessMap.put(WS_EP_APP_ASSIGN, VCEType.ACCESS_TYPE_MODIFY);
    locationAccessMap.put(WS_EP_APP_REMOVE, VCEType.ACCESS_TYPE_MODIFY);
    // Files Operations
    locationAccessMap.put(WS_EP_COLLECT_FILEPACK, VCEType.ACCESS_TYPE_MODIFY);
    locationAccessMap.put(WS_EP_DEPLOY_FILEPACK, VCEType.ACCESS_TYPE_MODIFY);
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

    // Favorites Operations
    locationAccessMap.put(FAV_EP_GET_FAVORITES, VCEType.ACCESS_TYPE_READ);
    locationAccessMap.put(FAV_EP_SET_FAVORITES, VCEType.ACCESS_TYPE_MODIFY);
    // Server, client and settings Operations
    locationAccessMap.put(SRV_EP_SETLOGLEVEL, VCEType.ACCESS_TYPE_MODIFY);
    locationAccessMap.put(SRV_EP_GETSTATS, VCEType.ACCESS_TYPE_READ);
    locationAccessMap.put(CLNT_EP_SENDMESSAGE, VCEType.ACCESS_TYPE_MODIFY);
    // Register, getCMDs and uploadScreen are marked public; in dispatchRequest these three are
    // routed only in the token branch, which a caller reaches by sending a token.
    locationAccessMap.put(CLNT_EP_REGISTER, VCEType.ACCESS_TYPE_PUBLIC);
    locationAccessMap.put(CLNT_EP_GETCOMMANDS, VCEType.ACCESS_TYPE_PUBLIC);
    locationAccessMap.put(CLNT_EP_UPLOADSCREEN, VCEType.ACCESS_TYPE_PUBLIC);
    locationAccessMap.put(WS_EP_SETTINGS_SET, VCEType.ACCESS_TYPE_MODIFY);
    locationAccessMap.put(WS_EP_UPDATERULES, VCEType.ACCESS_TYPE_MODIFY);
  }

  /**
   * Every response body is JSON, including failures: a null serialization or any thrown exception
   * falls back to a fixed 500 message, so clients can always parse the body.
   */
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    try {
      response.setContentType("application/json; charset=utf-8");
      // The request encoding must be set before any parameter is read, or the container decodes
      // the form with its default charset; the debug line below already touches the request, so
      // this call has to stay first.
      request.setCharacterEncoding("UTF-8");
      // request.getSession() creates an HTTP session when none exists, so even this log line gives
      // every POST a session.
      logger.debug("POST Request from: " + request.getRemoteAddr() + " Location: " + request.getRequestURI() + " SessionID: " + request.getSession().getId());
      // Comparing intLevel values dumps the parameters only when the logger is exactly at TRACE;
      // each parameter prints as name, tab, colon, tab and its values joined by commas.
      if (logger.getLevel().intLevel() == Level.TRACE.intLevel()) {
        logger.trace("--- Start Params ---");
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
          logger.trace(entry.getKey() + " \t : \t " + convertObjectArrayToString(entry.getValue(), ","));
        }
        logger.trace("--- End Params ---");
      }

      // dispatchRequest never returns null in the shown code; every path ends in a handler result
      // or a DispatchResponse built here, so dres.getStatus() is safe to call below.
      DispatchResponse dres = dispatchRequest(request, response);

      // A null result from JSONMapper is treated as a failed serialization and replaced by the
      // fixed 500 body, without using the status stored in dres.
      String ouptut = JSONMapper.getJSON(dres);
      if (ouptut != null) {
        response.getWriter().println(ouptut);
        response.setStatus(dres.getStatus());
      } else {
        response.getWriter().println("{ \"message\" : \"Internal Error\" , \"status\":500}");
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
      // Flushing commits the response, after which the catch block below can no longer replace the
      // body or status.
      response.flushBuffer();
    } catch (Exception e) {
      logger.error("POST Error: " + e.getMessage());
      // If the exception came after the body was flushed, the client already has a response and
      // only the log entry records the failure.
      if (!response.isCommitted()) {
        response.getWriter().println("{ \"message\" : \"Internal Error\" , \"status\":500}");
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }
  }

  /**
   * Answers CORS preflight requests: any origin may POST, PUT or send OPTIONS with a Content-Type
   * header. No dispatch, session or ACL check happens here.
   */
  @Override
  protected void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.addHeader("Access-Control-Allow-Origin", "*");
    response.addHeader("Access-Control-Allow-Methods", "POST, OPTIONS, PUT");
    response.addHeader("Access-Control-Allow-Headers", "Content-Type");
    response.setContentType("Application/json");
    response.setStatus(HttpServletResponse.SC_OK);
  }

  /**
   * GET is not served: the request is logged at trace level and answered with 405 and an empty
   * JSON-typed body. The log call also creates an HTTP session if none exists.
   */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    try {
      logger.trace("GET Request from: " + request.getRemoteAddr() + " Location: " + request.getRequestURI() + " SessionID: " + request.getSession().getId());

      response.setContentType("application/json; charset=utf-8");
      response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      response.flushBuffer();

    } catch (Exception e) {
      logger.error(e.getMessage());
    }
  }

  /**
   * Returns a DispatchResponse for every outcome rather than throwing; its fifth and sixth
   * arguments carry the numeric error code, for example 6003 for an expired session or 5019 for an
   * unknown endpoint.
   */
  private DispatchResponse dispatchRequest(HttpServletRequest request, HttpServletResponse response) throws AlertException {
    String location = request.getRequestURI();
    // This header is set before any check, so every response produced here, error responses
    // included, carries it.
    response.setHeader("Access-Control-Allow-Origin", "http://localhost:8000");
    logger.warn("CORS ENABLED FOR LOCALHOST:8000");
    // Both conditions must hold before any request is served; while the world is still loading
    // every endpoint answers 503 with code 6011.
    if (VCEEnv.fromServletContext(request).getWorldController() != null && WorldController.isRunOnce()) {
      // Three ways to identify a caller are gathered: a sessionID request parameter, an objectID
      // stored in this request's own HTTP session, and a token read by
      // EndPointHandler.getRequestToken. Any exception while reading the token leaves it null.
      String sessionID = request.getParameter("sessionID");
      String objectID = (String) request.getSession().getAttribute("objectID");
      String token = null;
      try {
        token = EndPointHandler.getRequestToken(request);
      } catch (Exception e) {
        // no token in the request
      }
      MasterBean requestBean = null;
      // A sessionID parameter takes precedence: the objectID is replaced by the one stored in the
      // session the session handler keeps for that ID, even if this request's own session had one.
      if (sessionID != null) {
        try {
          // An unknown or expired sessionID ends the request at once with 403 and code 6003,
          // before any ACL check.
          if (!VCEEnv.fromServletContext(this).getSessionHandler().checkSessionID(sessionID)) {
            return new DispatchResponse("Session expired.", HttpServletResponse.SC_FORBIDDEN, "ERROR", requestBean, null, 6003);
          }
          logger.trace("Reusing session: " + sessionID);
          HttpSession session = VCEEnv.fromServletContext(this).getSessionHandler().getSession(sessionID);
          objectID = (String) session.getAttribute("objectID");
          logger.debug("Session objectID: " + objectID);
        } catch (Exception e) {
          // Any other failure while loading the session is only printed, so objectID keeps
          // whatever this request's own HTTP session held, possibly null.
          e.printStackTrace();
        }
      }
      // The request bean is a clone obtained from the world controller, not the shared object, and
      // is stored as the request attribute "requestBean" for the handlers to read. It stays null
      // when no objectID is known.
      if (objectID != null) {
        requestBean = VCEEnv.fromServletContext(request).getWorldController().getObjectClone(objectID);
        request.setAttribute("requestBean", requestBean);
      }
      // A request is refused with 403 and code 6002 only when all three identifiers are absent; a
      // token alone is enough to pass this check.
      if (objectID == null && sessionID == null && token == null) { // No session nor credentials. Access denied
        return new DispatchResponse("Credentials missing from request.", HttpServletResponse.SC_FORBIDDEN, "ERROR", requestBean, null, 6002);

      }
      ACLCheck aclChek = VCEEnv.fromServletContext(this).getAclCheck();
      try {
        // isEntitled receives the caller's bean (null for token-only callers), the request and the
        // full URI, and decides whether the caller may use that endpoint; a false answer gives 401
        // with code 6004.
        if (!aclChek.isEntitled(requestBean, request, location)) {
          logger.debug("User not entitled for this request.");
          return new DispatchResponse("User not entitled for this request. ", HttpServletResponse.SC_UNAUTHORIZED, "ERROR", requestBean, null, 6004);
        }
      } catch (RequestException e1) {
        // A RequestException from the ACL check is also answered with 401, with code 0 and the
        // exception attached to the response.
        return new DispatchResponse("Failed to check ACL", HttpServletResponse.SC_UNAUTHORIZED, "ERROR", requestBean, null, 0, e1);
      }
      try {
        // Session-backed callers (objectID or sessionID present) can reach every routed endpoint
        // except register, getCMDs and uploadScreen. Paths are compared one by one, and the first
        // exact match returns; a URI with a trailing slash or query-style suffix in the path
        // matches nothing.
        if (objectID != null || sessionID != null) {
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_GETOBJECT)) {
            return dataReadHandler.getObjectDetail(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_SEARCHOBJECT)) {
            return dataReadHandler.searchObject(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_GETROOT)) {
            return dataReadHandler.getRoot(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_GETOBJECTLIST)) {
            return dataReadHandler.getObjectList(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_GETFLAGS)) {
            return dataReadHandler.getFlags(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_CREATE_MULTIPLE_OBJECTS)) {
            return dataWriteHandler.createObjects(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_DELETEOBJECT)) {
            return dataWriteHandler.deleteObject(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_UPDATEOBJECT)) {
            return dataWriteHandler.updateObjects(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_UPDATEFLAGS)) {
            return dataWriteHandler.updateFlags(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_UPDATERULES)) {
            return dataWriteHandler.updateRules(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_PURGE_EMPTY_OBJECTS)) {
            return dataWriteHandler.purgeEmptyGroups(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_CREATE_RESERVATION)) {
            return reservationHandler.createReservation(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_UPDATE_RESERVATION)) {
            return reservationHandler.updateReservation(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_GET_RESERVATIONLIST)) {
            return reservationHandler.getReservationList(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_END_RESERVATION)) {
            return reservationHandler.endReservation(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_APP_ASSIGN)) {
            return appsHandler.assignApp(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_APP_REMOVE)) {
            return appsHandler.removeApp(request);
          }
          // WS_EP_LIST_FILES and WS_EP_GET_FILEPACKS hold the same path, so this single check
          // handles both names.
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_LIST_FILES)) {
            return fileHandler.getFilepacks(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_COLLECT_FILEPACK)) {
            return fileHandler.collectFilepack(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_DEPLOY_FILEPACK)) {
            return fileHandler.deployFilepack(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_REUSE_FILEPACK)) {
            return fileHandler.reuseFilepack(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_DELETE_FILEPACK)) {
            return fileHandler.deleteFilepack(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_CREATE_FILEPACK)) {
            return fileHandler.createFilepack(request);
          }
          // download is the only handler given the response as well, so it can write the reply
          // itself; its DispatchResponse is still serialized and printed by doPost afterwards.
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_DOWNLOAD_RESULT)) {
            return fileHandler.download(request, response);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_DELETE_FILE_FROM_FILEPACK)) {
            return fileHandler.deleteFileFromFilepack(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_EDIT_FILEPACK)) {
            return fileHandler.editFilepack(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_DEL_FILES)) {
            return fileHandler.delFiles(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_RENAME_FILE)) {
            return fileHandler.renameFile(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_MOVE_FILES)) {
            return fileHandler.moveFiles(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.FAV_EP_GET_FAVORITES)) {
            return dataReadHandler.getFavorites(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.FAV_EP_SET_FAVORITES)) {
            return dataWriteHandler.setFavorites(request);
          }if (location.equals("/vce4" + GraphQLDispatcher.SRV_EP_SETLOGLEVEL)) {
            return serverHandler.setLogLevel(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.SRV_EP_GETSTATS)) {
            return serverHandler.getServerStats(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.SRV_EP_GETLOGENTRIES)) {
            return serverHandler.getLogEntries(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.CLNT_EP_SENDMESSAGE)) {
            return clientHandler.sendMessage(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_ADDCOMMAND)) {
            return clientHandler.addCommand(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_DOIMAGE)) {
            return clientHandler.doImage(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_SETTINGS_SET)) {
            return settingsHandler.setSetting(request);
          }
        }
        // Reached when the session branch matched nothing or did not apply; a caller with only a
        // token gets read access to getObject, getObjectList and searchObject plus the three
        // client endpoints, and any other path falls through to 404.
        if (token != null) { // only auth via bearer token
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_GETOBJECT)) {
            return dataReadHandler.getObjectDetail(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_GETOBJECTLIST)) {
            return dataReadHandler.getObjectList(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.WS_EP_SEARCHOBJECT)) {
            return dataReadHandler.searchObject(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.CLNT_EP_REGISTER)) {
            return clientHandler.registerClient(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.CLNT_EP_GETCOMMANDS)) {
            return clientHandler.getCMDs(request);
          }
          if (location.equals("/vce4" + GraphQLDispatcher.CLNT_EP_UPLOADSCREEN)) {
            return clientHandler.uploadScreen(request);
          }
        }
      } catch (NamingException e) {
        e.printStackTrace();
        logger.error("Naming error: " + e.getMessage());
        // Handler failures are turned into responses here instead of propagating: a
        // NamingException gives 500 with code 6008, and the exception message becomes the response
        // message.
        return new DispatchResponse(e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ERROR", null, null, 6008);
      } catch (RequestException e) {
        e.printStackTrace();
        logger.error("Request error: " + e.getMessage());
        // A RequestException is treated as a client error, 400 with code 5030.
        return new DispatchResponse(e.getMessage(), HttpServletResponse.SC_BAD_REQUEST, "ERROR", null, null, 5030);
      } catch (Exception e) {
        e.printStackTrace();
        logger.error("General error: " + e.getMessage());
        // Any other exception also uses code 5030 but with status 500, so clients can tell the two
        // cases apart only by status.
        return new DispatchResponse(e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ERROR", null, null, 5030);
      }
    } else {
      // Reached when no world controller is registered yet or its first run has not finished.
      logger.debug("World not ready - loading...");
      return new DispatchResponse("World not ready - loading...", HttpServletResponse.SC_SERVICE_UNAVAILABLE, "ERROR", null, null, 6011);
    }
    // Reached when the caller passed every check but the URI matched no endpoint in either branch:
    // 404 with code 5019.
    return new DispatchResponse("Unknown endpoint", HttpServletResponse.SC_NOT_FOUND, "ERROR", null, null, 5019);

  }

  // Utility to be used to display an object array
  // @param arr        object array
  // @param delimiter  delimiter
  // @return           formatted string including delimiter

  public static String convertObjectArrayToString(Object[] arr, String delimiter) {
    // Joins each element's toString with the delimiter after it, then drops the last character;
    // for ["a", "b"] and "," the builder holds "a,b," and the result is "a,b". Only the last
    // character is removed, so the whole trailing delimiter goes only when it is one character
    // long, as with the "," doPost passes.
    StringBuilder sb = new StringBuilder();
    for (Object obj : arr) {
      sb.append(obj.toString()).append(delimiter);
    }
    return sb.substring(0, sb.length() - 1);
  }
}
