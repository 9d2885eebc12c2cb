/*
 * Base entity for objects that can be online. It holds an online flag, the time of the last ping
 * and a persisted first-in, first-out command queue, where addCommand2Queue appends and
 * getCommandQueueTop removes the oldest command.
 */
package de.cysatro.vce.world;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cysatro.vce.webservices.RequestException;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

@Entity
@PrimaryKeyJoinColumn(name="id")
public abstract class OnlineObject extends MasterBean {

	/**
	 * The list is owned and kept in order through queue_index, orphan removal deletes commands
	 * taken out of it, and it is left out of JSON output.
	 */
	@OneToMany(cascade=CascadeType.ALL, orphanRemoval=true, fetch=FetchType.EAGER)
	@JoinColumn(name="masterbean_id")
	@OrderColumn(name="queue_index")
	@JsonIgnore
	private List<Command> commandQueue;
	
	@Column(nullable = false)
	protected boolean isOnline = false;
	
	@JsonIgnore
	private Date lastPing;
	
	public OnlineObject() {
		super();
		this.commandQueue = new ArrayList<Command>();
	}
	
	public Date getLastPing() {
		return lastPing;
	}

	public void setLastPing(Date lastPing) {
		this.lastPing = lastPing;
	}
	
	/**
	 * Exposed to JSON as lastOnline in milliseconds since the epoch, with 0 when no ping has been
	 * recorded.
	 */
	@JsonProperty("lastOnline")
	public long getLastPingTimestamp() {
		if(this.getLastPing() != null) {
			return this.getLastPing().getTime();
		} else {
			return 0;
		}
	}
	
	public boolean getIsOnline() {
		return this.isOnline;
	}
	
	public void setOnline(boolean isOnline) throws RequestException {
		this.isOnline = isOnline;
	}
	

	/**
	 * Removes the command as it returns it, so each command is handed out once; an empty queue
	 * gives null.
	 */
	public Command getCommandQueueTop() {
		if(this.commandQueue.isEmpty()) {
			return null;
		} else {
			return this.commandQueue.remove(0);
		}
	}

	public void addCommand2Queue(Command cmd) {
		this.commandQueue.add(cmd);
	}
	
	public void resetCommandQueue() {
		this.commandQueue.clear();
	}
	
	/**
	 * Returns a copy, so changes to it leave the stored queue unchanged.
	 */
	@Transient
	public Queue<Command> getCommandQueue() {
		return new LinkedList<Command>(commandQueue);
	}
}
