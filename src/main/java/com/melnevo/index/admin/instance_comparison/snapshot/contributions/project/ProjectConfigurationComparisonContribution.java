package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryBase;
import com.melnevo.index.admin.instance_comparison.comparison.PredefinedImprovedInstanceComparisonDiffEntry;
import com.melnevo.index.admin.instance_comparison.comparison.ProjectComparisonResult;
import com.melnevo.index.admin.instance_comparison.snapshot.MigrationChanges;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.StringInstanceComparisonValue;
import com.melnevo.migration.analysis_profile.finding.GlobalOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;
import tools.jackson.databind.node.StringNode;
import tools.jackson.databind.node.ValueNode;

/** Compares project configurations of two Melnevo instances. */
@IndexValueClass
class ProjectConfigurationComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	private static final Set<String> KNOWN_IGNORED_PROPERTIES = Set.of("externalStorageProjectMappingId");

	private static final String JSON_PROPERTY_SEPARATOR = ".";

	/** Use in allow list for any values. */
	private static final String ALLOW_ANY_VALUE_WILDCARD = "*";

	private static final String CODE_SCOPE_INDEX_KEY = "index";

	/** The project configuration. */
	@JsonProperty
	private final ObjectNode projectConfiguration;

	/** The connector configurations. */
	@JsonProperty
	private final Map<String, JsonNode> connectorConfigurations;

	/** The version of the analysis profile. */
	@JsonProperty
	private final @Nullable String analysisProfileVersion;

	/** Mapping from context id to list of comparison entries that should be ignored. */
	private static final ListMap<String, IgnoredInstanceComparisonEntry> EXCLUDE_LIST_BY_CONTRIBUTION_ID = new ListMap<>();

	/** Constructor for deserialization */
	@JsonCreator
	ProjectConfigurationComparisonContribution(@JsonProperty String contributor, @JsonProperty String project,
											   @JsonProperty ObjectNode projectConfiguration,
											   @JsonProperty Map<String, JsonNode> connectorConfigurations,
											   @JsonProperty @Nullable EAnalysisProfileVersion analysisProfileVersion) {
		super(contributor, project);
		this.projectConfiguration = projectConfiguration;
		this.connectorConfigurations = connectorConfigurations;
		// The version is stored as its enum name, which extractVersionNumber later parses.
		this.analysisProfileVersion = analysisProfileVersion == null ? null : analysisProfileVersion.toString();
	}

	/** Creates a comparison contribution from the given parameters. */
	public ProjectConfigurationComparisonContribution(String contributor, String project,
													  ProjectConfiguration projectConfiguration,
													  @Nullable EAnalysisProfileVersion analysisProfileVersion) throws SolmeRioException {
		super(contributor, project);
		// The tree is pruned right after serialization, so only the live constructor prunes.
		// Deserialized snapshots are assumed to be pruned already.
		this.projectConfiguration = serializeObject(projectConfiguration);
		this.pruneProjectConfiguration();

		this.connectorConfigurations = new HashMap<>();
		ObjectMapper objectMapper = JsonUtils.getJsonMapper();
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			this.connectorConfigurations.put(connector.getIdentifier(), objectMapper.valueToTree(connector));
		}
		this.analysisProfileVersion = analysisProfileVersion == null ? null : analysisProfileVersion.toString();
	}

	/**
	 * Prunes some of the less relevant project configuration data, so that it does not cause differences between the
	 * remote and local instances.
	 */
	private void pruneProjectConfiguration() {
		// the internal id is irrelevant, so it is dropped
		this.projectConfiguration.remove("internalId");
		// Connectors are kept separately in connectorConfigurations and compared per identifier,
		// so they are removed from this tree.
		this.projectConfiguration.remove("connectors");

		// The cast fails if "embeddedProfile" is present but not an object. When a project-level
		// profile exists, code scope profiles are not pruned.
		ObjectNode embeddedProfile = (ObjectNode) this.projectConfiguration.get("embeddedProfile");
		if (embeddedProfile != null) {
			pruneEmbeddedProfile(embeddedProfile);
			return;
		}

		ArrayNode codeScopes = (ArrayNode) this.projectConfiguration.get("codeScopes");
		// Each code scope is expected to carry an embedded profile object. A scope without one
		// makes pruneEmbeddedProfile fail on null.
		CCSMAssert.isNotNull(codeScopes, "expected at least one code scope as there was no embedded profile attached"
				+ " to the project configuration, found none");
		for (JsonNode codeScope : codeScopes) {
			ObjectNode embeddedProfileForScope = (ObjectNode) codeScope.get("embeddedProfile");
			pruneEmbeddedProfile(embeddedProfileForScope);
		}
	}

	private static void pruneEmbeddedProfile(ObjectNode embeddedProfile) {
		// drop the imported quality indicators
		embeddedProfile.remove("qualityIndicators");

		// drop grouping information of the quality indicators
		// A profile without a "qualityIndicator" object has no groups left to drop.
		for (JsonNode qualityIndicator : embeddedProfile.path("qualityIndicator").values()) {
			((ObjectNode) qualityIndicator).remove("groups");
		}
	}

	@Override
	public Map<String, StringInstanceComparisonValue> getValues(ComparisonContext context) {
		Map<String, String> result = new HashMap<>();
		for (String fieldName : this.projectConfiguration.propertyNames()) {
			if (fieldName.equals("codeScopes")) {
				continue;
			}
			result.putAll(asFlatJson(this.projectConfiguration.get(fieldName), fieldName));
		}
		addCodeScopeValues(result, context);
		handleChangesCausedByMigrations(result, context);
		Set<String> connectorIdentifiersInBothInstances = computeConnectorIdentifiersInBothInstances(context);
		// Connectors are flattened per identifier. Connectors present on only one instance get a
		// single summary entry instead of one entry per property.
		for (Map.Entry<String, JsonNode> connectorConfiguration : this.connectorConfigurations.entrySet()) {
			if (!connectorIdentifiersInBothInstances.contains(connectorConfiguration.getKey())) {
				// if connector is configured in only one instance, it will be handled in #computeOnlyInOneInstance
				continue;
			}
			String keyPrefix = "connectors" + JSON_PROPERTY_SEPARATOR + connectorConfiguration.getKey();
			result.putAll(asFlatJson(connectorConfiguration.getValue(), keyPrefix));
		}

		// Empty string values are dropped, so an empty value and a missing property compare as
		// equal.
		Predicate<Map.Entry<String, String>> valueNotEmpty = entry -> !entry.getValue().isEmpty();
		return result.entrySet().stream().filter(valueNotEmpty)
				.collect(Collectors.toMap(Map.Entry::getKey,
						entry -> new StringInstanceComparisonValue(entry.getKey(), entry.getValue(), true)));
	}

	/**
	 * Adds the flattened settings of all code scopes that have a matching code scope on the other instance, keyed by
	 * their canonical name, together with their index. Code scopes without a match are handled in
	 * #computeOnlyInOneInstance.
	 */
	private void addCodeScopeValues(Map<String, String> result, ComparisonContext context) {
		// Configurations without a code scope array contribute no code scope values.
		if (!(this.projectConfiguration.get("codeScopes") instanceof ArrayNode codeScopes)) {
			return;
		}
		Map<String, String> canonicalNamesByActualName = computeCodeScopeMatching(context);
		for (int index = 0; index < codeScopes.size(); index++) {
			JsonNode codeScope = codeScopes.get(index);
			String canonicalName = canonicalNamesByActualName.get(codeScope.get("name").asString());
			if (canonicalName != null) {
				// The slash separator and the "index" key keep code scope keys apart from the
				// dot-separated flattened JSON properties.
				String keyPrefix = "codeScopes/" + canonicalName + "/";
				asFlatJson(codeScope, "").forEach((key, value) -> result.put(keyPrefix + key, value));
				// The position is compared as well, so reordering scopes that otherwise match
				// shows up as a diff.
				result.put(keyPrefix + CODE_SCOPE_INDEX_KEY, String.valueOf(index));
			}
		}
	}

	/**
	 * Computes a mapping from the code scope names of this configuration to the canonical names used for the
	 * comparison. Without a counterpart, each name is mapped to itself.
	 */
	private Map<String, String> computeCodeScopeMatching(ComparisonContext context) {
		Optional<ProjectConfigurationComparisonContribution> counterpart = getCounterpart(context);
		// Without a counterpart, every scope keeps its own name, so nothing is treated as
		// unmatched.
		if (counterpart.isEmpty()) {
			return getCodeScopeNamesInOrder().stream()
					.collect(Collectors.toMap(Function.identity(), Function.identity()));
		}
		return computeCodeScopeMatching(getCodeScopeNamesInOrder(), counterpart.get().getCodeScopeNamesInOrder(),
				isLocalContribution(context));
	}

	private Optional<ProjectConfigurationComparisonContribution> getCounterpart(ComparisonContext context) {
		Optional<ProjectConfigurationComparisonContribution> localContribution = context
				.getLocalContribution(ProjectConfigurationComparisonContribution.class);
		Optional<ProjectConfigurationComparisonContribution> remoteContribution = context
				.getRemoteContribution(ProjectConfigurationComparisonContribution.class);
		if (localContribution.isEmpty() || remoteContribution.isEmpty()) {
			return Optional.empty();
		} else if (localContribution.get() == this) {
			return remoteContribution;
		} else {
			return localContribution;
		}
	}

	private boolean isLocalContribution(ComparisonContext context) {
		return context.getLocalContribution(ProjectConfigurationComparisonContribution.class).orElse(null) == this;
	}

	/**
	 * Returns mapping code scope names of own configuration to canonical names. Code scopes with equal names are
	 * matched by name, others are matched by index if the name at that index is not used in the own configuration.
	 * Code scopes without a match are not contained in the mapping.
	 */
	private static Map<String, String> computeCodeScopeMatching(List<String> ownNames, List<String> otherNames,
																boolean isLocal) {
		Map<String, String> canonicalNamesByActualName = new HashMap<>();
		for (int index = 0; index < ownNames.size(); index++) {
			String canonicalName = computeCanonicalCodeScopeName(ownNames, otherNames, index, isLocal);
			if (canonicalName != null) {
				canonicalNamesByActualName.put(ownNames.get(index), canonicalName);
			}
		}
		return canonicalNamesByActualName;
	}

	/**
	 * Returns null when no match exists. A name present on both sides matches by name. Otherwise
	 * the scope matches the one at the same index, but only if that other name does not also
	 * appear elsewhere in the own list.
	 */
	private static @Nullable String computeCanonicalCodeScopeName(List<String> ownNames, List<String> otherNames,
																 int index, boolean isLocal) {
		String ownName = ownNames.get(index);
		if (otherNames.contains(ownName)) {
			return ownName;
		}
		// If the other side is shorter, scopes past its end have no match and are reported as
		// one-sided.
		if (index >= otherNames.size() || ownNames.contains(otherNames.get(index))) {
			// do not produce matches if there is no corresponding index or the name is still present with another index
			// (we don't show diffs for moved code scopes)
			return null;
		}
		// Both sides must agree on one canonical name for a renamed scope, so the local name is
		// always chosen. For example, local ["a","b"] and remote ["a","c"] map both "b" and "c" to
		// "b".
		if (isLocal) {
			return ownName;
		} else {
			return otherNames.get(index);
		}
	}

	/** Returns the names of the code scopes configured on this instance. */
	private List<String> getCodeScopeNamesInOrder() {
		if (!(this.projectConfiguration.get("codeScopes") instanceof ArrayNode codeScopes)) {
			return List.of();
		}
		List<String> names = new ArrayList<>();
		for (JsonNode codeScope : codeScopes.values()) {
			names.add(codeScope.get("name").asString());
		}
		return names;
	}

	/** Returns a set of all connector identifiers in both instances. */
	private Set<String> computeConnectorIdentifiersInBothInstances(ComparisonContext context) {
		Optional<ProjectConfigurationComparisonContribution> counterpart = getCounterpart(context);
		if (counterpart.isEmpty()) {
			// Without a counterpart, all own connectors count as shared and are flattened.
			return connectorConfigurations.keySet();
		}
		return CollectionUtils.intersectionSet(this.connectorConfigurations.keySet(),
				counterpart.get().connectorConfigurations.keySet());
	}

	/**
	 * Renames and deletions are collected while iterating and applied afterwards, because changing
	 * the map inside forEach would fail.
	 */
	private void handleChangesCausedByMigrations(Map<String, String> result, ComparisonContext context) {
		MigrationChanges migrationChanges = collectRenamesFromMigrations(context.getGlobalStorageSystem());
		if (migrationChanges.isEmpty()) {
			return;
		}

		Map<String, String> propertiesToMove = new HashMap<>();
		Set<String> propertiesToDelete = new HashSet<>();
		result.forEach((property, value) -> {
			handleGroupRenames(property, migrationChanges, propertiesToMove);

			handleRenamedOptions(property, migrationChanges.getRenamedGlobalOptions(), propertiesToMove);

			handleGroupsWithDeletedOptions(property, migrationChanges, propertiesToDelete);

			handleDeletedOptions(property, migrationChanges.getDeletedOptions(), propertiesToDelete);

			handleDeletedOptions(property, migrationChanges.getGlobalOptionDeletions(), propertiesToDelete);
		});

		// If two old names map to the same new name, the last one processed wins. If the old key
		// has no value, null is stored under the new name.
		propertiesToMove.forEach((oldPropertyName, newPropertyName) -> {
			result.put(newPropertyName, result.get(oldPropertyName));
			result.remove(oldPropertyName);
		});

		// Deletions run after moves, so a property renamed into a deleted option name is removed
		// as well.
		propertiesToDelete.forEach(result::remove);
	}

	private static void handleRenamedOptions(String property,
			TwoDimHashMap<String, String, GlobalOptionReplacement> renamedGlobalOptions,
			Map<String, String> propertiesToMove) {
		renamedGlobalOptions.forEach((oldName, newName, replacement) -> {
			// Every renamed global option whose name matches the key suffix is applied. If several
			// match, the later put overwrites the earlier one.
			if (property.endsWith(".options." + oldName)) {
				String newPropertyName = property.replace(".options." + oldName, ".options." + newName);
				propertiesToMove.put(property, newPropertyName);
			}
		});
	}

	private static void handleGroupsWithDeletedOptions(String property, MigrationChanges migrationChanges,
			Set<String> propertiesToDelete) {
		migrationChanges.getGroupsWithDeletedOptions().forEach(groupAndCheckName -> {
			// this is only true for global options in analysis groups, local checks are checked in
			// handleDeletedOptions
			if (property.endsWith(".analysisGroup." + groupAndCheckName.getFirst() + ".options." + groupAndCheckName.getSecond())) {
				propertiesToDelete.add(property);
			}
		});
	}

	private static void handleDeletedOptions(String property, Set<String> deletedOptions,
											 Set<String> propertiesToDelete) {
		deletedOptions.forEach(deletedOption -> {
			if (property.endsWith(".options." + deletedOption)) {
				propertiesToDelete.add(property);
			}
		});
	}

	private static void handleGroupRenames(String property, MigrationChanges migrationChanges,
										   Map<String, String> propertiesToMove) {
		migrationChanges.getRenamesByGroupAndOptionName()
				.forEach((groupName, oldCheckName, optionReplacement) -> {
					// The check includes the leading dot, matching the replacement below, so only
					// the exact group name is renamed.
					if (property.endsWith("." + groupName + ".options." + oldCheckName)) {
						String newPropertyName = property.replace("." + groupName + ".options." + oldCheckName,
								"." + optionReplacement.getNewGroupName() + ".options." + optionReplacement.getNewOptionName());
						propertiesToMove.put(property, newPropertyName);
					}
				});
	}

	protected MigrationChanges collectRenamesFromMigrations(GlobalStorageSystem globalStorageSystem) {
		return collectMigrationChangesFor(projectConfiguration, analysisProfileVersion, globalStorageSystem);
	}

	@Override
	protected List<InstanceComparisonDiffEntryBase<?>> excludeIrrelevantEntries(
			List<InstanceComparisonDiffEntryBase<?>> diffs) {
		// The exclude list is a static cache filled lazily on first use. If the resource is
		// missing or contains no valid lines, it stays empty and the file is read again on every
		// call.
		if (EXCLUDE_LIST_BY_CONTRIBUTION_ID.isEmpty()) {
			readExcludeListTsv();
		}
		// The profile version of this contribution is passed as the remote version, so range
		// checks use whichever side this method is invoked on.
		return CollectionUtils.filter(diffs, diff -> shouldBeIgnored(diff, this.analysisProfileVersion));
	}

	private static boolean shouldBeIgnored(InstanceComparisonDiffEntryBase<?> diff, @Nullable String remoteAnalysisProfileVersion) {
		String excludeListKey = toExcludeListKey(diff.getName());
		// Returning false drops the diff from the filtered result regardless of values or profile
		// version.
		if (KNOWN_IGNORED_PROPERTIES.contains(excludeListKey)) {
			// These are known-to-be-ignored properties that should be ignored irrespective of the value for all
			// analysis profile versions. They are not included in the exclude list TSV file, but are hard-coded above.
			return false;
		}
		if (isUndecidedCheckMissingOnOtherInstance(diff)) {
			// skip "UNDECIDED" checks that are missing on the other instance, as both instances basically have the same
			// findings enablement.
			return false;
		}
		List<IgnoredInstanceComparisonEntry> allowListEntries = EXCLUDE_LIST_BY_CONTRIBUTION_ID.getCollectionOrEmpty(excludeListKey);
		// An exclude-list key with no entries, or a diff that is not a predefined string entry, is
		// always kept. The filter keeps entries for which this method returns true, so "true"
		// means "keep the diff" despite the method name.
		if (allowListEntries.isEmpty() || !(diff instanceof PredefinedImprovedInstanceComparisonDiffEntry stringEntry)) {
			return true;
		}

		return allowListEntries.stream()
				.noneMatch(excludeEntry -> shouldBeIgnored(excludeEntry, stringEntry, remoteAnalysisProfileVersion));
	}

	/**
	 * Checks if the diff is about a check whose findings enablement is "UNDECIDED" on one instance and which is missing
	 * on the other instance.
	 *
	 * @param diff The diff entry to check.
	 * @return {@code true} if the diff is about a finding whose findings enablement was set to "UNDECIDED" on one
	 * instance and "<not found>" on the other instance.
	 */
	private static boolean isUndecidedCheckMissingOnOtherInstance(InstanceComparisonDiffEntryBase<?> diff) {
		if (!(diff instanceof PredefinedImprovedInstanceComparisonDiffEntry stringEntry)) {
			return false;
		}
		String undecided = EFindingEnablement.UNDECIDED.name();
		String notFound = "<not found>";
		return (undecided.equals(stringEntry.getLocalValue()) && notFound.equals(stringEntry.getRemoteValue())) ||
				notFound.equals(stringEntry.getLocalValue()) && undecided.equals(stringEntry.getRemoteValue());
	}

	/** Converts a comparison key to the key used in the exclude list. */
	private static String toExcludeListKey(String comparisonKey) {
		// Analysis-group keys are cut to start at "analysisGroup.", so the same check matches the
		// exclude list no matter which profile path precedes it.
		String stableKey = getStableComparisonKey(comparisonKey);
		int analysisGroupStart = stableKey.indexOf(".analysisGroup.");
		if (analysisGroupStart >= 0) {
			return stableKey.substring(analysisGroupStart + 1);
		}
		if (!stableKey.startsWith("connectors.")) {
			return stableKey;
		}
		// replace the actual connector identifier by a fixed placeholder
		String[] splitKey = StringUtils.splitByWholeSeparator(stableKey, ".", 3);
		return splitKey[0] + ".connectorIdentifier." + splitKey[2];
	}

	@VisibleForTesting
	static boolean shouldBeIgnored(IgnoredInstanceComparisonEntry entry,
			PredefinedImprovedInstanceComparisonDiffEntry stringEntry, @Nullable String remoteAnalysisProfileVersion) {
		// An entry whose version bound excludes the compared profile never suppresses a diff, even
		// if both values match.
		if (!isVersionInRange(entry.appliesUntil(), remoteAnalysisProfileVersion)) {
			// the entry does not apply to the analysis profile version to be compared.
			return false;
		}
		// As it's an allow-list, the whole difference is only ignored if both values match one of the allow-list
		// entries.
		return (entry.localValue().equals(ALLOW_ANY_VALUE_WILDCARD) || stringEntry.getLocalValue().equals(entry.localValue()))
				&& (entry.remoteValue().equals(ALLOW_ANY_VALUE_WILDCARD)
				|| stringEntry.getRemoteValue().equals(entry.remoteValue()));
	}

	private static boolean isVersionInRange(@Nullable String maxVersion, @Nullable String remoteAnalysisProfileVersion) {
		if (maxVersion == null || maxVersion.equals(ALLOW_ANY_VALUE_WILDCARD)) {
			// if the entry does not have a max version, we assume it applies to all versions
			return true;
		}
		if (remoteAnalysisProfileVersion == null) {
			// if the maxVersion is specified, but we don't have a remote analysis profile version, then it's unclear
			// if this version is in range, so we assume it is
			return true;
		}
		int maxVersionNumber = extractVersionNumber(maxVersion);
		int remoteVersionNumber = extractVersionNumber(remoteAnalysisProfileVersion);
		// The bound is exclusive: with appliesUntil "ANALYSIS_PROFILE_VERSION_12", a remote
		// version 11 is in range, 12 is not.
		return remoteVersionNumber < maxVersionNumber;
	}

	/**
	 * Accepts both the enum constant name and a bare number, so "ANALYSIS_PROFILE_VERSION_7" and
	 * "7" both yield 7. Any other text throws NumberFormatException.
	 */
	private static int extractVersionNumber(String version) {
		if (version.startsWith("ANALYSIS_PROFILE_VERSION_")) {
			return Integer.parseInt(version.substring("ANALYSIS_PROFILE_VERSION_".length()));
		}
		return Integer.parseInt(version);
	}

	private static void readExcludeListTsv() {
		String excludedListTsv = "IGNORED_INSTANCE_COMPARISON_KEYS.tsv";
		if (!Resource.exists(ProjectConfigurationComparisonContribution.class, excludedListTsv)) {
			return;
		}

		String content = Resource.of(ProjectConfigurationComparisonContribution.class, excludedListTsv).getContent();
		boolean isFirstLine = true;
		for (String line : StringUtils.splitLines(content)) {
			if (isFirstLine) {
				// skip header line
				isFirstLine = false;
				continue;
			}
			// Comment lines are only recognized after the header line, since the first line is
			// always skipped unconditionally.
			if (line.trim().startsWith("//")) {
				// skip comment lines
				continue;
			}
			// format: context id, local value, remote value, maximum allowed remote profile version (optional)
			String[] parts = line.split("\t");
			// Lines with fewer than three or more than four tab-separated columns are logged and
			// skipped rather than failing the whole file.
			if (parts.length < 3 || parts.length > 4) {
				LOGGER.error("""
								Internal error: Skipping invalid line in exclude-list file {} :
								{}""",
						excludedListTsv, line);
				continue;
			}
			String id = parts[0];
			String localValue = parts[1];
			String remoteValue = parts[2];
			// A missing fourth column becomes the wildcard, which isVersionInRange treats as
			// applying to every version.
			String maxRemoteVersion = parts.length == 4 ? parts[3] : ALLOW_ANY_VALUE_WILDCARD;
			EXCLUDE_LIST_BY_CONTRIBUTION_ID.add(id,
					new IgnoredInstanceComparisonEntry(localValue, remoteValue, maxRemoteVersion));
		}
	}

	/** Returns true if the given comparison key should be excluded. */
	@Override
	protected boolean isExcludedComparisonKey(String comparisonKey) {
		return KNOWN_IGNORED_PROPERTIES.contains(comparisonKey);
	}

	/** Converts a Json tree to a simple map for comparing key-value pairs. */
	@VisibleForTesting
	static Map<String, String> asFlatJson(JsonNode root, String prefix) {
		Map<String, String> result = new HashMap<>();
		handleNode(root, prefix, result);
		return result;
	}

	private static void handleNode(JsonNode node, String key, Map<String, String> result) {
		if (node.isValueNode()) {
			handleValueNode((ValueNode) node, key, result);
		} else if (node.isObject()) {
			handleObjectNode((ObjectNode) node, key, result);
		} else if (node.isArray()) {
			handleArrayNode((ArrayNode) node, key, result);
		}
	}

	private static void handleValueNode(ValueNode node, String key, Map<String, String> result) {
		// Finding enablement values are upper-cased so that values differing only in case compare
		// as equal. The enum check alone is not enough; the key must also lie under a
		// ".qualityIndicator." path.
		if (isQualityIndicatorEnablementValue(key, node)) {
			result.put(key, node.asString().toUpperCase());
			return;
		}
		result.put(key, node.asString());
	}

	private static boolean isQualityIndicatorEnablementValue(String key, ValueNode node) {
		try {
			EFindingEnablement.valueOf(node.asString().toUpperCase());
		} catch (IllegalArgumentException e) {
			return false;
		}
		String qualityIndicatorProperty = "qualityIndicator";
		return key.contains("." + qualityIndicatorProperty + ".");
	}

	private static void handleObjectNode(ObjectNode node, String key, Map<String, String> result) {
		String prefix = key;
		// A top-level object gets no leading separator, so flattening with prefix "" yields "a.b"
		// rather than ".a.b".
		if (!prefix.isEmpty()) {
			prefix = key + JSON_PROPERTY_SEPARATOR;
		}
		for (String fieldName : node.propertyNames()) {
			JsonNode childNode = node.get(fieldName);
			handleNode(childNode, prefix + fieldName, result);
		}
	}

	private static void handleArrayNode(ArrayNode node, String key, Map<String, String> result) {
		int elementIndex = 0;
		for (JsonNode element : node.values()) {
			// Array elements are keyed by position, so reordering an array appears as changed
			// values. Empty arrays and empty objects produce no keys at all.
			handleNode(element, key + "[" + elementIndex + "]", result);
			elementIndex++;
		}
	}

	@Override
	public ProjectComparisonResult computeComparisonResult(InstanceComparisonContributionBase other, ComparisonContext context) {
		ProjectComparisonResult result = super.computeComparisonResult(other, context);
		if (other instanceof ProjectConfigurationComparisonContribution otherConfiguration) {
			return CodeInspectorCheckMergeComparison.removeEntriesHiddenByMerge(result, this, otherConfiguration);
		}
		return result;
	}

	@Override
	protected List<InstanceComparisonDiffEntryBase<?>> computeOnlyInOneInstance(
			InstanceComparisonContributionBase toKeep, InstanceComparisonContributionBase toSubtract,
			boolean keepLocal, ComparisonContext context) {
		ProjectConfigurationComparisonContribution toKeepConfig = (ProjectConfigurationComparisonContribution) toKeep;
		ProjectConfigurationComparisonContribution toSubtractConfig = (ProjectConfigurationComparisonContribution) toSubtract;
		ObjectNode projectConfigurationToKeep = toKeepConfig.projectConfiguration;
		ObjectNode projectConfigurationToSubtract = toSubtractConfig.projectConfiguration;
		// If one side uses a project-level profile and the other uses code scopes, the default
		// scope is lifted on the code-scope side so both trees share one shape before the
		// one-sided diff is built. This changes the stored tree of that contribution in place.
		if (projectConfigurationToKeep.has("embeddedProfile") && projectConfigurationToSubtract.has("codeScopes")) {
			// move default code scope profile to project configuration
			moveProfilesFromDefaultCodeScopeToProjectConfiguration(projectConfigurationToSubtract);
		} else if (projectConfigurationToSubtract.has("embeddedProfile") && projectConfigurationToKeep.has("codeScopes")) {
			moveProfilesFromDefaultCodeScopeToProjectConfiguration(projectConfigurationToKeep);
		}
		List<InstanceComparisonDiffEntryBase<?>> diffs = new ArrayList<>(super.computeOnlyInOneInstance(toKeep, toSubtract, keepLocal, context));
		diffs.addAll(computeConnectorOnlyInOneInstance(toKeepConfig, toSubtractConfig, keepLocal));
		diffs.addAll(computeCodeScopeOnlyInOneInstance(toKeepConfig, toSubtractConfig, keepLocal));
		return diffs;
	}

	private static List<InstanceComparisonDiffEntryBase<?>> computeConnectorOnlyInOneInstance(
			ProjectConfigurationComparisonContribution toKeep, ProjectConfigurationComparisonContribution toSubtract, boolean keepLocal) {
		Set<String> identifiersOnlyInToKeep = CollectionUtils.differenceSet(toKeep.connectorConfigurations.keySet(),
				toSubtract.connectorConfigurations.keySet());
		List<InstanceComparisonDiffEntryBase<?>> diffs = new ArrayList<>(identifiersOnlyInToKeep.size());
		// Identifiers are sorted numbers-aware so that the diff order is stable, for example "c2"
		// before "c10".
		for (String identifier : CollectionUtils.sort(identifiersOnlyInToKeep, NumbersAwareStringComparator.INSTANCE)) {
			String name = "connectors" + JSON_PROPERTY_SEPARATOR + identifier;
			diffs.add(createOneSidedDiffEntry(name, JsonUtils.serializeToJSON(toKeep.connectorConfigurations.get(identifier)),
					keepLocal));
		}

		return diffs;
	}

	private static List<InstanceComparisonDiffEntryBase<?>> computeCodeScopeOnlyInOneInstance(
			ProjectConfigurationComparisonContribution toKeep, ProjectConfigurationComparisonContribution toSubtract,
			boolean keepLocal) {
		if (!(toKeep.projectConfiguration.get("codeScopes") instanceof ArrayNode codeScopes)) {
			return List.of();
		}
		Map<String, String> canonicalNamesByActualName = computeCodeScopeMatching(toKeep.getCodeScopeNamesInOrder(),
				toSubtract.getCodeScopeNamesInOrder(), keepLocal);
		List<InstanceComparisonDiffEntryBase<?>> diffs = new ArrayList<>();
		for (JsonNode codeScope : codeScopes.values()) {
			String codeScopeName = codeScope.get("name").asString();
			if (canonicalNamesByActualName.containsKey(codeScopeName)) {
				continue;
			}
			// The scope is copied so that removing its embedded profile does not change the stored
			// configuration. The summary lists only the scope settings, not the whole profile.
			ObjectNode summary = ((ObjectNode) codeScope).deepCopy();
			summary.remove("embeddedProfile");
			diffs.add(createOneSidedDiffEntry("codeScopes/" + codeScopeName,
					JsonUtils.serializeToJSON(summary), keepLocal));
		}
		return diffs;
	}

	/**
	 * Creates a diff entry for a one-sided entity.
	 *
	 * @param name      The name of the entity.
	 * @param content   The content of the entity.
	 * @param keepLocal Whether to keep the local or remote instance.
	 */
	private static PredefinedImprovedInstanceComparisonDiffEntry createOneSidedDiffEntry(String name, String content, boolean keepLocal) {
		if (keepLocal) {
			// The side missing the entity gets null, which marks the entry as one-sided.
			return PredefinedImprovedInstanceComparisonDiffEntry.fromObject(name, content, null, false);
		}
		return PredefinedImprovedInstanceComparisonDiffEntry.fromObject(name, null, content, false);
	}

	private static void moveProfilesFromDefaultCodeScopeToProjectConfiguration(ObjectNode projectConfiguration) {
		ArrayNode codeScopes = (ArrayNode) projectConfiguration.get("codeScopes");
		// The default code scope is expected to be the last element. An empty array makes get(-1)
		// return null, which takes the assertion branch.
		ObjectNode defaultCodeScope = (ObjectNode) codeScopes.get(codeScopes.size() - 1);
		// When the last scope is not the default one, nothing is moved. The project is then
		// expected to already hold a profile and a profile name itself.
		if (defaultCodeScope == null || !defaultCodeScope.get("name").stringValue().equals(CodeScopeAware.DEFAULT_CODE_SCOPE.name())) {
			CCSMAssert.isNotNull(projectConfiguration.get("embeddedProfile"), "expected embedded profile to exist as child of the project configuration");
			CCSMAssert.isNotNull(projectConfiguration.get("profile"), "expected profile name to exist as child of the project configuration");
			return;
		}
		CCSMAssert.isTrue(defaultCodeScope.get("name").stringValue().equals(CodeScopeAware.DEFAULT_CODE_SCOPE.name()),
				"expected a default code scope as last element in the list of code scopes");
		ObjectNode embeddedProfile = (ObjectNode) defaultCodeScope.get("embeddedProfile");
		StringNode profile = (StringNode) defaultCodeScope.get("profile");
		// the default code scope is removed and its profile is put on the project configuration instead
		codeScopes.remove(codeScopes.size() - 1);
		projectConfiguration.set("embeddedProfile", embeddedProfile);
		projectConfiguration.set("profile", profile);
	}

	public @Nullable ObjectNode getProjectConfiguration() {
		return projectConfiguration;
	}

	public @Nullable String getAnalysisProfileVersion() {
		return analysisProfileVersion;
	}

	/**
	 * Represents an ignored instance comparison entry with expected local and remote values.
	 *
	 * @param localValue   The value that is expected to differ to the remote value.
	 * @param remoteValue  The value that is expected to differ from the local value.
	 * @param appliesUntil The analysis profile version from which on this entry no longer applies, or "*" if it
	 *                     applies to all versions.
	 */
	@VisibleForTesting
	/* package */ record IgnoredInstanceComparisonEntry(String localValue, String remoteValue, String appliesUntil) {
	}

}
