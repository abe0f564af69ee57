/*
 * Callback interface with a single open method that receives a long time value.
 */
package de.syrero.rain.core.config;

public interface OpenListener {

    void open(long time);
}
