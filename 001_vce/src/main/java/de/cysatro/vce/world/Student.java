package de.cysatro.vce.world;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;

@Entity
@PrimaryKeyJoinColumn(name = "id") public class Student extends Person {

	/**
	 * Fixed type and container codes for this subclass.
	 */
	public Student(){

		setType(431);
		setContainerType(43);
	}

	@Override public Integer getFlagPrioLevel() {

		return Flags.FLAG_PRIO_PERSON;
	}

}
