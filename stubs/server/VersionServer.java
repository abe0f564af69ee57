// Stand-in for the app version list (".../versions.json"), whose host the code names only as an
// .example placeholder. It serves the list in its data file (versions.json: for each package the
// lowest version code that each Android API level needs), read anew on each request. It adds its
// path to a RadarServer, so the one setting "rain.server" reaches it; the RadarServer answers the
// diagnosis' ping (RainProxy?a=ping) and its image request (a rain tile).
// Run: javac -d target/stubs stubs/server/*.java && java -cp target/stubs stubs.server.VersionServer [port] [versions-file]
// Tests: VersionServer.attach(radar, new File("stubs/server/versions.json")).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class VersionServer {
	final File versions;

	VersionServer(File versions) {
		this.versions = versions;
	}

	public static VersionServer attach(RadarServer radar, File versions) {
		VersionServer server = new VersionServer(versions);
		radar.server.createContext("/versions.json", server::handle);
		return server;
	}

	public static void main(String[] args) throws IOException {
		RadarServer radar = RadarServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File("stubs/server/frames"));
		attach(radar, new File(args.length > 1 ? args[1] : "stubs/server/versions.json"));
		System.out.println("RadarServer and VersionServer at " + radar.url());
	}

	void handle(HttpExchange exchange) throws IOException {
		if (versions.isFile()) {
			RadarServer.send(exchange, 200, Files.readAllBytes(versions.toPath()), null);
		} else {
			RadarServer.send(exchange, 404, new byte[0], null);
		}
	}
}
