package de.cysatro.vce.world;

import de.cysatro.vce.type.VCEType;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;

/**
 * This class represents a room, a group of computers.
 */
@Entity
@PrimaryKeyJoinColumn(name = "id")
public class Room extends MasterBean {
	/**
	 * Public class constructor 
	 */
	public Room() {
		// Every room is a group; the type codes are used as they stand.
		this.setType(VCEType.ROOM);
		this.setContainerType(VCEType.ROOM_CONTAINER);
		this.setGroup(true);
		this.addRelatedType(VCEType.WORKSTATION);
	}

	/**
	 * This method serves to set ACLs priorities including ACLs, sorting by that.
	 * @return the ACL priority flag level
	 * @see de.cysatro.vce.world.MasterBean#getFlagPrioLevel()
	 */
	@Override
	public Integer getFlagPrioLevel() {
		return Flags.FLAG_PRIO_NOTSET;
	}

	/**
	 * Finish the object creation / update by invoking the helper method for groups, i.e. persist
	 * @return the hollistic object (in fact this) as BaseBean
	 * @throws Exception
	 */
	public MasterBean doCreateUpdate() throws Exception {
		// Persistence goes entirely through the shared group helper, with no room-specific checks.
		return this.defaultGroupCreateUpdate();
	}

}
