/*
 * Handles SAML single logout for both GET and POST. The OneLogin library processes the logout
 * message and the local session is destroyed. The browser is then redirected to the URL the
 * library returns or, when there is none, to the login page.
 */
package de.cysatro.vce.webservices.saml;

import com.onelogin.saml2.Auth;

import de.cysatro.vce.webservices.SessionService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SamlSingleLogoutService extends HttpServlet
{

    private static final Logger logger = LogManager.getLogger(SamlSingleLogoutService.class.getName());

    private final SamlService samlService = new SamlService();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        Auth auth = samlService.buildAuthObject(req, resp);
        // When the Auth cannot be built, the method returns without sending a redirect or an
        // error, and the finally block is not reached.
        if (auth == null)
            return;


        try
        {
            logger.debug("Processing SLO request");
            // keepLocalSession is true, so the library leaves the HTTP session to this servlet;
            // stay is true, so it returns the redirect URL and the redirect is sent below.
            String redirectUrl = auth.processSLO(true, null, true);

            logger.debug("Redirect URL: {}", redirectUrl);

            // The session is destroyed here on success and again in the finally block, so it ends
            // on every path past this point.
            if (auth.getErrors().isEmpty())
            {
                logger.debug("SLO successful. Destroying session.");

                SessionService.destroySession(req);
            }

            if (redirectUrl != null && !redirectUrl.isEmpty())
            {
                logger.debug("Redirecting to: {}", redirectUrl);

                resp.sendRedirect(redirectUrl);
            }
            else
            {
                String loginUrl = String.format("%s://%s:%d%s/jsp/login.jsp",
                        req.getScheme(),
                        req.getServerName(),
                        req.getServerPort(),
                        req.getContextPath());

                logger.debug("Redirecting to login page: {}", loginUrl);

                resp.sendRedirect(loginUrl);
            }
        }
        catch (Exception e)
        {
            logger.error("SLO failed. {}", e.getMessage());
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        finally
        {
            // Runs after a success, a redirect or an error alike, so a failed logout still ends
            // the local session.
            SessionService.destroySession(req);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // POST is handled exactly like GET, so either binding reaches the same logic.
        doGet(req, resp);
    }

}
