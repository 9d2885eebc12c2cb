/*
 * Stand-in for the school's SAML identity provider, which can't be had here: an HTTP endpoint on a
 * loopback port that signs in the one user it was started for, without asking for a password.
 * GET /saml/sso takes an AuthnRequest (redirect binding) and answers a page that posts a signed
 * SAMLResponse (NameID = the user's cn, optionally the attribute user_dn) to the request's ACS URL.
 * GET /saml/slo takes a LogoutRequest (redirect binding) and redirects to the SP's single logout
 * URL with a LogoutResponse. Signing uses java-saml and its xmlsec, with the test key in
 * idp-test-key.pem.
 */
package de.cysatro.vce.stubs.saml;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.onelogin.saml2.util.Constants;
import com.onelogin.saml2.util.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class SamlIdpStandIn {

	private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
	private static final String SUCCESS = "<samlp:Status><samlp:StatusCode Value=\"" + Constants.STATUS_SUCCESS + "\"/></samlp:Status>";

	private final HttpServer http;
	private final String cn;
	private final String userDn;
	private final String spSloUrl;
	private final PrivateKey key;
	private final X509Certificate cert;
	public final String entityId;

	private SamlIdpStandIn(int port, String cn, String userDn, String spSloUrl) throws Exception {
		this.cn = cn;
		this.userDn = userDn;
		this.spSloUrl = spSloUrl;
		try (InputStream in = SamlIdpStandIn.class.getResourceAsStream("/idp-test-key.pem")) {
			String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
			key = Util.loadPrivateKey(block(pem, "PRIVATE KEY"));
			cert = Util.loadCert(block(pem, "CERTIFICATE"));
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/saml/sso", this::sso);
		http.createContext("/saml/slo", this::slo);
		http.start();
		entityId = "http://127.0.0.1:" + http.getAddress().getPort() + "/saml";
	}

	/** Starts the IdP on a loopback port (0 for a free one) for the user cn; userDn may be null. */
	public static SamlIdpStandIn start(int port, String cn, String userDn, String spSloUrl) throws Exception {
		return new SamlIdpStandIn(port, cn, userDn, spSloUrl);
	}

	public void stop() {
		http.stop(0);
	}

	/** The certificate of the signing key, base64 as module.saml.idp.x509cert takes it. */
	public String certificate() throws Exception {
		return Base64.getEncoder().encodeToString(cert.getEncoded());
	}

	/** The module.saml.* settings that point the web app at this IdP, as /ws/setSettings takes them. */
	public String settings(String spEntityId) throws Exception {
		return "[" + setting("module.saml.doAuth", "true") + "," + setting("module.saml.sp.entityId", spEntityId) + ","
				+ setting("module.saml.idp.entityId", entityId) + "," + setting("module.saml.idp.ssoUrl", entityId + "/sso") + ","
				+ setting("module.saml.idp.sloUrl", entityId + "/slo") + "," + setting("module.saml.idp.x509cert", certificate()) + "]";
	}

	private static String setting(String name, String value) {
		return "{\"name\":\"" + name + "\",\"value\":\"" + value + "\"}";
	}

	/**
	 * Unlike a real identity provider, which authenticates the browser and keeps a session, this
	 * answers every AuthnRequest at once with an assertion for the fixed cn, whatever the request
	 * asks for; the assertion is valid from one minute before now (now - 60_000 ms) until five
	 * minutes after it (now + 300_000 ms).
	 */
	private void sso(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = query(ex);
			Element req = Util.loadXML(Util.base64decodedInflated(q.get("SAMLRequest"))).getDocumentElement();
			String acs = req.getAttribute("AssertionConsumerServiceURL");
			String sp = req.getElementsByTagNameNS(SAML, "Issuer").item(0).getTextContent();
			long now = System.currentTimeMillis();
			String issued = Util.formatDateTime(now);
			String until = Util.formatDateTime(now + 300_000);
			String inResponseTo = esc(req.getAttribute("ID"));
			String attributes = userDn == null ? "" : "<saml:AttributeStatement><saml:Attribute Name=\"user_dn\"><saml:AttributeValue>"
					+ esc(userDn) + "</saml:AttributeValue></saml:Attribute></saml:AttributeStatement>";
			String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"" + SAML + "\" ID=\""
					+ Util.generateUniqueID() + "\" Version=\"2.0\" IssueInstant=\"" + issued + "\" Destination=\"" + esc(acs)
					+ "\" InResponseTo=\"" + inResponseTo + "\"><saml:Issuer>" + esc(entityId) + "</saml:Issuer>" + SUCCESS
					+ "<saml:Assertion ID=\"" + Util.generateUniqueID() + "\" Version=\"2.0\" IssueInstant=\"" + issued + "\"><saml:Issuer>"
					+ esc(entityId) + "</saml:Issuer><saml:Subject><saml:NameID Format=\"" + Constants.NAMEID_UNSPECIFIED + "\">" + esc(cn)
					+ "</saml:NameID><saml:SubjectConfirmation Method=\"" + Constants.CM_BEARER + "\"><saml:SubjectConfirmationData NotOnOrAfter=\""
					+ until + "\" Recipient=\"" + esc(acs) + "\" InResponseTo=\"" + inResponseTo + "\"/></saml:SubjectConfirmation></saml:Subject>"
					+ "<saml:Conditions NotBefore=\"" + Util.formatDateTime(now - 60_000) + "\" NotOnOrAfter=\"" + until
					+ "\"><saml:AudienceRestriction><saml:Audience>" + esc(sp) + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
					+ "<saml:AuthnStatement AuthnInstant=\"" + issued + "\" SessionIndex=\"" + Util.generateUniqueID()
					+ "\"><saml:AuthnContext><saml:AuthnContextClassRef>" + Constants.AC_PASSWORD + "</saml:AuthnContextClassRef></saml:AuthnContext>"
					+ "</saml:AuthnStatement>" + attributes + "</saml:Assertion></samlp:Response>";
			Document doc = Util.loadXML(xml);
			String signed = Util.addSign(doc, key, cert, Constants.RSA_SHA256, Constants.SHA256);
			String relay = q.get("RelayState") == null ? "" : "<input type=\"hidden\" name=\"RelayState\" value=\"" + esc(q.get("RelayState")) + "\"/>";
			answer(ex, 200, "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + esc(acs)
					+ "\"><input type=\"hidden\" name=\"SAMLResponse\" value=\"" + Util.base64encoder(signed) + "\"/>" + relay
					+ "<noscript><input type=\"submit\" value=\"Continue\"/></noscript></form></body></html>");
		} catch (Exception e) {
			answer(ex, 400, "Bad AuthnRequest: " + e);
		}
	}

	/**
	 * No IdP session is kept here, so nothing is ended: unlike a real identity provider, which
	 * ends the user's session before answering, this replies Success to every LogoutRequest that
	 * parses and only copies its ID into InResponseTo.
	 */
	private void slo(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = query(ex);
			Element req = Util.loadXML(Util.base64decodedInflated(q.get("SAMLRequest"))).getDocumentElement();
			String xml = "<samlp:LogoutResponse xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"" + SAML + "\" ID=\""
					+ Util.generateUniqueID() + "\" Version=\"2.0\" IssueInstant=\"" + Util.formatDateTime(System.currentTimeMillis())
					+ "\" Destination=\"" + esc(spSloUrl) + "\" InResponseTo=\"" + esc(req.getAttribute("ID")) + "\"><saml:Issuer>"
					+ esc(entityId) + "</saml:Issuer>" + SUCCESS + "</samlp:LogoutResponse>";
			String target = spSloUrl + "?SAMLResponse=" + URLEncoder.encode(Util.deflatedBase64encoded(xml), StandardCharsets.UTF_8)
					+ (q.get("RelayState") == null ? "" : "&RelayState=" + URLEncoder.encode(q.get("RelayState"), StandardCharsets.UTF_8));
			ex.getResponseHeaders().add("Location", target);
			answer(ex, 302, "");
		} catch (Exception e) {
			answer(ex, 400, "Bad LogoutRequest: " + e);
		}
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static void answer(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String block(String pem, String type) {
		Matcher m = Pattern.compile("-----BEGIN " + type + "-----[^-]+-----END " + type + "-----").matcher(pem);
		m.find();
		return m.group();
	}

	public static void main(String[] args) throws Exception {
		int port = 8280;
		String cn = null;
		String userDn = null;
		String spSloUrl = "http://127.0.0.1:8080/vce4/saml-slo";
		String spEntityId = "vce4";
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "--port" -> port = Integer.parseInt(args[++i]);
			case "--user" -> cn = args[++i];
			case "--user-dn" -> userDn = args[++i];
			case "--sp-slo" -> spSloUrl = args[++i];
			case "--sp-entity-id" -> spEntityId = args[++i];
			default -> {
				System.err.println("Usage: saml-idp-standin.jar --user CN [--user-dn DN] [--port 8280]"
						+ " [--sp-slo http://127.0.0.1:8080/vce4/saml-slo] [--sp-entity-id vce4]");
				System.exit(2);
			}
			}
		}
		if (cn == null) {
			main(new String[] { "-?" });
		}
		SamlIdpStandIn idp = start(port, cn, userDn, spSloUrl);
		System.out.println("SAML IdP stand-in at " + idp.entityId + " signing in " + cn + "; settings for /ws/setSettings:");
		System.out.println(idp.settings(spEntityId));
	}
}
