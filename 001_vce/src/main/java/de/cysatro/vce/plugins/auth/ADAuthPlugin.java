package de.cysatro.vce.plugins.auth;

import de.cysatro.vce.VCEEnv;

import org.eltalio.ldap.LdapConnector;

/**
 * 
 * AD LDAP Authentication Implementation
 * 
 */

public class ADAuthPlugin extends AuthenticationPlugin {

	public ADAuthPlugin(VCEEnv vceEnv, String schoolID) {
		super(vceEnv, schoolID);
	}

	@Override
	public boolean doAuth(String username, String passwd) throws AuthenticationException {
		
		try {
		
			String ldapHost = vceEnv.getSettingsManager().getStringSetting(schoolID, "module.ad.host");
			String ldapPort = vceEnv.getSettingsManager().getStringSetting(schoolID, "module.ad.port");
			boolean ldapUseSSL = Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(schoolID, "module.ad.useSSL"));
			
			String url = (ldapUseSSL ? "ldaps" : "ldap") + "://" + ldapHost + ":" + ldapPort;
			
			logger.trace("AD LDAP Url: {}", url);
			
			logger.debug("Try bind: {} to {}", username, url);
			
			// A simple bind with an empty password is an unauthenticated bind.
			if (passwd == null || passwd.isEmpty()) {
				throw new Exception("empty password");
			}
			// The connection is closed at once; only whether the bind throws matters.
			new LdapConnector(username, passwd, new String[] {url}, ldapUseSSL).close();
			
			// a failed bind throws, so reaching this point means success
			return true;			
			
		} catch (Exception e) {
			// Every failure, including an unreadable setting, becomes the same
			// AuthenticationException. The cause is only logged, so this never returns false.
			logger.error(e.getMessage());
			throw new AuthenticationException("LDAP: bind failed for: " + username);
		}
		
	}

}
