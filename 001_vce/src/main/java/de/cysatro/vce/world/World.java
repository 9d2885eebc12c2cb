/*
 * The school-level root entity, typed and contained as SCHOOL_CONTAINER, with SCHOOL added as a
 * related type; the constructor sets its name, DN and environment.
 */
package de.cysatro.vce.world;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.type.VCEType;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;

@Entity
@PrimaryKeyJoinColumn(name = "id")
public class World extends MasterBean {

	public World(String vceRealName, String vceDN, int vceType, VCEEnv vceEnv) {

		setType(VCEType.SCHOOL_CONTAINER);
		setContainerType(VCEType.SCHOOL_CONTAINER);
		setVceEnv(vceEnv);
		setName(vceRealName);
		setDN(vceDN);
		addRelatedType(VCEType.SCHOOL);
	}

	public World() {

		// used by database upon startup
	}

	@Override public Integer getFlagPrioLevel() {

		return Flags.FLAG_PRIO_WORLD;
	}
}
