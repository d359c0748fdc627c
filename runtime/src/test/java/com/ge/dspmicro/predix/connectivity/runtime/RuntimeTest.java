/*
 * Starts the runtime script as a child process on a temporary run directory holding a .cfg file
 * and a new PKCS12 keystore, then types console commands into its input and checks the lines it
 * prints. A reader thread puts every output line on a queue. The helper methods and the logs loop
 * take lines from that queue, so each check uses up the output it reads. The steps depend on
 * order: the logs answer comes first, then client.crt is deleted and "enroll" must write it again,
 * and the cloud commands come last.
 */
package com.ge.dspmicro.predix.connectivity.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the runtime as the README does, with a configuration and keystore of its own, and drives
 * the bundle's five components from the console.
 */
public class RuntimeTest {

    /**
     * Used both as the .cfg file name and as the prefix of each key in it.
     */
    private static final String PID = "com.ge.dspmicro.predix.connectivity.openvpn";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Unbounded, so the reader thread never blocks while the test is busy elsewhere.
     */
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();

    /**
     * Returns the first line starting with any given prefix and discards lines that match none, or
     * returns null when no match comes within 30 seconds.
     */
    private String await(String... prefixes) throws InterruptedException {
        // The deadline is fixed once, so each poll waits only for the time left. Past it, poll
        // still returns lines already queued and returns null as soon as the queue is empty.
        long end = System.currentTimeMillis() + 30000;
        for (String line; (line = output.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
            for (String prefix : prefixes) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
        }
        return null;
    }

    /** Types a command and returns its status; while the handlers restart after a configuration change, it is typed again. */
    private String command(PrintWriter console, String command) throws InterruptedException {
        String line = null;
        // At most 20 tries. A try is repeated only when no STATUS or UNKNOWN line came, or the
        // answer starts with UNKNOWN. The first try is typed at once and later ones after half a
        // second.
        for (int i = 0; i < 20 && (line == null || line.startsWith("UNKNOWN")); i++) {
            Thread.sleep(i == 0 ? 0 : 500);
            console.println(command);
            line = await("STATUS", "UNKNOWN");
        }
        return line;
    }

    @Test
    public void componentsComeUpAndCommandsReachTheirHandlers() throws Exception {
        File runDir = folder.getRoot();
        File confDir = folder.newFolder("openvpn");
        File logsDir = folder.newFolder("logs");
        Files.write(new File(logsDir, "openvpn.log").toPath(), "log line".getBytes());
        // Management is off, so no OpenVPN process is needed; the conf and logs directories lie in
        // the temporary folder where the test can watch client.crt and read openvpn.log.
        Files.write(new File(runDir, PID + ".cfg").toPath(), (PID + ".management.enabled=false\n" + PID
            + ".conf.dir=" + confDir + "\n" + PID + ".logs.directory=" + logsDir + "\n").getBytes());
        // Uses keytool from the running JDK; exit code 0 is required before the runtime is
        // started.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-storetype", "PKCS12", "-keystore", runDir + "/device.p12", "-storepass", "changeit", "-alias", "device",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=device").inheritIO().start();
        assertEquals(0, keytool.waitFor());

        // Runs from the parent directory so the relative script path resolves, and merges stderr
        // into stdout so one reader sees everything.
        Process runtime = new ProcessBuilder("bash", "runtime/run.sh", runDir.getPath()).directory(new File(".."))
            .redirectErrorStream(true).start();
        // Echoes each line to the test's own output and queues it; the loop ends when the process
        // closes its output, and an IOException also ends the thread.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(runtime.getInputStream()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    System.out.println(line);
                    output.add(line);
                }
            } catch (IOException e) {
                // ended
            }
        });
        reader.start();
        // With autoflush each println reaches the process at once; closing the writer at the end
        // of the block closes the runtime's input.
        try (PrintWriter console = new PrintWriter(runtime.getOutputStream(), true)) {
            // the console answers "logs" once the logs handler is bound
            String logs = null;
            // "logs" is typed again each half second, up to 60 times. Each round drains the whole
            // queue and keeps the last line starting with LOGS.
            for (int i = 0; i < 60 && logs == null; i++) {
                console.println("logs");
                Thread.sleep(500);
                for (String line = output.poll(); line != null; line = output.poll()) {
                    logs = line.startsWith("LOGS") ? line : logs;
                }
            }
            assertEquals("LOGS openvpn [openvpn.log]", logs);
            // delete succeeds only if the runtime had already written client.crt.
            File certificate = new File(confDir, "client.crt");
            assertTrue(certificate.delete());

            console.println("log openvpn openvpn.log");
            assertEquals("log line", await("log line"));
            console.println("enroll");
            // Polls for up to five seconds, in 100 ms steps, for enrolment to write client.crt
            // again.
            for (int i = 0; i < 50 && !certificate.exists(); i++) {
                Thread.sleep(100);
            }
            assertTrue(certificate.exists());
            assertTrue(command(console, "SET_OPENVPN_LOG_VERBOSITY level=4")
                .contains("status=SUCCESS message=OpenVPN log verbosity level set to 4."));
            assertTrue(command(console, "START_OPENVPN").contains("status=SUCCESS"));
            assertTrue(command(console, "STOP_OPENVPN").contains("status=SUCCESS"));
            console.println("quit");
        }
        // waitFor with a timeout returns false if the process is still running after 30 seconds.
        assertTrue(runtime.waitFor(30, TimeUnit.SECONDS));
    }
}
