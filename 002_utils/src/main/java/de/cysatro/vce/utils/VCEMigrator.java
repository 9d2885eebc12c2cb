/*
 * Runs an interactive console setup that collects LDAP connection and migration answers and then
 * applies them to a directory. main builds an instance, whose constructor fills the static
 * Options, and then parses the arguments. It can send logging to a file and raise the level, then
 * calls requestParams before startMigration. That order matters because startMigration reads only
 * the static savedValues map, which requestParams fills from the defaults file in the home
 * directory and from the prompts. Passwords stay in memory for the run only; every other answer is
 * written back so the next run offers it as the default.
 */
package de.cysatro.vce.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.help.HelpFormatter;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;

public class VCEMigrator {
	
	final static Logger logger = LogManager.getLogger(VCEMigrator.class.getName());
	
	protected static final String PRODUCT_NAME = "VCE4 Migrator";
	protected static final String COMPANY_NAME = "Example Company";
	protected static final String AUTHOR_NAME = "Jane Doe";
	/**
	 * Not final: printInfo swaps in fallback values, but only when one of these is null.
	 */
	protected static String VERSION = "1.0";
	protected static String BUILD = "0124";
	/**
	 * Resolved against the user.home system property by both loadDefaults and saveDefaults; the
	 * file holds one key=value pair per line.
	 */
	private static final String CONFIG_FILE = ".vce4_defaults";
	/**
	 * The one piece of state shared by the whole run. loadDefaults fills it, each accepted answer
	 * in requestParams updates it, startMigration reads it and saveDefaults writes it out. It is
	 * static so the static load and save methods and the instance methods see the same map.
	 */
	private static final Map<String, String> savedValues = new LinkedHashMap<>();
	/**
	 * Static but set only by the constructor, so main must create an instance before parsing, or
	 * parse would receive null.
	 */
	private static Options options;
	public static ResourceBundle messages;
	
	public VCEMigrator() {
        setCLIOptions();
	}
	
	/**
	 * Creates a fresh Options on every construction. Only "l" takes a value. main looks up help by
	 * its long name and the other two by their short names, and commons-cli resolves both forms.
	 */
	private void setCLIOptions() {
		// option for debug logging (decrease loglevel)
		VCEMigrator.options = new Options();
		VCEMigrator.options.addOption("d", "debug", false, "turns on debug mode");
		// option for own logfile
		VCEMigrator.options.addOption("l", "logfile", true, "Logfile Dateiname");
		// help option
		VCEMigrator.options.addOption("?", "help", false, "Zeigt diese Hilfe");
	}
	
    /**
     * Connects, extends the schema, optionally migrates existing objects, then creates the school
     * and admin objects. A connection failure is wrapped and rethrown, which ends the run in main.
     * Schema and migration failures are only logged, so later steps still run. Errors from
     * container or admin creation propagate to main.
     */
    private void startMigration() 
    		throws Exception {
    	// read settings from the setup questions
    	boolean useSSL = (savedValues.get("ssl") != null && savedValues.get("ssl").equalsIgnoreCase("j") ? true : false);
    	// Each flag is true only for "j" in any letter case; a missing answer or "n" gives false.
    	boolean migvce3 = (savedValues.get("migvce3") != null && savedValues.get("migvce3").equalsIgnoreCase("j") ? true : false);
    	boolean createschool = (savedValues.get("createschool") != null && savedValues.get("createschool").equalsIgnoreCase("j") ? true : false);
    	boolean createadmin = (savedValues.get("createadmin") != null && savedValues.get("createadmin").equalsIgnoreCase("j") ? true : false);

    	// start ldap 
    	logger.info("Starte LDAP...");
		// initiate LDAP: manager for internal structure & connection, helper for handling LDAP tasks with attributes, objects etc.
		LdapManager ldapManager = null;
		LdapHelper ldapHelper = null;
		try {
			ldapManager = new LdapManager(
					savedValues.get("hostname"), 
					savedValues.get("port"), 
					savedValues.get("username"), 
					savedValues.get("password"), 
					useSSL);
			ldapHelper = new LdapHelper(ldapManager);
		} catch (Exception e) {
			logger.error("Fehler beim Verbinden mit dem LDAP Server: " + e.getMessage());
			// Rethrowing stops here because every later step needs ldapHelper; main logs the
			// message at fatal level.
			throw new Exception(e);
		}
    	
		// extend schema 
		try {
			logger.info("Erweitere Schema...");
			SchemaExtender schemaExtender = new SchemaExtender(ldapManager);
			// A failure here is only logged, so migration and object creation still run against
			// whatever schema the server already has.
			schemaExtender.updateSchema();
		} catch (Exception e) {
			logger.error("Fehler beim Erweitern des Schemas: " + e.getMessage());
		}

		// migrate from vce3 
		// ################################################################
		try {
			if (migvce3) {
				// get all objects and extend aux class storage
				logger.info("Starte Migration vCE3 für: " + savedValues.get("baseDN"));
				// Adds the aux objectClass to each DN the helper returns. writeAttributes gets
				// false here and true in the display name loop; LdapHelper defines what that flag
				// does.
				ArrayList<String> objects = ldapHelper.getAllObjectsWithoutExtensions(savedValues.get("baseDN"));
				for (String oDN : objects) {
					logger.info("Erweitere AUX für: " + oDN);
					BasicAttributes attrs = new BasicAttributes();
					BasicAttribute attr = new BasicAttribute(VCESchema.LDAP_ATTRIBUTE_OBJECTCLASS, VCESchema.VCE_EXTENSION_AUX);
					attrs.put(attr);
					ldapHelper.writeAttributes(oDN, attrs, false);
				}
				// Konvertiere displayName to vceDisplayName
				logger.info("Konvertiere displayName nach vceDisplayName für: " + savedValues.get("baseDN"));
				// Copies the first value that getAttribute returns for fullName into
				// vceDisplayName. An empty result list makes get(0) throw, which lands in the
				// catch below.
				ArrayList<String> objectsWithFullName = ldapHelper.getAllObjectsWithFilter(VCESchema.LDAP_ATTRIBUTE_FULLNAME, savedValues.get("baseDN"));
				for (String oDN : objectsWithFullName) {
					logger.info("Erweitere DisplayName für: " + oDN);
					ArrayList<String> fullName = ldapHelper.getAttribute(oDN, VCESchema.LDAP_ATTRIBUTE_FULLNAME);
					BasicAttributes attrs = new BasicAttributes();
					BasicAttribute attr = new BasicAttribute(VCESchema.LDAP_SCHEMA_VCE_DISPLAYNAME, fullName.get(0));
					attrs.put(attr);
					ldapHelper.writeAttributes(oDN, attrs, true);
				}
			}
		} catch (Exception e) {
			// One catch covers both loops, so an error on any object skips the remaining objects
			// and the display name step, but not the school and admin steps that follow.
			logger.error("Fehler beim Erweitern der AUX Klassen: " + e.getMessage());
		}

		// Built even when no school is created, so the admin container goes under an existing
		// school of that name. Example: schoolname "Musterschule" and baseDN "o=CL" give
		// "ou=Musterschule,o=CL". Without a school name (skipped when no school is created) the
		// base DN, which may be the school itself, takes its place.
		String schoolDN = savedValues.get("schoolname") == null ? savedValues.get("baseDN") : "ou=" + savedValues.get("schoolname") + "," + savedValues.get("baseDN");
		// create school container
		if (createschool) {
			ldapHelper.createContainer(VCEType.SCHOOL, schoolDN); // create school container
			logger.info("Schule DN: " + schoolDN);
		}
		// create admin group in school container
		// ################################################################
		if (createadmin) {
			// create admins container
			String containerDN = "ou=Administratoren," + schoolDN;
			ldapHelper.createContainer(VCEType.ADMIN_CONTAINER, containerDN); // create admins container
			// create admin
			String oDN = "cn=" + savedValues.get("adminname") + "," + containerDN;
			BasicAttributes attrs = new BasicAttributes();
			// create user attributes
			BasicAttribute objClass = new BasicAttribute(VCESchema.LDAP_ATTRIBUTE_OBJECTCLASS);
			// Both object classes go into one multi-valued objectClass attribute on the new entry.
			objClass.add("inetOrgPerson");
			objClass.add(VCESchema.VCE_EXTENSION_AUX);
			// add attributes to a set of attributes for the new user
			attrs.put(objClass);
			// vceType 421 for the administrator account
			attrs.put(new BasicAttribute(VCESchema.LDAP_SCHEMA_VCE_TYPE, String.valueOf(VCEType.ADMIN)));
			attrs.put(new BasicAttribute(VCESchema.LDAP_ATTRIBUTE_SURNAME, savedValues.get("adminname")));
			// The admin password is passed to createObject exactly as it was typed at the prompt.
			attrs.put(new BasicAttribute(VCESchema.LDAP_ATTRIBUTE_PASSWORD, savedValues.get("adminpassword")));
			// create user admin
			ldapHelper.createObject(oDN, attrs);
			logger.info("Admin DN: " + oDN);
		}
    }
    
    /**
     * Walks a fixed list of twelve questions by index, so "back" can step one question back, and
     * skips questions depending on earlier answers. Accepted values go into a local results map
     * for the summary and into savedValues for the migration and the next run. Empty input takes
     * the current default, or asks again when there is none. Ctrl+C or end of input exits the JVM
     * with status 0.
     */
    private void requestParams() throws IOException {
        loadDefaults();

        Terminal terminal = TerminalBuilder
            .builder()
            .system(true)         // nutzt echtes Terminal
            .dumb(true)           // Fallback auf Dumb-Terminal
            .build();

        LineReader reader = LineReaderBuilder
            .builder()
            .terminal(terminal)
            .build();

        terminal.writer().println("");
        terminal.writer().println("=== Migrator Setup ===");
        terminal.writer().println("(ENTER = Default übernehmen, 'back' = zurück, Ctrl+C = abbrechen)\n");

        // Each entry is key, label, type, where type is "normal", "dn", "password" or
        // "choice:opt1:opt2:default". The skip steps below rely on this order: index 7
        // createschool, 8 schoolname, 9 createadmin, then 10 adminname and 11 adminpassword.
        List<String[]> questions = List.of(
            new String[]{"hostname",     "Hostname oder IP des LDAP vCE3 Servers",   "normal"},
            new String[]{"port",         "LDAP Port (z.B. 636)",                     "normal"},
            new String[]{"username",     "Benutzername als DN",                      "dn"},
            new String[]{"password",     "Passwort des Benutzers",                   "password"},
            new String[]{"ssl",          "LDAP über SSL verbinden?",                 "choice:j:n:j"},
            new String[]{"baseDN",       "Basis DN des Schulzentrums oder Schule",   "dn"},
            new String[]{"migvce3",      "Soll eine bestehende vCE3 installation migriert werden?", "choice:j:n:j"},
            new String[]{"createschool", "Soll eine neue Schule erzeugt werden?",    "choice:j:n:j"},
            new String[]{"schoolname",   "Name der Schule",                          "normal"},
            new String[]{"createadmin",  "Soll ein neuer Administartor erzeugt werden?",    "choice:j:n:j"},
            new String[]{"adminname",    "Name des Admins",                          "normal"},
            new String[]{"adminpassword", "Passwort des Admins",                     "password"}
        );

        // Holds only this run's answers, in the order each key was first accepted; a key answered
        // again after "back" keeps its first position.
        Map<String, String> results = new LinkedHashMap<>();
        int i = 0;

        while (i < questions.size()) {
            String key         = questions.get(i)[0];
            String label       = questions.get(i)[1];
            String type        = questions.get(i)[2];
            boolean isPassword = type.equals("password");
            boolean isDN       = type.equals("dn") ; 
            boolean isChoice   = type.startsWith("choice:");
            // Password keys are never loaded from the file. After "back", though, this holds the
            // password entered earlier in the run, so empty input reuses it even though the prompt
            // does not show it.
            String current     = savedValues.getOrDefault(key, "");

            // Prompt: Passwort zeigt keinen Default-Hinweis
            String prompt;
            if (isPassword || current.isEmpty()) {
                prompt = String.format("%s: ", label);
            } else {
                prompt = String.format("%s [%s]: ", label, current);
            }

            String input;
            try {
                if (isChoice) {
                    // type = "choice:j:n:j"  →  parts[1]=opt1, parts[2]=opt2, parts[3]=interner Default
                    String[] parts   = type.split(":");
                    String opt1      = parts[1];
                    String opt2      = parts[2];
                    // A saved answer overrides the built-in default. Example: a saved "n" makes
                    // askChoice show "[j/N]".
                    String defaultOpt = current.isEmpty() ? parts[3] : current;
                    input = askChoice(reader, terminal, label, opt1, opt2, defaultOpt);
                    // Ctrl+C while choosing ends the run like at the other questions, without
                    // printing the summary or saving defaults.
                    if (input == null) { System.exit(0); return; } // Ctrl+C
                } else if (isPassword) {
                    // System.console() is null when the process has no interactive console; in
                    // that case the password is read through jline like any other line.
                    if (System.console() != null) {
                        System.out.print(prompt);
                        System.out.flush();
                        char[] pw = System.console().readPassword();
                        // readPassword returns null at end of input, and that becomes empty input,
                        // handled like ENTER below.
                        input = pw != null ? new String(pw).trim() : "";
                    } else {
                        input = reader.readLine(prompt).trim();
                    }
                } else {
                    input = reader.readLine(prompt).trim();
                }
            } catch (UserInterruptException | EndOfFileException e) {
                terminal.writer().println("\nAbgebrochen.");
                System.exit(0);
                return;
            }

            // Checked before default handling, so "back" is never stored as a value. askChoice
            // returns only its two options, so "back" works only at text and password questions.
            // Example: after "n" at createschool jumped from 7 to 9, "back" at createadmin lands
            // on schoolname (8).
            if (input.equalsIgnoreCase("back")) {
                if (i > 0) {
                    i--;
                    terminal.writer().println("↩ Zurück zur vorherigen Frage.");
                } else {
                    terminal.writer().println("Bereits bei der ersten Frage.");
                }
                continue;
            }

            if (input.isEmpty()) {
                if (current.isEmpty()) {
                    terminal.writer().println("-- Pflichtfeld – bitte einen Wert eingeben.");
                    continue;
                }
                input = current;
            }
            
            if (isDN) {
            	// Each comma-separated part must be word characters, "=", word characters.
            	// "cn=admin,ou=Schule,o=CL" passes, while a value with a space such as "ou=My
            	// School" is asked again. Only username and baseDN are checked.
            	if (!input.matches("(\\w+[=]{1}\\w+)([,{1}]\\w+[=]{1}\\w+)*")) {
            		terminal.writer().println("-- Kein DN, bitte als DN angeben (zb cn=XY,ou=Schule,o=CL)");
                    continue;
            	}
            }

            results.put(key, input);
            savedValues.put(key, input);

            // skip the following questions depending on the selected mode
            if (results.get("migvce3") != null && results.get("migvce3").equalsIgnoreCase("j")) {
				// Once migvce3 is "j", every remaining question is skipped, except the admin password
				// (never saved) when a saved answer creates an admin. Because results keeps that
				// answer, the check also fires on every later pass.
				i = !key.equals("adminpassword") && "j".equalsIgnoreCase(savedValues.get("createadmin")) ? questions.size() - 1 : questions.size();
			} else if (key.equals("createschool") && input.equalsIgnoreCase("n")) {
            	// Skips schoolname: 7 + 2 = 9, the createadmin question.
            	i = i + 2;
			} else if (key.equals("createadmin") && input.equalsIgnoreCase("n")) {
            	// Skips adminname and adminpassword: 9 + 3 = 12 equals the list size, which ends the
            	// loop.
            	i = i + 3;
			} else {
				i++;
			}

        }

        // Zusammenfassung – Passwort maskiert
        terminal.writer().println("\n=== Eingegebene Werte ===");
        // Both password keys are masked; every other answer from this run is printed as entered.
        results.forEach((k, v) -> {
            if (k.equals("password") || k.equals("adminpassword")) {
                terminal.writer().printf("  %-15s = %s%n", k, "********");
            } else {
                terminal.writer().printf("  %-15s = %s%n", k, v);
            }
        });

        // Reached only after the loop finishes, so an aborted run leaves the defaults file
        // unchanged.
        saveDefaults();
        terminal.writer().println("\n✓ Werte gespeichert für den nächsten Lauf.");
        terminal.writer().flush();
        terminal.writer().println("");
        terminal.writer().println("");
    }

    /**
     * Fragt nach einer Auswahl zwischen zwei Optionen.
     * ENTER übernimmt den Default. Gibt null zurück bei Ctrl+C.
     */
    private String askChoice(LineReader reader, Terminal terminal,
                              String question, String opt1, String opt2, String defaultOpt) {
        // The default option is shown in upper case. Input is trimmed and lower-cased, so "J"
        // matches "j". Any other input prints a hint and asks again. null signals an interrupt,
        // and requestParams then exits.
        PrintWriter out = terminal.writer();
        String prompt = String.format("%s [%s/%s]: ", question,
            defaultOpt.equals(opt1) ? opt1.toUpperCase() : opt1,
            defaultOpt.equals(opt2) ? opt2.toUpperCase() : opt2);

        while (true) {
            String input;
            try {
                input = reader.readLine(prompt).trim().toLowerCase();
            } catch (UserInterruptException | EndOfFileException e) {
                out.println("\nAbgebrochen.");
                out.flush();
                return null;
            }
            // The default comes back unchanged, not lower-cased; startMigration compares answers
            // with equalsIgnoreCase, so its case does not matter there.
            if (input.isEmpty())                              return defaultOpt;
            if (input.equals(opt1.toLowerCase()))             return input;
            if (input.equals(opt2.toLowerCase()))             return input;
            out.println("⚠ Bitte '" + opt1 + "' oder '" + opt2 + "' eingeben.");
            out.flush();
        }
    }

    /**
     * A missing file leaves savedValues empty. Each line splits at the first "=", so a value may
     * itself contain "=". Lines without "=" are ignored, and keys and values are trimmed. A
     * repeated key takes the later value but keeps its first position. A read error is swallowed
     * and keeps whatever was read before it.
     */
    private static void loadDefaults() {
        File f = new File(System.getProperty("user.home"), CONFIG_FILE);
        if (!f.exists()) return;

        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] parts = line.split("=", 2);
                if (parts.length == 2) savedValues.put(parts[0].trim(), parts[1].trim());
            }
        } catch (IOException ignored) {}
    }

    /**
     * A write failure only prints a warning to stderr; the migration still runs with the values
     * held in memory.
     */
    private static void saveDefaults() {
        File f = new File(System.getProperty("user.home"), CONFIG_FILE);
        // Overwrites the whole file each run in savedValues order, which is loaded keys first and
        // then new ones. The passwords are never stored.
        try (PrintWriter pw = new PrintWriter(new FileWriter(f))) {
            savedValues.forEach((k, v) -> {
                if (!k.equals("password") && !k.equals("adminpassword")) pw.println(k + "=" + v);
            });
        } catch (IOException e) {
            System.err.println("Warnung: Defaults konnten nicht gespeichert werden.");
        }
    }
	
    /**
     * Stores the file name in the ThreadContext under "log", then continues only if the file is
     * writable, creating it first if needed. It then swaps the root logger's "Console" appender
     * for the configured "DebugFile" appender at INFO level. Both appender names must exist in the
     * log4j configuration. An unwritable path logs an error and exits with status 0.
     */
    private static void setLogfile(String logFile) throws IOException {
    	// store logfile for other modules
        ThreadContext.put("log", logFile);
    	// init log4j
    	File logfile = new File(logFile);
    	// test if we can open or create the logfile
    	if (logfile.createNewFile() && logfile.canWrite() || logfile.canWrite()) {
    		try {
    			LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    			Configuration conf = ctx.getConfiguration();
    			// remove console logging
    			conf.getLoggerConfig("").removeAppender("Console");
    			// add file logging
    			conf.getLoggerConfig("").addAppender(conf.getAppender("DebugFile"), Level.INFO, null);
    			// update config
    			ctx.updateLoggers(conf);
    		} catch (Exception e) {
    			logger.error(e.getMessage());
    		}
    	} else {
    		logger.error("Cannot write to given logfile! Please verify your filepath: " + logFile);
    		System.exit(0);
    	}
    }
    
    /**
     * Sets the root logger, whose config name is "", to DEBUG; updateLoggers applies the change to
     * loggers that already exist, including this class's static logger.
     */
    private static void setDebuglevel() {
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration conf = ctx.getConfiguration();
		// set debug level
		conf.getLoggerConfig("").setLevel(Level.DEBUG);
		// update config
		ctx.updateLoggers(conf);
    }

    /**
     * Falls back to "10.10" and "DEBUG" only when VERSION or BUILD is null.
     */
    private static void printInfo() {
		logger.info("Starte VCE4 Migrator...");
		if (VCEMigrator.VERSION == null) VCEMigrator.VERSION = "10.10";
		if (VCEMigrator.BUILD == null) VCEMigrator.BUILD = "DEBUG";
		logger.info("Version: " + VCEMigrator.VERSION + " Build: " + VCEMigrator.BUILD + " Autor: " + VCEMigrator.AUTHOR_NAME + " (" + VCEMigrator.COMPANY_NAME + ")");
    }

    /**
     * Help exits before anything is logged. An empty -l value is ignored, and -l is applied before
     * printInfo so the start banner already reaches the file. All exceptions, parse errors
     * included, are logged at fatal level, and main then returns normally.
     */
    public static void main(String[] args) {
        VCEMigrator migrator = new VCEMigrator();
     	
     	// create the parser
        CommandLineParser parser = new DefaultParser();
        try {
        	// parse the command line arguments
        	CommandLine cmd = parser.parse(VCEMigrator.options, args);
        	// show help
        	if(cmd.hasOption("help")){
        		String header = "vCE4 Migrator - Hilfe";
        		String footer = "";
        		HelpFormatter formatter = HelpFormatter.builder().get();
        		// The final true makes the formatter add the generated usage line before the
        		// header.
        		formatter.printHelp(PRODUCT_NAME, header, options, footer, true);
        		System.exit(0);
        	}
        	// set log file
        	if (cmd.hasOption("l") && cmd.getOptionValue("l").length() > 0) {
        		setLogfile(cmd.getOptionValue("l"));
        	}
        	// print info and set loglevel
        	printInfo();
        	if (cmd.hasOption("d")) {
        		setDebuglevel();
        	}
        	// get params for connections and security
            migrator.requestParams();
            // start migration
            migrator.startMigration();
            
            // Reached only when startMigration returns without throwing; the banner text is
            // wrapped in terminal escape sequences.
            logger.info("");
            logger.info("\u001b[1;32m---\u001B[0m");
            logger.info("");
            logger.info("\u001b[1;32mVCE4 Migrator beendet - vCE4 kann nun installiert und gestartet werden!\u001B[0m");
            logger.info("\u001b[1;32mAlle weiteren OUs und Objekte werden im vCE4 direkt erstellt.\u001B[0m");
            logger.info("\u001b[1;32mAb SOFORT bitte keine vCE3 Instanz in diesem Tree starten und benutzen.\u001B[0m");
            logger.info("");
            logger.info("\u001b[1;32m---\u001B[0m");

        } catch (ParseException pe) {
        	logger.fatal(pe.getMessage());
        } catch (Exception e) {
        	logger.fatal(e.getMessage());
        }
    }

}
