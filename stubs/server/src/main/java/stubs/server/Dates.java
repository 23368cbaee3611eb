package stubs.server;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date handling. Every date sent to the app is "yyyy-MM-ddTHH:mm:ss.SSS+00:00" (UTC with an
 * explicit offset), which all of the app's date parsers read the same way.
 */
final class Dates {
    private static final DateTimeFormatter APP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'+00:00'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter HTTP =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter SLASHED = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm[:ss]");
    /** "today", "today-1", "today+2", each optionally followed by " HH:mm[:ss]". */
    private static final Pattern RELATIVE = Pattern.compile("today(?:([+-]\\d+))?(?:\\s+(\\d{1,2}:\\d{2}(?::\\d{2})?))?");
    /** "now", "now-3h", "now-90m", "now+2d". */
    private static final Pattern NOW = Pattern.compile("now(?:([+-]\\d+)([dhm]))?");
    private static final Pattern MS_DATE = Pattern.compile("/Date\\((-?\\d+)[^)]*\\)/");

    private Dates() {
    }

    /** Current time; read through the JDK clock, not System.currentTimeMillis. */
    static Instant now() {
        return Instant.now();
    }

    /** A date for the app, or null. */
    static String format(Instant instant) {
        return instant == null ? null : APP.format(instant);
    }

    /** A data-file or request date re-written for the app; null if absent or unreadable. */
    static String format(String date) {
        return format(parse(date));
    }

    /** RFC-1123 value of the Date response header. */
    static String httpDate(Instant instant) {
        return HTTP.format(instant);
    }

    /**
     * Reads the date forms found in the data file and in the app's requests: ISO date-times with
     * or without offset and with any number of fraction digits (no offset = UTC), plain dates,
     * "yyyy/MM/dd HH:mm" (taken as UTC), "/Date(ms)/" and the relative "today[±n][ HH:mm]" and "now[±n(d|h|m)]".
     * Returns null for null, blank or unreadable text.
     */
    static Instant parse(String text) {
        if (text == null)
            return null;
        String s = text.trim();
        if (s.isEmpty() || s.equalsIgnoreCase("null"))
            return null;
        Matcher m = RELATIVE.matcher(s);
        if (m.matches()) {
            LocalDate day = LocalDate.now(ZoneOffset.UTC);
            if (m.group(1) != null)
                day = day.plusDays(Long.parseLong(m.group(1)));
            LocalTime time = m.group(2) == null ? LocalTime.MIDNIGHT : LocalTime.parse(pad(m.group(2)));
            return day.atTime(time).toInstant(ZoneOffset.UTC);
        }
        m = NOW.matcher(s);
        if (m.matches()) {
            Instant now = now();
            if (m.group(1) == null)
                return now;
            long n = Long.parseLong(m.group(1));
            return now.plus(m.group(2).equals("d") ? Duration.ofDays(n)
                    : m.group(2).equals("h") ? Duration.ofHours(n) : Duration.ofMinutes(n));
        }
        m = MS_DATE.matcher(s);
        if (m.matches())
            return Instant.ofEpochMilli(Long.parseLong(m.group(1)));
        try {
            return OffsetDateTime.parse(s).toInstant();
        } catch (RuntimeException ignored) {
        }
        try {
            return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC);
        } catch (RuntimeException ignored) {
        }
        try {
            return LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC);
        } catch (RuntimeException ignored) {
        }
        try {
            return LocalDateTime.parse(s, SLASHED).toInstant(ZoneOffset.UTC);
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    private static String pad(String time) {
        return time.indexOf(':') == 1 ? "0" + time : time;
    }
}
