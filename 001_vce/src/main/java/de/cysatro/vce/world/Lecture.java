/*
 * Persisted group entity whose constructor sets lecture type, a lecture container and pupils as
 * related type; it reports the lesson flag priority 15 and uses the shared group create/update
 * routine.
 */
package de.cysatro.vce.world;

import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.webservices.RequestException;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;

@Entity
@PrimaryKeyJoinColumn(name="id")
public class Lecture extends MasterBean {
	
	public Lecture() {
		super();
		this.setType(VCEType.LECTURE);
		this.setContainerType(VCEType.LECTURE_CONTAINER);
		this.setGroup(true);
		this.addRelatedType(VCEType.PUPIL);
	}

	@Override
	public Integer getFlagPrioLevel() {
		return Flags.FLAG_PRIO_LESSON;
	}
	
	public MasterBean doCreateUpdate() throws RequestException {
		return defaultGroupCreateUpdate();
	}
}
