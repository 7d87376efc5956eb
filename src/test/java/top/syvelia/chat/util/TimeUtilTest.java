/*
 * Checks TimeUtil's timestamp reading and its two labels against times built in the default time
 * zone. parse passes both key names. local turns a wall-clock time into epoch seconds, so the
 * expectations hold in any zone.
 */
package top.syvelia.chat.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

import top.syvelia.chat.json.JsonParser;

public class TimeUtilTest {

    private static long parse(String json) throws Exception {
        return TimeUtil.parseTimestamp(JsonParser.parse(json).asObject(), "ca", "created_at");
    }

    private static long local(int y, int mon, int d, int h, int min) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time's fields, milliseconds included, that getInstance filled
        // in.
        c.clear();
        // Calendar months start at 0, hence mon - 1.
        c.set(y, mon - 1, d, h, min, 0);
        return c.getTime().getTime() / 1000;
    }

    @Test
    public void readsSecondsMillisecondsAndIsoText() throws Exception {
        assertEquals(1700000000L, parse("{\"ca\":1700000000}"));
        assertEquals(1700000000L, parse("{\"ca\":1700000000123}"));
        assertEquals(1700000000L, parse("{\"created_at\":\"1700000000123\"}"));
        // The trailing Z is not read as UTC: the text is taken as local time, matching local()
        // plus 30 seconds.
        assertEquals(local(2026, 3, 5, 9, 7) + 30, parse("{\"ca\":\"2026-03-05T09:07:30Z\"}"));
        assertEquals(local(2026, 3, 5, 9, 7), parse("{\"ca\":\"2026-03-05 09:07\"}"));
        // A present but null ca gives 0 without falling back to created_at.
        assertEquals(0, parse("{\"ca\":null,\"created_at\":1700000000}"));
        assertEquals(0, parse("{\"ca\":\"soon\"}"));
        assertEquals(0, parse("{}"));
    }

    @Test
    public void labelsMessageTimesBySameOrOtherDay() {
        Calendar now = Calendar.getInstance();
        long today = local(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), 0, 5);
        assertEquals("00:05", TimeUtil.formatChatMessageTime(today, null));
        // A time on another day is shown as day/month before the time.
        assertEquals("5/3 09:07", TimeUtil.formatChatMessageTime(local(2020, 3, 5, 9, 7), null));
        assertEquals("5/3 09:07", TimeUtil.formatChatMessageTime(0, "2020-03-05T09:07:00"));
        assertEquals("", TimeUtil.formatChatMessageTime(0, "2020-03-05"));
    }

    @Test
    public void labelsRelativeTimes() {
        long now = System.currentTimeMillis() / 1000;
        assertEquals("now", TimeUtil.formatRelativeTime(now + 500, null));
        assertEquals("now", TimeUtil.formatRelativeTime(now - 30, null));
        assertEquals("2m", TimeUtil.formatRelativeTime(now - 125, null));
        // A millisecond value is scaled down first: 7260 seconds is 2 hours 1 minute, shown as 2h.
        assertEquals("2h", TimeUtil.formatRelativeTime((now - 7260) * 1000, null));
        assertEquals("3d", TimeUtil.formatRelativeTime(now - 3 * 86400 - 5, null));
        assertEquals("8d", TimeUtil.formatRelativeTime(now - 8 * 86400, null));
        assertEquals("", TimeUtil.formatRelativeTime(0, null));
    }
}
