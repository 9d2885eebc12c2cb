/*
 * Integration tests run against the one web app that TestServer.get starts for the whole JVM. Each
 * test builds fresh HTTP clients, logs in through /auth/login and posts form parameters to /ws
 * endpoints. The tests check status codes, the messageCode of JSON replies and the objects those
 * replies list. The tests share the server, the directory and the database, so what one test
 * writes stays there for the others, such as the entry added to the directory and the log level.
 * Reply.objects keys each returned object by its cn, or by its displayName when the object has no
 * cn.
 */
package de.cysatro.vce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import de.cysatro.vce.TestServer.Client;
import de.cysatro.vce.TestServer.Reply;

/** Start and sync, log in and out, browse, server stats and log level. */
class StartAndBrowseIT {

	/**
	 * All tests of this class share this server, and other test classes reach the same web app,
	 * because TestServer.get keeps a single instance.
	 */
	static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.get();
	}

	/**
	 * Each call logs in again on a new client with its own cookie store. Later posts on that
	 * client need no sessionID parameter, since the session travels in the cookie. If the login
	 * does not answer 200, the calling test fails here.
	 */
	private Client admin() throws Exception {
		Client c = new Client(server);
		assertEquals(200, c.login("vceadmin", "Admin1234!").status);
		return c;
	}

	@Test
	void startSyncsTheDirectoryAndARestartKeepsTheData() throws Exception {
		Map<String, JsonNode> root = admin().post("/ws/getRoot").objects();
		assertTrue(root.containsKey("Musterschule"), root.keySet().toString());
		// The school object carries its password policy as a nested JSON object under
		// studentPWDPolicy.
		assertTrue(root.get("Musterschule").path("studentPWDPolicy").isObject());
		// The entry is written straight into the directory and not through the web app, so only a
		// later sync can bring it into the object list.
		try (var ldap = server.directory.getConnection()) {
			ldap.add("dn: cn=cfischer,ou=Schueler,ou=Musterschule,o=vce", "objectClass: top", "objectClass: inetOrgPerson",
					"objectClass: vceExtensions", "cn: cfischer", "sn: Fischer", "vceType: 431", "fullName: Clara Fischer");
		}
		// The restart keeps the database, so the seeded objects must survive it. The writeBack run
		// of WorldUpdate must then make the new directory entry appear. Both calls block until
		// their work has ended.
		server.restart();
		server.writeBack();
		String schoolID = admin().post("/ws/getRoot").objects().get("Musterschule").path("objectID").asText();
		Reply list = admin().post("/ws/getObjectList", "objectID", schoolID, "vceType", "431");
		assertTrue(list.objects().keySet().containsAll(java.util.Set.of("amueller", "bschmidt")), list.body);
		// Reply.objects keys by cn, so the new entry is found as cfischer, and its displayName
		// must equal the fullName that was written to the directory.
		assertEquals("Clara Fischer", list.objects().get("cfischer").path("displayName").asText(), list.body);
	}

	@Test
	void loginAnswersSessionOrErrorsAndLogoutEndsTheSession() throws Exception {
		Client c = new Client(server);
		Reply ok = c.login("tlehrer", "Teacher1234!");
		assertEquals(200, ok.status);
		assertFalse(ok.json().path("sessionID").asText().isEmpty());
		assertEquals("tlehrer", ok.json().path("userName").asText());

		// A wrong password answers 401 with code 1000, and a post without passwd answers 400 with
		// 6006. Both use fresh clients, so c keeps its session.
		Reply wrong = new Client(server).login("tlehrer", "wrong");
		assertEquals(401, wrong.status);
		assertEquals(1000, wrong.code());
		Reply missing = new Client(server).post("/auth/login", "cn", "tlehrer");
		assertEquals(400, missing.status);
		assertEquals(6006, missing.code());

		// Logging in again on the same client issues a new sessionID. The first ID, sent as a
		// parameter from a client without cookies, is then refused with 6003.
		String first = ok.json().path("sessionID").asText();
		String again = c.login("tlehrer", "Teacher1234!").json().path("sessionID").asText();
		assertFalse(again.equals(first), "a login gets a new session ID");
		assertEquals(6003, new Client(server).post("/ws/getRoot", "sessionID", first).code());

		// c still works through the cookie of its second login until /auth/logout. After the
		// logout, the same client answers 403.
		assertEquals(200, c.post("/ws/getRoot").status);
		c.post("/auth/logout");
		assertEquals(403, c.post("/ws/getRoot").status);
	}

	@Test
	void unknownUserAnswers6007() throws Exception {
		// An unknown cn answers 403 with 6007, unlike the 401 with 1000 for a known user with a
		// wrong password.
		Reply nobody = new Client(server).login("nobody", "x");
		assertEquals(403, nobody.status, nobody.body);
		assertEquals(6007, nobody.code());
	}

	@Test
	void loggedOutSessionIDAnswersLikeAnExpiredSession() throws Exception {
		Client c = new Client(server);
		String sessionID = c.login("tlehrer", "Teacher1234!").json().path("sessionID").asText();
		c.post("/auth/logout");
		// A client without cookies sends the logged-out ID as a form parameter. The reply carries
		// the same code, 6003, as a replaced session does in the login test.
		Reply after = new Client(server).post("/ws/getRoot", "sessionID", sessionID);
		assertEquals(403, after.status, after.body);
		assertEquals(6003, after.code());
	}

	@Test
	void passwordPolicyOfATypeComesFromTheDirectory() throws Exception {
		Client admin = admin();
		String schoolID = admin.post("/ws/getRoot").objects().get("Musterschule").path("objectID").asText();
		Reply policy = admin.post("/ws/getPWDPolicy", "schoolID", schoolID, "vceType", "431");
		assertEquals(200, policy.status, policy.body);
		// The policy arrives as a JSON string inside the description field, so it is parsed a
		// second time, and its values are compared as text.
		JsonNode student = TestServer.JSON.readTree(policy.json().path("description").asText());
		assertEquals("8", student.path("passwordMinimumLength").asText(), policy.body);
		assertEquals("1", student.path("nspmMinNumericCharacters").asText(), policy.body);
	}

	@Test
	void browseWithCookieOrSessionIDAndAclAnswers() throws Exception {
		Client admin = admin();
		String schoolID = admin.post("/ws/getRoot").objects().get("Musterschule").path("objectID").asText();
		// Grades are listed by vceType 311 and keyed by cn, so 5a selects the grade. getObject
		// then answers it as the first element of objects.
		Map<String, JsonNode> grades = admin.post("/ws/getObjectList", "objectID", schoolID, "vceType", "311").objects();
		Reply detail = admin.post("/ws/getObject", "objectID", grades.get("5a").path("objectID").asText());
		JsonNode grade = detail.json().path("objects").get(0);
		assertEquals("Klasse 5a", grade.path("displayName").asText());
		assertEquals(2, grade.path("members").size(), grade.toString());
		Reply found = admin.post("/ws/searchObjects", "schoolID", schoolID, "objectName", "mueller");
		assertTrue(found.objects().containsKey("amueller"), found.body);
		// A search with vceType 0 must still find the same match as the search without vceType.
		Reply typeZero = admin.post("/ws/searchObjects", "schoolID", schoolID, "objectName", "mueller", "vceType", "0");
		assertTrue(typeZero.objects().containsKey("amueller"), typeZero.body);
		String studentID = found.objects().get("amueller").path("objectID").asText();
		// objectIDs is sent as a JSON array inside a single form field.
		Reply flags = admin.post("/ws/getFlags", "objectIDs", "[\"" + studentID + "\"]");
		assertEquals(200, flags.status, flags.body);

		// A sessionID from one client's login, posted as a parameter, authorizes a second client
		// that has no cookie.
		String sessionID = new Client(server).login("vceadmin", "Admin1234!").json().path("sessionID").asText();
		assertEquals(200, new Client(server).post("/ws/getRoot", "sessionID", sessionID).status);

		// With neither a cookie nor a sessionID, the API answers 403 with 6002.
		Reply anonymous = new Client(server).post("/ws/getRoot");
		assertEquals(403, anonymous.status);
		assertEquals(6002, anonymous.code());
		// The student's login reply is not checked. Only the denial of the teacher object to that
		// session is asserted, as 401 with 6004.
		Client student = new Client(server);
		student.login("amueller", "Student1234!");
		String teacherID = admin.post("/ws/getObjectList", "objectID", schoolID, "vceType", "411").objects()
				.get("tlehrer").path("objectID").asText();
		Reply denied = student.post("/ws/getObject", "objectID", teacherID);
		assertEquals(401, denied.status, denied.body);
		assertEquals(6004, denied.code());

		// The CORS preflight uses the JDK client directly, because Client only sends POST and GET.
		// The body is discarded, and the allow headers are compared as exact strings.
		HttpResponse<Void> preflight = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.base + "/ws/getRoot"))
				.method("OPTIONS", HttpRequest.BodyPublishers.noBody()).header("Origin", "http://localhost:8000")
				.header("Access-Control-Request-Method", "POST").build(), HttpResponse.BodyHandlers.discarding());
		assertEquals("POST, OPTIONS, PUT", preflight.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
		assertEquals("Content-Type", preflight.headers().firstValue("Access-Control-Allow-Headers").orElse(null));
	}

	@Test
	void serverStatsShowThePoolAndLogLevelChanges() throws Exception {
		Client admin = admin();
		Reply stats = admin.post("/ws/getServerStats");
		assertEquals(200, stats.status, stats.body);
		JsonNode srv = stats.json().path("objects").get(0);
		// Only a lower bound of 10 is checked for the LDAP pool size.
		assertTrue(srv.path("ldapMaxThreads").asInt() >= 10, srv.toString());

		String schoolID = admin.post("/ws/getRoot").objects().get("Musterschule").path("objectID").asText();
		// The app's classes live in their own class loader, so webappLogLevel reads the level by
		// reflection from the web app's own Log4j context. Level 4 must read as DEBUG there.
		Reply set = admin.post("/ws/setLogLevel", "objectID", schoolID, "logLevel", "4");
		assertEquals(200, set.status, set.body);
		assertEquals("DEBUG", server.webappLogLevel("de.cysatro.vce"));
		// Level 3 is posted afterwards on the shared server, and its reply is not checked.
		admin.post("/ws/setLogLevel", "objectID", schoolID, "logLevel", "3");
	}
}
