/*
 * Stores one access rule as a JPA entity made of four integer codes: source type, target type,
 * target subtype and access type. The class only keeps and formats these codes and gives them no
 * meaning. It does not override equals or hashCode, so two rules with the same codes are still
 * separate entries in a hash set.
 */
package de.cysatro.vce.world;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Transient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Entity
public class ACL implements Cloneable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;


    private int sourceType;
    private int targetType;
    private int targetSubType;
    private int accessType;

    @Transient
    final static Logger logger = LogManager.getLogger(ACL.class.getName());

    /**
     * No-argument constructor required by JPA to build instances for rows loaded from the
     * database.
     */
    protected ACL() {
    }

    public ACL(int sourceType, int targetType, int targetSubType, int accessType) {
        this.sourceType = sourceType;
        this.targetType = targetType;
        this.targetSubType = targetSubType;
        this.accessType = accessType;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public int getTargetType() {
        return targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public int getAccessType() {
        return accessType;
    }

    public void setAccessType(int accessType) {
        this.accessType = accessType;
    }

    public int getTargetSubType() {
        return targetSubType;
    }

    public void setTargetSubType(int targetSubType) {
        this.targetSubType = targetSubType;
    }

    /**
     * Builds the text form source#target#access and adds .subtype to the target only when the
     * subtype is positive. For example, (1, 5, 3, 2) gives "1#5.3#2", while subtype 0 or -1 gives
     * "1#5#2".
     */
    public String getACLString() {
        String targetString = "";
        if (targetSubType > 0) {
            targetString = targetType + "." + targetSubType;
        } else {
            targetString = "" + targetType;
        }

        return sourceType + "#" + targetString + "#" + accessType;
    }

    @Override
    public String toString() {
        return getACLString();
    }
}
