/*
 * Stand-in for the app's update server, the release host UpdateCheck downloads
 * release/release.txt (a version number) and release/release_notes.txt from. It is an HTTPS
 * server on 127.0.0.1 that serves the files of a folder under their paths (404 for the rest).
 * Runs point the release host at it without touching the code: -Djdk.net.hosts.file names
 * stubs/updateserver/hosts (the host mapped to 127.0.0.1), and the JVM trusts its certificate
 * (-Djavax.net.ssl.trustStore). The code's URLs carry no port, so it listens on 443.
 * Its key is the keystore named by -Dupdateserver.keystore (password
 * -Dupdateserver.storepass), which the build makes with keytool in target/updateserver/.
 * Run alone: java -cp target/classes -Dupdateserver.keystore=... updateserver.UpdateServer 443 FOLDER
 */
package updateserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
	private final HttpsServer server;

	private UpdateServer(HttpsServer server) {
		this.server = server;
	}

	/** Serves the files under folder on 127.0.0.1:port until stop(). */
	public static UpdateServer start(int port, final File folder)
			throws IOException, GeneralSecurityException {
		char[] pass = System.getProperty("updateserver.storepass", "changeit").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(
				System.getProperty("updateserver.keystore", "target/updateserver/keystore.p12"))) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			boolean found = file.isFile()
					&& file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
			byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
			// length -1: no body
			exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return new UpdateServer(server);
	}

	public void stop() {
		server.stop(0);
	}

	/** Arguments: port folder. */
	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("update server on 127.0.0.1:" + args[0] + " serving " + args[1]);
	}
}
