/*
 * Builds a ManagementInterfaceClient joined to mocks for the openvpn tests. The constructor makes
 * one RSA key pair, and both the certificate and the signDigest answer use it, so signatures the
 * client makes verify against the certificate's public key. Tests chain set or managed to fill the
 * properties table, then call activate, which hands the client a copy. The mocked Configuration
 * returns the same table itself, so settings the client stores through ConfigurationAdmin can be
 * read back from it.
 */
package com.ge.dspmicro.predix.connectivity.openvpn;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.EventAdmin;

/**
 * Joins a ManagementInterfaceClient to its services as Declarative Services does: a device key
 * and certificate behind ISecurityUtils, mocked EventAdmin, ConfigurationAdmin and client
 * identity, and activation with a ComponentContext carrying the configuration.
 */
class ClientFixture {

    static final String PID = ManagementInterfaceClient.SERVICE_PID;

    final KeyPair keyPair;
    /**
     * Not final: tests replace it to stand for a renewed certificate.
     */
    X509Certificate certificate;
    final ISecurityUtils securityUtils = mock(ISecurityUtils.class);
    final EventAdmin eventAdmin = mock(EventAdmin.class);
    final IClientIdentity clientIdentity = mock(IClientIdentity.class);
    final ConfigurationAdmin configAdmin = mock(ConfigurationAdmin.class);
    final Configuration configuration = mock(Configuration.class);
    final Hashtable<String, Object> properties = new Hashtable<>();
    final ManagementInterfaceClient client = new ManagementInterfaceClient();

    ClientFixture() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        certificate = newCertificate("CN=device");
        // thenAnswer reads the field at each call, so a replaced certificate is returned from then
        // on.
        when(securityUtils.getCertificate()).thenAnswer(invocation -> certificate);
        // NONEwithRSA applies PKCS#1 padding to the given bytes without hashing them, so the
        // caller passes data that is already digested and encoded.
        when(securityUtils.signDigest(any())).thenAnswer(invocation -> {
            Signature signature = Signature.getInstance("NONEwithRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(invocation.getArgument(0, byte[].class));
            return signature.sign();
        });
        // A Configuration is stubbed only for this PID.
        when(configAdmin.getConfiguration(PID)).thenReturn(configuration);
        when(configuration.getProperties()).thenReturn(properties);
        client.setSecurityUtils(securityUtils);
        client.setEventAdmin(eventAdmin);
        client.setClientIdentity(clientIdentity);
        client.setConfigAdmin(configAdmin);
    }

    /**
     * Self-signed: issuer and subject are the same name and the fixture's private key signs it.
     * The serial comes from nanoTime, so two certificates made in one test differ. Each is valid
     * from now for 86400000 ms, one day.
     */
    X509Certificate newCertificate(String subject) throws Exception {
        X500Name name = new X500Name(subject);
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
            BigInteger.valueOf(System.nanoTime()), new Date(), new Date(System.currentTimeMillis() + 86400000L), name,
            keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }

    /** Sets one setting of ManagementInterfaceClient.Config, by the part of its id after the PID. */
    ClientFixture set(String name, Object value) {
        // For example set("conf.dir", path) stores the path under PID + ".conf.dir".
        properties.put(PID + "." + name, value);
        return this;
    }

    /**
     * Points the client at the peer on loopback, turns management on and sets the conf directory.
     */
    ClientFixture managed(OpenVpnPeer peer, String confDir) {
        return set("management.hostname", "127.0.0.1").set("management.port", peer.port())
            .set("management.enabled", true).set("conf.dir", confDir);
    }

    ManagementInterfaceClient activate() {
        // Deep stubs return mocks for any chained call the client makes on the context; only
        // getProperties gives real values.
        ComponentContext ctx = mock(ComponentContext.class, RETURNS_DEEP_STUBS);
        // A copy, so later set calls or settings the client stores do not change what activation
        // saw.
        when(ctx.getProperties()).thenReturn(new Hashtable<>(properties));
        client.activate(ctx);
        return client;
    }
}
