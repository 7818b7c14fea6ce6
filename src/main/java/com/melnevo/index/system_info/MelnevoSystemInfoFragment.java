/*
 * Builds a fixed list of labelled system facts once, at construction: version, enabled components,
 * database and distribution settings, installation directory, custom check locations and counts,
 * worker counts and, when the service server runs, HTTP, HTTPS and logging settings. The
 * constructor calls the add methods in a set order, and each appends to the shared entries list,
 * so the display order follows that call order. Only the uptime is computed on each read:
 * convertToKeyValuePairs inserts it right after Version. If check counting or certificate loading
 * fails, the error is logged and the remaining facts are still collected.
 */
package com.melnevo.index.system_info;

import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.index.system_info.SystemLoadFragment;
import com.melnevo.commons.MelnevoInstallationUtils;
import com.melnevo.core.EStartableComponent;
import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.ConfigurationTemplateManager;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import com.melnevo.core.config.DistributionConfiguration;
import com.melnevo.core.config.ServerConfiguration;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.utils.VersionUtil;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.config.DatabaseConfiguration;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * System info fragment for general system information like Melnevo's version and configuration.
 */
@IndexValueClass
public class MelnevoSystemInfoFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Shared by every add method, and its order is the display order. convertToKeyValuePairs
	 * copies it, so the stored list never holds the Uptime row.
	 */
	private final List<SystemInfoEntry> entries = new ArrayList<>();

	/** Constructor. */
	public MelnevoSystemInfoFragment(ServerConfiguration configuration, IndexLayer indexLayer) throws StorageException {
		super(Long.MAX_VALUE);

		// Version must stay the first entry, because convertToKeyValuePairs inserts Uptime at
		// index 1 and relies on this position.
		entries.add(SystemInfoEntry.ofString("Version", VersionUtil.readMelnevoVersionDetails()));

		// Underscores in each enabled component name become spaces, and the names are joined with
		// ", ". The entry is added directly rather than through addNonEmpty, so it appears even
		// with an empty value when no component is enabled.
		entries.add(SystemInfoEntry.ofString("Started components", Stream.of(EStartableComponent.values())
				.filter(EStartableComponent::isEnabled).map(component -> StringUtils
						.toFirstUpper(component.name().replace('_', ' '))).collect(Collectors.joining(", "))));

		addDatabaseConfiguration(configuration.getDatabaseConfiguration());
		addDistributionLayerConfiguration(configuration.getDistributionConfiguration());
		// A StorageException from opening the global storage system propagates out of the
		// constructor, and no fragment is created.
		addInstallationDetails(indexLayer.openGlobalStorageSystem());
		addWorkerConfiguration(configuration);
		addServiceLayerConfiguration(configuration, indexLayer);
	}

	private void addDatabaseConfiguration(DatabaseConfiguration configuration) {
		addNonEmpty("Database", StringUtils.toFirstUpper(configuration.getDatabaseType().name()));

		// Cache size and directory are reported only for local-disk databases; other database
		// types show just their type.
		if (configuration.getDatabaseType().isLocalDiskBased()) {
			addNonEmpty("Database cache", SystemLoadFragment.convertToMB(configuration.getCacheSizeMB(),
					ByteUnit.MEBIBYTES));
			addNonEmpty("Database directory", configuration.getStorageDirectory().getAbsolutePath());
		}
	}

	private void addDistributionLayerConfiguration(DistributionConfiguration configuration) {
		// The LOCAL layer adds no row, so "Distribution layer" only appears for non-local setups.
		if (configuration.getLayer() == DistributionConfiguration.EDistributionLayer.LOCAL) {
			return;
		}
		addNonEmpty("Distribution layer", StringUtils.toFirstUpper(configuration.getLayer().name()));
	}

	private void addWorkerConfiguration(ServerConfiguration configuration) {
		// When the worker component is enabled, both counts are added directly, so they appear
		// even if zero.
		if (!EStartableComponent.WORKER.isEnabled()) {
			return;
		}

		entries.add(SystemInfoEntry.ofString("Default worker count", String.valueOf(configuration.getNumWorkers())));
		entries.add(SystemInfoEntry.ofString("Lightweight worker count",
				String.valueOf(configuration.getNumLightweightWorkers())));
	}

	private void addInstallationDetails(GlobalStorageSystem globalStorageSystem) {
		Optional<String> installationDirectory = MelnevoInstallationUtils.getInstallationDirectory().map(
				path -> path.toAbsolutePath().toString());
		// Falls back to "not specified", so this row is always present.
		addNonEmpty("Installation directory", installationDirectory.orElse("not specified"));

		addCheckLocations();
		addCheckCounts(globalStorageSystem);
	}

	private void addCheckLocations() {
		ListMap<String, CheckInfo> checksPerLocation = CheckRegistry.getInstance().getCustomChecksPerLocation();
		// With no custom checks at all, no "Custom checks" row is added.
		if (checksPerLocation.isEmpty()) {
			return;
		}

		// Locations are sorted by key, and each becomes a markdown bullet. A location "ext"
		// holding 3 checks gives "* ext (3 checks)". Escaping runs before the "* " prefix, so the
		// bullet marker itself stays unescaped.
		entries.add(
				SystemInfoEntry.ofMarkdown("Custom checks", checksPerLocation.entrySet().stream().sorted(Map.Entry.comparingByKey()).map(
						entry -> entry.getKey() + " (" + entry.getValue().size() + " checks)")
						.map(StringUtils::escapeMarkdownChars).map(s -> "* " + s)
						.collect(Collectors.joining("\n"))));
	}

	private void addCheckCounts(GlobalStorageSystem globalStorageSystem) {
		ConfigurationTemplateManager allDescriptors;
		try {
			// Requests templates for every language and every analysis tool in the default code
			// scope. If this fails, the method returns early and neither check-count row is added.
			allDescriptors = ConfigRegistry.getInstance().initializeConfigurationTemplateManager(
					CodeScopeAware.from(CodeScopeAware.DEFAULT_CODE_SCOPE, Set.of(ELanguage.values())),
					CodeScopeAware.from(CodeScopeAware.DEFAULT_CODE_SCOPE, Set.of(EAnalysisTool.values())),
					List.of(CodeScopeAware.DEFAULT_CODE_SCOPE), globalStorageSystem
			);
		} catch (ProjectConfigurationException e) {
			LOGGER.error("Error determining number of checks: {}", e.getMessage(), e);
			return;
		}

		int internalChecks = 0;
		int externalChecks = 0;
		int ownChecks = 0;
		// Flattens the findings provided by all configurations. The list keeps duplicates, so a
		// descriptor provided by two configurations is counted twice.
		List<FindingDescriptor> descriptors = allDescriptors.getAllConfigurations().values()
				.stream()
				.flatMap(config -> config.getProvidedFindings(CodeScopeAware.DEFAULT_CODE_SCOPE).stream()).toList();
		for (FindingDescriptor findingDescriptor : descriptors) {
			if (findingDescriptor.getTool().isInternal()) {
				internalChecks++;
			} else {
				externalChecks++;
			}
			// MELNEVO-tool descriptors are also counted as internal, so ownChecks is a subset of
			// internalChecks. Example: 40 internal, 25 of them MELNEVO, gives "40 (25 core
			// checks)".
			if (findingDescriptor.getTool() == EAnalysisTool.MELNEVO) {
				ownChecks++;
			}
		}

		addNonEmpty("Internal Checks", internalChecks + " (" + ownChecks + " core checks)");
		addNonEmpty("External Checks", String.valueOf(externalChecks));
	}

	private void addServiceLayerConfiguration(ServerConfiguration configuration, IndexLayer indexLayer) {
		// None of the service rows below appear unless the service server component is enabled.
		if (!EStartableComponent.SERVICE_SERVER.isEnabled()) {
			return;
		}

		addNonEmpty("Bind hostname", configuration.getBindHostname());
		addNonEmpty("URL prefix", configuration.getUrlPrefix());
		// Unlike HTTPS, an unconfigured HTTP port is shown as "disabled" rather than omitted.
		if (configuration.isHttpConfigured()) {
			addNonEmpty("HTTP port", Integer.toString(configuration.getHttpPort()));
		} else {
			addNonEmpty("HTTP port", "disabled");
		}
		if (configuration.isHttpsConfigured()) {
			addNonEmpty("HTTPS port", Integer.toString(configuration.getHttpsPort()));
			addNonEmpty("HTTPS keystore path", configuration.getKeyStorePath());
			addHttpsCertificateInformation(configuration, indexLayer);
		}

		addNonEmpty("Service log level", StringUtils.toFirstUpper(configuration.getServiceLogLevel().name()));
		addNonEmpty("User-level logging", Boolean.toString(configuration.isServiceLogIncludeUsers()));
	}

	private void addHttpsCertificateInformation(ServerConfiguration configuration, IndexLayer indexLayer) {
		// Starts with the alias, so the HTTPS certificate row appears even when the keystore
		// cannot be loaded. Subject and expiry are appended only for X.509 certificates.
		String certificateInfo = "Alias: " + configuration.getCertificateAlias();
		try {
			KeyStore keyStore = configuration.loadHttpsKeyStore();
			Certificate certificate = keyStore.getCertificate(configuration.getCertificateAlias());
			if (certificate instanceof X509Certificate x509Certificate) {
				certificateInfo += ", issued to: " + x509Certificate.getSubjectX500Principal().getName();

				Date notAfter = x509Certificate.getNotAfter();
				certificateInfo += ", valid until: " + DateTimeUtils.getUiFormattedDateString(notAfter.getTime());

				// As a side effect of building the fragment, the certificate expiry in epoch
				// milliseconds is stored in the meta index.
				indexLayer.openMetaIndex().setLongValue("server-certificate-valid-date", notAfter.getTime());
			} else {
				// A null certificate, such as when the alias is absent from the keystore, is
				// logged with a null class.
				LOGGER.warn("Unexpected type of certificate: {}", certificate == null ? null : certificate.getClass());
			}
		} catch (IOException | KeyStoreException | StorageException e) {
			// After any of these errors, the row is still added below with whatever text was built
			// so far.
			LOGGER.error("Error loading server certificate: {}", e.getMessage(), e);
		}
		addNonEmpty("HTTPS certificate", certificateInfo);
	}

	private void addNonEmpty(String name, String value) {
		// Rows whose value is empty are dropped silently.
		if (!StringUtils.isEmpty(value)) {
			entries.add(SystemInfoEntry.ofString(name, value));
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getFragmentCaption() {
		return "Melnevo Version and Configuration";
	}

	/** {@inheritDoc} */
	@Override
	public int getFragmentOrder() {
		return 2;
	}

	/** {@inheritDoc} */
	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>(entries);
		// Measured on every call from the base class creation time to now, so the value grows
		// between reads while the stored entries stay fixed.
		result.add(1, SystemInfoEntry.ofString("Uptime",
				formatDuration(Duration.between(getCreatedAt(), DateTimeUtils.now()))));
		return result;
	}

	/**
	 * Day and hour parts are omitted when zero, minutes are always shown, and a trailing space
	 * remains. For example, 1 day 0 hours 5 minutes gives "1 days 5 minutes ", and 40 seconds
	 * gives "0 minutes ".
	 */
	private static String formatDuration(Duration duration) {
		StringBuilder result = new StringBuilder();
		long days = duration.toDaysPart();
		if (days > 0) {
			result.append(days).append(" days ");
		}
		long hours = duration.toHoursPart();
		if (hours > 0) {
			result.append(hours).append(" hours ");
		}
		long minutes = duration.toMinutesPart();
		result.append(minutes).append(" minutes ");
		return result.toString();
	}
}
