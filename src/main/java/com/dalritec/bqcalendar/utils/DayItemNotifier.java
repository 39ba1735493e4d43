package com.dalritec.bqcalendar.utils;

import java.util.Observable;

/**
 * Day item observable of DayItem: passes the changed item to every item observer.
 */
public class DayItemNotifier extends Observable {
	public void notifyChanged(DayItem item) {
		setChanged();
		notifyObservers(item);
	}
}
