package com.dalritec.bqcalendar.utils;

import java.util.Observable;
import java.util.Observer;

/**
 * Day state observable of DayItem: tells its observers which outer observer to refresh.
 */
public class DayItemObservable extends Observable {
	public void notifyObserver(Observer observer) {
		setChanged();
		notifyObservers(observer);
	}
}
