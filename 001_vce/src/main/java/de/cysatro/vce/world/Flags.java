/*
 * Holds the on/off state of seven fixed access flags (cddvd, wlan, internet, login, print, screen,
 * usb) in one map keyed by flag name. Each entry is a Flag with a three-state Boolean, where null
 * means unset, and an optional source ID. Constructors read directory Attribute values of the form
 * "name=on#sourceID", an existing map or seven Booleans, and getFlagsAttribute writes the same
 * form back. Other methods overlay another Flags, invert the set flags, strip values that equal a
 * parent's, and unset flags whose Exam or Reservation source is outside its time range.
 */
package de.cysatro.vce.world;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.webservices.RequestException;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Flags implements Cloneable {
	/**
	 * All constructors except the map one fill this with all seven names through initFlags, so the
	 * is/set accessors find their Flag; only a caller's map can leave names missing.
	 */
	private Map <String, Flag >flagSet = new ConcurrentHashMap<>();
	private int type;

	/**
	 * These are the levels returned by getFlagPrioLevel, for example 10 for Grade and 15 for
	 * Lecture; NOTSET is -1, below WORLD at 0.
	 */
	public static int FLAG_PRIO_WORLD = 0;
	public static int FLAG_PRIO_SCHOOL = 5;
	public static int FLAG_PRIO_GRADE = 10;
	public static int FLAG_PRIO_LESSON = 15;
	public static int FLAG_PRIO_RESERVATION = 20;
	public static int FLAG_PRIO_PERSON = 30;
	public static int FLAG_PRIO_EXAM = 40;
	public static int FLAG_PRIO_WORKSTATION = 50;
	public static int FLAG_PRIO_NOTSET = -1;
	
	public static String FLAG_PREFIX_CD = "cddvd";
	public static String FLAG_PREFIX_INTERNET = "internet";
	public static String FLAG_PREFIX_LOGIN = "login";
	public static String FLAG_PREFIX_PRINT = "print";
	
	public static String FLAG_PREFIX_SCREEN = "screen";
	public static String FLAG_PREFIX_USB = "usb";
	public static String FLAG_PREFIX_WLAN = "wlan";
	
	public static String FLAG_ON = "on";
	public static String FLAG_OFF = "off";
	
	static final Logger logger = LogManager.getLogger(Flags.class.getName());
	
	public static String EFFECTIVE_FLAG_STRING = "vceEffectiveFlags";
	
	public Flags(){
		setType(VCEType.FLAGS);
		this.initFlags(null);
	}
	
	/**
	 * Creates each of the seven flags with a null state and the given source ID, replacing any
	 * entry already stored under that name.
	 */
	private void initFlags(String sourceID){
		flagSet.put(FLAG_PREFIX_CD, new Flag(FLAG_PREFIX_CD,null,sourceID));
		flagSet.put(FLAG_PREFIX_WLAN, new Flag(FLAG_PREFIX_WLAN,null,sourceID));
		flagSet.put(FLAG_PREFIX_INTERNET, new Flag(FLAG_PREFIX_INTERNET,null,sourceID));
		flagSet.put(FLAG_PREFIX_LOGIN, new Flag(FLAG_PREFIX_LOGIN,null,sourceID));
		flagSet.put(FLAG_PREFIX_PRINT, new Flag(FLAG_PREFIX_PRINT,null,sourceID));
		flagSet.put(FLAG_PREFIX_SCREEN, new Flag(FLAG_PREFIX_SCREEN,null,sourceID));
		flagSet.put(FLAG_PREFIX_USB, new Flag(FLAG_PREFIX_USB,null,sourceID));
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Each value is split on '#' and then on '='. For example, "USB=On#42" becomes "usb=on" after
	 * lowercasing and then ["usb","on"], so usb is set to true with source ID "42". Only the part
	 * before '#' is lowercased, so source IDs keep their case. Any value not ending in "off"
	 * counts as on. An unknown name is ignored unless it has a '#' part. Values that throw, such
	 * as one with a '#' part on an unknown name or one without '=', are only logged, and the
	 * remaining values are still read.
	 */
	public Flags(Attribute flags) {
		setType(VCEType.FLAGS);
		this.initFlags(null);
		if (flags != null && flags.size() > 0) {
			for (int i = 0; i < flags.size(); i++) {
				try {
					String flagValue = (String) flags.get(i);
					String[] flagMetaToken = flagValue.split("#");
					String[] flagToken = flagMetaToken[0].toLowerCase().split("=");
					
					// Set flag state
					if(this.flagSet.containsKey(flagToken[0])) {
						this.flagSet.get(flagToken[0]).setState(!flagToken[1].endsWith(FLAG_OFF));
					}
					
					// Set meta info
					if(flagMetaToken.length > 1 && flagMetaToken[1] != null) {
						this.flagSet.get(flagToken[0]).setSourceID(flagMetaToken[1]);
					}
				} catch (Exception e) {
					logger.error("Error constructing flag object: " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * A non-empty map replaces the seven defaults and is stored without copying, so changes
	 * through this object show in the caller's map, and names absent from it make the matching isX
	 * return null. A null or empty map keeps the seven unset defaults.
	 */
	public Flags(Map<String, Flag> flags) {
		setType(VCEType.FLAGS);
		this.initFlags(null);
		if (flags != null && flags.size() > 0) {
			this.flagSet = flags;
		}
	}

	/**
	 * Any Boolean may be null to leave that flag unset; the single sourceID is stored on all seven
	 * flags.
	 */
	public Flags(Boolean cdEnabled, Boolean wlanEnabled,
			Boolean internetEnabled, Boolean loginEnabled,
			Boolean printEnabled, Boolean screenEnabled, Boolean usbEnabled,
			String sourceID) {
		this.initFlags(sourceID);
		this.flagSet.get(FLAG_PREFIX_CD).setState(cdEnabled);
		this.flagSet.get(FLAG_PREFIX_WLAN).setState(wlanEnabled);
		this.flagSet.get(FLAG_PREFIX_INTERNET).setState(internetEnabled);
		this.flagSet.get(FLAG_PREFIX_LOGIN).setState(loginEnabled);
		this.flagSet.get(FLAG_PREFIX_PRINT).setState(printEnabled);
		this.flagSet.get(FLAG_PREFIX_SCREEN).setState(screenEnabled);
		this.flagSet.get(FLAG_PREFIX_USB).setState(usbEnabled);
	}

	/**
	 * Adds one value per set flag, for example "print=off#7", or "print=off" when there is no
	 * source ID. Unset flags are left out, so an object with nothing set yields an attribute
	 * without values. Values follow the map's key order, which is not fixed.
	 */
	public Attribute getFlagsAttribute ( String attrName) {
		Attribute attr = new BasicAttribute(attrName);
		for(String flagName : this.flagSet.keySet()) {
			if(this.flagSet.get(flagName).getState() != null) {
				attr.add( 
						((this.flagSet.get(flagName).getState() ? 
								flagName + "=" + FLAG_ON 
								: flagName 	+ "=" + FLAG_OFF) 
								+ (this.flagSet.get(flagName).getSourceID() != null ? "#" + this.flagSet.get(flagName).getSourceID() : "")
								)
							);
			}
		}
		return attr;
	}
	
	public Attribute getFlagsAttribute () {
		return getFlagsAttribute("vceFlags");
	}
	
	public Map <String, Flag> getFlagsSet () {
		return this.flagSet;
	}
	
	/**
	 * Builds a fresh Flags in which each set flag is inverted and keeps its source ID, so usb=on#3
	 * becomes usb=off#3; unset flags stay unset and are absent from the result.
	 */
	public Attribute getComplementFlagsAttribute() throws CloneNotSupportedException {
		Flags flags = new Flags();
		if(isCd() != null) 
			flags.setCd(!isCd(),this.flagSet.get(FLAG_PREFIX_CD).getSourceID());
		if(isWLAN() != null)
			flags.setWLAN(!isWLAN(),this.flagSet.get(FLAG_PREFIX_WLAN).getSourceID());
		if(isInternet() != null)
			flags.setInternet(!isInternet(),this.flagSet.get(FLAG_PREFIX_INTERNET).getSourceID());
		if(isLogin() != null)
			flags.setLogin(!isLogin(),this.flagSet.get(FLAG_PREFIX_LOGIN).getSourceID());
		if(isPrint() != null)
			flags.setPrint(!isPrint(),this.flagSet.get(FLAG_PREFIX_PRINT).getSourceID());
		if(isScreen() != null)
			flags.setScreen(!isScreen(),this.flagSet.get(FLAG_PREFIX_SCREEN).getSourceID());
		if(isUsb() != null)
			flags.setUsb(!isUsb(),this.flagSet.get(FLAG_PREFIX_USB).getSourceID());
		return flags.getFlagsAttribute();
	}
	
	/**
	 * Applies the same inversion as getComplementFlagsAttribute but returns the new object's map
	 * instead of an attribute.
	 */
	public Map<String, Flag> getComplementFlagsSet() throws CloneNotSupportedException {
		Flags flags = new Flags();
		if(isCd() != null) 
			flags.setCd(!isCd(),this.flagSet.get(FLAG_PREFIX_CD).getSourceID());
		if(isWLAN() != null)
			flags.setWLAN(!isWLAN(),this.flagSet.get(FLAG_PREFIX_WLAN).getSourceID());
		if(isInternet() != null)
			flags.setInternet(!isInternet(),this.flagSet.get(FLAG_PREFIX_INTERNET).getSourceID());
		if(isLogin() != null)
			flags.setLogin(!isLogin(),this.flagSet.get(FLAG_PREFIX_LOGIN).getSourceID());
		if(isPrint() != null)
			flags.setPrint(!isPrint(),this.flagSet.get(FLAG_PREFIX_PRINT).getSourceID());
		if(isScreen() != null)
			flags.setScreen(!isScreen(),this.flagSet.get(FLAG_PREFIX_SCREEN).getSourceID());
		if(isUsb() != null)
			flags.setUsb(!isUsb(),this.flagSet.get(FLAG_PREFIX_USB).getSourceID());
		return flags.getFlagsSet();
	}
	
	/**
	 * True only when all seven flags have a non-null state; a name missing from the map counts as
	 * unset.
	 */
	public boolean areComplete() {
		if(isCd() == null || isInternet() == null || isWLAN() == null 
				|| isLogin() == null || isPrint() == null || isScreen() == null || isUsb() == null) {
			return false;
		} 
		return true;
	}
	

	/**
	 * Overlays only the other object's set states and keeps this object's source IDs, so when
	 * overlays are applied in sequence, the last one to set a flag decides its value. This object
	 * must hold all seven entries.
	 */
	public void addFlags(Flags addFlags) {
		logger.trace("Adding flags: " + addFlags);
		if(addFlags.isCd() != null) this.flagSet.get(FLAG_PREFIX_CD).setState(addFlags.isCd());
		if(addFlags.isWLAN() != null) this.flagSet.get(FLAG_PREFIX_WLAN).setState(addFlags.isWLAN());
		if(addFlags.isInternet() != null) this.flagSet.get(FLAG_PREFIX_INTERNET).setState(addFlags.isInternet());
		if(addFlags.isLogin() != null) this.flagSet.get(FLAG_PREFIX_LOGIN).setState(addFlags.isLogin());
		if(addFlags.isPrint() != null) this.flagSet.get(FLAG_PREFIX_PRINT).setState(addFlags.isPrint());
		if(addFlags.isScreen() != null) this.flagSet.get(FLAG_PREFIX_SCREEN).setState(addFlags.isScreen());
		if(addFlags.isUsb() != null) this.flagSet.get(FLAG_PREFIX_USB).setState(addFlags.isUsb());
	}
	
	/**
	 * Handles each flag that is set on both objects to the same value. It records "name=on" or
	 * "name=off" in the returned vceFlags attribute without a source ID, then unsets the flag here
	 * and gives it the parent's source ID. For example, if both have usb=off, the result holds
	 * "usb=off" and this object's usb becomes null; if this object had usb=on, it would keep it.
	 */
	public Attribute removeObsoleteFlags(Flags parentFlags){
		Attribute attr = new BasicAttribute("vceFlags");
		logger.trace("Removing obsolete flags: " + parentFlags);
		if(parentFlags.isCd() != null && this.isCd() != null && parentFlags.isCd().booleanValue() == this.isCd().booleanValue()) {
			attr.add(this.isCd() ? FLAG_PREFIX_CD + "=" + FLAG_ON : FLAG_PREFIX_CD + "=" + FLAG_OFF);
			setCd(null,parentFlags.flagSet.get(FLAG_PREFIX_CD).getSourceID());
		}
		if(parentFlags.isWLAN() != null && this.isWLAN() != null && parentFlags.isWLAN().booleanValue() == this.isWLAN().booleanValue()) {
			attr.add(this.isWLAN() ? FLAG_PREFIX_WLAN + "=" + FLAG_ON : FLAG_PREFIX_WLAN + "=" + FLAG_OFF);
			setWLAN(null,parentFlags.flagSet.get(FLAG_PREFIX_WLAN).getSourceID());
		}
		if(parentFlags.isInternet() != null && this.isInternet() != null && parentFlags.isInternet().booleanValue() == this.isInternet().booleanValue()) {
			attr.add(this.isInternet() ? FLAG_PREFIX_INTERNET + "=" + FLAG_ON : FLAG_PREFIX_INTERNET + "=" + FLAG_OFF);
			setInternet(null,parentFlags.flagSet.get(FLAG_PREFIX_INTERNET).getSourceID());
		}
		if(parentFlags.isLogin() != null && this.isLogin() != null && parentFlags.isLogin().booleanValue() == this.isLogin().booleanValue()) {
			attr.add(this.isLogin() ? FLAG_PREFIX_LOGIN + "=" + FLAG_ON : FLAG_PREFIX_LOGIN + "=" + FLAG_OFF);
			setLogin(null,parentFlags.flagSet.get(FLAG_PREFIX_LOGIN).getSourceID());
		}
		if(parentFlags.isPrint() != null && this.isPrint() != null && parentFlags.isPrint().booleanValue() == this.isPrint().booleanValue()) {
			attr.add(this.isPrint() ? FLAG_PREFIX_PRINT + "=" + FLAG_ON : FLAG_PREFIX_PRINT + "=" + FLAG_OFF);
			setPrint(null,parentFlags.flagSet.get(FLAG_PREFIX_PRINT).getSourceID());
		}
		if(parentFlags.isScreen() != null && this.isScreen() != null && parentFlags.isScreen().booleanValue() == this.isScreen().booleanValue()) {
			attr.add(this.isScreen() ? FLAG_PREFIX_SCREEN + "=" + FLAG_ON : FLAG_PREFIX_SCREEN + "=" + FLAG_OFF);
			setScreen(null,parentFlags.flagSet.get(FLAG_PREFIX_SCREEN).getSourceID());
		}
		if(parentFlags.isUsb() != null && this.isUsb() != null && parentFlags.isUsb().booleanValue() == this.isUsb().booleanValue()) {
			attr.add(this.isUsb() ? FLAG_PREFIX_USB + "=" + FLAG_ON : FLAG_PREFIX_USB + "=" + FLAG_OFF);
			setUsb(null,parentFlags.flagSet.get(FLAG_PREFIX_USB).getSourceID());
		}
		return attr;
	}

	@Override
	public String toString() {
		String flagString = "";
		for(String flag : this.flagSet.keySet()) {
			flagString += this.flagSet.get(flag).getName() 
					+ ": " + this.flagSet.get(flag).getState()
					+ (this.flagSet.get(flag).getSourceID() != null ? " forID: " + this.flagSet.get(flag).getSourceID() : "") 
					+ " -- " ;
		}
		return flagString;
	}
	
	/**
	 * Returns null both when the entry is missing and when its state is unset; the other isX
	 * accessors follow the same rule.
	 */
	public Boolean isCd() {
		if(this.flagSet.get(FLAG_PREFIX_CD) != null) {
			return this.flagSet.get(FLAG_PREFIX_CD).getState();
		}
		return null;
	}
	
	/**
	 * Replaces the state and the source ID together, so passing a null sourceID clears the stored
	 * one; the other setX methods behave the same way.
	 */
	public void setCd(Boolean cd,String sourceID) {
		this.flagSet.get(FLAG_PREFIX_CD).setState(cd);
		this.flagSet.get(FLAG_PREFIX_CD).setSourceID(sourceID);
	}	
	
	public Boolean isWLAN() {
		if(this.flagSet.get(FLAG_PREFIX_WLAN) != null) {
			return this.flagSet.get(FLAG_PREFIX_WLAN).getState();
		}
		return null;
	}
	
	public void setWLAN(Boolean wlan,String sourceID) {
		this.flagSet.get(FLAG_PREFIX_WLAN).setState(wlan);
		this.flagSet.get(FLAG_PREFIX_WLAN).setSourceID(sourceID);
	}
	
	public Boolean isInternet() {
		if(this.flagSet.get(FLAG_PREFIX_INTERNET) != null) {
			return this.flagSet.get(FLAG_PREFIX_INTERNET).getState();
		}
		return null;
	}
	
	public void setInternet(Boolean internet,String sourceID) {
		this.flagSet.get(FLAG_PREFIX_INTERNET).setState(internet);
		this.flagSet.get(FLAG_PREFIX_INTERNET).setSourceID(sourceID);
	}
	
	public Boolean isLogin() {
		if(this.flagSet.get(FLAG_PREFIX_LOGIN) != null) {
			return this.flagSet.get(FLAG_PREFIX_LOGIN).getState();
		}
		return null;
	}
	
	public void setLogin(Boolean login,String sourceID) {
		this.flagSet.get(FLAG_PREFIX_LOGIN).setState(login);
		this.flagSet.get(FLAG_PREFIX_LOGIN).setSourceID(sourceID);
	}
	
	public Boolean isPrint() {
		if(this.flagSet.get(FLAG_PREFIX_PRINT) != null) {
			return this.flagSet.get(FLAG_PREFIX_PRINT).getState();
		}
		return null;
	}
	
	public void setPrint(Boolean print,String sourceID) {
		this.flagSet.get(FLAG_PREFIX_PRINT).setState(print);
		this.flagSet.get(FLAG_PREFIX_PRINT).setSourceID(sourceID);
	}
	
	public Boolean isScreen() {
		if(this.flagSet.get(FLAG_PREFIX_SCREEN) != null) {
			return this.flagSet.get(FLAG_PREFIX_SCREEN).getState();
		}
		return null;
	}
	
	public void setScreen(Boolean screen,String sourceID) {
		this.flagSet.get(FLAG_PREFIX_SCREEN).setState(screen);
		this.flagSet.get(FLAG_PREFIX_SCREEN).setSourceID(sourceID);
	}	
	
	public Boolean isUsb() {
		if(this.flagSet.get(FLAG_PREFIX_USB) != null) {
			return this.flagSet.get(FLAG_PREFIX_USB).getState();
		}
		return null;
	}
	
	public void setUsb(Boolean usb,String sourceID) {
		this.flagSet.get(FLAG_PREFIX_USB).setState(usb);
		this.flagSet.get(FLAG_PREFIX_USB).setSourceID(sourceID);
	}

	/**
	 * Checks each flag that has a non-empty source ID whose object exists in the world controller.
	 * If that object is an Exam or Reservation, the flag becomes unset unless now is strictly
	 * after the start date and before the end date. For a source running from 8:00 to 10:00, a
	 * check at exactly 10:00 unsets the flag. Sources of other types, and missing sources, leave
	 * the state alone. A RequestException is logged and the loop moves to the next flag. States
	 * change in place, so later writes and merges see these flags as unset.
	 */
	public void checkValidity(VCEEnv vce) throws RequestException {
		for(String flagName : this.flagSet.keySet()) {
			try {
				if(this.flagSet.get(flagName).getSourceID() != null && this.flagSet.get(flagName).getSourceID().length() > 0) {
					if(vce.getWorldController().objectExists(this.flagSet.get(flagName).getSourceID())) {
						MasterBean sourceBean = vce.getWorldController().getObject(this.flagSet.get(flagName).getSourceID());
						// Flags from time-bound sources only apply while the source is active
						if(sourceBean instanceof Exam || sourceBean instanceof Reservation) {
							Date now = new Date();
							Reservation reservation = (Reservation) sourceBean;
							if(reservation.getStartDate().before(now) 
									&&  reservation.getEndDate().after(now)
									) {
								logger.trace("Not skipping flags from instance object, cause in time range: " + reservation.getStartDate() + "-" + reservation.getEndDate());
							} else {
								logger.trace("Skipping flags from instance object, cause not in time range: " + reservation.getStartDate() + "-" + reservation.getEndDate());
								this.flagSet.get(flagName).setState(null);
							}
						}
					}
				}
			} catch (RequestException e) {
				logger.error("Failed to process validity for flag: " + flagName);
				logger.error("Exception: " + e.getMessage());
			}
		}
	}
	
	/**
	 * True as soon as any flag carries a non-empty source ID; an empty string counts as none.
	 */
	public boolean hasSourceID() {
		for(String flagName : this.flagSet.keySet()) {
			if(this.flagSet.get(flagName).getSourceID() != null && this.flagSet.get(flagName).getSourceID().length() > 0) {
				return true;
			}
		}
		return false;
	}
}
