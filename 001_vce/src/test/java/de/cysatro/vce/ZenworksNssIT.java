package de.cysatro.vce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.fasterxml.jackson.databind.JsonNode;

import de.cysatro.vce.TestServer.Client;
import de.cysatro.vce.TestServer.Reply;
import de.cysatro.vce.stubs.ssh.SshStandIn;

/**
 * ZENworks import from a scratch database in the local PostgreSQL, zman and NSS
 * rights over the SSH stand-in on 127.0.0.1:22 (its host key in known_hosts of a temp user.home).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ZenworksNssIT {

	/**
	 * The base URL has no database name. Each connection appends either the maintenance database
	 * postgres or the scratch database.
	 */
	static final String PG = "jdbc:postgresql://127.0.0.1:5432/";
	static TestServer server;
	static SshServer ssh;
	static Path calls;
	/**
	 * A hex nanoTime suffix gives each run its own database name, so a database left over by an
	 * aborted run does not get in the way.
	 */
	static String db = "vce4it_" + Long.toHexString(System.nanoTime()), schoolID;
	/**
	 * Read before start changes user.home, so that stop can put it back.
	 */
	static final String home = System.getProperty("user.home");
	/**
	 * Held open for the whole class, so the tests can insert and delete rows between import jobs.
	 */
	static Connection pg;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.get();
		// Registered from this class loader too: DriverManager only hands out drivers the caller can see.
		Class.forName("org.postgresql.Driver");
		// CREATE DATABASE is run from the postgres database, because the scratch database does not
		// exist yet.
		try (Connection c = DriverManager.getConnection(PG + "postgres", "postgres", "")) {
			c.createStatement().execute("CREATE DATABASE " + db);
		}
		pg = DriverManager.getConnection(PG + db, "postgres", "");
		// Loads the table definitions that the inserts below and the import read from.
		pg.createStatement().execute(Files.readString(Path.of("../stubs/zenworks-nss/zenworks.sql")));
		bundle("0a01", "Firefox", "/~bundles~/Musterschule/Firefox", "Windows Bundle");
		bundle("0a02", "Office", "/~bundles~/Musterschule/Office", "Windows Bundle");
		bundle("0a03", "Win11", "/~bundles~/Images/Win11", "Preboot Bundle");
		sql("INSERT INTO zZENObject VALUES (decode(?, 'hex'), ?, ?, '', 1, ?)", "0b01", "Raum101", "/~devices~/Raum101", "Device Group");
		for (String ws : List.of("0c01", "0c02")) {
			sql("INSERT INTO zZENObject VALUES (decode(?, 'hex'), ?, ?, '', 1, ?)", ws, "pc-" + ws, "/~devices~/~workstations~/pc-" + ws, "Device");
			// Puts both workstations into the group 0b01. The second test expects the imported
			// room to have exactly these 2 members.
			sql("INSERT INTO zvdevicegroupings VALUES (decode(?, 'hex'), decode(?, 'hex'), ?)", "0b01", ws, "Device Group");
		}

		calls = server.dataDir.resolve("ssh-calls.log");
		ssh = SshStandIn.start("127.0.0.1", 22, "root", "zen-secret", null, server.dataDir.resolve("ssh-hostkey"),
				Path.of("../stubs/zenworks-nss/root"), calls);
		Path sshHome = server.dataDir.resolve("home");
		Files.createDirectories(sshHome.resolve(".ssh"));
		String hostKey = SshStandIn.knownHostsLine(ssh);
		// The file server is reached as localhost, so its SSH client is not the ZENworks server's.
		Files.writeString(sshHome.resolve(".ssh/known_hosts"), hostKey + "\n" + hostKey.replace("127.0.0.1", "localhost") + "\n");
		// Set before the server restarts, so the SSH clients read the known_hosts file written
		// above.
		System.setProperty("user.home", sshHome.toString());

		schoolID = admin().post("/ws/getRoot").objects().get("Musterschule").path("objectID").asText();
		// The ZENworks SSH password is deliberately wrong here. The first test relies on the
		// authentication failure and then sets the right one. The file server uses zen-secret from
		// the start.
		settings("module.zcm.doLoad", true, "module.zcm.doImportApps", true, "module.zcm.doImportWS", true,
				"module.zcm.host", "127.0.0.1", "module.zcm.port", "5432", "module.zcm.dbName", db,
				"module.zcm.user", "postgres", "module.zcm.dbPath", "/~bundles~/Musterschule", "module.zcm.useSSH", true,
				"module.zcm.ssh.user", "root", "module.zcm.ssh.passwd", "wrong", "module.zcm.userPrefix", "Users/",
				"module.zcm.userPathRemove", "vce/", "files.base.type", "NSS", "files.ssh.useSSH", true,
				"files.ssh.host", "localhost", "files.ssh.passwd", "zen-secret",
				"files.base.path", server.dataDir.toString(), "files.home.student.path", "students", "files.filepackage.path", "packages");
		// Restarted after the settings are stored, so the import and the file server start with
		// them.
		server.restart();
	}

	@AfterAll
	static void stop() throws Exception {
		// WITH (FORCE) also closes the pg connection that is still open, and any connection left
		// by the sixth test, so the drop does not fail on active sessions.
		try (Connection c = DriverManager.getConnection(PG + "postgres", "postgres", "")) {
			c.createStatement().execute("DROP DATABASE " + db + " WITH (FORCE)");
		}
		ssh.stop();
		System.setProperty("user.home", home);
		// Resets the file and ZENworks settings to local, non-SSH values, so later test classes on
		// the shared server are not affected.
		settings("module.zcm.doLoad", false, "files.base.type", "LINUX", "files.ssh.useSSH", false, "module.zcm.useSSH", false,
				"files.base.path", "/var/tmp/vce4/share", "files.home.student.path", "/var/tmp/vce4/share/home/students",
				"files.filepackage.path", "/var/tmp/vce4/share/filepackages");
		server.restart();
	}

	/**
	 * A bundle is written both to zvbundle and, as a Bundle, to zZENObject. The name is used for
	 * both of the first two text columns.
	 */
	static void bundle(String id, String name, String path, String subtype) throws Exception {
		sql("INSERT INTO zvbundle VALUES (decode(?, 'hex'), ?, ?, ?, ?)", id, name, name, subtype, path);
		sql("INSERT INTO zZENObject VALUES (decode(?, 'hex'), ?, ?, '', 1, 'Bundle')", id, name, path);
	}

	/**
	 * Binds every value as a string, 1-based. The hex strings are turned into bytes by decode() in
	 * the SQL itself.
	 */
	static void sql(String sql, String... values) throws Exception {
		try (PreparedStatement ps = pg.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setString(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	/**
	 * Each call logs in again and fails the test unless the login returns 200.
	 */
	static Client admin() throws Exception {
		Client c = new Client(server);
		assertEquals(200, c.login("vceadmin", "Admin1234!").status);
		return c;
	}

	/**
	 * The arguments alternate name, value. For example, settings("a", true) sends a one-element
	 * array holding an object with name a and value true. An odd count throws at kv[i + 1].
	 */
	static void settings(Object... kv) throws Exception {
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < kv.length; i += 2) {
			json.append(i > 0 ? "," : "").append(TestServer.JSON.writeValueAsString(Map.of("name", kv[i], "value", kv[i + 1])));
		}
		Reply r = admin().post("/ws/setSettings", "objectID", schoolID, "settings", json + "]");
		assertEquals(200, r.status, r.body);
	}

	static Map<String, JsonNode> list(int type) throws Exception {
		// The reply is keyed by object name, which is why the bundle ids such as 0a01 work as
		// lookup keys.
		return admin().post("/ws/getObjectList", "objectID", schoolID, "vceType", "" + type).objects();
	}

	static String id(int type, String name) throws Exception {
		// A name that is not in the list makes get return null, and the call then throws a
		// NullPointerException instead of returning an empty id.
		return list(type).get(name).path("objectID").asText();
	}

	static List<String> callsSince(int before) throws Exception {
		// A missing log counts as empty. A before larger than the current line count makes subList
		// throw.
		List<String> all = Files.exists(calls) ? Files.readAllLines(calls) : List.of();
		return all.subList(before, all.size());
	}

	@Test
	@Order(1)
	void wrongSshPasswordIsLoggedAndTheRequestAnswers() throws Exception {
		Reply r = admin().post("/ws/assignApp", "objectIDs", "[\"" + id(661, "0a01") + "\"]",
				"members", "[\"" + id(431, "amueller") + "\"]");
		// Only asks for some answer. The request must come back with a body, even though the SSH
		// login behind it fails.
		assertTrue(r.status > 0 && r.body.length() > 0, r.body);
		assertEquals(List.of(), callsSince(0));
		// The password is fixed before the last assertion, so the following tests get working SSH
		// even if that assertion fails.
		settings("module.zcm.ssh.passwd", "zen-secret");
		assertTrue(r.body.contains("authentication"), r.body);
	}

	@Test
	@Order(2)
	void importMakesAppsImagesRoomsAndWorkstationsAndDropsVanishedOnes() throws Exception {
		Map<String, JsonNode> apps = list(661);
		assertTrue(apps.keySet().containsAll(List.of("0a01", "0a02", "0a03")), apps.toString());
		assertEquals("Preboot Bundle", apps.get("0a03").path("subtype").asText(), apps.toString());
		JsonNode room = admin().post("/ws/getObject", "objectID", id(381, "0b01")).json().path("objects").get(0);
		assertEquals("Raum101", room.path("displayName").asText());
		assertEquals(2, room.path("members").size(), room.toString());

		// Deleting the Office bundle and workstation 0c02 makes them vanish from the source. The
		// next update jobs must then drop them, while 0c01 stays.
		sql("DELETE FROM zvbundle WHERE zuid = decode(?, 'hex')", "0a02");
		sql("DELETE FROM zZENObject WHERE zuid = decode(?, 'hex') OR zuid = decode(?, 'hex')", "0a02", "0c02");
		server.runJob("AppUpdate", "UPDATE");
		server.runJob("WSUpdate", "UPDATE");
		assertFalse(list(661).containsKey("0a02"));
		assertFalse(list(881).containsKey("0c02"));
		assertTrue(list(881).containsKey("0c01"));

		// a bundle imported and gone again before a write-back is not written to the directory
		bundle("0a04", "Paint", "/~bundles~/Musterschule/Paint", "Windows Bundle");
		server.runJob("AppUpdate", "UPDATE");
		assertTrue(list(661).containsKey("0a04"));
		sql("DELETE FROM zvbundle WHERE zuid = decode(?, 'hex')", "0a04");
		sql("DELETE FROM zZENObject WHERE zuid = decode(?, 'hex')", "0a04");
		server.runJob("AppUpdate", "UPDATE");
		server.writeBack();
		assertEquals(0, server.directory.search("o=vce", com.unboundid.ldap.sdk.SearchScope.SUB, "(cn=0a04)").getEntryCount());

		// a ZENworks workstation of another school is left to that school's import
		try (var con = server.directory.getConnection()) {
			// The second school and its workstation are added straight into the directory. The
			// database has no row for 0d01, so the import job alone would treat it as vanished.
			con.add("dn: ou=Zweitschule,o=vce", "objectClass: organizationalUnit", "objectClass: vceExtensions", "ou: Zweitschule", "vceType: 2");
			con.add("dn: cn=0d01,ou=Zweitschule,o=vce", "objectClass: Computer", "objectClass: vceExtensions", "cn: 0d01",
					"vceType: 881", "vceID: 0d01", "vceDBPath: /~devices~/~workstations~/pc-0d01");
		}
		// The write-back before the job makes the new entries part of the server state. The
		// write-back after it would remove 0d01 if the job had dropped it.
		server.writeBack();
		server.runJob("WSUpdate", "UPDATE");
		server.writeBack();
		assertTrue(server.directory.getEntry("cn=0d01,ou=Zweitschule,o=vce") != null);
	}

	@Test
	@Order(3)
	void assignAndRemoveAppRunZmanWithTheUsersZenworksNames() throws Exception {
		int before = callsSince(0).size();
		String app = "[\"" + id(661, "0a01") + "\"]";
		String members = "[\"" + id(431, "amueller") + "\",\"" + id(431, "bschmidt") + "\"]";
		// Assigning and then removing the app for two users must give exactly four zman lines:
		// both ba lines first, then both bua lines, in member order.
		assertEquals(200, admin().post("/ws/assignApp", "objectIDs", app, "members", members).status);
		assertEquals(200, admin().post("/ws/removeApp", "objectIDs", app, "members", members).status);
		// The expected user names start with the configured userPrefix Users/.
		String users = "[Users/Musterschule/Schueler/";
		assertEquals(List.of("zman [ba] [user] [Musterschule/Firefox] " + users + "amueller]",
				"zman [ba] [user] [Musterschule/Firefox] " + users + "bschmidt]",
				"zman [bua] [user] [Musterschule/Firefox] " + users + "amueller]",
				"zman [bua] [user] [Musterschule/Firefox] " + users + "bschmidt]"), callsSince(before));
	}

	@Test
	@Order(4)
	void doImageAndImageCommandRunZmanOnTheWorkstation() throws Exception {
		int before = callsSince(0).size();
		String ws = id(881, "0c01"), image = id(661, "0a03");
		// doImage and an addCommand doimage with state on must each log the same zman line, so two
		// identical lines are expected, with the workstation's ZENworks path.
		Reply r = admin().post("/ws/doImage", "objectID", ws, "imageID", image);
		assertEquals(200, r.status, r.body);
		r = admin().post("/ws/addCommand", "objectIDs", "[\"" + ws + "\"]", "cmd", "doimage", "state", "on", "param", image);
		assertEquals(200, r.status, r.body);
		String line = "zman [iaaib] [workstation] [/~devices~/~workstations~/pc-0c01]";
		assertEquals(List.of(line, line), callsSince(before));
	}

	@Test
	@Order(5)
	void nssRightsForANewHomeAndADeployedPackage() throws Exception {
		int before = callsSince(0).size();
		// The millisecond suffix keeps the user name new on each run. The tree suffix ends with ]
		// because it closes the bracketed trustee argument.
		String name = "nss" + System.currentTimeMillis() % 1000000, tree = ".ou=Schueler.ou=Musterschule.o=vce.t=VCE-TREE]";
		Reply r = admin().post("/ws/createObjects", "objects", "[{\"vceType\":431,\"cn\":\"" + name + "\",\"vceID\":\""
				+ name + "\",\"schoolID\":\"" + schoolID + "\",\"givenName\":\"Nina\",\"sn\":\"Nss\"}]");
		assertEquals(200, r.status, r.body);
		// The rights call for the new home is expected after WorldUpdate has run. The reply body
		// is added to the message to help diagnose a failure.
		server.runJob("WorldUpdate", "UPDATE");
		assertTrue(callsSince(before).contains("rights [-f] [" + server.dataDir + "/students/" + name + "] [-r] [RWCEMF] [trustee] [cn="
				+ name + tree), callsSince(before) + r.body);

		Client admin = admin();
		r = admin.multipart("/ws/createFilepack", new String[] {"task.txt", "Aufgabe 1"}, "schoolID", schoolID, "displayName", "P" + name,
				"members", id(431, "amueller"));
		assertEquals(200, r.status, r.body);
		// The package id is read from the createFilepack reply and passed on to the deploy.
		r = admin.post("/ws/deployFilepack", "objectIDs", "[\"" + r.json().path("objects").get(0).path("objectID").asText() + "\"]");
		assertEquals(200, r.status, r.body);
		// The deployed package gets RF rights for its member, under the packages path and the
		// member's own folder.
		assertTrue(callsSince(before).contains("rights [-f] [" + server.dataDir + "/packages/amueller/P" + name
				+ "] [-r] [RF] [trustee] [cn=amueller" + tree), callsSince(before).toString());
	}

	@Test
	@Order(6)
	void importWithTheDatabaseDownKeepsTheAppServing() throws Exception {
		try (Connection c = DriverManager.getConnection(PG + "postgres", "postgres", "")) {
			// Blocking new connections and ending the existing ones, pg included, makes both
			// update jobs fail to reach the database. The server must still answer getRoot with
			// 200.
			c.createStatement().execute("ALTER DATABASE " + db + " ALLOW_CONNECTIONS false");
			c.createStatement().execute("SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE datname = '" + db + "'");
		}
		server.runJob("AppUpdate", "UPDATE");
		server.runJob("WSUpdate", "UPDATE");
		assertEquals(200, admin().post("/ws/getRoot").status);
	}
}
