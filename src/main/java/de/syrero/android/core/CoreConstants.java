/*
 * Shared constants: the UTF-8 charset name, the library log tag and a UTC time zone, which
 * implementing classes use unqualified.
 */
package de.syrero.android.core;

import java.util.TimeZone;

/**
 * Constants used by the library.
 */
public interface CoreConstants {

	static final String	UTF8		= "UTF-8";

	static final String	TAG_CORE	= "SyreroCore";

	final static TimeZone	UTC	= TimeZone.getTimeZone( "UTC" );
}
