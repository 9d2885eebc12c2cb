/*
 * Stand-in for the Keycloak server's token endpoint, which can't be had here: an HTTP endpoint on a
 * loopback port at <base>/auth/realms/<realm>/protocol/openid-connect/token (the path ScribeJava's
 * KeycloakApi builds) for the resource owner password grant. It checks the client id and secret
 * (HTTP Basic or form fields) and the user's password against the list it was started with, and
 * answers a fresh access token, or 401.
 */
package de.cysatro.vce.stubs.keycloak;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class KeycloakStandIn {

	private final HttpServer http;
	private final String clientId;
	private final String clientSecret;
	private final Map<String, String> users;
	public final String base;

	private KeycloakStandIn(int port, String realm, String clientId, String clientSecret, Map<String, String> users)
			throws IOException {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.users = users;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/auth/realms/" + realm + "/protocol/openid-connect/token", this::token);
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Starts the token endpoint on a loopback port (0 for a free one); users maps name to password. */
	public static KeycloakStandIn start(int port, String realm, String clientId, String clientSecret,
			Map<String, String> users) throws IOException {
		return new KeycloakStandIn(port, realm, clientId, clientSecret, users);
	}

	public void stop() {
		http.stop(0);
	}

	private void token(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				form.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		String id = form.get("client_id");
		String secret = form.get("client_secret");
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			id = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
			secret = pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "";
		}
		if (!"POST".equals(ex.getRequestMethod())) {
			answer(ex, 405, "{\"error\":\"invalid_request\"}");
		} else if (!clientId.equals(id) || !clientSecret.equals(secret)) {
			answer(ex, 401, "{\"error\":\"invalid_client\",\"error_description\":\"Invalid client credentials\"}");
		} else if (!"password".equals(form.get("grant_type"))) {
			answer(ex, 400, "{\"error\":\"unsupported_grant_type\"}");
		} else if (form.get("username") == null || form.get("password") == null
				|| !form.get("password").equals(users.get(form.get("username")))) {
			answer(ex, 401, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid user credentials\"}");
		} else {
			// The access token is a random UUID, not the signed JWT that Keycloak issues, so a
			// client can neither decode nor verify it. The reply also lacks the refresh_token that
			// Keycloak's password grant returns by default.
			answer(ex, 200, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\",\"expires_in\":300,"
					+ "\"scope\":\"openid\"}");
		}
	}

	private static void answer(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	public static void main(String[] args) throws Exception {
		int port = 8180;
		String realm = "vce";
		String client = null;
		Map<String, String> users = new LinkedHashMap<>();
		for (int i = 0; i < args.length; i++) {
			String[] pair = i + 1 < args.length ? args[i + 1].split(":", 2) : new String[0];
			switch (args[i]) {
			case "--port" -> port = Integer.parseInt(args[++i]);
			case "--realm" -> realm = args[++i];
			case "--client" -> client = args[++i];
			case "--user" -> {
				users.put(pair[0], pair.length > 1 ? pair[1] : "");
				i++;
			}
			default -> {
				System.err.println("Usage: keycloak-standin.jar --client ID:SECRET --user NAME:PASSWORD [--user ...]"
						+ " [--port 8180] [--realm vce]");
				System.exit(2);
			}
			}
		}
		if (client == null || !client.contains(":")) {
			main(new String[] { "-?" });
		}
		String[] c = client.split(":", 2);
		KeycloakStandIn kc = start(port, realm, c[0], c[1], users);
		System.out.println("Keycloak stand-in: module.oidc.base=" + kc.base + ", module.oidc.realm=" + realm
				+ ", client " + c[0] + ", users " + users.keySet());
	}
}
