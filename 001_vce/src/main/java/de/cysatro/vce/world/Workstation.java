/*
 * Represents a managed client machine: its addresses, remote-control protocol, screenshot,
 * compliance flag, status with the time it last changed, and the ID of the logged-in user. Status
 * messages live only in memory and in JSON, keyed by the millisecond they were added.
 * doCreateUpdate either updates the matching stored object or marks a new one for creation, then
 * saves it through createUpdateH2Object. setUserLoggedIn uses the world controller to unlink the
 * previous person from this workstation before storing the new ID.
 */
package de.cysatro.vce.world;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.webservices.RequestException;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.Transient;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

@Entity
@PrimaryKeyJoinColumn(name = "id")
public class Workstation extends OnlineObject {

	@Transient
	public static final String					RC_RDP					= "rdp";
	@Transient
	public static final String					RC_VNC					= "vnc";
	
	@Transient										
	public static final String					RC_SSH					= "ssh";

	/**
	 * Stored as a CLOB because base64 image text can exceed an ordinary string column; it appears
	 * in JSON as "screenshot".
	 */
	@JsonProperty("screenshot")
	@Column(columnDefinition = "CLOB")
	private String								base64ScreenShot;

	private String								ipAddress;
	private String								macAddress;
	private String								rcProtocol;

	@JsonIgnore
	private String								fingerPrint;
	private String								clientStatus;

	private Date								clientStatusLastChange;

	/**
	 * Marked transient, so the messages are never written to the database and are lost when the
	 * entity is reloaded.
	 */
	@Transient
	@JsonProperty("statusMessages")
	private ConcurrentHashMap<Long, String>	clientStatusMessages;
	
	@JsonProperty("clientIsCompliant")
	private boolean								isCompliant;
	
	@JsonIgnore
	private String								userLoggedIn_ID;
	

	public Workstation() {

		setType(VCEType.WORKSTATION);
		setContainerType(VCEType.WORKSTATION_CONTAINER);
	}

	public String getBase64ScreenShot() {

		return base64ScreenShot;
	}

	public void setBase64ScreenShot(String base64ScreenShot) {

		this.base64ScreenShot = base64ScreenShot;
	}

	public String getIpAddress() {

		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {

		this.ipAddress = ipAddress;
	}

	public String getFingerPrint() {

		return fingerPrint;
	}

	public void setFingerPrint(String fingerPrint) {

		this.fingerPrint = fingerPrint;
	}

	@Override 
	public Integer getFlagPrioLevel() {

		return Flags.FLAG_PRIO_WORKSTATION;
	}

	public String getClientStatus() {

		return clientStatus;
	}

	public void setClientStatus(String clientStatus) {

		// The timestamp moves only on null to non-null or on a change between two different
		// non-null values; "online" to "online" keeps the old date, null to "online" sets it, and
		// setting null leaves it.
		if(this.clientStatus != null && clientStatus != null && !this.clientStatus.equals(clientStatus) || this.clientStatus == null && clientStatus != null)
			setClientStatusLastChange(new Date());
		this.clientStatus = clientStatus;
	}


	public boolean getIsCompliant() {

		return isCompliant;
	}
	
	public void setCompliant(boolean isCompliant) {
	
		this.isCompliant = isCompliant;
	}

	public MasterBean doCreateUpdate() throws Exception {

		// A false result means no stored object matched, so this call becomes a create instead of
		// an update.
		if(!findMatchingObject(true)) {
			setDoCreate(true);

			// The fallback name is the current epoch milliseconds as decimal text, used only when
			// no name was set.
			String newName = System.currentTimeMillis() + "";

			// if a name is given, keep it
			if(getName() == null)
				setName(newName);
		}

		createUpdateH2Object(true, false);

		logger.trace("Created/Updated workstation: " + getDisplayName());

		return this;
	}
	

	public String getUserLoggedIn_ID() {

		return userLoggedIn_ID;
	}
	
	public MasterBean getUserLoggedInBean() throws RequestException {

		// Returns null both when no ID is set and when the ID no longer resolves to an existing
		// object.
		if(this.userLoggedIn_ID != null && vceEnv.getWorldController().objectExists(this.userLoggedIn_ID))
			return vceEnv.getWorldController().getObject(userLoggedIn_ID);
		else
			return null;
	}

	public void setUserLoggedIn(String userLoggedIn) throws RequestException {

		// Cleanup runs only when both the old and new IDs are non-null and differ; setting the
		// first user, or setting null, just stores the ID.
		if(userLoggedIn != null && this.userLoggedIn_ID != null && (!this.userLoggedIn_ID.equals(userLoggedIn)))
			if(vceEnv.getWorldController().objectExists(this.userLoggedIn_ID)) {
				Person person = (Person) vceEnv.getWorldController().getObject(this.userLoggedIn_ID);
				person.setRegisteredWorkstation(null);
				// Runs before the field is reassigned, so it resolves and saves the previous user
				// rather than the new one.
				getUserLoggedInBean().createUpdateH2Object(true, false);
			}
		this.userLoggedIn_ID = userLoggedIn;
		 
	}

	public ConcurrentHashMap<Long, String> getClientStatusMessages() {

		if(this.clientStatusMessages == null)
			this.clientStatusMessages = new ConcurrentHashMap<Long, String>();
		
		return this.clientStatusMessages;
	}

	public void setClientStatusMessages(ConcurrentHashMap<Long, String> clientStatusMessages) {

		this.clientStatusMessages = clientStatusMessages;
	}

	public void addClientStatusMessage(String clientStatusMessage) {

		if(this.clientStatusMessages == null)
			this.clientStatusMessages = new ConcurrentHashMap<Long, String>();
		// Keys are millisecond times, so a second message added in the same millisecond replaces
		// the first.
		this.clientStatusMessages.put(System.currentTimeMillis(), clientStatusMessage);
	}

	public void doImage(String imageID) throws Exception {

		// The image is looked up by ID, and the imaging is done by the app DB plugin registered
		// under this workstation's school ID.
		MasterBean image = vceEnv.getWorldController().getObject(imageID);
		vceEnv.getPluginManager()
				.getAppDBPlugin().get(getSchoolID()).imageWorkstation(this,
				image);
	}

	public Date getClientStatusLastChange() {

		return clientStatusLastChange;
	}

	public void setClientStatusLastChange(Date clientStatusLastChange) {

		this.clientStatusLastChange = clientStatusLastChange;
	}

	public String getMacAddress() {

		return macAddress;
	}

	public void setMacAddress(String macAddress) {

		this.macAddress = macAddress;
	}

	public String getRcProtocol() {

		return rcProtocol;
	}

	public void setRcProtocol(String rcProtocol) {

		this.rcProtocol = rcProtocol;

	}
}
