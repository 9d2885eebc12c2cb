/*
 * Imports pupils, teachers and grades for one school from Active Directory over LDAP into the
 * world model. The constructor reads a sync switch per type from the school's settings and, for
 * each one enabled, schedules a recurring ADSyncJob and runs importObjects once straight away.
 * importObjects reads the connection settings, binds with LdapConnector, searches the type's base,
 * and turns each result into a new bean of the mapped type that is then created or updated. For
 * grades it also fetches each member and links matching pupils as children.
 */
package de.cysatro.vce.plugins.vault;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.cronjobs.ADSyncJob;
import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.world.Grade;
import de.cysatro.vce.world.MasterBean;
import de.cysatro.vce.world.Person;
import de.cysatro.vce.world.WorldController;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eltalio.ldap.LdapConnector;

public class ADPlugin extends DirectoryPlugin {

    VCEEnv vceEnv;
    final static Logger logger = LogManager.getLogger(ADPlugin.class.getName());
    String schoolID;

    public ADPlugin(VCEEnv vceEnv, String schoolID) {

        this.vceEnv = vceEnv;
        this.schoolID = schoolID;

        // One try covers all three types, so an exception while setting up one type skips the
        // types after it and is only logged.
        try {
            if (Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(schoolID, "module.ad.student.doSync"))) {
                // The cron strings have a seconds field first and the ? marker; 0 10/15 fires at
                // second 0 of minutes 10, 25, 40 and 55 each hour, and teachers and grades run the
                // same cycle two and four minutes later.
                vceEnv.getSchedulerController().addJob("ADSync Students","UPDATE", "0 10/15 * ? * *", null, null, ADSyncJob.class, VCEType.PUPIL);
                importObjects(VCEType.PUPIL);
            }

            if (Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(schoolID, "module.ad.teacher.doSync"))) {
                vceEnv.getSchedulerController().addJob("ADSync Teacher","UPDATE", "0 12/15 * ? * *", null, null, ADSyncJob.class, VCEType.TEACHER);
                importObjects(VCEType.TEACHER);
            }

            if (Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(schoolID, "module.ad.grade.doSync"))) {
                vceEnv.getSchedulerController().addJob("ADSync Grades","UPDATE", "0 14/15 * ? * *", null, null, ADSyncJob.class, VCEType.GRADE);
                importObjects(VCEType.GRADE);
            }

        } catch (Exception e) {
            logger.error("AD plugin error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void importObjects(int vceType) {
        try {

            String ldapHost = vceEnv.getSettingsManager().getStringSetting(schoolID, "module.ad.host");
            String ldapPort = vceEnv.getSettingsManager().getStringSetting(schoolID, "module.ad.port");
            String ldapUser = vceEnv.getSettingsManager().getStringSetting(schoolID, "module.ad.user");
            String ldapPass = vceEnv.getSettingsManager().getStringSetting(schoolID, "module.ad.password");
            boolean ldapUseSSL = Boolean.parseBoolean(vceEnv.getSettingsManager().getStringSetting(schoolID, "module.ad.useSSL"));

            String url = ((ldapUseSSL) ? "ldaps" : "ldap") + "://" + ldapHost + ":" + ldapPort;

            logger.trace("AD LDAP Url: " + url);

            // A user name without a backslash is qualified with the domain setting, e.g. jdoe with
            // domain SCHOOL becomes SCHOOL\jdoe; names that already hold one are kept as they are.
            if (ldapUser != null && !ldapUser.contains("\\")) {
                ldapUser = vceEnv.getSettingsManager().getStringSetting(schoolID, "module.ad.domain")
                        + '\\' + ldapUser;
            }

            logger.debug("Try bind: " + ldapUser + " to " + url);

            LdapConnector ldapConnector = new LdapConnector(ldapUser, ldapPass, new String[]{url}, ldapUseSSL);

            String base = "";
            String filter = "";

            // Any other type code leaves base and filter empty, and the search still runs with
            // them.
            switch (vceType) {
                case VCEType.GRADE:
                    base = vceEnv.getSettingsManager().getStringSetting(schoolID, "module.ad.grade.base");
                    filter = "objectclass=group";
                    break;
                case VCEType.TEACHER:
                    base = vceEnv.getSettingsManager().getStringSetting(schoolID, "module.ad.teacher.base");
                    filter = "objectClass=user";
                    break;
                case VCEType.PUPIL:
                    base = vceEnv.getSettingsManager().getStringSetting(schoolID, "module.ad.student.base");
                    filter = "objectclass=user";
                    break;
            }

            if (ldapConnector.isConnected()) {
                logger.debug("Connected to AD via LDAP: " + url);
            }

            logger.debug("Searching in AD at: " + base);
            logger.debug("Searching in AD for: " + filter);

            ArrayList<SearchResult> results = ldapConnector.searchRecursivePaged(base, filter, null, 1000);

            logger.debug("Found # objects: " + results.size());

            for (SearchResult res : results) {
                logger.debug("Syncing AD object: " + res.getNameInNamespace());
                Attributes attrs = res.getAttributes();

                // A fresh bean of the class mapped to the type code is built through its
                // no-argument constructor for each result.
                MasterBean newObject = VCEType.typeMap.get(vceType).getDeclaredConstructor().newInstance();
                newObject.setSchoolID(schoolID);

                // displayName is preferred and CN is the fallback; the other attributes are
                // optional and simply stay unset when absent.
                if (attrs.get("displayName") != null) {
                    newObject.setDisplayName((String) attrs.get("displayName").get(0));
                } else {
                    newObject.setDisplayName((String) attrs.get("CN").get(0));
                }

                if (attrs.get("userPrincipalName") != null) {
                    newObject.setVceID((String) attrs.get("userPrincipalName").get(0));
                }

                if (attrs.get("samAccountName") != null) {
                    newObject.setName((String) attrs.get("samAccountName").get(0));
                }

                // The description carries the import time in epoch milliseconds, so it changes on
                // every sync.
                newObject.setDescription("AD IMPORT " + System.currentTimeMillis());
                newObject.setLastSync();

                if (newObject instanceof Person) {
                    if (attrs.get("sn") != null) {
                        ((Person) newObject).setSN((String) attrs.get("sn").get(0));
                    }

                    if (attrs.get("givenName") != null) {
                        ((Person) newObject).setGivenName((String) attrs.get("givenName").get(0));
                    }

                    if (attrs.get("mail") != null) {
                        ((Person) newObject).setMail((String) attrs.get("mail").get(0));
                    }

                    ((Person) newObject).doCreateUpdate();
                }

                // The grade is stored before its members are linked, and grade and pupil are saved
                // again after every link.
                if (newObject instanceof Grade) {
                    ((Grade) newObject).doCreateUpdate();

                    if (attrs.get("member") != null) {
                        NamingEnumeration<?> nenum = attrs.get("member").getAll();
                        while (nenum.hasMore()) {
                            String adDN = (String) nenum.next();
                            // Each member DN is fetched separately; only members with a
                            // userPrincipalName can be matched, and only against objects of the
                            // pupil type.
                            Attributes uattrs = ldapConnector.getAttribute(adDN);
                            if (uattrs.get("userPrincipalName") != null) {
                                List<MasterBean> matchedObjects = vceEnv.getWorldController().searchObjects(schoolID,
                                        (String) uattrs.get("userPrincipalName").get(0),
                                        VCEType.PUPIL, WorldController.SEARCH_ID_AND_TYPE, 100, 0);
                                // Every match gets the grade as parent and is added as its child;
                                // a userPrincipalName that matches nothing adds no link.
                                for (MasterBean bean : matchedObjects) {
                                    bean.addParent(newObject);
                                    ((Person) bean).doCreateUpdate();
                                    newObject.addChild(bean);
                                    ((Grade) newObject).doCreateUpdate();
                                }
                            }
                        }
                    }
                }

                logger.debug("Imported: " + newObject);
            }

        } catch (Exception e) {
            // Any failure ends the whole import for this type; objects already saved stay, and the
            // error is only logged.
            logger.error("Failed AD import: " + e.getMessage());
        }
    }
}
