package de.cysatro.vce.world;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;

@Entity
@PrimaryKeyJoinColumn(name="id")
public class Exam extends Reservation {

    /**
     * Registered as a group reservation with five related type codes. Its flag priority is the
     * exam level.
     */
    public Exam() {
        setType(391);
        setContainerType(39);
        setGroup(true);
        addRelatedType(392);
        addRelatedType(431);
        addRelatedType(411);
        addRelatedType(381);
        addRelatedType(881);
    }

    @Override
    public Integer getFlagPrioLevel() {
        return Flags.FLAG_PRIO_EXAM;
    }
}
