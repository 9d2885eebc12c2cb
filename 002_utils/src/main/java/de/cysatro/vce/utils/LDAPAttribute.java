/*
 * Holds the description of one named attribute: a syntax, an optional label shown before that
 * syntax, on, DN and mandatory flags, a string-to-string value map and an optional JNDI Attributes
 * set. The constructor sets the name, the on flag and the syntax, and sets the label to an empty
 * string. The DN and mandatory flags stay null until their setters run, and toString reads the
 * mandatory flag, so setIsMust must be called before toString.
 */
package de.cysatro.vce.utils;

import java.util.concurrent.ConcurrentHashMap;

import javax.naming.directory.Attributes;

public class LDAPAttribute {

	private String name = null;
	private String syntax = null;
	private String syntaxString = null;

	private Boolean on = null;
	private Boolean isDn = null;
	private Boolean isMust = null;
	
	/**
	 * Built once in the constructor and never replaced, since there is no setter; callers fill the
	 * live map that getAttrValues returns, and as a ConcurrentHashMap it rejects null keys and
	 * values.
	 */
	private ConcurrentHashMap<String, String> attrValues = null;
	private Attributes basicAttributes = null;  
	
	public LDAPAttribute(String name, boolean on, String syntax) {
		super();
		this.attrValues = new ConcurrentHashMap<String, String>();
		setName(name);
		setOn(on);
		setSyntax(syntax);
		setSyntaxString("");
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
	
	public final String syntaxString() {
		return syntaxString;
	}

	public final String getSyntaxString() {
		return syntaxString;
	}

	public final void setSyntaxString(String syntaxString) {
		this.syntaxString = syntaxString;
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

	public final Boolean isDnProperty() {
		return isDn;
	}

	public final boolean isDn() {
		return isDn.booleanValue();
	}

	public final void setIsDn(boolean isDn) {
		this.isDn = Boolean.valueOf(isDn);
	}
	
	public final Boolean isMustProperty() {
		return isMust;
	}

	public final boolean isMust() {
		return isMust.booleanValue();
	}

	public final void setIsMust(boolean isMust) {
		this.isMust = Boolean.valueOf(isMust);
	}
	/**
	 * Example: name cn, label Dir, syntax X and mandatory gives "cn (Dir: X) Mandatory"; an empty
	 * label drops the "Dir: " part, and a non-mandatory attribute leaves a trailing space.
	 */
	public String toString() {
		return this.getName() + " ("+ 
				(this.getSyntaxString().length() > 0 ? this.getSyntaxString()+ ": " : "") +this.getSyntax()+ ")" +" " + (this.isMust() ? "Mandatory" : "");
	}


	public ConcurrentHashMap<String, String> getAttrValues() {
		return attrValues;
	}

	public Attributes getBasicAttributes() {
		return basicAttributes;
	}

	public void setBasicAttributes(Attributes basicAttributes) {
		this.basicAttributes = basicAttributes;
	}

}
