/*
 * Counts used seats, decodes the stored license key into a License and records the result in
 * settings and in the global licensed flag. checkLicenseKey skips decoding while the seat count
 * matches the license already held, so a repeat call with unchanged workstations changes nothing.
 */
package de.cysatro.vce.security;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.cysatro.vce.SettingsManager;
import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.world.SettingBean;
import de.cysatro.vce.world.Workstation;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseManager {

    private License license;
    private VCEEnv vceEnv;
    final static Logger logger = LogManager.getLogger(LicenseHandler.class.getName());

    public LicenseManager(VCEEnv vceEnv) {
        this.vceEnv = vceEnv;
    }

    public void checkLicenseKey() throws Exception {
        int usedSeats = 0;

        try {
            List<Workstation> workstations = vceEnv.getWorldController().getWorkstations();

            // A seat is any workstation with a non-empty fingerprint; if listing fails midway the
            // count reached so far is kept.
            for (Workstation ws : workstations) {
                if (ws != null && ws.getFingerPrint() != null && ws.getFingerPrint().length() > 0) {
                    usedSeats++;
                }
            }
        } catch (Exception e) {
            logger.error("Failed to count seats: " + e.getMessage());
        }

        // Decoding runs only with school settings loaded and a non-empty key, and then either on
        // the first call or when the count differs, e.g. a held license with 5 used seats and 6
        // counted now.
        if (SettingsManager.schoolSettings != null && vceEnv.getSettingsManager().getStringSetting("vce.licenseKey") != null &&
                vceEnv.getSettingsManager().getStringSetting("vce.licenseKey").length() > 0 &&
                (license == null || (license != null && license.getUsedSeats() != usedSeats))) {

            try {
                LicenseHandler licenseHandler = new LicenseHandler();
                String licSettings = vceEnv.getSettingsManager().getStringSetting("vce.licenseKey");
                // The key text is turned into bytes with the platform default charset before
                // decrypt.
                byte[] licBytes = licenseHandler.decrypt(licSettings.getBytes());
                String licenseS = new String(licBytes);
                ObjectMapper mapper = new ObjectMapper();
                this.license = mapper.readValue(licenseS, License.class);

                this.license.setUsedSeats(usedSeats);

                // 12 used seats against 10 valid users marks missing seats; 10 against 10 does
                // not.
                if (this.license.getUsedSeats() <= this.license.getValidUsers()) {
                    this.license.setMissingSeats(false);
                } else {
                    this.license.setMissingSeats(true);
                }

                this.license.setValid(true);

                String newLic = mapper.writeValueAsString(license);

                // The license is stored only in the first school settings map, replacing any
                // earlier vce.license entry there.
                SettingsManager.schoolSettings.get(0).put("vce.license", new SettingBean("vce.license", newLic,
                        "Lizenz", "---VCE4 Lizenz---", "VCE Server", "Lizenz", false, true, true, 999));

                VCEEnv.ISLICENSED = true;
            } catch (Exception e) {
                logger.error("Failed to decrypt license: " + e.getMessage());
                // A decode or parse failure clears the global flag; when decoding is skipped the
                // flag keeps its value.
                VCEEnv.ISLICENSED = false;
            }
        }
    }

    public License getLicense() {
        return this.license;
    }

    public void setLicense(License license) {
        this.license = license;
    }
}
