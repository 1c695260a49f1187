package com.tordenix.commons.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CalendarUtil {

    private static Logger logger = LogManager.getLogger(CalendarUtil.class);
    /**
     * 美国时间格式化
     */
    private final static SimpleDateFormat US_FORMAT_HHMM = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'",
            Locale.US);
    private final static SimpleDateFormat US_FORMAT_HHMMSS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
            Locale.US);
    /**
     * 格式化为中国标准时间
     */
    private final static SimpleDateFormat CN_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+8:00'");

    /**
     * Parses a UTC timestamp in minute or second precision and renders it with a fixed "+8:00"
     * suffix. Null or empty input returns null. Input matching neither pattern falls back to the
     * current time rather than failing. Synchronized, as the shared formats are not thread-safe.
     */
    public static synchronized String formatDateStr(String usString) {
        Date d = null;
        String result = null;
        if (null != usString && !StringUtils.isEmpty(usString)) {
            //美国时间格式化为标准时区
            US_FORMAT_HHMM.setTimeZone(TimeZone.getTimeZone("UTC"));
            US_FORMAT_HHMMSS.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                d = US_FORMAT_HHMM.parse(usString);
            } catch (Exception e) {
                logger.debug("format data failed", e);
                try {
                    // The minute pattern is tried first. A value with seconds falls through to
                    // this second attempt.
                    d = US_FORMAT_HHMMSS.parse(usString);
                } catch (ParseException e1) {
                    logger.debug("format data failed", e1);
                    d = new Date();
                }
            }
            // CN_FORMAT uses the JVM default zone, so the "+8:00" suffix is only accurate when
            // that zone is UTC+8.
            result = CN_FORMAT.format(d);

        }
        return result;
    }
}
