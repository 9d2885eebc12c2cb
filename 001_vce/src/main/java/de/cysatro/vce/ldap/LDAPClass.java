/*
 * Models an LDAP object class: its name, syntax OID, on flag, kind flags (auxiliary, structural,
 * abstract), lists of may, must and naming attribute names, and a JNDI Attributes set. Identity
 * rests on the name alone: equals, hashCode and compareTo all use it, so a null name makes all
 * three throw.
 */
package de.cysatro.vce.ldap;

import java.util.ArrayList;

import javax.naming.directory.Attributes;

public class LDAPClass implements Comparable<LDAPClass> {
    //Class Name
    private String name = null;
    public final String nameProperty() { return name;  }
    public final String getName() { return this.nameProperty(); }
    public final void setName(String name) { this.name = name; }
    
    //Syntax OID
    private String syntax = null;
    public final String syntaxProperty() { return this.syntax; }
    public final String getSyntax() { return this.syntaxProperty(); }
    public final void setSyntax(String syntax) {  this.syntax = syntax; }

    //On
    private Boolean on = null;
    public final Boolean onProperty() { return this.on; }
    public final boolean isOn() { return this.onProperty(); }
    public final void setOn(boolean on) { this.on = on; }

    //is Auxiliary
    private Boolean aux = null;
    /**
     * Like the other flag getters, this unboxes a field that is null until its setter runs.
     */
    public final Boolean isAuxProperty() { return this.aux; }
    public final boolean isAux() { return this.isAuxProperty(); }
    public final void setIsAux(boolean isAux) { this.aux = isAux; }

    //is Structural
    private Boolean struct = null;
    public final void setIsStruct(boolean isStruct) { this.struct = isStruct; }
    public final Boolean isStructProperty() { return this.struct; }
    public final boolean isStruct() { return this.isStructProperty(); }

    //is Abstract
    private Boolean abstr = null;
    public final void setIsAbstr(boolean isAbstr) { this.abstr = isAbstr; }
    public final Boolean isAbstractProperty() { return this.abstr; }
    public final boolean isAbstract() { return this.isAbstractProperty(); }

    private Attributes basicAttributes;
    
    @Override
    public String  toString() {
        // Unboxes all three kind flags, so setIsAux, setIsStruct and setIsAbstr must all have run.
        // For "person" with aux true, the others false, 2 must and 3 may names, the result is
        // "person (AUX mand. attr.: 2 opt. attr.: 3)"; empty lists add nothing.
        return this.getName()+" ("+
                (this.isAuxProperty()?"AUX":"")+
                (this.isStructProperty()?"STRUCT":"")+
                (this.isAbstractProperty()?"ABSTRACT":"")+
                (mustAttr.size()>0?(" mand. attr.: "+this.mustAttr.size()):"")+
                (mayAttr.size()>0?(" opt. attr.: "+this.mayAttr.size()):"")+")";
    }

    
    @Override
    public boolean equals(Object other) {
        boolean isEqual = false;
        // Two classes with the same name are equal even when their flags or attribute lists
        // differ.
        if(other != null && other instanceof LDAPClass){isEqual = this.name.equals(((LDAPClass)other).name);}
        return isEqual;
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public int compareTo(LDAPClass o) {
        // Plain String order, so names sort case-sensitively, with uppercase before lowercase.
        return this.name.compareTo(o.name);
    }

    //Classattribute
    private ArrayList<String> mayAttr = new ArrayList<>();
    private ArrayList<String> mustAttr = new ArrayList<>();
    private ArrayList<String> namingAttr = new ArrayList<>();
    
    /**
     * The aux, struct and abstr flags stay null here, so toString and their primitive getters fail
     * until they are set.
     */
    public LDAPClass(String name, boolean on, String syntax) {
        this.setName(name);
        this.setOn(on);
        this.setSyntax(syntax);
    }

    public Attributes getBasicAttributes() {
        return basicAttributes;
    }

    public void setBasicAttributes(Attributes basicAttributes) {
        this.basicAttributes = basicAttributes;
    }    
    
    public ArrayList<String> getMayAttr() {
        return mayAttr;
    }
    
    public ArrayList<String> getMustAttr() {
        return mustAttr;
    }

    public ArrayList<String> getNamingAttr() {
        return namingAttr;
    }

    /**
     * Replaces the list outright; passing null makes addMayAttr and toString throw.
     */
    public void setMayAttr(ArrayList<String> mayAttr) {
        this.mayAttr = mayAttr;
    }

    /**
     * Names are appended without a duplicate check, so the same name can appear twice and count
     * twice in toString.
     */
    public void addMayAttr(String mayAttr) {
        this.mayAttr.add(mayAttr);
    }
    
    public void addMustAttr(String mustAttr) {
        this.mustAttr.add(mustAttr);
    }

    public void addNamingAttr(String namingAttr) {
        this.namingAttr.add(namingAttr);
    }
}
