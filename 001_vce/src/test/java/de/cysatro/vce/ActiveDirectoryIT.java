/*
 * Three ordered tests share one TestServer, school ID and admin session through static fields.
 * Each later test works on the objects and settings the first one leaves. Helpers post name/value
 * settings for the school, gather the five expected objects from the lists of types 431, 411 and
 * 311, fire the three ADSync jobs, and poll a probe until it gives a result. AD loading and AD
 * login are switched off again after all tests.
 */
package de.cysatro.vce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.fasterxml.jackson.databind.JsonNode;

import de.cysatro.vce.TestServer.Client;
import de.cysatro.vce.TestServer.Reply;

/**
 * Active Directory import and login against the AD tree of the directory stand-in, in the order
 * an admin goes: the import at the plugin start and again by the ADSync jobs, one with a wrong
 * service password, and the login of an imported user.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ActiveDirectoryIT {

	/**
	 * Four user names and one grade; imported() keeps only these keys.
	 */
	static final List<String> IMPORTED = List.of("cwagner", "dfischer", "ehoffmann", "fweber", "6b");
	static TestServer server;
	static String schoolID;
	/** An admin session, kept while module.ad.doAuth sends logins to AD. */
	static Client admin;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.get();
		signIn();
		schoolID = admin.post("/ws/getRoot").objects().get("Musterschule").path("objectID").asText();
	}

	@AfterAll
	static void switchOff() throws Exception {
		// Runs even when a test fails, so the AD settings do not stay on.
		settings("module.ad.doLoad", false, "module.ad.doAuth", false);
	}

	static void signIn() throws Exception {
		admin = new Client(server);
		assertEquals(200, admin.login("vceadmin", "Admin1234!").status);
	}

	/**
	 * Takes names and values in turn: settings("a", true, "b", "x") posts [{name a, value true},
	 * {name b, value x}]. A name that is not a String fails the cast, and an odd count runs off
	 * the end of the array.
	 */
	static void settings(Object... nameValue) throws Exception {
		var list = TestServer.JSON.createArrayNode();
		for (int i = 0; i < nameValue.length; i += 2) {
			list.addObject().put("name", (String) nameValue[i]).putPOJO("value", nameValue[i + 1]);
		}
		Reply r = admin.post("/ws/setSettings", "objectID", schoolID, "settings", list.toString());
		assertEquals(200, r.status, r.body);
	}

	static Reply list(String vceType) throws Exception {
		return admin.post("/ws/getObjectList", "objectID", schoolID, "vceType", vceType);
	}

	/** The imported objects of the school by name, as the object lists show them. */
	static Map<String, JsonNode> imported() throws Exception {
		Map<String, JsonNode> all = new HashMap<>();
		for (String type : new String[] {"431", "411", "311"}) {
			all.putAll(list(type).objects());
		}
		// Objects made by other tests drop out here, so the count of five holds.
		all.keySet().retainAll(IMPORTED);
		return all;
	}

	static String description(Map<String, JsonNode> objects, String name) {
		return objects.containsKey(name) ? objects.get(name).path("description").asText() : null;
	}

	/** Fires the three ADSync jobs. */
	static void sync() throws Exception {
		for (String job : new String[] {"Students", "Teacher", "Grades"}) {
			server.fireJob("ADSync " + job, "UPDATE");
		}
	}

	/**
	 * Tries up to 120 times at 500 ms apart, about a minute. A result counts only when it is
	 * neither null nor Boolean.FALSE, so a boolean probe waits for true and any other probe waits
	 * for a non-null value.
	 */
	static <T> T await(Callable<T> probe) throws Exception {
		for (int i = 0; i < 120; i++) {
			T value = probe.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(500);
		}
		throw new AssertionError("timed out");
	}

	@Test
	@Order(1)
	void pluginStartImportsStudentsTeachersAndGradesAndTheADSyncJobsUpdateThem() throws Exception {
		String ad = "OU=%s,DC=schule,DC=local";
		settings("module.ad.doLoad", true, "module.ad.host", "127.0.0.1",
				"module.ad.port", "" + server.directory.getListenPort(), "module.ad.user", "vcesync",
				"module.ad.password", "Sync1234!", "module.ad.domain", "SCHULE",
				"module.ad.student.doSync", true, "module.ad.student.base", ad.formatted("Schueler"),
				"module.ad.teacher.doSync", true, "module.ad.teacher.base", ad.formatted("Lehrer"),
				"module.ad.grade.doSync", true, "module.ad.grade.base", ad.formatted("Klassen"));
		// The restart runs the plugin start, whose import uses the settings just posted; a new
		// admin session is made after it.
		server.restart();
		signIn();
		String gradeID = await(() -> imported().size() == 5 ? imported().get("6b").path("objectID").asText() : null);
		// The grade may be listed before its two members are linked, so this waits for both.
		JsonNode grade = await(() -> {
			JsonNode g = admin.post("/ws/getObject", "objectID", gradeID).json().path("objects").get(0);
			return g.path("members").size() == 2 ? g : null;
		});
		Map<String, JsonNode> first = imported();
		assertEquals(Set.of(first.get("cwagner").path("objectID").asText(), first.get("dfischer").path("objectID").asText()),
				Set.of(TestServer.JSON.treeToValue(grade.path("members"), String[].class)));
		assertEquals("Emma Hoffmann", first.get("ehoffmann").path("displayName").asText());
		assertEquals(411, first.get("fweber").path("vceType").asInt());
		Reply found = admin.post("/ws/searchObjects", "schoolID", schoolID, "objectName", "wagner");
		assertEquals("cwagner@schule.local", found.objects().get("cwagner").path("vceID").asText(), found.body);

		// After WorldUpdate, the grade must reach the directory under the school's ou=Klassen,
		// with both students as members.
		server.fireJob("WorldUpdate", "UPDATE");
		String gradeDN = "cn=6b,ou=Klassen,ou=Musterschule,o=vce";
		await(() -> server.directory.getEntry(gradeDN) != null
				&& server.directory.getEntry(gradeDN).getAttributeValues("member").length == 2);
		assertEquals(Set.of("cn=cwagner,ou=Schueler,ou=Musterschule,o=vce", "cn=dfischer,ou=Schueler,ou=Musterschule,o=vce"),
				Set.of(server.directory.getEntry(gradeDN).getAttributeValues("member")));
		assertEquals("Wagner", server.directory.getEntry("cn=cwagner,ou=Schueler,ou=Musterschule,o=vce").getAttributeValue("sn"));
		assertEquals("Weber", server.directory.getEntry("cn=fweber,ou=Lehrer,ou=Musterschule,o=vce").getAttributeValue("sn"));

		// Counted before the sync. The same count and the same objectIDs afterwards show that the
		// jobs updated objects in place and made none anew.
		int students = list("431").json().path("objects").size();
		sync();
		Map<String, JsonNode> again = await(() -> {
			Map<String, JsonNode> now = imported();
			// Waits until every one of the five descriptions differs from the first import.
			return IMPORTED.stream().noneMatch(n -> description(now, n).equals(description(first, n))) ? now : null;
		});
		for (String name : IMPORTED) {
			assertEquals(first.get(name).path("objectID"), again.get(name).path("objectID"), name);
		}
		assertEquals(students, list("431").json().path("objects").size());
	}

	@Test
	@Order(2)
	void wrongServicePasswordLogsTheFailureAndImportsNothing() throws Exception {
		settings("module.ad.password", "wrong");
		Map<String, JsonNode> before = imported();
		// Only log text written after this offset is searched.
		int from = server.log.length();
		sync();
		// three fired imports fail; a scheduled one may fail as well
		await(() -> server.log.substring(from).split("Failed AD import", -1).length >= 4);
		Map<String, JsonNode> after = imported();
		for (String name : IMPORTED) {
			assertEquals(description(before, name), description(after, name), name);
		}
	}

	@Test
	@Order(3)
	void loginBindsToActiveDirectoryWithTheUserName() throws Exception {
		settings("module.ad.doAuth", true);
		try {
			Reply ok = new Client(server).login("cwagner", "Student5678!");
			assertEquals(200, ok.status, ok.body);
			assertFalse(ok.json().path("sessionID").asText().isEmpty());
			// A wrong password for the same user gets 401.
			assertEquals(401, new Client(server).login("cwagner", "Student1234!").status);
		} finally {
			settings("module.ad.doAuth", false);
		}
	}
}
