package org.solmerio.engine.index.license;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

import com.melnevo.commons.MelnevoInstallationUtils;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Singleton class for access licensing information.
 * 
 */
public class LicenseManager {

	/**
	 * The name of the environment variable containing the license.
	 */
	private static final String TS_LICENSE_ENV_VARIABLE_NAME = "TS_LICENSE";

	/** Name of the file in which the license is stored. */
	public static final String LICENSE_FILE_NAME = "melnevo.license";

	/**
	 * Languages that should be allowed even if no license is present.
	 */
	private static final EnumSet<ELanguage> LICENSE_FREE_LANGUAGES = EnumSet
			.of(ELanguage.LINE);

	/** The only instance of this singleton class. */
	private static LicenseManager instance;

	/** The current license, or <code>null</code> if none is specified. */
	private License license = null;

	/** The source the license was read from, or <code>null</code>. */
	private LicenseSource source = null;

	/** The temporary file the license content was copied to by {@link #getOrCreateLicenseFile()}, if any. */
	private @Nullable File createdLicenseFile;

	/**
	 * If a license is provided, but considered invalid this error contains
	 * further details (possibly for multiple licenses).
	 */
	private final List<String> errors = new ArrayList<>();

	/** Constructor. Locates and reads the license. */
	private LicenseManager() {
		reloadLicense();
	}

	/**
	 * Locates the license from the first available source (the environment
	 * variable specified in {@link #TS_LICENSE_ENV_VARIABLE_NAME}, the license
	 * file in the configuration, the license resource, or the user's home
	 * directory), reads it and checks its signature and validity. Problems are
	 * recorded in the errors.
	 */
	public synchronized void reloadLicense() {
		// Both fields are reset first, so a failed reload leaves no license from an earlier
		// successful load.
		errors.clear();
		license = null;

		source = locateLicense().orElse(null);
		if (source == null) {
			errors.add("No license found!");
			return;
		}

		// try-with-resources closes the stream on every path, including the early returns.
		try (InputStream licenseStream = source.contentStream.get()) {
			// This local variable shadows the field. The field is only assigned after the
			// signature and validity checks pass, so a failing license is never published.
			License license = readLicenseFile(licenseStream);

			// The signature is checked before validity. A tampered file is therefore reported as
			// invalid even if its dates would also fail.
			if (!license.verifySignature()) {
				errors.add("Invalid signature in license file " + source.location);
				return;
			}

			if (!license.isValid()) {
				errors.add("License file " + source.location + " only valid from "
						+ license.getValidFrom() + " to "
						+ license.getValidTo());
				return;
			}

			this.license = license;
		} catch (IOException | LicenseException e) {
			errors.add("Error during license check of license file '"
					+ source.location + "': " + e.getMessage());
		}
	}

	/** Reads given license file and returns the {@link License}. */
	private License readLicenseFile(InputStream licenseFile)
			throws IOException, LicenseException {
		License license;
		// Parse errors from feature collections are appended to the shared errors list, alongside
		// the messages added by reloadLicense.
		license = License.read(licenseFile, errors);
		return license;
	}

	/** Tries to locate (but not parse) a license from all possible sources. */
	private static Optional<LicenseSource> locateLicense() {
		List<Supplier<LicenseSource>> sources = Arrays.asList(
				// license in environment variable
				LicenseSource.environment(TS_LICENSE_ENV_VARIABLE_NAME),
				// license specified in configuration
				LicenseSource.file(() -> MelnevoInstallationUtils.locateConfigFile(
						LICENSE_FILE_NAME)),
				// license as class path resource
				LicenseSource.resource(() -> Resource.asOptional(LicenseManager.class,
						LICENSE_FILE_NAME)),
				// license in the user's home directory
				LicenseSource.directory(FileSystemUtils.getUserHomeDir().getAbsolutePath()));
		// Suppliers are evaluated lazily in list order and the first non-null source wins. If that
		// source holds an invalid license, later sources are not tried.
		return sources.stream().map(Supplier::get).filter(Objects::nonNull).findFirst();
	}

	/** Returns the single instance of this class. */
	public static synchronized LicenseManager getInstance() {
		// The instance is created lazily on first access. Construction already loads the license.
		if (instance == null) {
			instance = new LicenseManager();
		}
		return instance;
	}

	/** Returns the license file. */
	public synchronized License getLicense() {
		// Expiration flags are refreshed so callers see the current state rather than the state at
		// load time.
		if (license != null) {
			license.updateExpiration();
		}
		return license;
	}

	/** Returns error messages. */
	public List<String> getErrors() {
		return CollectionUtils.asUnmodifiable(errors);
	}

	/**
	 * Checks whether SolmeRio is licensed for the provided {@link ELanguage}.
	 */
	public synchronized boolean isLicensed(ELanguage language) {
		// License-free languages still require some valid license. Without one, this returns false
		// even for them.
		return validLicenseFound() && (license.getLanguages().contains(language)
				|| LICENSE_FREE_LANGUAGES.contains(language));
	}

	/**
	 * Checks whether a valid license is found.
	 */
	private synchronized boolean validLicenseFound() {
		return license != null && license.isValid();
	}

	/**
	 * Checks whether SolmeRio is licensed for the provided
	 * {@link ERepositoryConnector}.
	 */
	public synchronized boolean isLicensed(
			ERepositoryConnector repositoryConnector) {
		return validLicenseFound()
				&& license.getRepositoryConnectors().contains(repositoryConnector);
	}

	/**
	 * Checks whether SolmeRio is licensed for the provided {@link EIssueTracker}.
	 */
	public synchronized boolean isLicensed(EIssueTracker issueTracker) {
		return validLicenseFound() && license.getIssueTrackers().contains(issueTracker);
	}

	/**
	 * Checks whether SolmeRio is licensed for the provided
	 * {@link ERequirementsManagementTool}. Requirements management tools are
	 * always licensed.
	 */
	public synchronized boolean isLicensed(
			ERequirementsManagementTool requirementsManagementTool) {
		return true;
	}

	/**
	 * Checks whether LDAP is licensed or not. This does not mean LDAP needs to
	 * be configured. It only means if it could potentially be set up.
	 */
	public synchronized boolean isLDAPLicensed() {
		return validLicenseFound() && license.isLDAP();
	}

	/**
	 * Checks whether audits are licensed or not.
	 */
	public synchronized boolean isAuditLicensed() {
		return validLicenseFound() && license.isAudit();
	}

	/**
	 * Checks whether taint analysis is licensed or not.
	 */
	public synchronized boolean isTaintAnalysisLicensed() {
		return validLicenseFound() && license.isTaintAnalysisLicensed();
	}

	/** Checks whether Cppcheck Premium is licensed or not. */
	public synchronized boolean isCppcheckPremiumLicensed() {
		return validLicenseFound() && license.isCppcheckPremiumLicensed();
	}

	/**
	 * Returns a file holding the valid license: the file it was read from, or else a temporary file that its content
	 * is copied to (e.g. if it came from the environment). Returns null if no valid license was found.
	 */
	public synchronized @Nullable File getOrCreateLicenseFile() throws IOException {
		if (!validLicenseFound()) {
			return null;
		}
		File file = new File(source.location);
		if (file.isFile()) {
			return file;
		}
		if (createdLicenseFile == null || !createdLicenseFile.isFile()) {
			createdLicenseFile = File.createTempFile("melnevo", ".license");
			createdLicenseFile.deleteOnExit();
			try (InputStream content = source.contentStream.get()) {
				Files.copy(content, createdLicenseFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return createdLicenseFile;
	}

	/**
	 * Returns the location of the license or null if no license was found.
	 */
	public synchronized String getLicenseLocation() {
		if (source != null) {
			return source.location;
		}
		return null;
	}

	/**
	 * Checks whether the number of users exceeds the number allowed by the
	 * license.
	 */
	public synchronized boolean isUserLimitExceeded(int userCount) {
		if (validLicenseFound()) {
			// Without a valid license, at most five users are allowed. With one, the licensed
			// number is an inclusive upper bound.
			return userCount > license.getNumUsers();
		}
		// If there is no license, we still allow five users. After this limit,
		// we require a valid license.
		return userCount > 5;
	}

	/** A location of a license together with a way to read its content. */
	private static class LicenseSource {

		private final String location;

		private final CollectionUtils.SupplierWithException<InputStream, IOException> contentStream;

		private LicenseSource(String location,
				CollectionUtils.SupplierWithException<InputStream, IOException> contentStream) {
			this.location = location;
			this.contentStream = contentStream;
		}

		private static Supplier<LicenseSource> environment(String environmentVariable) {
			return () -> {
				String license = System.getenv(environmentVariable);
				if (StringUtils.isEmpty(license)) {
					return null;
				}
				// The variable is read again when the stream is opened, not captured here. The
				// reported location is always the fixed label.
				return new LicenseSource("$TS_LICENSE", () -> StringUtils.toInputStream(System.getenv("TS_LICENSE")));
			};
		}

		private static Supplier<LicenseSource> directory(String directory) {
			return () -> {
				// An empty directory path yields no source, so the next candidate is tried.
				if (StringUtils.isEmpty(directory)) {
					return null;
				}
				return file(new File(directory, LicenseManager.LICENSE_FILE_NAME));
			};
		}

		private static Supplier<LicenseSource> file(Supplier<Optional<File>> license) {
			// The file lookup is deferred until the supplier is invoked, so config lookup only
			// happens if earlier sources found nothing.
			return () -> license.get().map(LicenseSource::file).orElse(null);
		}

		private static Supplier<LicenseSource> resource(Supplier<Optional<Resource>> resource) {
			return () -> resource.get()
					.map(license -> new LicenseSource(license.getUrl().toString(), license::getAsStream))
					.orElse(null);
		}

		private static LicenseSource file(File license) {
			// An unreadable or missing file yields null, so locateLicense moves on to the next
			// source instead of failing.
			if (!license.canRead()) {
				return null;
			}
			return new LicenseSource(license.getAbsolutePath(), () -> new FileInputStream(license));
		}
	}
}
