package de.cysatro.vce.world;

import de.cysatro.vce.VCEEnv;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;

@Entity
@PrimaryKeyJoinColumn(name = "id")
public class World extends MasterBean {

	/**
	 * Root object: type and container type are both 1, and type 2 is registered as related.
	 */
	public World(String vceRealName, String vceDN, int vceType, VCEEnv vceEnv) {

		setType(1);
		setContainerType(1);
		setVceEnv(vceEnv);
		setName(vceRealName);
		setDN(vceDN);
		addRelatedType(2);
	}

	public World() {

		// used by database upon startup
	}

	@Override public Integer getFlagPrioLevel() {

		return Flags.FLAG_PRIO_WORLD;
	}
}
