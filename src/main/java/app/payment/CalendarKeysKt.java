/*
 * Packs a calendar's time into an HHMMSS number and its date into a YYMMDD number, then wraps each
 * number in a ByteEncoder.
 */
package app.payment;

import card.reader.ByteEncoder;
import java.util.Calendar;

public final class CalendarKeysKt {

    public static final ByteEncoder timeOfDayKey(Calendar calendar) {
        // Example: hour 9, minute 5 and second 7 give 9*10000 + 5*100 + 7 = 90507.
        long raw = (long) calendar.get(Calendar.HOUR_OF_DAY) * 10000L + (long) calendar.get(Calendar.MINUTE) * 100L + (long) calendar.get(Calendar.SECOND);
        return ByteEncoder.COMPANION.create(raw);
    }

    public static final ByteEncoder dateKey(Calendar calendar) {
        // Calendar.MONTH counts from 0, hence the +1; a year ending in 31, MONTH 2 and day 9 give
        // 310309.
        long raw = (long) (calendar.get(Calendar.YEAR) % 100) * 10000L + (long) (calendar.get(Calendar.MONTH) + 1) * 100L + (long) calendar.get(Calendar.DAY_OF_MONTH);
        return ByteEncoder.COMPANION.create(raw);
    }
}
