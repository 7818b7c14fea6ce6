/*
 * Builds the index and trigger setup that imports spec items from a requirements management tool
 * for one connector, and checks that connector's options. Every per-connector index name, trigger
 * and "connector-id" parameter comes from the connector identifier. configureIndices creates the
 * spec item repository, spec item changes and commit tree indices. configureTriggers then
 * registers the retriever and persister, the index updater and the shared metrics updater, and
 * each builder swaps placeholder index names for the real per-connector names. The analysis
 * updaters and the code-to-spec-item reference synchronizer are added only when their options are
 * set. validate checks the ID pattern and the verifies relationships, and a static helper reports
 * whether spec item analysis is on anywhere in a project.
 */
package com.melnevo.index.requirements_tracing.connectors;

import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.issue_reference.CodeToSpecItemReferenceMappingSynchronizer;
import com.melnevo.index.issues.IssueTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.SpecItemChangePersister;
import com.melnevo.index.issues.SpecItemChangeRetriever;
import com.melnevo.index.issues.WorkItemChangeSynchronizerBase;
import com.melnevo.index.issues.updater.BasicTokenElementIndexUpdater;
import com.melnevo.index.issues.updater.BinaryElementIndexUpdater;
import com.melnevo.index.issues.updater.IssueMetricsUpdater;
import com.melnevo.index.issues.updater.IssueTrackerContentUpdaterBase;
import com.melnevo.index.issues.updater.SpecItemIndexUpdateTrigger;
import com.melnevo.index.issues.updater.TypeSpecificIssueTrackerContentUpdaterBase;
import com.melnevo.index.requirements_tracing.index.SpecItemChangesIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemRepositoryIndex;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.wia.LinkRule;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;

/** Connector base class for all requirements management tools. */
public abstract class RequirementsManagementToolConnectorDescriptorBase
		extends IssueTrackerConnectorDescriptorBase {

	/**
	 * Option name of the spec item ID pattern; validate also passes it to the regex check as the
	 * option's label.
	 */
	public static final String SPEC_ITEM_ID_PATTERN = "Specification item ID pattern";

	/**
	 * Help text attached to the specItemIdPattern option below; it states the capturing-group rule
	 * that validate enforces.
	 */
	private static final String SPEC_ITEM_ID_PATTERN_DESCRIPTION = "The pattern used to recognize spec item IDs in "
			+ "source code comments and in the spec items referenced by uploaded test execution reports. This is a "
			+ "regular expression that must contain one or more capturing groups (enclosed in parentheses). "
			+ "Each capturing group match is used as the spec item ID exactly as matched, so every group must "
			+ "enclose the complete ID including its prefix. An example would be '(DP-\\d+)' which links the spec "
			+ "item 'DP-123' to the code entities whose comments mention 'DP-123'. "
			+ "To match several ID prefixes, combine one group per prefix, such as '(DP-\\d+)|(JFR-\\d+)'. "
			+ "Use '(?:...)' to write non-capturing groups. "
			+ "Leave this empty to disable the linking of spec items to code.";

	/**
	 * Public name of the identifier option, also returned by getConnectorIdentifierOptionName.
	 */
	public static final String CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Requirements Connector Identifier";

	/**
	 * Initial value of connectorIdentifier, so an unset identifier yields index names built from
	 * this value.
	 */
	private static final String DEFAULT_CONNECTOR_IDENTIFIER = "requirements1";

	protected static final String SPEC_ITEM_TYPES_TO_ANALYSE_PARAMETER_NAME = "Spec Item types to analyse";

	/**
	 * Used both as the option name and as the key that isSpecItemAnalysisEnabled reads from every
	 * connector, so renaming it changes both.
	 */
	private static final String ENABLE_SPEC_ITEM_ANALYSIS = "Enable Spec Item analysis";

	public static final String VERIFIES_RELATIONSHIP_DEFINITIONS = "Verifies Relationships";

	/**
	 * Meta index key read only as a fallback when no connector enables analysis.
	 */
	private static final String META_KEY_DUMMY_TSA_MODE = "dummy-tsa-mode";

	/**
	 * Every index name and "connector-id" trigger parameter in this class is derived from this
	 * value, so two connectors with the same identifier would resolve to the same index names.
	 */
	@ConfigExposed(
			name = CONNECTOR_IDENTIFIER_PARAMETER_NAME,
			description = "A unique identifier used to reference the requirements connector.",
			required = true
	)
	protected String connectorIdentifier = DEFAULT_CONNECTOR_IDENTIFIER;

	/** The specification item ID pattern used by {@link CodeToSpecItemReferenceMappingSynchronizer} */
	@ConfigExposed(name = SPEC_ITEM_ID_PATTERN, description = SPEC_ITEM_ID_PATTERN_DESCRIPTION,
			changeRequiresReAnalysis = true, visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	protected String specItemIdPattern = null;

	/**
	 * Only when true does configureTriggers add the two type-specific analysis updaters.
	 */
	@ConfigExposed(name = ENABLE_SPEC_ITEM_ANALYSIS,
			description = "Whether Melnevo should analyze the imported Spec Items. "
					+ "The checks to execute have to be configured separately in the selected analysis profile. ",
			dependentOptions = SPEC_ITEM_TYPES_TO_ANALYSE_PARAMETER_NAME)
	protected boolean enableAnalysis = false;

	/**
	 * Passed as the "includedTypes" parameter to both type-specific analysis updaters; it has no
	 * effect while enableAnalysis is false.
	 */
	@ConfigExposed(name = SPEC_ITEM_TYPES_TO_ANALYSE_PARAMETER_NAME,
			description = "Comma separated list of Spec Item types (or type abbreviations) to analyze. "
					+ "If empty, all imported Spec Items will be analyzed.",
			visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	protected Set<String> itemTypesToAnalyze = new HashSet<>();

	/**
	 * Parsed with LinkRule.parse during validate; the default empty list yields no rules.
	 */
	@ConfigExposed(name = VERIFIES_RELATIONSHIP_DEFINITIONS, description = "List of 'verifies' relations between different Spec Item types. This is helpful if some spec items represent tests. Example: (\\*) --[tests]-> (\\*)", multilineText = true)
	public List<String> verifiesRelationships = List.of();


	/**
	 * Fixes the connector type to requirements management and passes the concrete tool to the base
	 * descriptor.
	 */
	protected RequirementsManagementToolConnectorDescriptorBase(ERequirementsManagementTool requirementsManagementTool) {
		super(requirementsManagementTool, EConnectorType.REQUIREMENTS_MANAGEMENT_TOOL);
	}

	/**
	 * Checks whether the option 'Enable Spec Item analysis' does have the value 'true' at any connector of the
	 * given project. As a fallback, it also checks whether the {@value #META_KEY_DUMMY_TSA_MODE} meta key is
	 * present and set to 'true'.
	 */
	static public boolean isSpecItemAnalysisEnabled(IProjectId projectId, IndexLayer indexLayer) throws StorageException {
		MetaIndex metaIndex = indexLayer.openMetaIndex(projectId);
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
		// anyMatch short-circuits, so the meta key is consulted only when no connector enables
		// analysis. Options match "true" in any case, a missing option gives null and does not
		// match, and a missing meta key defaults to "false".
		return projectConfiguration.getConnectors().stream()
				.anyMatch(connector -> "true".equalsIgnoreCase(connector.getOptionValue(ENABLE_SPEC_ITEM_ANALYSIS))) ||
				Boolean.parseBoolean(metaIndex.getStringValue(META_KEY_DUMMY_TSA_MODE).orElse("false"));
	}

	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		// Base indices come first; the three indices below are added per connector, named from the
		// identifier.
		super.configureIndices(indexCreator);

		indexCreator.createProjectIndex(SpecItemRepositoryIndex.class,
				SpecItemRepositoryIndex.getIndexNameForConnector(getConnectorIdentifier()));
		indexCreator.createProjectIndex(SpecItemChangesIndex.class,
				SpecItemChangesIndex.getIndexNameForConnector(getConnectorIdentifier()));
		// The commit tree index is named by passing the connector identifier where a repository
		// name is expected; the retriever and persister resolve the same name for their
		// "commit-tree-placeholder".
		indexCreator.createProjectIndex(CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository(getConnectorIdentifier()));
	}

	@Override
	protected void configureTriggers(ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		// Base triggers are created before the spec item triggers.
		super.configureTriggers(triggerCreator);
		// The retriever gets the repository and commit tree index names; the persister below
		// additionally gets the spec item changes index.
		triggerCreator.createTrigger(TriggerBuilder.ofChangeRetriever(
				SpecItemChangeRetriever.class, getConnectorIdentifier()).withDefaultConcurrency()
				.resolveIndexNamePlaceholder("spec-item-repository-placeholder",
						SpecItemRepositoryIndex.getIndexNameForConnector(getConnectorIdentifier()))
				.resolveIndexNamePlaceholder("commit-tree-placeholder",
						CommitTreeIndex.getIndexNameForRepository(getConnectorIdentifier()))
				.setTriggerParameter("connector-id", getConnectorIdentifier()));

		triggerCreator.createTrigger(TriggerBuilder.ofChangePersister(SpecItemChangePersister.class,
						getConnectorIdentifier())
				.withDefaultConcurrency()
				.resolveIndexNamePlaceholder("single-specitem-changes-placeholder",
						SpecItemChangesIndex.getIndexNameForConnector(getConnectorIdentifier()))
				.resolveIndexNamePlaceholder("spec-item-repository-placeholder",
						SpecItemRepositoryIndex.getIndexNameForConnector(getConnectorIdentifier()))
				.resolveIndexNamePlaceholder("commit-tree-placeholder",
						CommitTreeIndex.getIndexNameForRepository(getConnectorIdentifier()))
				.setTriggerParameter("connector-id", getConnectorIdentifier()));


		// The index updater is created unconditionally, unlike the analysis updaters and the
		// reference synchronizer.
		triggerCreator.createTrigger(createIssueIndexUpdater());

		// Created at most once per trigger creator even when several connectors run this method.
		appendIssueMetricsSynchronizer(triggerCreator);

		if (enableAnalysis) {
			configureSpecItemAnalysis(triggerCreator);
		}
		// A null or empty pattern skips the reference synchronizer, which disables linking spec
		// items to code.
		if (specItemIdPattern != null && !specItemIdPattern.equals("")) {
			appendRequirementReferencesSynchronizer(triggerCreator, specItemIdPattern, getConnectorIdentifier());
		}
	}

	/**
	 * Both updaters share the itemTypesToAnalyze filter through
	 * createTypeSpecificIssueTrackerContentUpdaterBase.
	 */
	private void configureSpecItemAnalysis(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		triggerCreator.createTrigger(createBasicTokenElementIndexUpdater());
		triggerCreator.createTrigger(createBinaryElementIndexUpdater());
	}

	private TriggerBuilder<BasicTokenElementIndexUpdater> createBasicTokenElementIndexUpdater() {
		return createTypeSpecificIssueTrackerContentUpdaterBase(BasicTokenElementIndexUpdater.class);
	}

	private TriggerBuilder<BinaryElementIndexUpdater> createBinaryElementIndexUpdater() {
		return createTypeSpecificIssueTrackerContentUpdaterBase(BinaryElementIndexUpdater.class);
	}


	private <T extends TypeSpecificIssueTrackerContentUpdaterBase> TriggerBuilder<T> createTypeSpecificIssueTrackerContentUpdaterBase(
			Class<T> triggerClass) {
		// Starts from the common updater builder and only adds the "includedTypes" parameter on
		// top.
		TriggerBuilder<T> trigger = createIssueTrackerContentUpdaterBase(triggerClass);
		trigger.setTriggerParameter("includedTypes",
				ITriggerParameter.of(itemTypesToAnalyze));
		return trigger;
	}

	private TriggerBuilder<SpecItemIndexUpdateTrigger> createIssueIndexUpdater() {
		return createIssueTrackerContentUpdaterBase(SpecItemIndexUpdateTrigger.class);
	}

	private <T extends IssueTrackerContentUpdaterBase> @NonNull TriggerBuilder<T> createIssueTrackerContentUpdaterBase(
			Class<T> issueIndexUpdaterClass) {
		// Called with MERGE_INPUT_DELTAS for each updater class before its builder is created.
		ensureSchedulingHintIsPresent(issueIndexUpdaterClass, EAnalysisStepParameter.MERGE_INPUT_DELTAS);
		// Updaters run with PARALLEL concurrency and resolve only the repository and changes
		// placeholders, not the commit tree one.
		TriggerBuilder<T> trigger = TriggerBuilder.ofChangeProcessor(issueIndexUpdaterClass,
						getConnectorIdentifier())
				.withConcurrency(ETriggerConcurrency.PARALLEL);
		trigger.resolveIndexNamePlaceholder(
				"spec-item-repository-placeholder",
				SpecItemRepositoryIndex.getIndexNameForConnector(getConnectorIdentifier()));
		trigger.resolveIndexNamePlaceholder(
				"single-specitem-changes-placeholder",
				SpecItemChangesIndex.getIndexNameForConnector(getConnectorIdentifier()));
		trigger.setTriggerParameter("connector-id", getConnectorIdentifier());
		return trigger;
	}

	/**
	 * Final so that every index and trigger name derivation in this class and its subclasses uses
	 * the configured field.
	 */
	@Override
	public final String getConnectorIdentifier() {
		return connectorIdentifier;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(
			TriggerBuilder<? extends WorkItemChangeSynchronizerBase<?>> issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		// The issue tracker synchronizer is switched to PARALLEL scheduling and gets the same two
		// placeholders as the updaters.
		issueTrackerTriggerBuilder.configureScheduling(config -> config.setConcurrency(ETriggerConcurrency.PARALLEL));
		issueTrackerTriggerBuilder.resolveIndexNamePlaceholder(
				"spec-item-repository-placeholder",
				SpecItemRepositoryIndex.getIndexNameForConnector(getConnectorIdentifier()));
		issueTrackerTriggerBuilder.resolveIndexNamePlaceholder(
				"single-specitem-changes-placeholder",
				SpecItemChangesIndex.getIndexNameForConnector(getConnectorIdentifier()));
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// Fails validation unless the pattern contains a capturing group; SPEC_ITEM_ID_PATTERN
		// names the option in the error.
		ConnectorUtils.validateCapturingGroupInRegexPattern(specItemIdPattern, SPEC_ITEM_ID_PATTERN);

		try {
			// LinkRule.parse may throw IllegalArgumentException or CheckException; the catch below
			// wraps both.
			List<LinkRule> parsed = LinkRule.parse(verifiesRelationships);
			// A rule without any relation is rejected, since each rule must name a link role
			// (predicate).
			if (!parsed.isEmpty() && parsed.stream().anyMatch(rule -> rule.getRelations().isEmpty())) {
				throw new CheckException("Please ensure that all specified relationships have a non-empty link role (predicate).");
			}
			// Each rule is inverted once and the result discarded, so inversion errors surface at
			// validation time.
			parsed.forEach(LinkRule::inverse); // ensure no exception is thrown when trying to invert a rule
		} catch (IllegalArgumentException | CheckException e) {
			// Produces messages such as "Error in 'Verifies Relationships': <cause message>" and
			// keeps the original exception as the cause.
			throw new ConnectorValidationException(String.format("Error in '%s': %s", VERIFIES_RELATIONSHIP_DEFINITIONS, e.getMessage()), e);
		}
	}

	/**
	 * This connector keeps no extra configuration data in project storage.
	 */
	@Override
	protected void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem) {
		// none
	}

	public String getConnectorIdentifierOptionName() {
		return CONNECTOR_IDENTIFIER_PARAMETER_NAME;
	}

	/**
	 * Adds the {@link CodeToSpecItemReferenceMappingSynchronizer} to the trigger creator.
	 */
	private static void appendRequirementReferencesSynchronizer(ITriggerCreator triggerCreator,
																String requirementIdPattern, String connectorId) throws ProjectConfigurationException {
		// Runs with OUTPUT_ISOLATED concurrency and receives the raw pattern plus the connector id
		// as parameters.
		TriggerBuilder<CodeToSpecItemReferenceMappingSynchronizer> requirementReferenceMappingSynchronizer =
				TriggerBuilder.ofChangeProcessor(CodeToSpecItemReferenceMappingSynchronizer.class, connectorId)
						.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED);
		requirementReferenceMappingSynchronizer.setTriggerParameter(
				"spec-item-id-pattern", requirementIdPattern);
		requirementReferenceMappingSynchronizer.setTriggerParameter("connector-id",
				connectorId);
		triggerCreator.createTrigger(requirementReferenceMappingSynchronizer);
	}

	/** Adds the synchronizer for {@link IssueMetricsUpdater} to the trigger creator. */
	private static void appendIssueMetricsSynchronizer(ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		// The id is built from the class alone, without a connector identifier, so all connectors
		// share one metrics updater and the check below prevents creating a duplicate.
		TriggerId<IssueMetricsUpdater> triggerId = TriggerId.ofChangeProcessor(IssueMetricsUpdater.class);
		if (!triggerCreator.isTriggerAlreadyCreated(triggerId)) {
			triggerCreator.createTrigger(TriggerBuilder.of(triggerId)
					.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
		}
	}

	/**
	 * Adds the synchronizers needed to link requirements with code.
	 */
	public static void appendRequiredSynchronizer(ITriggerCreator triggerCreator, String requirementIdPattern,
												  String issueItemPartition) throws ProjectConfigurationException {
		// Unlike configureTriggers, this public entry point does not check the pattern for null or
		// empty; the third argument becomes the "connector-id" parameter.
		appendRequirementReferencesSynchronizer(triggerCreator, requirementIdPattern, issueItemPartition);

		appendIssueMetricsSynchronizer(triggerCreator);
	}

}
