package com.ge.dspmicro.predix.connectivity.openvpn;

import com.ge.dspmicro.predix.connectivity.ConnectivityManagementResources;
import com.ge.dspmicro.predix.connectivity.openvpn.messages.OpenVpnMessage;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the runnable portion of the client side handling of an OpenVPN management connection. This class is
 * responsible for connecting to / reading from the host specified management port. All parsing of the socket data are
 * handled by the {@link OpenVpnManagementMessageParser} class. The parsed OpenVPN messages are handled by the
 * {@link OpenVpnManagementMessageHandler}.
 */
public class OpenVpnManagementConnection extends Thread {
    /**
     * One read may hold several messages; the parser returns a list.
     */
    private final static int STREAM_BUFFER_SIZE = 4096; // size in chars

    static final Logger _logger = LoggerFactory.getLogger(OpenVpnManagementConnection.class);

    private static final ConnectivityManagementResources _resources = ConnectivityManagementResources.getInstance();

    // OpenVPN management responses
    private static final String MOD_RESPONSE = "MOD";
    private static final String REMOTE_RESPONSE = "remote";
    private static final String ACCEPT_RESPONSE = "ACCEPT";

    /**
     * Slack on top of heartbeatWaitTime: with no heartbeat reply for more than 3000 + 4000 = 7000
     * ms, the connection counts as lost.
     */
    private static final long HB_EPSILON = 4 * 1000;

    private OpenVpnManagementMessageParser msgParser = new OpenVpnManagementMessageParser();

    private BufferedReader stream;

    private volatile boolean active = false;

    private OpenVpnManagementMessageHandler handler;

    /**
     * A single thread keeps message handling in arrival order.
     */
    private ExecutorService handlerWorker = Executors.newSingleThreadExecutor();
    private String hostname;
    private int port;
    Socket socket;

    private OpenVpnManagementSocketFactory socketFactory;

    /**
     * A single thread keeps socket writes in submission order, so commands never interleave on the
     * wire.
     */
    private ExecutorService senderWorker = Executors.newSingleThreadExecutor();

    private Integer remotePort;

    private String remoteHostname;

    private SocketStatus status;

    private MonitorThread monitor;

    /**
     * Reset on each successful connect and on each response received while lastCommand is STATE.
     */
    private long lastHeartbeatTime;

    private long heartbeatWaitTime = 3000;

    private MessageType lastCommand;

    /**
     * Messages held until the monitor's next CONNECTED pass. Guarded by its own monitor because
     * senders and the monitor thread both touch it.
     */
    private List<byte[]> lateMessages = new ArrayList<>();

    public static enum SocketStatus {
        INITIAL, CONNECTED, HEARTBEAT_LOST, DISCONNECTED
    }

    public static enum MessageType {
        STATE
    }

    /**
     * Drives the connection state machine every heartbeatWaitTime ms. INITIAL, DISCONNECTED and
     * HEARTBEAT_LOST all reconnect.
     */
    class MonitorThread extends Thread {
        private static final String OPENVPN_STATE_COMMAND = "state\r\n";

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Thread#run()
         */
        @Override
        public void run() {
            while (active) {

                if (_logger.isTraceEnabled()) {
                    _logger.trace(String.format("Current OpenVPN management connection status is %s",
                        OpenVpnManagementConnection.this.getStatus()));
                }

                switch (OpenVpnManagementConnection.this.getStatus()) {
                    // The state command doubles as the heartbeat; its response updates
                    // lastHeartbeatTime.
                    case CONNECTED: // try to send heartbeat if enough time has passed for the last HB command to
                        // return
                        if ((Calendar.getInstance().getTimeInMillis() - lastHeartbeatTime) > (heartbeatWaitTime
                            + HB_EPSILON)) {
                            // The state command still goes out this pass; the reconnect happens on
                            // the next pass.
                            setStatus(SocketStatus.HEARTBEAT_LOST); // transitions back to connected on reconnect
                        }
                        lastCommand = MessageType.STATE;
                        sendAsync(OPENVPN_STATE_COMMAND.getBytes());
                        // the heartbeat timer is only reset on the heartbeat response
                        synchronized (lateMessages) {
                            // Queued on senderWorker after the state command, so they are written
                            // after it.
                            for (byte[] lateMessage : lateMessages) {
                                sendAsync(lateMessage);
                            }
                            lateMessages.clear();
                        }
                        break;

                    case DISCONNECTED:
                        connect();
                        break;

                    case HEARTBEAT_LOST:
                        // TODO Delete the RemoteConfig
                        _logger.debug(_resources.getString("OpenVpnManagementConnection.heartbeat_lost"));
                        connect();
                        break;

                    case INITIAL:
                        connect();
                        break;

                    default:
                }

                try {
                    // An interrupt only shortens the sleep; the loop ends only when active is
                    // false.
                    Thread.sleep(heartbeatWaitTime);
                } catch (InterruptedException e) {
                    // Do nothing
                }
            }
        }

    }

    /**
     * Synchronized because the reader, monitor and handler threads all read and write status.
     */
    public synchronized SocketStatus getStatus() {
        return status;
    }

    public synchronized void setStatus(SocketStatus status) {
        this.status = status;
    }

    /**
     * ASynchronously send a message over the java socket to the OpenVpn Management Interface.
     * 
     * @param data
     *            message data.
     */
    public void sendAsync(final byte[] data) {
        // With no socket or a shut-down output the data is dropped, not queued; use sendLater to
        // hold it.
        if (socket != null && !socket.isOutputShutdown()) {
            if (_logger.isTraceEnabled()) {
                _logger.trace("sendAsynch scheduling OpenVPN Management interface message: " + new String(data));
            }

            // Write failures are only logged; they do not change status.
            senderWorker.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        socket.getOutputStream().write(data);
                    } catch (IOException ex) {
                        _logger.error(_resources.getString("OpenVpnManagementConnection.error_writing_message"), ex);
                    }
                }
            });
        }
    }

    /**
     * Respond to a remote request of the OpenVpn management connection with the configured remote, or accept the
     * proposed remote if no remote is configured.
     * 
     * @param oldHostname
     *            hostname proposed by OpenVPN.
     * @param oldPort
     *            port proposed by OpenVPN.
     * @param transport
     *            transport protocol proposed by OpenVPN.
     */
    public void updateRemoteConfiguration(String oldHostname, int oldPort, String transport) {
        // Sends "remote MOD <host> <port>" only with a nonempty hostname and a nonzero port,
        // otherwise "remote ACCEPT".
        String remoteMsg;
        // Error checking
        if (remoteHostname != null && !remoteHostname.isEmpty() && remotePort != 0) {
            // respond to 'remote MOD hostname port'
            remoteMsg = REMOTE_RESPONSE + " " + MOD_RESPONSE + " " + remoteHostname + " " + remotePort + "\r\n";
            if (_logger.isInfoEnabled()) {
                _logger.info(
                    _resources.getString("OpenVpnManagementConnection.remote_updated", remoteHostname, remotePort));
            }
            sendAsync(remoteMsg.getBytes());
            // TODO Set status to updated.
        } else {
            // no remote configured, accept the remote proposed by OpenVPN
            _logger
                .warn(_resources.getString("OpenVpnManagementConnection.remote_update_requested_no_config",
                    oldHostname, oldPort));
            remoteMsg = REMOTE_RESPONSE + " " + ACCEPT_RESPONSE + "\r\n";
            // TODO Mark remote for retry
            sendAsync(remoteMsg.getBytes());
        }
    }

    /**
     * The monitor is created here but starts only in run().
     */
    public OpenVpnManagementConnection(ManagementInterfaceClient.Config config,
        OpenVpnManagementSocketFactory socketFactory, ISecurityUtils signer, EventAdmin eventAdmin) {
        this.hostname = config.getManagementHostname();
        this.port = config.getManagementPort();
        this.remotePort = config.getRemotePort();
        this.remoteHostname = config.getRemoteHostname();
        this.handler = new OpenVpnManagementMessageHandler(this, signer, eventAdmin);
        this.socketFactory = socketFactory;
        this.monitor = new MonitorThread();
        this.status = SocketStatus.INITIAL;
    }

    /**
     * Constantly reads from the OpenVpn Management Interface while active. Each individual message read is processed
     * in an on-demand {@link HandlerRunnable}.
     */
    @Override
    public void run() {
        // active must be true before the monitor starts, or its while loop would exit at once.
        this.active = true;
        // INITIAL makes the monitor's first pass open the socket. Set before the monitor starts,
        // so it cannot undo a connection the monitor has just made.
        setStatus(SocketStatus.INITIAL);
        monitor.start();
        char[] buf = new char[STREAM_BUFFER_SIZE];
        do {
            if (_logger.isTraceEnabled()) {
                _logger.trace("Socket connected. Attempting read");
            }

            try {

                // Reads only when data is ready, so the read does not block and the loop can still
                // see active go false. Otherwise it polls every 3000 / 3 = 1000 ms.
                if (getStatus().equals(SocketStatus.CONNECTED) && stream.ready()) {
                    int charsRead = stream.read(buf, 0, STREAM_BUFFER_SIZE);

                    if (charsRead > 0) {
                        String msg = new String(buf, 0, charsRead);
                        List<OpenVpnMessage> parsedMsgs = msgParser.parseMsg(msg);

                        // TODO handle message and send an acknowledgement
                        // if required (ie. heartbeat, etc.)
                        for (OpenVpnMessage parsedMsg : parsedMsgs) {
                            // Handlers run off the reader thread, so reading continues while a
                            // message is handled.
                            handlerWorker.submit(new HandlerRunnable(handler, parsedMsg));
                        }
                    }
                } else {
                    try {
                        Thread.sleep(heartbeatWaitTime / 3);
                    } catch (InterruptedException e) {
                        // Do nothing
                    }
                }

            } catch (IOException e) {
                // An IOException after stopListening is expected and ignored.
                if (this.active) {
                    _logger.error(_resources.getString("OpenVpnListenerThread.conn_interrupted"), e);
                    setStatus(SocketStatus.HEARTBEAT_LOST);
                } // otherwise the socket was closed out from underneath us
            } catch (Exception ex) {
                // Any other failure forces a reconnect on the monitor's next pass.
                _logger.error(_resources.getString("Unexpected Exception: "), ex);
                setStatus(SocketStatus.HEARTBEAT_LOST);
            }
        } while (active);

        // The monitor thread is not joined; it exits after its current sleep once active is false.
        closeQuietly();
        // Work already queued still runs; then both worker threads end.
        handlerWorker.shutdown();
        senderWorker.shutdown();

    }

    /**
     * Close the stream, and the socket quietly.
     */
    private void closeQuietly() {
        if (_logger.isTraceEnabled()) {
            _logger.trace("Client (Machine) Closing Management Socket");
        }

        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // ignore exception if the socket
                // was previously closed
            }
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // ignore exception if the socket
                // was previously closed
            }
        }

    }

    /**
     * Blocks until the reader loop has closed the socket, up to about one poll interval. Calling
     * it from this thread itself would wait forever on join.
     */
    public void stopListening() {
        this.active = false;
        try {
            join();
        } catch (InterruptedException e) {
            _logger.info("Thread interrupted while waiting for OpenVpnManagementConnection socket to close.");
        }
    }

    /**
     * Runnable responsible for handling incoming OpenVPN messages. One handler submitted on-demand for each message
     * read from the socket.
     * 
     * The OpenVPN Management Interface is a single threaded resource so care should be taken when adding complex,
     * long-running code, to the message handler.
     *
     */
    public static class HandlerRunnable implements Runnable {
        private OpenVpnMessage msg;
        private OpenVpnManagementMessageHandler handler;

        public HandlerRunnable(OpenVpnManagementMessageHandler handler, OpenVpnMessage msg) {
            this.handler = handler;
            this.msg = msg;
        }

        @Override
        public void run() {
            handler.handleMessage(msg);
        }

    }

    /**
     * Any existing socket is closed and dropped before a new one is opened.
     */
    private void connect() {
        if (this.socket != null) {
            try {
                socket.close();
                setStatus(SocketStatus.DISCONNECTED);
            } catch (IOException e) {
                // Do nothing
            }
            this.socket = null;
            this.stream = null;
        }

        try {
            this.socket = socketFactory.createOpenVpnConnection(hostname, port);
            this.stream = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            setStatus(SocketStatus.CONNECTED);
            // Restarts the 7000 ms heartbeat window from the moment of connecting.
            lastHeartbeatTime = Calendar.getInstance().getTimeInMillis();
        } catch (OpenVpnManagementConnectionException e) {
            setStatus(SocketStatus.DISCONNECTED);
            _logger.warn(_resources.getString("OpenVpnManagementConnection.unable_to_connect"), e.getMessage());
            if (_logger.isDebugEnabled()) {
                _logger.debug("", e);
            }
        } catch (IOException e) {
            setStatus(SocketStatus.DISCONNECTED);
            // There was a failure with the socket, try to close it
            try {
                // socket was assigned before getInputStream failed, so it is the one closed here.
                socket.close();
            } catch (IOException e1) {
                _logger.warn(_resources.getString("OpenVpnManagementConnection.error_closing_socket"));
                if (_logger.isDebugEnabled()) {
                    _logger.debug("", e1);
                }
            }
        }
    }

    /**
     * STATE is the only command type tracked, so any response after it counts as the heartbeat
     * reply.
     */
    public void handleCommandResponse(String response) {
        if (MessageType.STATE.equals(this.lastCommand)) {
            lastHeartbeatTime = Calendar.getInstance().getTimeInMillis();
        }

    }

    /**
     * Held until the monitor next finds the connection CONNECTED.
     */
    public void sendLater(byte[] lateMessage) {
        synchronized (lateMessages) {
            lateMessages.add(lateMessage);
        }
    }

}
