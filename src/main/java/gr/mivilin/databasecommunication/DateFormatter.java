package gr.mivilin.databasecommunication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates for display and for storing in the database.
 */
public class DateFormatter {

	public String formatDateToCustomFormat(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/**
	 * The current date and time in the device's time zone, as "yyyy-MM-dd HH:mm:ss".
	 */
	public String formatCurrentDateTimeToDefaultTimeZone() {
		return formatDateToCustomFormat(new Date(), "yyyy-MM-dd HH:mm:ss");
	}
}
