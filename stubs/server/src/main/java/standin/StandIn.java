// Stand-in for the app's server (see README): starts the MQTT broker with the server behind it,
// the HTTPS media endpoint and the suggestions service on this machine, with a certificate made at
// start for the host names the app uses, and writes the trust store and hosts file that let a JVM
// (the app's tests) reach them by those names.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {

    /** Password of the key store and of the trust store <dir>/truststore.p12. */
    public static final String PASSWORD = "standin";

    private static Broker sBroker;
    private static Web sWeb;

    /** Arguments: seed JSON, work directory [, MQTT TLS port, HTTPS media port, suggestions port]. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StandIn <seed.json> <dir> [mqttPort httpsPort suggestionsPort]");
            System.exit(2);
        }
        int[] ports = {8883, 8042, 8041};
        for (int i = 2; i < args.length && i < 5; i++)
            ports[i - 2] = Integer.parseInt(args[i]);
        File dir = new File(args[1]).getAbsoluteFile();
        start(new File(args[0]), dir, InetAddress.getLoopbackAddress(), ports[0], ports[1], ports[2]);
        Runtime.getRuntime().addShutdownHook(new Thread(StandIn::stop));
        System.out.println("stand-in server running; a client JVM needs -Djdk.net.hosts.file=" + new File(dir, "hosts")
                + " -Djavax.net.ssl.trustStore=" + new File(dir, "truststore.p12") + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
        Thread.currentThread().join();
    }

    /**
     * Starts on the app's ports, on the first loopback address (127.0.0.1, 127.0.0.2, ...) where
     * they are free, so that test runs side by side don't meet; the hosts file names that address.
     */
    public static synchronized void start(File seed, File dir) throws Exception {
        for (int i = 1; i < 255; i++) {
            InetAddress address = InetAddress.getByAddress(new byte[]{127, 0, 0, (byte) i});
            if (free(address, 8883) && free(address, 8042) && free(address, 8041)) {
                try {
                    start(seed, dir, address, 8883, 8042, 8041);
                    return;
                } catch (IOException | RuntimeException taken) {
                    // another run bound one of the ports after they were found free: next address
                }
            }
        }
        throw new IOException("no loopback address with the ports 8883, 8042 and 8041 free");
    }

    public static synchronized void start(File seed, File dir, InetAddress address, int mqttPort, int httpsPort,
                                          int suggestionsPort) throws Exception {
        if (sBroker != null)
            return;
        dir.mkdirs();
        State state = new State(seed, new File(dir, "media"));
        String host = state.mCompany + ".acme.example";
        File keyStore = certificate(dir, host);
        Files.writeString(new File(dir, "hosts").toPath(), "127.0.0.1 localhost\n" + address.getHostAddress() + " " + host
                + " suggestions.example\n", StandardCharsets.UTF_8);
        Broker broker = new Broker(state);
        UserRequests.register(broker, state);
        GroupRequests.register(broker, state);
        ContentRequests.register(broker, state);
        Web web = new Web(state, broker);
        try {
            web.start(sslContext(keyStore), address, httpsPort, suggestionsPort);
            broker.start(keyStore, PASSWORD, address.getHostAddress(), mqttPort);
        } catch (IOException | RuntimeException failure) {
            web.stop();
            throw failure;
        }
        sBroker = broker;
        sWeb = web;
    }

    public static synchronized void stop() {
        if (sBroker == null)
            return;
        sWeb.stop();
        sBroker.stop();
        sBroker = null;
    }

    private static boolean free(InetAddress address, int port) {
        try (ServerSocket socket = new ServerSocket(port, 1, address)) {
            return true;
        } catch (IOException taken) {
            return false;
        }
    }

    /** A PKCS12 key store with a self-signed certificate for the hosts, and a trust store holding it. */
    private static File certificate(File dir, String host) throws IOException, InterruptedException {
        File keyStore = new File(dir, "keystore.p12");
        File certificate = new File(dir, "standin.cer");
        File trustStore = new File(dir, "truststore.p12");
        keyStore.delete();
        trustStore.delete();
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + host, "-ext", "SAN=dns:" + host + ",dns:*.acme.example,dns:suggestions.example,dns:localhost",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool("-exportcert", "-alias", "standin", "-keystore", keyStore.getPath(), "-storepass", PASSWORD,
                "-file", certificate.getPath());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", certificate.getPath(),
                "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        return keyStore;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0)
            throw new IOException("keytool failed: " + output);
    }

    private static SSLContext sslContext(File keyStore) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        return ssl;
    }
}
