/*
 * Seeds a school with a fixed default set of access rules when it has none yet. A school whose
 * rule list already holds any entry is left untouched. Otherwise the rule strings are gathered
 * into a set and turned into a new ACLs object, which is attached to the school before
 * doCreateUpdate is called on it.
 */
package de.cysatro.vce;

import de.cysatro.vce.webservices.RequestException;
import de.cysatro.vce.world.ACLs;
import de.cysatro.vce.world.School;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds no state; its one static method works only on the School passed in.
 */
public class ACLManager {
    /**
     * The school must not be null, since getACLs is called on it first. This method throws no
     * RequestException itself, so one can only come from addACLsFromSet, setACLs or
     * doCreateUpdate.
     */
    public static void createDefaultACLs(School school) throws RequestException {
        ACLs acl = school.getACLs();

        // A null ACLs object and one with an empty list are treated alike and both get the full
        // default set, while a partial existing set is never topped up.
        if (acl == null || acl.getAcls().isEmpty()) {
            // Each entry has three fields split by '#', and in some the middle field carries a
            // second value after a dot. A HashSet keeps one copy of each string, so entries added
            // twice below count once and the order of the add calls does not change the result.
            Set<String> acls = new HashSet<String>();

            acls.add("421#1#99");
            acls.add("421#2#99");
            acls.add("421#1#902");
            acls.add("421#411#99");
            acls.add("421#431#70");
            acls.add("421#431#71");
            acls.add("421#431#72");
            acls.add("421#431#73");
            acls.add("421#431#74");
            acls.add("421#431#76");
            acls.add("421#431.661#99");

            acls.add("421#881#99");

            acls.add("421#311#99");
            acls.add("421#311#902");

            acls.add("421#321#99");

            acls.add("421#331#99");

            acls.add("421#341#99");

            acls.add("421#391#99");

            acls.add("421#392#99");

            acls.add("421#551#99");

            acls.add("421#661#99");

            acls.add("421#511#99");

            acls.add("421#521#99");

            acls.add("421#421#70");
            acls.add("421#421#71");
            acls.add("421#421#72");

            acls.add("421#421.771#72");

            acls.add("421#421#72");

            acls.add("421#901#70");

            acls.add("421#1.772#99");

            acls.add("421#381#99");

            acls.add("411#411#70");

            acls.add("411#311#70");
            acls.add("411#311#72");
            acls.add("411#311.551#71");
            acls.add("411#311.661#99");
            acls.add("411#311.431#71");
            acls.add("411#311.431#72");

            acls.add("411#321#70");
            acls.add("411#321#71");
            acls.add("411#321#72");
            acls.add("411#321.771#99");
            acls.add("411#321.431#76");

            acls.add("411#331#70");
            acls.add("411#331#71");
            acls.add("411#331#72");
            acls.add("411#331.771#99");
            acls.add("411#331.431#76");

            acls.add("411#341#70");
            acls.add("411#341#71");
            acls.add("411#341#72");
            acls.add("411#341.771#99");
            acls.add("411#341.431#76");

            acls.add("411#551#70");
            acls.add("411#551#71");
            acls.add("411#551#72");
            acls.add("411#551.771#99");
            acls.add("411#551#73");
            acls.add("411#551#74");

            acls.add("411#511#70");
            acls.add("411#511#71");
            acls.add("411#511#72");
            acls.add("411#511.771#99");
            acls.add("411#511#73");

            acls.add("411#661#72");
            acls.add("411#661.771#99");

            acls.add("411#391#70");
            acls.add("411#391#71");
            acls.add("411#391#72");
            acls.add("411#391.771#99");
            acls.add("411#391#73");
            acls.add("411#391.661#99");

            acls.add("411#392#70");
            acls.add("411#392#71");
            acls.add("411#392#72");
            acls.add("411#392.771#99");
            acls.add("411#392#73");
            acls.add("411#392.661#99");

            acls.add("411#431#70");
            acls.add("411#431#72");
            acls.add("411#431.771#99");

            acls.add("411#881#70");
            acls.add("411#881#72");
            acls.add("411#881#74");

            acls.add("411#1#70");
            acls.add("411#2#70");

            acls.add("411#411#70");

            acls.add("411#901#70");

            acls.add("411#511#99");

            acls.add("411#381#70");

            acls.add("431#431#70");

            acls.add("431#1#70");
            acls.add("431#2#70");

            acls.add("431#511#70");

            acls.add("431#311#70");

            acls.add("431#901#70");

            // A fresh ACLs object is filled from the set rather than the school's current one, so
            // a null ACLs on the school needs no special handling.
            ACLs newDef = new ACLs();
            newDef.addACLsFromSet(acls);

            school.setACLs(newDef);
            school.doCreateUpdate();
        }
    }
}
