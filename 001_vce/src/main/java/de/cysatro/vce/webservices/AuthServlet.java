/*
 * Serves the login and logout endpoints over POST and answers every GET with 405. doPost hands the
 * request URI to dispatchRequest, which answers 503 until the world controller has finished its
 * first run. After that it routes to doLogin or doLogout, and doPost serializes the returned
 * DispatchResponse to JSON. Login resolves the user name to a DN and an object ID through LDAP and
 * database lookups, checks the password with the school's auth plugin and registers a new session
 * with the session handler. Logout either ends the session locally or, for SAML sessions, returns
 * the IdP's Single Logout URL built by processSAMLLogout.
 */
package de.cysatro.vce.webservices;

import com.onelogin.saml2.Auth;
import com.onelogin.saml2.exception.SettingsException;
import com.onelogin.saml2.logout.LogoutRequestParams;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.plugins.auth.AuthPluginFactory;
import de.cysatro.vce.plugins.auth.AuthenticationException;
import de.cysatro.vce.utils.JSONMapper;
import de.cysatro.vce.webservices.saml.SamlService;
import de.cysatro.vce.webservices.saml.SamlSuccess;
import de.cysatro.vce.world.MasterBean;
import de.cysatro.vce.world.WorldController;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthServlet extends HttpServlet {
   private static final Logger logger = LogManager.getLogger(AuthServlet.class.getName());
   /**
    * One SamlService per servlet instance, used only to build the SAML Auth object during logout.
    */
   private final SamlService samlService;

   public AuthServlet() {
      this.samlService = new SamlService();
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      logger.trace("GET Request from: {} Location: {} SessionID: {}", req.getRemoteAddr(), req.getRequestURI(), req.getSession().getId());
      resp.setContentType("application/json; charset=utf-8");
      // GET carries no login or logout operation; it only logs the caller and returns an empty
      // body with 405.
      resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      resp.getWriter().println();
      resp.flushBuffer();
   }

   @Override
   protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // The forwarded-for header is only logged, next to the socket address, so callers behind a
      // proxy show up in the log.
      String fIP = req.getHeader("x-forwarded-for");
      logger.debug("POST Request from: {} ({}) Location: {} SessionID: {}", req.getRemoteAddr(), fIP, req.getRequestURI(), req.getSession().getId());
      resp.setContentType("application/json; charset=utf-8");

      String location = req.getRequestURI();

      try {
         // A null response would write nothing, but every path of dispatchRequest either returns a
         // response or throws.
         DispatchResponse dispatchResponse = dispatchRequest(req, resp, location);
         if (dispatchResponse != null) {
            resp.setContentType("Application/json");
            resp.addHeader("Access-Control-Allow-Headers", "Content-Type");
            resp.getWriter().println(JSONMapper.getJSON(dispatchResponse));
            resp.setStatus(dispatchResponse.getStatus());
            resp.flushBuffer();
         }
      } catch (AuthenticationException e) {
         logger.error(e.getMessage());
         resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         resp.getWriter().println("{\"error\":\"" + e.getMessage() + "\"}");
      } catch (Exception e) {
         logger.error("Unexpected error: ", e);
         resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         resp.getWriter().println("{\"error\":\"Unexpected error occurred\"}");
      }
   }

   /**
    * Dispatch authentication request to login or logout handler.
    */
   private DispatchResponse dispatchRequest(HttpServletRequest req, HttpServletResponse resp, String location) throws AuthenticationException, IOException, SettingsException {
      // Requests that arrive before the world controller's first run has ended are not routed but
      // answered with 503 and code 6011; the status is set on resp as well as in the response
      // object.
      if (!WorldController.isRunOnce()) {
         logger.debug("World not ready - loading...");
         resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
         return new DispatchResponse("Application not ready - please wait", HttpServletResponse.SC_SERVICE_UNAVAILABLE, "ERROR", null, null, 6011);
      }

      // Only these two exact URIs are accepted; any other path, including one with a trailing
      // slash, raises AuthenticationException, which doPost turns into a 500.
      switch (location) {
         case "/vce4/auth/login":
            return doLogin(req, resp);
         case "/vce4/auth/logout":
            return doLogout(req, resp);
         default:
            logger.error("Unsupported authentication request: {}", location);
            throw new AuthenticationException("Unsupported authentication request.");
      }
   }

   /**
    * Handle login requests.
    *
    * Behaviour:
    *   Take username and password HTTP-Post parameters.
    *   Authenticate the user through the school's auth plugin and create a session for this user.
    *
    * @return DispatchResponse object that will be converted to JSON.
    */
   private DispatchResponse doLogin(HttpServletRequest req, HttpServletResponse resp) {
      // Get provided credentials.
      String username = req.getParameter("cn");
      // Credentials arrive as the form parameters cn and passwd; if either is missing the answer
      // is 400 with code 6006.
      String password = req.getParameter("passwd");

      MasterBean user = null;

      if (username != null && password != null) {
         // Look up the DN of the user.
         String userDN = VCEEnv.fromServletContext(this).getLdapHelper().getUserDNS(username);

         // The LDAP lookup comes first; if it finds no DN, the user is looked up by name in the
         // database and that record's DN is used, which may itself be null.
         if (userDN == null) {
            user = VCEEnv.fromServletContext(this).getDbHelper().getObjectByName(username);
            userDN = user != null ? user.getDN() : null;

         }

         // Going on needs either a DN or a database user; with neither the caller gets 403 with
         // code 6007.
         if (userDN != null || user != null) {
            // Check if the distinguished name (DN) exists in the database.
            String objectID = VCEEnv.fromServletContext(this).getDbHelper().getObjectIDByDN(userDN);
            // The object ID is searched by DN first and by user name second, so a database user
            // with no matching DN mapping is still found.
            if (objectID == null) {
               user = VCEEnv.fromServletContext(this).getDbHelper().getObjectByName(username);
               objectID = user != null ? user.getObjID() : null;
            }
            // An empty object ID counts as missing and ends in code 6009.
            if (objectID != null && !objectID.isEmpty()) {
               // Get further details from the worldobjects
               try {
                  MasterBean loginUser = VCEEnv.fromServletContext(this).getWorldController().getObject(objectID);

                  // The password is checked by the auth plugin of the school the world object
                  // belongs to. A null world object or any exception from the plugin lands in the
                  // catch below.
                  boolean authSuccess = AuthPluginFactory.getPlugin(VCEEnv.fromServletContext(this), loginUser.getSchoolID()).doAuth(username, password);

                  if (authSuccess) {
                     // A session is created and registered only after successful authentication;
                     // its ID, the object ID and the name go into the response so the client can
                     // go on with this session.
                     HttpSession session = SessionService.createSession(req, userDN, objectID, username, loginUser.getDisplayName(), loginUser.getType());
                     VCEEnv.fromServletContext(this).getSessionHandler().addSession(session);

                     DispatchResponse dispatchResponse = new DispatchResponse("OK", HttpServletResponse.SC_OK, "INFO", loginUser, loginUser);
                     dispatchResponse.setSessionID(session.getId());
                     dispatchResponse.setUserID(objectID);
                     dispatchResponse.setUserName(loginUser.getName());
                     return dispatchResponse;
                  } else {
                     logger.error("Authentication failed for user: {}. Invalid credentials.", username);
                     // Wrong credentials and lookup or plugin failures both answer 401 with code
                     // 1000, so the client cannot tell them apart; only the log shows the
                     // exception message.
                     return new DispatchResponse("Authentication failed.", HttpServletResponse.SC_UNAUTHORIZED, "ERROR", loginUser, null, 1000);
                  }
               } catch (Exception e) {
                  logger.error("Authentication failed for user: {}: {}.", username, e.getMessage());
                  return new DispatchResponse("Authentication failed.", HttpServletResponse.SC_UNAUTHORIZED, "ERROR", null, null, 1000);
               }
            } else {
               logger.error("User {} has no objectID.", username);
               resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
               return new DispatchResponse("User does not exist in the local database.", HttpServletResponse.SC_FORBIDDEN, "ERROR", null, null, 6009);
            }
         } else {
            logger.error("User not found: {}", username);
            return new DispatchResponse("User does not exist.", HttpServletResponse.SC_FORBIDDEN, "ERROR", null, null, 6007);
         }
      } else {
         logger.error("Missing username or password.");
         return new DispatchResponse("Missing username or password.", HttpServletResponse.SC_BAD_REQUEST, "ERROR", null, null, 6006);
      }
   }

   /**
    * Handle logout requests.
    *
    * Behaviour:
    *   If the session uses SAML, initiate Single Logout (SLO).
    *   Otherwise, destroy the session directly.
    *
    * @return DispatchResponse object that will be converted to JSON.
    */
   private DispatchResponse doLogout(HttpServletRequest req, HttpServletResponse resp) throws IOException, SettingsException {
      HttpSession session = req.getSession();
      if (session == null) {
         logger.error("No session found for logout.");
         return new DispatchResponse("No session found for logout.", HttpServletResponse.SC_BAD_REQUEST, "ERROR", null, null, 6003);
      }

      // A session that carries a SamlSuccess under the attribute saml takes the Single Logout
      // path. This branch does not destroy the local session; it returns the IdP logout URL in the
      // description, with the message saml-slo, for the client to follow.
      if (session.getAttribute("saml") != null) {
         String redirectLogoutUrl = processSAMLLogout(req, resp, (SamlSuccess) session.getAttribute("saml"));
         DispatchResponse dispatchResponse = new DispatchResponse("saml-slo", HttpServletResponse.SC_OK, "INFO", null, null, 1000);
         dispatchResponse.setDescription(redirectLogoutUrl);
         return dispatchResponse;
      } else {
         // Sessions without SAML data are ended locally through SessionService and answer OK.
         SessionService.destroySession(req);
         return new DispatchResponse("OK", HttpServletResponse.SC_OK, "INFO", null, null, 1000);
      }
   }

   /**
    * Builds the Single Logout (SLO) redirect URL for the IdP.
    */
   private String processSAMLLogout(HttpServletRequest req, HttpServletResponse resp, SamlSuccess samlSuccess) throws IOException, SettingsException {
      // Service Provider Logout
      Auth auth = samlService.buildAuthObject(req, resp);
      // Without an Auth object no logout request can be built, so the failure surfaces as a
      // SettingsException and reaches the generic 500 handler in doPost.
      if (auth == null) {
         logger.error("Failed to build SAML Auth object.");
         throw new SettingsException("Failed to build SAML Auth object.", SettingsException.SETTINGS_INVALID);
      }

      // SLO service URL.
      String sloUrl = String.format("%s://%s:%d%s/saml-slo",
            req.getScheme(),
            req.getServerName(),
            req.getServerPort(),
            req.getContextPath());

      Map<String, String> parameters = new HashMap<>();
      parameters.put("post_logout_redirect_uri", sloUrl);

      // Create a LogoutRequestParams object with the session details
      LogoutRequestParams logoutRequestParams = new LogoutRequestParams(
            samlSuccess.getSessionIndex(),
            samlSuccess.getNameId(),
            samlSuccess.getNameIdFormat(),
            samlSuccess.getNameIdNameQualifier(),
            samlSuccess.getNameIdSPNameQualifier()
      );

      // Return the IdP URL for Single Logout without redirecting
      return auth.logout(sloUrl, logoutRequestParams, true, parameters);
   }

}
