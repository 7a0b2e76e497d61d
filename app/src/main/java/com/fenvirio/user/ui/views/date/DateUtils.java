package com.fenvirio.user.ui.views.date;

import com.fenvirio.user.bean.DateListData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 日期工具：时间均为毫秒时间戳，日期串为 yyyy-MM-dd
 */
public class DateUtils {

    private static final String DAY = "yyyy-MM-dd";
    private static final String DATE_ONE = "yyyy年MM月dd日";

    public long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * A new SimpleDateFormat is made on every call because the class is not thread-safe. It
     * formats in the device's default time zone.
     */
    private String format(String pattern, long ms) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(ms);
    }

    /**
     * The Calendar uses the device's default time zone, so the hours and days read from it are
     * local time.
     */
    private Calendar calendar(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c;
    }

    public String timeDateToMinuteOne(long ms) {
        return format("yyyy-MM-dd HH:mm", ms);
    }

    public String timeDateToDay(long ms) {
        return format("yyyy.MM.dd", ms);
    }

    public String timeDateToSecond(long ms) {
        return format("yyyy-MM-dd HH:mm:ss", ms);
    }

    //只有日期
    public String patternDateOne(long ms) {
        return format(DATE_ONE, ms);
    }

    public int timeHour(long ms) {
        return calendar(ms).get(Calendar.HOUR_OF_DAY);
    }

    //当月第几天
    public int timeDay(long ms) {
        return calendar(ms).get(Calendar.DAY_OF_MONTH);
    }

    /**
     * count days from today plus startOffsetDays, for a seven-column grid whose columns run
     * Sunday to Saturday: blank cells (empty month and monthDate) come first so the first day
     * sits under its weekday. Each day has month "yyyy-MM-dd", monthDate "dd" and week 0-6
     * (0 = Sunday); status stays -1 (not bookable) until the server's schedule is merged in.
     */
    public List<DateListData.Data.Item> getDate(int startOffsetDays, int count) {
        List<DateListData.Data.Item> list = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, startOffsetDays);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so lead is 0-6. A Wednesday start gives 3 blank
        // cells with weeks 0, 1 and 2.
        int lead = c.get(Calendar.DAY_OF_WEEK) - 1;
        for (int i = 0; i < lead; i++) {
            DateListData.Data.Item blank = new DateListData.Data.Item();
            blank.setWeek(i);
            list.add(blank);
        }
        for (int i = 0; i < count; i++) {
            DateListData.Data.Item item = new DateListData.Data.Item();
            item.setMonth(format(DAY, c.getTimeInMillis()));
            item.setMonthDate(format("dd", c.getTimeInMillis()));
            item.setWeek(c.get(Calendar.DAY_OF_WEEK) - 1);
            list.add(item);
            // Calendar.add rolls over month and year ends, so count may cross into the next month.
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return list;
    }

    //yyyy-MM-dd 转毫秒，无法解析时为 0
    public long getStringToDate(String s) {
        // The parser is lenient by default, so an out-of-range day such as 32 rolls into the next
        // month. parse(String) only needs a leading date, and trailing text is ignored.
        try {
            return new SimpleDateFormat(DAY, Locale.CHINA).parse(s).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    //yyyy-MM-dd 的后一天，按 patternDateOne 的格式
    public String getSpecifiedDayAfter(String s) {
        // An unparsable s gives 0 here, so the result is the day after the epoch in local time
        // rather than an error.
        Calendar c = calendar(getStringToDate(s));
        c.add(Calendar.DAY_OF_MONTH, 1);
        return patternDateOne(c.getTimeInMillis());
    }
}
