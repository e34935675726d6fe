package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * For the stand-in servers, not a host part: a self-signed certificate made with the JDK's keytool
 * for the names the clients call, and the HTTPS server context from it. Runs and tests trust the
 * same file: -Djavax.net.ssl.trustStore=FILE -Djavax.net.ssl.trustStorePassword=changeit.
 */
public class StandInTls {
    public static final String PASSWORD = "changeit";

    /**
     * Makes the keystore unless it exists; names are the host names of the certificate (127.0.0.1
     * is always in it).
     */
    public static File keystore(File file, String... names) throws Exception {
        if (!file.exists()) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
            for (String name : names) {
                san.append(",dns:").append(name);
            }
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD,
                    "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stand-in", "-ext", san.toString()).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed for " + file);
            }
        }
        return file;
    }

    public static SSLContext serverContext(File keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
