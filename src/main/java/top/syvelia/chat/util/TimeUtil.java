/*
 * Reads timestamps out of JSON objects as epoch seconds and turns them into short chat labels.
 * parseTimestamp and getRawDateString both pick the first present of two keys. Numbers or numeric
 * strings above 1e12 are treated as milliseconds and divided by 1000, and any other text goes
 * through parseIsoToSeconds. The two formatters take those seconds plus the raw string, parse the
 * string themselves when seconds is zero or negative, and compare against the system clock in the
 * default time zone.
 */
package top.syvelia.chat.util;

import java.util.Calendar;
import java.util.Date;

import top.syvelia.chat.json.JsonObject;
import top.syvelia.chat.json.JsonValue;

public class TimeUtil {

    public static long parseTimestamp(JsonObject obj, String key1, String key2) {
        if (obj == null) return 0;
        
        // key1 wins whenever it is present, even if its value is JSON null, so a null key1 returns
        // 0 rather than falling through to key2.
        String key = obj.has(key1) ? key1 : (key2 != null && obj.has(key2) ? key2 : null);
        if (key == null) return 0;
        
        JsonValue val = obj.get(key);
        if (val == null || val.isNull()) return 0;
        
        if (val.isNumber()) {
            long millis = val.asLong(0L);
            // Values this large are taken as milliseconds and reduced to seconds
            if (millis > 1000000000000L) {
                millis /= 1000;
            }
            return millis;
        }
        
        String str = val.asString();
        if (str == null || str.length() == 0) return 0;
        
        try {
            long millis = Long.parseLong(str);
            if (millis > 1000000000000L) {
                millis /= 1000;
            }
            return millis;
        } catch (Exception e) {
            // Text that is not a whole number, such as an ISO date, ends up here, and text the ISO
            // parser cannot read yields 0.
            return parseIsoToSeconds(str);
        }
    }

    public static String getRawDateString(JsonObject obj, String key1, String key2) {
        if (obj == null) return null;
        
        String key = obj.has(key1) ? key1 : (key2 != null && obj.has(key2) ? key2 : null);
        if (key == null) return null;
        
        JsonValue val = obj.get(key);
        if (val == null || val.isNull()) return null;
        
        return val.asString();
    }

    public static long parseIsoToSeconds(String isoDate) {
        // Reads digits at fixed offsets 0-3, 5-6 and 8-9 without checking the separators, so the
        // input must be laid out as yyyy?MM?dd; any zone suffix is ignored.
        if (isoDate == null || isoDate.length() < 10) return 0;
        try {
            int year = Integer.parseInt(isoDate.substring(0, 4));
            int month = Integer.parseInt(isoDate.substring(5, 7)) - 1;
            int day = Integer.parseInt(isoDate.substring(8, 10));
            int hour = 0, minute = 0, second = 0;
            int tIdx = isoDate.indexOf('T');
            // A space is accepted in place of 'T', so "yyyy-MM-dd HH:mm" text also parses; with
            // the separator at index 10, hour comes from 11-12, minute from 14-15, and seconds
            // from 17-18 only if index 16 is ':'.
            if (tIdx < 0) tIdx = isoDate.indexOf(' ');
            if (tIdx >= 0 && isoDate.length() >= tIdx + 6) {
                hour = Integer.parseInt(isoDate.substring(tIdx + 1, tIdx + 3));
                minute = Integer.parseInt(isoDate.substring(tIdx + 4, tIdx + 6));
                if (isoDate.length() >= tIdx + 9 && isoDate.charAt(tIdx + 6) == ':') {
                    second = Integer.parseInt(isoDate.substring(tIdx + 7, tIdx + 9));
                }
            }
            // getInstance starts at the current moment in the local zone, so every field down to
            // MILLISECOND is overwritten to drop leftovers of the present time.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, second);
            cal.set(Calendar.MILLISECOND, 0);
            long millis = cal.getTime().getTime();
            return millis / 1000L;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String formatChatMessageTime(long seconds, String rawDateStr) {
        // The raw string is only parsed when it has at least 16 characters, enough to hold a date
        // plus HH:mm.
        if (seconds <= 0 && rawDateStr != null && rawDateStr.length() >= 16) {
            seconds = parseIsoToSeconds(rawDateStr);
        }
        
        if (seconds > 0) {
            if (seconds > 1000000000000L) {
                seconds /= 1000;
            }
            
            try {
                long systemTimeMillis = System.currentTimeMillis();
                long messageTimeMillis = seconds * 1000L;
                
                Calendar msgCal = Calendar.getInstance();
                msgCal.setTime(new Date(messageTimeMillis));
                
                Calendar nowCal = Calendar.getInstance();
                nowCal.setTime(new Date(systemTimeMillis));
                
                int hour = msgCal.get(Calendar.HOUR_OF_DAY);
                int minute = msgCal.get(Calendar.MINUTE);
                String hStr = hour < 10 ? "0" + hour : String.valueOf(hour);
                String mStr = minute < 10 ? "0" + minute : String.valueOf(minute);
                String timeStr = hStr + ":" + mStr;
                
                // A message on the same local calendar day shows "HH:mm"; otherwise it shows "d/M
                // HH:mm" with an unpadded day and 1-based month, for example day 5, month index 2
                // at 9:07 gives "5/3 09:07".
                boolean isSameDay = msgCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) &&
                        msgCal.get(Calendar.MONTH) == nowCal.get(Calendar.MONTH) &&
                        msgCal.get(Calendar.DAY_OF_MONTH) == nowCal.get(Calendar.DAY_OF_MONTH);
                
                if (isSameDay) {
                    return timeStr;
                } else {
                    int day = msgCal.get(Calendar.DAY_OF_MONTH);
                    int month = msgCal.get(Calendar.MONTH) + 1;
                    return day + "/" + month + " " + timeStr;
                }
            } catch (Exception e) {
                // fallback
            }
        }
        
        // When no positive time could be derived, the HH:mm text is cut straight from the raw
        // string with no time-zone conversion.
        if (rawDateStr != null && rawDateStr.length() >= 16) {
            int tIdx = rawDateStr.indexOf('T');
            if (tIdx < 0) tIdx = rawDateStr.indexOf(' ');
            if (tIdx >= 0 && rawDateStr.length() >= tIdx + 6) {
                return rawDateStr.substring(tIdx + 1, tIdx + 6);
            }
        }
        return "";
    }

    public static String formatRelativeTime(long seconds, String rawDateStr) {
        if (seconds <= 0 && rawDateStr != null && rawDateStr.length() >= 16) {
            seconds = parseIsoToSeconds(rawDateStr);
        }
        
        if (seconds <= 0) return "";
        
        if (seconds > 1000000000000L) {
            seconds /= 1000;
        }
        
        long nowSeconds = System.currentTimeMillis() / 1000;
        long diff = nowSeconds - seconds;
        
        // Timestamps ahead of the device clock are also shown as "now".
        if (diff < 0) return "now";
        if (diff < 60) return "now";
        // Integer division truncates, so a diff of 125 gives "2m" and 7260 gives "2h".
        if (diff < 3600) return (diff / 60) + "m";
        if (diff < 86400) return (diff / 3600) + "h";
        if (diff < 604800) return (diff / 86400) + "d";
        
        // Past a week the label stays in whole days, so 604800 seconds and beyond read "7d", "8d"
        // and so on.
        long days = diff / 86400;
        return days + "d";
    }
}
