package de.cysatro.vce.world;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

/**
 * One flag of an object (cddvd, internet, login, ...): its state and the objID of the object it
 * was taken from.
 */
@Entity
public class Flag {

	@JsonIgnore
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String name;
	private Boolean state;
	private String sourceID;

	protected Flag() {
	}

	public Flag(String name, Boolean state, String sourceID) {
		this.name = name;
		this.state = state;
		this.sourceID = sourceID;
	}

	public String getName() {
		return name;
	}

	public Boolean getState() {
		return state;
	}

	public void setState(Boolean state) {
		this.state = state;
	}

	public String getSourceID() {
		return sourceID;
	}

	public void setSourceID(String sourceID) {
		this.sourceID = sourceID;
	}
}
