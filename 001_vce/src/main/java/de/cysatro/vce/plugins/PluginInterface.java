/*
 * Declares no methods, so implementing it adds no obligations.
 */
package de.cysatro.vce.plugins;

public interface PluginInterface {
}
