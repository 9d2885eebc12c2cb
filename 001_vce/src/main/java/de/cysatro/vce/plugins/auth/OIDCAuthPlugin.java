/*
 * Authenticates against a Keycloak realm with the OAuth2 resource owner password grant. Connection
 * settings are read once in the constructor, so later changes to them only take effect in a new
 * instance. Each doAuth call builds its own service and closes it when done.
 */
package de.cysatro.vce.plugins.auth;

import com.github.scribejava.apis.KeycloakApi;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.builder.ServiceBuilderOAuth20;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;

import de.cysatro.vce.VCEEnv;

/**
 * 
 * OIDC Authentication Implementation
 * 
 */

public class OIDCAuthPlugin extends AuthenticationPlugin {

	private static final String DEFAULT_SCOPE = "openid";

	private final String baseUrl;
	private final String realm;
	private final String clientId;
	private final String clientSecret;

	/**
	 * Any exception from a settings lookup propagates, so construction fails as a whole instead of
	 * leaving a field unset.
	 */
	public OIDCAuthPlugin(VCEEnv vceEnv, String schoolID) throws Exception {
		super(vceEnv, schoolID);

		this.baseUrl = vceEnv.getSettingsManager().getStringSetting(schoolID, "module.oidc.base");
		this.realm = vceEnv.getSettingsManager().getStringSetting(schoolID, "module.oidc.realm");
		this.clientId = vceEnv.getSettingsManager().getStringSetting(schoolID, "module.oidc.client-id");
		this.clientSecret = vceEnv.getSettingsManager().getStringSetting(schoolID, "module.oidc.client-secret");

	}

	@Override
	public boolean doAuth(String username, String passwd) throws AuthenticationException {

		// The builder is created on every call, with the client credentials and the "openid"
		// scope.
		ServiceBuilderOAuth20 serviceBuilder = new ServiceBuilder(clientId)
				.apiSecret(clientSecret)
				.defaultScope(DEFAULT_SCOPE);

		// resource owner password grant against the Keycloak realm
		try (OAuth20Service service = serviceBuilder.build(KeycloakApi.instance(baseUrl, realm))) {
			// Exchanges the username and password directly for a token, and throws when the server
			// rejects them.
			OAuth2AccessToken token = service.getAccessTokenPasswordGrant(username, passwd);

			return (token != null);

		} catch (Exception e) {
			logger.error("Authentication failed: {}", e.getMessage());
			// The underlying cause is only logged, and callers see a generic message with the
			// username.
			throw new AuthenticationException("OIDC: bind failed for: " + username);
		}
	}

}
