/*
 * Each test runs YetiApplicationSignature as a separate JVM against a freshly built home
 * directory, a one-entry zip and its ".sig" properties, then checks the exit code and the merged
 * console output. The tests expect exit code 0 for a verified package, 2 when the service rejects
 * it and 1 when it is refused before any request. One in-process HTTP server answers every request
 * with the mutable answer field, appends each request to requests and keeps the last
 * Proxy-Authorization header. When a test reuses its server across runs, request indexes keep
 * growing, so later assertions read higher indexes.
 */
package com.ge.dspmicro.yetiappsignature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the program in a child JVM, as the edge machine does, against a signature service on 127.0.0.1 that
 * records each request ("URI body") and can also play an authenticating proxy.
 */
public class YetiApplicationSignatureTest {
	private static final String APP_SIG = "appName=myapp\nversion=1.0.0\npackageType=application\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private int port;
	/**
	 * Handler threads append while the test thread reads, so a copy-on-write list is used.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * Overwritten by every request, including with null, so it holds only the latest request's
	 * header.
	 */
	private volatile String proxyAuthorization;
	/**
	 * Read on the server's thread; it becomes the body of every 200 reply.
	 */
	private volatile String answer = "true";
	private String output;

	@Before
	public void startService() throws IOException {
		// Port 0 lets the OS pick a free port, which is read back once the server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The "\A" delimiter makes the whole body one token; an empty body yields no token and
			// is recorded as "".
			Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
			requests.add(exchange.getRequestURI() + " " + (scanner.hasNext() ? scanner.next() : ""));
			proxyAuthorization = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
			// An absolute request URI means the client sent it in proxy form. Without credentials
			// it gets a 407 challenge, so a proxied call shows up as two requests: the challenged
			// one and the authorized retry.
			if (exchange.getRequestURI().isAbsolute() && proxyAuthorization == null) {
				exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
				// A length of -1 sends no response body.
				exchange.sendResponseHeaders(407, -1);
			} else {
				byte[] body = answer.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		port = server.getAddress().getPort();
	}

	@After
	public void stopService() {
		server.stop(0);
	}

	@Test
	public void verifiesApplicationPackage() throws Exception {
		File home = home("http://127.0.0.1:" + port + "/v1/app/verify", null);
		File zip = zip("readme.txt", APP_SIG);
		String hash = Base64.getEncoder()
				.encodeToString(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(zip.toPath())));

		assertEquals(0, run(home, zip));
		assertTrue(output, output.contains("Success: Package verified"));
		// The expected hash is the Base64 SHA-256 of the zip bytes, URL-encoded because Base64 can
		// contain '+', '/' and '='.
		assertEquals("/v1/app/verify name=myapp&version=1.0.0&hash=" + URLEncoder.encode(hash, "UTF-8"),
				requests.get(0));
		// A successful run leaves no ".sig" beside the zip, so it is written again before each
		// later run.
		assertFalse(new File(zip + ".sig").exists());

		answer = "false";
		sig(zip, APP_SIG);
		assertEquals(2, run(home, zip));
		assertTrue(output, output.contains("Failure: Package could not be verified"));
	}

	@Test
	public void verifiesConfigurationPackage() throws Exception {
		File home = home("http://127.0.0.1:" + port + "/v1/app/verify", null);
		File zip = zip("settings.xml",
				"appName=mycfg\nversion=2.0\npackageType=configuration\ndeviceId=edge-01\nrevision=7\n");

		assertEquals(0, run(home, zip));
		// The configured URL ends in /v1/app/verify, yet a configuration package is expected at
		// /v1/config/verify.
		assertTrue(requests.get(0), requests.get(0).startsWith("/v1/config/verify name=mycfg&version=2.0&hash="));
		assertTrue(requests.get(0), requests.get(0).endsWith("&deviceId=edge-01&revision=7"));
	}

	@Test
	public void reachesServiceThroughProxyWithCredentials() throws Exception {
		// The proxy points at the test server itself, so it acts as both proxy and service. The
		// exceptions value is left open so each run can append its own list.
		String proxy = "proxy.enabled=B\"true\"\nproxy.host=\"127.0.0.1\"\nproxy.port=I\"" + port
				+ "\"\nproxy.user=\"yeti\"\nproxy.password=\"secret\"\nproxy.exceptions=";
		File zip = zip("readme.txt", APP_SIG);

		// Index 0 is the challenged request and index 1 is the retry that carried the credentials.
		assertEquals(0, run(home("http://signature.invalid/v1/app/verify", proxy + "[\"localhost\"]"), zip));
		assertEquals(2, requests.size());
		assertTrue(requests.get(1), requests.get(1).startsWith("http://signature.invalid/v1/app/verify name=myapp"));
		assertEquals("Basic " + Base64.getEncoder().encodeToString("yeti:secret".getBytes(StandardCharsets.UTF_8)),
				proxyAuthorization);

		sig(zip, APP_SIG);
		assertEquals(0, run(home("http://127.0.0.1:" + port + "/v1/app/verify",
				proxy + "[\"localhost\",\"127.0.0.1\"]"), zip));
		assertTrue(requests.get(2), requests.get(2).startsWith("/v1/app/verify "));

		sig(zip, APP_SIG);
		// Cutting at the last newline drops the exceptions entry. The new process is challenged
		// again, so its authorized request lands at index 4.
		assertEquals(0, run(home("http://signature.invalid/v1/app/verify",
				proxy.substring(0, proxy.lastIndexOf('\n'))), zip));
		assertTrue(requests.get(4), requests.get(4).startsWith("http://signature.invalid/v1/app/verify name=myapp"));
	}

	@Test
	public void refusesPackages() throws Exception {
		File home = home("http://127.0.0.1:" + port + "/v1/app/verify", null);

		assertEquals(1, run(home, zip("../x", APP_SIG)));
		assertTrue(output, output.contains("Failure: Entries in the package may contain malicious path traversal"));

		File zip = zip("readme.txt", null);
		assertEquals(1, run(home, zip));
		assertTrue(output, output.contains("Missing the signature file required to validate the package."));

		sig(zip, "appName=myapp\nversion=\npackageType=application\n");
		assertEquals(1, run(home, zip));
		assertTrue(output, output.contains("Failure: Application missing valid version number"));

		sig(zip, APP_SIG);
		// An empty folder has no configuration/machine directory, so the identity file is absent.
		assertEquals(1, run(folder.newFolder(), zip));
		assertTrue(output, output.contains("Missing the predix identity configuration file"));

		assertEquals(1, run(home("", null), zip));
		assertTrue(output, output.contains("Failure: Missing configuration for application signature service."));
		// None of the refusals above may have reached the service.
		assertTrue(requests.toString(), requests.isEmpty());
	}

	/**
	 * Builds home/configuration/machine and returns home. The URL is quoted in the identity
	 * config, and the proxy file is written only when a proxyConfig is given.
	 */
	private File home(String signatureUrl, String proxyConfig) throws IOException {
		File machine = new File(folder.newFolder(), "configuration/machine");
		machine.mkdirs();
		write(new File(machine, "com.ge.dspmicro.predixcloud.identity.config"),
				"com.ge.dspmicro.predixcloud.identity.yeti.signature.url=\"" + signatureUrl + "\"\n");
		if (proxyConfig != null) {
			write(new File(machine, "org.apache.http.proxyconfigurator-0.config"), proxyConfig + "\n");
		}
		return machine.getParentFile().getParentFile();
	}

	private File zip(String entry, String sigProperties) throws IOException {
		File zip = folder.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry(entry));
			// The entry's content is the temp file's own name.
			out.write(zip.getName().getBytes(StandardCharsets.UTF_8));
		}
		if (sigProperties != null) {
			sig(zip, sigProperties);
		}
		return zip;
	}

	private void sig(File zip, String properties) throws IOException {
		// The signature file is the zip path with ".sig" appended.
		write(new File(zip + ".sig"), properties);
	}

	private void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private int run(File predixHome, File zip) throws Exception {
		// The child runs with the same JDK and classpath, works in the temp root and has stderr
		// merged into stdout.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), YetiApplicationSignature.class.getName(),
				predixHome.getPath(), zip.getPath()).directory(folder.getRoot()).redirectErrorStream(true).start();
		Scanner scanner = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A");
		// Output is read to end-of-stream before waitFor, so the child never blocks on a full
		// pipe.
		output = scanner.hasNext() ? scanner.next() : "";
		return process.waitFor();
	}
}
