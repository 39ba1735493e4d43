package com.dalritec;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.dalritec.bqcalendar";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "BQCalendar";
	public static final int VERSION_CODE = 2910;
	public static final String VERSION_NAME = "2.9.1";
}
