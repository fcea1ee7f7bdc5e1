package com.bravazo.sharedlibrary;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    // A date and a time, each of digits that may be split by '-', '_' or '.', as cameras and
    // phones name their files: "IMG_20230415_153012.jpg", "PXL_20230415_153012345.jpg",
    // "2023-04-15 15.30.12.jpg", "Screenshot_20230415-153012.png".
    private static final Pattern DATE_TIME = Pattern.compile("(?<!\\d)((?:19|20)\\d{2})[-_.]?(\\d{2})[-_.]?(\\d{2})[-_. T]?(\\d{2})[-_.:]?(\\d{2})[-_.:]?(\\d{2})");

    /**
     * The lower-cased text after the last dot: "a.JPG" gives "jpg". A name without a dot gives "".
     */
    public static String getFileExtension(String name) {
        if (name == null)
            return "";
        int index = name.lastIndexOf('.');
        if (index < 0 || index == name.length() - 1)
            return "";
        return name.substring(index + 1).toLowerCase(Locale.US);
    }

    /**
     * Reads the first date and time in the name, taken as wall-clock time of a GMT calendar (the
     * caller decides the zone it is shown in). Returns null when none is found or a field is out
     * of range, e.g. month 13.
     */
    public static Date extractDateTimeFromFilename(String name) {
        if (name == null)
            return null;
        Matcher matcher = DATE_TIME.matcher(name);
        while (matcher.find()) {
            int year = Integer.parseInt(matcher.group(1));
            int month = Integer.parseInt(matcher.group(2));
            int day = Integer.parseInt(matcher.group(3));
            int hour = Integer.parseInt(matcher.group(4));
            int minute = Integer.parseInt(matcher.group(5));
            int second = Integer.parseInt(matcher.group(6));
            if (month < 1 || month > 12 || day < 1 || day > 31 || hour > 23 || minute > 59 || second > 59)
                continue;
            GregorianCalendar calendar = new GregorianCalendar(java.util.TimeZone.getTimeZone("GMT"), Locale.US);
            calendar.setLenient(false);
            calendar.clear();
            calendar.set(year, month - 1, day, hour, minute, second);
            try {
                return calendar.getTime();
            }
            catch (IllegalArgumentException e) {
                // a day the month does not have, e.g. 31 April
            }
        }
        return null;
    }
}
