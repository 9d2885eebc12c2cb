/*
 * Keeps an object's settings in a synchronized map keyed by setting name, persisted as an owned
 * one-to-many collection, and moves them to and from an encrypted directory attribute named
 * "vceSettings". readSettings decrypts and parses each attribute value as JSON, skipping names
 * already in the map, then fills any name still missing from SettingsManager.defaultSettings.
 * writeSettings goes the other way, turning every map entry into encrypted JSON in a fresh
 * attribute that is handed to addToReplaceAttributes. addSetting merges by name, so a bean already
 * in the map keeps its identity.
 */
package de.cysatro.vce.world;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.cysatro.vce.SettingsManager;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKey;
import jakarta.persistence.OneToMany;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;

@Entity
public abstract class SettingsObject extends MasterBean {

	/**
	 * With cascade ALL and orphan removal, removing a key from this map also removes that
	 * SettingBean row, and the map key is each bean's name property.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@JoinColumn(name = "masterbean_id")
	@MapKey(name = "name")
	private Map<String, SettingBean> settings = Collections
			.synchronizedMap(new HashMap<String, SettingBean>());

	public Map<String, SettingBean> getSettings() {
		return this.settings;
	}

	public void setSettings(Map<String, SettingBean> settings) {
		// synchronizedMap returns a view backed by the given map, so writes made through the
		// caller's own reference bypass the lock.
		this.settings = Collections.synchronizedMap(settings);
	}

	public void addSetting(SettingBean setting) {

		if (settings == null) {
			this.settings = Collections.synchronizedMap(new HashMap<String, SettingBean>());
		}
		SettingBean updateBean;
		// An existing name only takes the incoming value, e.g. adding "x"="2" when "x"="1" is
		// stored changes the stored bean to "2", and the put below re-inserts that same instance.
		if (this.settings.containsKey(setting.getName())) {
			updateBean = this.settings.get(setting.getName());
			updateBean.setValue(setting.getValue());
		} else {
			updateBean = setting;
		}
		this.settings.put(setting.getName(), updateBean);
	}

	public synchronized void readSettings() {

		ObjectMapper mapper = new ObjectMapper();
		try {
			Attribute settingsAttr = this.getAttributes().get("vceSettings");
			if (settingsAttr != null && settingsAttr.size() > 0) {
				for (int i = 0; i < settingsAttr.size(); i++) {
					String decString = vceEnv.getEncryptionEngine()
							.decrypt((String) settingsAttr.get(i));
					// filter old data
					if(decString.contains("webapp.portalPages") || decString.contains("vce.license"))
						continue;
					SettingBean entry = mapper.readValue(decString, SettingBean.class);
					// Entries already in the map win over stored ones, so a value set earlier in
					// memory is not overwritten by the attribute.
					if (!settings.containsKey(entry.getName()))
						settings.put(entry.getName(), entry);
				}
			}
		} catch (Exception e) {
			// Any failure, such as a decryption or JSON error, ends the loop at that value and is
			// only logged; the defaults below are still applied.
			logger.error(e.getLocalizedMessage());
		}
		
		if (settings != null) {
			for (Map.Entry<String, SettingBean> defSetting : SettingsManager.defaultSettings.entrySet()) {
				if (!settings.containsKey(defSetting.getKey())) {
					// Each missing name gets a clone of the default rather than the shared
					// instance from defaultSettings.
					settings.put(defSetting.getKey(), defSetting.getValue().clone());
				}
			}
		}
	}

	@Deprecated
	public synchronized void writeSettings() {

		ObjectMapper mapper = new ObjectMapper();
		// Lets Jackson read private fields directly, without needing getters.
		mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

		Attribute settingsAttr = new BasicAttribute("vceSettings");
		try {
			for (Map.Entry<String, SettingBean> settingEntry : this.settings
					.entrySet()) {
				String jsonString = vceEnv.getEncryptionEngine().encrypt(mapper
						.writeValueAsString(settingEntry.getValue()));
				settingsAttr.add(jsonString);
			}
			this.addToReplaceAttributes(settingsAttr);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
