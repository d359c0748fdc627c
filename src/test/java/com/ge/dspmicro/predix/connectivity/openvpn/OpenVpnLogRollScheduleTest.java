/*
 * Checks OpenVpnLogRollSchedule's delay arithmetic, in seconds, for fixed UTC instants, so results
 * do not depend on the machine's zone. Initial delays run from the given instant to the next roll
 * boundary. Regular delays are one period long, and the monthly one is the length of the month
 * that holds the instant.
 */
package com.ge.dspmicro.predix.connectivity.openvpn;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class OpenVpnLogRollScheduleTest {

    /**
     * month is zero-based as in Calendar; clear also sets the milliseconds to zero.
     */
    private static Calendar at(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        // all fields computed from the time, as in Calendar.getInstance()
        calendar.setTimeInMillis(calendar.getTimeInMillis());
        return calendar;
    }

    @Test
    public void initialDelayRunsToTheNextRollTime() {
        // Tuesday 15 December 2026; a week starts on Sunday in Locale.US
        assertEquals(16 * 86400 + 48600, OpenVpnLogRollSchedule.getInitialDelayForSchedule(LogRollSchedule.MONTHLY,
            at(2026, Calendar.DECEMBER, 15, 10, 30, 0)));
        // 22:00 to the next midnight is 2 h = 7200.
        assertEquals(7200, OpenVpnLogRollSchedule.getInitialDelayForSchedule(LogRollSchedule.DAILY,
            at(2026, Calendar.DECEMBER, 15, 22, 0, 0)));
        // Tuesday 12:00 to Sunday 00:00 is 4.5 days = 388800, so weeks roll at Sunday midnight.
        assertEquals(388800, OpenVpnLogRollSchedule.getInitialDelayForSchedule(LogRollSchedule.WEEKLY,
            at(2026, Calendar.DECEMBER, 15, 12, 0, 0)));
        // Rolls at noon and midnight: 09:00 is 3 h before noon = 10800.
        assertEquals(10800, OpenVpnLogRollSchedule.getInitialDelayForSchedule(LogRollSchedule.DAY_NIGHT,
            at(2026, Calendar.DECEMBER, 15, 9, 0, 0)));
        // 15:00 is 9 h before midnight = 32400.
        assertEquals(32400, OpenVpnLogRollSchedule.getInitialDelayForSchedule(LogRollSchedule.DAY_NIGHT,
            at(2026, Calendar.DECEMBER, 15, 15, 0, 0)));
        // 10:15 to 11:00 is 45 min = 2700.
        assertEquals(2700, OpenVpnLogRollSchedule.getInitialDelayForSchedule(LogRollSchedule.HOURLY,
            at(2026, Calendar.DECEMBER, 15, 10, 15, 0)));
        // 10:00:20 to 10:01:00 is 40 s.
        assertEquals(40, OpenVpnLogRollSchedule.getInitialDelayForSchedule(LogRollSchedule.MINUTE,
            at(2026, Calendar.DECEMBER, 15, 10, 0, 20)));
    }

    @Test
    public void regularDelayIsTheLengthOfThePeriod() {
        // December has 31 days, and February 2028 is a leap month of 29.
        assertEquals(31 * 86400, OpenVpnLogRollSchedule.getDelayForMonth(at(2026, Calendar.DECEMBER, 15, 10, 30, 0)));
        assertEquals(29 * 86400, OpenVpnLogRollSchedule.getDelayForMonth(at(2028, Calendar.FEBRUARY, 29, 23, 0, 0)));
        // One day, one week, half a day, one hour and one minute, in seconds.
        long[] expected = {86400, 604800, 43200, 3600, 60};
        LogRollSchedule[] schedules = {LogRollSchedule.DAILY, LogRollSchedule.WEEKLY, LogRollSchedule.DAY_NIGHT,
            LogRollSchedule.HOURLY, LogRollSchedule.MINUTE};
        for (int i = 0; i < schedules.length; i++) {
            assertEquals(expected[i], OpenVpnLogRollSchedule.getRegularDelayForSchedule(schedules[i]));
        }
    }
}
