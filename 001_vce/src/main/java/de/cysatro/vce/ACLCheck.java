package de.cysatro.vce;

import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.webservices.AlertException;
import de.cysatro.vce.webservices.DispatcherServlet;
import de.cysatro.vce.webservices.EndPointHandler;
import de.cysatro.vce.webservices.RequestException;
import de.cysatro.vce.world.ACL;
import de.cysatro.vce.world.ACLs;
import de.cysatro.vce.world.MasterBean;
import de.cysatro.vce.world.School;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Class used for checking if a request is allowed by the connected ACLs<br>
 */
public class ACLCheck {

    private VCEEnv env = null;

    static final Logger logger = LogManager.getLogger(ACLCheck.class.getName());

    public ACLCheck(VCEEnv env) {
        this.env = env;
    }

    /**
     * Check whether the specified request based on the source and target can be processed based on the specified location
     *
     * @param sourceBean the client/admin bean which should cause the action
     * @param request    the request send with all parameters
     * @param location   the service that is called
     * @return true if access is allowed, false otherwise
     * @throws RequestException if a token is required but the token parameter is missing
     */
    public boolean isEntitled(MasterBean sourceBean, HttpServletRequest request, String location) throws RequestException {

        boolean hasAccess = false;
        String targets = "";
        String token = null;
        int vceType = -1;
        boolean typesGranted = true;

        location = location.replaceAll(request.getContextPath(), "");
        String ipAddress = request.getHeader("X-FORWARDED-FOR");

        if (ipAddress == null) {
            ipAddress = request.getRemoteAddr();
        }

        // check if we have a single ID or multiple IDs (from endpoint handler)
        ArrayList<MasterBean> targetBeans = new ArrayList<MasterBean>();

        try {
            MasterBean entry = EndPointHandler.getEntryByID(request);

            if (entry != null) {
                targetBeans.add(entry);
            }
        } catch (Exception e) {
            // Ignoring an error, parameter ID simply does not exist
        }

        try {
            ArrayList<MasterBean> list = EndPointHandler.getEntriesByIDs(request);

            if (list.size() > 0) {
                targetBeans.addAll(list);
            }
        } catch (Exception e) {
            // Ignoring errors. Parameter IDs simply do not exist
        }

        try {
            if (location.contains("createReservation")) {
                vceType = VCEType.EXAM;
            } else if (location.contains("createFilepack")) {
                vceType = VCEType.FILEPACK;
            } else {
                vceType = Integer.parseInt(request.getParameter("vceType"));
            }

        } catch (Exception e) {
            // Ignoring an error. vce type does not exist as parameter
        }

        int accessType = 0;

        try {
            accessType = this.getLocationAccessType(location);
        } catch (AlertException e) {
            logger.debug("AlertException!!!");
            return false;
        }

        try {
            /*
             * This block is used when checkout of multiple objects at once is allowed. Then the endpoint handler does not
             * provide the targets, but only the vce type of the objects. Thus we fetch the objects from the ids parameter and
             * set them as targets here. TODO probably should do this for the other targeted objects too?
             */
            if (vceType != VCEType.SCHOOL && vceType != VCEType.EXAM && vceType != VCEType.RESERVATION && vceType != VCEType.FILEPACK && (accessType == VCEType.ACCESS_TYPE_CREATE || accessType == VCEType.ACCESS_TYPE_MODIFY)) {

                JSONArray objs = EndPointHandler.getArrayByName("objects", request);

                if (objs != null && objs.size() > 0) {

                    vceType = Integer.parseInt("" + (((JSONObject) objs.get(0)).get("vceType")));
                    ACLs sourceACLs = sourceBean.getEffectiveACLs(sourceBean.getType());

                    for (Object obj : objs) {
                        JSONObject jobj = (JSONObject) obj;
                        // this can be null
                        MasterBean target = jobj.get("objectID") != null
                                ? VCEEnv.fromServletContext(request).getDbHelper().getObject(jobj.get("objectID").toString())
                                : null;
                        if (target != null) {
                            targetBeans.add(target);
                        } else {
                            // an object to create: the source must be allowed to create its type
                            int objType = Integer.parseInt("" + jobj.get("vceType"));
                            boolean typeGranted = false;
                            for (ACL acl : sourceACLs.getAcls()) {
                                if (acl.getSourceType() == sourceBean.getType() && (acl.getAccessType() == VCEType.ACCESS_TYPE_CREATE || acl.getAccessType() == VCEType.ACCESS_TYPE_ALL) && objType == acl.getTargetType()) {
                                    typeGranted = true;
                                }
                            }
                            typesGranted = typesGranted && typeGranted;
                        }
                    }
                }
            }

        } catch (Exception e) {
            logger.warn("Could not fetch vceType!");
        }

        // fetch token, if available
        token = EndPointHandler.getRequestToken(request);

        /**
         * if this is a token request (access type 75) or a request without a
         * source bean, we only check for the presence of a proper token, we do
         * not perform any ACL checks here
         */
        if ((accessType == VCEType.ACCESS_TYPE_PUBLIC) || (accessType == VCEType.ACCESS_TYPE_READ && sourceBean == null)) {

            if (token == null) {
                throw new RequestException(5028, "Missing parameter 'token'");
            }

            if (token != null && token.length() > 0) {

                Iterator<School> iterator = VCEEnv.fromServletContext(request).getWorldController().getSchools()
                        .iterator();

                if (iterator.hasNext()) {

                    School school = iterator.next();

                    if (school.getSettings().containsKey("client.token")) {
                        if (token.equals(school.getSettings().get("client.token").getValue())) {
                            // only loggin token checks if the trace log is enabled
                            logger.trace("ACCESS WITH TOKEN GRANTED: " + "XXXXXXXXX" + ". IP: " + ipAddress);
                            return true;
                        } else {
                            logger.error("ACCESS WITH TOKEN DENIED: 'ClientToken' not matching request token: " + "XXXXXXXXX" + " IP: " + ipAddress);
                            return false;
                        }
                    } else {
                        logger.error("ACCESS WITH TOKEN DENIED: SCHOOL missing a 'ClientToken' token setting. IP: " + ipAddress);
                        return false;
                    }
                }
            }
        }
        /**
         * otherwise there is a session available and we do the regular ACL checks
         */
        else {

            // If no targets -> access to the world object is granted
            if (targetBeans.isEmpty() && accessType == VCEType.ACCESS_TYPE_READ) {

                logger.trace("Access to world object granted: " + sourceBean);
                return true;

            } else if (targetBeans.size() == 1 && targetBeans.contains(sourceBean) && sourceBean.getType() == VCEType.PUPIL && typesGranted) {

                // special case, a bean of type 431 acting only on itself
                return true;

            } else if (targetBeans.isEmpty() && accessType == VCEType.ACCESS_TYPE_CREATE) {

                logger.trace("ACL for SRC: " + sourceBean);

                ACLs acls = sourceBean.getEffectiveACLs(sourceBean.getType());

                logger.trace("ACLs for this bean: {}", acls.toString());
                int sourceType = sourceBean.getType();

                for (ACL acl : acls.getAcls()) {
                    if (acl.getSourceType() == sourceType && vceType >= 0 && (acl.getAccessType() == VCEType.ACCESS_TYPE_CREATE || acl.getAccessType() == VCEType.ACCESS_TYPE_ALL) && vceType == acl.getTargetType()) {
                        hasAccess = true;
                        break;
                    }
                }
            } else {

                boolean allGranted = !targetBeans.isEmpty();

                for (MasterBean bean : targetBeans) {

                    targets += bean.getType() + "|";

                    logger.trace("ACL for SRC: " + sourceBean);
                    logger.trace("ACL for TARGET: " + bean);

                    ACLs acls = bean.getEffectiveACLs(sourceBean.getType());

                    logger.trace("ACLs for this bean: {}", acls.toString());
                    int sourceType = sourceBean.getType();
                    boolean beanGranted = false;

                    for (ACL acl : acls.getAcls()) {

                        // check source
                        if (acl.getSourceType() == sourceType) {

                            // check target
                            if (bean.getType() == acl.getTargetType()) {
                                // check access
                                if (accessType == acl.getAccessType() || acl.getAccessType() == VCEType.ACCESS_TYPE_ALL) {
                                    beanGranted = true;
                                    logger.trace("ACCESS GRANTED: " + sourceBean);
                                    break;
                                } else {
                                    logger.trace("Dropping Access type: " + acl.getAccessType());
                                }
                            } else {
                                logger.trace("Dropping Target type: " + acl.getTargetType());
                            }
                        } else {
                            logger.trace("Dropping SRC type: " + acl.getSourceType());
                        }
                    }

                    if (!beanGranted) {
                        allGranted = false;
                    }
                }

                hasAccess = allGranted;
            }

            hasAccess = hasAccess && typesGranted;
        }

        if (!hasAccess) {

            logger.debug("Access type: " + accessType);

            if (sourceBean != null) {
                logger.error("ACCESS DENIED: IP: " + ipAddress + " SRC: " + sourceBean.getType() + " DEST: " + targets);
            }

            logger.error("ACCESS DENIED: IP: " + ipAddress + ": " + (sourceBean != null ? sourceBean : token) + " Target(s): " + targetBeans + " Location: " + location);
        }

        return hasAccess;
    }

    private int getLocationAccessType(String location) throws AlertException {

        if (DispatcherServlet.locationAccessMap.containsKey(location)) {
            return DispatcherServlet.locationAccessMap.get(location);
        } else {
            logger.error("Location has no Access Mapping!: " + location);
            throw new AlertException("Location has no Access Mapping!: " + location);
        }
    }
}
