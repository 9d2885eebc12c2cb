/*
 * Shared base for authentication plugins. It holds the environment and school ID that subclasses
 * use for settings lookups.
 */
package de.cysatro.vce.plugins.auth;

import de.cysatro.vce.VCEEnv;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Authentication plugin base class
 * 
 */
public abstract class AuthenticationPlugin implements AuthenticationInterface {

	protected static final Logger logger = LogManager.getLogger(AuthenticationPlugin.class.getName());

	protected VCEEnv vceEnv;

	String schoolID = null;

	public AuthenticationPlugin(VCEEnv vceEnv, String schoolID) {
		// Failing fast here keeps later settings lookups in the subclasses from hitting a null
		// environment.
		if (vceEnv == null) {
			throw new IllegalArgumentException("VCEEnv must not be null. Failed to build AuthenticationPlugin." );
		}
		this.vceEnv = vceEnv;
		this.schoolID = schoolID;
	}

	/**
	 * addUserToWorld, by default no user is added
	 * 
	 */
	@Override
	public boolean addUserToWorld(String userName, String lastName, String firstName, String immutableID, String eMail,
			String displayName) throws AuthenticationException {
		// Subclasses that do not override this report that no user was added.
		return false;
	}

}
