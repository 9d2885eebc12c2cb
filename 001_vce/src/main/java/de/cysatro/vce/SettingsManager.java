package de.cysatro.vce;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.cysatro.vce.world.DefaultSettings;
import de.cysatro.vce.world.School;
import de.cysatro.vce.world.SettingBean;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Holds the default settings read from the classpath and the per-school settings keyed by school
 * ID. Both maps are static, so every instance reads and writes the same data.
 */
public class SettingsManager {

  static final Logger logger = LogManager.getLogger(SettingsManager.class.getName());
  VCEEnv vceEnv;

  public static Map<String, SettingBean> defaultSettings;
  public static Map<String, Map<String, SettingBean>> schoolSettings = new HashMap<>();

  /**
   * The log level is applied before the defaults are read, so errors from getDefaultSettings are
   * logged at the configured level. setLoglevel reads VCEEnv.vceProperties, so the properties must
   * already be loaded.
   */
  public SettingsManager(VCEEnv vceEnv) throws Exception {
    this.vceEnv = vceEnv;
    logger.debug("SettingsManager initialized");
    setLoglevel();
    // Reassigned on every construction. It becomes null when the resource cannot be parsed, mapped
    // or opened.
    defaultSettings = getDefaultSettings();
  }

  /**
   * Does nothing while the world controller is unset. Schools with null or empty settings leave
   * any earlier entry for their ID untouched.
   */
  public void initFromDB() {
    if (this.vceEnv.getWorldController() != null) {
      for (School school : this.vceEnv.getWorldController().getSchools()) {
        logger.debug("Putting settings from DB: " + school);
        this.addToSchoolSettings(school.getObjID(), school.getSettings());
      }
    }
  }

  /**
   * read default-settings.json from classpath
   */
  @SuppressWarnings("resource")
  private Map<String, SettingBean> getDefaultSettings() {
    DefaultSettings settings = null;
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    // Each failure below is only logged, and the method then returns null instead of throwing.
    InputStream input = classLoader.getResourceAsStream("default-settings.json");
    try {
      ObjectMapper mapper = new ObjectMapper();
      settings = mapper.readValue(input, DefaultSettings.class);
    } catch (JsonParseException e) {
      logger.error("Failed to parse default settings: " + e.getMessage());
    } catch (JsonMappingException e) {
      logger.error("Failed to map default settings: " + e.getMessage());
    } catch (IOException e) {
      logger.error("Failed to open default settings: " + e.getMessage());
    }

    if (settings != null) {
      return settings.getSettings();
    }
    return null;
  }

  /**
   * Adds db settings of one school to schoolSettings map
   * Null or empty settings maps are being ignored
   */
  public static void addToSchoolSettings(String schoolID, Map<String, SettingBean> settings) {
    // A non-empty map replaces the existing entry for the same school ID. A null or empty map
    // never clears one.
    if (settings != null && settings.size() > 0) {
      schoolSettings.put(schoolID, settings);
    }
  }

  /**
   * -1 means the level is read from vce.log.level instead of being given.
   */
  public void setLoglevel() throws Exception {
    setLoglevel(-1);
  }

  public void setLoglevel(int logLevel) {
    setLoglevel(logLevel, "de.cysatro.vce");
  }

  /**
   * Sets the log level for a specific class to given level. If no level is
   * given, it reads vce.log.level from the vCE4 properties
   */
  public void setLoglevel(int logLevel, String className) {
    try {
      // if the loglevel method sets was already called with a given loglevel
      // take this instead of recalculating loglevel from configuration file
      if (logLevel < 0) {
        // The logged value defaults to "0", but the parsed value has no default. A missing or
        // non-numeric property ends in the NumberFormatException caught below, and the levels stay
        // unchanged.
        logger.info("Configured log level: " + VCEEnv.vceProperties.getProperty("vce.log.level", "0"));
        logLevel = Integer.parseInt(VCEEnv.vceProperties.getProperty("vce.log.level"));
      }

      Level level;

      // 0=OFF, 1=ERROR, 2=WARN, 3=INFO, 4=DEBUG, 5=TRACE. Any other value, e.g. 7, also switches
      // logging off.
      switch (logLevel) {
        case 0:
          level = Level.OFF;
          break;
        case 1:
          level = Level.ERROR;
          break;
        case 2:
          level = Level.WARN;
          break;
        case 3:
          level = Level.INFO;
          break;
        case 4:
          level = Level.DEBUG;
          break;
        case 5:
          level = Level.TRACE;
          break;
        default:
          level = Level.OFF;
          break;
      }

      // set log level
      if (className != null && className.length() > 0) {
        // for a defined Class
        Configurator.setLevel(LogManager.getLogger(className).getName(), level);
      } else {
        // for global level
        Configurator.setAllLevels(LogManager.getRootLogger().getName(), level);
      }

      logger.info("Loglevel set successfully to: " + logLevel);

    } catch (NumberFormatException e) {
      logger.error(e.getMessage());
    }
  }

  /**
   * Returns a setting as string for a given schoolID. Throws an exception
   * if not possible.
   */
  public String getStringSetting(String schoolID, String settingsKey) throws Exception {
    Map<String, SettingBean> settings = schoolSettings.get(schoolID);

    // A key that is present but has a null value is treated like a missing key.
    if (settings != null && settings.containsKey(settingsKey) && settings.get(settingsKey).getValue() != null) {
      return settings.get(settingsKey).getValue().toString();
    }
    throw new Exception("Value of setting " + settingsKey + " is empty");
  }

  /**
   * @deprecated Returns a settings as string value. For multi school support
   *             use getStringSetting(String schoolID, String settingsKey)
   *             instead. Will return the settings value for the first seed
   *             school in DB only. Do not use for multi school support, only
   *             use for backwards compatibility.
   * @see SettingsManager#getStringSetting(String, String)
   */
  @Deprecated
  public String getStringSetting(String settingsKey) throws Exception {
    // Always resolves to the first school returned by getSchools().
    String schoolID = vceEnv.getWorldController().getSchools().get(0).getSchoolID();
    Map<String, SettingBean> settings = schoolSettings.get(schoolID);

    if (settings != null && settings.containsKey(settingsKey) && settings.get(settingsKey).getValue() != null) {
      return settings.get(settingsKey).getValue().toString();
    }
    throw new Exception("Value of setting " + settingsKey + " is empty");
  }

  /**
   * Returns a setting as String for a given schoolID. Returns an empty string if
   * not possible.
   *
   * @return the school setting or an empty string
   */
  public String getStringSettingOrEmptyString(String schoolID, String settingsKey) {
    // Unlike getStringSetting, an unknown school, a missing key or a null value all yield "".
    Map<String, SettingBean> settings = schoolSettings.get(schoolID);
    if (settings != null && settings.containsKey(settingsKey) && settings.get(settingsKey).getValue() != null)
      return settings.get(settingsKey).getValue().toString();
    return "";
  }

  /**
   * @deprecated Returns a setting as String for the first seed school by using
   *             vceEnv.getWorldController().getSchools().get(0). For
   *             multi-school support use
   *             getStringSettingOrEmptyString(String schoolID, String settingsKey)
   *             instead.
   * @param settingsKey the settings key
   * @see SettingsManager#getStringSettingOrEmptyString(String, String)
   * @return the setting as string or an empty string
   */
  @Deprecated
  public String getStringSettingOrEmptyString(String settingsKey) {
    // Same lookup as the multi-school variant, fixed to the first school in getSchools().
    String schoolID = vceEnv.getWorldController().getSchools().get(0).getSchoolID();
    Map<String, SettingBean> settings = schoolSettings.get(schoolID);
    if (settings != null && settings.containsKey(settingsKey) && settings.get(settingsKey).getValue() != null)
      return settings.get(settingsKey).getValue().toString();
    return "";
  }

}
