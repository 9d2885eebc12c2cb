/*
 * Describes an application entry as a MasterBean subtype with path and link path lists, a subtype
 * string, and a dependency list kept only in memory. doCreateUpdate decides whether a new record
 * is needed, gives it a generated name when none is set, and then stores it through
 * createUpdateH2Object.
 */
package de.cysatro.vce.world;

import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.webservices.RequestException;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.List;

@Entity
@PrimaryKeyJoinColumn(name="id")
public class Application extends MasterBean {

    private List<String> path;
    private List<String> linkPath;
    /**
     * Transient, so dependencies are not persisted and are gone once the object is reloaded.
     */
    @Transient
    private List<MasterBean> dependsOn;

    private String subtype;

    public Application() {
        setType(VCEType.APPLICATION);
        setContainerType(VCEType.APPLICATION_CONTAINER);
    }


    @Override
    public Integer getFlagPrioLevel() {
        return Flags.FLAG_PRIO_NOTSET;
    }

    /**
     * If findMatchingObject(false) finds no existing record, the object is marked for creation. A
     * still-unnamed object is named "A" followed by the current millisecond timestamp before it is
     * stored.
     */
    public MasterBean doCreateUpdate(ArrayList<String> members) throws RequestException {
        if (!findMatchingObject(false)) {
            setDoCreate(true);
            String newName = "A" + System.currentTimeMillis() + "";

            if (getName() == null) {
                setName(newName);
            }
        }

        createUpdateH2Object(true, false);
        return this;
    }

    public List<String> getPath() {
        return path;
    }

    public void setPath(ArrayList<String> path) {
        this.path = path;
    }


    public List<String> getLinkPath() {
        return linkPath;
    }

    public void setLinkPath(ArrayList<String> linkPath) {
        this.linkPath = linkPath;
    }

    public List<MasterBean> getDependsOn() {
        return dependsOn;
    }

    public void setDependsOn(ArrayList<MasterBean> dependsOn) {
        this.dependsOn = dependsOn;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }
}
