package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for a BluKrypt gateway: HTTPS on a localhost port with a self-signed certificate made
 * at start with keytool; answers 200 on /BluKryptBuilder/ping/.
 */
public class BluKryptStandIn {

	private static final char[] PASSWORD = "changeit".toCharArray();

	private HttpsServer server;

	/** starts on the port (0: a free one) and returns the gateway name, host:port */
	public String start(int port) throws Exception {
		File keystore = File.createTempFile("blukrypt", ".p12");
		keystore.delete();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "blukrypt", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "30",
				"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", new String(PASSWORD))
				.inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, PASSWORD);
		}
		keystore.delete();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders("/BluKryptBuilder/ping/".equals(exchange.getRequestURI().getPath()) ? 200 : 404, -1);
			exchange.close();
		});
		server.start();
		return "localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
