/*
 * Reads device groups, workstations, bundles and assignments from a PostgreSQL database over JDBC,
 * and assigns bundles, removes them or images workstations by running command lines on the
 * database host over SSH. All reads share one lazily opened connection in dbConnection. Each query
 * method first calls checkOrRecreateDBConnection, which opens the connection through
 * initDBConnection or probes it with a count query and reopens it if the probe fails. Query
 * methods catch SQL errors, print the stack trace and return whatever they have collected: an
 * empty or partial list, null, or "N/A". The write methods build shell commands with single-quote
 * escaping and run them through the school's SSHManager. Connection and SSH settings are looked up
 * per school ID through the environment's settings manager.
 */
package de.cysatro.vce.plugins.appdb;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.plugins.ssh.SSHManager;
import de.cysatro.vce.world.Application;
import de.cysatro.vce.world.Room;
import de.cysatro.vce.world.Workstation;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import net.schmizz.sshj.connection.channel.direct.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One instance serves one school: the query methods use the schoolID given to the constructor,
 * while assignApp, removeApp, imageWS and getZCMUser take their own schoolID parameter, which
 * hides the field.
 */
public class ZCMWrapper {
	static final Logger logger = LogManager.getLogger(ZCMWrapper.class.getName());
	/**
	 * A null value means not connected. initDBConnection sets it, and closeDBConnection and the
	 * failure path of checkOrRecreateDBConnection clear it. transient keeps it out of Java
	 * serialization.
	 */
	private transient java.sql.Connection dbConnection = null;
	private static final String TABLE = "TBL";
	private static final String ACT = "ACT";
	/**
	 * The command prefixes for assign, remove and image. The caller methods append the quoted
	 * bundle or workstation ID and the quoted target objects.
	 */
	public static final String zen10_AppAssignCmd = "/opt/microfocus/zenworks/bin/zman ba user";
	public static final String zen10_AppRemoveCmd = "/opt/microfocus/zenworks/bin/zman bua user";
	public static final String zen10_ImageCmd = "/opt/microfocus/zenworks/bin/zman iaaib workstation";
	/**
	 * A single space appended to the end of every command built by the SSH methods.
	 */
	public static final String zen10_sshAppend = " ";
	int zen10_VceServerPort = 65246;
	String  zen10_VceServerHost = null;
	protected VCEEnv vceEnv;
	String schoolID = null;

	public ZCMWrapper(VCEEnv vceEnv,String schoolID ){
		this.vceEnv 	= vceEnv;
		this.schoolID 	= schoolID;
	}
	
	/**
	 * Returns zen10_VceServerPort, which is 65246 unless it is changed through the field.
	 */
	public int getZen10_clientPort() {
		return zen10_VceServerPort;
	}
	
	/**
	 * Does nothing and returns true if already connected. The port setting goes through
	 * Integer.parseInt, so a missing or non-numeric value throws NumberFormatException out of this
	 * method instead of returning false. A driver or connection failure returns false and leaves
	 * dbConnection null, so the callers' null checks skip their queries.
	 */
	public boolean initDBConnection () throws Exception{
		if (dbConnection == null){
			String dbHost 	= vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.host");
			String dbDB 	= vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.dbName");
			int dbPort 		= Integer.parseInt(vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.port"));
			String connString ="";
			String className ="";
			try {
				// Postgres driver
				className = "org.postgresql.Driver";
				// Loading the driver class registers it with DriverManager so that getConnection
				// can resolve the jdbc:postgresql URL.
				Class.forName(className);
			} catch (Exception e) {
				logger.error("Missing or failed to load JDBC manufacturer library! Class: "+ className);
				return false;
			}

			// Build connection String
			connString = "jdbc:postgresql://"+dbHost+":"+dbPort+"/"+dbDB;
			logger.debug("Using "+connString);
			// Connect to the database
			try {
				dbConnection = java.sql.DriverManager.getConnection( connString, vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.user"), vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.password"));
				logger.debug("Connected successfully to '" + vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.dbName") + "' database on " + dbHost+": " + dbPort + " using JConnect");
				java.sql.DatabaseMetaData md = dbConnection.getMetaData();
				logger.debug("DB Info: " + md.getDatabaseProductName()  + " Version " + md.getDatabaseProductVersion());
			}
			catch ( SQLException e ) {
				e.printStackTrace();
				return false;
			}
		}else{
			logger.trace("DB already connected");
		}
		return true;
	}
	
	/**
	 * Maps each device group's hex UID to the hex UIDs of its members, in result-set order. A
	 * member listed twice appears twice in its group's list.
	 */
	public HashMap<String, ArrayList<String>> getRoomAssociations() throws Exception{
		HashMap<String, ArrayList<String>> result = new HashMap<String, ArrayList<String>>();
		java.sql.Statement st = null;
		java.sql.ResultSet rs = null;
		// The reconnect attempt can leave dbConnection null. In that case an empty map is
		// returned.
		checkOrRecreateDBConnection();
		if (dbConnection != null){
			String sql = null;
			try {
				st = dbConnection.createStatement();
				// encode(..., 'hex') turns the binary UIDs into hex text, so they can serve as map
				// keys and match the IDs that getRooms produces with the same encoding.
				sql = "SELECT encode(zvdevicegroupings.groupuid, 'hex')as groupuid,encode(zvdevicegroupings.memberuid, 'hex')as memberuid FROM public.zvdevicegroupings WHERE type like 'Device Group'";
				logger.trace("SQL: " + sql);
				rs = st.executeQuery ( sql );
				while(rs.next()){
					logger.trace("return -->: "+rs.toString());
					String groupuid = rs.getString("groupuid");
					String memberuid = rs.getString("memberuid");
					// Rows with a null or empty group or member are dropped rather than creating
					// empty keys.
					if (groupuid != null && groupuid.length()>0 && memberuid != null && memberuid.length()>0){
						// The first member of a group creates its list; later members are added to
						// that same list.
						if (result.containsKey(groupuid)){
							ArrayList<String> members = result.get(groupuid);
							members.add(memberuid);
						}else{
							ArrayList<String> members = new ArrayList<String>();
							members.add(memberuid);
							result.put(groupuid, members);
						}
					}
				}
			}catch (Exception e){
				e.printStackTrace ();
			}finally	{
				try {
					if (rs != null) {rs.close (); }
					if (st != null) {st.close (); }
				} catch (SQLException e) { e.printStackTrace();}
			}
		}
		return result;
	}
	
	/**
	 * Turns every device-group object into a Room. The hex UID serves as both name and VCE ID, and
	 * the database Name becomes the display name.
	 */
	public ArrayList<Room> getRooms() throws Exception{
		ArrayList<Room> result = new ArrayList<Room>();
		java.sql.Statement st = null;
		java.sql.ResultSet rs = null;
		checkOrRecreateDBConnection();
		if (dbConnection != null){
			String sql = null;
			try {
				st = dbConnection.createStatement();
				sql = "select encode(zZENObject.ZUID, 'hex'),Name,Path,description from zZENObject where GeneralType>0 AND primarytype like 'Device Group'";
				logger.trace("SQL: " + sql);
				rs = st.executeQuery ( sql );
				while(rs.next()){
					logger.trace("return -->: "+rs.toString());
					// The hex column has no alias, so PostgreSQL labels it after the function, and
					// it is read back as "encode".
					String id = rs.getString("encode");
					String name = rs.getString("Name");
					String dbPath = rs.getString("Path");
					// Names containing "@" are skipped. A null Name throws NullPointerException,
					// which the outer catch handles, so the rooms gathered before that row are
					// still returned.
					if (name.indexOf("@") < 0 ){
						logger.trace("Found room "+name+"_"+id);
						Room room = new Room ();
						room.setName(id);    	
						room.setVceID(id);
						room.setDisplayName(name);
						room.setDBPath(dbPath);
						room.setDescription(rs.getString("description"));
						result.add(room);
					}
				}
			}catch (Exception e){
				e.printStackTrace ();
			}finally	{
				try {
					if (rs != null) {
						rs.close (); 
					}
					if (st != null) {
						st.close (); 
					}
				} catch (SQLException e) { e.printStackTrace();}
			}
		}
		return result;
	}

	/**
	 * Same mapping as getRooms, but for device objects whose Path starts with the fixed
	 * workstation folder.
	 */
	public ArrayList<Workstation> getWorkstations() throws Exception{
		ArrayList<Workstation> result = new ArrayList<Workstation>();
		java.sql.Statement st = null;
		java.sql.ResultSet rs = null;
		checkOrRecreateDBConnection();
		if (dbConnection != null){
			String sql = null;
			try {

				String path = "/~devices~/~workstations~/";

				st = dbConnection.createStatement();

				logger.debug("getWorkstations looking for "+path);
				// The trailing % in the LIKE pattern matches every object at any depth below the
				// folder.
				sql = "select encode(zZENObject.ZUID, 'hex'),Name,Path,description from zZENObject where GeneralType>0 AND Path like '"+path+"%' AND primarytype like 'Device'";
				logger.trace("SQL: " + sql);
				rs = st.executeQuery ( sql );
				while(rs.next()){
					logger.trace("return -->: "+rs.toString());
					String id = rs.getString("encode");
					String name = rs.getString("Name");
					String dbPath = rs.getString("Path");
					if (name.indexOf("@") < 0 ){
						logger.trace("Found ws "+name+"_"+id);
						Workstation ws = new Workstation();
						ws.setName(id);
						ws.setVceID(id);
						ws.setDBPath(dbPath);
						ws.setDisplayName(name);
						ws.setDescription(rs.getString("description"));
						result.add(ws);
					}
				}
			}catch (Exception e){
				e.printStackTrace ();
			}finally	{
				try {
					if (rs != null) { rs.close (); }
					if (st != null) { st.close (); }
				} catch (SQLException e) { e.printStackTrace();}
			}
		}
		return result;
	}

	/**
	 * Lists Windows and Preboot bundles whose path starts with the school's module.zcm.dbPath
	 * setting. The prefix is concatenated into the SQL text, so any % or _ in it acts as a LIKE
	 * wildcard.
	 */
	public ArrayList<Application> getApplications() throws Exception{
		ArrayList<Application> result = new ArrayList<Application>();
		java.sql.Statement st = null;
		java.sql.ResultSet rs = null;
		checkOrRecreateDBConnection();
		if (dbConnection != null){
			String sql = null;
			try {
				st = dbConnection.createStatement();
				String path = vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.dbPath");
				logger.debug("getApplications looking for "+path);
				sql = "select name,encode(zuid, 'hex'),subtype,displayname,path from zvbundle where Path like '"+path+"%' and (subtype like 'Windows Bundle' or subtype like 'Preboot Bundle')";
				logger.trace("SQL: " + sql);
				rs = st.executeQuery ( sql );
				while(rs.next()){
					logger.trace("return -->: "+rs.toString());
					String id = rs.getString("encode");
					String name = rs.getString("name");
					String dbPath = rs.getString("path");
					String appPath = "";
					// Convert the database path into an LDAP-style "ou=" path
					try{
						StringTokenizer strt = new StringTokenizer(dbPath,"/");
						appPath="";
						while (strt.hasMoreElements()){
							String cur = (String) strt.nextElement();
							if (cur.startsWith("~")){
								cur = cur.substring(1, cur.length()-2);
							}
							cur = "ou="+cur;
							if (appPath.length()>0){
								appPath=cur+","+appPath;
							}else{
								appPath=cur;
							}
						}
					} catch(Exception e){
						logger.error(e.getMessage());
					}
					
					// As with rooms, names containing "@" are skipped. The hex UID becomes name
					// and VCE ID, and displayname and subtype come straight from the row.
					if (name.indexOf("@") < 0 ){
						logger.trace("Found app "+name+"_"+id);
						Application app = new Application();
						app.setName(id);
						app.setDBPath(dbPath);
						app.setVceID(id);
						app.setDisplayName(rs.getString("displayname"));
						app.setSubtype(rs.getString("subtype"));
						result.add(app);
					}
				}
			}catch (Exception e){
				e.printStackTrace ();
			}finally	{
				try {
					if (rs != null) { rs.close (); }
					if (st != null) { st.close (); }
				} catch (SQLException e) { e.printStackTrace();}
			}
		}
		return result;
	}

	/**
	 * Unlike getApplications, the query has no path restriction and selects only Preboot bundles.
	 * Rows map to Application objects the same way.
	 */
	public ArrayList<Application> getImages() throws Exception{
		ArrayList<Application> result = new ArrayList<Application>();
		java.sql.Statement st = null;
		java.sql.ResultSet rs = null;
		checkOrRecreateDBConnection();
		if (dbConnection != null){
			String sql = null;
			try {
				st = dbConnection.createStatement();
				String path = vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.dbPath");
				logger.debug("getApplications looking for "+path);
				sql = "select name,encode(zuid, 'hex'),subtype,displayname,path from zvbundle where subtype like 'Preboot Bundle'";
				logger.trace("SQL: " + sql);
				rs = st.executeQuery ( sql );
				while(rs.next()){
					logger.trace("return -->: "+rs.toString());
					String id = rs.getString("encode");
					String name = rs.getString("name");
					String dbPath = rs.getString("path");
					String appPath = "";
					// Convert the database path into an LDAP-style "ou=" path
					try{
						StringTokenizer strt = new StringTokenizer(dbPath,"/");
						appPath="";
						while (strt.hasMoreElements()){
							String cur = (String) strt.nextElement();
							if (cur.startsWith("~")){
								cur = cur.substring(1, cur.length()-2);
							}
							cur = "ou="+cur;
							if (appPath.length()>0){
								appPath=cur+","+appPath;
							}else{
								appPath=cur;
							}
						}
					} catch(Exception e){
						logger.error(e.getMessage());
					}
					
					if (name.indexOf("@") < 0 ){
						logger.debug("Found image "+name+"_"+id);
						Application app = new Application();
						app.setName(id);
						app.setDBPath(dbPath);
						app.setVceID(id);
						app.setDisplayName(rs.getString("displayname"));
						app.setSubtype(rs.getString("subtype"));
						logger.debug("Found image with subtpye: "+app.getSubtype());
						result.add(app);
					}
				}
			}catch (Exception e){
				e.printStackTrace ();
			}finally	{
				try {
					if (rs != null) { rs.close (); }
					if (st != null) { st.close (); }
				} catch (SQLException e) { e.printStackTrace();}
			}
		}
		return result;
	}

	/**
	 * Called at the start of every query method. Its outcome shows only in whether dbConnection is
	 * null afterwards, because the boolean from initDBConnection is ignored.
	 */
	private void checkOrRecreateDBConnection () throws Exception{
		java.sql.Statement st = null;
		java.sql.ResultSet rs = null;
		
		if (dbConnection == null){
			initDBConnection();
			return;
		}

		String sql = "select count(ZUID) from zZENObject";
		try {
			st = dbConnection.createStatement();
			logger.trace("checkOrRecreateDBConnection: SQL: " + sql);
			// The count itself is never read. Only whether the statement executes matters, which
			// detects a dropped server connection.
			rs = st.executeQuery ( sql );
		}catch (Exception e){
			logger.error("checkOrRecreateDBConnection: "+e.getMessage());
			try{dbConnection.close();
			}catch (Exception e2){logger.debug("checkOrRecreateDBConnection: Retry: "+e2.getMessage());}
			// The field must be nulled first, because initDBConnection does nothing while
			// dbConnection is non-null.
			dbConnection = null;
			initDBConnection();
		}finally	{
			try {
				if (rs != null) { rs.close (); }
				if (st != null) { st.close (); }
			} catch (SQLException e) { logger.debug("Statement seems already closed");}
		}
	}

	/**
	 * The field is nulled even if close throws, so the next query opens a fresh connection.
	 */
	public void closeDBConnection (){
		if (dbConnection != null){
			try {
				dbConnection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			dbConnection = null;
		}
	}

	/**
	 * Returns the hex UID of the first object whose name matches. Because the match uses LIKE, %
	 * and _ in the username act as wildcards. Returns null for an empty username, no match or any
	 * error.
	 */
	public String getUserID (String username) throws Exception{
		java.sql.Statement st = null;
		java.sql.ResultSet rs = null;
		String sql = null;
		String result = null;
		checkOrRecreateDBConnection();
		if (username !=null && username.length()>0 && dbConnection != null){
			try {
				logger.debug("getUserID looking for "+username);
				sql = "select encode(zZENObject.ZUID, 'hex') from zZenObject where name like ?";
				java.sql.PreparedStatement ps = dbConnection.prepareStatement(sql);
				// Stored in st so that the finally block closes the prepared statement.
				st = ps;
				logger.debug("SQL: " + sql);
				ps.setString(1, username);
				rs = ps.executeQuery ();
				if (rs.next()){
					result = rs.getString("encode");
				}
			} catch (Exception e){
				e.printStackTrace ();
			}finally	{
				try {
					if (rs != null) { rs.close (); }
					if (st != null) { st.close (); }
				} catch (SQLException e) { logger.debug("Statement seems already closed");}
			}
		}
		return result;
	}
	
	/**
	 * Collects the hex UIDs of all content assigned to the given consumer UID. Returns an empty
	 * list for empty input or on error.
	 */
	public ArrayList<String> getAssignedApps (String userID) throws Exception{
		java.sql.Statement st = null;
		java.sql.ResultSet rs = null;
		String sql = null;
		ArrayList<String> result = new ArrayList<String>();
		checkOrRecreateDBConnection();
		if (userID!=null && userID.length()>0 && dbConnection != null){
			try {
				logger.debug("getAssignedApps looking for apps assigned to "+userID);
				// Removes the "\x" prefix of PostgreSQL's bytea hex output, because decode(...,
				// 'hex') expects bare hex digits. For example, "\x0a1b" becomes "0a1b".
				if (userID.startsWith("\\x")){
					userID=userID.substring(2);
				}
				sql = "select encode(zAssignment.ContentUID, 'hex') from zAssignment where ConsumerUID = decode(?, 'hex')";
				java.sql.PreparedStatement ps = dbConnection.prepareStatement(sql);
				st = ps;
				logger.debug("SQL: " + sql);
				ps.setString(1, userID);
				rs = ps.executeQuery ();
				while (rs.next()){
					result.add(rs.getString("encode"));
				}
			} catch (Exception e){
				e.printStackTrace ();
			}finally	{
				try {
					if (rs != null) { rs.close ();}
					if (st != null) { st.close ();}
				} catch (SQLException e) { logger.debug("Statement seems already closed");}
			}
		}
		return result;
	}

	/**
	 * Looks up an object's Name by its hex UID, accepting the same optional "\x" prefix. Returns
	 * null when there is no match.
	 */
	public String getObjectNameByID(String appID) throws Exception {
		java.sql.Statement st = null;
		java.sql.ResultSet rs = null;
		String sql = null;
		String result = null;
		checkOrRecreateDBConnection();
		if (appID!=null && appID.length()>0 && dbConnection != null){
			try {
				logger.trace("getObjectNameByID looking for "+appID);
				if (appID.startsWith("\\x")){
					appID = appID.substring(2);
				}
				sql = "select Name from zZENObject where ZUID = decode(?, 'hex')";
				java.sql.PreparedStatement ps = dbConnection.prepareStatement(sql);
				st = ps;
				logger.trace("SQL: " + sql);
				ps.setString(1, appID);
				rs = ps.executeQuery ();
				if (rs.next()){
					result=rs.getString("Name");
					logger.trace("Found object with name: "+result);
				}
			} catch (Exception e){
				e.printStackTrace ();
			}finally	{
				try {
					if (rs != null) { rs.close (); }
					if (st != null) { st.close (); }
				} catch (SQLException e) { logger.debug("Statement seems already closed");}
			}
		}
		return result;
	}

	/**
	 * Returns only the Path column of the matched object. Returns "N/A" for empty input, no match
	 * or an error.
	 */
	public String getApplicationNameAndPathByID(String appID) throws Exception{
		java.sql.Statement st = null;
		java.sql.ResultSet rs = null;
		String sql = null;
		String result = "N/A";
		checkOrRecreateDBConnection();
		if (appID!=null && appID.length()>0 && dbConnection != null){
		
			try {
				logger.debug("getApplicationNameAndPathByID looking for "+appID);
				if (appID.startsWith("\\x")){
					appID = appID.substring(2);
				}
				sql = "select Name,Path from zZENObject where ZUID = decode(?, 'hex')";
				java.sql.PreparedStatement ps = dbConnection.prepareStatement(sql);
				st = ps;
				logger.debug("SQL: " + sql);
				ps.setString(1, appID);
				rs = ps.executeQuery ();
				if (rs.next()){
					result=rs.getString("Path");
				}
			} catch (Exception e){
				e.printStackTrace ();
			}finally	{
				try {
					if (rs != null) { rs.close (); }
					if (st != null) { st.close (); }
				} catch (SQLException e) { logger.debug("Statement seems already closed");}
			}
		}
		return result;
	}

	/**
	 * Reverses a comma-separated DN into a slash path, then adds the school's prefix and removes
	 * the userPathRemove pattern. For example, "cn=user1,ou=students,o=school" gives
	 * "school/students/user1" before the prefix. A null DN throws from StringTokenizer.
	 */
	public String getZCMUser(String dn, String schoolID) throws Exception{
		String userPath = "";
		StringTokenizer dnTokens = new StringTokenizer(dn,",");
		String cur = null;
			while(dnTokens.hasMoreTokens()){
				cur = dnTokens.nextToken();
				int posi = cur.indexOf("=");
				// Parts without "=", or with "=" at position 0, are skipped. Commas inside values
				// are not treated specially.
				if (posi > 0){
					cur = cur.substring(posi+1);

					// Add path in front of folder
					if (userPath.length()>0){
						userPath = cur+"/"+userPath;
					}else{
						userPath = cur;
					}
				}
			}
			// replaceAll treats the userPathRemove setting as a regular expression and deletes
			// every match from the prefixed path.
			userPath = (vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.userPrefix") + userPath).replaceAll(vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.userPathRemove"), "");
		return userPath;
	}
	
	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen). For example, it's becomes 'it'\''s'. String.valueOf makes null come out as
	 * 'null'.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Splits on runs of whitespace and quotes each token separately. For example, " a  b " becomes
	 * 'a' 'b'. Null or blank input yields an empty string.
	 */
	private static String shellQuoteEach(String values) {
		StringBuilder sb = new StringBuilder();
		if (values != null) {
			for (String token : values.trim().split("\\s+")) {
				if (token.length() > 0) {
					if (sb.length() > 0) {
						sb.append(' ');
					}
					sb.append(shellQuote(token));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * replaceFirst removes the first "/~bundles~/" found anywhere in the bundle path. For example,
	 * app "/~bundles~/apps/office" with objects "u1 u2" yields the assign prefix followed by
	 * 'apps/office' 'u1' 'u2'. A null app throws before any SSH call.
	 */
	public void assignApp (String app, String objects, String schoolID) throws Exception {
		String cmd = ZCMWrapper.zen10_AppAssignCmd+" "+shellQuote(app.replaceFirst("/~bundles~/", ""))+" "+shellQuoteEach(objects)+ZCMWrapper.zen10_sshAppend;
		SSHManager sshManager = vceEnv.getPluginManager().getSshManager().get(schoolID);
		// The session uses the school's host, SSH user, password and key settings. The command
		// then runs through the SSHManager looked up again for the same schoolID.
		Session session = sshManager.getSession(vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.host"), vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.ssh.user"), vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.ssh.passwd"), vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.ssh.key"));
		vceEnv.getPluginManager().getSshManager().get(schoolID).execute(session, cmd);
		logger.debug("Executed: "+cmd);
	}
	
	/**
	 * Builds the command the same way as assignApp, but with the unassign prefix.
	 */
	public void removeApp (String app, String objects, String schoolID) throws Exception {
		String cmd = ZCMWrapper.zen10_AppRemoveCmd+" "+shellQuote(app.replaceFirst("/~bundles~/", ""))+" "+shellQuoteEach(objects)+ZCMWrapper.zen10_sshAppend;
		SSHManager sshManager = vceEnv.getPluginManager().getSshManager().get(schoolID);
		Session session = sshManager.getSession(vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.host"), vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.ssh.user"), vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.ssh.passwd"), vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.ssh.key"));
		vceEnv.getPluginManager().getSshManager().get(schoolID).execute(session, cmd);
		logger.debug("Executed: "+cmd);
	}
	
	/**
	 * Only the quoted workstation ID follows the image prefix. The command runs through the same
	 * per-school SSH session setup as assignApp.
	 */
	public void imageWS(String wsID, String imageID, String schoolID) throws IOException, Exception {
		String cmd = ZCMWrapper.zen10_ImageCmd+" "+shellQuote(wsID)+" "+ZCMWrapper.zen10_sshAppend;
		SSHManager sshManager = vceEnv.getPluginManager().getSshManager().get(schoolID);
		Session session = sshManager.getSession(vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.host"), vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.ssh.user"), vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.ssh.passwd"), vceEnv.getSettingsManager().getStringSetting(schoolID, "module.zcm.ssh.key"));
		vceEnv.getPluginManager().getSshManager().get(schoolID).execute(session, cmd);
		logger.debug("Executed: "+cmd);
	}
}
