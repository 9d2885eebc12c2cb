package de.cysatro.vce.world;

import java.util.Date;

/**
 * The class for a command directed to the server. 
 */

public class ServerCommand extends Command {
	
	/**
	 * Public class constructor
	 * @param command The command to be executed
	 * @param state The state of this command
	 * @param validTo Expiration time as date object
	 * @param params The parameters of the command
	 */
	public ServerCommand(String command, String state, Date validTo, String params) {
		// All state lives in Command; this subclass only marks the command as aimed at the server.
		super(command, state, validTo, params);		// constructor of the parent class Command
	}

}
