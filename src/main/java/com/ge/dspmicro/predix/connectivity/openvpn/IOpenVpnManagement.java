package com.ge.dspmicro.predix.connectivity.openvpn;

public interface IOpenVpnManagement {

    void startOpenVPNManagement();

    void stopOpenVPNManagement();

    void setOpenVPNLogVerbosityLevel(int level);
    
    /**
     * A null or empty path makes the log handler report no log files.
     */
    String getLogDirectoryPath();
    
    /**
     * logs to retain
     */
    int getLogRetention();
    
    LogRollSchedule getLogRollSchedule();
    
    /*
     * Return the log file size threshold for rolling
     */
    long getLogRollThreshold();
    
}
