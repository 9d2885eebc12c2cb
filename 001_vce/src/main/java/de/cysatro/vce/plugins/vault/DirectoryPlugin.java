/*
 * Abstract base for directory sources, adding nothing to the import contract.
 */
package de.cysatro.vce.plugins.vault;

public abstract class DirectoryPlugin implements DirectoryInterface {
}
