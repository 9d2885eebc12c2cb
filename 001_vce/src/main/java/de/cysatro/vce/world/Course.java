/*
 * Persists a course as a group MasterBean with pupil as its related type and lesson-level flag
 * priority; creating or updating it goes through the shared defaultGroupCreateUpdate routine.
 */
package de.cysatro.vce.world;

import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.webservices.RequestException;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;

@Entity
@PrimaryKeyJoinColumn(name="id")
public class Course extends MasterBean {

    public Course() {
        setType(VCEType.COURSE);
        setContainerType(VCEType.COURSE_CONTAINER);
        setGroup(true);
        addRelatedType(VCEType.PUPIL);
    }

    @Override
    public Integer getFlagPrioLevel() {
        return Flags.FLAG_PRIO_LESSON;
    }

    public MasterBean doCreateUpdate() throws RequestException {
        return defaultGroupCreateUpdate();
    }
}
