package com.valdera.lifecircle.Database;

import com.valdera.lifecircle.utils.DateUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * A row of the cycles table. Dates are text in DateUtils.DATE_FORMAT.
 */
public class Cycle {

    private int id;
    private String startDate;
    private String endDate;
    /**
     * 1 marks the cycle in progress. It is kept as an int, as the column stores it, since SQLite
     * has no boolean type.
     */
    private int isCurrent;

    public Cycle() {
    }

    /**
     * A new cycle that starts today and ends on the given date.
     */
    public Cycle(String endDate) {
        // Today goes through the same format as the end date, so both parse back with the same
        // precision.
        this.startDate = DateUtils.DATE_FORMAT.format(Calendar.getInstance().getTime());
        this.endDate = endDate;
        this.isCurrent = 1;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public int getIsCurrent() {
        return isCurrent;
    }

    public void setIsCurrent(int isCurrent) {
        this.isCurrent = isCurrent;
    }

    /**
     * Calendar days from today to the end date: 1 on the day before the end, 0 on the end day.
     */
    public int getDaysLeft() {
        // Today is formatted and parsed again rather than used as a Date, so it is compared with
        // endDate in the same form.
        return daysBetween(DateUtils.DATE_FORMAT.format(Calendar.getInstance().getTime()), endDate);
    }

    public int getCycleLengthInDays() {
        return daysBetween(startDate, endDate);
    }

    /**
     * Whole days from one date text to the other, negative when to is earlier; 0 when a text does
     * not parse. Example: dates 14 days apart give 14.
     */
    private static int daysBetween(String from, String to) {
        try {
            Date fromDate = DateUtils.DATE_FORMAT.parse(from);
            Date toDate = DateUtils.DATE_FORMAT.parse(to);
            // Rounded, so a day that is 23 or 25 hours long across a clock change still counts as one.
            return Math.round((toDate.getTime() - fromDate.getTime()) / (float) TimeUnit.DAYS.toMillis(1));
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public String toString() {
        return startDate + " - " + endDate;
    }
}
