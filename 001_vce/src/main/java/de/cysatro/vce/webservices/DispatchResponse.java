/*
 * Builds the result envelope that web-service dispatch returns, serialized by Jackson with null
 * fields left out. Each constructor sets the message, status and type, stores the result beans
 * with their count, and passes the requester to every bean through setRequester. Message codes are
 * looked up in VCEEnv.messages. When a code has a template, the template replaces the message, and
 * the earlier message fills the %param1% placeholder. The requester and the filter fields stay on
 * the object but never reach the JSON.
 */
package de.cysatro.vce.webservices;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.world.Command;
import de.cysatro.vce.world.FilePackage;
import de.cysatro.vce.world.MasterBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * NON_NULL drops null fields such as description, exception and objects. The primitive fields and
 * the boxed resultSize and cursor, which start at 0, are always written.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class DispatchResponse {

	private int status;
	private String type;
	private String message;
	private Integer resultSize = 0;
	private String description;
	private Integer cursor = 0;
	private int messageCode = 0;
	private Exception exception;
	private String wsID;
	private String userID;
	private int userType;
	private String sessionID;
	private String userName;

	@JsonIgnore
	private MasterBean requester;

	@JsonIgnore
	private Set<String> filterFields;

	@JsonIgnore
	public static final String ERROR = "ERROR";
	@JsonIgnore
	public static final String DATA = "DATA";
	@JsonIgnore
	public static final String INFO = "INFO";

	private List<MasterBean> objects;
	private List<FilePackage> files;
	private List<Command> commands;

	/*
	 * The constructors
	 */
	public DispatchResponse(String message, int status, String type, MasterBean requester, ArrayList<MasterBean> objects, int messageCode) {
		// The message must be assigned before setMessageCode, because the template substitution
		// reads this.message. If a template exists and the message is null, String.replace throws
		// a NullPointerException.
		this.message = message;
		this.status = status;
		this.type = type;
		this.setMessageCode(messageCode);
		this.objects = objects;
		if (objects != null) {
			this.resultSize = objects.size();
		}
		this.requester = requester;
		// Runs after objects is assigned so the beans being returned are the ones stamped.
		addRequesterForACLComputing(requester, objects);
	}

	private void addRequesterForACLComputing(MasterBean requester, List<MasterBean> objects) {
		// A null list or a null requester leaves the beans untouched, and an empty list loops zero
		// times. Every element must be non-null or setRequester fails.
		if (objects != null && requester != null) {
			for (MasterBean obj : objects) {
				obj.setRequester(requester);
			}
		}
	}

	public DispatchResponse(String message, int status, String type, MasterBean requester, List<MasterBean> objects) {
		this.message = message;
		this.status = status;
		this.type = type;
		this.objects = objects;
		if (objects != null) {
			this.resultSize = objects.size();
		}
		this.requester = requester;
		addRequesterForACLComputing(requester, objects);
	}

	/**
	 * The list is stored in objects, not in files, and the type is fixed to DATA.
	 */
	public DispatchResponse(String message, int status, MasterBean requester, ArrayList<MasterBean> files) {
		this.message = message;
		this.status = status;
		this.type = DATA;
		this.objects = files;
		if (objects != null) {
			this.resultSize = objects.size();
		}
		this.requester = requester;
		addRequesterForACLComputing(requester, objects);
	}

	public DispatchResponse(String message, int status, String type, MasterBean requester, ArrayList<MasterBean> objects, ArrayList<Command> commands) {
		this.message = message;
		this.status = status;
		this.setCommands(commands);
		this.type = type;
		this.objects = objects;
		if (objects != null) {
			this.resultSize = objects.size();
		}
		this.requester = requester;
		addRequesterForACLComputing(requester, objects);
	}

	/**
	 * Carries commands only, so objects and requester stay null and resultSize stays 0.
	 */
	public DispatchResponse(String message, int status, String type, ArrayList<Command> commands) {
		this.message = message;
		this.status = status;
		this.setCommands(commands);
		this.type = type;
	}

	/**
	 * Wraps one bean into a new list, giving a resultSize of 1. A null bean leaves objects null
	 * and resultSize 0.
	 */
	public DispatchResponse(String message, int status, String type, MasterBean requester, MasterBean object) {
		this.message = message;
		this.status = status;
		this.type = type;
		if (object != null) {
			objects = new ArrayList<MasterBean>();
			objects.add(object);
			this.resultSize = objects.size();
		}
		this.requester = requester;
		addRequesterForACLComputing(requester, objects);
	}

	/**
	 * FilePackage is added to a List of MasterBean, so it must be a MasterBean subtype.
	 */
	public DispatchResponse(String message, int status, String type, MasterBean requester, FilePackage object) {
		this.message = message;
		this.status = status;
		this.type = type;
		if (object != null) {
			objects = new ArrayList<MasterBean>();
			objects.add(object);
			this.resultSize = objects.size();
		}
		this.requester = requester;
		addRequesterForACLComputing(requester, objects);
	}

	public DispatchResponse(String message, int status, String type, MasterBean requester, ArrayList<MasterBean> objects, int messageCode, Exception e) {
		this.message = message;
		this.status = status;
		this.type = type;
		this.setMessageCode(messageCode);
		this.objects = objects;
		if (objects != null) {
			this.resultSize = objects.size();
		}
		// Writes back the same code setMessageCode just stored, without reapplying the template.
		this.messageCode = messageCode;
		this.requester = requester;
		// A RequestException's error code overrides messageCode and can apply a second template to
		// the already templated message. For example, message "x" with code 5 and template "A
		// %param1%" becomes "A x". Error code 7 with template "B %param1%" then makes it "B A x".
		if (e instanceof RequestException) {
			this.setMessageCode(((RequestException) e).getErrorCode());
		}
		this.setException(e);
		addRequesterForACLComputing(requester, objects);
	}

	/**
	 * resultSize comes from the caller rather than objects.size(), so it may differ from the list
	 * length. The cursor is stored alongside it.
	 */
	public DispatchResponse(String message, int status, String type, MasterBean requester, ArrayList<MasterBean> objects, int resultSize, int messageCode, int cursor) {
		this.message = message;
		this.status = status;
		this.type = type;
		this.objects = objects;
		this.resultSize = resultSize;
		this.setMessageCode(messageCode);
		this.cursor = cursor;
		this.requester = requester;
		addRequesterForACLComputing(requester, objects);
	}

	/*
	 * Getters and Setters
	 */
	public List<MasterBean> getObjects() {
		return objects;
	}

	/**
	 * resultSize is not recomputed here, so a caller replacing the list must also call
	 * setResultSize.
	 */
	public void setObjects(ArrayList<MasterBean> objects) {
		this.objects = objects;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getResultSize() {
		return resultSize;
	}

	public void setResultSize(int resultSize) {
		this.resultSize = resultSize;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getCursor() {
		return cursor;
	}

	public void setCursor(int cursor) {
		this.cursor = cursor;
	}

	public int getMessageCode() {
		return messageCode;
	}

	public void setMessageCode(int messageCode) {
		// The int code becomes a string key, so code 404 is looked up as "404".
		if (VCEEnv.messages.containsKey(messageCode + "")) {
			setMessage(VCEEnv.messages.getString(messageCode + "").replace("%param1%", this.message));
		}
		// The code is stored even when no template matches, leaving the message unchanged.
		this.messageCode = messageCode;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public MasterBean getRequester() {
		return requester;
	}

	public void setRequester(MasterBean requester) {
		this.requester = requester;
	}

	public String getWsID() {
		return wsID;
	}

	public void setWsID(String wsID) {
		this.wsID = wsID;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public List<Command> getCommands() {
		return commands;
	}

	public void setCommands(ArrayList<Command> commands) {
		this.commands = commands;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Set<String> getFilterFields() {
		return filterFields;
	}

	/**
	 * Held for server-side use only, since the field is excluded from JSON.
	 */
	public void setFilterFields(Set<String> filterFields) {
		this.filterFields = filterFields;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}
}
