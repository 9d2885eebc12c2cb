package de.cysatro.vce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import de.cysatro.vce.TestServer.Client;
import de.cysatro.vce.TestServer.Reply;

/** Editing the directory through the API, and the write-back. */
class EditAndWriteBackIT {

	static final String SCHOOL = "ou=Musterschule,o=vce";
	static TestServer server;
	static Path share;
	/**
	 * A counter appended to every name, so two names made in the same millisecond still differ.
	 */
	static int n;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.get();
		share = server.dataDir.resolve("share");
		// The delete test looks for backups under this folder.
		Files.createDirectories(share.resolve("deleted"));
		Client admin = admin();
		Reply set = admin.post("/ws/setSettings", "objectID", schoolID(admin),
				"settings", "[{\"name\":\"files.base.path\",\"value\":\"" + share + "\"}]");
		assertEquals(200, set.status, set.body);
	}

	static Client admin() throws Exception {
		Client c = new Client(server);
		assertEquals(200, c.login("vceadmin", "Admin1234!").status);
		return c;
	}

	static String schoolID(Client c) throws Exception {
		return c.post("/ws/getRoot").objects().get("Musterschule").path("objectID").asText();
	}

	/** A unique lower-case name. */
	static String name(String prefix) {
		// Writes the last eight decimal digits of the clock in base 36, then the counter: prefix
		// s, a clock ending in 12345678 and n at 3 give s7clzi3.
		return prefix + Long.toString(System.currentTimeMillis() % 100000000L, 36) + (n++);
	}

	/**
	 * Every person gets the password Pass1234!, which the tests log in with, and a vceID of id-
	 * followed by the cn.
	 */
	static String person(int type, String cn, String school) {
		return "{\"vceType\":" + type + ",\"cn\":\"" + cn + "\",\"vceID\":\"id-" + cn + "\",\"givenName\":\"Gina\","
				+ "\"sn\":\"Test\",\"passwd\":\"Pass1234!\",\"schoolID\":\"" + school + "\"}";
	}

	static String group(int type, String cn, String school, String... members) {
		// Members are object IDs; with none the list is [].
		return "{\"vceType\":" + type + ",\"cn\":\"" + cn + "\",\"displayName\":\"G " + cn + "\",\"schoolID\":\"" + school
				+ "\",\"members\":[" + (members.length == 0 ? "" : "\"" + String.join("\",\"", members) + "\"") + "]}";
	}

	/**
	 * Creates the objects and answers their IDs by cn; every one must be created. Then a write-back
	 * waits for their own writes to the directory, which run in the background, before a next step.
	 */
	static java.util.Map<String, String> create(Client c, String... objects) throws Exception {
		// All objects go in one request, and the answer holds one entry per object with its own
		// messageStatus.
		Reply r = c.post("/ws/createObjects", "objects", "[" + String.join(",", objects) + "]");
		assertEquals(200, r.status, r.body);
		java.util.Map<String, String> ids = new java.util.HashMap<>();
		for (JsonNode o : r.json().path("objects")) {
			assertEquals(200, o.path("messageStatus").asInt(), o.toString());
			ids.put(o.path("cn").asText(), o.path("objectID").asText());
		}
		// ids is keyed by cn, so a missing answer or a repeated cn makes the count fall short.
		assertEquals(objects.length, ids.size(), r.body);
		server.writeBack();
		return ids;
	}

	static SearchResultEntry ldap(String filter) throws Exception {
		List<SearchResultEntry> found = server.directory.search(SCHOOL, SearchScope.SUB, Filter.create(filter))
				.getSearchEntries();
		// Searches the whole subtree under the school and answers the first match, or null.
		return found.isEmpty() ? null : found.get(0);
	}

	@Test
	void createUpdateAndRenamePeopleAndGroups() throws Exception {
		Client admin = admin();
		String school = schoolID(admin);
		String s = name("s"), t = name("t"), a = name("a");
		// Types 431, 411 and 421 get home folders under students, teachers and admins, as the
		// checks below show.
		var people = create(admin, person(431, s, school), person(411, t, school), person(421, a, school));
		String g = name("g"), c = name("c"), p = name("p"), l = name("l");
		// Groups of types 311, 321, 331 and 341. The asserts show that 311 keeps its members and
		// that 341 lands under ou=Lehrveranstaltungen.
		var groups = create(admin, group(311, g, school, people.get(s)), group(321, c, school, people.get(s)),
				group(331, p, school, people.get(s), people.get(t)), group(341, l, school, people.get(t)));
		assertTrue(Files.isDirectory(share.resolve("home/students/" + s)));
		assertTrue(Files.isDirectory(share.resolve("home/teachers/" + t)));
		assertTrue(Files.isDirectory(share.resolve("home/admins/" + a)));
		assertEquals(200, new Client(server).login(s, "Pass1234!").status);
		assertEquals(200, new Client(server).login(a, "Pass1234!").status);
		JsonNode grade = admin.post("/ws/getObject", "objectID", groups.get(g)).json().path("objects").get(0);
		assertEquals(people.get(s), grade.path("members").get(0).asText());
		assertEquals(new DN("cn=" + l + ",ou=Lehrveranstaltungen," + SCHOOL), ldap("(cn=" + l + ")").getParsedDN());
		// a course list with a space after the comma names the existing courses
		String c2 = name("c"), s2 = name("s");
		String course2 = create(admin, group(321, c2, school)).get(c2);
		// c2 must list the new student among its members, and no course named with a leading space
		// may appear.
		String listed = create(admin, person(431, s2, school).replace("}", ",\"courses\":\"" + c + ", " + c2 + "\"}")).get(s2);
		assertTrue(admin.post("/ws/getObject", "objectID", course2).body.contains(listed), s2 + " not in " + c2);
		assertFalse(admin.post("/ws/getObjectList", "objectID", school, "vceType", "321").objects().containsKey(" " + c2));

		// a course made in the directory with an owner keeps the owner's DN when it is written back
		String k = name("k"), owner = ldap("(cn=" + t + ")").getDN();
		try (var con = server.directory.getConnection()) {
			// Placed under the same parent as course c, with the teacher's DN as both member and
			// owner.
			con.add("dn: cn=" + k + "," + ldap("(cn=" + c + ")").getParsedDN().getParentString(), "objectClass: groupOfNames",
					"objectClass: vceExtensions", "cn: " + k, "vceType: 321", "member: " + owner, "owner: " + owner);
		}
		server.writeBack();
		// After the write-back the API lists the new course, so its objectID can be taken.
		String kID = admin.post("/ws/getObjectList", "objectID", school, "vceType", "321").objects().get(k).path("objectID").asText();
		assertEquals(200, admin.post("/ws/updateObjects", "objects",
				"[{\"objectID\":\"" + kID + "\",\"vceType\":321,\"displayName\":\"Kurs Neu\"}]").status);
		server.writeBack();
		assertEquals("Kurs Neu", ldap("(cn=" + k + ")").getAttributeValue("vceDisplayName"));
		// Compared as parsed DNs, so the case and spacing of the stored value do not matter.
		assertEquals(new DN(owner), new DN(ldap("(cn=" + k + ")").getAttributeValue("owner")));

		Reply update = admin.post("/ws/updateObjects", "objects",
				"[{\"objectID\":\"" + people.get(s) + "\",\"vceType\":431,\"displayName\":\"Gina Neu\"}]");
		assertEquals(200, update.status, update.body);
		// The update must show in the API without a write-back.
		JsonNode student = admin.post("/ws/getObject", "objectID", people.get(s)).json().path("objects").get(0);
		assertEquals("Gina Neu", student.path("displayName").asText());

		String renamed = s + "x";
		admin.post("/ws/updateObjects", "objects",
				"[{\"objectID\":\"" + people.get(s) + "\",\"vceType\":431,\"cn\":\"" + renamed + "\"}]");
		// No write-back is awaited: the rename must already have moved the entry, the home folder
		// and the login name.
		assertEquals(new DN("cn=" + renamed + ",ou=Schueler," + SCHOOL), ldap("(cn=" + renamed + ")").getParsedDN());
		assertEquals(null, ldap("(cn=" + s + ")"));
		assertTrue(Files.isDirectory(share.resolve("home/students/" + renamed)));
		assertFalse(Files.exists(share.resolve("home/students/" + s)));
		assertEquals(200, new Client(server).login(renamed, "Pass1234!").status);
	}

	@Test
	void importSettingsHoldForTheirRequestOnly() throws Exception {
		Client admin = admin();
		String school = schoolID(admin);
		String s = name("s"), r = name("r"), t = name("t");
		String id = create(admin, person(431, s, school)).get(s);
		// Settings passed with one request apply to that request alone. The random password does
		// not carry over, since t, created later, still logs in with Pass1234!. s also keeps its
		// password through a phone update.
		Reply random = admin.post("/ws/createObjects", "settings", "{\"newPasswordType\":\"random\"}",
				"objects", "[" + person(431, r, school) + "]");
		assertEquals(200, random.status, random.body);
		Reply phone = admin.post("/ws/updateObjects", "objects",
				"[{\"objectID\":\"" + id + "\",\"vceType\":431,\"phone\":\"0123\"}]");
		assertEquals(200, phone.status, phone.body);
		create(admin, person(431, t, school));
		assertEquals(200, new Client(server).login(s, "Pass1234!").status);
		assertEquals(200, new Client(server).login(t, "Pass1234!").status);
	}

	@Test
	void deleteBacksUpUnlinksAndRemovesFromTheDirectory() throws Exception {
		Client admin = admin();
		String school = schoolID(admin);
		String s = name("s"), g = name("g");
		var ids = create(admin, person(431, s, school));
		ids.putAll(create(admin, group(311, g, school, ids.get(s))));
		assertTrue(ldap("(&(cn=" + g + ")(member=*))") != null && ldap("(cn=" + s + ")") != null);
		Files.writeString(share.resolve("home/students/" + s + "/work.txt"), "homework");

		// A JSON pointer into the school's settings reads the client token that workstations
		// register with.
		String token = admin.post("/ws/getObject", "objectID", school).json().at("/objects/0/settings/client.token/value").asText();
		Reply registered = new Client(server).post("/ws/register", "token", token, "fingerprint", "fp-" + s, "name", "PC-" + s,
				"school", "Musterschule", "username", s);
		// Registers a workstation with the student as its user; the answer must carry code 5103.
		assertEquals(5103, registered.code(), registered.body);
		Client student = new Client(server);
		student.login(s, "Pass1234!");
		Reply self = student.post("/ws/deleteObject", "objectID", ids.get(s));
		// A student may not delete itself: status 400 with code 1000.
		assertEquals(400, self.status, self.body);
		assertEquals(1000, self.code());

		Reply del = admin.post("/ws/deleteObject", "objectID", ids.get(s));
		assertEquals(200, del.status, del.body);
		assertEquals(5015, del.code());
		// Deleting the student unlinks it from the grade, and its homework file is found under
		// deleted.
		JsonNode grade = admin.post("/ws/getObject", "objectID", ids.get(g)).json().path("objects").get(0);
		assertEquals(0, grade.path("members").size(), grade.toString());
		try (var backups = Files.walk(share.resolve("deleted"))) {
			assertTrue(backups.anyMatch(f -> f.endsWith("work.txt")));
		}

		// The grade, now empty, is purged; its folder moves to deleted, named with today's date
		// and the grade's name.
		Reply purge = admin.post("/ws/purgeEmptyGroups", "objectID", school, "schoolID", school);
		assertEquals(5107, purge.code(), purge.body);
		assertTrue(Files.isDirectory(share.resolve("deleted/" + java.time.LocalDate.now() + "-" + g)));
		assertFalse(Files.exists(share.resolve("grades/" + g)));

		server.writeBack();
		// After the write-back neither the student nor the purged grade is left in the directory.
		assertEquals(null, ldap("(cn=" + s + ")"));
		// the workstation the deleted student was last logged in at still polls
		Reply poll = new Client(server).post("/ws/getCMDs", "token", token, "fingerprint", "fp-" + s, "docommands", "true");
		assertEquals(200, poll.status, poll.body);
		assertEquals(null, ldap("(cn=" + g + ")"));
	}

	@Test
	void flagsOfAGradeReachItsStudentsAndRulesDecideAccess() throws Exception {
		Client admin = admin();
		String school = schoolID(admin);
		String s = name("s"), t = name("t"), g = name("g");
		var ids = create(admin, person(431, s, school), person(411, t, school));
		ids.putAll(create(admin, group(311, g, school, ids.get(s))));

		// Flags are set on the grade only, and the student's vceEffectiveFlags must show them.
		// asBoolean(true) makes a missing state fail the false checks.
		Reply set = admin.post("/ws/updateFlags", "objectIDs", "[\"" + ids.get(g) + "\"]", "internet", "false",
				"usb", "false", "cddvd", "true", "login", "true", "print", "true", "screen", "true", "wlan", "true");
		assertEquals(200, set.status, set.body);
		JsonNode flags = admin.post("/ws/getFlags", "objectIDs", "[\"" + ids.get(s) + "\"]").json()
				.path("objects").get(0).path("vceEffectiveFlags");
		assertFalse(flags.path("internet").path("state").asBoolean(true), flags.toString());
		assertFalse(flags.path("usb").path("state").asBoolean(true), flags.toString());
		assertTrue(flags.path("print").path("state").asBoolean(), flags.toString());
		// The student's own internet flag names the grade as its source, which the write-back
		// stores as internet=on# followed by the grade's objectID.
		Reply own = admin.post("/ws/updateFlags", "objectIDs", "[\"" + ids.get(s) + "\"]", "internet", "true",
				"sourceID", ids.get(g));
		assertEquals(200, own.status, own.body);
		server.writeBack();
		assertTrue(ldap("(cn=" + s + ")").hasAttributeValue("vceFlags", "internet=on#" + ids.get(g)));

		Client student = new Client(server);
		student.login(s, "Pass1234!");
		// 6004 is the refusal the student gets. A rule string ending in 70 on the teacher lets the
		// student read the teacher, and one ending in 72 takes that away again.
		assertEquals(6004, student.post("/ws/getObject", "objectID", ids.get(t)).code());
		Reply rules = admin.post("/ws/updateRules", "objectID", ids.get(t), "rules", "[\"431#411#70\"]");
		assertEquals(200, rules.status, rules.body);
		assertEquals(200, student.post("/ws/getObject", "objectID", ids.get(t)).status);
		admin.post("/ws/updateRules", "objectID", ids.get(t), "rules", "[\"431#411#72\"]");
		assertEquals(6004, student.post("/ws/getObject", "objectID", ids.get(t)).code());

		// each object of a request is checked: a teacher may create courses and projects, not teachers
		Client teacher = new Client(server);
		teacher.login(t, "Pass1234!");
		String c = name("c"), p = name("p"), t2 = name("t");
		// The whole request is refused with 6004, and t2 is not found afterwards; the same course
		// sent with a project passes.
		Reply mixed = teacher.post("/ws/createObjects", "objects", "[" + group(321, c, school) + "," + person(411, t2, school) + "]");
		assertEquals(6004, mixed.code(), mixed.body);
		assertEquals(null, admin.post("/ws/searchObjects", "schoolID", school, "objectName", t2).objects().get(t2));
		Reply groups = teacher.post("/ws/createObjects", "objects", "[" + group(321, c, school) + "," + group(331, p, school) + "]");
		assertEquals(200, groups.status, groups.body);

		// With a fresh database the flags come back from the directory, still naming the grade as
		// their source.
		server.restartWithFreshDatabase();
		Client again = admin();
		String id = again.post("/ws/searchObjects", "schoolID", schoolID(again), "objectName", s).objects().get(s)
				.path("objectID").asText();
		JsonNode read = again.post("/ws/getFlags", "objectIDs", "[\"" + id + "\"]").json().path("objects").get(0);
		assertEquals(ids.get(g), read.path("vceFlags").path("internet").path("sourceID").asText(), read.toString());
	}

	@Test
	void favoritesAreStoredAndRead() throws Exception {
		Client admin = admin();
		String school = schoolID(admin);
		// The list goes in and comes back as the same JSON text, including a name that is not an
		// object ID.
		String favorites = "[\"" + school + "\",\"" + name("f") + "\"]";
		assertEquals(200, admin.post("/ws/setFavorites", "objectID", school, "favorites", favorites).status);
		Reply got = admin.post("/ws/getFavorites", "objectID", school);
		assertEquals(favorites, got.json().path("objects").get(0).path("favorites").asText(), got.body);
	}

	@Test
	void writeBackAddsModifiesRenamesAndDeletesInTheDirectory() throws Exception {
		Client admin = admin();
		String school = schoolID(admin);
		String s = name("s"), t = name("t"), c = name("c"), p = name("p");
		var ids = create(admin, person(431, s, school), person(411, t, school));
		ids.putAll(create(admin, group(321, c, school, ids.get(s), ids.get(t)), group(331, p, school, ids.get(s))));
		// One request updates the course's description and renames the project. Then the teacher,
		// a course member, is deleted before a single write-back.
		admin.post("/ws/updateObjects", "objects", "[{\"objectID\":\"" + ids.get(c) + "\",\"vceType\":321,"
				+ "\"description\":\"Biologie\"},{\"objectID\":\"" + ids.get(p) + "\",\"vceType\":331,\"cn\":\"" + p + "x\"}]");
		admin.post("/ws/deleteObject", "objectID", ids.get(t));
		server.writeBack();

		SearchResultEntry course = ldap("(cn=" + c + ")");
		assertEquals(new DN("cn=" + c + ",ou=Kurse," + SCHOOL), course.getParsedDN());
		assertTrue(course.hasObjectClass("groupOfNames") && course.hasObjectClass("vceExtensions"));
		assertEquals("321", course.getAttributeValue("vceType"));
		assertEquals("Biologie", course.getAttributeValue("description"));
		// Only the student is left as a member once the teacher is deleted.
		assertEquals(1, course.getAttributeValues("member").length);
		assertTrue(course.hasAttributeValue("member", "cn=" + s + ",ou=Schueler," + SCHOOL));
		assertEquals(new DN("cn=" + p + "x,ou=Projekte," + SCHOOL), ldap("(cn=" + p + "x)").getParsedDN());
		// The member's entry points back at the course through groupMembership.
		assertTrue(ldap("(cn=" + s + ")").hasAttributeValue("groupMembership", course.getDN()));
		assertEquals(null, ldap("(cn=" + t + ")"));
	}

	@Test
	void settingsAreWrittenEncryptedAndComeBackAfterAFreshStart() throws Exception {
		Client admin = admin();
		String token = name("token");
		Reply set = admin.post("/ws/setSettings", "objectID", schoolID(admin),
				"settings", "[{\"name\":\"client.token\",\"value\":\"" + token + "\"}]");
		assertEquals(200, set.status, set.body);
		server.writeBack();
		String[] stored = server.directory.getEntry(SCHOOL).getAttributeValues("vceSettings");
		// Settings are stored as many values of vceSettings on the school entry, and the token
		// must not appear there in plain text.
		assertTrue(stored.length > 10);
		assertFalse(String.join("", stored).contains(token));

		// With a fresh database, the token and the share path set in the before-all step come back
		// from the directory.
		server.restartWithFreshDatabase();
		Client again = admin();
		JsonNode school = again.post("/ws/getObject", "objectID", schoolID(again)).json().path("objects").get(0);
		assertEquals(token, school.path("settings").path("client.token").path("value").asText(), school.toString());
		assertEquals(share.toString(), school.path("settings").path("files.base.path").path("value").asText());
	}

	@Test
	void notifySocketTellsOfUpdatesAndDeletesAndAnswers() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// Each message is queued and one more is requested; returning null lets the client reuse
		// the data at once.
		WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create(server.base.replace("http", "ws") + "/ws-notify"), new WebSocket.Listener() {
					public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
						received.add(data.toString());
						ws.request(1);
						return null;
					}
				}).get(10, TimeUnit.SECONDS);
		Thread.sleep(40_000); // quiet for longer than Jetty's default idle timeout of 30 s
		Client admin = admin();
		String s = name("s");
		String id = create(admin, person(431, s, schoolID(admin))).get(s);
		// The socket must still be open after the quiet period. A create sends update#431# with
		// the objectID, and a delete sends delete#431#.
		assertTrue(awaitMessage(received, "update#431#" + id));
		admin.post("/ws/deleteObject", "objectID", id);
		assertTrue(awaitMessage(received, "delete#431#" + id));
		// A text from the client gets an answer back on the same socket.
		socket.sendText("hello", true);
		assertTrue(awaitMessage(received, "message:vCE4 websocket"));
		// abort drops the connection without a closing handshake.
		socket.abort();
	}

	static boolean awaitMessage(BlockingQueue<String> received, String expected) throws Exception {
		// Skips other messages. Each poll waits up to 10 s, so the method answers false only after
		// 10 s with no message.
		for (String m; (m = received.poll(10, TimeUnit.SECONDS)) != null;) {
			if (m.equals(expected)) {
				return true;
			}
		}
		return false;
	}

	@Test
	void mistakesAnswerWithTheirCodes() throws Exception {
		Client admin = admin();
		String school = schoolID(admin);
		// amueller must exist before the test; its objectID is reused in a create.
		String student = admin.post("/ws/searchObjects", "schoolID", school, "objectName", "amueller").objects()
				.get("amueller").path("objectID").asText();
		// A create with the unknown vceType 999 is refused with 400 and code 5016.
		Reply unknown = admin.post("/ws/createObjects", "objects",
				"[{\"objectID\":\"" + student + "\",\"vceType\":999}]");
		assertEquals(400, unknown.status, unknown.body);
		assertEquals(5016, unknown.code());
		// A student without a vceID, sent with empty import settings, is refused with 400 and code
		// 5043.
		Reply noVceID = admin.post("/ws/createObjects", "settings", "{}", "objects",
				"[{\"vceType\":431,\"cn\":\"" + name("x") + "\",\"schoolID\":\"" + school + "\"}]");
		assertEquals(400, noVceID.status, noVceID.body);
		assertEquals(5043, noVceID.code());
	}
}
