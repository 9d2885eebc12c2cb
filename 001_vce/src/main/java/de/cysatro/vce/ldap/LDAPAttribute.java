/*
 * Holds one LDAP schema attribute: its name, syntax OID, a readable syntax string, on, DN and
 * mandatory flags, a concurrent map of values, and a JNDI Attributes set.
 */
package de.cysatro.vce.ldap;

import java.util.concurrent.ConcurrentHashMap;

import javax.naming.directory.Attributes;

public class LDAPAttribute {
    
    //Attribute Name
    private String name = null;
    public final String nameProperty() { return this.name;  }
    public final String getName() { return this.nameProperty(); }
    public final void setName(String name) { this.name = name; }
    
    //Syntax OID
    private String syntax = null;
    public final String syntaxProperty() { return this.syntax; }
    public final String getSyntax() { return this.syntaxProperty(); }
    public final void setSyntax(String syntax) {  this.syntax = syntax; }

    //Syntax String
    private String syntaxString = null;
    public final String syntaxString() { return this.syntaxString; }
    public final String getSyntaxString() { return this.syntaxString(); }
    public final void setSyntaxString(String syntaxString) {  this.syntaxString = syntaxString; }

    //On
    private Boolean on = null;
    public final Boolean onProperty() { return this.on; }
    /**
     * The flags are stored as Boolean objects that start null, so this and the other primitive
     * getters throw NullPointerException until the matching setter has run.
     */
    public final boolean isOn() { return this.onProperty(); }
    public final void setOn(boolean on) { this.on = on; }

    //isDn
    private Boolean isDn = null;
    public final Boolean isDnProperty() { return this.isDn; }
    public final boolean isDn() { return this.isDnProperty(); }
    public final void setIsDn(boolean isDn) { this.isDn = isDn; }

    //isMust
    private Boolean isMust = null;
    public final Boolean isMustProperty() { return this.isMust; }
    public final boolean isMust() { return this.isMustProperty(); }
    public final void setIsMust(boolean isMust) { this.isMust = isMust; }
    
    //Value
    private ConcurrentHashMap<String,String> attrValues = new ConcurrentHashMap<>();
    
    @Override
    public String  toString() { 
        // Needs setIsMust to have been called first, because isMust unboxes the field. With name
        // "cn", an empty syntax string, syntax S and isMust false, the result is "cn (S) " with a
        // trailing space; a syntax string "Text" gives "cn (Text: S) ".
        return this.getName()+" ("+
                ((this.getSyntaxString().length()>0)?(this.getSyntaxString()+": "):"")+
                this.getSyntax()+") "+
                (this.isMust()?"Mandatory":"");  
    }    
    
    /**
     * Plain holder for the JNDI attribute set; nothing in this class reads or fills it.
     */
    private Attributes basicAttributes;
    

    //Neuen LDAPAttribute anlegen
        public LDAPAttribute(String name, boolean on, String syntax) {
        this.setName(name);
        this.setOn(on);
        this.setSyntax(syntax);
        // The syntax string starts empty so toString leaves out its part. isDn and isMust stay
        // null until their setters are called.
        this.setSyntaxString("");
    }

    //Attributwerte ermitteln
    public ConcurrentHashMap<String, String> getAttrValues() {
        // The map field itself is returned, so callers add or remove values in place.
        return attrValues;
    }

    
    public Attributes getBasicAttributes() {
        return basicAttributes;
    }

    public void setBasicAttributes(Attributes basicAttributes) {
        this.basicAttributes = basicAttributes;
    }

}
