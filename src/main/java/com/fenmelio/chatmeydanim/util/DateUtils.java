package com.fenmelio.chatmeydanim.util;

import com.fenmelio.chatmeydanim.CMApplication;
import com.fenmelio.chatmeydanim.R;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils
{
	/**
	 * Input dates are second timestamps; multiplying by this value
	 * converts them to milliseconds.
	*/
	private static long MILLIS_VALUE = 1000;

	public static String longToMessageDate(long dateLong)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(MILLIS_VALUE * dateLong);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
		String time = simpleDateFormat.format(calendar.getTime());
		return time;
	}

	public static String longToMessageListHeaderDate(long dateLong)
	{
		Locale locale = new Locale(Locale.getDefault().getLanguage());

		String time = null;
		Calendar calendar = Calendar.getInstance();

		long currentDay = localDay(calendar);

		calendar.setTimeInMillis(MILLIS_VALUE * dateLong);

		int inputDate = calendar.get(Calendar.DATE);
		long dayDiff = currentDay - localDay(calendar);

		/**
		 *  If message date is today than to show time.
		 */
		if	(dayDiff == 0)
		{
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");// today
			time = simpleDateFormat.format(calendar.getTime());
		}

		/**
		 *  If message date is yesterday than to show yesterday.
		 */
		else if (dayDiff == 1)
		{
			time = CMApplication.getInstance().getResources().getString(R.string.yesterday);
		}
		/**
		 *  If message date was sent in last to 7 day to show day name
		 */
		else if(dayDiff == 2)
		{
			Date date = calendar.getTime();
			SimpleDateFormat format = new SimpleDateFormat("EEEE", locale);
			String dayName = format.format(date);

			time = dayName;
		}
		/**
		 *  If message date was sent in last to 7 day to show day name
		 */
		else if(dayDiff == 3)
		{
			Date date = calendar.getTime();
			SimpleDateFormat format = new SimpleDateFormat("EEEE", locale);
			String dayName = format.format(date);

			time = dayName;
		}

		/**
		 *  If message date was sent in last to 7 day to show day name
		 */
		else if(dayDiff == 4)
		{
			Date date = calendar.getTime();
			SimpleDateFormat format = new SimpleDateFormat("EEEE", locale);
			String dayName = format.format(date);

			time = dayName;
		}

		/**
		 *  If message date was sent in last to 7 day to show day name
		 */
		else if(dayDiff == 5)
		{
			Date date = calendar.getTime();
			SimpleDateFormat format = new SimpleDateFormat("EEEE", locale);
			String dayName = format.format(date);

			time = dayName;
		}
		/**
		 *  If message date was sent in last to 7 day to show day name
		 */
		else if(dayDiff == 6)
		{
			Date date = calendar.getTime();
			SimpleDateFormat format = new SimpleDateFormat("EEEE", locale);
			String dayName = format.format(date);

			time = dayName;
		}
		/**
		 *  Otherwise show day of month and month name
		 */
		else
		{
			Date date = calendar.getTime();
			SimpleDateFormat format = new SimpleDateFormat("MMMM", locale);
			String month = format.format(date);
			time = inputDate + " " + month;
		}

		return time;
	}

	/**
	 * Days since the epoch in the calendar's own time zone, so that two instants on the same local
	 * day give the same number.
	 */
	private static long localDay(Calendar calendar)
	{
		long localMillis = calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
		return Math.floorDiv(localMillis, MILLIS_VALUE * 60 * 60 * 24);
	}

	private static long calculateDayDiff(long currentDate, long inputDate)
	{
		long diff = (currentDate - inputDate) / (1000 * 60 * 60 * 24);
		return diff;
	}

	public static int calculateAge(long birthdate)
	{
		/// long to datetime object
		Timestamp b = new Timestamp(birthdate * MILLIS_VALUE);
		Date birthDate = new Date(b.getTime());

		/// now - get current year in datetime object
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);

		/// set birth date to calendar
		calendar.setTime(birthDate);
		int birthYear = calendar.get(Calendar.YEAR);

		/// calculate age
		int age = currentYear - birthYear;
		/// a year less while this year's birthday is still to come
		calendar.add(Calendar.YEAR, age);
		if (calendar.after(Calendar.getInstance()))
		{
			age--;
		}

		return age;
	}
}
