/*
 * Callback that receives separate changed and dirty flags on close.
 */
package de.syrero.rain.core.config;

public interface CloseListener {
	void close(boolean changed, boolean dirty);
}
