/*
 * Integration tests act as workstation agents, which authenticate with a token form field instead
 * of a login, and as an admin and a teacher who are logged in by cookie. Agents register a
 * fingerprint and get back a wsID and a userID, then poll /ws/getCMDs and upload screenshots.
 * Commands queued by the admin or teacher are also announced as pull:<cmd> text over the
 * per-workstation WebSocket that TestServer.agentSocket opens. Fingerprints and names come from
 * unique, so registrations on the shared server do not collide. The last test calls the world
 * controller by reflection to age ping times and to run its check directly.
 */
package de.cysatro.vce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import de.cysatro.vce.TestServer.Client;
import de.cysatro.vce.TestServer.Reply;

/** Workstation agents register, poll commands, upload screenshots, get pushes; and their housekeeping. */
class WorkstationAgentsIT {

	/**
	 * Every agent call sends this value as its token field, and a different value is refused with
	 * 401 and 6004.
	 */
	static final String TOKEN = "vce-client-token";
	/**
	 * A poll of a freshly registered workstation answers six commands, and each command name is in
	 * this set.
	 */
	static final Set<String> FLAG_CMDS = Set.of("screen", "usb", "internet", "cddvd", "login", "print");
	static TestServer server;
	/**
	 * Both are set once before any test. They are the admin's cookie session and the school's
	 * objectID, and every test reads objects through them.
	 */
	static Client admin;
	static String schoolID;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.get();
		admin = new Client(server);
		admin.login("vceadmin", "Admin1234!");
		schoolID = admin.post("/ws/getRoot").objects().get("Musterschule").path("objectID").asText();
		// as in the web interface, the admin opens the school first, which sets its default rules and flags
		assertEquals(200, admin.post("/ws/getObject", "objectID", schoolID).status);
	}

	/** An agent's call with the school's client token. */
	static Reply agent(String path, String... params) throws Exception {
		// The token pair comes first, followed by the caller's name/value pairs. Each call uses a
		// fresh client, so agents never carry a cookie.
		List<String> all = new ArrayList<>(List.of("token", TOKEN));
		all.addAll(List.of(params));
		return new Client(server).post(path, all.toArray(new String[0]));
	}

	/** Registers a workstation with this fingerprint, a user logged in on it unless null; answers the reply. */
	static JsonNode register(String fingerprint, String user) throws Exception {
		// A null user is sent as an empty username. The MAC and IP are the same for every
		// registration, so only the fingerprint and the name differ between registrations.
		Reply r = agent("/ws/register", "fingerprint", fingerprint, "name", "PC-" + fingerprint, "vceClientMac",
				"00:11:22:33:44:55", "vceClientIP", "10.0.0.5", "school", "Musterschule", "username", user == null ? "" : user);
		assertEquals(200, r.status, r.body);
		return r.json();
	}

	static JsonNode object(String objectID) throws Exception {
		// The object is read through the admin session, and getObject answers it as the first
		// element of objects.
		return admin.post("/ws/getObject", "objectID", objectID).json().path("objects").get(0);
	}

	static List<String> commands(Reply r) throws Exception {
		List<String> cmds = new ArrayList<>();
		// Each command becomes cmd=state:param, with the param left out when it is FLAG. For
		// example, lock with state on and param 5 gives lock=on:5, and usb off with param FLAG
		// gives usb=off.
		r.json().path("commands").forEach(c -> cmds.add(c.path("cmd").asText() + "=" + c.path("state").asText()
				+ (c.path("param").asText().equals("FLAG") ? "" : ":" + c.path("param").asText())));
		return cmds;
	}

	static String unique() {
		// The first eight characters of a random UUID, so each call yields a new fingerprint or
		// name on the shared server.
		return UUID.randomUUID().toString().substring(0, 8);
	}

	@Test
	void agentRegistersPollsAndUploadsWithTheClientToken() throws Exception {
		String fp = "fp-" + unique();
		JsonNode reg = register(fp, "amueller");
		// A new fingerprint answers 5103, and the same fingerprint again answers 5102 with the
		// same wsID and userID. The workstation gets vceType 881 and its name as displayName, and
		// the user's clientID points at it.
		assertEquals(5103, reg.path("messageCode").asInt(), reg.toString());
		String wsID = reg.path("wsID").asText(), userID = reg.path("userID").asText();
		assertEquals(431, reg.path("userType").asInt());
		assertEquals("amueller", object(userID).path("cn").asText());
		JsonNode ws = object(wsID);
		assertEquals(881, ws.path("vceType").asInt());
		assertEquals("PC-" + fp, ws.path("displayName").asText());
		assertEquals(wsID, object(userID).path("clientID").asText());
		Reply known = agent("/ws/register", "fingerprint", fp, "name", "other", "school", "Musterschule", "username", "amueller");
		assertEquals(5102, known.code(), known.body);
		assertEquals(wsID, known.json().path("wsID").asText());
		assertEquals(userID, known.json().path("userID").asText());
		// a known name with a new fingerprint finds the same workstation
		Reply byName = agent("/ws/register", "fingerprint", fp + "-new", "name", "PC-" + fp, "school", "Musterschule",
				"username", "amueller");
		// A known name with a new fingerprint must answer the same wsID.
		assertEquals(wsID, byName.json().path("wsID").asText(), byName.body);

		// Polling with the new fingerprint reaches the same workstation. Its isOnline and
		// clientIsCompliant then read true, and so does the user's isOnline.
		Reply r = agent("/ws/getCMDs", "fingerprint", fp + "-new", "vceClient", "4.0", "vceClientStatus", "OK",
				"statusMessage", "ready", "vceClientIsCompliant", "true", "docommands", "true");
		assertEquals(200, r.status, r.body);
		List<String> cmds = commands(r);
		assertEquals(6, cmds.size(), r.body);
		assertTrue(cmds.stream().allMatch(c -> FLAG_CMDS.contains(c.split("=")[0])), cmds.toString());
		ws = object(wsID);
		assertTrue(ws.path("isOnline").asBoolean(), ws.toString());
		assertTrue(ws.path("clientIsCompliant").asBoolean());
		assertTrue(object(userID).path("isOnline").asBoolean());
		// A fingerprint that was never registered answers 5101.
		assertEquals(5101, agent("/ws/getCMDs", "fingerprint", "unknown-" + fp, "docommands", "true").code());

		// The screenshot is over two million characters. The upload must answer 5106, and
		// getObject must return the string unchanged.
		String screenshot = "iVBORw0KGgo" + "A".repeat(2_000_000);
		r = agent("/ws/uploadScreen", "fingerprint", fp + "-new", "screenshot", screenshot);
		assertEquals(5106, r.code(), r.body);
		assertEquals(screenshot, object(wsID).path("screenshot").asText());

		Reply wrong = new Client(server).post("/ws/getCMDs", "token", "wrong", "fingerprint", fp + "-new");
		assertEquals(401, wrong.status);
		assertEquals(6004, wrong.code());
		// Leaving the token out answers 403 with 6002, the same as an API call with no session.
		Reply missing = new Client(server).post("/ws/register", "fingerprint", fp, "name", "PC-" + fp, "school", "Musterschule");
		assertEquals(403, missing.status);
		assertEquals(6002, missing.code());
	}

	@Test
	void adminAndTeacherQueueCommandsAndPushThemToThatWorkstationOnly() throws Exception {
		String fp = "fp-" + unique();
		JsonNode reg = register(fp, "bschmidt");
		String wsID = reg.path("wsID").asText(), userID = reg.path("userID").asText();
		// A second workstation with no user gets its own socket, so the test can show that pushes
		// reach only the addressed workstation.
		String otherID = register("fp-" + unique(), null).path("wsID").asText();
		BlockingQueue<String> push = server.agentSocket(wsID), otherPush = server.agentSocket(otherID);
		// Both sockets stay silent for 40 s before the first push. agentSocket sets no idle
		// timeout, so pushes must still arrive after this wait.
		Thread.sleep(40_000); // quiet for longer than Jetty's default idle timeout of 30 s
		Client teacher = new Client(server);
		teacher.login("tlehrer", "Teacher1234!");
		String teacherID = admin.post("/ws/getObjectList", "objectID", schoolID, "vceType", "411").objects().get("tlehrer")
				.path("objectID").asText();
		long now = System.currentTimeMillis();
		// An exam reservation with the user as its member, starting an hour from now, is created
		// by a multipart post. Its ID becomes the param of the exam commands.
		String examID = admin.multipart("/ws/createReservation", "displayName", "Exam-" + unique(), "reservationType", "exam",
				"members", "[\"" + userID + "\"]", "schoolID", schoolID, "owner", teacherID, "passwd", "Exam1234!",
				"startTime", "" + (now + 3600_000), "endTime", "" + (now + 7200_000)).json().path("objects").path(0)
				.path("objectID").asText();

		// Each row holds the command, the target ID and the param. logout targets the user rather
		// than the workstation and has no param, and only lock is sent by the teacher.
		String[][] calls = { { "lock", wsID, "5" }, { "logout", userID, null }, { "message", wsID, "Bitte speichern" },
				{ "prepareExam", wsID, examID }, { "startExam", wsID, examID } };
		for (String[] call : calls) {
			Client by = call[0].equals("lock") ? teacher : admin;
			Reply r = call[0].equals("message")
					? by.post("/ws/sendMessage", "objectIDs", "[\"" + call[1] + "\"]", "message", call[2])
					: by.post("/ws/addCommand", "objectIDs", "[\"" + call[1] + "\"]", "cmd", call[0], "state", "on", "param",
							call[2] == null ? "" : call[2]);
			// sendMessage answers 5026 and addCommand answers 5033. Each call must push pull:<cmd>
			// to the workstation's socket within 10 s, before the next call is made.
			assertEquals(call[0].equals("message") ? 5026 : 5033, r.code(), r.body);
			assertEquals("pull:" + call[0], push.poll(10, TimeUnit.SECONDS));
		}
		// Nothing may reach the other workstation, not even the logout that targeted the user.
		assertNull(otherPush.poll(1, TimeUnit.SECONDS));

		List<String> cmds = commands(agent("/ws/getCMDs", "fingerprint", fp, "docommands", "true"));
		// The poll lists the queued commands in order. The message is prefixed with the sender's
		// display name, and a setautologon built from the exam's user and password comes right
		// before prepareExam. Only the first six entries are compared.
		assertEquals(List.of("lock=on:5", "logout=on:", "message=on:Vera Admin: Bitte speichern",
				"setautologon=on:EX_bschmidt:Exam1234!", "prepareExam=on:" + examID, "startExam=on:" + examID),
				cmds.subList(0, 6));
		// The first poll answers twelve entries: six queued commands and six more. A second poll
		// answers six entries, the same count a fresh workstation gets.
		assertEquals(12, cmds.size(), cmds.toString());
		assertEquals(6, commands(agent("/ws/getCMDs", "fingerprint", fp, "docommands", "true")).size());
	}

	@Test
	void updatingFlagsOfAGroupPushesToItsMembersWorkstations() throws Exception {
		String fp = "fp-" + unique();
		String wsID = register(fp, "amueller").path("wsID").asText();
		BlockingQueue<String> push = server.agentSocket(wsID);
		// usb is set to false on grade 5a. amueller's workstation then receives pull:flags, and
		// its next poll reports usb=off.
		String gradeID = admin.post("/ws/getObjectList", "objectID", schoolID, "vceType", "311").objects().get("5a")
				.path("objectID").asText();
		Reply r = admin.post("/ws/updateFlags", "objectIDs", "[\"" + gradeID + "\"]", "usb", "false");
		assertEquals(200, r.status, r.body);
		assertEquals("pull:flags", push.poll(10, TimeUnit.SECONDS));
		assertTrue(commands(agent("/ws/getCMDs", "fingerprint", fp, "docommands", "true")).contains("usb=off"));
		// usb is set back to true for the grade on the shared server, and the reply is not
		// checked.
		admin.post("/ws/updateFlags", "objectIDs", "[\"" + gradeID + "\"]", "usb", "true");
	}

	@Test
	void worldUpdateSetsSilentWorkstationsOfflineAndClearsOldScreenshots() throws Exception {
		String fp = "fp-" + unique();
		JsonNode reg = register(fp, "tlehrer");
		String wsID = reg.path("wsID").asText(), userID = reg.path("userID").asText();
		// One poll marks the first workstation online, while the idle one only uploads a
		// screenshot.
		agent("/ws/getCMDs", "fingerprint", fp);
		String idleFp = "fp-" + unique();
		String idleID = register(idleFp, null).path("wsID").asText();
		agent("/ws/uploadScreen", "fingerprint", idleFp, "screenshot", "iVBORw0KGgo=");
		Object world = server.worldController();
		// A check with fresh pings changes nothing. The workstation stays online, the user keeps
		// its clientID and the screenshot remains.
		TestServer.call(world, "checkObjects");
		assertTrue(object(wsID).path("isOnline").asBoolean());
		assertEquals(wsID, object(userID).path("clientID").asText());
		assertTrue(object(idleID).has("screenshot"));

		Object user = TestServer.call(world, "getObject", userID);
		// Pings are aged in the app's own objects and written to the database with
		// createUpdateH2Object. The user's ping is set 71 s back and the idle workstation's 601 s
		// back.
		TestServer.call(user, "setLastPing", new Date(System.currentTimeMillis() - 71_000));
		TestServer.call(user, "createUpdateH2Object", false, false);
		Object idle = TestServer.call(world, "getObject", idleID);
		TestServer.call(idle, "setLastPing", new Date(System.currentTimeMillis() - 601_000));
		TestServer.call(idle, "createUpdateH2Object", false, false);
		// After the second check, the workstation and the user read offline, the user's clientID
		// is gone and the idle workstation has no screenshot.
		TestServer.call(world, "checkObjects");
		assertFalse(object(wsID).path("isOnline").asBoolean());
		assertFalse(object(userID).has("clientID"));
		assertFalse(object(userID).path("isOnline").asBoolean());
		assertFalse(object(idleID).has("screenshot"));
	}
}
