package de.cysatro.vce.webservices;

import de.cysatro.vce.VCEEnv;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionService {

    /**
     * Contains a session attribute name for storing the login identifier of the user
     */
    public static final String SESSION_ATTRIBUTE_LOGIN_ID = "loginID";

    /**
     * Contains a session attribute name for storing the object identifier of the user
     */
    public static final String SESSION_ATTRIBUTE_OBJECT_ID = "objectID";

    /**
     * Contains a session attribute name for storing the actual authenticated common name
     */
    public static final String SESSION_ATTRIBUTE_LOGIN_NAME = "cn";

    /**
     * Contains a session attribute name for storing the full name of the user
     */
    public static final String SESSION_ATTRIBUTE_LOGIN_FULLNAME = "loginFullname";

    /**
     * Contains a session attribute name for storing the login type for the user
     */
    public static final String SESSION_ATTRIBUTE_LOGIN_TYPE = "loginType";

    /**
     * Contains a session attribute name for storing the SAML context of a SAML session
     */
    public static final String SESSION_ATTRIBUTE_SAML_CTX = "saml";


    /**
     * Creates a session
     */
    public static HttpSession createSession(HttpServletRequest req, String userDn, String objectId, String username, String fullName, int loginType) {
        VCEEnv vceEnv = VCEEnv.fromServletContext(req);
        if (vceEnv == null) {
            throw new IllegalStateException("VCEEnv not found in the servlet context.");
        } // END if vceEnv == null

        HttpSession session = req.getSession(true);
        // A login gets a new session ID; the ID known before it no longer counts.
        vceEnv.getSessionHandler().getSessions().remove(session.getId());
        req.changeSessionId();

        session.setAttribute(SESSION_ATTRIBUTE_LOGIN_ID, userDn);
        session.setAttribute(SESSION_ATTRIBUTE_OBJECT_ID, objectId);
        session.setAttribute(SESSION_ATTRIBUTE_LOGIN_NAME, username);
        session.setAttribute(SESSION_ATTRIBUTE_LOGIN_FULLNAME, fullName);
        session.setAttribute(SESSION_ATTRIBUTE_LOGIN_TYPE, loginType);

        return session;
    } // END createSession()


    /**
     * Destroys current session 
     */
    public static void destroySession(HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        if (session == null) {
            return;
        } // END if session == null

        session.removeAttribute(SESSION_ATTRIBUTE_LOGIN_ID);
        session.removeAttribute(SESSION_ATTRIBUTE_OBJECT_ID);
        session.removeAttribute(SESSION_ATTRIBUTE_LOGIN_NAME);
        session.removeAttribute(SESSION_ATTRIBUTE_LOGIN_FULLNAME);
        session.removeAttribute(SESSION_ATTRIBUTE_LOGIN_TYPE);
        session.removeAttribute(SESSION_ATTRIBUTE_SAML_CTX);
        VCEEnv.fromServletContext(req).getSessionHandler().getSessions().remove(session.getId());
        session.invalidate();
    } // END destroySession()   
} // END class SessionService
