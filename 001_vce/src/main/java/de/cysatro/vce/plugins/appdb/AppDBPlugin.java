package de.cysatro.vce.plugins.appdb;

import de.cysatro.vce.VCEEnv;

/**
 * 
 * AppDBPlugin abstract base class which implements the app db plugin interface
 * 
 */
public abstract class AppDBPlugin implements AppDBPluginInterface {

	protected VCEEnv vceEnv;
	String schoolID = null;

	/**
	 * Environment and school that every plugin call is scoped to; neither is checked for null
	 * here.
	 */
	public AppDBPlugin(VCEEnv vceEnv, String schoolID) {
		this.vceEnv = vceEnv;
		this.schoolID = schoolID;
	}

}
