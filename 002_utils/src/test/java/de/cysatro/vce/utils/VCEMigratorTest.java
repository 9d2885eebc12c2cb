package de.cysatro.vce.utils;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import de.cysatro.vce.stubs.directory.DirectoryStandIn;

/**
 * Runs the migrator as a user does: in a child JVM (it calls System.exit) with the answers on
 * standard input (JLine falls back to a dumb terminal) and user.home in a temp folder, against a
 * directory stand-in without the vCE schema on a free port.
 */
class VCEMigratorTest {

    /**
     * The admin DN created by the first migration test. It is checked in the printed log and with
     * a real bind.
     */
    private static final String ADMIN_DN = "cn=tadmin,ou=Administratoren,ou=Testschule,o=vce";

    /**
     * Used as user.home and as the working directory of the child JVM. It also holds out.txt and
     * the saved .vce4_defaults, so a second run in the same test sees the answers of the first.
     */
    @TempDir
    Path home;

    private InMemoryDirectoryServer directory;

    @AfterEach
    void stopDirectory() {
        if (directory != null)
            directory.shutDown(true);
    }

    /** Starts the stand-in from a test LDIF resource; null gives only the base entry. */
    private int startDirectory(String ldif) throws Exception {
        List<File> ldifs = ldif == null ? List.of() : List.of(new File(getClass().getResource("/" + ldif).toURI()));
        directory = DirectoryStandIn.start(0, "o=vce", "cn=admin,o=vce", "secret", false, ldifs);
        return directory.getListenPort();
    }

    /** Answers from hostname to baseDN; migvce3 is asked next. */
    private static String login(int port, String password) {
        // The n answers the question asked between the password and the base DN.
        return "127.0.0.1\n" + port + "\ncn=admin,o=vce\n" + password + "\nn\no=vce\n";
    }

    /** Runs the migrator with input on standard input and returns what it printed. */
    private String run(String input, String... args) throws Exception {
        // The same Java and classpath as the test JVM are used, so the child runs the classes
        // under test.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), VCEMigrator.class.getName()));
        cmd.addAll(List.of(args));
        File out = home.resolve("out.txt").toFile();
        // Standard error is merged into out.txt, so the log lines and the prompts can be checked
        // in one string.
        Process p = new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true).redirectOutput(out).start();
        // Closing the stream after writing marks the end of input. The child then sees end of
        // input at any question that the answers do not cover.
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes(ISO_8859_1));
        }
        // A child still running after 60 seconds is killed, and its output so far becomes the
        // failure message.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("migrator did not end: " + Files.readString(out.toPath(), ISO_8859_1));
        }
        String printed = Files.readString(out.toPath(), ISO_8859_1);
        // A nonzero exit fails the test with the printed text as the message.
        assertEquals(0, p.exitValue(), printed);
        return printed;
    }

    private String schema() throws Exception {
        // Returns attributeTypes and objectClasses from cn=schema as LDIF text, so the tests can
        // look for attribute names with contains.
        return directory.getEntry("cn=schema", "attributeTypes", "objectClasses").toLDIFString();
    }

    private int entries() throws Exception {
        // The base entry is counted too, so a directory that was never written to gives 1.
        return directory.search("o=vce", SearchScope.SUB, "(objectClass=*)").getEntryCount();
    }

    @Test
    void helpPrintsOptionsAndExits() throws Exception {
        for (String option : new String[] {"-?", "--help"}) {
            // Empty input, since the help options must print and exit without asking anything.
            String out = run("", option);
            assertTrue(out.contains("usage:") && out.contains("--debug") && out.contains("--logfile <arg>"), out);
            assertFalse(out.contains("Migrator Setup"), out);
        }
    }

    @Test
    void preparesDirectoryAndOffersAnswersNextRun() throws Exception {
        int port = startDirectory(null);
        // After the login: no vCE3 migration, then yes to a new school named Testschule, then yes
        // to an admin named tadmin with its password.
        String out = run(login(port, "secret") + "n\nj\nTestschule\nj\ntadmin\nSchule2024!\n");
        assertTrue(out.contains("INFO  Admin DN: " + ADMIN_DN), out);
        assertFalse(out.contains("DEBUG") || out.contains("ERROR"), out);
        assertTrue(schema().contains("NAME 'vceType'") && schema().contains("NAME 'vceExtensions'"), schema());
        assertEquals("2", directory.getEntry("ou=Testschule,o=vce").getAttributeValue("vceType"));
        assertEquals("42", directory.getEntry("ou=Administratoren,ou=Testschule,o=vce").getAttributeValue("vceType"));
        assertEquals("421", directory.getEntry(ADMIN_DN).getAttributeValue("vceType"));
        // The bind succeeds only if the migrator set the admin password. Otherwise the constructor
        // throws and the test fails.
        new LDAPConnection("127.0.0.1", port, ADMIN_DN, "Schule2024!").close();

        String defaults = Files.readString(home.resolve(".vce4_defaults"), ISO_8859_1);
        assertTrue(defaults.contains("username=cn=admin,o=vce") && defaults.contains("adminname=tadmin"), defaults);
        assertFalse(defaults.contains("password") || defaults.contains("secret") || defaults.contains("Schule2024!"), defaults);
        // Next run: ENTER takes every offered answer; the passwords are not offered and asked again.
        out = run("\n\n\n\nsecret\n\n\n\n\n\n\n\n");
        for (String offered : new String[] {"[127.0.0.1]", "[" + port + "]", "[cn=admin,o=vce]", "[o=vce]",
                "Name der Schule [Testschule]", "Name des Admins [tadmin]", "Pflichtfeld"})
            assertTrue(out.contains(offered), offered + " not in " + out);
        assertFalse(out.contains("[secret]") || out.contains("Schule2024!"), out);
    }

    @Test
    void createsAdminUnderBaseDnWithoutNewSchool() throws Exception {
        int port = startDirectory(null);
        // With no new school, the admin must land in ou=Administratoren directly under the base
        // DN.
        run(login(port, "secret") + "n\nn\nj\ntadmin\nSchule2024!\n");
        assertEquals("421", directory.getEntry("cn=tadmin,ou=Administratoren,o=vce").getAttributeValue("vceType"));
    }

    @Test
    void migratesVce3Tree() throws Exception {
        int port = startDirectory("vce3-tree.ldif");
        // j migrates the vCE3 tree loaded from the LDIF. All 4 entries must then carry
        // vceExtensions.
        run(login(port, "secret") + "j\n");
        List<SearchResultEntry> all = directory.search("o=vce", SearchScope.SUB, "(objectClass=*)").getSearchEntries();
        assertEquals(4, all.size());
        for (SearchResultEntry e : all)
            assertTrue(e.hasObjectClass("vceExtensions"), e.getDN());
        assertEquals("Max Muster", directory.getEntry("cn=mmuster,ou=Altschule,o=vce").getAttributeValue("vceDisplayName"));
        assertEquals("Altschule am See", directory.getEntry("ou=Altschule,o=vce").getAttributeValue("vceDisplayName"));
        assertNull(directory.getEntry("cn=lleer,ou=Altschule,o=vce").getAttributeValue("vceDisplayName"));
    }

    @Test
    void logsToFileWithLAndDebugWithD() throws Exception {
        int port = startDirectory(null);
        String answers = login(port, "secret") + "n\nn\nn\n";
        Path log = home.resolve("migrator.log");
        // With -l the log lines go only to the file, and the console shows just the prompts.
        String out = run(answers, "-l", log.toString());
        String logged = Files.readString(log, ISO_8859_1);
        assertTrue(logged.contains("INFO  VCEMigrator - Starte LDAP") && logged.contains("VCE4 Migrator beendet"), logged);
        assertTrue(out.contains("Migrator Setup"), out);
        assertFalse(out.contains("INFO") || out.contains("Starte LDAP"), out);

        out = run(answers, "-d");
        // -d prints INFO and DEBUG lines on the console. The DEBUG line comes from the schema
        // check.
        assertTrue(out.contains("INFO  Starte LDAP") && out.contains("DEBUG Checking LDAP schema"), out);
    }

    @Test
    void asksAgainGoesBackAndStopsOnWrongPassword() throws Exception {
        int port = startDirectory(null);
        // empty port, non-DN user name, back to the port and a new answer, then a wrong password
        String out = run("127.0.0.1\n\n1\nadmin\nback\n" + port + "\ncn=admin,o=vce\nwrong\nn\no=vce\nn\nj\nTestschule\nj\ntadmin\nSchule2024!\n");
        assertTrue(out.contains("Pflichtfeld") && out.contains("Kein DN"), out);
        assertTrue(out.contains("vorherigen Frage") && out.contains("LDAP Port (z.B. 636) [1]: "), out);
        assertTrue(out.contains("port            = " + port), out);
        assertTrue(out.contains("ERROR Fehler beim Verbinden mit dem LDAP Server") && out.contains("error code 49"), out);
        assertFalse(out.contains("Erweitere Schema"), out);
        // Only the base entry and an unchanged schema remain, which proves that the failed bind
        // wrote nothing.
        assertEquals(1, entries());
        assertFalse(schema().contains("vceType"), schema());
        // Ctrl+C (here the end of input) at a yes/no question ends the run before it writes anything
        out = run(login(port, "secret"));
        assertTrue(out.contains("Abgebrochen."), out);
        assertFalse(out.contains("Starte LDAP") || schema().contains("vceType"), out);
    }
}
