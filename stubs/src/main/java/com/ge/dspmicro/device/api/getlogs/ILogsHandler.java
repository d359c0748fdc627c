package com.ge.dspmicro.device.api.getlogs;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Stands in for the device platform's API: a handler of the platform's log retrieval.
 */
public interface ILogsHandler {

	String[] getLogFileNames();

	InputStream getLogContent(String logFileName) throws FileNotFoundException;

	String getHandlerName();
}
