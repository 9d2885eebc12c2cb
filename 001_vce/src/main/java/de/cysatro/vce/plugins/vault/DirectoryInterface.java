/*
 * Contract for a source that imports directory objects of one type code.
 */
package de.cysatro.vce.plugins.vault;

public interface DirectoryInterface {
    void importObjects(int vceType);
}
