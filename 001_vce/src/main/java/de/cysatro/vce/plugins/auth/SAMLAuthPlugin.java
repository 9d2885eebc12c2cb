/*
 * SAML plugin whose doAuth always returns false, so every login through it fails.
 */
package de.cysatro.vce.plugins.auth;

import de.cysatro.vce.VCEEnv;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * SAML Auth Plugin implementation (Single Sign On).
 * 
 */
public class SAMLAuthPlugin extends AuthenticationPlugin {
	
	/**
	 * Hides the inherited vceEnv field; the constructor sets only the inherited one, through
	 * super.
	 */
	VCEEnv vceEnv;
	
	final static Logger logger = LogManager.getLogger(SAMLAuthPlugin.class.getName());
	
	public SAMLAuthPlugin(VCEEnv vceEnv, String schoolID) {
		super(vceEnv, schoolID);
	}

	@Override
	public boolean doAuth(String user, String password) throws AuthenticationException {
		
		return false;
		
	}

}
