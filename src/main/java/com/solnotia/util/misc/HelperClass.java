package com.solnotia.util.misc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers shared by the webhook server and the API poller.
 */
public class HelperClass {

    /**
     * A new HashMap holding the same keys and values (a shallow copy), so a caller can change the
     * copy while it iterates the original.
     */
    public static <K, V> HashMap<K, V> cloneMap(Map<K, V> map) {
        return new HashMap<>(map);
    }

    /**
     * Parses a date in the API's "yyyy-MM-dd HH:mm:ss" form, which is in UTC.
     */
    public static Date convertStringToDate(String date) throws ParseException {
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ft.setTimeZone(TimeZone.getTimeZone("UTC"));
        return ft.parse(date);
    }

    /**
     * The current time, comparable with the dates convertStringToDate returns.
     */
    public static Date getCurrentUtcTime() {
        return new Date();
    }
}
