/*
 * Stand-in for the vendor server at http://www.player-vendor.example/iplayer/ (IcePoster.BASE_URL),
 * which can't be had here. The app reaches it through the JVM's proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 * As a licence server it always refuses; as the update server it reports VERSION and serves APK.
 *
 *   java stubs/VendorServer.java PORT VERSION APK
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class VendorServer {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String version = args[1];
		byte[] apk = Files.readAllBytes(Paths.get(args[2]));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/iplayer/", exchange -> {
			String script = exchange.getRequestURI().getPath().substring("/iplayer/".length());
			exchange.getRequestBody().readAllBytes();
			byte[] body;
			switch (script) {
			case "license.php": // apply (action 1) and query (action 13): refused
				body = "success=no".getBytes();
				break;
			case "iplayer.php": // login check: neither destroyed nor expired
				body = "DESTROY=no&EXPIRED=no".getBytes();
				break;
			case "update.php":
				body = ("version=" + version).getBytes();
				break;
			case "iceplayer.apk":
				body = apk;
				break;
			default:
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			System.out.println(script + " -> " + body.length + " bytes");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("vendor server stand-in on port " + port + ", version " + version);
	}
}
