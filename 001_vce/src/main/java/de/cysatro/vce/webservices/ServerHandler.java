/*
 * Serves server-wide admin requests: setting the log level, a log-entry query that is not
 * implemented, and a snapshot of LDAP connection pool usage. Each method reads shared services
 * from the VCEEnv bound to the servlet context and wraps the result in a DispatchResponse.
 */
package de.cysatro.vce.webservices;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.world.MasterBean;
import de.cysatro.vce.world.Server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerHandler extends EndPointHandler {
    static final Logger logger = LogManager.getLogger(ServerHandler.class.getName());

    /**
     * Sets serverwide loglevel
     */
    public DispatchResponse setLogLevel(HttpServletRequest request) throws RequestException {
        VCEEnv vceEnv = VCEEnv.fromServletContext(request);
        // -1 marks missing or non-numeric input. Any negative value, sent or not, is rejected with
        // 5011.
        int logLevel = -1;
        try {
            logLevel = Integer.parseInt(request.getParameter("logLevel"));
        } catch (Exception e) {
            logger.warn("Missing parameter 'logLevel'");
        }
        if(logLevel < 0) {
            throw new RequestException(5011, "Missing parameter \'logLevel\'");
        }        
        try {
            // A failure in the settings manager is not thrown; the reply has HTTP 200, severity
            // ERROR and code 5020. Success uses code 5021.
            vceEnv.getSettingsManager().setLoglevel(logLevel);
        } catch (Exception e) {
            logger.error("Loglevel failed to set: "+e.getLocalizedMessage());
            return new DispatchResponse("Loglevel failed to set: "+e.getLocalizedMessage(), HttpServletResponse.SC_OK, "ERROR", (MasterBean)request.getAttribute("requestBean"), null, 5020);                                    
        }
        return new DispatchResponse("Loglevel set successfully", HttpServletResponse.SC_OK, "INFO", (MasterBean)request.getAttribute("requestBean"), null, 5021);                                    
    }

    /**
     * Serverwide log entries, not implemented yet
     */
    public DispatchResponse getLogEntries(HttpServletRequest request) throws RequestException {
        // The entry lookup runs first, so an unknown ID fails in getEntryByID before
        // returnNotImplemented is reached. Null is returned only if both calls return normally.
        getEntryByID(request); 
        returnNotImplemented(request);
        return null;
    }

    /**
     * Returns serverwide statistics (e.g. number of threads)
     */
    public DispatchResponse getServerStats(HttpServletRequest request) throws RequestException, Exception {
        VCEEnv vceEnv = VCEEnv.fromServletContext(request);
        // A new Server bean gets the free, busy and maximum LDAP pool thread counts and is
        // returned as DATA.
        Server server = new Server();
        server.setLdapAvailThreads(vceEnv.getLdapManager().getPoolFree());
        server.setLdapBusyThreads(vceEnv.getLdapManager().getPoolBusy());
        server.setLdapMaxThreads(vceEnv.getLdapManager().getPoolMax());
        return new DispatchResponse("", HttpServletResponse.SC_OK, "DATA", (MasterBean)request.getAttribute("requestBean"), server);
    }
} // ENd class ServerHandler
