/*
 * Keeps a persisted set of access rules and converts them between text, JNDI directory attributes
 * and other rule sets. Rules come in from a set of strings, from the values of a directory
 * attribute, or from another ACLs object. Both text paths parse the source#target[.subtype]#access
 * format that ACL.getACLString writes, so an attribute made by getAclsAttribute can be read back
 * by the Attribute constructor. The methods that change or export rules synchronize on this
 * object, and the set itself is a synchronized wrapper. Malformed entries are logged and skipped;
 * they do not stop the rest of the import.
 */
package de.cysatro.vce.world;

import de.cysatro.vce.type.VCEType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Transient;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Entity
public class ACLs implements Cloneable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owned rules: with cascade and orphanRemoval, removing an ACL from this set deletes its row
     * once the change is persisted, and eager fetching loads all rules with their holder.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinTable(name = "acls_acl",  joinColumns = @JoinColumn(name="acls_id"), inverseJoinColumns = @JoinColumn(name = "acl_id"))
    private Set<ACL> acls = Collections.synchronizedSet(new HashSet<ACL>());

    @Transient
    private int type;

    @Transient
    final static Logger logger = LogManager.getLogger(ACLs.class.getName());

    public static String EFFECTIVE_ACLS_STRING = "vceEffectiveACLs";

    public ACLs() {
        setType(VCEType.ACLS);
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Passing -1 as the source type imports every rule of the attribute without filtering by
     * source.
     */
    public ACLs(Attribute aclAttr) {
        setType(VCEType.ACLS);
        acls = Collections.synchronizedSet(new HashSet<ACL>());
        addACLsFromLDAP(aclAttr, -1);
    }

    public synchronized void addACLsFromSet(Set<String> aclSet) {
        for (String aclValue : aclSet) {
            try {
                if (aclValue != null && aclValue.length() > 0) {
                    String[] tokens = aclValue.split("#");
                    // For example, "3#12.4#7" yields ACL(3, 12, 4, 7) and "3#12#7" has no dot, so
                    // it yields subtype -1. Strings with two or four fields fail this check and
                    // are logged.
                    if (tokens.length == 3) {
                        int entrySourceType = Integer.parseInt(tokens[0]);
                        int targetType;
                        int targetSubType;

                        if (tokens[1].contains(".")) {
                            targetType = Integer.parseInt(tokens[1].split("\\.")[0]);
                            targetSubType = Integer.parseInt(tokens[1].split("\\.")[1]);
                        } else {
                            targetType = Integer.parseInt(tokens[1]);
                            targetSubType = -1;
                        }

                        // Each parsed string creates a new ACL, and ACL keeps object identity in
                        // the set, so the same string added twice leaves two rules.
                        acls.add(new ACL(entrySourceType, targetType, targetSubType, Integer.parseInt(tokens[2])));
                    } else {
                        logger.error("Error parsing ACL: " + aclValue);
                    }
                }
            } catch (Exception e) {
                // A non-numeric token, or a target like "12." that leaves no subtype token, ends
                // here; only this entry is dropped and the loop goes on.
                logger.error("Error constructing ACL object: " + e.getMessage());
            }
        }
    }



    /**
     * Parses the same way as addACLsFromSet, but reads the attribute values by index. It keeps
     * only rules whose source type equals sourceType, or all rules when sourceType is negative.
     */
    public synchronized void addACLsFromLDAP(Attribute aclAttr, int sourceType) {
        if (aclAttr != null && aclAttr.size() > 0) {
            for (int i = 0; i < aclAttr.size(); i++) {
                try {
                    String aclValue = (String) aclAttr.get(i);
                    if (aclValue != null && aclValue.length() > 0) {
                        String[] tokens = aclValue.split("#");
                        if (tokens.length == 3) {
                            int entrySourceType = Integer.parseInt(tokens[0]);
                            int targetType;
                            int targetSubType;

                            if (tokens[1].contains(".")) {
                                targetType = Integer.parseInt(tokens[1].split("\\.")[0]);
                                targetSubType = Integer.parseInt(tokens[1].split("\\.")[1]);
                            } else {
                                targetType = Integer.parseInt(tokens[1]);
                                targetSubType = -1;
                            }

                            if (sourceType == entrySourceType || sourceType < 0) {
                                acls.add(new ACL(entrySourceType, targetType, targetSubType, Integer.parseInt(tokens[2])));
                            }
                        } else {
                            logger.error("Error parsing ACL: " + aclValue);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error constructing ACL object: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Copies another holder's rules with the same source filter as addACLsFromLDAP. Each rule is
     * built anew, so this holder gets its own ACL instances instead of sharing the other holder's.
     */
    public synchronized void addACLs(ACLs addAcls, int sourceType) {
        if (addAcls != null && addAcls.getAcls().size() > 0) {
            for (ACL aclValue : addAcls.getAcls()) {
                try {
                    int entrySourceType = aclValue.getSourceType();
                    int targetType = aclValue.getTargetType();
                    int targetSubType = aclValue.getTargetSubType();

                    if (sourceType == entrySourceType || sourceType < 0) {
                        acls.add(new ACL(entrySourceType, targetType, targetSubType, aclValue.getAccessType()));
                    }

                } catch (Exception e) {
                    logger.error("Error constructing ACL object: " + e.getMessage());
                }
            }
        }
    }


    public synchronized Attribute getAclsAttribute(String attrName) {
        // A BasicAttribute built this way is unordered and ignores a value it already holds, so
        // rules with the same text appear only once.
        Attribute attr = new BasicAttribute(attrName);
        for (ACL acl : acls) {
            attr.add(acl.getACLString());
        }
        return attr;
    }

    public Attribute getAclsAttribute() {
        return getAclsAttribute("vceACLs");
    }

    public Set<ACL> getAcls() {
        return acls;
    }

    public void setAcls(Set<ACL> acls) {
        // Wraps the given set instead of copying it; the wrapper locks on itself, not on this ACLs
        // object.
        this.acls = Collections.synchronizedSet(acls);
    }

    @Override
    public synchronized String toString() {
        String aclString = "";

        // Puts "|" after each rule, giving e.g. "1#5#2|3#12.4#7|", and returns an empty string
        // when there are no rules.
        for (ACL acl : acls) {
            aclString += acl + "|";
        }

        return aclString;
    }
}
