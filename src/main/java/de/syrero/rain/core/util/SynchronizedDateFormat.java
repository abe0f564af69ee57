/*
 * wraps a DateFormat and delegates each overridden method to it. Format and the four parse methods
 * hold this wrapper's monitor, so callers sharing one wrapper run them one at a time. Getters,
 * setters and formatToCharacterIterator delegate without taking that lock
 */
package de.syrero.rain.core.util;

import java.text.AttributedCharacterIterator;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SynchronizedDateFormat extends DateFormat {
	private static final long serialVersionUID = -3866104406268511643L;

	/**
	 * the wrapped format; all state lives here rather than in the inherited DateFormat fields
	 */
	DateFormat parent;

	public SynchronizedDateFormat(DateFormat parent) {
		this.parent = parent;
	}

	public SynchronizedDateFormat(DateFormat parent, TimeZone zone) {
		this.parent = parent;

		// this sets the zone on the passed-in format itself, so other holders of that instance see
		// the change
		parent.setTimeZone(zone);
	}

	@Override
	public Object clone() {
		// the copy wraps a clone of the parent, so it has its own lock and its own calendar state
		return new SynchronizedDateFormat((DateFormat) parent.clone(),
				parent.getTimeZone());
	}

	@Override
	public boolean equals(Object object) {
		// another wrapper is unwrapped first, so two wrappers compare by their parents and a
		// wrapper equals its bare parent. hashCode below returns the parent's to match
		if (object instanceof SynchronizedDateFormat) {
			object = ((SynchronizedDateFormat) object).parent;
		}
		return parent.equals(object);
	}

	@Override
	public StringBuffer format(Date date, StringBuffer buffer,
			FieldPosition field) {
		// the lock is this wrapper and not the parent
		synchronized (this) {
			return parent.format(date, buffer, field);
		}
	}

	@Override
	public AttributedCharacterIterator formatToCharacterIterator(Object object) {
		return parent.formatToCharacterIterator(object);
	}

	@Override
	public Calendar getCalendar() {
		return parent.getCalendar();
	}

	@Override
	public NumberFormat getNumberFormat() {
		return parent.getNumberFormat();
	}

	@Override
	public TimeZone getTimeZone() {
		return parent.getTimeZone();
	}

	@Override
	public int hashCode() {
		return parent.hashCode();
	}

	@Override
	public boolean isLenient() {
		return parent.isLenient();
	}

	@Override
	public Date parse(String string) throws ParseException {
		synchronized (this) {
			return parent.parse(string);
		}
	}

	@Override
	public Date parse(String string, ParsePosition position) {
		synchronized (this) {
			return parent.parse(string, position);
		}
	}

	@Override
	public Object parseObject(String string) throws ParseException {
		synchronized (this) {
			return parent.parseObject(string);
		}
	}

	@Override
	public Object parseObject(String string, ParsePosition position) {
		synchronized (this) {
			return parent.parseObject(string, position);
		}
	}

	@Override
	public void setCalendar(Calendar calendar) {
		parent.setCalendar(calendar);
	}

	@Override
	public void setLenient(boolean value) {
		parent.setLenient(value);
	}

	@Override
	public void setNumberFormat(NumberFormat format) {
		parent.setNumberFormat(format);
	}

	@Override
	public void setTimeZone(TimeZone zone) {
		parent.setTimeZone(zone);
	}
}
