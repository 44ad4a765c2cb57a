/*
 * Formats dates with a new SimpleDateFormat for each call, either the current time in a fixed
 * pattern or a Calendar in a pattern the caller gives.
 */
package db.ghapp.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    //当前时间，格式为 yyyy-MM-dd HH:mm:ss
    public static String getNowDateStr() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static String date2Str(Calendar c, String format) {
        // A fresh formatter each time, because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(format).format(c.getTime());
    }
}
