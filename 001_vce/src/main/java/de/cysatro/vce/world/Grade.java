/*
 * Persisted group entity whose constructor sets grade type, a grade container and pupils as
 * related type; it reports flag priority 10 and uses the shared group create/update routine.
 */
package de.cysatro.vce.world;

import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.webservices.RequestException;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;

@Entity
@PrimaryKeyJoinColumn(name="id")
public class Grade extends MasterBean {
	
	public Grade() {
		super();
		this.setType(VCEType.GRADE);
		this.setContainerType(VCEType.GRADE_CONTAINER);
		this.setGroup(true);
		this.addRelatedType(VCEType.PUPIL);
	}
	
	@Override
	public Integer getFlagPrioLevel() {
		return Flags.FLAG_PRIO_GRADE;
	}

	public MasterBean doCreateUpdate() throws RequestException {
		return defaultGroupCreateUpdate();
	}
}
