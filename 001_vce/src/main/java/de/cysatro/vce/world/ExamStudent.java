/*
 * Creates and maintains the separate account a user gets for an exam. The constructor copies the
 * user's names with EX prefixes, attaches the account to the user's school and calls
 * updateAttributesAndManager. That method sets the school, password and manager, stores the
 * account, links the user to it, and then writes the account to the directory on a background
 * thread. setExamHome is a later step that creates the exam directory under the school's exam path
 * and stores it as the account's home.
 */
package de.cysatro.vce.world;

import de.cysatro.vce.type.VCEType;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.Transient;

import java.io.IOException;
import java.security.SecureRandom;

@Entity
@PrimaryKeyJoinColumn(name="id")
public class ExamStudent extends Person {

    @Transient
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Used whenever the exam carries no password or an empty one: a new random password, so each
     * exam account gets its own.
     */
    public static String newDefaultPassword() {
        // Prints the random long as unsigned, so the digits never start with a minus sign and
        // there are at most 20 of them.
        return Long.toUnsignedString(RANDOM.nextLong()) + "PWD";
    }

    /**
     * Used by JPA when loading rows; unlike the other constructor, it sets only the type codes.
     */
    public ExamStudent() {
        setType(VCEType.EXAM_PUPIL);
        setContainerType(VCEType.EXAM_CONTAINER);
    }

    /**
     * Creates the exam account belonging to the given user
     */
    public ExamStudent(MasterBean user, MasterBean exam) throws Exception {
        setType(VCEType.EXAM_PUPIL);
        setContainerType(VCEType.EXAM_CONTAINER);

        // With a null user, only the type codes are set and nothing is stored.
        if(user != null) {
            setDisplayName("(EX) " + user.getDisplayName());
            // The user must be a Person, otherwise these casts throw ClassCastException.
            setGivenName(((Person)user).getGivenName());
            setSN(((Person)user).getSN());
            setName("EX_" + user.getName());
            addParent(vceEnv.getWorldController().getObject(user.getSchoolID()));
            updateAttributesAndManager(user, exam);
        }
    }

    /**
     * Takes school, password and manager from user and exam, stores the account and links it to the user
     */
    public void updateAttributesAndManager(MasterBean user, MasterBean exam) throws Exception {
        setSchoolID(user.getSchoolID());

        // The exam must be a Reservation, otherwise the cast throws ClassCastException.
        if(((Reservation)exam).getPassword() != null && ((Reservation)exam).getPassword().length() > 0) {
            logger.debug("Setting exam password: " + getDisplayName());
            setPassword(((Reservation)exam).getPassword());
        } else {
            logger.debug("Setting default user password: " + getDisplayName());
            setPassword(newDefaultPassword());
        }

        // The account is stored before the user is updated, so the user's examObject is read from
        // this account's objID after doCreateUpdate has run.
        setManager(user.getObjID());
        doCreateUpdate();

        ((Person)user).setExamObject(getObjID());
        ((Person)user).doCreateUpdate();

        // The directory write runs on a background thread, so the method returns before it
        // finishes and a failure is only logged.
        executorService.execute(() -> {
            try {
                vceEnv.getWorldController().immediateWrite2LDAP(this);
            } catch (Exception e) {
                logger.error("Error writing to ldap: " + this, e);
            }
        });
    }

    @Override
    public Integer getFlagPrioLevel() {
        return Flags.FLAG_PRIO_PERSON;
    }

    /**
     * For example, exam path "/exams", resName "R1" and name "EX_u1" give "/exams/R1/EX_u1". If
     * creating the directory fails, this is only logged and the later steps still run.
     */
    public void setExamHome(String resName) {
        try {
            String examHome = null;
            String homeBase = vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).getExamPath();
            examHome = homeBase + "/" + resName + "/" + getName();

            if(vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).createDirectory(examHome)) {
                logger.debug("Created home for: " + getDisplayName() + " at: " + examHome);
            } else {
                logger.error("Failed creating home for: " + getDisplayName() + " at: " + examHome);
            }

            // With the NSS setting, the NDS home attribute gets volume#0#path with backslashes;
            // with any other value, the plain exam path becomes the home directory.
            if(vceEnv.getSettingsManager().getStringSetting(getSchoolID(), "files.base.type").equalsIgnoreCase("NSS")) {
                String homeDirValue = vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).getNSSVolume(this) + "#0#" +
                        vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).getNSSPath(this).replace('/', '\\') + "\\" + resName + "\\" + getName();

                logger.debug("NSS Homedir: " + homeDirValue);
                setNdsHomeDirectory(homeDirValue);
            } else {
                setHomeDirectory(examHome);
            }

            // Saved before permissions are set and before the background directory write reads the
            // new home values.
            createUpdateH2Object(true, true);

            vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).setPermissions(examHome, this, "RWCEMF");

            executorService.execute(() -> {
                try {
                    vceEnv.getWorldController().immediateWrite2LDAP(this);
                } catch (Exception e) {
                    logger.error("Error writing to ldap: " + this, e);
                }
            });
        } catch (IOException e) {
            logger.error("Failed to set exam homedir: " + e.getMessage());
        } catch (Exception e) {
            // Every exception is logged by its message only, so this method never throws to its
            // caller.
            logger.error("Failed to set exam homedir: " + e.getMessage());
        }
    }
}
