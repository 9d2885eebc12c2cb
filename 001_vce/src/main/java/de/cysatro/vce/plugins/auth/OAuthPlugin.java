/*
 * Placeholder OAuth plugin whose doAuth always returns false, so every login through it fails.
 */
package de.cysatro.vce.plugins.auth;

import de.cysatro.vce.VCEEnv;

/**
 * 
 * OAuth authentication implementation
 * 
 */
public class OAuthPlugin extends AuthenticationPlugin {

	public OAuthPlugin(VCEEnv vceEnv, String schoolID) {
		super(vceEnv, schoolID);
	}

	@Override
	public boolean doAuth(String username, String passwd) throws AuthenticationException {

		return false;

	}

}
