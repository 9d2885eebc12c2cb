/*
 * Assigns or removes a set of apps for a list of members, and both endpoints follow the same path.
 * The apps come from the request through getEntriesByIDs and the member IDs from a JSON array in
 * the "members" parameter. Each member is resolved through the world controller and handed to the
 * app database plugin of that member's school. The response carries the request bean and the app
 * list.
 */
package de.cysatro.vce.webservices;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.world.MasterBean;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

public class AppsHandler extends EndPointHandler {
   /** The class logger */
   static final Logger logger= LogManager.getLogger(AppsHandler.class.getName());


   public DispatchResponse assignApp(HttpServletRequest request) throws Exception {
      List<MasterBean> apps = getEntriesByIDs(request);

      JSONParser parser = new JSONParser();
      List<String> members = null;
      // Any failure here, including an absent or non-array parameter, leaves members null, so it
      // is reported below as error 5003 rather than as a parse error.
      try {
         JSONArray objIDs = null;
         objIDs = (JSONArray)parser.parse(request.getParameter("members"));
         members = new ArrayList<String>(objIDs);
         logger.trace("Passed parameter members: "+members);
      }
      catch (Exception e) {
      }
      if (members == null) {
         throw new RequestException(5003, "Missing parameter 'members'");
      }

      // When getEntriesByIDs yields null, the loop is skipped and the call still answers 200 with
      // null data.
      if(apps != null) {
         for (String memberID : members) {
            MasterBean member = VCEEnv.fromServletContext(request).getWorldController().getObject(memberID);
            // The plugin is picked per member, so members of different schools go through
            // different plugins.
            VCEEnv.fromServletContext(request).getPluginManager().getAppDBPlugin().get(member.getSchoolID()).assignApps(apps, member);
         }
      }

      logger.debug("Apps assigned: " + apps);
      return new DispatchResponse("app assigned", HttpServletResponse.SC_OK, "DATA", (MasterBean) request.getAttribute("requestBean"), apps);
   }

   public DispatchResponse removeApp(HttpServletRequest request) throws Exception {
      List<MasterBean> apps = getEntriesByIDs(request);

      JSONParser parser = new JSONParser();
      List<String> members = null;
      try {
         JSONArray objIDs = null;
         objIDs = (JSONArray)parser.parse(request.getParameter("members"));
         members = new ArrayList<String>(objIDs);
         logger.trace("Passed parameter members: "+members);
      }
      catch (Exception e) {
      }
      if (members == null) {
         throw new RequestException(5003, "Missing parameter 'members'");
      }

      // Mirror of the assign loop; only the plugin method differs.
      if(apps != null) {
         for (String memberID : members) {
            MasterBean member = VCEEnv.fromServletContext(request).getWorldController().getObject(memberID);
            VCEEnv.fromServletContext(request).getPluginManager().getAppDBPlugin().get(member.getSchoolID()).removeApps(apps, member);
         }
      }

      logger.debug("Apps removed: " + apps);
      return new DispatchResponse("app removed", HttpServletResponse.SC_OK, "DATA", (MasterBean) request.getAttribute("requestBean"), apps);
   }
}
