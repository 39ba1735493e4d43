package com.dalritec.bqcalendar.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Observable;
import java.util.Observer;

/**
 * One cell of the calendar grid. It is Parcelable, and it observes selection changes that it
 * forwards to its parent observer.
 */
public class DayItem implements Parcelable, Observer {
	/** 该项的年份 */
	public int year;
	/** 该项的月份 */
	public int month;
	/** 该项的日期 */
	public int day;
	/** 该项在日历表中的位置 */
	public int position;
	/** 该项的文字标签 */
	public String label = "";
	public boolean shown;
	/** 该项是否为当日 */
	public boolean today;
	/** 该项是否被选中 */
	public boolean selected;
	public boolean weekend;
	public boolean holiday;
	/** 该项是否为补班 */
	public boolean workday;
	/** 该项是否有农历节日 */
	public boolean lunarFestival;
	/** 该项是否有设置提醒/记事 */
	public boolean hasRemind;
	/** 该项的外层观察者 */
	private Observer observer;
	/** 静态的日期可被观察对象 */
	private static DayItemObservable observable = new DayItemObservable();

	/** 静态的日期项可被观察对象 */
	private static DayItemNotifier itemObservable = new DayItemNotifier();

	/**
	 * 增加一个日期状态观察者
	 *
	 * @param observer 被添加的观察者
	 */
	public static void addDayObserver(Observer observer) {
		observable.addObserver(observer);
	}

	/**
	 * 移除一个日期状态观察者
	 *
	 * @param observer 被移除的观察者
	 */
	public static void removeDayObserver(Observer observer) {
		observable.deleteObserver(observer);
	}

	/**
	 * 增加一个日期项观察者
	 *
	 * @param observer 被添加的观察者
	 */
	public static void addItemObserver(Observer observer) {
		itemObservable.addObserver(observer);
	}

	/**
	 * 移除一个日期项观察者
	 *
	 * @param observer 被移除的观察者
	 */
	public static void removeItemObserver(Observer observer) {
		itemObservable.deleteObserver(observer);
	}

	/**
	 * 通知日期项刷新
	 *
	 * @param item 被刷新的日期项
	 */
	public static void notifyItemChanged(DayItem item) {
		itemObservable.notifyChanged(item);
	}

	/**
	 * 默认构造函数
	 */
	public DayItem() {
	}

	/**
	 * 外层父级观察者
	 *
	 * @param observer 父级观察者
	 */
	public DayItem(Observer observer) {
		this.observer = observer;
	}

	/**
	 * 自定义函数：反序列化
	 *
	 * @param in 用于反序列化的父级 Parcel
	 */
	public DayItem(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * 自定义函数：观察者响应被观察者变化
	 */
	@Override
	public void update(Observable observable, Object selectedItem) {
		// Every observing item receives the same notification. Only the item passed as selectedItem becomes
		// selected, and all others clear.
		selected = (this == selectedItem);
		if (observer != null)
			DayItem.observable.notifyObserver(observer);
	}

	@Override
	public String toString() {
		return String.format("%d-%d-%d [show:%d]\n%s",
				year, month, day, (shown ? 1 : 0), super.toString());
	}

	/**
	 * 重写函数：描述内容标志
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * 自定义函数：读取序列化信息
	 *
	 * @param in 父级 Parcel
	 */
	public void readFromParcel(Parcel in) {
		// The read order must match writeToParcel exactly, and each boolean is one byte where 1
		// means true. The observer is not parcelled, so a restored item has none.
		year = in.readInt();
		month = in.readInt();
		day = in.readInt();
		position = in.readInt();
		label = in.readString();
		shown = in.readByte() == 1;
		today = in.readByte() == 1;
		selected = in.readByte() == 1;
		weekend = in.readByte() == 1;
		holiday = in.readByte() == 1;
		workday = in.readByte() == 1;
		lunarFestival = in.readByte() == 1;
		hasRemind = in.readByte() == 1;
	}

	/**
	 * 重写函数：写出序列化信息
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(year);
		dest.writeInt(month);
		dest.writeInt(day);
		dest.writeInt(position);
		dest.writeString(label);
		dest.writeByte((byte) (shown ? 1 : 0));
		dest.writeByte((byte) (today ? 1 : 0));
		dest.writeByte((byte) (selected ? 1 : 0));
		dest.writeByte((byte) (weekend ? 1 : 0));
		dest.writeByte((byte) (holiday ? 1 : 0));
		dest.writeByte((byte) (workday ? 1 : 0));
		dest.writeByte((byte) (lunarFestival ? 1 : 0));
		dest.writeByte((byte) (hasRemind ? 1 : 0));
	}

	/**
	 * 自定义序列化 Creator
	 */
	public static final Creator<DayItem> CREATOR = new DayItemCreator();
}
