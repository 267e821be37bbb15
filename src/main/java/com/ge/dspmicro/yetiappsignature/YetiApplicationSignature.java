/*
 * Checks that a downloaded package zip is genuine before it is installed. It reads the signature
 * service URL from the identity configuration under the home directory, then optional proxy
 * settings, then the package's companion .sig properties, and then hashes the zip. It asks the
 * service whether the hash, name and version match. Each step needs a value from an earlier one,
 * so the order is fixed. Setup failures print a message and exit with status 1. The service's
 * answer gives exit 0 on acceptance or 2 on rejection.
 */
package com.ge.dspmicro.yetiappsignature;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

/**
 * Main class entry point for Yeti application/configuration signature verification function.
 * Expects the predix home directory and the package zip file as arguments.
 */
public class YetiApplicationSignature {
	/**
	 * The home directory is joined to these paths by plain concatenation, so each starts with a
	 * separator; "/opt/home" becomes "/opt/home/configuration/machine/...config".
	 */
	private static final String PREDIX_IDENTITY_CONFIGURATION = File.separator + "configuration" + File.separator
			+ "machine" + File.separator + "com.ge.dspmicro.predixcloud.identity.config";
	private static final String PREDIX_PROXY_CONFIGURATION = File.separator + "configuration" + File.separator
			+ "machine" + File.separator + "org.apache.http.proxyconfigurator-0.config";

	public static void main(String [] args) {
		YetiApplicationSignature application = new YetiApplicationSignature();
		// No argument count check is made: index 0 is the home directory and index 1 is the zip
		// path.
		String predixHome = args[0];
		String zipFile = args[1];
		application.init(predixHome, zipFile);
	}

	private void init(String predixHome, String zipFile) {
		String signatureUrl = null;
		try {
			signatureUrl = YetiApplicationSignatureUtilities
					.getSignatureUrl(predixHome + PREDIX_IDENTITY_CONFIGURATION);
		} catch (IOException e1) {
			System.out.println(
					"Missing the predix identity configuration file containing the signature validation service url. This is required. Exiting.");
			System.exit(1);
		}
		// getSignatureUrl strips surrounding quotes, so an absent key arrives here as an empty
		// string rather than null.
		if (signatureUrl == null || signatureUrl.isEmpty()) {
			System.out.println(
					"Failure: Missing configuration for application signature service.  Cannot verify application.  Installation failed");
			System.exit(1);
		}
		Properties proxyProps = null;
		try {
			// A null result means no proxy is used and the service is contacted directly.
			proxyProps = YetiApplicationSignatureUtilities
					.getProxy(predixHome + PREDIX_PROXY_CONFIGURATION, signatureUrl);
		} catch (MalformedURLException e1) {
			System.out.println("Failure: Proxy URL malformed.");
			System.exit(1);
		}
		Properties sigProps = null;
		try {
			// readSigFile deletes the .sig file after loading it, so repeating the run on the same
			// zip stops here.
			sigProps = YetiApplicationSignatureUtilities.readSigFile(zipFile);
		} catch (IOException e) {
			System.out.println(
					"Missing the signature file required to validate the package.  This should be pushed from the cloud. Exiting.");
			System.exit(1);
		}
		if (sigProps == null) {
			System.out.println(
					"Missing the signature file required to validate the package.  This should be pushed from the cloud. Exiting.");
			System.exit(1);
		}

		String version = (String) sigProps.get("version");
		if (version == null || version.equals("error") || version.isEmpty()) {
			System.out.println("Failure: Application missing valid version number: appname-x.x.x.zip");
			System.exit(1);
		}
		String sha = null;
		try {
			// Entry names are checked before hashing, so sha is only computed for a package whose
			// entries stay under the working directory.
			if (YetiApplicationSignatureUtilities.checkPathTraversal(zipFile)) {
				sha = YetiApplicationSignatureUtilities.createSHA(zipFile);
			} else {
				System.out.println("Failure: Entries in the package may contain malicious path traversal characters");
				System.exit(1);
			}
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Failure: Unable to calculate signature");
			System.exit(1);
		} catch (IOException e) {
			System.out.println("Failure: Could not read the package");
			System.exit(1);
		}

		// Exit status 2, rather than 1, separates a rejection by the service from local setup
		// failures.
		if (YetiApplicationSignatureUtilities.verifyAppSignature(sha, sigProps, signatureUrl, proxyProps)) {
			System.out.println("Success: Package verified");
			System.exit(0);
		} else {
			System.out.println("Failure: Package could not be verified");
			System.exit(2);
		}
	}
}
