// Stand-in for the Dahua NetSDK (com.company.NetSDK): a date and time (month 1-based).
package com.company.NetSDK;

/** A date and time as the device counts it; months are 1-based. */
public class NET_TIME {
    public long dwYear, dwMonth, dwDay, dwHour, dwMinute, dwSecond;

    /** Sets all six fields at once. */
    public void setTime(long year, long month, long day, long hour, long minute, long second) {
        dwYear = year;
        dwMonth = month;
        dwDay = day;
        dwHour = hour;
        dwMinute = minute;
        dwSecond = second;
    }
}
