package de.cysatro.vce.world;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;

@Entity
@PrimaryKeyJoinColumn(name = "id") public class Teacher extends Person {

	/**
	 * Fixed type and container codes for this subclass.
	 */
	public Teacher(){

		setType(411);
		setContainerType(41);
	}
	
	@Override public Integer getFlagPrioLevel() {

		return Flags.FLAG_PRIO_PERSON;
	}
}
