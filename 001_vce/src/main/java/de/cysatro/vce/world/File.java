/*
 * Persists a file record. Its create-or-update looks for an existing object with
 * findMatchingObject(true) and names a new, unnamed file "F" plus the millisecond timestamp. It
 * then stores the record, and only when a new record was created does it write that record to the
 * directory on a background thread.
 */
package de.cysatro.vce.world;

import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.webservices.RequestException;

import jakarta.persistence.Entity;

@Entity
public class File extends FileObject {

    public File() {
        setType(VCEType.FILE);
        setContainerType(VCEType.FILEPACK_CONTAINER);
    }

    @Override
    public Integer getFlagPrioLevel() {
        return Flags.FLAG_PRIO_NOTSET;
    }

    public MasterBean doCreateUpdate() throws RequestException {

        if (!findMatchingObject(true)) {
            setDoCreate(true);
            String newName = "F" + System.currentTimeMillis() + "";

            if (getName() == null) {
                setName(newName);
            }
        }

        createUpdateH2Object(true, false);

        // Updates to existing files skip the directory write.
        if(isDoCreate()) {
            executorService.execute(() -> {
                try {
                    vceEnv.getWorldController().immediateWrite2LDAP(this);
                } catch (Exception e) {
                    logger.error("Error writing to ldap: " + this, e);
                }
            });
        }

        return this;
    }

}
