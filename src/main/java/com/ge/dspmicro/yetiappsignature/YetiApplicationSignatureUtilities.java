/*
 * Static helpers for the verification entry point. Configuration files store values quoted, so the
 * helpers cut off the first and last characters. getProxy reduces the proxy file to null (connect
 * directly) or to properties holding an unquoted host, port, user and password. verifyAppSignature
 * consumes those properties together with the SHA-256/Base64 hash from createSHA and the .sig
 * properties. It posts them as a form and treats a body of "true" as success.
 */
package com.ge.dspmicro.yetiappsignature;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class YetiApplicationSignatureUtilities {
	private static final String YETI_SIGNATURE_URL_KEY = "com.ge.dspmicro.predixcloud.identity.yeti.signature.url";
	private static final String PROXY_HOST_KEY = "proxy.host";
	private static final String PROXY_PORT_KEY = "proxy.port";
	private static final String PROXY_USER_KEY = "proxy.user";
	private static final String PROXY_PASS_KEY = "proxy.password";
	private static final String PROXY_BYPASS_KEY = "proxy.exceptions";
	private static final String PROXY_ENABLED_KEY = "proxy.enabled";

	public static Properties getProxy(String predixProxyConfig, String signatureUrl) throws MalformedURLException {
		Properties proxyProps = new Properties();
		try (FileInputStream fis = new FileInputStream(new File(predixProxyConfig))) {
			proxyProps.load(fis);
		} catch (IOException e) {
			System.out.println("Did not find the predix proxy configuration file.");
		}

		// Matches one letter, a double quote, then letters or digits, capturing the latter.
		// proxy.enabled=B"true" yields "true", and a port written I"8080" yields "8080". A plainly
		// quoted "true" does not match, so it counts as disabled.
		Pattern pattern = Pattern.compile("^[a-zA-Z]\"([a-zA-Z\\d]+)");
		Matcher mEnable = pattern.matcher(proxyProps.getProperty(PROXY_ENABLED_KEY, ""));
		String proxyEnable = mEnable.find() ? mEnable.group(1) : "false"; // If no group (first parentheses)
		// Boolean.valueOf is case-insensitive, so "TRUE" enables the proxy; any other captured
		// text disables it.
		if (!Boolean.valueOf(proxyEnable)) {
			return null;
		}
		// A malformed signature URL surfaces here as MalformedURLException, which the caller turns
		// into exit 1.
		String destinationHost = new URL(signatureUrl).getHost();
		// Get proxy bypass list
		String exceptionsAsString = proxyProps.getProperty(PROXY_BYPASS_KEY, "[]").trim();
		// Remove brackets
		exceptionsAsString = exceptionsAsString.substring(1, exceptionsAsString.length() - 1);
		// Collects runs of letters, digits and dots, so quotes, commas and spaces are dropped;
		// ["localhost", ".corp.net"] gives localhost and .corp.net.
		Pattern exceptions = Pattern.compile("([a-zA-Z\\d\\.]+)");
		Matcher m = exceptions.matcher(exceptionsAsString);
		List<String> except = new ArrayList<String>();
		while (m.find()) {
			except.add(m.group(1));
		}
		// Check if hostname is in list
		for (String exception : except) {
			// A leading dot marks a domain suffix, matched case-sensitively, so ".corp.net"
			// bypasses "sig.corp.net". Other entries must equal the host, ignoring case.
			if ((exception.startsWith(".") && destinationHost.endsWith(exception))
					|| exception.equalsIgnoreCase(destinationHost)) {
				return null;
			}
		}
		// The port uses the same letter-quote pattern as the enabled flag; no match leaves it
		// empty, and the proxy is then dropped.
		Matcher proxyPort = pattern.matcher(proxyProps.getProperty(PROXY_PORT_KEY));
		String portString = proxyPort.find() ? proxyPort.group(1) : "";
		String hostname = unQuoteProp(proxyProps.getProperty(PROXY_HOST_KEY));
		if (hostname.isEmpty() || portString.isEmpty()) {
			return null;
		}
		// Missing user or password entries are stored as empty strings, so getProxyCredentials can
		// trim them without null checks.
		proxyProps.setProperty(PROXY_USER_KEY, unQuoteProp(proxyProps.getProperty(PROXY_USER_KEY)));
		proxyProps.setProperty(PROXY_PASS_KEY, unQuoteProp(proxyProps.getProperty(PROXY_PASS_KEY)));
		proxyProps.setProperty(PROXY_PORT_KEY, portString);
		proxyProps.setProperty(PROXY_HOST_KEY, hostname);
		return proxyProps;

	}

	/**
	 * Strips the first and last character without checking that they are quotes: "\"proxy\""
	 * becomes "proxy". A null value becomes "".
	 */
	private static String unQuoteProp(String property) {
		if (null == property) {
			return "";
		}
		String unQuotedProp = property.substring(1, property.length() - 1);
		if (unQuotedProp.isEmpty()) {
			return "";
		}
		return unQuotedProp;
	}

	/**
	 * Both values are required; if either is blank, the proxy is still used, but without
	 * authentication.
	 */
	private static UsernamePasswordCredentials getProxyCredentials(Properties proxyProps) {
		String username = proxyProps.getProperty(PROXY_USER_KEY).trim();
		String password = proxyProps.getProperty(PROXY_PASS_KEY).trim();
		if (username.isEmpty() || password.isEmpty()) {
			System.out.println(
					"Either username or password was missing from proxy configuration file. Will not use an authenticated proxy.");
			return null;
		}
		return new UsernamePasswordCredentials(username, password);
	}

	public static String getSignatureUrl(String predixIdentityConfigPath) throws IOException {
		Properties identityProps = new Properties();
		try (FileInputStream fis = new FileInputStream(new File(predixIdentityConfigPath))) {
			identityProps.load(fis);
		}
		// The default is a pair of quotes, so stripping yields "" when the key is absent, which
		// the caller treats as missing.
		String signatureUrl = identityProps.getProperty(YETI_SIGNATURE_URL_KEY, "\"\"").trim();
		return signatureUrl.substring(1, signatureUrl.length() - 1);
	}

	/**
	 * Reads the zip path plus ".sig", for example app-1.0.0.zip.sig. If loading throws, the file
	 * is not deleted; otherwise it is removed once read.
	 */
	public static Properties readSigFile(String filename) throws IOException {
		String sigFileName = filename + ".sig";
		File sigFile = new File(sigFileName);
		Properties sigProps = new Properties();
		try (FileInputStream fis = new FileInputStream(sigFile)) {
			sigProps.load(fis);
		}
		sigFile.delete();
		return sigProps;
	}

	/**
	 * Returns true only when the response body, with its lines concatenated and then trimmed,
	 * equals "true". I/O errors are printed and give false.
	 */
	public static boolean verifyAppSignature(String sha, Properties sigProps, String signatureUrl,
			Properties proxyProps) {
		boolean verified = false;
		HttpClientBuilder clientBuilder = HttpClients.custom();
		if (null != proxyProps) {
			String proxyHost = proxyProps.getProperty(PROXY_HOST_KEY);
			int proxyPort = Integer.parseInt(proxyProps.getProperty(PROXY_PORT_KEY));
			clientBuilder.setProxy(new HttpHost(proxyHost, proxyPort));
			UsernamePasswordCredentials credentials = getProxyCredentials(proxyProps);
			if (credentials != null) {
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				// Credentials are scoped to the proxy's own host and port, so they are only
				// offered to the proxy.
				credsProvider.setCredentials(new AuthScope(proxyHost, proxyPort), credentials);
				clientBuilder.setDefaultCredentialsProvider(credsProvider);
				clientBuilder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
			}
		}
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("name", sigProps.getProperty("appName").trim()));
		nvps.add(new BasicNameValuePair("version", sigProps.getProperty("version").trim()));
		nvps.add(new BasicNameValuePair("hash", sha));
		String finalSignatureUrl = signatureUrl;
		if (sigProps.getProperty("packageType", "").trim().equals("configuration")) {
			nvps.add(new BasicNameValuePair("deviceId", sigProps.getProperty("deviceId").trim()));
			nvps.add(new BasicNameValuePair("revision", sigProps.getProperty("revision").trim()));
			finalSignatureUrl = signatureUrl.replace("/app/", "/config/");
		}
		HttpPost httpPost = new HttpPost(finalSignatureUrl);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			System.out.println("URL Encoding not supported.");
		}
		try (CloseableHttpClient httpclient = clientBuilder.build();
				CloseableHttpResponse response = httpclient.execute(httpPost);) {
			HttpEntity entity = response.getEntity();
			InputStream contentInputStream = entity.getContent();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(contentInputStream));
			StringBuilder responseText = new StringBuilder();
			String str;
			// Lines are appended without separators, so a body of "true\n" still compares as
			// "true".
			while ((str = bufferedReader.readLine()) != null) {
				responseText.append(str);
			}
			bufferedReader.close();
			if (responseText.toString().trim().equals("true")) {
				verified = true;
			}
			EntityUtils.consume(entity);
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
		return verified;
	}

	/**
	 * Streams the file in 1024-byte chunks; the 32-byte SHA-256 digest encodes to 44 Base64
	 * characters.
	 */
	public static String createSHA(String zipFilePathName)
			throws NoSuchAlgorithmException, FileNotFoundException, IOException {
		try (FileInputStream zipFile = new FileInputStream(zipFilePathName)) {
			byte[] zipBuffer = new byte[1024];
			int read;
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			do {
				read = zipFile.read(zipBuffer);
				// Only -1 ends the loop; a zero-length read simply adds nothing to the digest.
				if (read > 0) {
					messageDigest.update(zipBuffer, 0, read);
				}
			} while (read != -1);
			byte[] digest = messageDigest.digest();
			byte[] encodedSHA = Base64.encodeBase64(digest);
			return new String(encodedSHA);
		}
	}

	/**
	 * Entries are only listed, not extracted. Each name is resolved against the working directory
	 * and canonicalized, so "../evil" or "/etc/x" falls outside it and gives false.
	 */
	public static boolean checkPathTraversal(String zipFilePathName) throws IOException {
		FileInputStream fis = new FileInputStream(zipFilePathName);
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
		ZipEntry entry;
		// Relative entry names resolve against user.dir, so the base is canonicalized the same way
		// before comparison.
		String workingDirectory = new File(System.getProperty("user.dir")).getCanonicalPath();
		while ((entry = zis.getNextEntry()) != null) {
			File extractedFile = new File(entry.getName());
			// Compare whole path elements so that a sibling directory sharing a name prefix is rejected
			if (!extractedFile.getCanonicalFile().toPath().startsWith(Paths.get(workingDirectory))) {
				zis.close();
				return false;
			}
		}
		zis.close();
		return true;
	}
}
