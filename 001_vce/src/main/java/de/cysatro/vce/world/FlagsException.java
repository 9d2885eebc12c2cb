/*
 * Checked exception whose getMessage returns only the string given to the one-argument
 * constructor, and null otherwise.
 */
package de.cysatro.vce.world;

public class FlagsException extends Exception {
	private static final long serialVersionUID = -8796216839271772068L;
	String message = null;
	
	public FlagsException() {
		super();
	}

	public FlagsException(String error){
		this.message = error;
	}
	
	@Override
	public String getMessage(){
		return this.message;
	}
}
