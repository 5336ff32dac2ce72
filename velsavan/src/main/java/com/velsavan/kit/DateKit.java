/*
 * Converts between Unix seconds, Date values and text, computes local-midnight anchors for today,
 * the month and the week, and tests Quartz cron windows. Formatting and Calendar math use the
 * system default zone, while the GMT helpers format through one shared US-locale formatter. Failed
 * parses return 0 rather than throwing.
 */
package com.velsavan.kit;

import com.google.common.base.Strings;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.quartz.CronExpression;

/**
 * 日期时间处理
 */
public final class DateKit {
    ////////////////////////////////////////////时间戳转字符串////////////////////////////////////////////
    // 日期时间格式
    private static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String DATE_PATTERN = "yyyy-MM-dd";


    // 上午/下午分界线
    private static final int HALF_DAY_HOUR = 12;

    /**
     * Locale.US keeps day and month names in English whatever the host locale. DateTimeFormatter
     * is immutable, so one instance is shared by all threads.
     */
    public static final DateTimeFormatter GMT_FMT = DateTimeFormatter.ofPattern(
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            Locale.US
    );

    private static final ZoneId GMT_ZONE = ZoneId.of("GMT");

    /**
     * 返回当前 GMT 日期字符串
     */
    public static String gmtDate() {
        return GMT_FMT.format(LocalDateTime.now().atZone(GMT_ZONE));
    }

    /**
     * 将 LocalDateTime 转为 GMT 日期字符串
     */
    public static String gmtDate(LocalDateTime dateTime) {
        // atZone only attaches GMT to the given fields, so the printed hour equals the input hour.
        return GMT_FMT.format(dateTime.atZone(GMT_ZONE));
    }

    /**
     * The Date is first turned into system-zone wall-clock fields, which are then labelled GMT
     * without shifting.
     */
    public static String gmtDate(java.util.Date date) {
        return GMT_FMT.format(
                LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).atZone(GMT_ZONE)
        );
    }


    public static String toString(long unixTimestamp, String pattern) {
        // Takes whole seconds, not milliseconds, and renders them in the system default zone.
        return Instant.ofEpochSecond(unixTimestamp).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern(pattern));
    }

    public static String toString(long unixTimestamp) {
        return toString(unixTimestamp, DATETIME_PATTERN);
    }

    public static String toShortString(long unixTimestamp) {
        return toString(unixTimestamp, DATE_PATTERN);
    }

    public static String toString(Date date) {
        // Integer division drops the milliseconds, so 1999 ms becomes 1 second.
        long unixTimestamp = date.getTime() / 1000;
        return toString(unixTimestamp, DATETIME_PATTERN);
    }

    public static String toString(Date date, String pattern) {
        long unixTimestamp = date.getTime() / 1000;
        return toString(unixTimestamp, pattern);
    }

    ////////////////////////////////////////////字符串转时间戳////////////////////////////////////////////
    public static long toUnix(String time, String pattern) {
        // A new SimpleDateFormat is made per call because that class keeps mutable parse state;
        // text is read in the system default zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        try {
            Date date = simpleDateFormat.parse(time);
            return date.getTime() / 1000;
        } catch (ParseException e) {
            // Unparsable text yields 0, the same value as the epoch itself.
            return 0;
        }
    }

    public static long toUnix(String time) {
        if (Strings.isNullOrEmpty(time))
            return 0;
        return toUnix(time, DATETIME_PATTERN);
    }

    /**
     * 判断当前时间是否在指定的 cron 时段内
     */
    public static boolean isNowInCronBetween(String startCron, String endCron) {
        return isInCronBetween(now(), startCron, endCron);
    }

    /**
     * 判断时间戳是否在指定的 cron 时段内
     */
    public static boolean isInCronBetween(long timestamp, String startCron, String endCron) {
        if (StringKit.isEmpty(startCron) || StringKit.isEmpty(endCron))
            return false;
        try {
            CronExpression start = new CronExpression(startCron);
            CronExpression end = new CronExpression(endCron);

            Date currDate = toDate(timestamp);

            // The gap between the next two start fire times serves as the period. The start one
            // period before the next one is taken as the opening of the current window.
            Date start1 = start.getNextValidTimeAfter(currDate);
            long start1Int = toUnix(start1);
            long start2Int = toUnix(start.getNextValidTimeAfter(start1));
            long end1Int = toUnix(end.getNextValidTimeAfter(currDate));

            // Example with start 0 0 9 * * ? and end 0 0 17 * * ?: at 10:00 the next start is
            // tomorrow 9:00 and the next end is today 17:00, which comes first, and today 9:00
            // lies before 10:00, so the result is true. At 18:00 the next end, tomorrow 17:00,
            // follows the next start, so the result is false.
            return end1Int < start1Int
                    && start1Int - (start2Int - start1Int) < timestamp
                    && timestamp < end1Int;
        } catch (ParseException e) {
            // An invalid cron expression surfaces as an unchecked RuntimeException wrapping the
            // ParseException.
            throw new RuntimeException(e);
        }
    }


    /**
     * 日期或日期时间字符串转时间戳
     */
    public static long toUnix(Object time) {
        if (time == null)
            return 0;
        // Any non-null value is parsed from its toString with the datetime pattern, so text not in
        // yyyy-MM-dd HH:mm:ss form gives 0.
        return toUnix(time.toString(), DATETIME_PATTERN);
    }

    /**
     * 将Date对象转换为unix时间戳(s)
     *
     * @param date
     * @return
     */
    public static long toUnix(Date date) {
        return date.toInstant().getEpochSecond();
    }

    ////////////////////////////////////////////特殊处理////////////////////////////////////////////

    /**
     * 将10位时间戳转为Date对象
     *
     * @param timestamp
     * @return
     */
    public static Date toDate(long timestamp) {
        // Seconds are scaled to milliseconds before the Date is built.
        Timestamp ts = new Timestamp(timestamp * 1000);
        return new Date(ts.getTime());
    }

    /**
     * 获取当前时间（long 10位整数，精确到秒）
     *
     * @return
     */
    public static long now() {
        return Instant.now().getEpochSecond();
    }


    /**
     * 获取今天内的unix时间戳
     *
     * @return
     */
    public static long today() {
        // MILLISECOND is not reset in startOfToday, but dividing by 1000 drops it, giving local
        // midnight in whole seconds.
        return startOfToday().getTime().getTime() / 1000;
    }


    /**
     * 获取相对今天偏移若干天的unix时间戳(s)
     *
     * @param day
     * @return
     */
    public static long today(int day) {
        // The long literals keep the multiplication in long; day -1 gives the midnight 86400
        // seconds earlier.
        return today() + day * 3600L * 24L;
    }


    /**
     * 获取当月的unix时间戳
     *
     * @return
     */
    public static long month() {
        Calendar cal = startOfToday();
        cal.set(Calendar.DATE, 1);
        return cal.getTime().getTime() / 1000;
    }

    /**
     * 获取当年某月(1-12)首日的unix时间戳
     *
     * @param month
     * @return
     */
    public static long month(int month) {
        // Turns 1-12 into Calendar's 0-based month, and 0 or 13 falls outside 0-11 and returns 0.
        // For 3, index 2 gives the first day of the third month of this year at 00:00 local.
        month--;
        if (month < 0 || month > 11)
            return 0;
        Calendar cal = startOfToday();
        cal.set(cal.get(Calendar.YEAR), month, 1);
        return cal.getTime().getTime() / 1000;
    }

    /**
     * 获取一周内的unix时间戳
     *
     * @return
     */
    public static long week() {
        Calendar cal = startOfToday();
        // Moves to Monday within the current Calendar week. The week's first day follows the
        // default locale, so the result can fall before or after today.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return cal.getTime().getTime() / 1000;
    }

    private static Calendar startOfToday() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Only the time-of-day fields are cleared, in the default zone and locale; the date stays
        // today.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal;
    }

    // 隐藏构造函数
    private DateKit() {
        // Throwing also blocks construction through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
