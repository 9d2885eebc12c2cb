package de.cysatro.vce;

import de.cysatro.vce.cronjobs.DeadlockConsoleHandler;
import de.cysatro.vce.cronjobs.DeadlockDetector;
import de.cysatro.vce.cronjobs.SchedulerController;
import de.cysatro.vce.ldap.LdapHelper;
import de.cysatro.vce.ldap.LdapManager;
import de.cysatro.vce.plugins.PluginManager;
import de.cysatro.vce.security.LicenseManager;
import de.cysatro.vce.utils.EncryptionEngine;
import de.cysatro.vce.utils.db.DBHelper;
import de.cysatro.vce.webservices.SessionHandler;
import de.cysatro.vce.world.WorldController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.time.Year;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.servlet.GenericServlet;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Wires all managers in a fixed order and holds static configuration (properties, messages, build)
 * shared by every instance. Instances are found through the servlet-context attribute named after
 * this class.
 */
@SuppressWarnings("unused")
public class VCEEnv {
  static final Logger logger = LogManager.getLogger(VCEEnv.class.getName());

  // ###########
  // CONSTANTS #
  // ###########
  public static final String PRODUCT_NAME = "vCE4";
  public static final String PRODUCT_VERSION = "4.1.0";
  /**
   * Not final because readManifest overwrites it with the Implementation-Version attribute. If the
   * manifest lacks that attribute, the value becomes null.
   */
  public static String PRODUCT_BUILD = "N/A";
  public static final String PRODUCT_AUTHOR = "Alex Example, Sam Sample";
  public static final String PRODUCT_COMPANY = "ExampleSoft";
  /**
   * Evaluated when the class loads, so it shows the current year rather than a fixed one.
   */
  public static final String PRODUCT_COPYRIGHT = "" + Year.now().getValue();

  public static final String DEPLOY_CONTEXT = "/vce4";
  public static final String JSP_PATH = "/jsp";

  public static final String LOGINSITE = "login.jsp";
  public static final String NOLICENSESITE = "nolicense.jsp";
  public static final String ERRORSITE = "error.jsp";

  public static final String CONFIGSITE = "config.jsp";
  public static final String HELPSITE = "help.jsp";
  public static final String NOACCESSSITE = "noaccess.jsp";

  public static final String MAINSITE = "index.jsp";

  public static boolean ISLICENSED = false;

  // the datetime format for saving datetimes in the database
  public static final String DEFAULT_DATETIME_FORMAT = "yyyyMMddHHmmss";

  // the datetime format for presenting datetimes to the user
  public static final String DEFAULT_OUTPUT_DATETIME_FORMAT = "dd.MM.yyyy HH:mm";
  /**
   * Same day-month-year pattern as the output datetime format, without the time.
   */
  public static final String DEFAULT_OUTPUT_DATE_FORMAT = "dd.MM.yyyy";

  // the number of concurrent threads available for updates
  public static final int CONCURRENT_UPDATE_THREADS = 10;

  /**
   * Tried first by loadConfig. The vce.properties resource on the classpath is only the fallback.
   */
  protected static String vcePropertyFile = "/opt/cysatro/vce.properties";
  public static Properties vceProperties = new Properties();
  /**
   * Makes loadConfig load at most once. Later calls do nothing, even with a different path. It
   * stays false after a failed load, so a later call tries again.
   */
  private static boolean loaded = false;

  private WorldController worldController;
  private LdapHelper ldapHelper;
  private LdapManager ldapManager;
  private SettingsManager settingsManager;
  private ACLCheck aclCheck;
  private Scheduler scheduler;
  private SessionHandler sessionHandler;
  private SchedulerController schedulerController;
  final ServletContext context;
  private ReservationManager reservationManager;
  private PluginManager pluginManager;
  private LicenseManager licenseManager;
  private EncryptionEngine encryptionEngine;
  private DBHelper dbHelper;
  private Locale locale;
  /**
   * Static, so each new instance replaces the bundle for all of them.
   */
  public static ResourceBundle messages;
  // ############
  // CONSTRUCTORS
  // ############
  public VCEEnv(ServletContext context) {
    this.context = context;
    // Any exception from here on is logged, stops the scheduler and ends the start, so no partly
    // built instance is published.
    try {
      System.setProperty("file.encoding", "UTF8");
      // create deadlock detector which checks every 5 seconds/async
      DeadlockDetector deadlockDetector =
          new DeadlockDetector(new DeadlockConsoleHandler(), 5, TimeUnit.SECONDS);
      // Started before the remaining steps, so it also runs while the rest of startup executes.
      deadlockDetector.start();
      // create encryptionengine object
      this.encryptionEngine = new EncryptionEngine();
      // check important files
      checkFiles();
      // read manifest information
      readManifest();
      // load language strings
      setMessages();
      // print information startup
      logger.info(
          "Product: " + PRODUCT_NAME + " Version: " + PRODUCT_VERSION + " Build: " + PRODUCT_BUILD);
      logger.info("Author: " + PRODUCT_AUTHOR + " (" + PRODUCT_COMPANY + ", \u00a9" + PRODUCT_COPYRIGHT
          + ")");
      // load vce properties file from filesystem or classpath
      VCEEnv.loadConfig(vcePropertyFile);
      // Properties are loaded by this point. The SettingsManager created below reads vce.log.level
      // from them.
      logger.info(VCEEnv.PRODUCT_NAME + " Environment initialized");
      // scheduler init
      try {
        // create scheduler with quartz properties
        this.setScheduler(StdSchedulerFactory.getDefaultScheduler());
      } catch (Exception e) {
        logger.error("Will terminate cause of Scheduler creation failed: " + e.getMessage());
        // A failed scheduler creation ends the JVM instead of continuing without jobs.
        System.exit(1);
      }
      // create settings manager to handle all settings
      setSettingsManager(new SettingsManager(this));
      // create a session handler
      this.setSessionHandler(new SessionHandler());
      // create db helper for db interaction
      this.setDbHelper(new DBHelper());
      // create ldap manager
      this.setLdapManager(new LdapManager());
      // create ldap helper
      this.setLdapHelper(new LdapHelper(getLdapManager(), this));
      // Test ldap
      this.getLdapManager().checkPool();
      // create acl check
      this.setAclCheck(new ACLCheck(this));
      // create world controller to handle built world objects
      this.setWorldController(new WorldController(PRODUCT_NAME, this));
      // start the plugin manager
      this.setPluginManager(new PluginManager(this));
      // create scheduler controller to handle scheduler settings
      this.schedulerController = new SchedulerController(this.getScheduler());
      // Put into the scheduler context before start(), so jobs can reach this environment under
      // the key "VCEEnv" from their first run.
      this.getScheduler().getContext().put("VCEEnv", this);
      // add jobs to scheduler
      this.schedulerController.addInternalSchedulerJobs();
      // start scheduler jobs
      this.getScheduler().start();
	  // create reservation manager
	  this.setReservationManager(new ReservationManager(this));
	  // create license manager
	  this.setLicenseManager(new LicenseManager(this));
    } catch (Exception e) {
      logger.error(e.getMessage());
      shutdown();
      throw new IllegalStateException(e);
    }
  }
  
  /**
   * Checks that mandatory files exist on the classpath
   */
  private void checkFiles() {
    // Only checks that each resource can be opened; nothing is read. A single missing file ends
    // the JVM. vce.properties must be on the classpath even when the filesystem file exists.
    try {
      logger.trace("Checking files...");
      
      ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
      InputStream input;
      String[] files = {
        "vce.properties",
        "log4j2.xml",
        "messages_de.properties",
        "messages_en.properties",
        "quartz.properties"
      };
      
      for (String file: files) {
        input = classLoader.getResourceAsStream(file);        
        if (input == null) {
          logger.error("Will terminate cause of missing file: " + file);
          System.exit(1);
        }
        input.close();
      }
    } catch (Exception e) {
      logger.error("ERROR: Checking files: " + e.getMessage());
      System.exit(1);
    }
  }
  /**
   * Loads the language strings for the German locale
   */
  private void setMessages() {
    try {
    	// The locale is fixed to de_DE. ResourceBundle's usual lookup decides which messages file
    	// is used.
    	String language = "de", country = "DE";
    	this.locale =  new Locale(language,country);
        this.messages = ResourceBundle.getBundle("messages", locale);
        
    } catch (Exception e) {
        logger.error("Failed to set language strings, could be missing translation files: "+e.getLocalizedMessage());
    }
  }

  // ##############
  // VCEEnv GETTER
  // ##############

  /**
   * License check for the given site; currently always grants access.
   *
   * @return true
   */
  public boolean licenseCheck(String site) throws Exception {
    // Grants access for every site, whatever the license state.
    return true;
  }

  /**
   * An existing file at loadFile wins over the classpath resource. Every failure is rethrown as a
   * plain Exception whose message starts with "Cannot open and load".
   */
  public static void loadConfig(String loadFile) throws Exception {
    if (!VCEEnv.loaded) {
      try {
        File file = new File(loadFile);
        if (file.exists()) {
          logger.info("Loading properties from file: " + loadFile);
          try (FileInputStream in = new FileInputStream(loadFile)) {
            VCEEnv.vceProperties.load(in);
          }
          logger.info(VCEEnv.PRODUCT_NAME + " property file loaded.");
          VCEEnv.loaded = true;
        } else {
          InputStream input = null;
          try {
            // get the inputstream
            logger.warn("Did not find the " + VCEEnv.PRODUCT_NAME + " property file at: " + loadFile);
            logger.warn("Loading default property file from WEB-INF/classes folder...");
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            input = classLoader.getResourceAsStream("vce.properties");
            VCEEnv.vceProperties.load(input);
            logger.info(VCEEnv.PRODUCT_NAME + " property file loaded.");
            VCEEnv.loaded = true;
          } catch (Exception e) {
            throw new Exception(
                "Cannot open and load " + VCEEnv.PRODUCT_NAME + " property file: " + e.getMessage()
            );
          } finally {
            // close the stream
            input.close();
          }
        }
      } catch (IOException ex) {
        // throw the caught exception
        throw new Exception(
            "Cannot open and load " + VCEEnv.PRODUCT_NAME + " property file: " + ex.getMessage()
        );
      } catch (Exception ex) {
        // finally throw the caught exception
        throw new Exception(
            "Cannot open and load " + VCEEnv.PRODUCT_NAME + " property file: " + ex.getMessage()
        );
      }
    }
  }

  public void shutdown() {
    // Repeated calls are harmless: the reference is cleared even when shutdown throws, so a second
    // call does nothing.
    if (this.scheduler != null) {
      try {
        this.scheduler.shutdown();
      } catch (SchedulerException e) {
        e.printStackTrace();
      } finally {
        this.scheduler = null;
      }
    }
  }

  /**
   * Writes all current properties to f, replacing its content. Properties.store also writes a date
   * comment line. Failures are only logged.
   */
  public static void saveConfig(File f) {
    logger.info("Saving properties to file: " + f);
    try (FileWriter writer = new FileWriter(f)) {
      VCEEnv.vceProperties.store(writer, null);
    } catch (IOException e) {
      logger.error("Cannot save or write " + PRODUCT_NAME + " property file: " + e.getMessage());
    }
  }

  /**
   * reads product build version from manifest file
   */
  private void readManifest() {
    // On any failure PRODUCT_BUILD keeps its previous value, "N/A" unless already set.
    try {
	    InputStream inputStream = context.getResourceAsStream("/META-INF/MANIFEST.MF");
	    Manifest manifest = new Manifest(inputStream);
	    Attributes attr = manifest.getMainAttributes();
	    PRODUCT_BUILD = attr.getValue("Implementation-Version");
    } catch (Exception e) {
    	logger.error("Error reading Manifest");
    }
  }

  /**
   * Get a vCE4 Environment from a servlet context.
   *
   * @param context context to search in.
   * @return found VCEEnv.
   */
  public static VCEEnv fromServletContext(ServletContext context) {
    // Returns null when nothing is stored under this class's name in the context.
    return (VCEEnv) context.getAttribute(VCEEnv.class.getName());
  }

  /**
   * Get a vCE4 Environment from a HttpServletRequest context.
   *
   * @param request context to search in.
   * @return found VCEEnv.
   */
  public static VCEEnv fromServletContext(HttpServletRequest request) {
    // Same lookup as above, through the request's servlet context.
    return (VCEEnv) request.getServletContext().getAttribute(VCEEnv.class.getName());
  }

  /**
   * Get a vCE4 Environment from a servlet base class.
   *
   * @param servlet servlet to search in.
   * @return found VCEEnv.
   */
  public static VCEEnv fromServletContext(GenericServlet servlet) {
    // Same lookup as above, through the servlet's context.
    return (VCEEnv) servlet.getServletContext().getAttribute(VCEEnv.class.getName());
  }

  public LdapHelper getLdapHelper() {
    return ldapHelper;
  }

  // ##############
  // SETTER/GETTER
  // ##############

  private void setLdapHelper(LdapHelper ldapHelper) {
    this.ldapHelper = ldapHelper;
  }

  public LdapManager getLdapManager() {
    return ldapManager;
  }

  private void setLdapManager(LdapManager ldapManager) {
    this.ldapManager = ldapManager;
  }

  public SchedulerController getSchedulerController() {
    return schedulerController;
  }

  public void setSchedulerController(SchedulerController schedulerController) {
    this.schedulerController = schedulerController;
  }

  public SessionHandler getSessionHandler() {
    return sessionHandler;
  }

  private void setSessionHandler(SessionHandler sessionHandler) {
    this.sessionHandler = sessionHandler;
  }

  public WorldController getWorldController() {
    return this.worldController;
  }

  /** Registers a new WorldController */
  public void setWorldController(WorldController worldController) {
    this.worldController = worldController;
  }

  /** Returns the vce acl */
  public ACLCheck getAclCheck() {
    return this.aclCheck;
  }

  /** Sets the aclCheck */
  public void setAclCheck(ACLCheck aclCheck) {
    this.aclCheck = aclCheck;
  }

  /** Gets the scheduler */
  public Scheduler getScheduler() {
    return this.scheduler;
  }

  /** Sets the scheduler */
  public void setScheduler(Scheduler scheduler) {
    this.scheduler = scheduler;
  }

  /** Gets the current reservation Manager */
  public ReservationManager getReservationManager() {
    return this.reservationManager;
  }

  /** Sets the current reservationManager */
  public void setReservationManager(ReservationManager reservationManager) {
    this.reservationManager = reservationManager;
  }

  /** Gets the current settings manager */
  public SettingsManager getSettingsManager() {
    return this.settingsManager;
  }

  /** Sets the current settings manager */
  public void setSettingsManager(SettingsManager settings) {
    this.settingsManager = settings;
  }

  public PluginManager getPluginManager() {
    return pluginManager;
  }

  public void setPluginManager(PluginManager pluginManager) {
    this.pluginManager = pluginManager;
  }

	public LicenseManager getLicenseManager() { return licenseManager; }

	public void setLicenseManager(LicenseManager licenseManager) { this.licenseManager = licenseManager; }

	public EncryptionEngine getEncryptionEngine() { return encryptionEngine; }

 	public void setEncryptionEngine(EncryptionEngine encryptionEngine) { this.encryptionEngine = encryptionEngine; }

  public DBHelper getDbHelper() {
    return dbHelper;
  }

  public void setDbHelper(DBHelper dbHelper) {
    this.dbHelper = dbHelper;
  }
}
