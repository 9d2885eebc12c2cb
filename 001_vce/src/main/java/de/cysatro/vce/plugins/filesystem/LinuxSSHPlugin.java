/*
 * Uses FileSystemPlugin's local operations unchanged, adding only a pass-through constructor.
 */
package de.cysatro.vce.plugins.filesystem;

import de.cysatro.vce.VCEEnv;

public class LinuxSSHPlugin extends FileSystemPlugin {

	public LinuxSSHPlugin(VCEEnv vceEnv, String schoolID) {
		super(vceEnv, schoolID);
	}

	

	

}
