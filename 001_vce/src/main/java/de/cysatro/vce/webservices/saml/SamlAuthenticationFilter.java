package de.cysatro.vce.webservices.saml;

import com.onelogin.saml2.Auth;
import com.onelogin.saml2.exception.SettingsException;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts SP-initiated login. Requests with kind=saml are redirected to the IdP, and all others
 * pass through unchanged.
 */
public class SamlAuthenticationFilter implements Filter
{
    private static final Logger logger = LogManager.getLogger(SamlAuthenticationFilter.class.getName());

    private final SamlService samlService = new SamlService();

    /**
     * If the kind parameter is set to "saml" this method will try to log in the user
     * using SAML. Otherwise the request is passed on to the filter chain.
     *
     * @param servletRequest  ServletRequest
     * @param servletResponse ServletResponse
     * @param filterChain     FilterChain
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
    {
        HttpServletRequest req = (HttpServletRequest) servletRequest;
        HttpServletResponse resp = (HttpServletResponse) servletResponse;

        // A missing or blank "kind" becomes "" and passes through. The trim applies only to the
        // blank check, so " saml" does not match.
        String kind = (req.getParameter("kind") != null && !req.getParameter("kind").trim().isEmpty()) ? req.getParameter("kind") : "";

        if (!kind.equals("saml"))
        {
            logger.trace("Kind is not SAML_CONTEXT");

            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        String relayState = String.format("%s://%s:%d%s",
                req.getScheme(),
                req.getServerName(),
                req.getServerPort(),
                req.getContextPath());

        logger.debug("Relay state: {}", relayState);

        Auth auth = samlService.buildAuthObject(req, resp);

        // Neither the chain nor the response is touched here, so the client gets the container's
        // default empty response.
        if (auth == null)
        {
            logger.error("Failed to build the auth object for the saml authentication.");
            return;
        }

        try
        {
            // Auth.login sends the redirect to the IdP, so the response is committed after this
            // call.
            auth.login(relayState);
        }
        catch (SettingsException e)
        {
            logger.error("Error while trying to login using saml: {}", e.getMessage());

            throw new RuntimeException(e);
        }

        // User is redirected to IdP login

    }

    @Override
    public void destroy()
    {
        Filter.super.destroy();
    }

}
