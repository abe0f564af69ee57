package de.syrero.rain.core;

/**
 * Marks the app's own background services and workers.
 */
public interface RainTagged {
}
