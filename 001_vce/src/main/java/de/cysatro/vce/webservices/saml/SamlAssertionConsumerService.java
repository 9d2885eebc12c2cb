/*
 * Completes a SAML login. The identity provider's POST is parsed and validated through
 * SamlService. The asserted user is then resolved to a MasterBean, either through the user_dn
 * attribute or through an LDAP lookup of the NameID. An HTTP session is created for that user and
 * registered with the environment's session handler. Every failure on the way ends in a 500
 * response, and success ends in a redirect to the relay state that SamlService has already
 * checked.
 */
package de.cysatro.vce.webservices.saml;

import com.onelogin.saml2.Auth;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.webservices.RequestException;
import de.cysatro.vce.webservices.SessionService;
import de.cysatro.vce.world.MasterBean;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SamlAssertionConsumerService extends HttpServlet
{

    private static final Logger logger = LogManager.getLogger(SamlAssertionConsumerService.class.getName());

    /**
     * SamlService holds no fields of its own besides its static logger, so one instance serves all
     * requests to this servlet.
     */
    private final SamlService samlService = new SamlService();

    /**
     * Receives a post request from the IdP to handle the assertion.
     *
     * @param req  HttpServletRequest - Request sent from the IdP, containing the SAML-Response.
     * @param resp HttpServletResponse - Response to be sent to the IdP.
     * @throws ServletException
     * @throws IOException
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        Auth auth = samlService.buildAuthObject(req, resp);
        if (auth == null)
        {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        VCEEnv vceEnv = VCEEnv.fromServletContext(this);

        try
        {
            // Throws when the library reports validation errors; that exception lands in the catch
            // below and becomes a 500.
            SamlSuccess samlSuccess = samlService.checkAuthResponse(auth, req);
            if(samlSuccess == null)
            {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }

            logger.debug(samlSuccess);

            MasterBean user = getUserBySamlResponse(vceEnv, samlSuccess);

            if(user == null)
            {
                logger.error("Failed to load user from SAML response.");
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }

            // The session carries the DN, object ID, name, display name and type of the loaded
            // object, and the SamlSuccess is stored beside it under "saml".
            HttpSession session = SessionService.createSession(req, user.getDN(), user.getObjID(), user.getName(), user.getDisplayName(), user.getType());

            session.setAttribute("saml", samlSuccess);

            vceEnv.getSessionHandler().addSession(session);

            // The relay state is either a local target or this server's own host URL, because
            // checkAuthResponse replaces anything else.
            resp.sendRedirect(samlSuccess.getRelayState());
        }
        catch (Exception e)
        {
            logger.error("ACS failed. {}", e.getMessage());
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private MasterBean getUserBySamlResponse(VCEEnv vceEnv, SamlSuccess samlSuccess)
    {
        String userDn;

        // Only the first value of a multi-valued user_dn attribute is used; an empty value list
        // throws here, and doPost's catch turns that into a 500.
        if(samlSuccess.getAttributes() != null && samlSuccess.getAttributes().containsKey("user_dn"))
            userDn = samlSuccess.getAttributes().get("user_dn").get(0);
        else
        {
            logger.debug("No user_dn attribute found in SAML response. Try to load dn by username.");
            userDn = vceEnv.getLdapHelper().getUserDNS(samlSuccess.getNameId());
        }

        logger.debug("User DN: {}", userDn);

        if(userDn == null)
        {
            logger.error("No user found for SAML response. User dn could not be resolved.");
            return null;
        }

        String objectId;

        try
        {
            // Resolving the DN yields only an object ID; the full object is then loaded by that ID
            // further down.
            objectId = vceEnv.getWorldController().getObjectFromDN(userDn).getObjID();
        }
        catch (RequestException e)
        {
            logger.error("User {} has no objectID.", samlSuccess.getNameId());
            return null;
        }

        if(objectId == null || objectId.isEmpty())
        {
            logger.error("User {} has no objectID.", samlSuccess.getNameId());
            return null;
        }

        try
        {
            return vceEnv.getWorldController().getObject(objectId);
        }
        catch (RequestException e)
        {
            logger.error("Failed to load user from world controller: {}", e.getMessage());
            return null;
        }
    }

}
