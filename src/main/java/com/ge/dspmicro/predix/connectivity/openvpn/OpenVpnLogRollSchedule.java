package com.ge.dspmicro.predix.connectivity.openvpn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Calendar;
import java.util.zip.GZIPOutputStream;

/**
 * Helper class used to determine when an OpenVPN logfile needs to be renamed.
 * 
 * @see LogRollSchedule
 */
public class OpenVpnLogRollSchedule {

    /**
     * Determines the initial delay for a given schedule. This delay depends on the current local time. For example if
     * we are currently 15 minutes past the hour and the schedule is set to HOURLY then the delay until the next hour
     * change would be 45 minutes or 2700 seconds.
     * 
     * @param rollSchedule
     *            - the schedule for which we need to calculate the initial delay.
     * @return - the initial delay in seconds.
     */
    public static long getInitialDelayForSchedule(LogRollSchedule rollSchedule) {
        // Uses the default time zone and locale, so WEEKLY and DST-dependent results vary with the
        // host settings.
        return getInitialDelayForSchedule(rollSchedule, Calendar.getInstance());
    }

    /**
     * Helper method that does the real work of determining the initial delay. For a given value of time and a given
     * schedule we will always get the same result back.
     * 
     * @param rollSchedule
     *            - the schedule for which we need to calculate the initial delay.
     * @param now
     *            - the current local time
     * @return - the initial delay in seconds.
     */
    static long getInitialDelayForSchedule(LogRollSchedule rollSchedule, Calendar now) {

        // Works on a clone so the caller's calendar is never moved.
        Calendar future = (Calendar) now.clone();

        long futureTime = 0l;
        long nowTime = now.getTimeInMillis();

        switch (rollSchedule) {
            case MONTHLY:
                // Lenient Calendar normalises month + 1, so December rolls into January of the
                // next year. Milliseconds are not cleared, but they match nowTime and cancel.
                // Example with no DST change: 15 Mar 10:30:00 to 1 Apr 00:00:00 is 16 days 13.5
                // hours = 1431000 s.
                future.set(future.get(Calendar.YEAR), future.get(Calendar.MONTH) + 1, 1, 0, 0, 0);
                if (future.get(Calendar.MONTH) == 13) {
                    future.set(Calendar.MONTH, Calendar.FEBRUARY);
                    future.set(Calendar.YEAR, future.get(Calendar.YEAR) + 1);
                }
                futureTime = future.getTimeInMillis();
                return (futureTime - nowTime) / 1000l;
            case DAILY:
                // Targets 23:59:59 of today; the +1 below lands on midnight. Example: 22:00:00
                // gives 7199 + 1 = 7200 s.
                future.set(future.get(Calendar.YEAR), future.get(Calendar.MONTH), future.get(Calendar.DAY_OF_MONTH), 23,
                    59, 59);
                futureTime = future.getTimeInMillis();
                return ((futureTime - nowTime) / 1000l) + 1;
            case WEEKLY:
                // Moves back to the locale's first day of the current week, then to midnight. The
                // delay is the week length minus the time elapsed since then. Example with Sunday
                // first: Tuesday 12:00 is 216000 s in, so 604800 - 216000 = 388800 s.
                future.set(Calendar.DAY_OF_WEEK, future.getFirstDayOfWeek());
                future.set(future.get(Calendar.YEAR), future.get(Calendar.MONTH), future.get(Calendar.DAY_OF_MONTH), 0,
                    0, 0);
                long weekTime = future.getTimeInMillis();
                // 60 seconds times 60 minutes times 24 hours * 7 days;
                return 604800 - ((nowTime - weekTime) / 1000l);
            case DAY_NIGHT:
                // Rolls at noon or midnight, whichever comes next. Example: 09:00 AM gives 10799 +
                // 1 = 10800 s to noon.
                int rollHour = (future.get(Calendar.AM_PM) == Calendar.AM ? 11 : 23);
                future.set(future.get(Calendar.YEAR), future.get(Calendar.MONTH), future.get(Calendar.DAY_OF_MONTH),
                    rollHour, 59, 59);
                futureTime = future.getTimeInMillis();
                return ((futureTime - nowTime) / 1000l) + 1;
            case HOURLY:
                // HH:59:59 plus 1 s is the next full hour. Example: HH:15:00 gives 2699 + 1 = 2700
                // s.
                future.set(future.get(Calendar.YEAR), future.get(Calendar.MONTH), future.get(Calendar.DAY_OF_MONTH),
                    future.get(Calendar.HOUR_OF_DAY), 59, 59);
                futureTime = future.getTimeInMillis();
                return ((futureTime - nowTime) / 1000l) + 1;
            case MINUTE:
                // Only the second field changes, so milliseconds cancel. Example: 10:00:20.5 gives
                // 39 + 1 = 40 s.
                future.set(Calendar.SECOND, 59);
                futureTime = future.getTimeInMillis();
                return ((futureTime - nowTime) / 1000l) + 1;
            // A null schedule throws NullPointerException at the switch before reaching here.
            default:
                throw new RuntimeException("Invalid roll configuration format");
        }
    }

    /**
     * Determines the periodic delay for a given schedule. These values represent the total number of seconds between
     * rolling the logfile. Note that this behavior is the same for all schedules other than MONTHLY, which has to
     * account for months with differing numbers of days.
     * 
     * @param rollSchedule
     *            - the schedule for which we need to calculate the periodic delay.
     * @return - the periodic delay in seconds.
     */
    public static long getRegularDelayForSchedule(LogRollSchedule rollSchedule) {

        // Fixed second counts. MONTHLY is the only period taken from the calendar.
        switch (rollSchedule) {
            case MONTHLY:
                // Accounts for months with differing day counts.
                return getDelayForMonth();
            case DAILY:
                // 60 seconds times 60 minutes times 24 hours.
                return 86400;
            case WEEKLY:
                // 60 seconds times 60 minutes times 24 hours * 7 days;
                return 604800;
            case DAY_NIGHT:
                // 60 seconds times 60 minutes * 12 hours.
                return 43200;
            case HOURLY:
                // 60 seconds times 60 minutes.
                return 3600;
            case MINUTE:
                // 60 seconds
                return 60;
            default:
                throw new RuntimeException("Invalid roll configuration format");
        }

    }

    /**
     * Helper method to handle the roll over of logfiles using the provided configuration.
     * 
     * @param logFile
     *            - the logfile to roll over.
     * @param retentionCount
     *            - the number of historical log files to keep -- we only keep a certain number of historical logs.
     * @param newFilesizeKB
     *            - the minimum size in KB the logfile must reach before it is rolled.
     * @throws IOException
     */
    public static void rollLogfile(File logFile, int retentionCount, long newFilesizeKB) throws IOException {

        final String fileNameOnly = logFile.getName();
        // A threshold of 0 KB rolls any existing file. Example: 512 KB means at least 524288
        // bytes.
        if (null == fileNameOnly || fileNameOnly.isEmpty() || null == logFile || !logFile.exists()
            || logFile.isDirectory() || logFile.length() < (newFilesizeKB * 1024l)) {
            // no-op if (1) we can't fully see the file, (2) file does not exist, (3) our file is actually a
            // directory, or (4) the file is not large enough yet
            return;
        }

        // get the name of the log file without any archive specifiers
        final String DOT = ".";
        final String DOT_GZIP = ".gz";
        final String UNDERBAR = "_";
        // Splits at the first dot only: "openvpn.log" gives "openvpn" and "log". A name without a
        // dot gives one part, and nameParts[1] then throws ArrayIndexOutOfBoundsException.
        final String[] nameParts = fileNameOnly.split("\\" + DOT, 2);

        // get the directory that contains the filename argument
        File f = new File(logFile.getParent());
        // Lists the archives named base_N.rest.gz, e.g. openvpn_3.log.gz. The list is taken once,
        // before any delete or move.
        final String[] list = f.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.matches(nameParts[0] + UNDERBAR + "[0-9]+" + DOT + nameParts[1] + DOT_GZIP);
            }
        });

        // delete the highest rolled at the rotation threshold if it exists
        if (Arrays.asList(list).contains(nameParts[0] + UNDERBAR + retentionCount + DOT + nameParts[1] + DOT_GZIP)) {
            File fileToDelete = new File(f + File.separator + nameParts[0] + UNDERBAR + retentionCount + DOT
                + nameParts[1] + DOT_GZIP);
            Files.delete(fileToDelete.toPath());
        }

        // rotate the existing logfiles up by 1; roll retentionCount-1 -> retentionCount, etc.
        for (int i = retentionCount; i >= 0; i--) {
            if (Arrays.asList(list).contains(nameParts[0] + UNDERBAR + (i - 1) + DOT + nameParts[1] + DOT_GZIP)) {
                File newFile = new File(f + File.separator + nameParts[0] + UNDERBAR + i + DOT + nameParts[1]
                    + DOT_GZIP);
                File oldFile = new File(f + File.separator + nameParts[0] + UNDERBAR + (i - 1) + DOT + nameParts[1]
                    + DOT_GZIP);
                Files.move(oldFile.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        // create a copy of the current logfile in archive format (filename_1.ext)
        File newFile = new File(f + File.separator + nameParts[0] + UNDERBAR + "1" + DOT + nameParts[1]);
        // Copying and then truncating leaves logFile at its path as the same file, so a handle
        // already open on it keeps appending after the roll.
        Files.copy(logFile.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // treat the current log file as a new, empty, unopened log file
        SeekableByteChannel fc = Files.newByteChannel(logFile.toPath(), StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE, StandardOpenOption.SYNC);
        fc.truncate(0).close();

        // Compressing last turns base_1.rest into base_1.rest.gz, the name the filter matches on
        // the next roll.
        gzipCompress(newFile);

    }

    /**
     * Writes <path>.gz, replacing any existing file, then removes the uncompressed input.
     */
    private static void gzipCompress(File fileToCompress) throws FileNotFoundException, IOException {

        try (FileInputStream fs = new FileInputStream(fileToCompress);
            GZIPOutputStream gzipOS = new GZIPOutputStream(
                new FileOutputStream(fileToCompress.getAbsolutePath() + ".gz"))) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = fs.read(buffer)) != -1) {
                gzipOS.write(buffer, 0, len);
            }
        }

        // Runs only after try-with-resources has closed the gzip stream and written its trailer.
        // If compression throws, the uncompressed copy stays.
        Files.delete(fileToCompress.toPath());
    }

    /**
     * Determines the length of the current month.
     * 
     * @return the number of seconds in the current month.
     */
    private static long getDelayForMonth() {
        return getDelayForMonth(Calendar.getInstance());
    }

    /**
     * Helper method that does the real work of determining the length of the month. For a given value of time we will
     * always get the same result back. Note that the given calendar is moved to the start of its month.
     * 
     * @param now
     *            - the current local time
     * @return - the number of seconds in the month of the given time.
     */
    static long getDelayForMonth(Calendar now) {
        // set the current calendar day to the first day of the month

        long futureTime = 0l;
        long nowTime = 0l;

        // Mutates the caller's calendar to the first of its month at midnight. Milliseconds stay
        // and cancel in the difference.
        now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1, 0, 0, 0);

        Calendar future = (Calendar) now.clone();
        // Lenient normalisation turns December + 1 into January of the next year.
        future.set(Calendar.MONTH, now.get(Calendar.MONTH) + 1);
        if (future.get(Calendar.MONTH) == 13) {
            future.set(Calendar.MONTH, Calendar.FEBRUARY);
            future.set(Calendar.YEAR, now.get(Calendar.YEAR) + 1);
        }

        futureTime = future.getTimeInMillis();
        nowTime = now.getTimeInMillis();
        // Example: February of a leap year gives 29 × 86400 = 2505600 s.
        return (futureTime - nowTime) / 1000;
    }

}
