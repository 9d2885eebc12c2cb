/*
 * Picks the authentication plugin for a school from its settings. OIDC takes precedence over AD,
 * and LDAP is the fallback, so a school always gets some plugin.
 */
package de.cysatro.vce.plugins.auth;

import de.cysatro.vce.VCEEnv;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Auth Plugin Factory
 * 
 */
public class AuthPluginFactory {

	private static final Logger logger = LogManager.getLogger(AuthPluginFactory.class.getName());

	/**
	 * 
	 * Get the plugin.
	 * 
	 */
	public static AuthenticationPlugin getPlugin(VCEEnv vceEnv, String schoolID) throws Exception {

		String oidcAuth = null;
		String adAuth = null;
		
		// A failing settings lookup is swallowed and leaves the value null, which later counts as
		// not enabled.
		try {
			oidcAuth = vceEnv.getSettingsManager().getStringSetting(schoolID, "module.oidc.doAuth");
		} catch(Exception e) {
		}

		try {
			adAuth = vceEnv.getSettingsManager().getStringSetting(schoolID, "module.ad.doAuth");
		} catch(Exception e) {
		}
		
		// The check ignores case, so "TRUE" enables OIDC, while values such as "yes" or "1" do
		// not.
		if(oidcAuth != null && oidcAuth.equalsIgnoreCase("true")) {
			logger.debug("Use OIDC Auth Plugin.");
			return new OIDCAuthPlugin(vceEnv, schoolID);
		} else {
			if(adAuth != null && adAuth.equalsIgnoreCase("true")) {
				logger.debug("Use AD Auth Plugin.");
				return new ADAuthPlugin(vceEnv, schoolID);
			} else {
				// Reached when neither flag is "true", including when both lookups failed.
				logger.debug("Use default LDAP Auth Plugin.");
				return new LdapAuthPlugin(vceEnv, schoolID);
			}
		}

		
	}

}
