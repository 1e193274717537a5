package net.valtavo.nativeirc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** IRCv3 server-time ("2024-05-01T12:00:00.000Z") to epoch milliseconds and back, always in UTC. */
final class ServerTimestamp {
    private ServerTimestamp() {}
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC")); format.setLenient(false);
        return format;
    }
    static long parseMillis(String value, long fallback) {
        if (value == null) return fallback;
        try { return format().parse(value).getTime(); } catch (Exception e) { return fallback; }
    }
    static String formatUtc(long millis) { return format().format(new Date(millis)); }
}
