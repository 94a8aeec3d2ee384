package unnamed;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes the dates of the database, the settings, the title files and the account
 * servers. Dates are written as UTC ISO 8601 text ("2026-01-31T17:05:00Z"), which sorts in time
 * order, so the database can compare and order them as text.
 */
public final class DateParser {
    /**
     * The 'Z' is literal text, so the formatter must stay in UTC or the text would claim UTC for a
     * local time and stop sorting in time order.
     */
    private static final String WRITE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Tried in order, and the first form that reads the whole text wins, so forms with a fraction
     * or an offset come before the shorter forms they start with.
     */
    private static final String[] READ_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "MM/dd/yyyy hh:mm:ss a",
            "MM/dd/yyyy",
            "yyyy-MM-dd"
    };

    private DateParser() {
    }

    /** Null for a null date. */
    public static String format(Date date) {
        if (date == null) {
            return null;
        }
        // A new formatter on each call, because SimpleDateFormat is not safe to share between
        // threads; Locale.US keeps the digits and names fixed.
        SimpleDateFormat formatter = new SimpleDateFormat(WRITE_FORMAT, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    /** Null for null or empty text; text in none of the known forms throws. */
    public static Date parse(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        Date date = tryParse(text);
        if (date == null) {
            throw new IllegalArgumentException("Unreadable date: " + text);
        }
        return date;
    }

    /** Null for null, empty or unreadable text. */
    public static Date tryParse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        for (String pattern : READ_FORMATS) {
            SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
            // Forms without an offset are read as UTC.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict reading refuses "2026-02-30" rather than rolling it over to March 2.
            formatter.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = formatter.parse(value, position);
            // All of the text must be used: "2026-01-31 junk" stops at index 10 under "yyyy-MM-dd"
            // and is refused.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }
}
