package de.cysatro.vce.world;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cysatro.vce.ACLManager;
import de.cysatro.vce.SettingsManager;
import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.webservices.NotifySocket;
import de.cysatro.vce.webservices.NotifySocketWorkstations;
import de.cysatro.vce.webservices.RequestException;

import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKey;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class MasterBean.
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("userFilter")
@Entity
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class MasterBean implements ObjectBean, Comparable<MasterBean> {

	/** JPA - ID **/
	@JsonIgnore
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	
	/** JPA - ObjectID **/
	@Column(nullable = false, updatable = false, unique = true, length = 36)
	private String objectID;
	
	/** LDAP GUID **/
	@JsonIgnore
	@Column(unique = true)
	private String ldapGUID;

	/** custom objectID **/
	@Column(unique = true)
	private String vceID;
	
	/** The name/CN **/
	@JsonProperty("cn")
	private String name;

	/** An alternate name */
	private String displayName;

	/** List of favorites (JSON) **/
	private String favorites;

	/** Timestamp of creation **/
	private Long createTimestamp;

	/** List of ACLs assigned to the object **/
	@JsonIgnore
	@OneToOne(orphanRemoval = true, cascade = CascadeType.ALL, optional = true)
	@JoinColumn(name = "acls_id", nullable = true)
	private ACLs acls;
	
	/** Owner's schoolID **/
	@Column(nullable = false)
	private String schoolID;
	
	/** Temporary flag telling "doCreate" for LDAP-Bean **/
	@JsonIgnore
	@Transient
	private boolean doCreate = false;

	/** Temporary flag telling "doSkip" for LDAP-Bean **/
	@JsonIgnore
	@Transient
	private boolean doSkip = false;
	
	/** Temporary flag telling "doSkip Delete" for LDAP-Bean **/
	@JsonIgnore
	@Transient
	private boolean doSkipDelete = false;

	/** The Distinguished Name **/
	@JsonIgnore
	private String dn;

	/** Flag signifying if Master Bean is a group */
	private boolean isGroup;

	/** The category **/
	private String category;

	/** The description **/
	private String description;

	/** The parent category, if a subfolder is selected */
	@Transient
	private ArrayList<String> parentCategory;

	/** Flag telling, if an object is reserved **/
	private boolean isReserved;

	/** The ID of the object reserving this object **/
	@JsonIgnore
	private String reservedBy;

	/** The objectType **/
	private int type;
	
	/** The Type of parent [Container] */
	@JsonIgnore
	private int containerType;

	/**
	 * Key/Value mappings for Flags.
	 */
	@JsonProperty("vceFlags")
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@JoinColumn(name = "masterbean_id")
	@MapKey(name = "name")
	private Map<String, Flag> flags = new HashMap<String, Flag>();

	/** Effective Flags **/
	@Transient
	private Map<String, Flag> effectiveFlags;

	/** Message for display in client-frontend **/
	private String message;

	/** UpdateStatus for handling in synchronisation **/
	private String updateStatus;

	/** MessageStatus for display in client-frontend **/
	private int messageStatus;

	/** Timestamp last synchronisation **/
	@JsonIgnore
	private Long lastSync = null;

	/** Set anew by each createUpdateH2Object, so a copy loaded before a later save can be told apart. */
	@JsonIgnore
	private Long saveStamp;

	/** LDAP attributes **/
	@JsonIgnore
	@Transient
	private Attributes attributes;

	/** LDAP attributes to replace **/
	@JsonIgnore
	@Transient
	private Attributes toReplaceAttributes;

	/** LDAP attributes to add **/
	@JsonIgnore
	@Transient
	private Attributes toAddAttributes;

	/** LDAP attributes to delete **/
	@JsonIgnore
	@Transient
	private Attributes toDeleteAttributes;

	/** DBPath **/
	private String dBPath;

	/** The Set of parents **/
	@JsonProperty("parents")
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "child_parent", joinColumns = @JoinColumn(name = "child_id"), uniqueConstraints = @UniqueConstraint(columnNames = { "child_id", "parent_value" }))
	@Column(name = "parent_value")
	private Set<String> parents = Collections.synchronizedSet(new HashSet<String>());

	/** The Set of children **/
	@JsonIgnore
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "parent_child", joinColumns = @JoinColumn(name = "parent_id"), uniqueConstraints = @UniqueConstraint(columnNames = { "parent_id", "child_value" }))
	@Column(name = "child_value")
	private Set<String> children = Collections.synchronizedSet(new HashSet<String>());
	
	/** The Set of group-members **/
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "group_member", joinColumns = @JoinColumn(name = "group_id"))
	@Column(name = "member_value")
	private Set<String> members = Collections.synchronizedSet(new HashSet<String>());
	
	/** The List of parents **/
	@Transient
	private ArrayList<String> parentIDs;

	/** The Owner of an LDAP-entry **/
	@JsonIgnore
	private String ownerID;

	/** The object representing the requester **/
	@JsonIgnore
	@Transient
	private MasterBean requester;

	/**
	 * The List of object types related to the current entry
	 **/
	@JsonIgnore
	@Transient
	private ArrayList<Integer> relatedTypes = new ArrayList<Integer>();

	/** The vce env. **/
	@JsonIgnore
	@Transient
	protected static VCEEnv vceEnv;

	/**
	 * ExecutorService for async LDAP writes, one pool of 10 threads shared by all beans. It exists
	 * from the start, since plugins may save beans before the first world sync.
	 */
	@JsonIgnore
	@Transient
	static ExecutorService executorService = Executors.newFixedThreadPool(10);

	/** The logger. */
	@Transient
	static final Logger logger = LogManager.getLogger(MasterBean.class.getName());

	/**
	 * On create.
	 */
	@PrePersist
	protected void onCreate() {
		// The objectID is generated only if absent, so an ID given by the caller or found by
		// lookup survives. A UUID string has 8+4+4+4+12 hex digits plus 4 hyphens, 36 characters,
		// which matches the column length.
		if (objectID == null) {
			objectID = UUID.randomUUID().toString();
		}
	}

	@Override
	public abstract Integer getFlagPrioLevel();
	
	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	@JsonProperty(value = "vceType")
	public int getType() {
		return type;
	}

	/**
	 * Sets the type.
	 *
	 * @param type the new type
	 */
	@JsonProperty(value = "vceType")
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Sets the vce env.
	 *
	 * @param vceEnv the new vce env
	 */
	public void setVceEnv(VCEEnv vceEnv) {
		// This sets the static environment shared by every bean, not just this instance.
		MasterBean.vceEnv = vceEnv;
	}

	/**
	 * Gets the children.
	 *
	 * @return the children
	 */
	public Set<String> getChildren() {
		return children;
	}

	/**
	 * Checks for children.
	 *
	 * @return true, if successful
	 */
	public boolean hasChildren() {
		synchronized (children) {
			if (children != null && children.size() > 0) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Sets the children.
	 *
	 * @param children the children
	 */
	public void setChildren(Set<String> children) {
		// The lock is taken on the old set, then the field is replaced by a wrapper around the
		// caller's set, which is wrapped, not copied.
		synchronized (this.children) {
			this.children = Collections.synchronizedSet(children);
		}
	}

	/**
	 * Gets the dn.
	 *
	 * @return the dn
	 */
	public String getDN() {
		return dn;
	}

	/**
	 * Sets the dn.
	 *
	 * @param dN the new dn
	 */
	public void setDN(String dN) {
		dn = dN;
	}

	/**
	 * Gets the display name.
	 *
	 * @return the display name
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Find a matching existing object.
	 *
	 * @param doMatchDisplayName whether to match by display name
	 * @return true, if an existing object was found
	 * @throws RequestException the request exception
	 */
	public boolean findMatchingObject(boolean doMatchDisplayName) throws RequestException {
		// Starts as "CHANGE" and is switched to "NEW" only when every lookup below misses. The
		// first lookup that hits wins, in this order: objectID, LDAP GUID, DN, vceID with type,
		// display name (only if requested), then name with type.
		setUpdateStatus("CHANGE");

		// Every search below is scoped to the school, so a missing schoolID fails before any
		// lookup is made.
		if (getSchoolID() == null) {
			throw new RequestException(6012, "Missing parameter 'schoolID'");
		}

		if (getObjID() != null) {
			MasterBean entry = vceEnv.getWorldController().getObject(getObjID());
			if (entry != null) {
				logger.trace("Found existing object by objectID: " + entry);
				doCreate = false;
				setDoCreate(false);
				transferAttributesFromFoundObject(entry);
				return true;
			}
		}

		if (getLdapGUID() != null) {
			MasterBean entry = vceEnv.getDbHelper().getObjectbyLDAPGUID(getLdapGUID());
			if (entry != null) {
				logger.debug("Found existing object by LDAPGUID: " + entry);
				doCreate = false;
				setObjID(entry.getObjID());
				setDoCreate(false);
				transferAttributesFromFoundObject(entry);
				return true;
			}
		}

		if (getDN() != null) {
			MasterBean entry = vceEnv.getWorldController().getObjectFromDN(getDN());
			if (entry != null) {
				logger.debug("Found existing object by DN: " + entry);
				doCreate = false;
				setObjID(entry.getObjID());
				setDoCreate(false);
				transferAttributesFromFoundObject(entry);
				return true;
			}
		}

		if (getVceID() != null && getType() > 0) {
			List<MasterBean> matchedObjects = vceEnv.getWorldController().searchObjects(getSchoolID(), getVceID(), getType(), WorldController.SEARCH_ID_AND_TYPE, 10, 0);
			// Zero or several matches count as no match, and the next lookup is tried.
			if (matchedObjects.size() == 1) {
				logger.debug("Found existing object by vceID and type: " + matchedObjects.get(0));
				doCreate = false;
				setObjID(matchedObjects.get(0).getObjID());
				setDoCreate(false);
				transferAttributesFromFoundObject(matchedObjects.get(0));
				return true;
			}		
		}
		
		if (doMatchDisplayName && getDisplayName() != null) {
			MasterBean entry = vceEnv.getWorldController().getObjectDisplayName(getDisplayName());
			if (entry != null) {
				logger.debug("Found existing object by displayName: " + entry);
				doCreate = false;
				setObjID(entry.getObjID());
				setDoCreate(false);
				transferAttributesFromFoundObject(entry);
				return true;
			}
		}

		if (getName() != null && getType() > 0) {
			List<MasterBean> matchedObjects = vceEnv.getWorldController().searchObjects(getSchoolID(), getName(), getType(), WorldController.SEARCH_NAME_AND_TYPE, 10, 0);
			if (matchedObjects.size() == 1) {
				logger.debug("Found existing object by name and type: " + matchedObjects.get(0));
				// A single name match is adopted only if at least one of the two vceIDs is null or
				// both are equal. Two different vceIDs with the same name are rejected instead of
				// merged.
				if ( getVceID() != null && matchedObjects.get(0).getVceID() != null && !matchedObjects.get(0).getVceID().equals(getVceID())) {
					throw new RequestException(5044, "Object with this name already exists");
				} else {
					doCreate = false;
					setObjID(matchedObjects.get(0).getObjID());
					setDoCreate(false);
					transferAttributesFromFoundObject(matchedObjects.get(0));
					return true;	
				}
			}
		}

		setUpdateStatus("NEW");
		return false;
	}


	/**
	 * Comparators for sort.
	 *
	 * @return the comp by names
	 */
	public static Comparator<MasterBean> getCompByName() {
		return new Comparator<MasterBean>() {
			@Override
			public int compare(MasterBean s1, MasterBean s2) {
				// displayName is used only when both are non-empty; otherwise name decides, and
				// name must then be non-null on both sides.
				if (s1.displayName != null && s1.displayName.length() > 0 && s2.displayName != null && s2.displayName.length() > 0) {
					return s1.displayName.compareTo(s2.displayName);
				} else {
					return s1.name.compareTo(s2.name);
				}
			}
		};
	}

	/**
	 * Get comparator by flag priority.
	 *
	 * @return the comp by flags prio
	 */
	private static Comparator<MasterBean> getCompByFlagPrio() {

		return new Comparator<MasterBean>() {
			@Override
			public int compare(MasterBean s1, MasterBean s2) {
				return s1.getFlagPrioLevel().compareTo(s2.getFlagPrioLevel());
			}
		};
	}

	/**
	 * Set the object name/displayname
	 * 
	 * @param displayName
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Write flags into DB entry
	 *
	 * @param flagsToSet the flags to set
	 * @param checkEffective whether to remove flags already effective
	 * @throws RequestException
	 */
	public void writeVCEFlags(Flags flagsToSet, boolean checkEffective) throws CloneNotSupportedException, FlagsException, NamingException, RequestException {

		logger.debug("Setting flags: " + flagsToSet);

		flagsToSet.getComplementFlagsAttribute();
		Map<String, Flag> removeFlagSet = flagsToSet.getComplementFlagsSet();

		if (checkEffective) {
			// Effective flags are read without instance flags, so only inherited values are
			// stripped from the new set.
			Flags effFlags = getEffectiveFlags(false);
			logger.trace("Checking effective flags: " + effFlags);
			flagsToSet.removeObsoleteFlags(effFlags);
		}

		// Removals run before additions, so a flag named in both sets ends up present. Flags with
		// a null state are ignored in both loops.
		for (Flag flag : removeFlagSet.values()) {
			if (flag.getState() != null) {
				logger.debug("Flags del: " + flag);
				removeFlag(flag.getName());
			}
		}

		for (Flag flag : flagsToSet.getFlagsSet().values()) {
			if (flag.getState() != null) {
				logger.debug("Flags add: " + flag);
				addFlag(flag);
			}
		}

		// Saves once, marks the object changed and broadcasts the update after all flag edits are
		// applied.
		createUpdateH2Object(true, true);

		/** Notify workstation(s) directly **/
		if (this instanceof Workstation || (this instanceof Person && ((Person) this).getRegisteredWorkstation() != null)) {
			String wsID = getObjID();
			if (this instanceof Person) {
				wsID = ((Person) this).getRegisteredWorkstationBean().getObjID();
			}
			NotifySocketWorkstations.sendToClientsThreaded("pull:flags", wsID);
		}

		/** If object is a Reservation or group, iterate children ... **/
		if (this instanceof Reservation || this instanceof Grade || this instanceof Lecture || this instanceof Project || this instanceof Course) {
			for (String childID : getChildren()) {
				if (vceEnv.getWorldController().objectExists(childID)) {
					MasterBean child = vceEnv.getWorldController().getObject(childID);
					/** Notify child-workstation **/
					if (child instanceof Person && ((Person) child).getRegisteredWorkstation() != null) {
						String wsID = ((Person) child).getRegisteredWorkstationBean().getObjID();
						NotifySocketWorkstations.sendToClientsThreaded("pull:flags", wsID);
					}
				}
			}
		}
	}

	/**
	 * Read effective flags.
	 *
	 * @param withInstanceFlags the with instance flags
	 * @return the flags
	 * @throws FlagsException         the flags exception
	 * @throws CloneNotSupportedException the clone not supported exception
	 * @throws NamingException        the naming exception
	 * @throws RequestException 
	 */
	public Flags getEffectiveFlags(boolean withInstanceFlags) throws FlagsException, CloneNotSupportedException, NamingException, RequestException {
		logger.trace("Checking flags for object: " + this);
		Flags instanceFlags = null;
		int maxPrio = 0;

		Flags tmpFlags = new Flags();

		synchronized(parents) {
			// Works on a copy, because the comparator may remove entries from the parents set
			// while sorting.
			List<String> values = new ArrayList<>(getParents());
			try {
				// Sorts by ascending flag priority so that higher-priority parents are applied
				// after lower ones. If either ID no longer exists, the comparator drops that ID
				// from the parents set and reports the pair as equal. The sorted list keeps the
				// ID, and the existence check in the loop below skips it.
				Collections.sort(values, new Comparator<String>() {
					@Override
					public int compare(String a, String b) {

						try {
							boolean existsA = vceEnv.getWorldController().objectExists(a);
							boolean existsB = vceEnv.getWorldController().objectExists(b);

							// If both objects exist, compare their flag priorities
							if (existsA && existsB) {
								return vceEnv.getWorldController().getObject(a).getFlagPrioLevel() - vceEnv.getWorldController().getObject(b).getFlagPrioLevel();
							}

							// Drop parents that no longer exist
							if (!existsA) {
								removeParent(a);
							}

							if (!existsB) {
								removeParent(b);
							}

						} catch (RequestException e) {
							e.printStackTrace();
							logger.warn("Objects maybe missing...");
						}
						return 0;
					}
				} );
			} catch (Exception e) {
				logger.warn("Objects maybe missing...");
			}

			// A School with no flags of its own gets the default set written and saved here, while
			// the parents lock is still held, before inheritance is evaluated.
			if (this instanceof School && getFlags().isEmpty()) {
				Flags defFlags = new Flags(true, true, true, true, true, true, true, null);
				logger.trace("Adding default flags: " + defFlags);			
				writeVCEFlags(defFlags, false);
				((School)this).doCreateUpdate();
			}
			
			for (String parentID: values) {
				if(vceEnv.getWorldController().objectExists(parentID)) {
					MasterBean parent = vceEnv.getWorldController().getObject(parentID);
					boolean skip = false;

					// Exam and Reservation parents contribute only while the current time is
					// strictly between their start and end dates. Before, after or exactly on a
					// boundary, their flags are ignored.
					if (parent != null && (parent instanceof Exam || parent instanceof Reservation)) {
						Date now = new Date();
						Reservation resX = (Reservation) parent;
						if (resX.getStartDate().before(now) && resX.getEndDate().after(now)) {
							logger.trace("Not skipping flags from parent (" + parent + ") object, cause in time range: " + resX.getStartDate() + "-" + resX.getEndDate());
							skip = false;
						}
						else {
							logger.trace("Skipping flags from parent (" + parent + ") object, cause not in time range: " + resX.getStartDate() + "-" + resX.getEndDate());
							skip = true;
						}
					}

					if (parent != null && !skip) {
						logger.trace("Reading flags from parent object: " + parent);
						logger.trace("Flag prio: " + parent.getFlagPrioLevel());
						// Parents are visited in ascending priority, and a parent adds its flags
						// only if its priority is strictly above the highest one used so far. With
						// sorted priorities 2, 4, 4, 7, flags come from the 2, the first 4 and the
						// 7; the second 4 is skipped.
						if ((parent.getFlagPrioLevel() > Flags.FLAG_PRIO_WORLD && maxPrio == 0) || parent.getFlagPrioLevel() > maxPrio) {
							maxPrio = parent.getFlagPrioLevel();
							Map<String, Flag> flags = parent.getFlags();
							if (flags != null && flags.size() > 0) {
								logger.trace("Adding flags: " + flags);
								tmpFlags.addFlags(new Flags(flags));
							}
						}
					}
				}
			}

			logger.trace("Processed flags for: " + this);
			logger.trace("Processed flags: " + tmpFlags);
		}
		if (withInstanceFlags) {
			instanceFlags = new Flags(getFlags());
			instanceFlags.checkValidity(vceEnv);
			// Complete instance flags with a priority above every parent that contributed replace
			// the inherited result entirely. Otherwise they are merged in after the parent flags.
			if (instanceFlags.areComplete() && getFlagPrioLevel() > maxPrio) {
				return instanceFlags;
			}
			tmpFlags.addFlags(instanceFlags);
		}
		return tmpFlags;
	}

	/**
	 * Remove invalid flags.
	 *
	 * @throws RequestException 
	 */
	public void removeInvalidFlags() throws RequestException {

		// School and World objects keep all their flags unconditionally.
		if (!(this instanceof School || this instanceof World)) {

			logger.trace("Checking flags for: " + this);
			boolean replace = false;

			// Iterates a copy because flags are removed from the live map inside the loop.
			for (Flag flag : new ArrayList<>(getFlags().values())) {
				try {
					if (flag.getSourceID() != null && flag.getSourceID().length() > 0) {

						String sourceID = flag.getSourceID();

						logger.trace("Entry has flags with sourceID: " + this);

						try {
							// Source IDs prefixed with "start=" or "end=" are not object IDs and
							// are left untouched. A flag is dropped when its source object is gone
							// or is a reservation outside its time range.
							if (sourceID != null && sourceID.length() > 0 && !sourceID.startsWith("start=") && !sourceID.startsWith("end=")) {
								if(vceEnv.getWorldController().objectExists(sourceID)) {
									MasterBean sourceBean = vceEnv.getWorldController().getObject(sourceID);
									if (sourceBean != null && (sourceBean instanceof Exam || sourceBean instanceof Reservation)) {

										Date now = new Date();
										Reservation resX = (Reservation) sourceBean;

										if (resX.getStartDate().before(now) && resX.getEndDate().after(now)) {
											logger.trace("Not skipping flags from instance object, cause in time range: " + resX.getStartDate() + "-" + resX.getEndDate());
											continue;
										}
										else {
											logger.trace("Skipping flags from instance object, cause not in time range: " + resX.getStartDate() + "-" + resX.getEndDate());	
											getFlags().remove(flag.getName());
											replace = true;
											continue;
										}
									}
									else if (sourceBean == null) {
										getFlags().remove(flag.getName());
										replace = true;
									}
								}
								else {
									getFlags().remove(flag.getName());
									replace = true;
								}
							}
						} catch (RequestException e) {
							logger.error("Exception: " + e.getMessage());
						}
					}
				} catch (Exception e) {
					logger.error("Error constructing flag object: " + e.getMessage());
				}
			}
			// Saves without notifying, and only if at least one flag was removed.
			if (replace) {
				createUpdateH2Object(false, true);
			}
		}
	}

	/**
	 * Update children (direct LDAP-Children (based on addRelatedType-Types) only!)
	 * @throws RequestException 
	 */
	public synchronized void updateChildren() throws RequestException {

		logger.trace("Starting updating children for: " + this);
		/** Return if server in shutdown. */
		if (WorldController.shutdown) {
			return;
		}

		/** Set schoolID for settings-objects*/ 
		if (this instanceof School) {
			setSchoolID(getObjID());
		}

		synchronized(children) {
			if (!children.isEmpty()) {
				logger.trace("Updating " + children.size() + " children of " + getDN());
			}

			for (Integer beanType : getRelatedTypes()) {
				logger.trace("Getting related types of: " + getDN());
				try {
					ArrayList<MasterBean> ldapBeans;
					// Groups read their LDAP member list; other objects read related entries.
					// Either way this runs once per type in relatedTypes.
					if (!isGroup) {
						ldapBeans = vceEnv.getLdapHelper().getRelatedObjectsS(dn, beanType);
					}
					else {
						ldapBeans = vceEnv.getLdapHelper().getGroupMembers(dn, beanType);
					}

					for(MasterBean ldapBean : ldapBeans) {
						
						if (WorldController.shutdown) {
							return;
						}
						
						if (ldapBean == null) {
							logger.warn("masterBean is null!");
							continue;
						}
						// Entries without a GUID are skipped, because both the existence check and
						// the reload below key on the GUID.
						if (ldapBean.getLdapGUID() == null) {
							logger.warn("LdapGUID is null!");
							continue;
						}
						
						/** Set Groups SchoolID in case of nested GroupObjects. */
						if (getSchoolID() != null) {
							ldapBean.setSchoolID(getSchoolID());
						}

						if (ldapBean instanceof SettingsObject) {
							((SettingsObject)ldapBean).readSettings();
						}

						// The parent link is set before a new entry is inserted, so the inserted
						// row already carries it.
						synchronized(ldapBean.getParents()) {
							ldapBean.addParent(this);
						}
						
						// From here on, ldapBean is the stored instance, not the one read from
						// LDAP.
						if (!vceEnv.getWorldController().objectLDAPExists(ldapBean.getLdapGUID())) {
							ldapBean = vceEnv.getWorldController().insertObjectFromLDAP(ldapBean);
						}
						else {
							ldapBean = vceEnv.getDbHelper().getObjectbyLDAPGUID(ldapBean.getLdapGUID());
						}

						/** Integrate settings from child-objects, e.g. SchoolSettings*/
						if (ldapBean instanceof SettingsObject && ((SettingsObject)ldapBean).getSettings() != null) {
							vceEnv.getSettingsManager();
							SettingsManager.addToSchoolSettings(ldapBean.getObjID(), ((SettingsObject)ldapBean).getSettings());
						}

						synchronized(children) {
							addChild(ldapBean);
						}

						/** Dynamic members for groups */
						if (isGroup) {
							synchronized(members) {
								addMember(ldapBean.getObjID());
							}
						}
					}
				} catch (Exception e) {
					logger.error("Error updating children..." + e.getMessage());
					e.printStackTrace();
				}
			}

			/** Iterate over children and call updateChildren()/updateParents() **/
			for (String childBeanID : children) {
				if (vceEnv.getWorldController().objectExists(childBeanID)) {
					MasterBean childBean = vceEnv.getWorldController().getObject(childBeanID);

					if (childBean != null && !WorldController.shutdown) {
						try {
							childBean.updateChildren();
							childBean.updateParents();
						} catch (RequestException e) {
							logger.error("Error updating child: " + childBeanID, e);
						}
					}
				}
			}
		}
		
		logger.trace("Finished updating #" + children.size() + " children for: " + this);
	}

	/** Update parents for children
	 * @throws RequestException **/
	public void updateParents() throws RequestException {

		if (WorldController.shutdown) {
			return;
		}
		
		// Every existing child gets this object as parent and is saved at once.
		for (String childBeanID : children) {

			if (WorldController.shutdown) {
				return;
			}

			if (vceEnv.getWorldController().objectExists(childBeanID)) {
				MasterBean childBean;
				// loaded and stored under the child's database lock, so no save comes between them
				synchronized (vceEnv.getDbHelper().lockFor(childBeanID)) {
					childBean = vceEnv.getWorldController().getObject(childBeanID);
					synchronized(childBean.getParents()) {
						childBean.addParent(this);
						vceEnv.getWorldController().insertObjectH2(childBean);
					}
				}
				logger.trace("Finished updating #" + childBean.getParents().size() + "  parents for: " + childBean);
			}
		}
		/** Get files for FilePackages, unless a change of the package is not written to the directory yet **/
		if (this instanceof FilePackage && getUpdateStatus() == null) {
			setFilesFromDN();
		}
		// lastSync is stamped before the object is written, so the stored value reflects this
		// pass.
		setLastSync();
		// This copy was loaded before its subtree was gone through: if a save came meanwhile (another
		// save stamp), the stored object is kept and takes only the last sync; the relations found
		// are left to the next pass. The object's database lock is held from the check to the store.
		synchronized (getObjID() != null ? vceEnv.getDbHelper().lockFor(getObjID()) : this) {
			MasterBean stored = vceEnv.getWorldController().getStored(this);
			stored.setLastSync(getLastSync());
			vceEnv.getWorldController().insertObjectFromLDAP(isOvertakenBy(stored) ? stored : this);
		}
	}

	/**
	 * Transfer attributes from found object.
	 *
	 * @param found the found
	 */
	public void transferAttributesFromFoundObject(MasterBean found) {
		// Fills only gaps and never overwrites values already set here. Carrying over the database
		// id lets later saves refer to the existing row.
		if (found.getLdapGUID() != null && this.getLdapGUID() == null) {
			this.setLdapGUID(found.getLdapGUID());
		}
		if (found.getDN() != null && this.getDN() == null) {
			this.setDN(found.getDN());	
		}
		if (found.getId() != null && this.getId() == null) {
			this.setId(found.getId());
		}
	}

	/**
	 * Transfer LDAP attributes to instance variables
	 * @throws NamingException 
	 */
	public void transferAttributesToInstanceVars() throws NamingException {

		if (this.getAttributes() == null) {
			return;
		}

		// Time attributes are parsed as yyyyMMddHHmmss with no zone field, so SimpleDateFormat
		// applies the JVM default time zone.
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMddHHmmss");

		// The name is read without a guard; a missing naming attribute throws out of this method.
		this.setName( (String) this.getAttributes().get(vceEnv.getLdapHelper().getNamingAttributeS(this.getAttributes())).get() );

		try {

			// Any failure while resolving the display name ends with the naming-attribute value as
			// the display name.
			this.setDisplayName(this.getAttributes().get("vceDisplayName") != null ? (String) this.getAttributes().get("vceDisplayName").get(0) : null);
			if (this.getDisplayName() == null && this.getAttributes().get("fullName") != null) {
				this.setDisplayName( (String) this.getAttributes().get("fullName").get(0));
			}
			if (this.getDisplayName() == null) {
				this.setDisplayName( (String) this.getAttributes().get(vceEnv.getLdapHelper().getNamingAttributeS(this.getAttributes())).get());
			}
		} catch (Exception e) {
			logger.trace("LDAP: Object has no FullName, setting CN as DisplayName");
			this.setDisplayName( (String) this.getAttributes().get(vceEnv.getLdapHelper().getNamingAttributeS(this.getAttributes())).get());
		}

		try {
			this.setVceID( (String) this.getAttributes().get("vceID").get(0) );
		} catch (Exception e) {
			logger.trace("LDAP: Object has no vceID");
		}

		try {
			if (this.getAttributes().get("vceACLs").size() > 0) {
				this.setACLs(new ACLs(this.getAttributes().get("vceACLs")));
			}
		} catch (Exception e) {
			logger.trace("LDAP: Object has no ACLs");
		}

		try {
			if (this.getAttributes().get("vceFlags").size() > 0) {
				Flags ldapFlags = new Flags(this.getAttributes().get("vceFlags"));
				for (Flag flag : ldapFlags.getFlagsSet().values()) {
					if (flag.getState() != null) {
						this.getFlags().put(flag.getName(), flag);
					}
				}
			}
		} catch (Exception e) {
			logger.trace("LDAP: Object has no Flags");
		}	

		try{
			this.setDescription( (String) this.getAttributes().get("description").get(0));
		} catch (Exception e) {
			logger.trace("LDAP: Object has no description");
		}

		try {
			this.setCategory( (String) this.getAttributes().get("vceCategory").get(0));
		} catch (Exception e) {
			logger.trace("LDAP: Object has no Category");
		}

		try {
			this.setDBPath( (String) this.getAttributes().get("vceDBPath").get(0));
		} catch (Exception e) {
			logger.trace("LDAP: Object has no DBPath");
		}

		try {
			// The owner DN is converted to an objectID. Any failure leaves the owner unchanged.
			this.setOwner(vceEnv.getDbHelper().getObjectIDByDN((String) this.getAttributes().get("owner").get(0)));
		} catch (Exception e) {}


		if (this instanceof Workstation) {
			try{
				((Workstation)this).setClientStatus((String) this.getAttributes().get("vceClientStatus").get(0));
			} catch (Exception e) {}	

			try{
				((Workstation)this).setFingerPrint((String) this.getAttributes().get("vceClientFingerprint").get(0));
			} catch (Exception e) {}

			try {
				((Workstation)this).setCompliant(Boolean.parseBoolean((String) this.getAttributes().get("vceClientIsCompliant").get(0)));
			} catch (Exception e) {}

			try{
				((Workstation)this).setIpAddress((String) this.getAttributes().get("vceClientIP4").get(0));
			} catch (Exception e) {}

			try{
				((Workstation)this).setMacAddress((String) this.getAttributes().get("vceClientMAC").get(0));
			} catch (Exception e) {}

			try{
				((Workstation)this).setRcProtocol((String) this.getAttributes().get("vceClientRCType").get(0));
			} catch (Exception e) {}
		}

		// These values are read from the directory by DN rather than from the cached attributes,
		// so dn must already be set.
		if (this instanceof Application) {
			try{
				((Application)this).setPath(vceEnv.getLdapHelper().getAttributeS(this.dn, "vceAppPath"));
			} catch (Exception e) {}

			try{
				((Application)this).setLinkPath(vceEnv.getLdapHelper().getAttributeS(this.dn, "vceAppLinkPath"));
			} catch (Exception e) {}

			try{
				((Application)this).setDependsOn(vceEnv.getLdapHelper().getDNMembersS(this.dn, "vceAppDependsOn"));
			} catch (Exception e) {}

			try {
				((Application)this).setSubtype(vceEnv.getLdapHelper().getAttributeS(this.dn, "vceAppType").get(0));
			} catch (Exception e) {}
		}

		if (this instanceof FileObject) {
			try{
				((FileObject)this).setPath(vceEnv.getLdapHelper().getAttributeS(this.dn, "vcePath").get(0));
			} catch (Exception e) {}
			try{
				((FileObject)this).setHash(vceEnv.getLdapHelper().getAttributeS(this.dn, "vceHash").get(0));
			} catch (Exception e) {}
		}

		if (this instanceof File) {
		}

		if (this instanceof School) {
			
			try{
				((School)this).setStudentPWDPolicy(vceEnv.getLdapHelper().getPasswordPolicyJson(this, VCEType.PUPIL_CONTAINER));
			} catch (Exception e) {}
			try{
				((School)this).setExamStudentPWDPolicy(vceEnv.getLdapHelper().getPasswordPolicyJson(this, VCEType.EXAM_CONTAINER));
			} catch (Exception e) {}
			try{
				((School)this).setTeacherPWDPolicy(vceEnv.getLdapHelper().getPasswordPolicyJson(this, VCEType.TEACHER_CONTAINER));
			} catch (Exception e) {}
			try{
				((School)this).setAdminPWDPolicy(vceEnv.getLdapHelper().getPasswordPolicyJson(this, VCEType.ADMIN_CONTAINER));
			} catch (Exception e) {}
		}

		if (this instanceof Person) {

			try {
				((Person)this).setRegisteredWorkstation(((Workstation)vceEnv.getWorldController().getObjectFromDN((String) this.getAttributes().get("vceClientDN").get(0))).getObjID());
			} catch (Exception e) {}
			try {
				((Person)this).setHomeDirectory(vceEnv.getLdapHelper().getAttributeS(this.dn, "vceHomeDirectory").get(0));
			} catch (Exception e) {}
			try {
				((Person)this).setNdsHomeDirectory(vceEnv.getLdapHelper().getAttributeS(this.dn, "ndsHomeDirectory").get(0));
			} catch (Exception e) {}

			try {
				((Person)this).setDisabled(Boolean.parseBoolean((String) this.getAttributes().get("loginDisabled").get(0)));
			} catch (Exception e) {}
			try {
				((Person)this).setExamObject(((Person)vceEnv.getWorldController().getObjectFromDN((String) this.getAttributes().get("vceExamUserDN").get(0))).getObjID());
			} catch (Exception e) {}
			try {
				((Person)this).setManager(((Person)vceEnv.getWorldController().getObjectFromDN((String) this.getAttributes().get("manager").get(0))).getObjID());
			} catch (Exception e) {}
			try {
				((Person)this).setGivenName(vceEnv.getLdapHelper().getAttributeS(this.dn, "givenName").get(0));
			} catch (Exception e) {}
			try {
				((Person)this).setSN(vceEnv.getLdapHelper().getAttributeS(this.dn, "sn").get(0));
			} catch (Exception e) {}
			try {
				((Person)this).setMail(vceEnv.getLdapHelper().getAttributeS(this.dn, "mail").get(0));
			} catch (Exception e) {}
			try {
				((Person)this).setPhone(vceEnv.getLdapHelper().getAttributeS(this.dn, "telephoneNumber").get(0));
			} catch (Exception e) {}
			try {
				((Person)this).setDob(vceEnv.getLdapHelper().getAttributeS(this.dn, "vceDoB").get(0));
			} catch (Exception e) {}
			try {
				((Person)this).setStreet(vceEnv.getLdapHelper().getAttributeS(this.dn, "street").get(0));
			} catch (Exception e) {}
			try {
				((Person)this).setPostalCode(vceEnv.getLdapHelper().getAttributeS(this.dn, "postalCode").get(0));
			} catch (Exception e) {}
			try {
				((Person)this).setPostOfficeBox(vceEnv.getLdapHelper().getAttributeS(this.dn, "postOfficeBox").get(0));
			} catch (Exception e) {}
			try {
				((Person)this).setPhysicalDeliveryOfficeName(vceEnv.getLdapHelper().getAttributeS(this.dn, "physicalDeliveryOfficeName").get(0));
			} catch (Exception e) {}
			// When this live read succeeds, it overrides the loginDisabled value taken from the
			// cached attributes above.
			try {
				((Person)this).setDisabled(Boolean.parseBoolean(vceEnv.getLdapHelper().getAttributeS(this.dn, "loginDisabled").get(0)));
			} catch (Exception e) {}
		}

		if (this instanceof Reservation) {

			try{
				((Reservation)this).setAssignedAppsDN(vceEnv.getLdapHelper().getDNMembersS(this.dn, "vceAppDN"));
			} catch (Exception e) {}

			try {
				((Reservation)this).setFiles(vceEnv.getLdapHelper().getAttributeS(this.dn, "vceResFiles"));
			} catch (Exception e) {}

			try {	
				((Reservation)this).setResType((String) this.getAttributes().get("vceResType").get(0)); // type
			} catch (Exception e) {}	

			try {	
				((Reservation)this).setCronString((String) this.getAttributes().get("vceCron").get(0)); // cron
			} catch (Exception e) {}

			try {

				((Reservation)this).setStartDate(simpleDate.parse((String) this.getAttributes().get("vceStartTime").get(0))); // startTime
			} catch (Exception e) {}

			try {	
				((Reservation)this).setEndDate(simpleDate.parse((String) this.getAttributes().get("vceEndTime").get(0))); // endTime
			} catch (Exception e) {}

			try {	
				((Reservation)this).setDuration(Long.parseLong((String) this.getAttributes().get("vceDuration").get(0))); // duration
			} catch (Exception e) {}

			try {
				((Reservation)this).setActive(Boolean.parseBoolean((String) this.getAttributes().get("vceIsActive").get(0))); // resIsActive
			} catch (Exception e) {}	

			try {	
				((Reservation)this).setDoArchive(Boolean.parseBoolean((String) this.getAttributes().get("vceResDoArchive").get(0))); // doArchive
			} catch (Exception e) {}

			try {
				((Reservation)this).setFilepackage(((FilePackage) vceEnv.getWorldController().getObjectFromDN((String) this.getAttributes().get("vceResFilepack").get(0))).getObjID());
			} catch (Exception e) {}

			// The password is decrypted before it is stored on the bean.
			try {
				((Reservation)this).setPassword(vceEnv.getEncryptionEngine().decrypt((String) this.getAttributes().get("vceResPassword").get(0)));
			} catch (Exception e) {}
		}

	}

	/**
	 * Sets the files from dn.
	 */
	private void setFilesFromDN() {

		if (this instanceof FilePackage) {

			try {

				if(vceEnv.getLdapHelper().getAttributeS(this.dn, "vceXProps") != null && vceEnv.getLdapHelper().getAttributeS(this.dn, "vceXProps").size() > 0) {
					for (String entry : vceEnv.getLdapHelper().getAttributeS(this.dn, "vceXProps")) {
						// An entry such as "SourceFolder=/data/pkg" becomes the path "/data/pkg";
						// the prefix is removed wherever it occurs in the string.
						if (entry.startsWith("SourceFolder")) {
							((FileObject)this).setPath(entry.replace("SourceFolder=", ""));
						}
					}
					((FilePackage)this).setFiles(vceEnv.getLdapHelper().getDNMembersS(this.dn, "vceFileDN"));
				}
			} catch (Exception e) {}

			// Runs regardless of the block above, so files are set even when vceXProps is absent.
			try{
				((FilePackage)this).setFiles(vceEnv.getLdapHelper().getDNMembersS(this.dn, "vceFileDN"));
			} catch (Exception e) {
				logger.error("Failed to set files: " + e.getMessage());			
			}
		}

	}

	/**
	 * Gets the related types.
	 *
	 * @return the related types
	 */
	protected ArrayList<Integer> getRelatedTypes() {
		return relatedTypes;
	}

	/**
	 * Adds the related type
	 *
	 * @param vceType the vce type
	 */
	protected void addRelatedType(Integer vceType) {
		this.relatedTypes.add(vceType);
	}

	/**
	 * Gets the object id.
	 *
	 * @return the object id
	 */
	public String getObjID() {
		return objectID;
	}

	/**
	 * Sets the object id.
	 *
	 * @param objID the new object id
	 */
	public void setObjID(String objID) {
		this.objectID = objID;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Equality requires the same concrete class and the same objectID. Two unsaved beans of
		// one class with null objectIDs are equal.
		if (o == null || getClass() != o.getClass()) return false;
		MasterBean masterBean = (MasterBean) o;
		return Objects.equals(objectID, masterBean.objectID);
	}

	@Override
	public int hashCode() {
		// The hash depends on objectID, so changing objectID while the bean sits in a hash-based
		// collection makes it unfindable there.
		return Objects.hash(objectID);
	}

	@Override
	public int compareTo(MasterBean other) {
		// Both objectIDs must be non-null; a null on either side throws NullPointerException.
		return this.objectID.compareTo(other.objectID);
	}

	/**
	 * Gets the attributes.
	 *
	 * @return the attributes
	 */
	public Attributes getAttributes() {
		return attributes;
	}

	/**
	 * Sets the attributes.
	 *
	 * @param attributes the new attributes
	 */
	public void setAttributes(Attributes attributes) {
		this.attributes = attributes;
	}

	/**
	 * Gets the checks if is group.
	 *
	 * @return the checks if is group
	 */
	public boolean getIsGroup() {
		return isGroup;
	}

	/**
	 * Sets the group.
	 *
	 * @param isGroup the new group
	 */
	public void setGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	/**
	 * Gets the to replace attributes.
	 *
	 * @return the to replace attributes
	 */
	public Attributes getToReplaceAttributes() {
		return toReplaceAttributes;
	}

	/**
	 * Sets the to replace attributes.
	 *
	 * @param toReplaceAttributes the new to replace attributes
	 */
	public void setToReplaceAttributes(Attributes toReplaceAttributes) {
		this.toReplaceAttributes = toReplaceAttributes;
	}

	/**
	 * Gets the to add attributes.
	 *
	 * @return the to add attributes
	 */
	public Attributes getToAddAttributes() {
		return toAddAttributes;
	}

	/**
	 * Sets the to add attributes.
	 *
	 * @param toAddAttributes the new to add attributes
	 */
	public void setToAddAttributes(Attributes toAddAttributes) {
		this.toAddAttributes = toAddAttributes;
	}

	/**
	 * Adds the to replace attributes.
	 *
	 * @param toReplaceAttribute the to replace attribute
	 */
	public void addToReplaceAttributes(Attribute toReplaceAttribute) {
		if (toReplaceAttributes == null) {
			this.toReplaceAttributes = new BasicAttributes();
		}
		this.toReplaceAttributes.put(toReplaceAttribute);
	}

	/**
	 * Adds the to add attributes.
	 *
	 * @param toAddAttribute the to add attribute
	 */
	public void addToAddAttributes(Attribute toAddAttribute) {
		if (toAddAttributes == null) {
			this.toAddAttributes = new BasicAttributes();
		}
		this.toAddAttributes.put(toAddAttribute);
	}

	/**
	 * Adds the to delete attributes.
	 *
	 * @param toDelAttribute the to delete attribute
	 */
	public void addToDeleteAttributes(Attribute toDelAttribute) {
		if (toDeleteAttributes == null) {
			this.toDeleteAttributes = new BasicAttributes();
		}
		this.toDeleteAttributes.put(toDelAttribute);
	}


	/**
	 * Gets the to delete attributes.
	 *
	 * @return the to delete attributes
	 */
	public Attributes getToDeleteAttributes() {
		return toDeleteAttributes;
	}

	/**
	 * Sets the to delete attributes.
	 *
	 * @param toDeleteAttributes the new to delete attributes
	 */
	public void setToDeleteAttributes(Attributes toDeleteAttributes) {
		this.toDeleteAttributes = toDeleteAttributes;
	}

	/**
	 * Gets the last sync.
	 *
	 * @return the last sync time
	 */
	public Long getLastSync() {
		return lastSync;
	}

	/** Whether a save came after this copy was loaded or saved: the stored object has another save stamp. */
	public boolean isOvertakenBy(MasterBean stored) {
		return !java.util.Objects.equals(stored.saveStamp, saveStamp);
	}

	/**
	 * Sets the last sync.
	 */
	public void setLastSync() {
		// Stored as epoch milliseconds.
		this.lastSync = System.currentTimeMillis();
	}
	
	/**
	 * Sets the last sync.
	 */
	public void setLastSync(Long time) {
		this.lastSync = time;
	}


	/**
	 * Checks if is do create.
	 *
	 * @return true, if is do create
	 */
	public boolean isDoCreate() {
		return doCreate;
	}

	/**
	 * Sets the do create.
	 *
	 * @param doCreate the new do create
	 */
	public void setDoCreate(boolean doCreate) {
		this.doCreate = doCreate;
	}

	/**
	 * Gets the favorites.
	 *
	 * @return the favorites
	 */
	public String getFavorites() {
		return favorites;
	}

	/**
	 * Sets the favorites.
	 *
	 * @param favorites the new favorites
	 */
	public void setFavorites(String favorites) {
		this.favorites = favorites;
	}

	/**
     * Gets if the object is reserved
	 * @return the reserved
	 */
	public boolean getIsReserved() {
		return isReserved;
	}

	/**
	 * Sets if the object is reserved
	 * @param isReserved
	 */
	public void setReserved(boolean isReserved) {
		this.isReserved = isReserved;
	}

	/**
	 * Sets the parents.
	 *
	 * @param newParents the new parents
	 */
	public void setParents(Set<String> newParents) {
		// The lock is taken on the old set; the new parents set wraps the caller's set without
		// copying it.
		synchronized(parents) {
			this.parents = Collections.synchronizedSet(newParents);
		}
	}

	/**
	 * Gets the parents.
	 *
	 * @return the parents
	 */
	public Set<String> getParents() {
		return parents;
	}

	/**
	 * Adds the parent.
	 *
	 * @param parent the parent
	 */
	public void addParent(MasterBean parent) {
		synchronized(parents) {
			this.parents.add(parent.getObjID());
		}
	}
	
	/**
	 * Adds the parent.
	 *
	 * @param parent the parent
	 */
	public void addParent(String parent) {
		synchronized(parents) {
			this.parents.add(parent);
		}
	}

	/**
	 * Removes the parent.
	 *
	 * @param parent the parent
	 */
	public void removeParent(MasterBean parent) {
		synchronized(parents) {
			this.parents.remove(parent.getObjID());
		}
	}
	
	/**
	 * Removes the parent.
	 *
	 * @param parent the parent
	 */
	public void removeParent(String parent) {
		synchronized(parents) {
			this.parents.remove(parent);
		}
	}

	/**
	 * Adds the child (adds IDs only for Hibernate mappings)
	 *
	 * @param child the child
	 */
	public void addChild(MasterBean child) {
		if(child != null) {
			synchronized(children) {
				this.children.add(child.getObjID());
			}
		}
	}

	/**
	 * Removes the child (removes IDs only for Hibernate mappings)
	 *
	 * @param child the child
	 */
	public void removeChild(MasterBean child) {
		synchronized(children) {
			this.children.remove(child.getObjID());
		}
	}

	/**
	 * Removes the child (removes IDs only for Hibernate mappings)
	 *
	 * @param child the child
	 */
	public void removeChild(String child) {
		synchronized(children) {
			this.children.remove(child);
		}
	}
	
	/**
	 * Default group create update and Helper method
	 *
	 * @return this object
	 * @throws RequestException 
	 */
	protected MasterBean defaultGroupCreateUpdate() throws RequestException {

		// Display-name matching is off here. An unmatched group gets the current millisecond count
		// as its name only if it has none.
		if (!findMatchingObject(false)) {
			setDoCreate(true);
			/** Create a temporary group-name, if no name is set. **/
			String newName = System.currentTimeMillis() + "";
			if (getName() == null) {
				setName(newName);
			}
		}
		
		// Saved before the LDAP write is queued, so the object already has its objectID when the
		// write runs.
		createUpdateH2Object(true, false);

		if (this.isDoCreate()) {				
			// Only newly created groups are written to LDAP, asynchronously on the shared pool.
			// Errors are only logged, and the method returns before the write finishes.
			executorService.execute(() -> {
				try {
					vceEnv.getWorldController().immediateWrite2LDAP(this);
				} catch (Exception e) {
					logger.error("Error writing to ldap: " + this, e);
				}
			});
		}
		return this;
	}

	/**
	 * Create group path.
	 */
	public void createGroupPath() {

		try {

			String path = "";

			// Only types 311, 321, 331 and 341 map to a base path from the school's file system
			// plugin; any other type returns without creating anything.
			switch (getType()) {
			case VCEType.GRADE:
				path = vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).getGradePath() + "/" + getName();
				break;
			case VCEType.COURSE:
				path = vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).getCoursePath() + "/" + getName();
				break;
			case VCEType.PROJECT:
				path = vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).getProjectPath() + "/" + getName();
				break;
			case VCEType.LECTURE:
				path = vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).getLecturePath() + "/" + getName();
				break;	
			default:
				return;
			}

			createGroupDirectories(path);		

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create group directories.
	 *
	 * @param path the path
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws Exception 
	 */
	public void createGroupDirectories(String path) throws IOException, Exception {

		logger.debug("try to create directory: " + path);

		// Subfolders are created only if the base directory was created. The base gets "RF",
		// "Daten" gets "RWCEMF", and "Vorlagen" gets no permissions set here.
		if( vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).createDirectory(path)) {
			vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).setPermissions(path, this, "RF");
			String subPath = path + "/Daten";

			if (vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).createDirectory(subPath)) {
				vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).setPermissions(subPath, this, "RWCEMF");
			}
			subPath = path + "/Vorlagen";

			if (vceEnv.getPluginManager().getFileSystemPlugin().get(getSchoolID()).createDirectory(subPath)) {
				logger.trace("Created: " + subPath);
			}
		}
		else {
			logger.error("Could not create directory: " + path);
		}
	}

	/**
	 * Gets the Owner of the object.
	 *
	 * @return the owner
	 * @throws RequestException 
	 */
	public MasterBean getOwnerBean() throws RequestException {
		if (this.ownerID != null && vceEnv.getWorldController().objectExists(this.ownerID)) {
			return vceEnv.getWorldController().getObject(this.ownerID);
		}
		return null;
	}

	/**
	 * Gets the Owner identified by owner-attribute (LDAP or H2)-
	 *
	 * @return the uuid
	 */
	@JsonProperty("owner")
	public String getOwner() {
		return this.ownerID;
	}

	/**
	 * Sets the Owner.
	 *
	 * @param owner the new owner
	 */
	public void setOwner(String owner) {
		this.ownerID = owner;
	}

	/**
	 * Gets the category
	 *
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * Sets the category.
	 *
	 * @param category the new category
	 */
	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Gets the parent category.
	 *
	 * @return the parent category
	 */
	public ArrayList<String> getParentCategory() {
		return parentCategory;
	}

	/**
	 * Sets the parent category.
	 *
	 * @param parentCategory the new parent category
	 */
	public void setParentCategory(ArrayList<String> parentCategory) {
		this.parentCategory = parentCategory;
	}

	/**
	 * Gets the reserved by person
	 * 
	 * @return
	 * @throws RequestException 
	 */
	@JsonIgnore
	public MasterBean getReservedBy() throws RequestException {
		if (vceEnv.getWorldController().objectExists(this.reservedBy)) {
			return vceEnv.getWorldController().getObject(this.reservedBy);
		}
		return null;
	}

	/**
	 * Gets the reserved by ID
	 * 
	 * @return
	 */
	@JsonProperty("reservedBy")
	public String getReservedByID() {
		return reservedBy;
	}

	/**
	 * Sets the reserved by person.
	 *
	 * @param reservedBy the ID of the reserving object
	 */
	public void setReservedBy(String reservedBy) {
		this.reservedBy = reservedBy;
	}

	/**
	 * Checks if is do skip.
	 *
	 * @return true, if is do skip
	 */
	public boolean isDoSkip() {
		return doSkip;
	}

	/**
	 * Sets the do skip.
	 *
	 * @param doSkip the new do skip
	 */
	public void setDoSkip(boolean doSkip) {
		this.doSkip = doSkip;
	}

	/**
	 * Gets the description.
	 *
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description.
	 *
	 * @param description the new description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Gets the vceID.
	 *
	 * @return the vceID
	 */
	public String getVceID() {
		return vceID;
	}

	/**
	 * Sets the vceID.
	 *
	 * @param vceID the new vceID
	 */
	public void setVceID(String vceID) {
		this.vceID = vceID;
	}

	/**
	 * Gets the DBPath.
	 *
	 * @return the DBPath
	 */
	public String getDBPath() {
		return dBPath;
	}

	/**
	 * Sets the DBPath.
	 *
	 * @param dBPath the new DBPath
	 */
	public void setDBPath(String dBPath) {
		this.dBPath = dBPath;
	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		if (getDisplayName() != null) {
			return getDisplayName() + " (" + getName() + ", " + getClass().getSimpleName() + ", " + getObjID() + ", " + getDN() + ")";
		}
		else {
			return getName() + " (" + getClass().getSimpleName() + ", " + getObjID() + ", " + getDN() +")";
		}
	}

	/**
	 * Set ACL-object
	 *
	 * @param ACLs acls
	 */
	public void setACLs(ACLs acls) {
		this.acls = acls;
	}

	/**
	 * Get ACL-Mappings as object
	 *
	 * @return acls
	 */
	public ACLs getACLs() {
		return acls;
	}

	/**
	 * Gets the acls as list.
	 *
	 * @return the acls as list
	 */
	@JsonProperty("vceACLs")
	public List<String> getACLsList() {
		// Returns null when no ACLs exist, so the property is left out of the JSON.
		if (acls != null) {
			ArrayList<String> list = new ArrayList<String>();
			for (ACL acl: acls.getAcls()) {
				list.add(acl.getACLString());
			}
			return list;
		}
		return null;
	}

	/**
	 * Gets the effective ACLs as list for the requester
	 *
	 * @return the acls as list
	 * @throws RequestException 
	 */
	@JsonProperty("vceEffectiveACLs")
	public List<String> getEffectiveACLs() throws RequestException {
		ArrayList<String> list = new ArrayList<String>();
		// Without a requester the list is empty; with one, ACLs are evaluated for the requester's
		// type.
		if (requester != null) {
			ACLs tmpACLs = getEffectiveACLs(requester.getType());
			// Servers have no effective ACLs (null).
			for (ACL acl: tmpACLs == null ? new ArrayList<ACL>() : tmpACLs.getAcls()) {
				list.add(acl.getACLString());
			}			
		}
		return list;
	}

	/**
	 * Gets the effective ACLs, depending on source type
	 *
	 * @return the acls
	 * @throws RequestException 
	 */
	public ACLs getEffectiveACLs(int sourceType) throws RequestException {

		logger.trace("Checking ACLs for object: " + this);
		ACLs tmpACLs = new ACLs();

		/** If this = school, inject default ACLs in memory **/
		if (this instanceof School) {
			// A School injects its default ACLs on every evaluation.
			logger.trace("SCHOOL ACLS SET: " + objectID);
			ACLManager.createDefaultACLs((School)this);
			logger.trace("SCHOOL ACLS SET: " + objectID);
		}

		/** Add own ACLs first, evaluated with sourceType **/
		if (acls != null) {
			tmpACLs.addACLs(acls, sourceType);	
		}
		
		// Only direct parents are read, using their own ACLs rather than their effective ones.
		// Parents of type 0 are skipped.
		synchronized (parents) {
			for(String parentBeanID: getParents()) {
				if(vceEnv.getWorldController().objectExists(parentBeanID)) {
					MasterBean parentBean = vceEnv.getWorldController().getObject(parentBeanID);
					if (parentBean != null && parentBean.getType() != 0) {
						logger.trace("Reading ACLs from parent object: " + parentBean);
						ACLs parentAcls = parentBean.acls;
						if(parentAcls != null && parentAcls.getAcls().size() > 0) {
							logger.trace("Adding acls: " + parentAcls);
							tmpACLs.addACLs(parentAcls, sourceType);					
						}
					}
				}
			}
			logger.trace("Processed acls for: " + this);
			logger.trace("Processed acls: " + tmpACLs);
		}
		return tmpACLs;
	}

	/**
	 * Write ACLs into DB entry
	 *
	 * @param updatedAcls the ACL strings
	 * @throws RequestException 
	 */
	public void writeACLs(List<String> updatedAcls) throws RequestException {

		logger.debug("writing ACLs for object: {}", updatedAcls);

		// Duplicate ACL strings collapse to one entry. The object's whole ACL set is replaced, and
		// with orphanRemoval the previous ACLs row is deleted on save.
		Set<String> acls = new HashSet<String>();
		for (String acl: updatedAcls) {
			acls.add(acl);
		}
		ACLs newDef = new ACLs();
		newDef.addACLsFromSet(acls);
		setACLs(newDef);
		createUpdateH2Object(true, true);

	}

	/**
	 * Create or update H2 object and optionally notify clients
	 * 
	 * @throws RequestException 
	 *
	 */
	public void createUpdateH2Object(boolean doNotify, boolean markChange) throws RequestException {

		logger.trace("createUpdateH2Object: " + this);
		saveStamp = System.nanoTime();

		// Sets "CHANGE" only when no status is set yet, so a "NEW" status survives.
		if (markChange && getUpdateStatus() == null) {
			setUpdateStatus("CHANGE");
		}
		
		// Every object except a School is linked to its school as a parent before saving.
		if (!(this instanceof School)) {
			if (!getParents().contains(getSchoolID())) {
				addParent(getSchoolID());
			}
		}
		if (isDoCreate()) {
			createH2Object();
		} else {
			vceEnv.getWorldController().insertObjectH2(this);
		}
		
		/** Parent -> Children mappings**/
		if (getParents() != null && getParents().size() > 0) {
			for (String parentID: getParents()) {
				if (vceEnv.getWorldController().objectExists(parentID)) {
					MasterBean parent = vceEnv.getWorldController().getObject(parentID);
					if(!parent.getChildren().contains(getObjID())) {
						parent.addChild(this);
						vceEnv.getWorldController().insertObjectH2(parent);
					}
				}
			}
		}

		// Members get this group as a parent and are saved with notification. This happens only
		// for members not already linked and only once an objectID exists.
		if(getObjID() != null && members != null && members.size() > 0) {
			synchronized (members) {
				/** Members -> Group: Set Parent for Members (Materialized) */
				for (String memberID: members) {
					try {
						if (vceEnv.getWorldController().objectExists(memberID)) {
							MasterBean currentMember = vceEnv.getWorldController().getObject(memberID);
							if(!currentMember.getParents().contains(getObjID())) {
								currentMember.addParent(this);
								currentMember.createUpdateH2Object(true, false);
							}
						}
					} catch (RequestException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Broadcasts "update#<type>#<objectID>", for example "update#311#abc" for type 311 and
		// objectID "abc". A failed broadcast is only logged.
		if (doNotify) {
			try {
				/** Broadcast to all registered users **/
				NotifySocket.sendToClientsThreaded("update#" + getType() + "#" + getObjID());
			} catch (Exception e) {
				logger.error("NotifySocket: " +  e.getLocalizedMessage()); 
			}
		}
	}

	/**
	 * Create H2 object
	 *
	 */
	public void createH2Object() {

		logger.trace("createH2Object: " + this);

		// The returned object is the stored one; its generated id and objectID are copied back so
		// this instance refers to the same row.
		MasterBean newObj = vceEnv.getWorldController().insertObjectH2(this);
		
		setId(newObj.getId());
		setObjID(newObj.getObjID());

		logger.debug("Object created: " + this);
	}


	/**
	 * Create clients task, e.g. throw event to user's active WebSockets
	 *
	 * @param cmd the command
	 * @throws RequestException 
	 */
	public void notifyClients(WorkstationCommand cmd) throws RequestException {

		logger.debug("Notify clients...");

		// Only children that are Persons with a registered workstation are notified, each through
		// sendToRegisteredWS.
		for (String entryID : children) {
			MasterBean entryBean = vceEnv.getWorldController().getObject(entryID);
			if (entryBean instanceof Person && ((Person)entryBean).getRegisteredWorkstation() != null) {
				logger.debug("Notify client: " + entryBean + " CMD: " + cmd);
				((Person)entryBean).sendToRegisteredWS(cmd);
			}
		}
		
	}

	/**
	 * Checks if is do skip delete.
	 *
	 * @return true, if is do skip delete
	 */
	public boolean isDoSkipDelete() {
		return doSkipDelete;
	}

	/**
	 * Sets the do skip delete.
	 *
	 * @param doSkipDelete the new do skip delete
	 */
	public void setDoSkipDelete(boolean doSkipDelete) {
		this.doSkipDelete = doSkipDelete;
	}

	/**
	 * Gets the message.
	 *
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Sets the message.
	 *
	 * @param message the new message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Gets the message status.
	 *
	 * @return the message status
	 */
	public int getMessageStatus() {
		return messageStatus;
	}

	/**
	 * Sets the message status.
	 *
	 * @param messageStatus the new message status
	 */
	public void setMessageStatus(int messageStatus) {
		this.messageStatus = messageStatus;
	}

	/**
	 * Gets the members.
	 *
	 * @return the members
	 */
	@JsonProperty("members")
	public Set<String> getMembers(){
		// The result is rebuilt from children on every call and replaces the stored members; a
		// School returns null.
		if (children != null && !(this instanceof School)) {
			this.members = Collections.synchronizedSet(new HashSet<String>());
			synchronized (this.members) {
				for (String key: children) {
					this.members.add(key);
				}
				return this.members;
			}
		}
		return null;
	}

	/**
	 * Replace members without updating previous members.
	 *
	 * @param newMembers the new members
	 */
	public void setClearMembers(Set<String> newMembers) {
		// Replaces the members without touching the parent links of former members.
		synchronized(members) {
			this.members =  Collections.synchronizedSet(newMembers);
		}
	}

	/**
	 * Set members and remove this group from previous members.
	 *
	 * @param newMembers the new members
	 */
	public void setMembers(Set<String> newMembers) {
		// Previous members missing from the new set lose this group as parent and are saved with
		// notification. This is skipped while objectID is null.
		if (getObjID() != null) {
			/** Remove old parent from previous members */
			synchronized(members) {
				for (String memberID: members) {
					try {
						if (!newMembers.contains(memberID) && vceEnv.getWorldController().objectExists(memberID)) {
							MasterBean oldMember = vceEnv.getWorldController().getObject(memberID);
							oldMember.removeParent(this);
							oldMember.createUpdateH2Object(true, false);
						}
					} catch (RequestException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// members and children both wrap the same passed-in set, so later changes through either
		// one, or by the caller, show in both.
		this.members = Collections.synchronizedSet(newMembers);
		setChildren(newMembers);
	}

	/**
	 * Add a member to group
	 * 
	 * @param member
	 */
	public void addMember(String member) {
		synchronized(members) {
			this.members.add(member);
		}
	}

	/**
	 * Remove a member from group
	 * 
	 * @param member
	 */
	public void removeMember(String member) {
		synchronized(members) {
			this.members.remove(member);
		}
	}

	/**
	 * Gets the requester
	 *
	 * @return the requester
	 */
	public MasterBean getRequester() {
		return requester;
	}

	/**
	 * Sets the requester
	 *
	 * @param requester the MasterBean
	 */
	public void setRequester(MasterBean requester) {
		this.requester = requester;
	}

	/**
	 * Get flags
	 *
	 * @return map containing flags by name.
	 */
	@JsonProperty("vceFlags")
	public Map<String, Flag> getFlags() {
		return flags;
	}

	/**
	 * Sets a flag
	 *
	 * @param flag
	 */
	public void addFlag(Flag flag) {
		// Flags are keyed by name, so adding a flag replaces any existing flag of that name.
		flags.put(flag.getName(), flag);
	}

	/**
	 * Remove a flag totally.
	 *
	 * @param name of flag
	 */
	public void removeFlag(String name) {
		flags.remove(name);
	}

	/**
	 * Get effectiveflags
	 *
	 * @return the effective flags
	 */
	@JsonProperty("vceEffectiveFlags")
	public Map<String, Flag> getEffectiveFlags() {
		return effectiveFlags;
	}

	/**
	 * Set effective Flags
	 *
	 */
	public void setEffectiveFlags(Map<String, Flag> effectiveFlags) {
	    // The given map is wrapped rather than copied; a null map throws NullPointerException.
	    this.effectiveFlags = Collections.synchronizedMap(effectiveFlags);
	}

	/**
	 * Gets the update status, e.g. "NEW" or "CHANGE"
	 *
	 * @return updateStatus
	 */
	public String getUpdateStatus() {
		return updateStatus;

	}

	/**
	 * Sets the update status
	 *
	 * @param updateStatus the new update status
	 */
	public void setUpdateStatus(String updateStatus) {
		this.updateStatus = updateStatus;
	}

	/**
	 * The time the object was created.
	 *
	 * @return creation time
	 */
	public Long getCreateTimestamp() {
		return createTimestamp;
	}

	public void setCreateTimestamp(Long createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	/**
	 * Rename the object.
	 * 
	 * @param newName the new name
	 * @throws Exception 
	 * @throws IOException 
	 */
	public void doRename(String newName) throws IOException, Exception {

		vceEnv.getWorldController().renameObject(this, newName);
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public Long getId() {
		return this.id;
	}

	/**
	 * Sets the id.
	 *
	 * @param id the new id
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Container type
	 * @return the containerType
	 */
	public int getContainerType() {
		return containerType;
	}

	/**
	 * Container type
	 * @param containerType the containerType to set
	 */
	public void setContainerType(int containerType) {
		this.containerType = containerType;
	}

	/**
	 * Gets the schoolID
	 *
	 * @return the schoolID
	 */
	public String getSchoolID() {
		return this.schoolID;
	}

	/**
	 * Sets the schoolID
	 *
	 * @param schoolID 
	 */
	public void setSchoolID(String schoolID) {
		this.schoolID = schoolID;
	}

	/**
	 * LDAP-GUID
	 *
	 * @return the ldapGUID
	 */
	public String getLdapGUID() {
		return this.ldapGUID;
	}

	/**
	 * Sets the ldapGUID
	 *
	 * @param ldapGUID 
	 */
	public void setLdapGUID(String ldapGUID) {
		this.ldapGUID = ldapGUID;
	}

	/**
	 * Shutdown ExecutorSevice
	 */
	public static void shutdown() {
		
		// Does nothing if the pool was never created.
		if (executorService == null) return;
		
		executorService.shutdown(); 

		try {
			
			// Waits up to 30 seconds for queued LDAP writes, then cancels whatever is still
			// running.
			if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
				executorService.shutdownNow();
	        }
			
	    } catch (InterruptedException e) {
	    	executorService.shutdownNow();
	    	// Restores the interrupt flag so the caller still sees the interruption.
	    	Thread.currentThread().interrupt();
	    }
	}
}
