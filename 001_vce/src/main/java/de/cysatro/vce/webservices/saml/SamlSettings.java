/*
 * Reads the VCE SAML configuration from the settings manager once, at construction, into fields
 * that only the constructor sets. getSamlData maps those values onto the property keys of the
 * OneLogin library's SettingsBuilder, which SamlService uses to build Saml2Settings for each
 * request. Flags that are not the text "true" become false. The consumer and logout URLs fall back
 * to paths under the service provider base URL.
 */
package de.cysatro.vce.webservices.saml;

import de.cysatro.vce.SettingsManager;
import de.cysatro.vce.VCEEnv;

import java.util.HashMap;
import java.util.Map;

public class SamlSettings
{
    /**
     * Read like the other flags but not placed into the map by getSamlData; it is exposed only
     * through isDoAuth.
     */
    private final boolean doAuth;

    /**
     * Service provider values, the sp.* part of the onelogin settings.
     */
    private final String spEntityId;
    /**
     * Not final because the constructor may overwrite the configured value with the fallback URL;
     * the same holds for spSloUrl.
     */
    private String spAcsUrl;
    private String spSloUrl;
    private final String spNameIdFormat;
    private final String spX509cert;
    private final String spPrivateKey;

    /**
     * Identity provider values; unlike the service provider URLs, they have no fallback.
     */
    private final String idpEntityId;
    private final String idpSsoUrl;
    private final String idpSloUrl;
    private final String idpX509cert;

    /**
     * Security switches, copied one to one into the onelogin.saml2.security.* keys.
     */
    private final boolean nameIdEncrypted;
    private final boolean authnRequestSigned;
    private final boolean logoutRequestSigned;
    private final boolean logoutResponseSigned;
    private final boolean wantMessagesSigned;
    private final boolean wantAssertionsSigned;
    private final boolean wantAssertionsEncrypted;
    private final boolean wantNameIdEncrypted;

    /**
     *
     * @param serviceProviderBaseUrl  without ending slash, eg. http://localhost:8080/application
     *
     */
    public SamlSettings(VCEEnv env, String serviceProviderBaseUrl)
    {
        // All three checks throw IllegalArgumentException before any setting is read, so no partly
        // built object is ever returned.
        if (env == null)
            throw new IllegalArgumentException("VCEEnv is null.");

        if (serviceProviderBaseUrl == null || serviceProviderBaseUrl.isEmpty())
            throw new IllegalArgumentException("The service provider base url was not passed.");

        SettingsManager settingsManager = env.getSettingsManager();

        if (settingsManager == null)
            throw new IllegalArgumentException("Cannot build SamlSettings without a SettingsManager.");

        // A flag is true only for the text "true" in any letter case; an empty or other value
        // gives false, so a module.saml.doAuth set to anything else leaves it off.
        this.doAuth = Boolean.parseBoolean(settingsManager.getStringSettingOrEmptyString("module.saml.doAuth"));

        this.spEntityId = settingsManager.getStringSettingOrEmptyString("module.saml.sp.entityId");
        this.spAcsUrl = settingsManager.getStringSettingOrEmptyString("module.saml.sp.acsUrl");
        if (this.spAcsUrl.isEmpty())
            this.spAcsUrl = String.format("%s/saml-acs", serviceProviderBaseUrl);

        // The logout URL falls back the same way, to the base URL plus "/saml-slo".
        this.spSloUrl = settingsManager.getStringSettingOrEmptyString("module.saml.sp.sloUrl");
        if (this.spSloUrl.isEmpty())
            this.spSloUrl = String.format("%s/saml-slo", serviceProviderBaseUrl);

        // These strings are stored as read, without any fallback.
        this.spNameIdFormat = settingsManager.getStringSettingOrEmptyString("module.saml.sp.nameIdFormat");
        this.spX509cert = settingsManager.getStringSettingOrEmptyString("module.saml.sp.x509cert");
        this.spPrivateKey = settingsManager.getStringSettingOrEmptyString("module.saml.sp.privateKey");

        this.idpEntityId = settingsManager.getStringSettingOrEmptyString("module.saml.idp.entityId");
        this.idpSsoUrl = settingsManager.getStringSettingOrEmptyString("module.saml.idp.ssoUrl");
        this.idpSloUrl = settingsManager.getStringSettingOrEmptyString("module.saml.idp.sloUrl");
        this.idpX509cert = settingsManager.getStringSettingOrEmptyString("module.saml.idp.x509cert");

        this.nameIdEncrypted = Boolean.parseBoolean(settingsManager.getStringSettingOrEmptyString("module.saml.security.nameIdEncrypted"));
        this.authnRequestSigned = Boolean.parseBoolean(settingsManager.getStringSettingOrEmptyString("module.saml.security.authnRequestSigned"));
        this.logoutRequestSigned = Boolean.parseBoolean(settingsManager.getStringSettingOrEmptyString("module.saml.security.logoutRequestSigned"));
        this.logoutResponseSigned = Boolean.parseBoolean(settingsManager.getStringSettingOrEmptyString("module.saml.security.logoutResponseSigned"));
        this.wantMessagesSigned = Boolean.parseBoolean(settingsManager.getStringSettingOrEmptyString("module.saml.security.wantMessagesSigned"));
        this.wantAssertionsSigned = Boolean.parseBoolean(settingsManager.getStringSettingOrEmptyString("module.saml.security.wantAssertionsSigned"));
        this.wantAssertionsEncrypted = Boolean.parseBoolean(settingsManager.getStringSettingOrEmptyString("module.saml.security.wantAssertionsEncrypted"));
        this.wantNameIdEncrypted = Boolean.parseBoolean(settingsManager.getStringSettingOrEmptyString("module.saml.security.wantNameIdEncrypted"));


    }

    /**
     * A fresh HashMap is built on each call, so callers may change the returned map without
     * touching this object.
     */
    public Map<String, Object> getSamlData()
    {
        Map<String, Object> samlData = new HashMap<>();

        // Keys follow the onelogin.saml2.* names that SettingsBuilder.fromValues takes, with sp,
        // idp and security groups matching the fields.
        samlData.put("onelogin.saml2.sp.entityid", this.spEntityId);
        samlData.put("onelogin.saml2.sp.assertion_consumer_service.url", this.spAcsUrl);
        samlData.put("onelogin.saml2.sp.single_logout_service.url", this.spSloUrl);
        samlData.put("onelogin.saml2.sp.nameidformat", this.spNameIdFormat);
        samlData.put("onelogin.saml2.sp.x509cert", this.spX509cert);
        samlData.put("onelogin.saml2.sp.privatekey", this.spPrivateKey);

        samlData.put("onelogin.saml2.idp.entityid", this.idpEntityId);
        samlData.put("onelogin.saml2.idp.single_sign_on_service.url", this.idpSsoUrl);
        samlData.put("onelogin.saml2.idp.single_logout_service.url", this.idpSloUrl);
        samlData.put("onelogin.saml2.idp.x509cert", this.idpX509cert);

        // The flags go in as Boolean objects, not strings.
        samlData.put("onelogin.saml2.security.nameid_encrypted", this.nameIdEncrypted);
        samlData.put("onelogin.saml2.security.authnrequest_signed", this.authnRequestSigned);
        samlData.put("onelogin.saml2.security.logoutrequest_signed", this.logoutRequestSigned);
        samlData.put("onelogin.saml2.security.logoutresponse_signed", this.logoutResponseSigned);
        samlData.put("onelogin.saml2.security.want_messages_signed", this.wantMessagesSigned);
        samlData.put("onelogin.saml2.security.want_assertions_signed", this.wantAssertionsSigned);
        samlData.put("onelogin.saml2.security.want_assertions_encrypted", this.wantAssertionsEncrypted);
        samlData.put("onelogin.saml2.security.want_nameid_encrypted", this.wantNameIdEncrypted);

        return samlData;
    }

    public boolean isDoAuth()
    {
        return this.doAuth;
    }

    public String getSpEntityId()
    {
        return spEntityId;
    }

    /**
     * Returns the configured consumer URL or, when that setting was empty, the derived one.
     */
    public String getSpAcsUrl()
    {
        return spAcsUrl;
    }

    public String getSpSloUrl()
    {
        return spSloUrl;
    }

    public String getSpNameIdFormat()
    {
        return spNameIdFormat;
    }

    public String getSpX509cert()
    {
        return spX509cert;
    }

    public String getSpPrivateKey()
    {
        return spPrivateKey;
    }

    public String getIdpEntityId()
    {
        return idpEntityId;
    }

    public String getIdpSsoUrl()
    {
        return idpSsoUrl;
    }

    public String getIdpSloUrl()
    {
        return idpSloUrl;
    }

    public String getIdpX509cert()
    {
        return idpX509cert;
    }

    public boolean isNameIdEncrypted()
    {
        return nameIdEncrypted;
    }

    public boolean isAuthnRequestSigned()
    {
        return authnRequestSigned;
    }

    public boolean isLogoutRequestSigned()
    {
        return logoutRequestSigned;
    }

    public boolean isLogoutResponseSigned()
    {
        return logoutResponseSigned;
    }

    public boolean isWantMessagesSigned()
    {
        return wantMessagesSigned;
    }

    public boolean isWantAssertionsSigned()
    {
        return wantAssertionsSigned;
    }

    public boolean isWantAssertionsEncrypted()
    {
        return wantAssertionsEncrypted;
    }

    public boolean isWantNameIdEncrypted()
    {
        return wantNameIdEncrypted;
    }
}
