/*
 * Reads and writes the settings list of objects that implement SettingsObject. Both endpoints
 * resolve the target with getEntryByID and reject other types with 5023. setSetting parses a JSON
 * array of setting objects and maps each one to a SettingBean with Jackson. It adds each bean to
 * the entry, then passes the entry's full settings to the school settings under its object ID and
 * persists the entry.
 */
package de.cysatro.vce.webservices;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.cysatro.vce.SettingsManager;
import de.cysatro.vce.world.MasterBean;
import de.cysatro.vce.world.SettingBean;
import de.cysatro.vce.world.SettingsObject;

import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SettingsHandler  extends EndPointHandler {
    static final Logger logger = LogManager.getLogger(SettingsHandler.class.getName());

    /**
     * Returns the settings of an object. 
     */
    @Deprecated
    public DispatchResponse getSetting(HttpServletRequest request) throws RequestException, JsonProcessingException {
        MasterBean entry = getEntryByID(request);
        // instanceof binds tighter than ==, so this test means "not a SettingsObject". The ||
        // stops early, so getSettings is only called on SettingsObjects. An object whose settings
        // are null is rejected like a type without settings.
        if(entry instanceof SettingsObject == false || ((SettingsObject)entry).getSettings() == null) {
            ConcurrentHashMap<String, String> objects = new ConcurrentHashMap();
            objects.put("%param1%", entry.getType()+"");            
            throw new RequestException(5023, "This type has no settings: %param1%", objects);
        }      
        return new DispatchResponse("", HttpServletResponse.SC_OK, "DATA", (MasterBean)request.getAttribute("requestBean"), entry);
    }

    /**
     * Sets the settings of an object. 
     */
    public DispatchResponse setSetting(HttpServletRequest request) throws RequestException, JsonProcessingException {
        MasterBean entry = getEntryByID(request);       
        if(entry instanceof SettingsObject) {            
            JSONParser parser = new JSONParser();
            try {
                ObjectMapper objectMapper = new ObjectMapper();                
                JSONArray settings = null;
                // settings must be a JSON array; a missing parameter, bad JSON or another JSON
                // type ends in the catch below as 5030.
                settings = (JSONArray) parser.parse(request.getParameter("settings"));
                for (Object object : settings) {
                    if(object instanceof JSONObject) {
                        // Each object is serialized again and bound by Jackson, and elements that
                        // are not objects are logged and skipped. A mapping failure aborts with
                        // 5030: settings already added stay on the entry in memory, but the
                        // school-settings update and persistence below are skipped.
                        SettingBean settingsEntry = objectMapper.readValue(((JSONObject)object).toJSONString(), SettingBean.class);
                        ((SettingsObject)entry).addSetting(settingsEntry);
                    } else {
                        logger.error("Failed to  parse setting: "+object);
                    }
                }
                logger.trace("Passed parameter settings: "+settings.toJSONString());

            } catch (Exception e) {
                logger.error(e.getMessage());
                ConcurrentHashMap<String, String> objects = new ConcurrentHashMap();
                objects.put("%param1%", e.getLocalizedMessage());                                            
                throw new RequestException(5030, "Error: %param1%", objects);
            }
            // Runs only after every element was handled, and passes the entry's complete settings,
            // not just the new ones.
            SettingsManager.addToSchoolSettings(entry.getObjID(), ((SettingsObject)entry).getSettings());
            // The entry is persisted only after the school settings were updated.
            entry.createUpdateH2Object(true, true);
        } else {
            ConcurrentHashMap<String, String> objects = new ConcurrentHashMap();
            objects.put("%param1%", entry.getType()+"");                        
            throw new RequestException(5023, "This type has no settings: %param1%", objects);
        }        
        return new DispatchResponse("", HttpServletResponse.SC_OK, "DATA", (MasterBean)request.getAttribute("requestBean"), entry);
    }
} // END class SettingsHandler
