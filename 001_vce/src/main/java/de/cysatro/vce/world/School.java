/*
 * School entity that carries settings plus four password policies kept as raw JSON text. The
 * constructor fixes its type, its container type and the related types it accepts. doCreateUpdate
 * marks the school for creation when no matching object is found, then persists it through
 * createUpdateH2Object. clone starts from a shallow super.clone, then gives the copy its own
 * settings map of cloned SettingBeans and its own parent and child sets. It also copies flags and
 * effective flags whose state is non-null, and re-applies the base properties one by one.
 */
package de.cysatro.vce.world;

import com.fasterxml.jackson.annotation.JsonRawValue;

import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.webservices.RequestException;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The class representing a school with its settings and password policies.
 */

@Entity
@PrimaryKeyJoinColumn(name = "id")
public class School extends SettingsObject implements Cloneable {
	
	@JsonRawValue
	@Column(columnDefinition = "JSON")
	private String studentPWDPolicy;
	
	/**
	 * Handled like the student policy: JSON column, written raw into serialized output.
	 */
	@JsonRawValue
	@Column(columnDefinition = "JSON")
	private String examStudentPWDPolicy;
	
	@JsonRawValue
	@Column(columnDefinition = "JSON")
	private String teacherPWDPolicy;
	
	@JsonRawValue
	@Column(columnDefinition = "JSON")
	private String adminPWDPolicy;

	/**
	 * Public class constructor 
	 */
	public School() {
		// Type and container type are set before any related type is added, all in the
		// constructor, so every new School starts with the same classification.
		this.setType(VCEType.SCHOOL);
		this.setContainerType(VCEType.SCHOOL_CONTAINER);
		this.addRelatedType(VCEType.WORKSTATION);
		this.addRelatedType(VCEType.TEACHER);
		this.addRelatedType(VCEType.EXAM_PUPIL);
		this.addRelatedType(VCEType.PUPIL);
		this.addRelatedType(VCEType.ADMIN);
		this.addRelatedType(VCEType.GRADE);
		this.addRelatedType(VCEType.COURSE);
		this.addRelatedType(VCEType.LECTURE);
		this.addRelatedType(VCEType.PROJECT);
		this.addRelatedType(VCEType.ROOM);
		this.addRelatedType(VCEType.APPLICATION);
		this.addRelatedType(VCEType.FILE);
		this.addRelatedType(VCEType.FILEPACK);
		this.addRelatedType(VCEType.RESERVATION);
		this.addRelatedType(VCEType.EXAM);
	}
	
	/**
	 * This method serves to set ACLs priorities including ACLs, sorting by that.
	 * @return the ACL priority flag level
	 * @see de.cysatro.vce.world.MasterBean#getFlagPrioLevel()
	 */
	@Override
	public Integer getFlagPrioLevel() {
		return Flags.FLAG_PRIO_SCHOOL;
	}
	
	/**
	 * Finish the object creation / update, i.e. persist
	 * @return the hollistic object (in fact this) as BaseBean
	 * @throws RequestException
	 */
	public MasterBean doCreateUpdate() throws RequestException {
		// Check if that object exists already (by itself or any other object from the same type group)
		if (!this.findMatchingObject(false)) {
			// findMatchingObject(false) returning false means no existing object matches, so the
			// doCreate flag is raised before persisting; when a match exists the flag is left as
			// it was.
			this.setDoCreate(true);				
		}

		// ... and now persist
		this.createUpdateH2Object(true, false);
		
		return this;
	}
	
	@Override
	public School clone() {
		try {
			// super.clone copies field references only; the steps below replace the settings,
			// parents and children so the copy does not share those containers with this school.
			School clonedSchool = (School) super.clone();
			HashMap<String, SettingBean> clonedSettings = new HashMap<String, SettingBean>();
			
			if (this.getSettings() != null) {
				for (Map.Entry<String, SettingBean> entry : getSettings().entrySet()) {
					// Each SettingBean is cloned per key, so editing a setting on the copy leaves
					// this school's settings unchanged.
					clonedSettings.put(entry.getKey(), entry.getValue().clone());
				}
			}
			
			clonedSchool.setSettings(clonedSettings);
			
			// Parents and children are copied, so the clone's sets change apart from this school's.
			Set<String> clonedParents = Collections.synchronizedSet(new HashSet<String>(this.getParents()));
			clonedSchool.setParents(clonedParents);
			
			Set<String> clonedChildren = Collections.synchronizedSet(new HashSet<String>(this.getChildren()));
			clonedSchool.setChildren(clonedChildren);
            
            // Entries whose Flag state is null are skipped; the others are put into the clone's
            // map as the same Flag objects, not copies.
            if (this.getFlags() != null) {
            	for (Map.Entry<String, Flag> entry : this.getFlags().entrySet()) {
                    if (entry.getValue().getState() != null) {
                        clonedSchool.getFlags().put(entry.getKey(), entry.getValue());
                    }
                }
            }
            
            // Effective flags follow the same rule: only entries with a non-null state are put.
            if (this.getEffectiveFlags() != null) {
            	for (Map.Entry<String, Flag> entry : this.getEffectiveFlags().entrySet()) {
                	if (entry.getValue().getState() != null) {
	                    clonedSchool.getEffectiveFlags().put(entry.getKey(), entry.getValue());
                	}
            	}
        	}
            
            //Alle Eigenschaften kopieren
            clonedSchool.setName(this.getName());
            clonedSchool.setDisplayName(this.getDisplayName());
            clonedSchool.setVceID(this.getVceID());
            clonedSchool.setFavorites(this.getFavorites());
            clonedSchool.setDN(this.getDN());
            clonedSchool.setCategory(this.getCategory());
            clonedSchool.setDescription(this.getDescription());
            clonedSchool.setReserved(this.getIsReserved());
            clonedSchool.setReservedBy(this.getReservedByID());
            clonedSchool.setDoCreate(this.isDoCreate());
            clonedSchool.setDoSkip(this.isDoSkip());
            clonedSchool.setDoSkipDelete(this.isDoSkipDelete());
            clonedSchool.setMessage(this.getMessage());
            clonedSchool.setMessageStatus(this.getMessageStatus());
            clonedSchool.setOwner(this.getOwner());
            clonedSchool.setDBPath(this.getDBPath());
            
            return clonedSchool;
		} catch (CloneNotSupportedException cns) {
			// The checked CloneNotSupportedException is turned into an unchecked AssertionError,
			// so clone() can override without a throws clause.
			throw new AssertionError();
		}
	}

	public String getStudentPWDPolicy() {
		return studentPWDPolicy;
	}

	public void setStudentPWDPolicy(String studentPWDPolicy) {
		this.studentPWDPolicy = studentPWDPolicy;
	}

	public String getTeacherPWDPolicy() {
		return teacherPWDPolicy;
	}

	public void setTeacherPWDPolicy(String teacherPWDPolicy) {
		this.teacherPWDPolicy = teacherPWDPolicy;
	}

	public String getAdminPWDPolicy() {
		return adminPWDPolicy;
	}

	public void setAdminPWDPolicy(String adminPWDPolicy) {
		this.adminPWDPolicy = adminPWDPolicy;
	}

	public String getExamStudentPWDPolicy() {
		return examStudentPWDPolicy;
	}

	public void setExamStudentPWDPolicy(String examStudentPWDPolicy) {
		this.examStudentPWDPolicy = examStudentPWDPolicy;
	}	
}
