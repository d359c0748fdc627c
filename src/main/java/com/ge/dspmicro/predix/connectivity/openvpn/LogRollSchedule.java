package com.ge.dspmicro.predix.connectivity.openvpn;

/**
 * Constant names are the values accepted for the log roll schedule property.
 */
public enum LogRollSchedule {
    MONTHLY, DAILY, WEEKLY,
    DAY_NIGHT, 
    /**
     * roll every hour
     */
    HOURLY,
    /**
     * roll every minute
     */
    MINUTE
}
