package de.syrero.android.core.util;

/**
 * A start id of a service, marked ready once its work has finished. Entries are equal when their
 * start ids are, so a list can be searched with a new entry.
 */
public class StartIdEntry {

	private final int startId;
	private boolean ready;

	public StartIdEntry( int startId ) {
		this.startId = startId;
	}

	public int getStartId() {
		return startId;
	}

	public boolean isReady() {
		return ready;
	}

	public void markReady() {
		ready = true;
	}

	@Override
	public boolean equals( Object o ) {
		return o instanceof StartIdEntry && ( (StartIdEntry) o ).startId == startId;
	}

	@Override
	public int hashCode() {
		return startId;
	}
}
