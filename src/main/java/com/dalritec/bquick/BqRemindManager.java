/*
 * Stores notes and reminders as text lines, one file per month, under the app's files directory,
 * and keeps one wake-up alarm set for the next pending reminder. Each entry is a Remind serialized
 * to an underscore-separated line. Writes append to the month file, and a delete rewrites that
 * month from scratch. After each insert or delete, and when the singleton is first built,
 * checkAlarm searches month by month for the earliest future remindable entry and schedules a
 * broadcast for it.
 */
package com.dalritec.bquick;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.dalritec.bquick.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;

public class BqRemindManager {

	public static final String APPEND_NOTE_BROADCAST = "BqRemindManager.APPEND_NOTE_BROADCAST";
	public static final String DELETED_NOTE_BROADCAST = "BqRemindManager.DELETED_NOTE_BROADCAST";
	public static final String RemindBroadcastTime = "BQuick.RemindBroadcast.Time";

	/**
	 * One stored entry; remindable separates alarm-bearing reminders from plain notes, and time is
	 * epoch milliseconds that also picks the month file.
	 */
	public static final class Remind implements Serializable, Parcelable {

		public boolean remindable;

		public long time;

		public String title = "";
		public String content = "";
		
		public Remind() {}

		/**
		 * Parses the line written by getSignedString: flag, time, Base64 title and Base64 content.
		 * Empty strings, or lines that do not split into exactly four parts, leave the fields
		 * unchanged; the standard Base64 alphabet has no underscore, so the encoded fields cannot
		 * add parts.
		 */
		public void setSignedString(String signedString) {
			if (!Utils.isEmpty(signedString)) {
				String[] infos = signedString.split("_");
				if (infos.length == 4) {
					remindable = Integer.valueOf(infos[0]) == 1 ? true : false;
					time = Long.valueOf(infos[1]);
					title = new String(Base64.decode(infos[2].getBytes(), Base64.DEFAULT));
					content = new String(Base64.decode(infos[3].getBytes(), Base64.DEFAULT));
				}
			}
		}
		
		/**
		 * Base64 default output wraps with newlines, which are stripped so one entry fits on one
		 * line of the month file.
		 */
		public String getSignedString() {
			return String.format("%d_%d_%s_%s", remindable ? 1 : 0, time, 
					new String(Base64.encode(title.getBytes(), Base64.DEFAULT)), 
					new String(Base64.encode(content.getBytes(), Base64.DEFAULT))).replace("\n", "");
		}
		
		/**
		 * Compares time, title and content but not remindable, so the list removal in deleteRemind
		 * matches an entry whatever its flag.
		 */
		public boolean equals(Object object) {
			boolean isEqual = false;
			if (object != null && object instanceof Remind) {
				Remind other = (Remind) object;
				if (other.time == this.time && 
						other.title.equals(title) && 
						other.content.equals(content)) {
					isEqual = true;
				}
			}
			return isEqual;
		};

		@Override
		public int hashCode() {
			int result = 37;
			result += (int)(17*this.time);
			result += 17*title.hashCode();
			result += 17*content.hashCode();
			return result;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public Remind(Parcel in) {
			readFromParcel(in);
		}

		public void readFromParcel(Parcel in) {
			this.remindable = in.readInt()==1 ? true : false;
			this.time = in.readLong();
			this.title = in.readString();
			this.content = in.readString();
		}

		public static final Parcelable.Creator<Remind> CREATOR =
				new Parcelable.Creator<Remind>() {
					@Override
					public Remind createFromParcel(Parcel source) {
						return new Remind(source);
					}
					@Override
					public Remind[] newArray(int size) {
						return new Remind[size];
					}
				};

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(remindable ? 1: 0);
			dest.writeLong(time);
			dest.writeString(title);
			dest.writeString(content);
		}
	}

	private final String REMIND_FORMAT;
	
	// Note路径
	private String remindFilesPath;
	
	// Note实例
	private static BqRemindManager me;

	/**
	 * Building the singleton already scans the files and sets the alarm.
	 */
	private BqRemindManager() {
		REMIND_FORMAT = ".remind.able";
		remindFilesPath = BqApplication.getMe().getFilesDir().getAbsolutePath();
		checkAlarm();
	}

	public static BqRemindManager getInstance() {
		if (me == null) {
			me = new BqRemindManager();
		}
		return me;
	}
	
	public void updateRemindAlarm() {
		checkAlarm();
	}

	public void insertNewRemind(boolean remindable, long time, String title, String content) {
		writeRemindIntoFile(remindable, time, title, content);
		checkAlarm();
	}

	/**
	 * Removal rewrites the whole month: the entry is dropped from the sorted month list, its alarm
	 * is cancelled, the month file is deleted and every remaining entry is appended again, then
	 * the next alarm is recomputed.
	 */
	public void deleteRemind(Remind remind) {
		if (remind != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(remind.time);
			LinkedList<Remind> reminds = getReminds(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
			reminds.remove(remind);
			
			// 清除这个提醒
			AlarmManager am = (AlarmManager) BqApplication.getMe().getSystemService(BqApplication.ALARM_SERVICE);
			// Rebuilding the PendingIntent from the same time gives the same request code and
			// intent, so cancel matches the alarm checkAlarm set for it.
			PendingIntent pi = getPendingIntent(remind.time);
			am.cancel(pi);
			
			Date date = new Date(remind.time);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
			String signedName = sdf.format(date) + REMIND_FORMAT;
			File signedFile = new File(remindFilesPath, signedName);
			if (signedFile.exists()) {
				signedFile.delete();
			}
			
			for (Remind r : reminds) {
				writeRemindIntoFile(r.remindable, r.time, r.title, r.content);
			}
			
			checkAlarm();
		}
	}

	/**
	 * Walks 24 months starting with the current one. Each month list is sorted by time, so the
	 * first remindable entry later than now is that month's earliest, and the first month that has
	 * one ends the search. Returns 0 when none is found.
	 */
	public long getNeedRemindDate() {
		long needRemindTime = 0;

		Calendar calendar = Calendar.getInstance();
		long timeNow = calendar.getTime().getTime();
		
		for (int i = 0; i < 2 * 12; i++) {
			if (i > 0) {
				calendar.add(Calendar.MONTH, 1);
			}
			long time = calendar.getTime().getTime();
			LinkedList<Remind> reminds = readReminds(time);
			for (int j = 0; j < reminds.size(); j++) {
				Remind r = reminds.get(j);
				if (r.remindable && r.time > timeNow) {
					needRemindTime = r.time;
					break;
				}
			}
			
			if (needRemindTime != 0) {
				break;
			}
		}

		return needRemindTime;
	}

	/**
	 * Looks only in the month file for the given time, and returns a blank Remind, not null, when
	 * no entry has exactly that time.
	 */
	public Remind getRemindDetailWithTime(long time) {
		LinkedList<Remind> reminds = readReminds(time);
		Remind detail = null;
		for (Remind r : reminds) {
			if (r.time == time) {
				detail = r;
				break;
			}
		}

		return detail != null ? detail : new Remind();
	}

	/**
	 * month is zero-based as in Calendar, matching what deleteRemind passes; any day in the month
	 * selects the same file, so day 1 is used.
	 */
	public LinkedList<Remind> getReminds(int year, int month) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, 1);
		return reads(REMIND_FORMAT, cal.getTime().getTime());
	}

	/**
	 * Every remindable remind of every month file, month by month in time order.
	 */
	public LinkedList<Remind> getReminds() {
		return readAll(true);
	}

	/**
	 * Every note (not remindable) of every month file, month by month in time order.
	 */
	public LinkedList<Remind> getNotes() {
		return readAll(false);
	}

	private LinkedList<Remind> readAll(boolean remindable) {
		LinkedList<Remind> all = new LinkedList<Remind>();
		String[] names = new File(remindFilesPath).list();
		if (names != null) {
			// yyyyMM names sort in month order
			Arrays.sort(names);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
			for (String name : names) {
				if (name.endsWith(REMIND_FORMAT)) {
					try {
						// The file name minus the suffix is parsed back to a time inside that
						// month, so reads opens the same file; names that fail to parse are
						// skipped.
						long time = sdf.parse(name.substring(0, name.length() - REMIND_FORMAT.length())).getTime();
						for (Remind r : reads(REMIND_FORMAT, time)) {
							if (r.remindable == remindable) {
								all.add(r);
							}
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return all;
	}

	private LinkedList<Remind> readReminds(long date) {
		return reads(REMIND_FORMAT, date);
	}

	private void writeRemindIntoFile(boolean remindable, long time, String title,
			String content) {
		writeIntoFile(REMIND_FORMAT, remindable, time, title, content);
	}

	/**
	 * Returns an empty list when the month file is missing; on a read error, the lines read so far
	 * are kept. Either way the list is sorted by ascending time.
	 */
	private LinkedList<Remind> reads(String format, long time) {
		Date date = new Date(time);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
		String signedName = sdf.format(date) + format;
		File signedFile = new File(remindFilesPath, signedName);
		
		LinkedList<Remind> reminds = new LinkedList<Remind>();
        if (signedFile.exists()) {
			InputStream in = null;
			try {
				in = new FileInputStream(signedFile);
				BufferedReader rd = new BufferedReader(new InputStreamReader(in));
				String signedString = null;
				while ((signedString = rd.readLine()) != null){
					Remind signed = new Remind();
					signed.setSignedString(signedString);
					reminds.add(signed);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (in != null) in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        
        // 按时间升序排序
        Collections.sort(reminds, new Comparator<Remind>(){
            @Override
            public int compare(Remind a, Remind b){
                // Compares by sign rather than casting the difference to int, so large gaps do not
                // overflow; for example, a.time 5 and b.time 3 give 1.
                long sub = a.time - b.time;
                    return sub == 0 ? 0 :
                           sub > 0 ? 1 : -1;
				}
		} );

		return reminds;
	}

	private void writeIntoFile(String format, boolean remindable, long time, String title,
			String content) {
		Remind newRemind = new Remind();
		newRemind.remindable = remindable;
		newRemind.time = time;
		newRemind.title = title;
		newRemind.content = content;
		String newSigned = newRemind.getSignedString();
		
		Date date = new Date(time);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
		String signedName = sdf.format(date) + format;
		File signedFile = new File(remindFilesPath, signedName);

		RandomAccessFile raFile = null; 
		try {  
			if(!signedFile.exists()) {
				signedFile.createNewFile();
			}
			if (signedFile.exists()) {
				raFile = new RandomAccessFile(signedFile, "rw");
				raFile.seek(raFile.length()); 
				raFile.write(newSigned.getBytes());  
				raFile.writeChar('\n');
			} 
		} catch (IOException e) {  
			e.printStackTrace();
		} finally { 
			try {  
				if (raFile != null) raFile.close();  
			} catch (IOException e) {  
				e.printStackTrace();
			}  
		} 
	}
	
	/**
	 * Does nothing when no future reminder exists, leaving any earlier alarm in place; otherwise
	 * it replaces the alarm for that time with an RTC_WAKEUP broadcast.
	 */
	private void checkAlarm() {
		long remindTime = getNeedRemindDate();
		if (remindTime > 0) {
			PendingIntent pi = getPendingIntent(remindTime);
			AlarmManager am = (AlarmManager) BqApplication.getMe().getSystemService(BqApplication.ALARM_SERVICE);
			am.cancel(pi);
			am.set(AlarmManager.RTC_WAKEUP, remindTime, pi);
		}
	}

	/**
	 * The request code is the time cast to int, and FLAG_UPDATE_CURRENT refreshes the extra, so
	 * one time maps to one pending broadcast limited to this package.
	 */
	private PendingIntent getPendingIntent(long time) {
		Intent intent = new Intent(BqApplication.getMe().getRemindReceiverAction());
		intent.setPackage(BqApplication.getMe().getPackageName());
		intent.putExtra(RemindBroadcastTime, time);
		return PendingIntent.getBroadcast(BqApplication.getMe(), (int) time, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
