/*
 * Drives the start, stop and set-verbosity command components through doCommand, each bound to a
 * client activated by ClientFixture. run builds an EdgeCommand, checks that exactly one
 * CommandStatus reached the gateway and one detail line was added, and returns that status. Stored
 * settings are checked in the fixture's properties table, which the mocked Configuration hands out
 * and receives on update.
 */
package com.ge.dspmicro.predix.connectivity.openvpn;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.predix.connectivity.openvpn.command.SetLogVerbosityOpenVPNCommand;
import com.ge.dspmicro.predix.connectivity.openvpn.command.StartOpenVPNCommand;
import com.ge.dspmicro.predix.connectivity.openvpn.command.StopOpenVPNCommand;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The cloud commands, through their components and ManagementInterfaceClient.
 */
public class OpenVpnCommandsTest {

    /**
     * The full key of the verbosity setting in the properties table.
     */
    private static final String LEVEL = ClientFixture.PID + ".log.verbosity.level";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<CommandStatus> statuses = new ArrayList<>();
    /**
     * The gateway only records each CommandStatus sent to it.
     */
    private final ICloudGateway gateway = statuses::add;
    /**
     * Shared by every run call in a test, so it grows by one line per command.
     */
    private final StringBuffer details = new StringBuffer();

    private TaskStatus run(IMachineComm handler, String command, String... params) {
        // The ids run task-0, task-1 and so on, counting the statuses already recorded.
        EdgeCommand.Builder edgeCommand = EdgeCommand.newBuilder().setId("task-" + statuses.size()).setCommand(command);
        // params alternate key and value; an odd count would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            edgeCommand.putParams(params[i], params[i + 1]);
        }
        int before = statuses.size();
        handler.doCommand(edgeCommand.build(), gateway, details);
        assertEquals(before + 1, statuses.size());
        // After the third command, for example, there must be three lines; split drops trailing
        // empty strings, so a newline after each line does not change the count.
        assertEquals(statuses.size(), details.toString().split("\n").length);
        return statuses.get(before).getStatus();
    }

    @Test
    public void startStoresManagementEnabled() throws Exception {
        ClientFixture fixture = new ClientFixture();
        StartOpenVPNCommand start = new StartOpenVPNCommand();
        start.setOpenVPNManagement(fixture.activate());

        assertEquals(TaskStatus.SUCCESS, run(start, "START_OPENVPN"));
        // Stored as Boolean true, and update gets that same table.
        assertEquals(true, fixture.properties.get(ManagementInterfaceClient.MANAGEMENT_ENABLED));
        verify(fixture.configuration).update(fixture.properties);
    }

    @Test
    public void stopPutsOpenVpnOnHoldAndStoresManagementDisabled() throws Exception {
        try (OpenVpnPeer peer = new OpenVpnPeer()) {
            ClientFixture fixture = new ClientFixture().managed(peer, folder.getRoot().getPath());
            StopOpenVPNCommand stop = new StopOpenVPNCommand();
            stop.setOpenVPNManagement(fixture.activate());
            // Stop is sent only after the startup commands have arrived.
            peer.expect("hold off", "hold release", "verb 1", "state on");

            assertEquals(TaskStatus.SUCCESS, run(stop, "STOP_OPENVPN"));
            // Stop sends "hold on" and then SIGHUP, so OpenVPN restarts and waits on hold; the
            // stored flag becomes false.
            peer.expect("hold on", "signal SIGHUP");
            assertEquals(false, fixture.properties.get(ManagementInterfaceClient.MANAGEMENT_ENABLED));
            fixture.client.deactivate();
        }
    }

    @Test
    public void setLogVerbosityStoresLevelsZeroToFifteen() throws Exception {
        ClientFixture fixture = new ClientFixture();
        SetLogVerbosityOpenVPNCommand setLevel = new SetLogVerbosityOpenVPNCommand();
        setLevel.setOpenVPNManagement(fixture.activate());

        // Both ends, 0 and 15, are accepted and stored as Integer values.
        assertEquals(TaskStatus.SUCCESS, run(setLevel, "SET_OPENVPN_LOG_VERBOSITY", "level", "0"));
        assertEquals(0, fixture.properties.get(LEVEL));
        assertEquals(TaskStatus.SUCCESS, run(setLevel, "SET_OPENVPN_LOG_VERBOSITY", "level", "15"));
        assertEquals(15, fixture.properties.get(LEVEL));
    }

    @Test
    public void rejectsBadLevelsAndOtherCommandsWithoutStoringAnything() throws Exception {
        ClientFixture fixture = new ClientFixture();
        SetLogVerbosityOpenVPNCommand setLevel = new SetLogVerbosityOpenVPNCommand();
        StartOpenVPNCommand start = new StartOpenVPNCommand();
        StopOpenVPNCommand stop = new StopOpenVPNCommand();
        setLevel.setOpenVPNManagement(fixture.activate());
        start.setOpenVPNManagement(fixture.client);
        stop.setOpenVPNManagement(fixture.client);

        // Above 15, below 0 and non-numeric all fail.
        for (String level : new String[] {"16", "-1", "abc"}) {
            assertEquals(TaskStatus.FAILURE, run(setLevel, "SET_OPENVPN_LOG_VERBOSITY", "level", level));
        }
        // A missing level, another command name sent to the verbosity handler, and start and stop
        // each given the other's name all fail. In no case is a setting saved.
        assertEquals(TaskStatus.FAILURE, run(setLevel, "SET_OPENVPN_LOG_VERBOSITY"));
        assertEquals(TaskStatus.FAILURE, run(setLevel, "START_OPENVPN", "level", "4"));
        assertEquals(TaskStatus.FAILURE, run(start, "STOP_OPENVPN"));
        assertEquals(TaskStatus.FAILURE, run(stop, "START_OPENVPN"));
        verify(fixture.configuration, never()).update(any());
    }
}
