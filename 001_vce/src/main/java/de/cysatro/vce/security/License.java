/*
 * Holds license terms and current seat usage as a plain bean that Jackson reads from and writes to
 * JSON. LicenseManager fills it from decoded license text, then sets used seats and the valid and
 * missing-seat flags before writing it back out.
 */
package de.cysatro.vce.security;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

/**
 * Null dates and strings are left out when writing; int and boolean fields are always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class License {

    private Date maintenanceUntil;

    private Date validUntil;

    /**
     * validUsers is the seat limit that LicenseManager compares usedSeats against.
     */
    private int validUsers;
    private int usedSeats;

    private String name;
    private String contactName;
    private String contactEmail;
    private String distributor;
    private Date buyDate;
    private boolean isValid;
    private boolean isMissingSeats;

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public int getValidUsers() {
        return validUsers;
    }

    public void setValidUsers(int validUsers) {
        this.validUsers = validUsers;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getDistributor() {
        return distributor;
    }

    public void setDistributor(String distributor) {
        this.distributor = distributor;
    }

    public Date getBuyDate() {
        return buyDate;
    }

    public void setBuyDate(Date buyDate) {
        this.buyDate = buyDate;
    }

    public int getUsedSeats() {
        return usedSeats;
    }

    public void setUsedSeats(int usedSeats) {
        this.usedSeats = usedSeats;
    }

    /**
     * Jackson names the property after this getter, so it is written as isValid while the setter
     * below is named setValid.
     */
    public boolean getIsValid() {
        return isValid;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }

    /**
     * Set when usedSeats exceeds validUsers, and written as isMissingSeats.
     */
    public boolean getIsMissingSeats() {
        return isMissingSeats;
    }

    public void setMissingSeats(boolean missingSeats) {
        isMissingSeats = missingSeats;
    }

    public Date getMaintenanceUntil() {
        return maintenanceUntil;
    }

    public void setMaintenanceUntil(Date maintenanceUntil) {
        this.maintenanceUntil = maintenanceUntil;
    }
}
