/*
 * Tests OpenVpnLogHandler through a mocked IOpenVpnManagement that supplies the log directory,
 * retention and roll threshold, with the temporary folder as the directory. The tests cover
 * listing, reading with a path that leaves the directory, and rolling. Roller is built on the
 * handler as an inner instance and run directly, without any schedule.
 */
package com.ge.dspmicro.predix.connectivity.openvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The openvpn logs handler lists, hands out and rolls the OpenVPN log files of the configured
 * directory.
 */
public class OpenVpnLogHandlerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final IOpenVpnManagement management = mock(IOpenVpnManagement.class);
    private final OpenVpnLogHandler handler = new OpenVpnLogHandler();

    @Before
    public void setUp() {
        handler.setOpenVpnManagement(management);
        // setUp sets this, and tests may change it afterwards.
        when(management.getLogDirectoryPath()).thenReturn(folder.getRoot().getPath());
    }

    private File write(String name, byte[] content) throws IOException {
        return Files.write(new File(folder.getRoot(), name).toPath(), content).toFile();
    }

    @Test
    public void listsTheOpenVpnLogFilesOnly() throws Exception {
        // Only openvpn.log and openvpn_N.log.gz are listed; other.log and openvpn.conf are not.
        // The names are sorted because the order is not fixed.
        for (String name : new String[] {"openvpn.log", "openvpn_1.log.gz", "openvpn_2.log.gz", "other.log", "openvpn.conf"}) {
            write(name, new byte[0]);
        }
        String[] names = handler.getLogFileNames();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"openvpn.log", "openvpn_1.log.gz", "openvpn_2.log.gz"}, names);

        // A null or empty directory gives an empty array.
        for (String unset : new String[] {null, ""}) {
            when(management.getLogDirectoryPath()).thenReturn(unset);
            assertEquals(0, handler.getLogFileNames().length);
        }
    }

    /**
     * Passes only if FileNotFoundException is thrown; the last call, asking for ../openvpn.log
     * from the logs subfolder, is expected to throw it.
     */
    @Test(expected = FileNotFoundException.class)
    public void handsOutAFileAndNothingOutsideTheDirectory() throws Exception {
        write("openvpn.log", "line 1\n".getBytes());
        try (InputStream content = handler.getLogContent("openvpn.log")) {
            assertEquals("line 1\n", IOUtils.toString(content, "UTF-8"));
        }
        // openvpn.log lies one level above the new directory, so "../openvpn.log" names a real
        // file that must still be refused.
        folder.newFolder("logs");
        when(management.getLogDirectoryPath()).thenReturn(new File(folder.getRoot(), "logs").getPath());
        handler.getLogContent("../openvpn.log");
    }

    @Test
    public void rollsTheLogAtTheThresholdKeepingTheRetainedArchives() throws Exception {
        byte[] content = new byte[2048];
        Arrays.fill(content, (byte) 'x');
        File log = write("openvpn.log", content);
        write("openvpn_1.log.gz", "archive 1".getBytes());
        write("openvpn_2.log.gz", "archive 2".getBytes());
        // 2048 bytes does not roll at threshold 3 but does at 2.
        when(management.getLogRetention()).thenReturn(2);
        when(management.getLogRollThreshold()).thenReturn(3L);

        handler.new Roller().run();
        assertEquals(2048, log.length());

        when(management.getLogRollThreshold()).thenReturn(2L);
        // After the roll the log is empty and its old content is gzipped as openvpn_1.log.gz. The
        // old _1 has moved to _2 and the old _2 is gone, since retention is 2, which leaves three
        // files.
        handler.new Roller().run();
        assertEquals(0, log.length());
        try (InputStream archive = new GZIPInputStream(new FileInputStream(new File(folder.getRoot(), "openvpn_1.log.gz")))) {
            assertArrayEquals(content, IOUtils.toByteArray(archive));
        }
        assertEquals("archive 1", new String(Files.readAllBytes(new File(folder.getRoot(), "openvpn_2.log.gz").toPath())));
        assertFalse(new File(folder.getRoot(), "openvpn_3.log.gz").exists());
        assertEquals(3, folder.getRoot().list().length);
    }
}
