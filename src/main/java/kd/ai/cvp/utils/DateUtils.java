/*
 * Date helpers for splitting a licence term into yearly subscription periods.
 */
package kd.ai.cvp.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 日期工具类
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * 许可按年订阅：从许可起始日期起每满一年为一个订阅周期，最后一个周期截止到许可结束日期。
     * 返回当前时间所在订阅周期的起止日期（key：beginDate、expireDate）；当前时间不在许可期内时返回空Map。
     *
     * @param beginDate  许可起始日期
     * @param expireDate 许可结束日期
     * @return 当前订阅周期的起止日期
     */
    public static Map<String, Date> getCurrentSubScriptionDate(Date beginDate, Date expireDate) {
        Map<String, Date> result = new HashMap<>(2);
        Date now = new Date();
        // Both ends count as inside the term: a now equal to beginDate or expireDate is not
        // rejected.
        if (now.before(beginDate) || now.after(expireDate)) {
            return result;
        }
        // 第 n 个周期为 [起始日期 + n 年, 起始日期 + n+1 年)，每次都从起始日期计算，闰日不会漂移
        int years = 0;
        // Example: for a licence that began two and a half years ago, the loop stops at years = 2,
        // so the period runs from begin + 2 years to begin + 3 years.
        while (!now.before(addYears(beginDate, years + 1))) {
            years++;
        }
        Date periodBegin = addYears(beginDate, years);
        Date periodEnd = addYears(beginDate, years + 1);
        // The last period is cut short at expireDate when the full year would run past it.
        periodEnd = periodEnd.after(expireDate) ? expireDate : periodEnd;
        result.put("beginDate", periodBegin);
        result.put("expireDate", periodEnd);
        return result;
    }

    private static Date addYears(Date date, int years) {
        // Calendar uses the JVM's default time zone and locale, so year boundaries follow them.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, years);
        return calendar.getTime();
    }
}
