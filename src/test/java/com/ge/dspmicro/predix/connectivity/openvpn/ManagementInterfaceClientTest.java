/*
 * Runs ManagementInterfaceClient against OpenVpnPeer, a local peer that records each command line
 * it receives and can send notifications. Most tests go through activate, which waits for the four
 * startup commands, so anything sent afterwards reaches a connected client. The After method
 * deactivates the client and closes the peer, so every test must set fixture.
 */
package com.ge.dspmicro.predix.connectivity.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;
import org.osgi.service.event.Event;

/**
 * ManagementInterfaceClient activated with management enabled, against a peer that plays
 * OpenVPN's management interface.
 */
public class ManagementInterfaceClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit creates a new instance for each test, so each test gets its own peer.
     */
    private final OpenVpnPeer peer;
    private ClientFixture fixture;

    public ManagementInterfaceClientTest() throws Exception {
        peer = new OpenVpnPeer();
    }

    @After
    public void stop() throws Exception {
        fixture.client.deactivate();
        peer.close();
    }

    /**
     * The commands must come in this order: hold off, hold release, the verbosity (1 when none is
     * set), then state on.
     */
    private void activate(ClientFixture clientFixture) throws Exception {
        fixture = clientFixture;
        fixture.managed(peer, folder.getRoot().getPath()).activate();
        peer.expect("hold off", "hold release", "verb 1", "state on");
    }

    @Test
    public void connectsReleasesHoldSetsVerbosityAndKeepsHeartbeat() throws Exception {
        fixture = new ClientFixture().set("log.verbosity.level", 4);
        fixture.managed(peer, folder.getRoot().getPath()).activate();
        // A state query comes within 10 seconds and another within 5 seconds after the startup
        // commands. With level 4 configured the verbosity command is "verb 4". All of this happens
        // on one connection.
        assertEquals("state", peer.received.poll(10, TimeUnit.SECONDS));
        peer.expect("hold off", "hold release", "verb 4", "state on");
        assertEquals("state", peer.received.poll(5, TimeUnit.SECONDS));
        assertEquals(1, peer.connections);
    }

    @Test
    public void signsTheHandshakeWithTheDeviceKey() throws Exception {
        activate(new ClientFixture());
        // Only the first byte is set and the rest are zero; the client has to sign these bytes
        // unchanged.
        byte[] digestInfo = new byte[51];
        digestInfo[0] = 0x30;
        peer.send(">RSA_SIGN:" + Base64.getEncoder().encodeToString(digestInfo) + "\r\n");

        // The reply is "rsa-sig", then the Base64 signature over one or more lines, then END; the
        // lines are joined before decoding.
        assertEquals("rsa-sig", peer.next());
        StringBuilder signature = new StringBuilder();
        for (String line = peer.next(); !line.equals("END"); line = peer.next()) {
            signature.append(line);
        }
        // Verification with the certificate's key passes only if the fixture's private key signed
        // exactly these raw bytes.
        Signature verifier = Signature.getInstance("NONEwithRSA");
        verifier.initVerify(fixture.certificate.getPublicKey());
        verifier.update(digestInfo);
        assertTrue(verifier.verify(Base64.getDecoder().decode(signature.toString())));
    }

    @Test
    public void acceptsTheProposedRemoteWhenNoneIsConfigured() throws Exception {
        activate(new ClientFixture());
        // With no remote configured, the proposed one is accepted as it stands.
        peer.send(">REMOTE:127.0.0.1,1194,udp4\r\n");
        assertEquals("remote ACCEPT", peer.next());
    }

    @Test
    public void acceptsTheProposedRemoteWhenTheRemotePortIsNotConfigured() throws Exception {
        // A hostname without a port does not override the proposed remote.
        activate(new ClientFixture().set("remote.hostname", "127.0.0.1"));
        peer.send(">REMOTE:127.0.0.1,11999,udp\r\n");
        assertEquals("remote ACCEPT", peer.next());
    }

    @Test
    public void modifiesTheRemoteToTheConfiguredOne() throws Exception {
        // With both set the reply is MOD with hostname and port; the proposed transport is left
        // out.
        activate(new ClientFixture().set("remote.hostname", "vpn.example.test").set("remote.port", 1195));
        peer.send(">REMOTE:127.0.0.1,1194,udp4\r\n");
        assertEquals("remote MOD vpn.example.test 1195", peer.next());
    }

    @Test
    public void postsStateChanges() throws Exception {
        activate(new ClientFixture());
        // The first field is Unix seconds; the event carries 1797536052 × 1000 = 1797536052000 ms
        // and the state name.
        peer.send(">STATE:1797536052,CONNECTED,SUCCESS,10.8.0.6,203.0.113.7\r\n");

        ArgumentCaptor<Event> event = ArgumentCaptor.forClass(Event.class);
        verify(fixture.eventAdmin, timeout(5000)).postEvent(event.capture());
        assertEquals(ManagementInterfaceClient.OPENVPN_STATE_CHANGE_TOPIC, event.getValue().getTopic());
        assertEquals("CONNECTED", event.getValue().getProperty("STATE"));
        assertEquals(1797536052000L, event.getValue().getProperty("TIMESTAMP"));
    }

    @Test
    public void connectsAgainToASilentPeer() throws Exception {
        // With the peer silent, the client must connect a second time within 15 seconds; the count
        // is checked every 200 ms.
        peer.silent = true;
        activate(new ClientFixture());
        long end = System.currentTimeMillis() + 15000;
        while (peer.connections < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals(2, peer.connections);
    }
}
