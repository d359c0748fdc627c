/*
 * Emulates the peer end of the management connection for tests, on an ephemeral loopback port. The
 * acceptor thread gives each accepted connection its own reader thread, and every reader adds
 * every line to one shared queue. Replies and notifications go only to the most recently accepted
 * socket. Tests drain the queue through next or expect, and close ends the threads by closing the
 * sockets.
 */
package com.ge.dspmicro.predix.connectivity.openvpn;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays OpenVPN's management interface on loopback for the tests: accepts connections, collects
 * the lines the client sends, answers each "state" heartbeat (unless silent) and sends
 * notifications.
 */
class OpenVpnPeer implements AutoCloseable {

    final ServerSocket server;
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    volatile int connections;
    volatile boolean silent;
    private volatile Socket socket;

    OpenVpnPeer() throws IOException {
        // Port 0 lets the system pick a free port, which tests obtain through port().
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket accepted = server.accept();
                    // Only the acceptor thread writes this count, and it grows by one per accepted
                    // connection.
                    connections++;
                    // Each new connection replaces the previous one here, so send and close act on
                    // the newest only.
                    socket = accepted;
                    new Thread(() -> read(accepted)).start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void read(Socket accepted) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(accepted.getInputStream()))) {
            String line;
            while ((line = in.readLine()) != null) {
                received.add(line);
                // Heartbeats are queued before the silent check, so next still has to skip them
                // even when no reply is sent.
                if (line.equals("state") && !silent) {
                    send("1797536052,CONNECTING,,,,,,\r\nEND\r\n");
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    int port() {
        return server.getLocalPort();
    }

    /**
     * A client must have connected before this is called, because socket stays null until the
     * first accept.
     */
    synchronized void send(String text) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(text.getBytes());
        out.flush();
    }

    /** The next received line other than the "state" heartbeat, or null after 10 s. */
    String next() throws InterruptedException {
        // One deadline covers every poll. If a heartbeat arrives at 4 s, the next poll waits only
        // about 6 s more, so heartbeats never extend the wait.
        long end = System.currentTimeMillis() + 10000;
        String line;
        do {
            line = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        } while ("state".equals(line));
        return line;
    }

    /** Asserts that the next received lines, heartbeats aside, are the given ones. */
    void expect(String... lines) throws InterruptedException {
        for (String line : lines) {
            // If next times out, null is compared with the expected line, so the assertion fails.
            assertEquals(line, next());
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the server makes accept throw, which ends the acceptor loop.
        server.close();
        if (socket != null) {
            socket.close();
        }
    }
}
