/*
 * Checks when ManagementInterfaceClient writes the device certificate to client.crt in the conf
 * directory. It reads the file back with CertificateFactory and compares it with the fixture's
 * certificate. Backups are counted as files ending in .bak: a rewrite with different content adds
 * one, and a rewrite with the same content adds none. With management on and OpenVpnPeer
 * listening, a changed certificate also sends "signal SIGHUP".
 */
package com.ge.dspmicro.predix.connectivity.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.util.HashMap;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.event.Event;

/**
 * The device certificate written as client.crt, and OpenVPN made to reload it when it changed.
 */
public class ManagementInterfaceClientCertificateTest {

    /**
     * The client writes the certificate on this topic; the third test shows that another topic is
     * ignored.
     */
    private static final String ENROLLED = "com/ge/dspmicro/device/ClientIdentity/ENROLLED";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Parses client.crt as X.509, so PEM or DER both pass.
     */
    private Object writtenCertificate() throws Exception {
        try (InputStream in = new FileInputStream(new File(folder.getRoot(), "client.crt"))) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Counts only names ending in .bak in the conf directory.
     */
    private int backups() {
        return folder.getRoot().list((dir, name) -> name.endsWith(".bak")).length;
    }

    @Test
    public void writesTheCertificateOnActivationWhenEnrolledAndKeepsNoBackupOfTheSame() throws Exception {
        ClientFixture fixture = new ClientFixture().set("conf.dir", folder.getRoot().getPath());
        when(fixture.clientIdentity.isEnrolled()).thenReturn(true);
        fixture.activate();
        assertEquals(fixture.certificate, writtenCertificate());

        // Writing the same certificate again still returns true but adds no backup.
        assertTrue(fixture.client.writePublicCert());
        assertEquals(0, backups());
    }

    @Test
    public void backsUpAChangedCertificateAndSendsSighup() throws Exception {
        try (OpenVpnPeer peer = new OpenVpnPeer()) {
            ClientFixture fixture = new ClientFixture().managed(peer, folder.getRoot().getPath());
            when(fixture.clientIdentity.isEnrolled()).thenReturn(true);
            // An older PEM certificate with another subject, so the write on activation replaces a
            // different file.
            try (JcaPEMWriter pem = new JcaPEMWriter(new FileWriter(new File(folder.getRoot(), "client.crt")))) {
                pem.writeObject(fixture.newCertificate("CN=old"));
            }
            fixture.activate();
            // no connection yet at activation: the hangup is queued with the other commands
            peer.expect("hold off", "hold release", "verb 1", "state on", "signal SIGHUP");
            assertEquals(1, backups());

            // The mocked getCertificate returns this new certificate when the next event is
            // handled.
            fixture.certificate = fixture.newCertificate("CN=renewed");
            fixture.client.handleEvent(new Event(ENROLLED, new HashMap<String, Object>()));
            peer.expect("signal SIGHUP");
            assertEquals(fixture.certificate, writtenCertificate());
            assertEquals(2, backups());

            // The same certificate again: no SIGHUP arrives within 3.5 seconds and no backup is
            // added.
            fixture.client.handleEvent(new Event(ENROLLED, new HashMap<String, Object>()));
            Thread.sleep(3500);
            assertFalse(peer.received.contains("signal SIGHUP"));
            assertEquals(2, backups());
            fixture.client.deactivate();
        }
    }

    @Test
    public void writesOnlyOnTheEnrollmentEventAndOnlyIntoAnExistingConfDir() throws Exception {
        ClientFixture fixture = new ClientFixture().set("conf.dir", folder.getRoot().getPath());
        // isEnrolled is not stubbed here, so Mockito returns false and activation writes nothing.
        fixture.activate();
        fixture.client.handleEvent(new Event("com/ge/dspmicro/device/ClientIdentity/OTHER", new HashMap<String, Object>()));
        assertFalse(new File(folder.getRoot(), "client.crt").exists());
        // The enrolment event writes the file even though isEnrolled is false.
        fixture.client.handleEvent(new Event(ENROLLED, new HashMap<String, Object>()));
        assertEquals(fixture.certificate, writtenCertificate());

        // Both an empty path and a directory that does not exist make writePublicCert return
        // false, and the missing directory is not created.
        for (String confDir : new String[] {"", new File(folder.getRoot(), "missing").getPath()}) {
            ClientFixture unset = new ClientFixture().set("conf.dir", confDir);
            when(unset.clientIdentity.isEnrolled()).thenReturn(true);
            unset.activate();
            assertFalse(unset.client.writePublicCert());
        }
        assertFalse(new File(folder.getRoot(), "missing").exists());
    }
}
