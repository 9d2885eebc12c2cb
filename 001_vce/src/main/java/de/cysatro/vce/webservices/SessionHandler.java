package de.cysatro.vce.webservices;

import de.cysatro.vce.VCEEnv;

import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionHandler {

    static final Logger logger = LogManager.getLogger(SessionHandler.class.getName());
    private static ConcurrentHashMap<String, HttpSession> sessions = new ConcurrentHashMap<>();

    /**
     * Returns JSESSIONID / Session map
     */
    public ConcurrentHashMap<String, HttpSession> getSessions() {
        return sessions;
    } // END getSessions()


    /**
     * Adds session to session map
     */
    public void addSession(HttpSession session) {
        sessions.put(session.getId(), session);
    } // END addSession()

    /**
     * Verifies if session exists and is not too old
     */
    public boolean checkSessionID(String sessionId) {
        long now = System.currentTimeMillis();
        // Session timeout in seconds, default 900 (15 minutes)
        long timeout = Long
                .parseLong(VCEEnv.vceProperties.getProperty("vce.session.timeout", "900"));

        HttpSession session = sessions.get(sessionId);
        if (session != null) {
            // If most recent access time (most recent call of getter/setter) is younger than
            // timeout, then do nothing, else invalidate session
            if (session.getLastAccessedTime() + timeout * 1000 > now) {
                return true;
            } else if (sessions.remove(sessionId, session)) {
                session.invalidate();
                logger.trace("Session removed cause too old: " + sessionId);
            }
        } else {
            logger.trace("Session does not exist: " + sessionId);
        }
        return false;
    } // END checkSessionID()

    /**
     * Sets session map, overwriting all existing sessions
     */
    public void setSessions(ConcurrentHashMap<String, HttpSession> sessions) {
        SessionHandler.sessions = sessions;
    }

    /**
     * Returns specific session
     */
    public HttpSession getSession(String sessionId) {
        if (sessions.containsKey(sessionId))
            return sessions.get(sessionId);
        return null;
    } // END getSession()    
} // END CLASS SessionHandler
