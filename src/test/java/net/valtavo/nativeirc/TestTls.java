/*
 * Builds one certificate for localhost and chat.community.example when the class loads, serves it
 * through SERVER, and writes it to a temporary PKCS12 trust store that the JVM's default trust
 * settings point to. Clients using default SSL settings then accept the test server.
 */
package net.valtavo.nativeirc;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** One certificate for the tests' TLS peers, trusted through the JVM's default trust store. */
final class TestTls {
    static final HandshakeCertificates SERVER;
    static {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName("chat.community.example").build();
        // SERVER holds the certificate with its private key, while the trust store gets only the
        // certificate.
        SERVER = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        try {
            KeyStore store = KeyStore.getInstance("PKCS12"); store.load(null, null);
            store.setCertificateEntry("test", certificate.certificate());
            File file = File.createTempFile("trust", ".p12"); file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) { store.store(out, "test".toCharArray()); }
            // The default SSL context reads these properties when it is first created, so this
            // class must load before any client connects.
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "test");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    private TestTls() {}
}
