/*
 * Pairs an attribute name with a list of values of any type; addValues creates the list on first
 * use, so getValues returns null until a value is added or a list is set.
 */
package de.cysatro.vce.utils;

import java.util.ArrayList;

public class LDAPAttributeBean {
    private String attrName;
    private ArrayList<Object> values;
    
    
	public String getAttrName() {
		return attrName;
	}
	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}
	public ArrayList<Object> getValues() {
		return values;
	}
	public void setValues(ArrayList<Object> values) {
		this.values = values;
	}
	public void addValues(Object value) {
		if (this.values == null) {
			this.values = new ArrayList<Object>();
		}
		this.values.add(value);
	}

}
