/*
 * Contract for authentication plugins: check credentials, and optionally create a user record in
 * the world.
 */
package de.cysatro.vce.plugins.auth;

/**
 * 
 * Auth Plugin interface definition
 * 
 */
public interface AuthenticationInterface {

	public boolean doAuth(String username, String passwd) throws AuthenticationException;

	public boolean addUserToWorld(String userName, String lastName, String firstName, String immutableID, String eMail, String displayName) throws AuthenticationException;


}
