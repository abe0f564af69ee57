/*
 * pairs a service start id with a stop flag. Equality compares only the id, against another
 * ServiceStart or against an Integer
 */
package de.syrero.rain.core.util;

public class ServiceStart {
	private int startId;
	private boolean stop;

	public ServiceStart(int startId) {
		this.startId = startId;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ServiceStart)
			return ((ServiceStart) o).startId == startId;
		else if (o instanceof Integer)
			return ((Integer) o).intValue() == startId;
		else
			return false;
	}

	public int getStartId() {
		return startId;
	}

	public boolean isStop() {
		return stop;
	}

	public void stop() {
		stop = true;
	}
}
