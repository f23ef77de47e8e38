package cat.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time formatting.
 */
public class DateTime {

	/** The current time in the given SimpleDateFormat pattern. */
	public static String getDateTime(String format) {
		return getDateTime(format, new Date());
	}

	public static String getDateTime(String format, Date d) {
		// A new formatter on each call, since SimpleDateFormat is not thread-safe; the default
		// time zone applies.
		return new SimpleDateFormat(format).format(d);
	}
}
