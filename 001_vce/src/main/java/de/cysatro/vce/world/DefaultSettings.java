/*
 * Holds setting beans by key; the setter wraps the given map in a synchronized view without
 * copying it.
 */
package de.cysatro.vce.world;

import java.util.Collections;
import java.util.Map;

public class DefaultSettings {

    private Map<String, SettingBean> settings;

    public Map<String, SettingBean> getSettings() {
        return settings;
    }

    public void setSettings(Map<String, SettingBean> settings) {
        this.settings = Collections.synchronizedMap(settings);
    }
}
