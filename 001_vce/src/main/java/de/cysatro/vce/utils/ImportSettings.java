/*
 * Holds the options of one CSV import with fixed defaults and lets doImport overlay them from a
 * JSON object. Only keys present with a non-null value change a field; every other field keeps its
 * default or the value set through its setter. Setters and doImport can therefore be mixed, and
 * for each key doImport finds, the later write wins.
 */
package de.cysatro.vce.utils;

import org.json.simple.JSONObject;

public class ImportSettings {

	private boolean validateSchoolID = false;
	
	private boolean deleteEmptyCourses = false;

	private boolean deleteEmptyProjects = false;

	private boolean deleteEmptyClasses = false;
	
	private String importID = "";
	
	/**
	 * Defaults to null, unlike most string options here which start as the empty string;
	 * newClassName does the same.
	 */
	private String parentID = null;
	
	private String usersNotInCsv = "";
	
	private String loginName = "";
	
	private String usersInSystem = "";
	
	private String newPasswordType = "";
	
	private String newClassName = null;
	
	/**
	 * Stays UTF-8 unless a setter or the JSON settings supply another encoding name.
	 */
	private String encoding = "UTF-8";

	public boolean isValidateSchoolID() {
		return validateSchoolID;
	}

	public void setValidateSchoolID(boolean validateSchoolID) {
		this.validateSchoolID = validateSchoolID;
	}
	
	

	public boolean isDeleteEmptyCourses() {
		return deleteEmptyCourses;
	}

	public void setDeleteEmptyCourses(boolean deleteEmptyCourses) {
		this.deleteEmptyCourses = deleteEmptyCourses;
	}

	public boolean isDeleteEmptyProjects() {
		return deleteEmptyProjects;
	}

	public void setDeleteEmptyProjects(boolean deleteEmptyProjects) {
		this.deleteEmptyProjects = deleteEmptyProjects;
	}

	public boolean isDeleteEmptyClasses() {
		return deleteEmptyClasses;
	}

	public void setDeleteEmptyClasses(boolean deleteEmptyClasses) {
		this.deleteEmptyClasses = deleteEmptyClasses;
	}

	public String getImportID() {
		return importID;
	}

	public void setImportID(String importID) {
		this.importID = importID;
	}

	
	public String getUsersNotInCsv() {
		return usersNotInCsv;
	}

	public void setUsersNotInCsv(String usersNotInCsv) {
		this.usersNotInCsv = usersNotInCsv;
	}

	
	
	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getUsersInSystem() {
		return usersInSystem;
	}

	public void setUsersInSystem(String usersInSystem) {
		this.usersInSystem = usersInSystem;
	}

	public String getNewPasswordType() {
		return newPasswordType;
	}

	public void setNewPasswordType(String newPasswordType) {
		this.newPasswordType = newPasswordType;
	}

	public String getNewClassName() {
		return newClassName;
	}

	public void setNewClassName(String newClassName) {
		this.newClassName = newClassName;
	}
	
	

	public String getParentID() {
		return parentID;
	}

	public void setParentID(String parentID) {
		this.parentID = parentID;
	}

	
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Copies recognised keys from settings into the fields; unknown keys are ignored and missing
	 * keys leave fields untouched.
	 */
	public void doImport(JSONObject settings) {
		// A null object leaves every option as it was.
		if (settings == null) return;
		
		if (settings.get("validateSchoolID") != null) {
			// The value must be a JSON string. Boolean.parseBoolean gives true only for "true" in
			// any letter case, so "yes" or "1" set false. A JSON boolean arrives from json-simple
			// as Boolean, which makes the String cast throw ClassCastException.
			this.validateSchoolID = Boolean.parseBoolean((String) settings.get("validateSchoolID"));
		}
		
		if (settings.get("deleteEmptyCourses") != null) {
			this.deleteEmptyCourses = Boolean.parseBoolean((String) settings.get("deleteEmptyCourses"));
		}
		
		if (settings.get("deleteEmptyProjects") != null) {
			this.deleteEmptyProjects = Boolean.parseBoolean((String) settings.get("deleteEmptyProjects"));
		}
		
		if (settings.get("deleteEmptyClasses") != null) {
			this.deleteEmptyClasses = Boolean.parseBoolean((String) settings.get("deleteEmptyClasses"));
		}
		
		
		if (settings.get("importID") != null) {
			this.importID = (String) settings.get("importID");
		}
		
		if (settings.get("parentID") != null) {
			// An explicit JSON null looks the same as a missing key, so parentID cannot be cleared
			// back to null through this method.
			this.parentID = (String) settings.get("parentID");
		}
		
		if (settings.get("usersNotInCsv") != null) {
			this.usersNotInCsv = (String) settings.get("usersNotInCsv");
		}
		
		if (settings.get("loginName") != null) {
			this.loginName = (String) settings.get("loginName");
		}
		
		if (settings.get("usersInSystem") != null) {
			this.usersInSystem = (String) settings.get("usersInSystem");
		}
		
		if (settings.get("newPasswordType") != null) {
			this.newPasswordType = (String) settings.get("newPasswordType");
		}
		
		if (settings.get("newClassName") != null) {
			this.newClassName = (String) settings.get("newClassName");
		}
		
		if (settings.get("encoding") != null) {
			this.encoding = (String) settings.get("encoding");
		}
		
		
		
	}
}
