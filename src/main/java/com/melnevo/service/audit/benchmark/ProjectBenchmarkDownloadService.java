/*
 * Serves a GET endpoint that builds a JSON download of benchmark figures for one path of a project
 * at a chosen commit. The handler opens the metric directory, metric schema, tracked findings,
 * meta and analysis profile indexes. It passes them to getBenchmarkResult, which first derives the
 * language from the project's analysis profile name and checks it against the stored profile. Only
 * then does it fill a BenchmarkResult with basic metric values and with finding counts per quality
 * group. The language has to be settled first, because both metric steps consult it to drop
 * comment completeness figures. BenchmarkResult sorts each value into a numeric map or an
 * assessment map, and turns assessments into percentages that sum to 100.
 */
package com.melnevo.service.audit.benchmark;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.schema.ITimestampedMetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;
import com.melnevo.index.findings.calculation.FindingsSummaryCategoryInfo;
import com.melnevo.index.findings.calculation.FindingsSummaryGroupInfo;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import eu.galriro.check.framework.core.QualityModel;
import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service that downloads the benchmark results (metrics and finding counts) for a path of a project as a JSON file.
 */
@Path("api/projects/{project}/audit/benchmark")
public class ProjectBenchmarkDownloadService extends ApiBase {

	/** The metrics to put into the downloaded JSON file, mapped from UI name to metric name. */
	private static final PairList<String, String> BASIC_METRICS = new PairList<>();

	static {
		// Each pair holds the key written to the JSON first and the metric name looked up in the
		// public schema second; the second name is also what analysisExistsForLanguage tests, so
		// the comment completeness entry is skipped for languages outside its supported set.
		BASIC_METRICS.add("System Size (SLOC)", "Source Lines of Code");
		BASIC_METRICS.add("Clone Coverage (Length 10)", "Clone Coverage");
		BASIC_METRICS.add("File Size Assessment (SLOC)", "File Size Assessment");
		BASIC_METRICS.add("Method Length Assessment (SLOC, MBA)", "Method Length Assessment");
		BASIC_METRICS.add("Nesting Depth Assessment (SLOC, MBA)", "Nesting Depth Assessment");
		BASIC_METRICS.add("Comment Completeness Assessment", "Comment Completeness Assessment");
	}

	/**
	 * The greedy pattern strips everything up to and including the last hyphen, so a profile name
	 * such as my-benchmark-java leaves java, which is then matched case-insensitively against the
	 * ELanguage constants.
	 */
	private static final Pattern ANALYSIS_PROFILE_NAME_PREFIX = Pattern.compile("^.*-");

	/**
	 * Parallel to CATEGORY_NAMES by index: the count for the i-th group is stored under the i-th
	 * name here, so both lists must keep the same length and order.
	 */
	private static final List<String> ADVANCED_METRIC_UI_NAME = Arrays
			.asList("Clone Instance Count", "Long File Count", "Long Method Count", "Deep Nesting Count",
					"Missing Comment Count");
	/**
	 * These must equal the group names reported by the findings summary, because counts are looked
	 * up by exact string; a group that never matches is reported as 0.
	 */
	private static final List<String> CATEGORY_NAMES = Arrays
			.asList(QualityModel.EGroup.CODE_CLONES.getName(), QualityModel.EGroup.FILE_SIZE.getName(),
					QualityModel.EGroup.METHOD_LENGTH.getName(), QualityModel.EGroup.NESTING_DEPTH.getName(),
					QualityModel.EGroup.COMMENT_COMPLETENESS.getName());

	/**
	 * The metric directory and the findings are read at the resolved commit, while the schema
	 * index is opened without a history option and then pinned to that commit's timestamp.
	 */
	@GET
	@Operation(summary = "Download the benchmark results", description = "Downloads the benchmark results for a project.", tags = {
			"Audit" }, responses = { @ApiResponse(responseCode = "200", description = "The benchmark results as a JSON file download.", content = @Content(mediaType = "application/json", schema = @Schema(type = "string", format = "binary"))), @ApiResponse(responseCode = "400", description = "Could not determine project config for project. Could not download benchmark result for a project that does not use a benchmark analysis profile. Could not download benchmark result for a project whose analysis profile has an invalid name. Analysis profile used by project has more than one language. Analysis profile used by project has different language than suggested by its name."), @ApiResponse(responseCode = "404", description = "Analysis profile used by the project was not found in the index, or no metrics available for the project.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response downloadBenchmark(
			@Parameter(description = "Uniform path to download a benchmark for", allowEmptyValue = true, required = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyOption = determineHistoryOptionExact(commit);
		MetricDirectoryIndex metricDirectoryIndex = openProjectIndex(MetricDirectoryIndex.class, "metric-directory",
				historyOption);
		// Opened with no history option; the timestamp is applied through withTimestamp when the
		// result is built.
		MetricSchemaIndex metricSchemaIndex = openProjectIndex(MetricSchemaIndex.class, "metric-schema", null);
		TrackedFindingsIndex findingsIndex = openProjectIndex(TrackedFindingsIndex.class, historyOption);
		MetaIndex metaIndex = openProjectIndex(MetaIndex.class, null);
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);

		// getTimestampOrMax falls back to the maximum timestamp, so a request without a commit
		// reads the newest schema.
		BenchmarkResult benchmarkResult = getBenchmarkResult(serviceInfo.getPrimaryPublicId(), uniformPath,
				historyOption, metricDirectoryIndex,
				metricSchemaIndex.withTimestamp(historyOption.getTimestampOrMax()), findingsIndex, metaIndex,
				analysisProfileIndex, serviceInfo);
		// The file name is the project id with the current Melnevo version appended directly,
		// with no separator.
		String fileName = serviceInfo.getPrimaryPublicId().toString() + EMelnevoVersion.CURRENT_VERSION + ".json";
		return ResponseUtils.getFileDownloadResponse(benchmarkResult, MediaType.APPLICATION_JSON_TYPE, fileName);
	}

	/**
	 * Reads no instance state and takes every index as a parameter. The order matters: language
	 * checks throw 400 or 404 before any metric is touched, and a missing metric entry then throws
	 * 404 before findings are read.
	 */
	static BenchmarkResult getBenchmarkResult(PublicProjectId projectId, UniformPath uniformPath,
			HistoryAccessOption historyOption, MetricDirectoryIndex metricDirectoryIndex,
			ITimestampedMetricSchemaIndex metricSchemaIndex, TrackedFindingsIndex findingsIndex, MetaIndex metaIndex,
			AnalysisProfileIndex analysisProfileIndex, IMelnevoServiceInfo serviceInfo) throws StorageException {
		ELanguage language = determineLanguage(metaIndex, analysisProfileIndex, projectId);

		// The history option's raw timestamp is stored, and the constructor resolves the path to
		// its code path.
		BenchmarkResult benchmarkResult = new BenchmarkResult(projectId, uniformPath, historyOption.getTimestamp(),
				EMelnevoVersion.CURRENT_VERSION, language);

		addBasicBenchmarkMetrics(metricDirectoryIndex, uniformPath, metricSchemaIndex, benchmarkResult, language);
		addAdvancedBenchmarkMetrics(findingsIndex, uniformPath, benchmarkResult, language, serviceInfo);
		return benchmarkResult;
	}

	/**
	 * Only the profile of the default code scope is considered; profiles of other scopes do not
	 * influence the language.
	 */
	private static ELanguage determineLanguage(MetaIndex metaIndex, AnalysisProfileIndex analysisProfileIndex,
			PublicProjectId project) throws StorageException {
		ProjectConfiguration projectConfig = metaIndex.getValue(ProjectConfiguration.class);
		if (projectConfig == null) {
			throw new BadRequestException("Could not determine project config for project " + project);
		}
		String analysisProfileName = projectConfig.getAnalysisProfileName(CodeScopeAware.DEFAULT_CODE_SCOPE);

		// A null profile name fails here with a NullPointerException rather than a 400. The
		// benchmark check is a case-insensitive substring test, so a name containing benchmark
		// anywhere, in any case, passes.
		if (!Objects.requireNonNull(analysisProfileName).toLowerCase().contains("benchmark")) {
			throw new BadRequestException(
					"Error: Cannot download benchmark result for a project that does not use a benchmark analysis profile.");
		}

		ELanguage languageFromName = null;
		// Without a hyphen the language stays null and the request fails with the invalid-name
		// error below. A null result, whether it comes from a missing hyphen or from the lookup,
		// is rejected in the same way.
		if (analysisProfileName.contains("-")) {
			languageFromName = EnumUtils.valueOfIgnoreCase(ELanguage.class,
					StringUtils.replaceAll(analysisProfileName, ANALYSIS_PROFILE_NAME_PREFIX, ""));
		}

		if (languageFromName == null) {
			throw new BadRequestException(
					"Error: Cannot download benchmark result for a project whose analysis profile has an invalid name. "
							+ "Must end with valid language.");
		}

		checkLanguageFromNameVsProfile(project, analysisProfileName, languageFromName, analysisProfileIndex);

		return languageFromName;
	}

	/**
	 * Runs three checks in order. A profile missing from the index gives 404. A language count
	 * other than one, zero included, gives 400. A single language that differs from the one parsed
	 * from the name also gives 400.
	 */
	private static void checkLanguageFromNameVsProfile(PublicProjectId project, String analysisProfileName,
			ELanguage languageFromName, AnalysisProfileIndex analysisProfileIndex) throws StorageException {
		AnalysisProfile analysisProfile = analysisProfileIndex.getProfile(analysisProfileName);
		if (analysisProfile == null) {
			throw new NotFoundException(
					"Analysis profile " + analysisProfileName + " used by " + project + " was not found in the index.");
		}
		if (analysisProfile.getLanguages().size() != 1) {
			throw new BadRequestException(
					"Analysis profile " + analysisProfileName + " used by " + project
							+ " has more than one language, which is not supported!");
		}
		// With exactly one language guaranteed above, getAny yields that only element, and
		// comparing enum constants by reference is exact.
		if (CollectionUtils.getAny(analysisProfile.getLanguages()) != languageFromName) {
			throw new BadRequestException(
					"Analysis profile " + analysisProfileName + " used by " + project
							+ " has different language than suggested by its name!");
		}
	}

	/**
	 * Looks up the entry by the path's migration-frontier string. A missing entry raises 404 and
	 * aborts the whole download, not just the basic metrics.
	 */
	private static void addBasicBenchmarkMetrics(MetricDirectoryIndex metricDirectoryIndex, UniformPath uniformPath,
			ITimestampedMetricSchemaIndex metricSchemaIndex, BenchmarkResult benchmarkResult, ELanguage language)
			throws StorageException {
		MetricDirectoryEntry metrics = metricDirectoryIndex.getMetricDirectoryEntry(uniformPath.toStringAsMigrationFrontier());
		if (metrics == null) {
			throw new NotFoundException("No metrics available for project");
		}

		MetricDirectorySchema schema = metricSchemaIndex.getPublicSchema();
		for (int i = 0; i < BASIC_METRICS.size(); i++) {
			String analysis = BASIC_METRICS.getSecond(i);
			if (analysisExistsForLanguage(analysis, language)) {
				// The schema maps the metric name to a position in the entry's values. A Number is
				// stored in the numeric map and an Assessment in the assessment map; any other
				// value, including null, makes addMetricValue throw a 500.
				Object metricValue = metrics.getValue(schema.getValuePosition(analysis));
				benchmarkResult.addMetricValue(BASIC_METRICS.getFirst(i), metricValue);
			}
		}
	}

	/**
	 * Collects every finding at or below the path and summarises them into categories. It then
	 * flattens the group infos of all categories into one count per group name.
	 */
	private static void addAdvancedBenchmarkMetrics(TrackedFindingsIndex findingsIndex, UniformPath uniformPath,
			BenchmarkResult benchmarkResult, ELanguage language, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		List<TrackedFinding> findings = getFindings(findingsIndex, uniformPath);

		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(benchmarkResult.getProject(),
				serviceInfo.getProjectStorageSystem(benchmarkResult.getProject()), serviceInfo.getIndexLayer());
		List<FindingsSummaryCategoryInfo> findingsSummary = FindingsSummaryCalculator
				.createFindingsSummary(findings, false, false, calculationInfo).getCategoryInfos();

		Map<String, Integer> findingCountByGroup = new HashMap<>();
		for (FindingsSummaryCategoryInfo categoryInfo : findingsSummary) {
			for (FindingsSummaryGroupInfo groupInfo : categoryInfo.getGroupInfos()) {
				// If a group name appeared in more than one category, the later category's count
				// would overwrite the earlier one.
				findingCountByGroup.put(groupInfo.getGroup(), groupInfo.getCount());
			}
		}

		for (int i = 0; i < CATEGORY_NAMES.size(); i++) {
			if (analysisExistsForLanguage(CATEGORY_NAMES.get(i), language)) {
				Object metricValue = findingCountByGroup.get(CATEGORY_NAMES.get(i));
				// A group with no entry counts as 0. For example, a path with no clone findings
				// still gets Clone Instance Count 0.0, because the Integer is a Number and is
				// stored as a double.
				benchmarkResult.addMetricValue(ADVANCED_METRIC_UI_NAME.get(i), Objects.requireNonNullElse(metricValue, 0));
			}
		}
	}

	/**
	 * The key prefix lookup gathers findings for the path itself and for everything beneath it,
	 * and returns them as a single unmodifiable list.
	 */
	private static List<TrackedFinding> getFindings(TrackedFindingsIndex findingsIndex, UniformPath uniformPath)
			throws StorageException {
		Map<UniformPath, List<TrackedFinding>> findingsByPath = findingsIndex.getFindingsWithKeyPrefix(uniformPath);
		return findingsByPath.values().stream().flatMap(Collection::stream).toList();
	}

	/**
	 * Returns true for every analysis except the two comment completeness names. Those two are
	 * kept only for JAVA, CS, CPP, CPP_MS_CLI and C, and any other language excludes them from
	 * both the basic and the advanced metrics.
	 */
	private static boolean analysisExistsForLanguage(String analysis, ELanguage language) {
		return !(analysis.equals("Comment Completeness Assessment") ||
				analysis.equals("Comment Completeness")) || switch (language) {
			case JAVA, CS, CPP, CPP_MS_CLI, C -> true;
			default -> false;
		};
	}

	/** The format of the downloaded results. */
	public static class BenchmarkResult {

		/**
		 * Jackson writes each annotated private field under its field name, so renaming a field
		 * changes the downloaded JSON.
		 */
		@JsonProperty
		private final PublicProjectId project;

		@JsonProperty
		private final UniformPath uniformPath;

		@JsonProperty
		private final long timestamp;

		@JsonProperty
		private final EMelnevoVersion melnevoVersion;

		@JsonProperty
		private final ELanguage language;

		/**
		 * Numeric values keyed by the UI names from BASIC_METRICS and ADVANCED_METRIC_UI_NAME,
		 * with integer counts widened to double.
		 */
		@JsonProperty
		private final Map<String, Double> doubleMetricValues = new HashMap<>();

		/**
		 * Assessment values keyed by UI name, stored as percentages per color rather than raw
		 * frequencies.
		 */
		@JsonProperty
		private final Map<String, Assessment> assessmentMetricValues = new HashMap<>();

		public BenchmarkResult(PublicProjectId project, UniformPath uniformPath, long timestamp,
				EMelnevoVersion melnevoVersion, ELanguage language) {
			this.project = project;
			// The path is stored after resolveToCodePath, so the JSON shows the resolved form, not
			// the query parameter as given.
			this.uniformPath = uniformPath.resolveToCodePath();
			this.timestamp = timestamp;
			this.melnevoVersion = melnevoVersion;
			this.language = language;
		}

		public PublicProjectId getProject() {
			return project;
		}

		public Map<String, Double> getDoubleMetricValues() {
			return doubleMetricValues;
		}

		public Map<String, Assessment> getAssessmentMetricValues() {
			return assessmentMetricValues;
		}

		/**
		 * Each name lands in exactly one of the two maps; adding the same name again replaces the
		 * earlier value in that map.
		 */
		public void addMetricValue(String metricName, Object metricValue) {
			if (metricValue instanceof Number numberValue) {
				doubleMetricValues.put(metricName, numberValue.doubleValue());
			} else if (metricValue instanceof Assessment assessmentValue) {
				assessmentMetricValues.put(metricName, normalize(assessmentValue));
			} else {
				throw new InternalServerErrorException(
						"Could not create a benchmark result for a metric value that is neither number nor assessment for metric: "
								+ metricName);
			}
		}

		/**
		 * Converts the assessment to percentages per color. The rounding remainder is added to the most frequent
		 * color so that the percentages sum up to 100.
		 */
		private static Assessment normalize(Assessment assessment) {
			// An assessment with no entries maps to an empty assessment instead of all-zero
			// percentages, which also avoids the division below.
			if (assessment.getSize() == 0) {
				return new Assessment();
			}
			// Integer division truncates each share, so the parts can add up to less than 100; the
			// shortfall is repaired below. For example, frequencies 1/1/1 out of 3 give 33/33/33,
			// sum 99. An empty assessment is returned above, so getSize() is never zero here.
			Map<ETrafficLightColor, Integer> relativeValuesPerColor = EnumSet.allOf(ETrafficLightColor.class).stream()
					.collect(Collectors.toMap(color -> color, color -> assessment.getColorFrequency(color) * 100 /
							assessment.getSize()));

			// Truncation can only lower the total, so the gap is never negative. For example,
			// frequencies 2, 1 and 0 out of 3 give 66, 33 and 0, which sum to 99. The most
			// frequent color then becomes 67, bringing the total to 100.
			int sum = relativeValuesPerColor.values().stream().mapToInt(Integer::intValue).sum();
			if (sum != 100) {
				ETrafficLightColor mostFrequentColor = assessment.getMostFrequentColor();
				relativeValuesPerColor.put(mostFrequentColor,
						relativeValuesPerColor.get(mostFrequentColor) + (100 - sum));
			}

			Assessment relativeAssessment = new Assessment();
			// Every color is added with its percentage, zero shares included, into a fresh
			// assessment, so the input assessment is left unchanged.
			relativeValuesPerColor.forEach(relativeAssessment::add);

			return relativeAssessment;
		}
	}
}
