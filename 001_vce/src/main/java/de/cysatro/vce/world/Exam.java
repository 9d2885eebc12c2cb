/*
 * Persists an exam as a group Reservation with exam type codes, exam flag priority, and related
 * types exam pupil, pupil, teacher, room and workstation.
 */
package de.cysatro.vce.world;

import de.cysatro.vce.type.VCEType;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;

@Entity
@PrimaryKeyJoinColumn(name="id")
public class Exam extends Reservation {

    public Exam() {
        setType(VCEType.EXAM);
        setContainerType(VCEType.EXAM_CONTAINER);
        setGroup(true);
        addRelatedType(VCEType.EXAM_PUPIL);
        addRelatedType(VCEType.PUPIL);
        addRelatedType(VCEType.TEACHER);
        addRelatedType(VCEType.ROOM);
        addRelatedType(VCEType.WORKSTATION);
    }

    @Override
    public Integer getFlagPrioLevel() {
        return Flags.FLAG_PRIO_EXAM;
    }
}
