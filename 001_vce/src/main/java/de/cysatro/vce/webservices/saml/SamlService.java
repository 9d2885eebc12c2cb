/*
 * Wraps the OneLogin SAML library for the servlets and the filter. buildAuthObject derives this
 * server's base URL from the request, turns the VCE settings into Saml2Settings through
 * SamlSettings, and binds an Auth to the current request and response. checkAuthResponse then runs
 * that Auth over an incoming response and packs the NameID, session index, attributes and a
 * checked relay state into a SamlSuccess. The class keeps no state besides its logger, so callers
 * build an Auth per request and must call buildAuthObject before checkAuthResponse.
 */
package de.cysatro.vce.webservices.saml;

import com.onelogin.saml2.Auth;
import com.onelogin.saml2.exception.SettingsException;
import com.onelogin.saml2.servlet.ServletUtils;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;

import de.cysatro.vce.VCEEnv;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SamlService
{
    private static final Logger logger = LogManager.getLogger(SamlService.class.getName());

    public Auth buildAuthObject(HttpServletRequest req, HttpServletResponse resp)
    {
        VCEEnv vceEnv = VCEEnv.fromServletContext(req);

        if (vceEnv == null)
            throw new IllegalArgumentException("Failed to load vce environment for the request.");

        String spBaseUrl = String.format("%s://%s:%d%s",
                req.getScheme(),
                req.getServerName(),
                req.getServerPort(),
                req.getContextPath());

        // Settings are read again on every call rather than cached here.
        Saml2Settings settings = getSaml2Settings(vceEnv, spBaseUrl);

        try
        {
            return new Auth(settings, req, resp);
        }
        catch (SettingsException e)
        {
            // A settings problem yields null rather than an exception, and every caller checks for
            // null before going on.
            logger.error("Auth object build failed. {}", e.getMessage());
            return null;
        }
    }

    public SamlSuccess checkAuthResponse(Auth auth, HttpServletRequest req) throws Exception
    {
        // processResponse reads the SAMLResponse parameter of the current request and validates it
        // against the settings this Auth was built with.
        auth.processResponse();

        List<String> errors = auth.getErrors();

        if (!errors.isEmpty())
        {
            String errorReason = auth.getLastErrorReason();
            // The message is the last error reason followed by each error on its own line, e.g.
            // reason r and errors [a, b] give "r\na\nb".
            String errorDetail = errors.stream()
                    .reduce((s1, s2) -> s1 + "\n" + s2)
                    .map(s -> errorReason + "\n" + s)
                    .orElse(errorReason);

            logger.error(errorDetail);

            throw new Exception(errorDetail);
        }


        String nameId = auth.getNameId();

        String relayState = req.getParameter("RelayState");

        // A missing, empty or non-local RelayState falls back to the request's own scheme, host
        // and port from ServletUtils.getSelfURLhost, so the redirect after login stays on this
        // server.
        if (relayState == null || relayState.isEmpty() || !isLocalRedirectTarget(relayState, req))
            relayState = ServletUtils.getSelfURLhost(req);

        return new SamlSuccess(
                nameId,
                auth.getNameIdFormat(),
                relayState,
                auth.getSessionIndex(),
                auth.getAttributes(),
                auth.getNameIdSPNameQualifier(),
                auth.getNameIdNameQualifier());
    }

    /**
     * Checks whether the given redirect target points to this server (same scheme, host and port)
     * or is a path on this server.
     */
    private static boolean isLocalRedirectTarget(String target, HttpServletRequest req)
    {
        URI uri;
        try
        {
            uri = new URI(target);
        }
        catch (URISyntaxException e)
        {
            return false;
        }

        // A relative target passes only as an absolute path: "/app/home" is accepted, while
        // "//other/x" has an authority and "home" lacks the leading slash, so both are rejected.
        if (!uri.isAbsolute())
            return uri.getRawAuthority() == null && target.startsWith("/") && !target.startsWith("//");

        // Absolute targets must match the request's scheme and server name, both compared without
        // regard to case.
        if (!req.getScheme().equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || !uri.getHost().equalsIgnoreCase(req.getServerName()))
            return false;

        int port = uri.getPort() != -1 ? uri.getPort() : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);

        return port == req.getServerPort();
    }

    /**
     * Builds the SAML settings from the VCE settings.
     */
    private Saml2Settings getSaml2Settings(VCEEnv env, String spBaseUrl)
    {
        // SamlSettings reads the module.saml.* keys and fills defaults for the consumer and logout
        // URLs from spBaseUrl.
        SamlSettings settings = new SamlSettings(env, spBaseUrl);

        Map<String, Object> samlData = settings.getSamlData();

        SettingsBuilder builder = new SettingsBuilder();

        return builder.fromValues(samlData).build();
    }

    /**
     * Just here for debugging purposes, do not use.
     */
    @Deprecated
    private Saml2Settings getSaml2SettingsForDebuggingPurpose(String spBaseUrl)
    {
        // Fills the onelogin keys from fixed literal values instead of the settings manager, with
        // the debug flag on and the SSO and logout bindings set to HTTP-POST, and logs the whole
        // map.
        Map<String, Object> samlData = new HashMap<>();
        samlData.put("onelogin.saml2.debug", true);
        samlData.put("onelogin.saml2.sp.entityid", "http://localhost:8080/CysatroSAMLTest_war_exploded");
        samlData.put("onelogin.saml2.sp.assertion_consumer_service.url", spBaseUrl + "/saml-acs");
        samlData.put("onelogin.saml2.sp.single_logout_service.url", spBaseUrl + "/saml-sls");
        samlData.put("onelogin.saml2.sp.nameidformat", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        samlData.put("onelogin.saml2.sp.x509cert", "");
        samlData.put("onelogin.saml2.sp.privatekey", "");
        samlData.put("onelogin.saml2.idp.entityid", "http://203.0.113.10:8082/auth/realms/vce24-new");

        samlData.put("onelogin.saml2.idp.single_sign_on_service.url", "http://203.0.113.10:8082/auth/realms/vce24-new/protocol/saml");
        samlData.put("onelogin.saml2.idp.single_sign_on_service.binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        samlData.put("onelogin.saml2.idp.single_logout_service.url", "http://203.0.113.10:8082/auth/realms/vce24-new/protocol/saml");
        samlData.put("onelogin.saml2.idp.single_logout_service.binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        samlData.put("onelogin.saml2.idp.x509cert", "MIICoTCCAYkCBgGQfLjHozANBgkqhkiG9w0BAQsFADAUMRIwEAYDVQQDDAl2Y2UyNC1uZXcwHhcNMjQwNzA0MDc0ODIyWhcNMzQwNzA0MDc1MDAyWjAUMRIwEAYDVQQDDAl2Y2UyNC1uZXcwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCkVobqomtPk5SVOG78D33yAzX6I71WE+X6sIGPTNNeXAql6hRo8z1hmV1DTPg/o5KJ51DDEizW0tH6QkJeMf9uWh5bUSejBDT9Bc09wwgWkPtbg9SlGvgcwiiBBW9m5+dFTmSUZ4TdlBPAr0d4Q8v7wv1SgeAwODaWr4hGTnI5EgpHqFHSdkCTQchJJW8z9Lx2vIb8hAwCUyi09Zgu65LyEJ0zefmmvS0wCYsUoC+D/iH9mmmJmjOf3EtJSNfwZeWr/Y8xUUD1DHoU0BN4jkqqj2UJl5I2oHFbHR7dXjVXGxF6jHVHhKwzQoMTpXs0VUQb6G1mp/LCda1+sxdlVbonAgMBAAEwDQYJKoZIhvcNAQELBQADggEBAC2/RwYXRcrYqWFr6WIT+0Vj6ApjzYhD6uttKMGmUw2JIdUyEOWL6kwFO/ktuF8dvA3dKs2FBNTgZi67k0P/ubS8Xl96ootoxr3dZonQXGpsuhmfh7HeIvCZBAJ0dQ0bC9zRtsUl0MC/fK+QBqyZ2sB0/JF0eDGiv0M9BYjgcBc1rulT1QV4TLbwVcVCy10AHgL1CF/wZkZ8vunWcGcYzHTv8VmOLjUAubLhz7mz1RXWSfb1N7nzXm7ko/Vw/yLdkWbR95gKYK3jazuUUU1lEZUwGjlhEqgOeyuMfvSDNMzUKiF8CmwaTanrDyR6KMWAfH9+Ss0z8d9d5h/hEigY7do=");

        samlData.put("onelogin.saml2.security.nameid_encrypted", false);
        samlData.put("onelogin.saml2.security.authnrequest_signed", false);
        samlData.put("onelogin.saml2.security.logoutrequest_signed", false);
        samlData.put("onelogin.saml2.security.logoutresponse_signed", false);
        samlData.put("onelogin.saml2.security.want_messages_signed", false);
        samlData.put("onelogin.saml2.security.want_assertions_signed", false);
        samlData.put("onelogin.saml2.security.want_assertions_encrypted", false);
        samlData.put("onelogin.saml2.security.want_nameid_encrypted", false);

        logger.debug(samlData.toString());

        SettingsBuilder builder = new SettingsBuilder();

        return builder.fromValues(samlData).build();
    }

}
