/*
 * Converts between the stored date-time text (day.month.year hour:minute:second), Date values and
 * locale display text, and shifts stored times by seconds, minutes, hours, months or years. The
 * three SimpleDateFormat fields hold the storage patterns and are shared static state;
 * formatDateTimeConvert sets the zone of the shared date-time formatter for every later call. The
 * display formatters are created by setContext, which must run before any ForShowing or
 * FromShowing method. Most parse failures return an error string instead of throwing, and isPast
 * returns false.
 */
package mobi.dortelio.reminder;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.api.client.util.DateTime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class TimeManager {

    /**
     * Storage pattern that every add, isPast and ForShowing method parses; the date and time
     * patterns below are its two halves, which lets formatDateTimeToStore rebuild it by joining
     * them and appending ":00".
     */
    private static SimpleDateFormat dateTimeFormat =
        new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Null until setContext runs, like the two display formats; the ForShowing methods then throw
     * NullPointerException, which formatDateTimeForShowing turns into "Error".
     */
    private static Context context;
    private static DateFormat displayDateFormat;
    private static DateFormat displayTimeFormat;
    
    /**
     * Converts a RFC3339 date-time string ending in 'Z' or a numeric offset into a {@link java.util.Date}.
     *
     * @param datestring RFC3339 encoded date-time string
     * @return {@link java.util.Date} object instance, or the current date if the string ends in neither
     */
    public static Date parseRFC3339Date(String datestring) throws ParseException, IndexOutOfBoundsException{
      // A string that ends in neither "Z" nor an offset such as "+02:00" returns the current time.
      Date d = new Date();

      if(datestring.endsWith("Z") || datestring.matches(".*[+-]\\d\\d:\\d\\d")){
        // DateTime reads the zone designator or offset, and fractional seconds of any length.
        // A malformed string throws NumberFormatException.
        d = new Date(DateTime.parseRfc3339(datestring).getValue());
      }
      return d;
    }
    //date and time with seconds
    static String getNow(){
        // Current time in the storage pattern, the form the parsing methods here read back.
        Date now = new Date();
        String s = dateTimeFormat.format(now);
        return s;
    }
    //date and time with seconds
    static String formatDateTime(Date d){
        String s = dateTimeFormat.format(d);
        return s;
    }
    //date and time with seconds, converted to the current timezone
    static String formatDateTimeConvert(Date d){
    	// The zone set here stays on the shared formatter, so every later call using
    	// dateTimeFormat formats in the default zone too.
    	dateTimeFormat.setTimeZone(TimeZone.getDefault());
        String s = dateTimeFormat.format(d);
        return s;
    }
    //only date
    static String getNowDate(){
        Date now = new Date();
        String s = dateFormat.format(now);
        return s;
    }
    //only time
    static String getNowTime(){
        Date now = new Date();
        String s = timeFormat.format(now);
        return s;
    }
    //only date
    static String formatDate(Date d){
        String s = dateFormat.format(d);
        return s;
    }
    //date and time with seconds
    static String formatDate(DateTime d){
        String s;
        try{
        	// Goes through the RFC 3339 text so parseRFC3339Date applies its offset; any exception
        	// falls back to the current time instead of propagating.
        	Date d1 = parseRFC3339Date(d.toStringRfc3339());
        	s = dateTimeFormat.format(d1);
        }
        catch (Exception e) {
        	s = getNow();
		}
                return s;
    }
    //only time
    static String formatTime(Date d){
        String s = timeFormat.format(d);
        return s;
    }
    //only date
    static String formatDate(String in)
    {
        String s;
        Date d1;
        try {
            // Needs the full storage pattern; a date-only input throws ParseException and the
            // error text with the input is returned.
            d1 = dateTimeFormat.parse(in);
        } catch(ParseException e) {
            e.printStackTrace();
            return "Date invalid: " + in;
        }
        s = dateFormat.format(d1);
        return s;
    }
    //only time
    static String formatTime(String in)
    {
        String s;
        Date d1;
        try {
            d1 = dateTimeFormat.parse(in);
        } catch(ParseException e) {
            e.printStackTrace();
            return "Time invalid: " + in;
        }
        s = timeFormat.format(d1);
        return s;
    }
    //from current time and adds min
    static String addMinutesToNow(int min){
        Calendar gc = new GregorianCalendar();
        gc.setTime(new Date());
        // Calendar.add carries over into hours and days, so adding 90 minutes at 23:00 gives 00:30
        // on the next day.
        gc.add(Calendar.MINUTE, min);
        Date d = gc.getTime();
        String s = dateTimeFormat.format(d);
        return s;
    }
    
  //from current time and adds months
    static String addMonths(int months){
        Calendar gc = new GregorianCalendar();
        gc.setTime(new Date());
        // Calendar.add clamps the day to the target month's length, so one month after the 31st of
        // a 31-day month gives the 30th when the next month has 30 days.
        gc.add(Calendar.MONTH, months);
        Date d = gc.getTime();
        String s = dateTimeFormat.format(d);
        return s;
    }
    
    //from current time and adds years
    static String addYears(int years){
        Calendar gc = new GregorianCalendar();
        gc.setTime(new Date());
        gc.add(Calendar.YEAR, years);
        Date d = gc.getTime();
        String s = dateTimeFormat.format(d);
        return s;
    }
    
    /**
     * With 0 it gives the current time in the same form as getNow.
     */
    static String addSecondsToNow(int sec){
        Calendar gc = new GregorianCalendar();
        gc.setTime(new Date());
        gc.add(Calendar.SECOND, sec);
        Date d = gc.getTime();
        String s = dateTimeFormat.format(d);
        return s;
    }

    static String AddMinutes(int min, Date d)
    {
        Calendar gc = new GregorianCalendar();
        gc.setTime(d);
        gc.add(Calendar.MINUTE, min);
        Date d1 = gc.getTime();
        String s = dateTimeFormat.format(d1);
        return s;
    }

    static String addMinutes(String in, int min)
    {
        Calendar gc;
        Date d1;
        try {
            d1 = dateTimeFormat.parse(in);
        } catch(ParseException e) {
            e.printStackTrace();
            // Returns the fixed text "Date invalid" without the input, and that text fails to
            // parse if passed back into these methods.
            return "Date invalid";
        }

        gc = new GregorianCalendar();
        gc.setTime(d1);
        gc.add(Calendar.MINUTE, min);
        Date d2 = gc.getTime();
        String s = dateTimeFormat.format(d2);
        return s;
    }
    
    static String addSeconds(String in, int sec)
    {
        Calendar gc;
        Date d1;
        try {
            d1 = dateTimeFormat.parse(in);
        } catch(ParseException e) {
            e.printStackTrace();
            return "Date invalid";
        }

        gc = new GregorianCalendar();
        gc.setTime(d1);
        gc.add(Calendar.SECOND, sec);
        Date d2 = gc.getTime();
        String s = dateTimeFormat.format(d2);
        return s;
    }
    
    static String addMonths(String in, int months)
    {
        Calendar gc;
        Date d1;
        try {
            d1 = dateTimeFormat.parse(in);
        } catch(ParseException e) {
            e.printStackTrace();
            return "Date invalid";
        }

        gc = new GregorianCalendar();
        gc.setTime(d1);
        gc.add(Calendar.MONTH, months);
        Date d2 = gc.getTime();
        String s = dateTimeFormat.format(d2);
        return s;
    }

    static String addHours(String in, int hours)
    {
        Calendar gc;
        Date d1;
        try {
            d1 = dateTimeFormat.parse(in);
        } catch(ParseException e) {
            e.printStackTrace();
            return "Date invalid";
        }

        gc = new GregorianCalendar();
        gc.setTime(d1);
        // add on HOUR moves the time by whole hours and rolls the date, so adding 5 hours at 22:00
        // gives 03:00 on the next day.
        gc.add(Calendar.HOUR, hours);
        Date d2 = gc.getTime();
        String s = dateTimeFormat.format(d2);
        return s;
    }
    
    /**
     * Any exception, including a null or badly formatted input, returns false, so isFuture returns
     * true for such strings.
     */
    static boolean isPast(String in)
    {
        Calendar gc1;
        Calendar gc2;
        boolean past;
        Date d1;

        try {
            d1 = dateTimeFormat.parse(in);
        } catch(Exception e) {
            return false;
        }
        gc1 = new GregorianCalendar();
        gc1.setTime(d1);
        gc2 = new GregorianCalendar();
        gc2.setTime(new Date());

        // The parsed time has zero milliseconds, so a stored time in the current second counts as
        // past once that second has begun.
        past = gc1.before(gc2);
        
        return past;
    }
    
    static boolean isPast(Date d1)
    {
        Calendar gc1;
        Calendar gc2;
        boolean past;

        gc1 = new GregorianCalendar();
        gc1.setTime(d1);
        gc2 = new GregorianCalendar();
        gc2.setTime(new Date());

        past = gc1.before(gc2);
        
        return past;
    }
    
    static boolean isFuture(String in)
    {
        return !isPast(in);
    }
    
    static int getTodayDay(){
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    static int getTodayMonth(){
        // Calendar months are zero-based: January gives 0 and December 11.
        return Calendar.getInstance().get(Calendar.MONTH);
    }
    
    static int getTodayYear(){
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    static int getHour(){
        // 24-hour clock value, from 0 to 23.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    static int getMinutes(){
        return Calendar.getInstance().get(Calendar.MINUTE);
    }
    
	/**
	 * Fixes the display formats to the context's locale and 12- or 24-hour setting as they are at
	 * this call; later changes are not picked up until it runs again.
	 */
	public static void setContext(Context _context) {
		context = _context;
        displayDateFormat = android.text.format.DateFormat.getDateFormat(context);
        displayTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
		
	}
	
    /**
     * A parse failure does not throw here: the result is the two "invalid" texts joined by a
     * space; only other exceptions, such as null display formats, yield "Error".
     */
    public static String formatDateTimeForShowing(String in) {
        String q = "Error";
		try {
			q = formatDateForShowing(in) + " " + formatTimeForShowing(in);
		} catch (Exception e) {
		}
		return q;
	}
	
    static String formatDateForShowing(Date d){
        String s = displayDateFormat.format(d);
        return s;
    }
    
    public static String getNowDateForShowing(){
        Date now = new Date();
        String s = displayDateFormat.format(now);
        return s;
    }
    
    public static String getNowTimeForShowing(){
        Date now = new Date();
        String s = displayTimeFormat.format(now);
        return s;
    }
    
    static String formatTimeForShowing(Date d){
        String s = displayTimeFormat.format(d);
        return s;
    }
    //only date
    static String formatDateForShowing(String in)
    {
        String s;
        Date d1;
        try {
            d1 = dateTimeFormat.parse(in);
        } catch(ParseException e) {
            e.printStackTrace();
            return "Date invalid: " + in;
        }
        s = displayDateFormat.format(d1);
        return s;
    }
    
    /**
     * Reverse of formatDateForShowing: parses the locale display form and writes the date-only
     * storage pattern.
     */
    static String formatDateFromShowing(String in)
    {
        String s;
        Date d1;
        try {
            d1 = displayDateFormat.parse(in);
        } catch(ParseException e) {
            e.printStackTrace();
            return "Date invalid: " + in;
        }
        s = dateFormat.format(d1);
        return s;
    }

    static String formatTimeFromShowing(String in)
    {
        String s;
        Date d1;
        try {
            // The display time may use a 12-hour clock with a marker; it is rewritten as 24-hour
            // HH:mm.
            d1 = displayTimeFormat.parse(in);
        } catch(ParseException e) {
            e.printStackTrace();
            return "Time invalid: " + in;
        }
        s = timeFormat.format(d1);
        return s;
    }

	static String formatDateTimeToStore(String date, String time) {
		// Seconds are always stored as zero; if either part fails to parse, its error text is
		// joined into the result.
		String stored = formatDateFromShowing(date)+ " "+ formatTimeFromShowing(time)+":00";		
		return stored;
	}
    
    //only time
    static String formatTimeForShowing(String in)
    {
        String s;
        Date d1;
        try {
            d1 = dateTimeFormat.parse(in);
        } catch(ParseException e) {
            e.printStackTrace();
            return "Time invalid: " + in;
        }
        s = displayTimeFormat.format(d1);
        return s;
    }


}
