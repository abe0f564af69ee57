/*
 * Declares a single no-argument callback, backToDefaults, with no result.
 */
package de.syrero.rain.core.config;

public interface Defaults {
	void backToDefaults();
}
