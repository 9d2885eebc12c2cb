/*
 * A Person entity whose type is pupil and container type is pupil container, using the same person
 * flag priority as Teacher.
 */
package de.cysatro.vce.world;

import de.cysatro.vce.type.VCEType;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;

@Entity
@PrimaryKeyJoinColumn(name = "id") public class Student extends Person {

	public Student(){

		setType(VCEType.PUPIL);
		setContainerType(VCEType.PUPIL_CONTAINER);
	}

	@Override public Integer getFlagPrioLevel() {

		return Flags.FLAG_PRIO_PERSON;
	}

}
