package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.analyses.StructuringConfiguration;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.EMetricValueType;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.external.update.ExternalUploadChangeSynchronizer;
import com.melnevo.index.resource.CodeScopesMappingIndex;
import com.melnevo.index.reviews.ElementReviewChangeContentUpdater;
import com.melnevo.index.reviews.ElementReviewStatusIndex;
import com.melnevo.index.reviews.ElementReviewUploadIndex;
import com.melnevo.index.reviews.ReviewRatingSynchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.QualityModel;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Analysis configuration for element reviews */
public class ReviewAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * Name of the review comment finding descriptor, which is also passed to the check description
	 * lookup through the same descriptor.
	 */
	private static final String REVIEW_COMMENT_FINDING_NAME = "Review Comment Findings";
	/**
	 * Partition used for review comment findings
	 */
	public static final String REVIEW_COMMENT_FINDING_PARTITION = "code-review-findings";
	/**
	 * Group of the findings schema entries created for review comment findings
	 */
	public static final String REVIEW_COMMENT_FINDING_GROUP = "Review Comment";

	/**
	 * Category for findings schema entries created for elements of this
	 * configuration
	 */
	public static final String CODE_REVIEW_FINDING_CATEGORY = "Code Review";

	/**
	 * {@link MetricDescriptor} for rating element based reviews
	 */
	private final CodeScopeAware<MetricDescriptor> ratingMetric =
			CodeScopeAware.defaultCodeScopeWithValue(
					new MetricDescriptor("Review Rating", "Assessment metric for a file-based review rating.", false));

	/**
	 * {@link FindingDescriptor} for finding element based reviews
	 */
	private final CodeScopeAware<FindingDescriptor> codeReviewFinding = CodeScopeAware.defaultCodeScopeWithValue(
			new FindingDescriptor(REVIEW_COMMENT_FINDING_NAME, EAnalysisTool.MELNEVO,
					EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
					CheckDescriptionLoader.getCheckDescription(getClass(), "cqse-code-review.md").orElseThrow()));

	/**
	 * Metrics are configured before findings, but the two steps are independent: each one checks
	 * its own enablement per code scope and may configure nothing.
	 */
	@Override
	public void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		configureMetrics(proxy);
		configureFindings(proxy);
	}

	/**
	 * Configures the review rating metric together with the triggers and
	 * indices for element review uploads, if the rating metric is enabled for
	 * at least one code scope.
	 */
	private void configureMetrics(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Determine the code scopes with enabled ratingMetrics.
		List<CodeScopeName> metricEnabledCodeScopes =
				proxy.getCodeScopeNames().stream().filter(codeScope -> ratingMetric.getValue(codeScope).isMetricEnabled())
						.toList();

		// only configure if we do use the metrics at some point
		if (!metricEnabledCodeScopes.isEmpty()) {

			// The rating synchronizer runs in parallel and receives only the code scopes whose
			// rating metric is enabled, so scopes with the metric disabled are never rated.
			TriggerBuilder<ReviewRatingSynchronizer> triggerBuilder =
					TriggerBuilder.ofChangeProcessor(ReviewRatingSynchronizer.class)
							.withConcurrency(ETriggerConcurrency.PARALLEL);

			// Set the enabledCodeScopes parameter
			triggerBuilder.setTriggerParameter("enabledCodeScopes", ITriggerParameter.of(metricEnabledCodeScopes));

			// This trigger is created before the schema entry and indices below, so it is
			// registered first among this configuration's triggers.
			proxy.createTrigger(triggerBuilder);

			// The "rating" metric is an assessment aggregated by SUM, so a directory's rating
			// combines the ratings of the elements below it.
			MetricSchemaProxy schema = proxy.getCodeMetricSchema();
			schema.addMetric("rating", schema.createMetricIndexSource("rating"), "Review Rating",
					"Review rating assessment", EMetricValueType.ASSESSMENT, MetricDirectorySchemaEntry.EAggregation.SUM);


			// The upload index, the commit tree and the synchronizer, retriever and persister
			// triggers are all keyed by ELEMENT_REVIEW, so they must use the same upload type.
			proxy.createProjectIndex(ElementReviewUploadIndex.class);

			// Commit tree and triggers for the element review uploads
			proxy.createProjectIndex(CommitTreeIndex.class, EExternalUploadType.ELEMENT_REVIEW.getCommitTreeName());

			// Together with the retriever and persister below, this wires the element review
			// upload pipeline. It exists only when the rating metric is enabled for some scope.
			proxy.createTrigger(ExternalUploadChangeSynchronizer.createChangeSynchronizer(EExternalUploadType.ELEMENT_REVIEW));

			proxy.createTrigger(ExternalUploadChangeRetrieverBase.createChangeRetriever(EExternalUploadType.ELEMENT_REVIEW));

			proxy.createTrigger(
					TriggerBuilder.of(EExternalUploadType.ELEMENT_REVIEW.getChangePersister()).withDefaultConcurrency());


			// This updater also runs in parallel, like the rating synchronizer.
			proxy.createTrigger(TriggerBuilder.ofChangeProcessor(ElementReviewChangeContentUpdater.class)
					.withConcurrency(ETriggerConcurrency.PARALLEL));


			// The status index is created only in this branch. Projects without any enabled rating
			// metric have no element review indices at all.
			proxy.createProjectIndex(ElementReviewStatusIndex.class);

		}
	}

	/**
	 * Configures code review findings for all code scopes in which they are
	 * active.
	 */
	private void configureFindings(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Determine the code scopes with an activated the codeReviewFinding.
		List<CodeScopeName> codeScopesWithActivatedFinding =
				proxy.getCodeScopeNames().stream().filter(codeScope -> codeReviewFinding.getValue(codeScope).isActive())
						.toList();

		// only configure if we do use the finding at some point
		if (!codeScopesWithActivatedFinding.isEmpty()) {

			// Add FindingsSchemaEntries to the FindingSchemaIndex for every codeScope with an activated
			// codeReviewFinding.
			for (CodeScopeName codeScopeName : codeScopesWithActivatedFinding) {
				// One schema entry is added for each code scope with the finding active. Each
				// entry uses that scope's own descriptor value, so per-scope settings are kept.
				proxy.addFindingsSchemaEntry(CODE_REVIEW_FINDING_CATEGORY, REVIEW_COMMENT_FINDING_GROUP,
						codeReviewFinding.getValue(codeScopeName), codeScopeName);
			}

			// Add the meta-key-value-pair to mark the project with support for review comment findings for
			// every codeScope with an activated codeReviewFinding.
			proxy.addMetaIndexEntry(new CodeReviewEnabledMetaIndexEntry(codeScopesWithActivatedFinding));
		}
	}

	/**
	 * Projects using this configuration also require the structuring configuration.
	 */
	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		return List.of(StructuringConfiguration.class);
	}

	/**
	 * Exposes the options and registers the rating metric and the review finding for the
	 * template's code scope under the code review quality model group.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate configurationTemplate, Set<ELanguage> enabledLanguages,
										  Set<EAnalysisTool> enabledTools) throws ProjectConfigurationException {
		autoExpose(configurationTemplate.getCodeScope());
		configurationTemplate.registerConfiguration(this);
		configurationTemplate.registerConfigurationItemsCodeScopeAware(
				QualityModel.EGroup.CODE_REVIEW.getName(),
				null, List.of(this.ratingMetric.getValue(configurationTemplate.getCodeScope()),
						this.codeReviewFinding.getValue(configurationTemplate.getCodeScope())));
	}

	/**
	 * {@link MetaIndex} entry containing for which {@link CodeScopeName}s review comment findings are configured for.
	 */
	@IndexValueClass
	private static class CodeReviewEnabledMetaIndexEntry implements MetaIndex.IMetaIndexEntry {

		/** ID. */
		private static final long serialVersionUID = 1L;

		/**
		 * Holds a copy of the passed names as a set, so duplicates collapse. It is never empty.
		 */
		private final Set<CodeScopeName> codeScopeNames;

		/**
		 * The only caller passes scopes that were already filtered to be non-empty, so this guard
		 * never fires there.
		 */
		private CodeReviewEnabledMetaIndexEntry(Collection<CodeScopeName> codeScopeNames) {
			if (codeScopeNames.isEmpty()) {
				throw new IllegalArgumentException("codeScopeNames must not be empty");
			}
			this.codeScopeNames = new HashSet<>(codeScopeNames);
		}

		public UnmodifiableSet<CodeScopeName> getCodeScopeNames() {
			return CollectionUtils.asUnmodifiable(codeScopeNames);
		}
	}

	/**
	 * Returns false when the project has no marker entry, meaning no scope had the finding active
	 * at configuration time.
	 */
	private static boolean isCodeReviewFindingSupportEnabled(MetaIndex metaIndex, CodeScopeName codeScopeName)
			throws StorageException {
		CodeReviewEnabledMetaIndexEntry indexEntry =
				metaIndex.getValue(CodeReviewEnabledMetaIndexEntry.class);
		if(indexEntry == null) {
			return false;
		}

		return indexEntry.getCodeScopeNames().contains(codeScopeName);
	}

	/** Whether review comment findings are enabled for any code scope of the project (the entry is never empty). */
	public static boolean isCodeReviewFindingSupportEnabled(MetaIndex metaIndex) throws StorageException {
		return metaIndex.getValue(CodeReviewEnabledMetaIndexEntry.class) != null;
	}

	/**
	 * Whether review comment findings are enabled for the code scope of the given element.
	 */
	public static boolean isCodeReviewFindingSupportEnabled(UniformPath element,
															ProjectStorageSystem projectStorageSystem, HistoryAccessOption option) throws StorageException {
		// An element without a resolvable code scope is treated as not enabled.
		Optional<CodeScopeName> codeScopeName = getCodeScopeName(element, projectStorageSystem, option);

		// Short-circuit evaluation means the meta index is opened only when a code scope was
		// found.
		return codeScopeName.isPresent() && isCodeReviewFindingSupportEnabled(projectStorageSystem.openProjectIndex(MetaIndex.class, null), codeScopeName.get());
	}

	/** Returns the {@link CodeScopeName} of the code scope the provided element belongs to. */
	private static Optional<CodeScopeName> getCodeScopeName(UniformPath element,
															ProjectStorageSystem projectStorageSystem, HistoryAccessOption option) throws StorageException {
		// Paths that name a code scope directly carry it themselves. Other paths are resolved
		// through the mapping index with the given history option.
		if (element.isCodeScopesPath()) {
			return element.getCodeScope();
		} else {
			CodeScopesMappingIndex mappingIndex = projectStorageSystem.openProjectIndex(CodeScopesMappingIndex.class,
					option);
			return mappingIndex.getCodeScope(element);
		}
	}
}
