package com.melnevo.index.repository.sap.abapsystem.importer.snc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Manages the SNC credentials (file "cred_v2" in the security directory given by the environment variable SECUDIR)
 * with the "sapgenpse" tool of the SAP crypto library, which lies beside the library. A credential makes a PSE file
 * usable for the operating system user of Melnevo; the PSE files are named after the SAP connections.
 */
public class SncCredentialsManager {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The environment variable holding the security directory. */
	private static final String SECURITY_DIRECTORY_VARIABLE = "SECUDIR";

	/** The extension of PSE files. */
	private static final String PSE_EXTENSION = ".pse";

	/** How long to wait for sapgenpse. */
	private static final long TIMEOUT_SECONDS = 60;

	/** The sapgenpse executable. */
	private final File sapgenpse;

	private SncCredentialsManager(File sapgenpse) {
		this.sapgenpse = sapgenpse;
	}

	/** Returns the manager for the SAP crypto library at the given path. */
	public static SncCredentialsManager getInstance(String serviceLibrary) throws SncException {
		File directory = new File(serviceLibrary).getAbsoluteFile().getParentFile();
		for (String name : List.of("sapgenpse", "sapgenpse.exe")) {
			File executable = new File(directory, name);
			if (executable.canExecute()) {
				return new SncCredentialsManager(executable);
			}
		}
		throw new SncException("The tool sapgenpse was not found beside the SNC library " + serviceLibrary + ".");
	}

	/**
	 * Registers all PSE files of the security directory in the credentials, if SNC with the SAP crypto library is
	 * configured by the environment. Failures are logged.
	 */
	public static void createSNCCredentials() {
		String serviceLibrary = SncUtils.getSncServiceLibraryFromEnvVar();
		String securityDirectory = System.getenv(SECURITY_DIRECTORY_VARIABLE);
		if (StringUtils.isEmpty(serviceLibrary) || StringUtils.isEmpty(securityDirectory)
				|| !SncUtils.isSapCryptoSncOsLibrary(serviceLibrary)) {
			return;
		}
		File[] pseFiles = new File(securityDirectory).listFiles(file -> file.getName().endsWith(PSE_EXTENSION));
		if (pseFiles == null) {
			LOGGER.warn("The SNC security directory {} cannot be read.", securityDirectory);
			return;
		}
		try {
			SncCredentialsManager manager = getInstance(serviceLibrary);
			for (File pseFile : pseFiles) {
				String connection = StringUtils.stripSuffix(pseFile.getName(), PSE_EXTENSION);
				if (!manager.isPseRegisteredInCredentials(connection)) {
					manager.runSapgenpse("seclogin", "-p", pseFile.getName(), "-O", System.getProperty("user.name"));
					LOGGER.info("Registered the PSE file {} in the SNC credentials.", pseFile);
				}
			}
		} catch (SncException e) {
			LOGGER.error("Could not create the SNC credentials: " + e.getMessage(), e);
		}
	}

	/** Returns whether the PSE file of the given SAP connection is registered in the credentials. */
	public boolean isPseRegisteredInCredentials(String connectionName) throws SncException {
		String pseFileName = connectionName + PSE_EXTENSION;
		return runSapgenpse("seclogin", "-l").stream().anyMatch(line -> line.contains(pseFileName));
	}

	/** Runs sapgenpse with the given arguments and returns its output lines. */
	private List<String> runSapgenpse(String... arguments) throws SncException {
		List<String> command = new ArrayList<>();
		command.add(sapgenpse.getAbsolutePath());
		command.addAll(List.of(arguments));
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			process.getOutputStream().close();
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				throw new SncException("sapgenpse did not finish within " + TIMEOUT_SECONDS + " seconds.");
			}
			if (process.exitValue() != 0) {
				throw new SncException("sapgenpse " + String.join(" ", arguments) + " failed: " + output);
			}
			return output.lines().toList();
		} catch (IOException e) {
			throw new SncException("Could not run sapgenpse: " + e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SncException("Interrupted while running sapgenpse.");
		}
	}
}
