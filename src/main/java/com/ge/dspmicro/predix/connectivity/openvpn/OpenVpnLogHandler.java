/*
 * Publishes the OpenVPN log files as a logs handler named openvpn and rolls the live openvpn.log
 * on a schedule. The directory, retention, schedule and threshold all come from the
 * IOpenVpnManagement reference, so that service must be bound before activate starts the roller.
 * Listing and reading resolve against the configured log directory inside privileged blocks, and a
 * single-thread scheduler runs Roller until deactivate shuts it down.
 */
package com.ge.dspmicro.predix.connectivity.openvpn;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.getlogs.ILogsHandler;
import com.ge.dspmicro.predix.connectivity.ConnectivityManagementResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = OpenVpnLogHandler.SERVICE_PID, provide = {ILogsHandler.class})
public class OpenVpnLogHandler implements ILogsHandler {
	
	static final Logger _logger = LoggerFactory.getLogger(OpenVpnLogHandler.class);
	static final ConnectivityManagementResources _resources = ConnectivityManagementResources.getInstance();

	public static final String SERVICE_PID = "com.ge.dspmicro.predix.connectivity.openvpn.loghandler";
	private static final String HANDLER_NAME = "openvpn";

	private static final String LOG_FILE_NAME = "openvpn.log";

	ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);

	@Activate
	public void activate(ComponentContext ctx) throws IOException {
		runRoller();
	}

	@Deactivate
	public void deactivate() {
		// shutdownNow cancels the periodic roll and interrupts a roll that is in progress.
		scheduler.shutdownNow();
	}
	
	@Override
	public String[] getLogFileNames() {
		// An unset or empty directory reports no log files rather than listing a relative path.
		if (null == openVpnManagement.getLogDirectoryPath() || openVpnManagement.getLogDirectoryPath().isEmpty()) {
			return new String[0];
		} else {
			final File logsDir = new File(openVpnManagement.getLogDirectoryPath());
			return AccessController.doPrivileged(new PrivilegedAction<String[]>() {

				@Override
				public String[] run() {

					final String[] nameParts = LOG_FILE_NAME.split("\\.", 2);
					String[] list = logsDir.list(new FilenameFilter() {

						@Override
						public boolean accept(File dir, String name) {
							// With nameParts openvpn and log, the pattern is openvpn[_\d+]*.log.*,
							// so openvpn.log, openvpn_2.log and openvpn.log.3 all match.
							return name
									.matches(nameParts[0] + "[_\\d+]*" + "." + nameParts[1] + ".*");

						}
					});
					// File.list returns null when the directory is missing or unreadable; an empty
					// array is returned instead.
					return null == list ? new String[0] : list;
				}
			});
		}
		
	}
	
	@Override
	public InputStream getLogContent(final String logFileName) throws FileNotFoundException {
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<InputStream>() {

				@Override
				public InputStream run() throws IOException {
					String logDirectoryPath = openVpnManagement.getLogDirectoryPath();
					// Both paths are canonicalized so that a name such as ../other.txt resolves
					// outside baseDir, fails the startsWith check and is reported as
					// FileNotFoundException.
					File baseDir = new File(logDirectoryPath + File.separator).getCanonicalFile();
					File logFile = new File(logDirectoryPath + File.separator + logFileName).getCanonicalFile();
					if (!logFile.toPath().startsWith(baseDir.toPath())) {
						throw new FileNotFoundException(logFileName);
					}
					return new FileInputStream(logFile);
				}

			});
		} catch (PrivilegedActionException pae) {
			// A missing or out-of-directory file is rethrown to the caller; any other I/O failure
			// yields null.
			if (pae.getException() instanceof FileNotFoundException) {
				throw (FileNotFoundException) pae.getException();
			} else {
				return null;
			}
		}

	}

	/*
	 * Schedules periodic rolling of the openvpn log file
	 */
	void runRoller() {
		Roller roller = new Roller();
		// The schedule is read once here, so a later change takes effect only after reactivation.
		// Both delays are in seconds, as the TimeUnit below sets.
		long initialDelay = OpenVpnLogRollSchedule.getInitialDelayForSchedule(openVpnManagement.getLogRollSchedule()); 
		long regularDelay = OpenVpnLogRollSchedule.getRegularDelayForSchedule(openVpnManagement.getLogRollSchedule());
		this.scheduler.scheduleAtFixedRate(roller, initialDelay, regularDelay, TimeUnit.SECONDS);
	}

	class Roller implements Runnable {
		@Override
		public void run() {
			try {
				AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {

					@Override
					public Void run() throws IOException {
						File logFile = new File(openVpnManagement.getLogDirectoryPath() + File.separator
								+ LOG_FILE_NAME);
						// Retention and threshold are read on every run, so a changed value
						// applies at the next roll without rescheduling.
						OpenVpnLogRollSchedule.rollLogfile(logFile, openVpnManagement.getLogRetention(),
								openVpnManagement.getLogRollThreshold());
						return null;
					}

				});
			} catch (PrivilegedActionException pae) {
				_logger.error(
						_resources.getString("OpenVpnLogHandler.problem.encountered.rolling.logfile")
						, pae.getException());
			} catch (Throwable thr) {
				// Catching everything matters because an exception escaping a scheduleAtFixedRate
				// task suppresses all of its later runs.
				_logger.error(
						_resources.getString("OpenVpnLogHandler.problem.encountered.rolling.logfile"),
						thr);
			}
		}
	}

	@Override
	public String getHandlerName() {
		return HANDLER_NAME;
	}

	@Reference
	public void setOpenVpnManagement(IOpenVpnManagement client) {
		this.openVpnManagement = client;
	}

	public void unsetOpenVpnManagement(IOpenVpnManagement client) {
		this.openVpnManagement = null;
	}

	IOpenVpnManagement openVpnManagement;

}
