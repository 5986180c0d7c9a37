package com.valdera.lifecircle.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtils {

    /**
     * SimpleDateFormat is not thread-safe; sharing these static instances across threads can
     * produce corrupted results.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    /**
     * HH is the 24-hour clock, so morning and evening times format apart.
     */
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd_MM_yyyy_HH:mm:ss", Locale.getDefault());

    private DateUtils() {
    }
}
