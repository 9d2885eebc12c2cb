package de.cysatro.vce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.onelogin.saml2.util.Constants;
import com.onelogin.saml2.util.Util;

import de.cysatro.vce.TestServer.Client;
import de.cysatro.vce.TestServer.Reply;
import de.cysatro.vce.stubs.keycloak.KeycloakStandIn;
import de.cysatro.vce.stubs.saml.SamlIdpStandIn;

/** SAML sign-in and logout through the IdP stand-in, OIDC login through the Keycloak stand-in. */
class SignInIT {

	static TestServer server;
	static Client admin;
	static String schoolID;
	static SamlIdpStandIn idp;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.get();
		admin = new Client(server);
		admin.login("vceadmin", "Admin1234!");
		schoolID = admin.post("/ws/getRoot").objects().get("Musterschule").path("objectID").asText();
		idp = SamlIdpStandIn.start(0, "tlehrer", null, server.base + "/saml-slo");
		settings(idp.settings("vce4"));
	}

	@AfterAll
	static void stop() {
		idp.stop();
	}

	private static void settings(String json) throws Exception {
		Reply set = admin.post("/ws/setSettings", "objectID", schoolID, "settings", json);
		assertEquals(200, set.status, set.body);
	}

	/** Opens the login page with kind=saml and follows to the IdP; answers the fields of the page's form. */
	private static Map<String, String> idpForm(Client c) throws Exception {
		Reply start = c.get("/jsp/login.jsp?kind=saml");
		assertEquals(302, start.status, start.body);
		Reply page = c.get(start.location);
		assertEquals(200, page.status, page.body);
		Map<String, String> form = new HashMap<>();
		// Matches action="..." and name="X" value="..." attributes; for the second kind the key
		// becomes X, e.g. name="RelayState" value="abc" gives RelayState → abc. Attributes in
		// another order are missed.
		Matcher m = Pattern.compile("(action|name=\"\\w+\" value)=\"([^\"]*)\"").matcher(page.body);
		while (m.find()) {
			form.put(m.group(1).replaceAll("name=\"(\\w+)\" value", "$1"), m.group(2));
		}
		return form;
	}

	private static Reply postResponse(Client c, Map<String, String> form, String samlResponse) throws Exception {
		return c.post(form.get("action"), "SAMLResponse", samlResponse, "RelayState", form.get("RelayState"));
	}

	@Test
	void samlSignInGivesASessionAndRefusesAlteredOrForeignSignatures() throws Exception {
		Client c = new Client(server);
		Map<String, String> form = idpForm(c);
		// The ACS redirects to the server base, and from then on the same client's calls pass
		// authentication.
		Reply acs = postResponse(c, form, form.get("SAMLResponse"));
		assertEquals(302, acs.status, acs.body);
		assertEquals(server.base, acs.location);
		assertEquals(200, c.post("/ws/getRoot").status);

		// Two forgeries: the signed XML with the subject swapped for another user, and the
		// document re-signed with a new RSA key but the IdP's certificate.
		String xml = new String(Base64.getDecoder().decode(form.get("SAMLResponse")), StandardCharsets.UTF_8);
		Document doc = Util.loadXML(xml);
		Node signature = doc.getElementsByTagNameNS(Constants.NS_DS, "Signature").item(0);
		signature.getParentNode().removeChild(signature);
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(2048);
		String foreign = Util.addSign(doc, rsa.generateKeyPair().getPrivate(), Util.loadCert(idp.certificate()), Constants.RSA_SHA256);
		for (String forged : List.of(xml.replace(">tlehrer<", ">vceadmin<"), foreign)) {
			Client other = new Client(server);
			// Each forgery is answered with 500 and leaves its client without a session, so
			// getRoot gives 403.
			assertEquals(500, postResponse(other, form, Util.base64encoder(forged)).status);
			assertEquals(403, other.post("/ws/getRoot").status);
		}
	}

	@Test
	void samlLogoutGoesThroughTheIdpAndEndsTheSession() throws Exception {
		Client c = new Client(server);
		Map<String, String> form = idpForm(c);
		assertEquals(302, postResponse(c, form, form.get("SAMLResponse")).status);

		Reply logout = c.post("/auth/logout");
		// Logout answers the message saml-slo and puts the IdP's logout URL with the SAMLRequest
		// in the description.
		assertEquals("saml-slo", logout.json().path("message").asText(), logout.body);
		String idpLogout = logout.json().path("description").asText();
		assertTrue(idpLogout.startsWith(idp.entityId + "/slo?SAMLRequest="), idpLogout);
		// The IdP redirects back to the server's /saml-slo, which then sends the browser to the
		// login page with its password form.
		Reply back = c.get(idpLogout);
		assertEquals(302, back.status, back.body);
		Reply slo = c.get(back.location);
		assertEquals(server.base + "/jsp/login.jsp", slo.location);
		Reply page = c.get(slo.location);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("name=\"passwd\""), page.body);
		assertEquals(403, c.post("/ws/getRoot").status);

		// logout started by the IdP: its LogoutRequest ends the session and is answered with a LogoutResponse
		form = idpForm(c);
		assertEquals(302, postResponse(c, form, form.get("SAMLResponse")).status);
		// An unsigned LogoutRequest for tlehrer aimed at /saml-slo, sent deflated and
		// base64-encoded in the query string.
		String request = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\""
				+ "urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"" + Util.generateUniqueID() + "\" Version=\"2.0\" IssueInstant=\""
				+ Util.formatDateTime(System.currentTimeMillis()) + "\" Destination=\"" + server.base + "/saml-slo\"><saml:Issuer>"
				+ idp.entityId + "</saml:Issuer><saml:NameID>tlehrer</saml:NameID></samlp:LogoutRequest>";
		// The log length marks where this request's log output starts, so only those lines are
		// searched for "SLO failed".
		int from = server.log.length();
		Reply idpSlo = c.get("/saml-slo?SAMLRequest=" + URLEncoder.encode(Util.deflatedBase64encoded(request), StandardCharsets.UTF_8));
		assertEquals(302, idpSlo.status, idpSlo.body);
		assertTrue(idpSlo.location.startsWith(idp.entityId + "/slo?SAMLResponse="), idpSlo.location);
		assertEquals(403, c.post("/ws/getRoot").status);
		assertFalse(server.log.substring(from).contains("SLO failed"), server.log.substring(from));
	}

	@Test
	void oidcLoginTakesTheTokenEndpointsPassword() throws Exception {
		KeycloakStandIn keycloak = KeycloakStandIn.start(0, "vce", "vce4", "oidc-secret", Map.of("bschmidt", "Oidc1234!"));
		settings("[{\"name\":\"module.oidc.doAuth\",\"value\":\"true\"},{\"name\":\"module.oidc.base\",\"value\":\""
				+ keycloak.base + "\"},{\"name\":\"module.oidc.client-secret\",\"value\":\"oidc-secret\"}]");
		try {
			Client c = new Client(server);
			Reply ok = c.login("bschmidt", "Oidc1234!");
			assertEquals(200, ok.status, ok.body);
			assertFalse(ok.json().path("sessionID").asText().isEmpty());
			assertEquals(200, c.post("/ws/getRoot").status);
			assertEquals(401, new Client(server).login("bschmidt", "Student1234!").status);
		} finally {
			// OIDC login is switched off again even after a failure, so that later tests on the
			// shared server are not affected.
			settings("[{\"name\":\"module.oidc.doAuth\",\"value\":false}]");
			keycloak.stop();
		}
	}
}
