/*
 * Authenticates by resolving the username to a DN and then binding with it through the
 * environment's LDAP helper.
 */
package de.cysatro.vce.plugins.auth;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.webservices.RequestException;

/**
 * 
 * LDAP Authentication Implementation
 * 
 */

public class LdapAuthPlugin extends AuthenticationPlugin {

	public LdapAuthPlugin(VCEEnv vceEnv, String schoolID) {
		super(vceEnv, schoolID);
	}

	@Override
	public boolean doAuth(String username, String passwd) throws AuthenticationException {

		// fetch user dns
		String userDn = vceEnv.getLdapHelper().getUserDNS(username);
		// check bind
		try {
			vceEnv.getLdapHelper().checkBind(username, userDn, passwd);
			return true;
		} catch (RequestException e) {
			// Only RequestException is converted, and the helper's message is kept as the
			// authentication error.
			throw new AuthenticationException(e.getMessage());
		}

	}

}
