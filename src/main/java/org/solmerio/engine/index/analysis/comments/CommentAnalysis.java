package org.solmerio.engine.index.analysis.comments;

import eu.galriro.check.framework.scanner.ETokenType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.analysis.SourceCodeSearchFindingAnalyzer;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.core.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndexSynchronizer;
import org.solmerio.engine.index.shared.IndexFinding;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Analysis step that runs the enabled comment analyses and synchronizes their
 * findings and metric values.
 */
public class CommentAnalysis extends FindingsSynchronizingAnalyzingStepBase {

	/** The category for comment findings. */
	private static final String COMMENTS_FINDING_CATEGORY = "Comments";

	/** The group of a task tag finding. */
	private static final String TASK_TAGS_FINDING_GROUP = "Task Tags";

	/**
	 * Default regex pattern for task tag. A word boundary must match before
	 * 'TODO', 'FIXME' and 'HACK' which need to appear as whole words,
	 * case-insensitive.
	 */
	private static final String DEFAULT_TASK_TAG_PATTERN = "(?i)(^|(?<=\\W))(TODO|FIXME|HACK)(\\b|\\W).*";

	/** Regex for detecting task tags in comments. */
	@StepParameter(value = "task-tag.pattern", optional = true)
	private String taskTagPattern = null;

	/** Flag to activate task tag detection analysis. */
	@StepParameter(value = "task-search.enabled", optional = true)
	private boolean taskSearchEnabled;

	/** Flag to activate comment completeness analysis. */
	@StepParameter(value = "comment-completeness-analysis.enabled", optional = true)
	private boolean commentCompletenessAnalysisEnabled;

	/** Flag to activate comment metric analysis. */
	@StepParameter(value = "comment-metrics.enabled", optional = true)
	private boolean commentMetricsEnabled;

	/** Flag to activate comment classification analysis. */
	@StepParameter(value = "comment-classification.enabled", optional = true)
	private boolean commentClassificationEnabled = false;

	/** Flag whether doc comments are required by the completeness analysis. */
	@StepParameter("comment-completeness.doc-comment")
	private boolean requireDocComment = true;

	/**
	 * Selector expression used for selecting entities to be examined in the
	 * context of comment completeness analysis.
	 */
	@StepParameter("comment-completeness.selector")
	private String entitySelectionExpression;

	/** Flag whether comments inside entities are allowed. */
	@StepParameter(value = "comment-inside.allow", optional = true)
	private boolean allowCommentInside = false;

	/** The metrics index. */
	@IndexAccess(indexName = "metrics", value = EIndexAccessMode.READ_WRITE)
	private MetricsIndex metricsIndex;

	/** List map of findings to be filled during the analyses. */
	private final ListMap<String, IndexFinding> findings = new ListMap<String, IndexFinding>();

	/** {@link Logger} for this class. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Only a SolmeRioException is caught, and it is logged, not rethrown. If it is thrown, the
		// remaining analyses and the findings synchronization are skipped for this run. A
		// StorageException propagates to the caller.
		try {
			// Only added or changed elements are analyzed.
			List<TokenElementInfo> elements = getContentIndexCache().getValues(
					contentDelta.getAddedOrChangedKeysAsStrings());

			if (taskSearchEnabled) {
				performTaskTagAnalysis(elements);
			}

			if (commentClassificationEnabled) {
				performCommentClassificationAnalyses(elements);
			}

			if (commentCompletenessAnalysisEnabled) {
				performCommentCompletenessAnalysis(elements);
			}

			if (commentMetricsEnabled) {
				performCommentMetricAnalysis(elements);
			}

			// Findings from every enabled analysis are collected in the shared map and
			// synchronized here in one call, so this must stay after all analyses.
			synchronizeFindings(findings, "comment-findings");
		} catch (SolmeRioException e) {
			LOGGER.error(e.toString(), e);
		}
	}

	/**
	 * Performs the comment metrics analyses and synchronizes the resulting
	 * metric values in a {@link MetricsIndex}.
	 */
	private void performCommentMetricAnalysis(List<TokenElementInfo> elements)
			throws StorageException {

		CommentMetricAnalysis commentMetricAnalysis = new CommentMetricAnalysis();
		commentMetricAnalysis.performAnalysis(elements);
		Map<String, PairList<String, Serializable>> metricValues = commentMetricAnalysis
				.getMetricValues();
		MetricsIndexSynchronizer metricsIndexSynchronizer = new MetricsIndexSynchronizer(
				metricsIndex, contentDelta);
		// Every partition must be added before synchronize is called, because that call writes all
		// of them in one step.
		for (String partition : metricValues.keySet()) {
			metricsIndexSynchronizer.addPartition(partition,
					metricValues.get(partition));
		}
		metricsIndexSynchronizer.synchronize();
	}

	/**
	 * Performs comment completeness analysis, adds its findings and stores the
	 * resulting assessments in the {@link MetricsIndex}.
	 */
	private void performCommentCompletenessAnalysis(
			List<TokenElementInfo> elements) throws SolmeRioException {

		// The same three settings are passed to both the analyzer and the assessor, so the
		// findings and the stored assessments judge the same entities by the same rules.
		CommentCompletenessFindingsAnalyzer completenessAnalyzer = new CommentCompletenessFindingsAnalyzer(
				requireDocComment, entitySelectionExpression, allowCommentInside);
		completenessAnalyzer.performAnalysis(elements);
		findings.addAll(completenessAnalyzer.getFindings());

		CommentCompletenessAssessor commentCompletenessAssessor = new CommentCompletenessAssessor(
				requireDocComment, entitySelectionExpression, allowCommentInside);
		commentCompletenessAssessor.performAnalysis(elements);
		Map<String, Map<String, Assessment>> assessmentsByPartition = commentCompletenessAssessor
				.getAssessments();
		// The same contentDelta is passed here as for the metric analysis, but this synchronizer
		// holds only the assessment partitions.
		MetricsIndexSynchronizer metricsIndexSynchronizer = new MetricsIndexSynchronizer(
				metricsIndex, contentDelta);
		for (String partition : assessmentsByPartition.keySet()) {
			Map<String, Assessment> assessments = assessmentsByPartition
					.get(partition);
			// Each partition's assessments are stored as metric values keyed by uniform path, one
			// pair per path.
			PairList<String, Serializable> metricValues = new PairList<String, Serializable>();
			for (String uniformPath : assessments.keySet()) {
				metricValues.add(uniformPath, assessments.get(uniformPath));
			}
			metricsIndexSynchronizer.addPartition(partition, metricValues);
		}
		metricsIndexSynchronizer.synchronize();
	}

	/**
	 * Performs the comment classification analyses and adds the created
	 * {@link IndexFinding}s to the findings map.
	 */
	private void performCommentClassificationAnalyses(
			List<TokenElementInfo> elements) {
		// Reassigning the parameter only changes the local list. The completeness and metric
		// analyses called from execute still receive every added or changed element, not just the
		// supported languages.
		elements = CollectionUtils.filter(elements,
				element -> CommentClassificationAnalysisBase
						.isSupportedLanguage(element.getLanguage()));

		UnrelatedInterfaceCommentAnalysis unrelatedInterfaceCommentAnalysis = new UnrelatedInterfaceCommentAnalysis();
		unrelatedInterfaceCommentAnalysis.performAnalysis(elements);
		findings.addAll(unrelatedInterfaceCommentAnalysis.getFindings());

		TrivialInterfaceCommentAnalysis trivialInterfaceCommentAnalysis = new TrivialInterfaceCommentAnalysis();
		trivialInterfaceCommentAnalysis.performAnalysis(elements);
		findings.addAll(trivialInterfaceCommentAnalysis.getFindings());

		ShortInlineCommentAnalysis shortInlineCommentAnalysis = new ShortInlineCommentAnalysis();
		shortInlineCommentAnalysis.performAnalysis(elements);
		findings.addAll(shortInlineCommentAnalysis.getFindings());

		LongInlineCommentAnalysis longInlineCommentAnalysis = new LongInlineCommentAnalysis();
		longInlineCommentAnalysis.performAnalysis(elements);
		findings.addAll(longInlineCommentAnalysis.getFindings());

		EmptyInterfaceCommentAnalysis emptyInterfaceCommentAnalysis = new EmptyInterfaceCommentAnalysis();
		emptyInterfaceCommentAnalysis.performAnalysis(elements);
		findings.addAll(emptyInterfaceCommentAnalysis.getFindings());

		ExclamationQuestionMarkAnalysis exclamationQuestionMarkAnalysis = new ExclamationQuestionMarkAnalysis();
		exclamationQuestionMarkAnalysis.performAnalysis(elements);
		findings.addAll(exclamationQuestionMarkAnalysis.getFindings());
	}

	/**
	 * Tests for elements containing tasks and adds the created
	 * {@link IndexFinding}s to the findings list.
	 */
	private void performTaskTagAnalysis(List<TokenElementInfo> elements) {
		String pattern = DEFAULT_TASK_TAG_PATTERN;
		if (!StringUtils.isEmpty(taskTagPattern)) {
			pattern = taskTagPattern;
		}

		// The configured pattern is compiled on every run. An invalid regex throws the unchecked
		// PatternSyntaxException, which the SolmeRioException handler in execute does not catch.
		SourceCodeSearchFindingAnalyzer searchFindingAnalyzer = new SourceCodeSearchFindingAnalyzer(
				new PatternList(Pattern.compile(pattern)), TASK_TAGS_FINDING_GROUP,
				COMMENTS_FINDING_CATEGORY, null);
		// Matching is limited to comment tokens, so tag words in code are not reported by this
		// analyzer.
		searchFindingAnalyzer.addTokenClass(ETokenType.ETokenClass.COMMENT);

		searchFindingAnalyzer.process(elements);
		findings.addAll(searchFindingAnalyzer.getFindings());
	}

}
