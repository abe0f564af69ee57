/*
 * Holds one pending watch message: when it was sent, two text lines and two vibration settings.
 */
package de.syrero.rain.core.smartwatch;

class NotificationObject
{

	long when;
	String line1;
	String line2;
	int vibFactor;
	int vibPattern;

	public NotificationObject(long when, String line1, String line2, int vibFactor, int vibPattern)
	{
		this.when = when;
		this.line1 = line1;
		this.line2 = line2;
		this.vibFactor = vibFactor;
		this.vibPattern = vibPattern;
	}
}
