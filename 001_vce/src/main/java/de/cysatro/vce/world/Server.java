package de.cysatro.vce.world;

import de.cysatro.vce.type.VCEType;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;

/**
 * The class representing a machine running some VCE functionalities.
 * It holds values about LDAP threads, memory consumption and scheduler jobs.
 */

@Entity
@PrimaryKeyJoinColumn(name = "id")
public class Server extends MasterBean {
	
	/**
	 * Plain values set from outside; this class does no computing or range checking on them.
	 */
	private int ldapBusyThreads;
	private int ldapAvailThreads;
	private int ldapMaxThreads;
	private int usedMem;
	private int freeMem;
	private int heapSize;
	private int maxHeapSize;
	private int schedActiveJobs;

	/**
	 * Public class constructor
	 */
	public Server() {
		// Servers are not groups and register no related types.
		this.setType(VCEType.SERVER);
		this.setContainerType(VCEType.SERVER_CONTAINER);
	}

	/**
	 * @return the ldapBusyThreads
	 */
	public int getLdapBusyThreads() {
		return ldapBusyThreads;
	}

	/**
	 * @param ldapBusyThreads the ldapBusyThreads to set
	 */
	public void setLdapBusyThreads(int ldapBusyThreads) {
		this.ldapBusyThreads = ldapBusyThreads;
	}

	/**
	 * @return the ldapAvailThreads
	 */
	public int getLdapAvailThreads() {
		return ldapAvailThreads;
	}

	/**
	 * @param ldapAvailThreads the ldapAvailThreads to set
	 */
	public void setLdapAvailThreads(int ldapAvailThreads) {
		this.ldapAvailThreads = ldapAvailThreads;
	}

	/**
	 * @return the usedMem
	 */
	public int getUsedMem() {
		return usedMem;
	}

	/**
	 * @param usedMem the usedMem to set
	 */
	public void setUsedMem(int usedMem) {
		this.usedMem = usedMem;
	}

	/**
	 * @return the freeMem
	 */
	public int getFreeMem() {
		return freeMem;
	}

	/**
	 * @param freeMem the freeMem to set
	 */
	public void setFreeMem(int freeMem) {
		this.freeMem = freeMem;
	}

	/**
	 * @return the heapSize
	 */
	public int getHeapSize() {
		return heapSize;
	}

	/**
	 * @param heapSize the heapSize to set
	 */
	public void setHeapSize(int heapSize) {
		this.heapSize = heapSize;
	}

	/**
	 * @return the maxHeapSize
	 */
	public int getMaxHeapSize() {
		return maxHeapSize;
	}

	/**
	 * @param maxHeapSize the maxHeapSize to set
	 */
	public void setMaxHeapSize(int maxHeapSize) {
		this.maxHeapSize = maxHeapSize;
	}

	/**
	 * @return the ldapMaxThreads
	 */
	public int getLdapMaxThreads() {
		return ldapMaxThreads;
	}

	/**
	 * @param ldapMaxThreads the ldapMaxThreads to set
	 */
	public void setLdapMaxThreads(int ldapMaxThreads) {
		this.ldapMaxThreads = ldapMaxThreads;
	}

	/**
	 * @return the schedActiveJobs
	 */
	public int getSchedActiveJobs() {
		return schedActiveJobs;
	}

	/**
	 * @param schedActiveJobs the schedActiveJobs to set
	 */
	public void setSchedActiveJobs(int schedActiveJobs) {
		this.schedActiveJobs = schedActiveJobs;
	}

	/**
	 * This method serves to set ACLs priorities including ACLs, sorting by that.
	 * @return the ACL priority flag level
	 * @see de.cysatro.vce.world.MasterBean#getFlagPrioLevel()
	 */
	@Override
	public Integer getFlagPrioLevel() {
		// Servers take no part in ACL priority sorting.
		return Flags.FLAG_PRIO_NOTSET;
	}

	/**
	 * Always returns null whatever sourceType is, so callers must handle servers without effective
	 * ACLs.
	 */
	@Override
	public ACLs getEffectiveACLs(int sourceType) {
		return null;
	}
}
