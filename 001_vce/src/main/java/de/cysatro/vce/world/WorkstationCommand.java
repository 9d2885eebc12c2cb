/*
 * A Command entity that can also carry a workstation fingerprint; the four-argument constructor
 * leaves the fingerprint null.
 */
package de.cysatro.vce.world;

import jakarta.persistence.Entity;

import java.util.Date;

@Entity
public class WorkstationCommand extends Command {

	private String fingerprint;
	
	/**
	 * JPA needs a no-argument constructor to instantiate the entity when loading it.
	 */
	protected WorkstationCommand(){}
	
	public WorkstationCommand(String command, String state, Date validTo, String params, String fingerprint) {
		super(command, state, validTo, params);
		this.fingerprint = fingerprint;
	}
	
	public WorkstationCommand(String command, String state, Date validTo, String params) {
		super(command, state, validTo, params);
	}
	
	
	public String getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}
}
