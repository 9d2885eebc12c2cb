/*
 * Holds the outcome of a successful SAML login as a mutable value object. It keeps the subject's
 * name identifier with its format and two name qualifiers, the relay state, the session index, and
 * the asserted attributes keyed by attribute name. The constructor fills all seven fields at once,
 * and each field also has its own getter and setter, so a holder can be changed after it is built.
 * Nothing here checks or copies its input: the attribute map and its lists are stored and returned
 * as given, so callers who change them change this object too.
 */
package de.cysatro.vce.webservices.saml;

import java.util.List;
import java.util.Map;

public class SamlSuccess {
    private String nameId;
    private String nameIdFormat;
    private String relayState;
    private String sessionIndex;
    /**
     * Maps each attribute name to a list of values, since one attribute may carry several; holds
     * null if the constructor received null.
     */
    private Map<String, List<String>> attributes;
    private String nameIdSPNameQualifier;
    private String nameIdNameQualifier;

    public SamlSuccess(String nameId, String nameIdFormat, String relayState, String sessionIndex, Map<String, List<String>> attributes, String nameIdSPNameQualifier, String nameIdNameQualifier) {
        this.nameId = nameId;
        this.nameIdFormat = nameIdFormat;
        this.relayState = relayState;
        this.sessionIndex = sessionIndex;
        this.attributes = attributes;
        this.nameIdSPNameQualifier = nameIdSPNameQualifier;
        this.nameIdNameQualifier = nameIdNameQualifier;
    }

    public String getNameId() {
        return nameId;
    }

    public void setNameId(String nameId) {
        this.nameId = nameId;
    }

    public String getNameIdFormat() {
        return nameIdFormat;
    }

    public void setNameIdFormat(String nameIdFormat) {
        this.nameIdFormat = nameIdFormat;
    }

    public String getRelayState() {
        return relayState;
    }

    public void setRelayState(String relayState) {
        this.relayState = relayState;
    }

    public String getSessionIndex() {
        return sessionIndex;
    }

    public void setSessionIndex(String sessionIndex) {
        this.sessionIndex = sessionIndex;
    }

    public Map<String, List<String>> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, List<String>> attributes) {
        this.attributes = attributes;
    }

    public String getNameIdSPNameQualifier() {
        return nameIdSPNameQualifier;
    }

    public void setNameIdSPNameQualifier(String nameIdSPNameQualifier) {
        this.nameIdSPNameQualifier = nameIdSPNameQualifier;
    }

    public String getNameIdNameQualifier() {
        return nameIdNameQualifier;
    }

    public void setNameIdNameQualifier(String nameIdNameQualifier) {
        this.nameIdNameQualifier = nameIdNameQualifier;
    }

    @Override
    public String toString() {
        // Prints every field including the whole attribute map, so the output grows with the
        // number of attributes.
        return "SamlSuccess{" +
                "nameId='" + nameId + '\'' +
                ", nameIdFormat='" + nameIdFormat + '\'' +
                ", relayState='" + relayState + '\'' +
                ", sessionIndex='" + sessionIndex + '\'' +
                ", attributes=" + attributes +
                ", nameIdSPNameQualifier='" + nameIdSPNameQualifier + '\'' +
                ", nameIdNameQualifier='" + nameIdNameQualifier + '\'' +
                '}';
    }
}
