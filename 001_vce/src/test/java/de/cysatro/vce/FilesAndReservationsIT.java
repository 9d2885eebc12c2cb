/*
 * Integration tests that drive the file-package and reservation web services of the shared
 * TestServer and check their effects on a share folder and in the LDAP directory. start() runs
 * once: it logs in an admin and a teacher client, points the school's files.base.path setting at a
 * share folder in the server's data dir, and caches one object list keyed by cn. Directory updates
 * and reservation jobs land only later, so the helpers poll: await polls getObject and awaitLdap
 * polls the LDAP entry. Between steps the tests call server.writeBack(). The static clients,
 * share, school ID and cached list are shared by every test, and the settings written here stay on
 * the server for the other tests.
 */
package de.cysatro.vce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import de.cysatro.vce.TestServer.Client;
import de.cysatro.vce.TestServer.Reply;

/** File packages, reservations and exams on a file share in a temp folder. */
class FilesAndReservationsIT {

	/**
	 * Set once in start() and read by every test and helper; none of them is reset between tests.
	 */
	static TestServer server;
	static Client admin;
	static Client teacher;
	static Path share;
	static String schoolID;
	/**
	 * Objects of the getObjectList call for vceType 431, keyed by cn; id() reads object IDs from
	 * it and assertPackage maps member IDs back to cns through it.
	 */
	static Map<String, JsonNode> students;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.get();
		// The package paths the server returns are compared against paths resolved from this
		// folder, so tasks.toString() must match the server's "path" field exactly.
		share = Files.createDirectories(server.dataDir.resolve("share"));
		admin = new Client(server);
		admin.login("vceadmin", "Admin1234!");
		teacher = new Client(server);
		teacher.login("tlehrer", "Teacher1234!");
		// getRoot's objects are keyed by name; the school's objectID becomes the schoolID or
		// objectID of nearly every later call.
		schoolID = admin.post("/ws/getRoot").objects().get("Musterschule").path("objectID").asText();
		Reply set = admin.post("/ws/setSettings", "objectID", schoolID, "settings",
				"[{\"name\":\"files.base.path\",\"value\":\"" + share + "\"}]");
		assertEquals(200, set.status, set.body);
		students = admin.post("/ws/getObjectList", "objectID", schoolID, "vceType", "431").objects();
	}

	/**
	 * Throws a NullPointerException for a cn that is not in students, because get returns null.
	 */
	static String id(String cn) {
		return students.get(cn).path("objectID").asText();
	}

	/** Waits up to 80 s (a WorldUpdate run) for the LDAP entry with this cn to contain text; returns its LDIF. */
	static String awaitLdap(String cn, String text) throws Exception {
		String ldif = "";
		// At most 160 searches with a 500 ms sleep in the update clause, so the wait is 80 s; the
		// loop ends as soon as the LDIF contains the text.
		for (int i = 0; i < 160 && !ldif.contains(text); i++, Thread.sleep(500)) {
			var found = server.directory.search("ou=Musterschule,o=vce", com.unboundid.ldap.sdk.SearchScope.SUB,
					com.unboundid.ldap.sdk.Filter.createEqualityFilter("cn", cn)).getSearchEntries();
			// An empty result leaves the LDIF empty, so the loop keeps searching; only the first
			// matching entry is used.
			ldif = found.isEmpty() ? "" : found.get(0).toLDIFString();
		}
		// Reached also on timeout; the failure message then shows the last LDIF seen.
		assertTrue(ldif.contains(text), cn + " in LDAP without " + text + ": " + ldif);
		return ldif;
	}

	@Test
	void filePackageCreateListEditDeployCollectDownloadDelete() throws Exception {
		// createFilepack takes members as a comma-separated list of IDs, while createReservation
		// takes a JSON array.
		String both = id("amueller") + "," + id("bschmidt");
		// The array holds name and content pairs; "sub/b.txt" checks that a nested name ends up as
		// a subfolder of TASKS.
		Reply created = teacher.multipart("/ws/createFilepack", new String[] { "a.txt", "task A", "sub/b.txt", "task B",
				"d.txt", "task D" }, "schoolID", schoolID, "displayName", "Bruch", "members", both);
		assertEquals(200, created.status, created.body);
		// A second package with the same members; it is checked later to still hold just its own
		// files after the first one has been edited.
		Reply other = teacher.multipart("/ws/createFilepack", new String[] { "e.txt", "E", "f.txt", "F", "g.txt", "G" },
				"schoolID", schoolID, "displayName", "Erdkunde", "members", both);
		assertEquals(200, other.status, other.body);
		JsonNode pack = created.json().path("objects").get(0);
		String packID = pack.path("objectID").asText();
		// Task files live under filepackages/<owner cn>/<displayName>/TASKS on the share.
		Path tasks = share.resolve("filepackages/tlehrer/Bruch/TASKS");
		assertEquals("task B", Files.readString(tasks.resolve("sub/b.txt")));
		assertEquals(tasks.toString(), pack.path("path").asText());
		Map<String, JsonNode> files = new java.util.HashMap<>();
		pack.path("files").forEach(f -> files.put(f.path("displayName").asText(), f));
		// Each file entry carries a 64-character hash; a.txt's entry is also kept so its objectID
		// can be used for the delete below.
		assertEquals(64, files.get("a.txt").path("hash").asText().length(), pack.toString());
		assertTrue(teacher.post("/ws/listFiles", "schoolID", schoolID).body.contains(packID));
		// a package of another school is not listed for this one
		try (var con = server.directory.getConnection()) {
			con.add("dn: ou=Zweitschule,o=vce", "objectClass: organizationalUnit", "objectClass: vceExtensions", "ou: Zweitschule", "vceType: 2");
			con.add("dn: cn=fpzweit,ou=Zweitschule,o=vce", "objectClass: groupOfNames", "objectClass: vceExtensions", "cn: fpzweit",
					"vceType: 511", "member: cn=amueller,ou=Schueler,ou=Musterschule,o=vce");
		}
		server.writeBack();
		// listFiles for this school must not list the other school's group, even though one of its
		// members belongs here.
		assertFalse(admin.post("/ws/listFiles", "schoolID", schoolID).body.contains("fpzweit"));

		// edited right away, while the package and its files are still being written to the directory
		Reply edited = teacher.multipart("/ws/editFilepack", new String[] { "c.txt", "task C" }, "objectID", packID,
				"members", id("amueller"));
		assertEquals(200, edited.status, edited.body);
		assertTrue(Files.exists(tasks.resolve("c.txt")));
		Reply removed = teacher.post("/ws/deleteFileFromFilepack", "objectID", packID, "fileObjectId",
				files.get("a.txt").path("objectID").asText());
		assertEquals(200, removed.status, removed.body);
		assertFalse(Files.exists(tasks.resolve("a.txt")));
		// delFiles on a package ID is expected to answer code 5009 rather than 200.
		Reply delFiles = teacher.post("/ws/delFiles", "objectID", packID);
		assertEquals(5009, delFiles.code(), delFiles.body);
		// assertPackage compares with the LDAP entry, so the package's pending changes must be
		// written to the directory before it runs.
		server.writeBack();
		server.writeBack();
		// a.txt was removed and c.txt added; the files map is refreshed from getObject so the
		// download below uses the current b.txt ID.
		JsonNode detail = assertPackage(packID, Set.of("b.txt", "c.txt", "d.txt"), id("amueller"));
		detail.path("files").forEach(f -> files.put(f.path("displayName").asText(), f));
		assertPackage(other.json().at("/objects/0/objectID").asText(), Set.of("e.txt", "f.txt", "g.txt"), both.split(","));
		String otherID = other.json().at("/objects/0/objectID").asText();
		// The admin edits the teacher's package, and the new file still goes into the owner's
		// folder, tlehrer/Erdkunde/TASKS.
		Reply adminEdit = admin.multipart("/ws/editFilepack", new String[] { "h.txt", "H" }, "objectID", otherID);
		assertEquals(200, adminEdit.status, adminEdit.body);
		assertTrue(teacher.post("/ws/listFiles", "schoolID", schoolID).body.contains(otherID));
		assertTrue(Files.exists(share.resolve("filepackages/tlehrer/Erdkunde/TASKS/h.txt")));
		// Deployment is tried only once the student's LDAP entry shows membership in the package's
		// group.
		awaitLdap("amueller", "groupMembership: cn=" + pack.path("cn").asText());

		Reply deployed = teacher.post("/ws/deployFilepack", "objectIDs", "[\"" + packID + "\"]");
		assertEquals(200, deployed.status, deployed.body);
		Path copy = share.resolve("filepackages/amueller/Bruch");
		assertEquals("task C", Files.readString(copy.resolve("c.txt")));
		// bschmidt was dropped from the members by the edit, so no copy is made for that student.
		assertFalse(Files.exists(share.resolve("filepackages/bschmidt/Bruch")));
		// Stands in for a student's work in the deployed copy, which collect must bring back.
		Files.writeString(copy.resolve("answer.txt"), "42");
		// With deleteWhenCollected the copy is moved into the owner's RESULTS/<student cn> folder
		// and the student's folder is removed.
		Reply collected = teacher.post("/ws/collectFilepack", "objectIDs", "[\"" + packID + "\"]",
				"deleteWhenCollected", "true");
		assertEquals(200, collected.status, collected.body);
		assertEquals("42", Files.readString(share.resolve("filepackages/tlehrer/Bruch/RESULTS/amueller/answer.txt")));
		assertFalse(Files.exists(copy));
		assertEquals("task B", admin.post("/ws/download", "objectID", files.get("b.txt").path("objectID").asText()).body);

		Reply deleted = teacher.post("/ws/deleteFilepack", "objectID", packID);
		assertEquals(200, deleted.status, deleted.body);
		// After deleteFilepack the object stays readable through getObject; its updateStatus
		// becomes DELETE within 40 s.
		await(packID, "updateStatus", "DELETE");

		// the package of a deleted teacher leaves listFiles working for the others
		String t = "t" + Long.toString(System.currentTimeMillis() % 100000000L, 36);
		String tID = admin.post("/ws/createObjects", "objects", "[" + EditAndWriteBackIT.person(411, t, schoolID) + "]").json()
				.at("/objects/0/objectID").asText();
		server.writeBack();
		Client former = new Client(server);
		former.login(t, "Pass1234!");
		assertEquals(200, former.multipart("/ws/createFilepack", new String[] { "x.txt", "X" }, "schoolID", schoolID,
				"displayName", "Alt").status);
		// The owner of package Alt is deleted while the package still exists; listFiles must still
		// answer 200 for the other teacher.
		admin.post("/ws/deleteObject", "objectID", tID);
		server.writeBack();
		Reply listed = teacher.post("/ws/listFiles", "schoolID", schoolID);
		assertEquals(200, listed.status, listed.body);
	}

	/**
	 * Checks that getObject, listFiles and the package's directory entry (vceFileDN, member) all name
	 * exactly these files and members; returns the package as getObject answers it.
	 */
	static JsonNode assertPackage(String packID, Set<String> fileNames, String... memberIDs) throws Exception {
		JsonNode detail = teacher.post("/ws/getObject", "objectID", packID).json().at("/objects/0");
		// Display names are compared with the expected set, while cns are compared with the
		// vceFileDN values of the directory entry.
		Set<String> names = new java.util.HashSet<>(), cns = new java.util.HashSet<>();
		detail.path("files").forEach(f -> names.add(f.path("displayName").asText()));
		detail.path("files").forEach(f -> cns.add(f.path("cn").asText()));
		assertEquals(fileNames, names, detail.toString());
		Set<String> members = new java.util.HashSet<>(), memberDNs = new java.util.HashSet<>();
		detail.path("members").forEach(m -> members.add(m.asText()));
		assertEquals(Set.of(memberIDs), members, detail.toString());
		// Checks only the file count of this package in listFiles; if the package is not listed,
		// nothing is asserted here.
		for (JsonNode listed : teacher.post("/ws/listFiles", "schoolID", schoolID).json().path("objects")) {
			if (listed.path("objectID").asText().equals(packID)) {
				assertEquals(detail.path("files").size(), listed.path("files").size(), listed.toString());
			}
		}
		var entry = server.directory.getEntry("cn=" + detail.path("cn").asText() + ",ou=Dateien,ou=Musterschule,o=vce");
		Set<String> fileDNs = new java.util.HashSet<>();
		for (String dn : entry.getAttributeValues("vceFileDN")) {
			// Keeps the value of the first RDN, e.g. cn=abc,ou=Dateien,o=vce becomes abc, so that
			// set can be compared with the file cns.
			fileDNs.add(dn.replaceFirst("^cn=([^,]*),.*", "$1"));
		}
		assertEquals(cns, fileDNs, entry.toLDIFString());
		for (String dn : entry.getAttributeValues("member")) {
			memberDNs.add(dn.replaceFirst("^cn=([^,]*),.*", "$1"));
		}
		Set<String> memberNames = new java.util.HashSet<>();
		// Member IDs are mapped back to cns through the cached list; a member missing from that
		// list makes the two sets differ and fails the check.
		students.forEach((cn, o) -> {
			if (members.contains(o.path("objectID").asText())) {
				memberNames.add(cn);
			}
		});
		assertEquals(memberNames, memberDNs, entry.toLDIFString());
		return detail;
	}

	/** Polls getObject until the object's field has the value, for up to 40 s; returns the object. */
	static JsonNode await(String objectID, String field, String value) throws Exception {
		JsonNode o = null;
		// o starts as null, so there is always at least one request; at most 80 polls 500 ms apart
		// give the 40 s limit.
		for (int i = 0; i < 80 && (o == null || !o.path(field).asText().equals(value)); i++, Thread.sleep(500)) {
			o = admin.post("/ws/getObject", "objectID", objectID).json().at("/objects/0");
		}
		// Also reached on timeout; the message then shows the last object seen.
		assertEquals(value, o.path(field).asText(), o.toString());
		return o;
	}

	/**
	 * Makes one admin request per call and looks up tlehrer in the list for vceType 411.
	 */
	String teacherID() throws Exception {
		return admin.post("/ws/getObjectList", "objectID", schoolID, "vceType", "411").objects().get("tlehrer")
				.path("objectID").asText();
	}

	@Test
	void examJobEnablesPreparesDeploysThenCollectsAndDisables() throws Exception {
		// the NSS path of exam folders names a folder on the NSS volume, not one below the share
		assertEquals(200, admin.post("/ws/setSettings", "objectID", schoolID, "settings",
				"[{\"name\":\"files.exam.nssPath\",\"value\":\"vce/exams\"}]").status);
		// The package has no members of its own; the exam passes it to its exam users through
		// filepackID.
		String packID = teacher.multipart("/ws/createFilepack", new String[] { "q.txt", "question" }, "schoolID",
				schoolID, "displayName", "Probe", "members", "").json().at("/objects/0/objectID").asText();
		// amueller's own workstation was deleted, while amueller still holds its ID
		String homeID = new Client(server).post("/ws/register", "token", "vce-client-token", "fingerprint", "fp-home", "name",
				"PC-home", "school", "Musterschule", "username", "amueller").json().path("wsID").asText();
		server.writeBack();
		assertEquals(200, admin.post("/ws/deleteObject", "objectID", homeID).status);
		server.writeBack();
		// Code 1000 on getObject shows the workstation is gone before the exam is created for its
		// user.
		assertEquals(1000, admin.post("/ws/getObject", "objectID", homeID).code());
		// The exam starts 15 s and ends 30 s from now, so both its start and its end fall within
		// the 40 s await windows below.
		long now = System.currentTimeMillis();
		Reply created = teacher.multipart("/ws/createReservation", new String[] { "angabe.txt", "solve it" },
				"displayName", "Mathe1", "reservationType", "exam", "members", "[\"" + id("amueller") + "\"]",
				"schoolID", schoolID, "owner", teacherID(), "startTime", "" + (now + 15000), "endTime", "" + (now + 30000),
				"isActive", "true", "passwd", "Exam1234!", "filepackID", packID);
		assertEquals(200, created.status, created.body);
		JsonNode exam = created.json().at("/objects/0");
		assertEquals(391, exam.path("vceType").asInt());
		// The exam's member is not the student but an exam user, whose cn becomes EX_<student cn>.
		String examUserID = exam.path("members").get(0).asText();
		Path examDir = share.resolve("exams/Mathe1");
		// Files uploaded with the reservation go into each exam user's Angabe folder under
		// exams/<exam displayName>.
		assertEquals("solve it", Files.readString(examDir.resolve("EX_amueller/Angabe/angabe.txt")));
		await(examUserID, "cn", "EX_amueller");
		awaitLdap("EX_amueller", "groupMembership: cn=" + exam.path("cn").asText());
		// the exam user's workstation agent, on its push socket
		assertEquals(200, admin.post("/ws/getObject", "objectID", schoolID).status);
		Reply reg = new Client(server).post("/ws/register", "token", "vce-client-token", "fingerprint", "fp-exam", "name",
				"PC-exam", "school", "Musterschule", "username", "EX_amueller");
		// Queue of the messages pushed to this workstation's agent socket.
		java.util.concurrent.BlockingQueue<String> push = server.agentSocket(reg.json().path("wsID").asText());

		// start: exam user enabled with the exam password, its home prepared, the package deployed
		String pushed = "";
		// Skips every other message; a 40 s poll timeout gives null, which ends the loop and fails
		// the assert.
		while (pushed != null && !pushed.equals("pull:balloon")) { // pull:startExam comes in either order
			pushed = push.poll(40, java.util.concurrent.TimeUnit.SECONDS);
		}
		assertEquals("pull:balloon", pushed);
		JsonNode running = await(examUserID, "isReserved", "true");
		Reply cmds = new Client(server).post("/ws/getCMDs", "token", "vce-client-token", "fingerprint", "fp-exam",
				"docommands", "true");
		// The pending command list fetched by the agent must hold the balloon command.
		assertTrue(cmds.body.contains("\"cmd\":\"balloon\""), cmds.body);
		assertEquals("false", running.path("isDisabled").asText());
		// While the exam runs, the exam user is enabled and the student's own account is disabled.
		assertEquals("true", await(id("amueller"), "isDisabled", "true").path("isDisabled").asText());
		assertTrue(Files.isDirectory(examDir.resolve("EX_amueller")));
		// The first LDIF line is "dn: <DN>", so substring(4) leaves the DN; binding with the exam
		// password proves that the password was set.
		server.directory.bind(awaitLdap("EX_amueller", "loginDisabled: false").split("\n")[0].substring(4), "Exam1234!");
		try (var w = Files.walk(share)) {
			assertTrue(w.anyMatch(p -> p.toString().contains("EX_amueller/") && p.endsWith("Probe/q.txt")));
		}
		// The package's files are deployed into the exam user's Aufgaben/<package name> folder.
		assertEquals("question", Files.readString(share.resolve("exams/EX_amueller/Aufgaben/Probe/q.txt")));

		// end: package collected, exam user disabled, marks cleared; the exam stays archived
		await(examUserID, "isReserved", "false");
		await(examUserID, "isDisabled", "true");
		await(id("amueller"), "isDisabled", "false");
		// The package is collected from the exam user into the owner's RESULTS/EX_amueller folder;
		// the unchanged q.txt comes back.
		assertEquals("question", Files.readString(share.resolve("filepackages/tlehrer/Probe/RESULTS/EX_amueller/q.txt")));
		assertEquals("Mathe1", admin.post("/ws/getObject", "objectID", exam.path("objectID").asText()).json()
				.at("/objects/0/displayName").asText());

		// an exam without a password: each exam account gets a password of its own
		long later = System.currentTimeMillis() + 86400000L;
		Reply plain = teacher.multipart("/ws/createReservation", new String[0], "displayName", "Mathe2", "reservationType",
				"exam", "members", "[\"" + id("amueller") + "\",\"" + id("bschmidt") + "\"]", "schoolID", schoolID, "owner",
				teacherID(), "startTime", "" + later, "endTime", "" + (later + 60000));
		assertEquals(200, plain.status, plain.body);
		// Greedy matching keeps the value of the last userPassword line in the LDIF.
		String pwdB = awaitLdap("EX_bschmidt", "userPassword: ").replaceAll("(?s).*userPassword: (\\S+).*", "$1");
		String pwdA = "Exam1234!";
		// EX_amueller already exists from Mathe1 with the first exam's password, so its value is
		// polled up to 80 times until it changes.
		for (int i = 0; i < 80 && pwdA.equals("Exam1234!"); i++, Thread.sleep(500)) {
			pwdA = awaitLdap("EX_amueller", "userPassword: ").replaceAll("(?s).*userPassword: (\\S+).*", "$1");
		}
		assertFalse(pwdA.equals(pwdB), pwdA);
	}

	@Test
	void reservationUpdatedRefusesOverlapAndEndsNow() throws Exception {
		long now = System.currentTimeMillis();
		String[] none = {};
		// Starts in 1 s and lasts 10 min, so the member is reserved while the overlap is tried.
		Reply created = teacher.multipart("/ws/createReservation", none, "displayName", "Raum1", "reservationType",
				"other", "members", "[\"" + id("bschmidt") + "\"]", "schoolID", schoolID, "owner", teacherID(),
				"startTime", "" + (now + 1000), "endTime", "" + (now + 600000));
		assertEquals(200, created.status, created.body);
		String resID = created.json().at("/objects/0/objectID").asText();
		await(id("bschmidt"), "isReserved", "true");

		Reply overlap = teacher.multipart("/ws/createReservation", none, "displayName", "Raum2", "reservationType",
				"other", "members", "[\"" + id("bschmidt") + "\"]", "schoolID", schoolID, "owner", teacherID(),
				"startTime", "" + (now + 60000), "endTime", "" + (now + 120000));
		// Its 60 s to 120 s window lies inside the first reservation for the same member, so it is
		// refused with 5022.
		assertEquals(5022, overlap.code(), overlap.body);

		// Only displayName is sent; the other fields of the reservation are kept.
		Reply updated = teacher.multipart("/ws/updateReservation", none, "objectID", resID, "displayName", "Raum1b");
		assertEquals(200, updated.status, updated.body);
		assertEquals("Raum1b", admin.post("/ws/getObject", "objectID", resID).json().at("/objects/0/displayName").asText());

		Reply ended = teacher.post("/ws/endReservation", "objectID", resID);
		assertEquals(200, ended.status, ended.body);
		server.writeBack(); // deletes the ended reservation, which the job then no longer finds
		await(id("bschmidt"), "isReserved", "false");

		// recurring: a daily one and a monthly one on the day after the daily one's next run clash on that day
		java.util.Calendar at = java.util.Calendar.getInstance();
		// Example: at 10:00 the hour string is " 22 " and the date moves to tomorrow; the daily
		// cron runs 22:00 to 23:00 for five days, and the monthly one at 22:30 on tomorrow's date
		// overlaps it.
		at.add(java.util.Calendar.HOUR_OF_DAY, 12);
		String hour = " " + at.get(java.util.Calendar.HOUR_OF_DAY) + " ";
		at.add(java.util.Calendar.DAY_OF_MONTH, 1);
		String[] who = { "reservationType", "other", "members", "[\"" + id("bschmidt") + "\"]", "schoolID", schoolID,
				"owner", teacherID() };
		// End five days (432000000 ms) ahead; each cron run lasts one hour (3600000 ms).
		String[] fiveDays = with(who, "startTime", "" + (now + 60000), "endTime", "" + (now + 432000000L), "duration",
				"3600000");
		Reply daily = teacher.multipart("/ws/createReservation", none, with(fiveDays, "displayName", "Taeglich",
				"cronString", "0 0" + hour + "* * ?"));
		assertEquals(200, daily.status, daily.body);
		Reply monthly = teacher.multipart("/ws/createReservation", none, with(fiveDays, "displayName", "Monatlich",
				"cronString", "0 30" + hour + at.get(java.util.Calendar.DAY_OF_MONTH) + " * ?"));
		assertEquals(5022, monthly.code(), monthly.body);
		// once the daily one has ended, its hour is free
		at.add(java.util.Calendar.DAY_OF_MONTH, 6);
		at.set(java.util.Calendar.MINUTE, 0);
		long free = at.getTimeInMillis();
		Reply after = teacher.multipart("/ws/createReservation", none, with(who, "displayName", "Danach", "startTime",
				"" + free, "endTime", "" + (free + 3600000)));
		assertEquals(200, after.status, after.body);
	}

	/**
	 * Returns a new array; a name given in both arrays appears twice rather than being replaced.
	 */
	static String[] with(String[] params, String... more) {
		return java.util.stream.Stream.concat(java.util.Arrays.stream(params), java.util.Arrays.stream(more))
				.toArray(String[]::new);
	}

	@Test
	void reservationMistakesAnswerTheirCodes() throws Exception {
		long now = System.currentTimeMillis();
		String[] base = { "displayName", "Falsch", "reservationType", "other", "schoolID", schoolID, "owner", teacherID(),
				"members", "[\"" + id("amueller") + "\"]" };
		// Each case gives the expected code, then name and value pairs; a null value means the
		// members pair is dropped.
		String[][] cases = { { "5003", "members", null }, { "5004", "endTime", "" + (now - 60000) },
				{ "5005", "startTime", "" + (now + 120000), "endTime", "" + (now + 60000) },
				{ "5040", "cronString", "not a cron" }, { "5045", "filepackID", "no-such-package" }, { "6012", "schoolID", "" },
				{ "5004", "endTime", "" + (now - 60000), "vceType", "411" } };
		for (String[] c : cases) {
			java.util.List<String> params = new java.util.ArrayList<>(java.util.List.of(base));
			if (c[2] == null) {
				// Indices 8 and 9 are "members" and its value in base, so this depends on the
				// order of base.
				params.subList(8, 10).clear();
			} else {
				if (params.contains(c[1])) { // a parameter of the base gets another value
					// Drops the existing pair, name and value, before the case appends its own.
					params.subList(params.indexOf(c[1]), params.indexOf(c[1]) + 2).clear();
				}
				for (int i = 1; i < c.length; i++) {
					params.add(c[i]);
				}
			}
			// Default times 1 and 2 minutes ahead are added only when a case sets no endTime, so
			// the 5004 cases send an endTime without a startTime.
			if (!params.contains("endTime")) {
				params.addAll(java.util.List.of("startTime", "" + (now + 60000), "endTime", "" + (now + 120000)));
			}
			Reply r = teacher.multipart("/ws/createReservation", new String[0], params.toArray(new String[0]));
			assertEquals(c[0], "" + r.code(), r.body);
		}

		// a student allowed to create courses may still not create a reservation
		String s = "r" + Long.toString(now % 100000000L, 36);
		Reply made = admin.post("/ws/createObjects", "objects", "[" + EditAndWriteBackIT.person(431, s, schoolID) + "]");
		admin.post("/ws/updateRules", "objectID", made.json().at("/objects/0/objectID").asText(), "rules", "[\"431#321#71\"]");
		server.writeBack();
		Client student = new Client(server);
		assertEquals(200, student.login(s, "Pass1234!").status);
		Reply r = student.multipart("/ws/createReservation", new String[0], "displayName", "Falsch", "reservationType", "other",
				"schoolID", schoolID, "members", "[\"" + id("amueller") + "\"]", "endTime", "" + (now - 60000), "vceType", "321");
		// Expecting 6004 instead of the 5004 that the past endTime would give shows that the
		// permission check answers first.
		assertEquals(6004, r.code(), r.body);
	}
}
