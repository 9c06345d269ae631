// Stand-in for the public certificates of the real backends: a self-signed `localhost` certificate,
// made once per JVM and added to the JVM's default trust store, so OkHttp clients built after it trust it.
package stubs.server

import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.tls.HeldCertificate

internal object Trust {
    /** System property holding the certificate and key as PEM: one for the JVM, whichever class loader asks. */
    private const val HELD = "stubs.server.certificate"
    private const val PASSWORD = "stand-in"

    /**
     * The JVM's stand-in certificate. Made on first use, when the default trust store is replaced by
     * one holding the JDK's CAs and this certificate (`javax.net.ssl.trustStore`); every stand-in of
     * the run serves it, so a client built after the first start trusts them all.
     */
    fun certificate(): HeldCertificate = synchronized(System.getProperties()) {
        System.getProperty(HELD)?.let { return HeldCertificate.decode(it) }
        val held = HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").build()
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        defaultIssuers().forEachIndexed { i, ca -> store.setCertificateEntry("ca$i", ca) }
        store.setCertificateEntry("stand-in", held.certificate)
        val file = File.createTempFile("stand-in-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty(HELD, held.certificatePem() + held.privateKeyPkcs8Pem())
        held
    }

    private fun defaultIssuers(): Array<X509Certificate> =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
            .trustManagers.filterIsInstance<X509TrustManager>().first().acceptedIssuers
}
