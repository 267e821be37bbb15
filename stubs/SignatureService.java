/*
 * Stand-in for the Predix cloud's signature validation service, which can't be had outside the cloud.
 * Start it with no build step: java stubs/SignatureService.java PORT REGISTRY
 * It listens on 127.0.0.1:PORT and answers each form POST with "true" when REGISTRY, a properties file read
 * at each request, holds the posted hash under name/version (a path with /app/) or
 * name/version/deviceId/revision (a path with /config/), and with "false" otherwise.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SignatureService {
	public static void main(String[] args) throws Exception {
		String registry = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> answer(exchange, registry));
		server.start();
		System.out.println("Signature service stand-in listening on 127.0.0.1:" + args[0]);
	}

	private static void answer(HttpExchange exchange, String registry) throws java.io.IOException {
		Properties form = new Properties();
		try (InputStream in = exchange.getRequestBody()) {
			for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] nameValue = pair.split("=", 2);
				if (nameValue.length == 2) {
					form.setProperty(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
				}
			}
		}
		String path = exchange.getRequestURI().getPath();
		String key = form.getProperty("name") + "/" + form.getProperty("version");
		if (path.contains("/config/")) {
			key += "/" + form.getProperty("deviceId") + "/" + form.getProperty("revision");
		}
		Properties hashes = new Properties();
		try (FileInputStream fis = new FileInputStream(registry)) {
			hashes.load(fis);
		}
		String hash = hashes.getProperty(key);
		boolean verified = hash != null && hash.trim().equals(form.getProperty("hash"));
		System.out.println(exchange.getRequestMethod() + " " + path + " " + key + " -> " + verified);
		byte[] body = String.valueOf(verified).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
