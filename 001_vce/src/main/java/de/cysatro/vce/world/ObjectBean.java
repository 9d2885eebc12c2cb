/*
 * Lets an object report the priority level at which its flags apply.
 */
package de.cysatro.vce.world;

public interface ObjectBean {

	public Integer getFlagPrioLevel();
}
