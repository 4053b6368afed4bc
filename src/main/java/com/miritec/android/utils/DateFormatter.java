/*
 * Wraps one Date and renders it as elapsed time, such as "2 hours ago", or as a US-locale
 * timestamp whose detail depends on how near the date is to now.
 */
package com.miritec.android.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter 
{

  private static String[] PERIODS = new String[] { "second", "minute", "hour", "day", "week", "month", "year", "decade" };

  /**
   * LENGTHS[i] is how many PERIODS[i] make one PERIODS[i+1]. PERIODS has one more entry than
   * LENGTHS, so the index left by the loop is always valid.
   */
  private static float[] LENGTHS = new float[] { 60, 60, 24, 7, 4.35f, 12, 10 };

  private final Date date;

  public DateFormatter(Date date) 
  {
    this.date = date;
  }

  public String formatAsLasted() 
  {
    String res = "";
    long millis = date.getTime();
    if (millis <= 0)
      return res;
    
    long now = System.currentTimeMillis();
    long delta = (now - millis) / 1000;

    long count = delta;
    int i = 0;
    // Converts to the next unit while the count reaches that unit's size. For example, 7200 s
    // becomes 120 minutes, then 2 hours, and stops because 2 < 24, which gives "2 hours".
    for (int size = LENGTHS.length; i < size && count >= LENGTHS[i]; i++) 
    {
      count = Math.round(count / LENGTHS[i]);
    }
    
    // A date 1 to 19 seconds in the future gives a small negative delta, and this shows it as
    // positive seconds.
    if (count < 0 && count > -20 && i == 0)
      count = Math.abs(count);
    
    res = PERIODS[i];
    if (count != 1) 
      res += "s";
    
    res = String.format("%d %s", count, res);
    
    return res;
  }

  public String formatAsLastedWithAgo() 
  {
    String res = formatAsLasted();
    if (res != null && res.length() > 0)
      res += " ago";
    return res;
  }

  public String format(String format)
  {
    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
    return sdf.format(date);
  }
  
  public String formatAsHistoryDate()
  {
    String res = "";
    Date now = new Date();
    // Checks run from narrowest to widest, so a date in the same Monday-based week but in another
    // year still gets the weekday form.
    if (isSameDate(now))
      res = format("hh:mm a");
    else if (isSameWeek(now))
      res = format("EE hh:mm a");
    else if (isSameYear(now))
      res = format("MMM dd hh:mm a");
    else
      res = format("MM/dd/yyyy hh:mm a");
    return res;
  }
  
  private Boolean isSameDate(Date date2) {
    if (date.getDate() == date2.getDate() && date.getMonth() == date2.getMonth() && date.getYear() == date2.getYear())
      return true;
    return false;
  }
  
  private Boolean isSameWeek(Date date2) {
    long day1 = date.getTime()/(1000*60*60*24);
    long day2 = date2.getTime()/(1000*60*60*24);
    // epoch day 0 was a Thursday; the offset makes weeks start on Monday
    if (((day1+3)/7) == ((day2+3)/7))
      return true;
    return false;
  }
  
  private Boolean isSameYear(Date date2) {
    if (date.getYear() == date2.getYear())
      return true;
    return false;
  }
}
