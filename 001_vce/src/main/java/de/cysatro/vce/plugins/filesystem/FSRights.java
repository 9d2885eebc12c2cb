/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package de.cysatro.vce.plugins.filesystem;

public class FSRights {
}
