/*
 * Tells whether a timestamp falls within the last recentDay calendar days, counting today, using a
 * lazily created singleton. checkDate cuts both times down to dates by formatting and parsing them
 * as yyyyMMdd. It then compares them as eight-digit integers.
 */
package kr.co.zenrarex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil
{
	private static DateUtil instance = null;

	public static DateUtil getInstance()
	{
		if (instance == null)
		{
			instance = new DateUtil();
		}
		return instance;
	}

	public boolean checkDate(long filedate, int recentDay)
	{
		boolean flag = false;

		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

		Date fileDate = null;
		Date currentDate = null;

		try
		{
			// Formatting and parsing again drops the time of day in the default time zone.
			fileDate = df.parse(df.format(filedate));
			currentDate = df.parse(df.format(System.currentTimeMillis()));
		}
		catch (ParseException e1)
		{
			return flag;
		}

		int int_fileDate = 0;
		int int_currentDate_to = 0;
		int int_currentDate_from = 0;
		Calendar dateCal = Calendar.getInstance();
		dateCal.setTime(fileDate);
		dateCal.add(Calendar.DATE, 0);
		// An integer yyyyMMdd keeps date order, so plain comparison works; for example, with
		// recentDay 7 the window runs from seven days before today through today, inclusive.
		int_fileDate = Integer.parseInt(df.format(dateCal.getTime()));

		dateCal.setTime(currentDate);
		dateCal.add(Calendar.DATE, 0);
		int_currentDate_to = Integer.parseInt(df.format(dateCal.getTime()));

		dateCal.setTime(currentDate);
		// A negative recentDay moves the start past today, so no date can match both checks.
		dateCal.add(Calendar.DATE, recentDay * -1);
		int_currentDate_from = Integer.parseInt(df.format(dateCal.getTime()));

		if (int_currentDate_from <= int_fileDate)
		{
			// A file date after today fails here, even when it is within range of the start.
			if (int_currentDate_to >= int_fileDate)
			{
				flag = true;
			}
		}

		return flag;
	}
}
