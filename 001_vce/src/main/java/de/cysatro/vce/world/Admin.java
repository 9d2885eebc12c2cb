/*
 * Persists an administrator as a Person subtype in a joined table keyed by id, with admin type
 * codes and person flag priority.
 */
package de.cysatro.vce.world;

import de.cysatro.vce.type.VCEType;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;

@Entity
@PrimaryKeyJoinColumn(name="id")
public class Admin extends Person {

    public Admin() {
        setType(VCEType.ADMIN);
        setContainerType(VCEType.ADMIN_CONTAINER);
    }

    @Override
    public Integer getFlagPrioLevel() {
        return Flags.FLAG_PRIO_PERSON;
    }
}
