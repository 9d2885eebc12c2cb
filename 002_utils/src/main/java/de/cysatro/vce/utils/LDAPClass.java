/*
 * Describes a named class by a syntax, on, auxiliary, structural and abstract flags, lists of
 * mandatory, optional and naming attribute names, and an optional JNDI Attributes set. The
 * constructor sets the name, the on flag and the syntax and creates the three empty lists, and the
 * add methods append to them. Equality, hash code and ordering all use the name alone, so the name
 * must be non-null, and instances sort and deduplicate by it.
 */
package de.cysatro.vce.utils;

import java.util.ArrayList;

import javax.naming.directory.Attributes;

public class LDAPClass implements Comparable<LDAPClass> {

	private String name = null;
	private String syntax = null;
	private Boolean on = null;
	/**
	 * The type flags start null and are filled only by their setters; the primitive getters and
	 * toString unbox them, so all three must be set before either is used.
	 */
	private Boolean aux = null;
	private Boolean struct = null;
	private Boolean abstr = null;
	private ArrayList<String> mayAttr = null;
	private ArrayList<String> mustAttr = null;
	private ArrayList<String> namingAttr = null;
	private Attributes basicAttributes = null;

    public Attributes getBasicAttributes() {
        return basicAttributes;
    }

    public void setBasicAttributes(Attributes basicAttributes) {
        this.basicAttributes = basicAttributes;
    }

    public LDAPClass(String name, boolean on, String syntax) {
		super();
		this.mayAttr = new ArrayList<String>();
		this.mustAttr = new ArrayList<String>();
		this.namingAttr = new ArrayList<String>();
		setName(name);
		setOn(on);
		setSyntax(syntax);
	}
	

	public final String nameProperty() {
		return name;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String syntaxProperty() {
		return syntax;
	}

	public final String getSyntax() {
		return syntax;
	}

	public final void setSyntax(String syntax) {
		this.syntax = syntax;
	}

	public final Boolean onProperty() {
		return on;
	}

	public final boolean isOn() {
		return on.booleanValue();
	}

	public final void setOn(boolean on) {
		this.on = Boolean.valueOf(on);
	}

	public final Boolean isAuxProperty() {
		return aux;
	}

	public final boolean isAux() {
		return aux.booleanValue();
	}

	public final void setIsAux(boolean isAux) {
		this.aux = Boolean.valueOf(isAux);
	}
	
	public final void setIsStruct(boolean isStruct) {
		this.struct = Boolean.valueOf(isStruct);
	}

	public final Boolean isStructProperty() {
		return struct;
	}

	public final boolean isStruct() {
		return struct.booleanValue();
	}

	public final void setIsAbstr(boolean isAbstr) {
		this.abstr = Boolean.valueOf(isAbstr);
	}

	public final Boolean isAbstractProperty() {
		return abstr;
	}

	public final boolean isAbstract() {
		return abstr.booleanValue();
	}
	
	/**
	 * Flag labels are joined with no separator, and each count appears only when it is nonzero: an
	 * abstract class top with one mandatory and no optional attribute gives "top (ABSTRACT mand.
	 * attr.: 1)".
	 */
	public String toString() {
		return this.getName() + " ("+ 
				(this.isAuxProperty().booleanValue() ? "AUX" : "") +
				(this.isStructProperty().booleanValue() ? "STRUCT" : "") +
				(this.isAbstractProperty().booleanValue() ? "ABSTRACT" : "") +
				(this.mustAttr.size() > 0 ? " mand. attr.: "+this.mustAttr.size() : "")+
				(this.mayAttr.size() > 0 ? " opt. attr.: "+this.mayAttr.size() : "")+")";
	}
	
	/**
	 * Two instances with the same name are equal even if their flags and attribute lists differ,
	 * which matches hashCode and compareTo.
	 */
	public boolean equals(Object b) {
		boolean isEqual = false;
		
		if (b != null && b instanceof LDAPClass) {		
			isEqual = this.name.equals(((LDAPClass)b).name); 
		}
		return isEqual;
	}
	
	public int hashCode()  {
        return this.name.hashCode();
    }

	/**
	 * Ordering is the case-sensitive String order of the names, so "Person" sorts before
	 * "account".
	 */
	@Override
	public int compareTo(LDAPClass b) {
		return this.name.compareTo(b.name);
	}


	public ArrayList<String> getMayAttr() {
		return mayAttr;
	}


	public ArrayList<String> getMustAttr() {
		return mustAttr;
	}


	/**
	 * Returns the namingAttr.
	 * @return ArrayList<String>
	 */
	public ArrayList<String> getNamingAttr() {
		return namingAttr;
	}

	/**
	 * Sets the mayAttr.
	 * @param mayAttr The mayAttr to set
	 */
	public void setMayAttr(ArrayList<String> mayAttr) {
		this.mayAttr = mayAttr;
	}


	public void addMayAttr(String mayAttr) {
		this.mayAttr.add(mayAttr);
	}

	public void addMustAttr(String mustAttr) {
		this.mustAttr.add(mustAttr);
	}

	/**
	 * @param namingAttr The namingAttr to add
	 */
	public void addNamingAttr(String namingAttr) {
		this.namingAttr.add(namingAttr);
	}
}
