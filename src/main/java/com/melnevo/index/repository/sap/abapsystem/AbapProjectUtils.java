package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersion;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersionIndex;
import com.melnevo.index.repository.sap.abapsystem.repository.AbapChangeSynchronizer;

import jakarta.ws.rs.InternalServerErrorException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

public final class AbapProjectUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Pattern that is used to extract the configuration ID from the URI of a git connector that pulls from abapgit.
	 */
	private static final Pattern CONFIGURATION_ID_PATTERN = Pattern.compile("^.*/sap.abap.system/(.*?)/git");

	/** Using this version in case abap version couldn't be discovered automatically. */
	public static final String DEFAULT_ABAPLINT_ANALYSIS_VERSION = "v740sp08";
	/** Matches IDs with exactly three alphanum characters starting with a letter, e.g. "E11". */
	@VisibleForTesting
	public static final Pattern IS_LIKELY_SAP_SYSTEM_ID_PATTERN = Pattern.compile("^[A-Z][A-Z0-9]{2}$");

	/** Constructor. */
	private AbapProjectUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Resolves the SAP configuration IDs for the given project, i.e., the configuration IDs of all linked ABAP git
	 * connectors.
	 */
	public static Map<String, IncludeExcludeAntPatternSupport> resolveSapConfigurationIdsWithNamespacesForProject(
			ExternalAccountIndex externalAccountIndex, MetaIndex metaIndex) throws StorageException {
		// Connectors are visited in configuration order, and a later connector with the same
		// configuration ID replaces the earlier entry, so only the last one's include and exclude
		// namespaces are kept.
		ProjectConfiguration projectConfig = ProjectConfigurationUtils.getProjectConfiguration(metaIndex);
		Map<String, IncludeExcludeAntPatternSupport> configurationIdsWithNamespaces = new HashMap<>();
		for (ConnectorConfiguration connector : projectConfig.getConnectors()) {
			Optional<String> configurationId = parseSapConfigurationId(connector, externalAccountIndex);
			// An ABAP git connector without an "SAP connection" value gives an empty Optional, and
			// an empty string is skipped here as well, so neither becomes a key.
			if (!configurationId.isEmpty() && !StringUtils.isEmpty(configurationId.get())) {
				// The first argument is passed as false. Include and exclude lists come from the
				// connector's file-name options, reduced to ABAP namespaces.
				IncludeExcludeAntPatternSupport includesAndExcludes = new IncludeExcludeAntPatternSupport(false,
						parseAbapNamespace(connector.getOptionValue("Included file names")),
						parseAbapNamespace(connector.getOptionValue("Excluded file names")));
				configurationIdsWithNamespaces.put(configurationId.get(), includesAndExcludes);
			}
		}
		return configurationIdsWithNamespaces;
	}

	/**
	 * Resolves the SAP configuration IDs for the given project, i.e., the configuration IDs of all linked ABAP git
	 * connectors. Unlike {@link #resolveSapConfigurationIdsWithNamespacesForProject}, this method does not resolve the
	 * included/excluded namespaces.
	 */
	public static Set<String> resolveSapConfigurationIdsForProject(ExternalAccountIndex externalAccountIndex,
			MetaIndex metaIndex) throws StorageException {
		// A set is used, so two connectors that point to the same configuration ID count once.
		Set<String> sapConfigIds = new HashSet<>();
		ProjectConfiguration projectConfig = ProjectConfigurationUtils.getProjectConfiguration(metaIndex);
		for (ConnectorConfiguration connector : projectConfig.getConnectors()) {
			Optional<String> configurationId = parseSapConfigurationId(connector, externalAccountIndex);
			if (configurationId.isPresent() && !StringUtils.isEmpty(configurationId.get())) {
				sapConfigIds.add(configurationId.get());
			}
		}
		return sapConfigIds;
	}

	/**
	 * Parses the SAP configuration ID from an ABAP VCS connector configuration or returns an empty {@link Optional}, if
	 * the connector does not refer to an ABAP configuration or the configuration ID cannot be retrieved.
	 */
	private static Optional<String> parseSapConfigurationId(ConnectorConfiguration connectorConfiguration,
			ExternalAccountIndex externalAccountIndex) throws StorageException {
		String accountIdentifier;
		String pathSuffix;
		String uri;
		// ABAP git connectors name the configuration directly. Plain git connectors only qualify
		// when their account URI plus path suffix contains the "sap.abap.system/<id>/git" segment.
		if (connectorConfiguration.isRepositoryType(ERepositoryConnector.ABAP_GIT)) {
			return Optional.ofNullable(
					connectorConfiguration.getOptionValue("SAP connection"));
		} else if (connectorConfiguration.isRepositoryType(ERepositoryConnector.GIT)) {
			// A git connector without an "Account" option fails here with a NullPointerException.
			// An unknown account fails with an InternalServerErrorException instead of being
			// skipped.
			accountIdentifier = Objects.requireNonNull(
					connectorConfiguration.getOptionValue("Account"));
			ExternalAccount externalAccount = externalAccountIndex.getExternalAccount(accountIdentifier)
					.orElseThrow(() -> new InternalServerErrorException(
							"No external accounts " + accountIdentifier + " found."));
			pathSuffix = connectorConfiguration.getOptionValue("Path suffix");
			uri = UniformPathUtils.normalizeAllSeparators(StringUtils.ensureEndsWith(externalAccount.uri, "/")
					+ pathSuffix);
			// Because the pattern starts with a greedy "^.*", the last "/sap.abap.system/" segment
			// in the URI is the one whose ID is taken.
			Matcher matcher = CONFIGURATION_ID_PATTERN.matcher(uri);
			if (matcher.find()) {
				return Optional.ofNullable(matcher.group(1));
			}
		}
		return Optional.empty();
	}

	/**
	 * Parses all supported namespaces from a String representation of a list of ABAP include or exclude specifications
	 * 
	 */
	@VisibleForTesting
	static List<String> parseAbapNamespace(String filesPattern) {
		if (StringUtils.isEmpty(filesPattern)) {
			return CollectionUtils.emptyList();
		}

		// Patterns may be separated by commas, carriage returns or line feeds. Blank pieces this
		// produces are dropped further down because they match neither ABAP suffix.
		String[] filePatterns = filesPattern.split("[,\\r\\n]");

		// Lines starting with "#" are treated as comments. Only patterns ending in "*.abap" or
		// "**" can name a namespace.
		Predicate<String> isAbapFilePattern = pattern -> !pattern.startsWith("#")
				&& (pattern.endsWith("*.abap") || pattern.endsWith("**"));
		// The namespace is everything before the first '*', with '!' turned into '/' and repeated
		// slashes collapsed. For example, "!abc!**" becomes "/abc/".
		Function<String, String> parseNamespace = pattern -> pattern.substring(0, pattern.indexOf('*'))
				.replace('!', '/').replaceAll("\\/+", "/");

		return Arrays.stream(filePatterns).map(String::trim).map(String::toLowerCase)
				.map(pattern -> StringUtils.stripPrefix(pattern, "**/")).filter(isAbapFilePattern)
				.map(parseNamespace)
				.map(String::toUpperCase).filter(namespace -> !namespace.isEmpty()).distinct()
				.collect(Collectors.toList());

	}

	/**
	 * Gets a list of all projects that are linked to an ABAP repository matching the given configuration-repository ID
	 * and the visible projects.
	 * 
	 * @return A list of the public project IDs of all matching projects or the empty list if no match is found. The IDs
	 *         are sorted.
	 */
	public static List<PublicProjectId> getProjects(String sapSystemId, IndexLayer indexLayer,
			ServicePermissions permissions) throws StorageException {
		List<PublicProjectId> projects = new ArrayList<>();

		for (ProjectInfo project : permissions.getVisibleProjects()) {
			// Projects without a resolvable SAP system ID compare as null. A null sapSystemId
			// argument therefore matches exactly those projects.
			String sapSystemIdFromProject = getSapSystemIdFromConnector(project, indexLayer).orElse(null);
			if (Objects.equals(sapSystemIdFromProject, sapSystemId)) {
				projects.add(project.getPrimaryPublicId());
			}
		}

		// Sorting keeps the result order independent of the order in which visible projects are
		// returned.
		Collections.sort(projects);
		return projects;
	}

	/**
	 * Gets the {@code sapSystemId} from the first available ABAP connector configuration for the given project.
	 *
	 * @return project {@code sapSystemId} or {@link Optional#empty()} if no ABAP configuration is present.
	 */
	public static Optional<String> getSapSystemIdFromConnector(ProjectInfo projectInfo, IndexLayer indexLayer)
			throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(projectInfo, indexLayer);
		ExternalAccountIndex externalAccountIndex = indexLayer.openGlobalIndex(ExternalAccountIndex.class);
		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);

		// Only the first connector that yields a configuration ID is used. Its result is returned
		// even when it is empty, and later connectors are not examined.
		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
			String configurationId = parseSapConfigurationId(connectorConfiguration, externalAccountIndex).orElse(null);

			if (configurationId != null) {
				Optional<String> sapSystemId = getSapSystemIdFromGlobalSapSettings(configurationId, serverOptionIndex);
				// When the global SAP settings give no system ID, a configuration ID shaped like
				// one, such as "E11", is used directly. An ID like "my-system" leads to an empty
				// result.
				if (sapSystemId.isEmpty()
						&& IS_LIKELY_SAP_SYSTEM_ID_PATTERN.matcher(configurationId).matches()) {
					sapSystemId = Optional.of(configurationId);
				}
				return sapSystemId;
			}
		}

		return Optional.empty();
	}

	/**
	 * Retrieves the {@code sapSystemId} of the ABAP system represented by the {@code configurationId} from the global
	 * SAP settings.
	 *
	 * @return the {@code sapSystemId} or {@link Optional#empty()} if the configuration is not found.
	 */
	private static Optional<String> getSapSystemIdFromGlobalSapSettings(
			String configurationId, ServerOptionIndex serverOptionIndex) throws StorageException {
		AbapSystemDescription sapServerOption = getAbapSystemDescriptionFromGlobalSettings(configurationId,
				serverOptionIndex);

		// server option was found and is not empty
		if (sapServerOption != null && !sapServerOption.jcoR3Name.isEmpty()) {
			return Optional.of(sapServerOption.jcoR3Name);
		}
		return Optional.empty();
	}

	/**
	 * Returns the ABAP system description of the given {@code configurationId} from the server option index, or
	 * {@code null} if it does not exist.
	 */
	private static @Nullable AbapSystemDescription getAbapSystemDescriptionFromGlobalSettings(
			String configurationId, ServerOptionIndex serverOptionIndex) throws StorageException {
		return ServerOptionRegistry.getInstance().getOption("server", "sap.abap.system",
				configurationId, AbapSystemDescription.class, serverOptionIndex);
	}

	/** Schedules updates for all projects using the specified {@code sapConnectionIdentifier}. */
	public static boolean updateProjects(String sapConnectionIdentifier, IndexLayer indexLayer)
			throws StorageException {
		boolean isAnyProjectUpdated = false;
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			ProjectConfiguration projectConfig = ProjectUtils.retrieveProjectConfig(projectInfo, indexLayer);
			for (ConnectorConfiguration connectorConfiguration : projectConfig.getConnectors()) {
				// Only ABAP git connectors are matched here. Git connectors that reach the system
				// through their URI are not scheduled by this method.
				if (connectorConfiguration.isRepositoryType(ERepositoryConnector.ABAP_GIT)
						&& sapConnectionIdentifier.equals(connectorConfiguration.getOptionValue(
								"SAP connection"))) {
					// The trigger is keyed by connector identifier, so each matching connector in
					// a project gets its own synchronizer run.
					TriggerId<AbapChangeSynchronizer> triggerId = TriggerId
							.ofChangeSynchronizer(AbapChangeSynchronizer.class, connectorConfiguration.getIdentifier());
					ISchedulerCommunicator.getInstance().scheduleChangeSynchronizer(indexLayer,
							projectInfo.getInternalId(), triggerId, SchedulingReason.of("ABAP project updated"));
					isAnyProjectUpdated = true;
				}
			}
		}
		return isAnyProjectUpdated;
	}

	/**
	 * Schedules an import for all projects using the given repository location in their project-configuration.
	 */
	@Deprecated
	public static void updateProjects(File repositoryLocation, IndexLayer indexLayer) throws StorageException {
		String repositoryPath = UniformPathUtils.normalizeAllSeparators(repositoryLocation.getPath());

		SchedulingReason schedulingReason = SchedulingReason.of("ABAP system update detected");
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repositoryPath, indexLayer, schedulingReason);
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers("file:" + repositoryPath, indexLayer, schedulingReason);
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers("file:/" + repositoryPath, indexLayer, schedulingReason);
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers("file://" + repositoryPath, indexLayer,
				schedulingReason);
	}

	/**
	 * Gets the ABAP version that is best compatible with all given SAP system configuration IDs.
	 */
	public static String getAbapVersionFromIndex(SapVersionIndex sapVersionIndex, Set<String> sapConfigurationIds) {
		try {
			// Only versions whose connection ID is among the requested configuration IDs are
			// considered. Unknown IDs contribute nothing.
			List<SapVersion> relevantVersions = sapVersionIndex.getVersionsByConnectionId().entrySet().stream()
					.filter(entry -> sapConfigurationIds.contains(entry.getKey()))
					.map(Map.Entry::getValue)
					.toList();
			if (relevantVersions.isEmpty()) {
				LOGGER.warn("""
						Could not determine the used ABAP version automatically: No SAP system is connected.
						Defaulting to abaplint syntax version {}.
						To set a specific abaplint syntax version, please provide it in the analysis profile via the option `ABAPLint default language`.""",
						DEFAULT_ABAPLINT_ANALYSIS_VERSION);
				return DEFAULT_ABAPLINT_ANALYSIS_VERSION;
			}
			Set<String> abapLanguageVersions = extractAbapLanguageVersion(relevantVersions);
			return getLowestAbapLintCompatibleVersion(sapConfigurationIds, abapLanguageVersions);
		} catch (StorageException e) {
			LOGGER.warn("""
					Could not determine the used ABAP version automatically.
					Defaulting to abaplint syntax version {}.
					Please check the worker log for connection issues.""", DEFAULT_ABAPLINT_ANALYSIS_VERSION);
			return DEFAULT_ABAPLINT_ANALYSIS_VERSION;
		}
	}

	@VisibleForTesting
	static Set<String> extractAbapLanguageVersion(List<SapVersion> relevantVersions) {
		Set<String> abapLanguageVersions = new HashSet<>();
		for (SapVersion sapVersion : relevantVersions) {
			// When the basis version is reported as "unknown", the application server version is
			// converted into a three-digit ABAP version instead.
			if (Objects.equals(sapVersion.getBasisVersion(), "unknown")) {
				abapLanguageVersions.add(
						translateApplicationServerVersionIntoAbapVersion(sapVersion.getApplicationServerVersion()));
			} else {
				abapLanguageVersions.add(sapVersion.getBasisVersion());
			}
		}
		return abapLanguageVersions;
	}

	@VisibleForTesting
	static String getLowestAbapLintCompatibleVersion(Set<String> sapConfigurationIds, Set<String> abapVersions) {
		Set<String> abapLintVersions = getCompatibleAbapLintVersions(abapVersions);
		// This string is only used in log output. The abaplint versions themselves come from the
		// unformatted set.
		String formattedAbapVersions =
				StringUtils.pluralize("version", abapVersions.size()) + ": " + StringUtils
						.joinDifferentLastDelimiter(abapVersions.stream().distinct().toList(), ", ",
								" and ");
		if (abapLintVersions.isEmpty()) {
			LOGGER.warn("Could not determine any abaplint-compatible version for ABAP {}. Defaulting to {}",
					formattedAbapVersions, DEFAULT_ABAPLINT_ANALYSIS_VERSION);
			return DEFAULT_ABAPLINT_ANALYSIS_VERSION;
		}
		// Picks the lexicographically smallest version, which is the oldest syntax among these
		// names. For example, from {"v740sp08", "v750"} it picks "v740sp08", and "v702" sorts
		// before both.
		String version = abapLintVersions.stream().sorted().findFirst().get();
		String formattedConnectionIds =
				StringUtils.pluralize("system", sapConfigurationIds.size()) + ": " + StringUtils
						.joinDifferentLastDelimiter(sapConfigurationIds.stream().toList(), ", ", " and ");

		String formattedAbapLintVersions =
				StringUtils.pluralize("version", abapLintVersions.size()) + ": " + StringUtils
						.joinDifferentLastDelimiter(abapLintVersions.stream().toList(), ", ", " and ");

		String message = """
				This project uses SAP %s with ABAP %s.
				abaplint syntax version %s chosen from applicable abaplint syntax %s.""".formatted(
				formattedConnectionIds, formattedAbapVersions, version, formattedAbapLintVersions);

		// More than one applicable abaplint version means the connected systems differ, so the
		// choice is logged as a warning with a hint on how to override it.
		if (abapLintVersions.size() > 1) {
			message += "\n" + "To set a specific abaplint syntax version, please provide an abaplint.json file manually, either in the repository or in the analysis profile.";
			LOGGER.warn(message);
		} else {
			LOGGER.info(message);
		}
		return version;
	}

	@VisibleForTesting
	static Optional<String> getCompatibleAbapLintVersion(String version) {
		// Only the first three characters select the mapping. A version shorter than three
		// characters throws StringIndexOutOfBoundsException. For example, "816" maps to "v758",
		// and unlisted prefixes yield an empty result.
		String threeDigitVersion = version.substring(0, 3);
		return switch (threeDigitVersion) {
		case "816" -> Optional.of("v758");
		case "758", "757", "756", "755", "754", "753", "752", "751", "750", "702", "700" -> Optional.of(
				"v" + threeDigitVersion);
		// For 740, the support package decides between several abaplint syntax levels, so the full
		// version string is passed on.
		case "740" -> Optional.of(getAbapLintCompatibleToAbapKernel740(version));
		default -> Optional.empty();
		};
	}

	@VisibleForTesting
	static Set<String> getCompatibleAbapLintVersions(Collection<String> abapVersions) {
		return abapVersions
				.stream()
				.map(AbapProjectUtils::getCompatibleAbapLintVersion)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toSet());
	}

	/**
	 * Gets the fitting abaplint version for {@code version} of abap kernel version 740 by examining the support package
	 * number contained in {@code version}.
	 *
	 * @return the least compatible abap lint version in relation to the given {@code version}
	 */
	private static String getAbapLintCompatibleToAbapKernel740(String version) {
		try {
			// The characters from index 6 onward are read as the support package number. A string
			// shorter than six characters is handled below like a parsing problem.
			int supportPackageNumber = Integer.parseInt(version.substring(6));
			// Support packages map as follows: 0–1 to "v702", 2–4 to "v740sp02", 5–7 to
			// "v740sp05", and 8 or more to "v740sp08".
			if (supportPackageNumber < 2) {
				return "v702";
			} else if (supportPackageNumber < 5) {
				return "v740sp02";
			} else if (supportPackageNumber >= 8) {
				return "v740sp08";
			} else {
				return "v740sp05";
			}
		} catch (NumberFormatException | StringIndexOutOfBoundsException e) { // parsing problems are acceptable at this point.
			LOGGER.warn("Could not determine the ABAP Platform version from {}. Defaulting to {}", version,
					DEFAULT_ABAPLINT_ANALYSIS_VERSION, e);
			return "v740sp08";
		}
	}

	@Deprecated
	@VisibleForTesting
	static String translateApplicationServerVersionIntoAbapVersion(String threeDigitVersion) {
		// Only versions starting with "75" use a letter as their third character. For example,
		// "75C" becomes "752" and "75I" becomes "758". Other versions pass through unchanged.
		if (!threeDigitVersion.startsWith("75")) {
			// Not a 75* version, return immediately
			return threeDigitVersion;
		}

		return StringUtils.replaceFromMap(threeDigitVersion, Map.of(
				"75A", "750",
				"75B", "751",
				"75C", "752",
				"75D", "753",
				"75E", "754",
				"75F", "755",
				"75G", "756",
				"75H", "757",
				"75I", "758"));
	}

	/**
	 * Creates a configuration with one ABAP git connector with specified {@code sapSystemId}.
	 *
	 * @see #parseSapConfigurationId
	 */
	public static ProjectConfiguration createTestConfiguration(PublicProjectId publicProjectId, String sapSystemId) {
		// The ABAP git connector stores sapSystemId as its "SAP connection" value, which is
		// exactly what parseSapConfigurationId reads back as the configuration ID.
		ProjectConfiguration projectConfiguration = new ProjectConfiguration(publicProjectId.toString(),
				publicProjectId, "Some analysis profile");
		ConnectorConfiguration connectorConfiguration = new ConnectorConfiguration(
				ERepositoryConnector.ABAP_GIT.getReadableName(), "ABAP-GIT Connector");
		connectorConfiguration.setOptionValue("SAP connection", sapSystemId);
		projectConfiguration.addConnector(connectorConfiguration);
		return projectConfiguration;
	}
}
