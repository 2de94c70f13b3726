/*
 * Builds a compact UTC stamp for the current time: year, month, day, a 'T', hour and minute, then
 * 'Z', with no separators. formatNow reads these fields from a fresh UTC calendar. It checks each
 * field against its range through GeometryUtil.require, bounding the day with daysInMonth, and
 * pads each field with leading zeros.
 */
package com.mivalor.http;

import com.mivalor.areafiltering.GeometryUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public final class DateFormats
{
  /**
   * Formatter for weekday, date, time and zone in US English, set to UTC when the class loads.
   */
  private static final DateFormat format;

  static
  {
    Pattern.compile("[TZ]");
    format = new SimpleDateFormat("EEEE, yyyy-MM-dd HH:mm:ss z", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    utcCalendar();
  }

  public static String formatNow()
  {
    Calendar cal = utcCalendar();

    int year = cal.get(Calendar.YEAR);
    int month = cal.get(Calendar.MONTH) + 1; // Calendar months start at 0.
    int day = cal.get(Calendar.DAY_OF_MONTH);
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int minute = cal.get(Calendar.MINUTE);

    GeometryUtil.require(month > 0 && month <= 12, "Illegal range for month.");
    GeometryUtil.require(day > 0 && day <= daysInMonth(year, month), "Illegal range for date.");
    GeometryUtil.require(hour >= 0 && hour <= 23, "Illegal range for hours.");
    GeometryUtil.require(minute >= 0 && minute <= 59, "Illegal range for date.");

    StringBuffer buf = new StringBuffer();

    // Years are padded to at least four digits: 987 gives 0987, -44 gives -0044, and 12345 gives
    // +12345 with no padding.
    if (year < 0)
    {
      buf.append("-");
      year = -year;
    }
    else if (year > 9999)
    {
      buf.append("+");
    }

    if (year < 1000)
      buf.append("0");

    if (year < 100)
      buf.append("0");

    if (year < 10)
      buf.append("0");

    buf.append(year);

    if (month < 10)
      buf.append("0");

    buf.append(month);

    if (day < 10)
      buf.append("0");

    buf.append(day);

    buf.append('T');

    if (hour < 10)
      buf.append("0");

    buf.append(hour);

    if (minute < 10)
      buf.append("0");

    buf.append(minute);

    buf.append("Z");

    return buf.toString();
  }

  // Gregorian leap year rules apply to February.
  private static int daysInMonth(int year, int month)
  {
    if (month == 9 || month == 4 || month == 6 || month == 11)
      return 30;

    // For example, 1900 is divisible by 100 but not by 400, so it gets 28 days, while 2000 gets
    // 29.
    if (month == 2)
      return (year % 400 == 0 || (year % 100 != 0 && year % 4 == 0)) ? 29 : 28;

    return 31;
  }

  /**
   * Each call builds a new calendar at the current instant, so its fields are UTC and not the
   * JVM's default zone.
   */
  private static GregorianCalendar utcCalendar()
  {
    return new GregorianCalendar(TimeZone.getTimeZone("UTC"));
  }
}
