/*
 * Rebuilds DayItem objects from a Parcel through DayItem's Parcel constructor, and makes typed
 * arrays for unparcelling lists of them.
 */
package com.dalritec.bqcalendar.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable.Creator of DayItem.
 */
public class DayItemCreator implements Parcelable.Creator<DayItem> {
	@Override
	public DayItem createFromParcel(Parcel in) {
		return new DayItem(in);
	}

	@Override
	public DayItem[] newArray(int size) {
		return new DayItem[size];
	}
}
