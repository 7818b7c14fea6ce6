/*
 * Ranks the tests matched by a query at a resolved end commit, either by the similarity of their
 * embedded implementation source or at random, and stores the ranking for a job. process runs
 * three progress steps in order. First it collects inputs: each history entry is resolved to an
 * implementation path, a source location, a maximum duration and coverage units, and the sources
 * are then read in parallel batches. Second it embeds the sources through a caching embedder,
 * which is skipped for the random baseline. Third it ranks and persists. EmbeddingInputs carries
 * the per-implementation data between the steps, keyed and ordered by the first appearance of each
 * implementation path.
 */
package com.melnevo.service.testimpact.test_suggestion.job_processing;

import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.EmbeddingModelParameters;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.ai.IAiModelSession;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.ai.embedding_cache.EmbeddingCacheIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;
import com.melnevo.index.testimpact.TestLinks;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.testimpact.suggestion.EmbeddingClusteringJobResultSummary;
import com.melnevo.index.testimpact.suggestion.EmbeddingClusteringSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.testimpact.suggestion.embedding_clustering.EEmbeddingTestSelectionAlgorithm;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.service.ai.embedding_cache.SplittingEmbedderWithCaching;
import com.melnevo.service.framework.IStorageQueryContext;
import com.melnevo.service.testimpact.JobProgressCallback;
import com.melnevo.service.testimpact.test_suggestion.AdditionallyCoveredUtils;
import com.melnevo.service.testimpact.test_suggestion.embedding_clustering.GreedyDiverseTestRanker;
import com.melnevo.service.testimpact.test_suggestion.embedding_clustering.HierarchicalClusterTestSelector;
import com.melnevo.service.testimpact.test_suggestion.embedding_clustering.RandomBaselineTestRanker;
import com.melnevo.service.tests.ETestCandidateFilter;
import com.melnevo.service.tests.TestQueryUtils;

import dev.langchain4j.model.embedding.EmbeddingModel;

import jakarta.enterprise.inject.spi.CDI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SequencedMap;
import java.util.SequencedSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Test suggestion processor for the embedding clustering options; it keeps no state between calls
 * except the injected context, callback, executor and project id.
 */
public final class EmbeddingClusteringSuggestionJobProcessor
		implements ITestSuggestionJobProcessor<EmbeddingClusteringSuggestionJobOptions, EmbeddingClusteringJobResultSummary> {

	private final IStorageQueryContext context;
	/**
	 * Drives both the three top-level progress steps of process and the nested progress of the
	 * embedding and ranking subprocesses.
	 */
	private final JobProgressCallback callback;
	/**
	 * Only used to select the project-specific embedding model when resolving it through the AI
	 * model provider.
	 */
	private final PublicProjectId publicProjectId;
	/**
	 * Only used to read source files in parallel batches while collecting the embedding inputs.
	 */
	private final IParallelTaskExecutor parallelTaskExecutor;

	/**
	 * Constructor.
	 *
	 * @param callback             callback.
	 * @param parallelTaskExecutor parallel task executor.
	 * @param publicProjectId      the public project ID, used to resolve the embedding model for this project.
	 */
	public EmbeddingClusteringSuggestionJobProcessor(IStorageQueryContext context, JobProgressCallback callback, IParallelTaskExecutor parallelTaskExecutor,
			PublicProjectId publicProjectId) {
		this.context = context;
		this.callback = callback;
		this.parallelTaskExecutor = parallelTaskExecutor;
		this.publicProjectId = publicProjectId;
	}

	/**
	 * Steps must run in this order: the embeddings need the collected texts, the ranker needs the
	 * embeddings, and persisting needs both the ranking and the candidate metadata.
	 */
	@Override
	public EmbeddingClusteringJobResultSummary process(TestSuggestionJobRun<?> job,
			EmbeddingClusteringSuggestionJobOptions jobOptions) throws StorageException, AiModelResolutionException, InterruptedException {
		CommitResolvingStorageSystem projectStorage = context.getProjectStorageSystem();
		// Three steps, matching the three reportProgress calls after data collection, embedding
		// and ranking.
		callback.setProcessMaxSteps(3);
		long startTime = System.currentTimeMillis();

		// The end commit is resolved once, and every index read below uses the same historyOption,
		// so all data comes from that one commit.
		CommitDescriptor endCommit = UnresolvedCommitDescriptorUtils.resolveExact(jobOptions.getEndCommit(), context.getProjectStorageSystem());
		HistoryAccessOption historyOption = HistoryAccessOption.readCommit(endCommit);

		// Get tests from end commit
		List<TestHistoryEntry> historyEntries = TestQueryUtils.queryTests(jobOptions.getTestQuery(),
						ETestCandidateFilter.forSuggestionCandidates(jobOptions.isOnlyWithCoverage()),
						true, endCommit, context)
				.tests();
		// Several history entries may map to one implementation, so the inputs can hold fewer
		// tests than there are entries.
		EmbeddingInputs inputs = collectEmbeddingInputs(projectStorage, historyOption, historyEntries,
				jobOptions.resolvePartitionFilter());
		callback.reportProgress(); // End Data collection step
		
		// For the random baseline the result is empty with empty statistics, so the summary then
		// reports an empty model name and zero cache counts.
		EmbeddingResult embeddingResult = computeEmbeddingsIfNeeded(jobOptions, inputs);
		Map<UniformPath, float[]> embeddingsByPath = embeddingResult.embeddingsByPath();
		EmbeddingStatistics statistics = embeddingResult.statistics();
		callback.reportProgress(); // End Embedding step

		List<UniformPath> ranked = runRanker(jobOptions, embeddingsByPath, inputs);
		// The job id keys the stored list, so a later run for the same job replaces this ranking.
		persistRanking(job.getId(), ranked, inputs, historyOption);
		callback.reportProgress(); // End Ranking step

		// Counts distinct test execution paths, not implementations. For example, ten entries
		// where two share a path give 9. The count can exceed ranked.size() because entries
		// without an implementation, location, source or embedding are not ranked.
		int matchedTestCount = (int) historyEntries.stream()
				.map(TestHistoryEntry::getUniformPath)
				.distinct()
				.count();
		// Clamped at zero so that a system clock moving backwards never yields a negative runtime.
		long runtime = Math.max(0, System.currentTimeMillis() - startTime);

		return new EmbeddingClusteringJobResultSummary(ranked.size(),
				matchedTestCount,
				statistics.embeddingModelName(),
				jobOptions.getAlgorithm(),
				jobOptions.getDistanceMetric(),
				statistics.cacheHits(),
				statistics.cacheMisses(),
				statistics.failedEmbeddings(),
				runtime,
				countTestsWithCoverage(ranked, inputs));
	}

	/** Counts the ranked tests that have recorded coverage units (i.e. testwise coverage). */
	private static int countTestsWithCoverage(List<UniformPath> ranked, EmbeddingInputs inputs) {
		// A test counts when its candidate has at least one coverage unit left after the partition
		// filter.
		return (int) ranked.stream().filter(path -> !inputs.coverageUnits(path).isEmpty()).count();
	}

	/**
	 * Resolves each matched test entry to its implementation, reads the implementation source and collects the
	 * coverage data the rankers consume. Sources are read in parallel batches via the token element index.
	 */
	private EmbeddingInputs collectEmbeddingInputs(CommitResolvingStorageSystem projectStorage,
			HistoryAccessOption historyOption, List<TestHistoryEntry> historyEntries,
			@Nullable Set<String> partitionFilter) throws StorageException, InterruptedException {
		// All three indexes are opened at the end commit, so the links, locations and source texts
		// agree with each other.
		TestImplementationIndex implementationIndex = projectStorage.openProjectIndex(TestImplementationIndex.class, historyOption);
		BasicTokenElementIndex tokenElementIndex = projectStorage.openProjectIndex(BasicTokenElementIndex.class, historyOption);
		TestLinksIndex testLinksIndex = projectStorage.openProjectIndex(TestLinksIndex.class, historyOption);

		// Yields one candidate per distinct implementation path, in the order the paths first
		// occur in the history entries.
		SequencedMap<UniformPath, TestCandidate> candidatesByPath = resolveCandidates(implementationIndex, testLinksIndex,
				historyEntries, partitionFilter);

		// Only candidates with a resolved location are read, so texts can hold fewer entries than
		// the candidates.
		Map<UniformPath, String> implementationTextByPath = readSourcesInParallelBatches(tokenElementIndex,
				sourceLocations(candidatesByPath));

		return new EmbeddingInputs(implementationTextByPath, candidatesByPath);
	}

	/**
	 * Merges all history entries that resolve to the same implementation into one candidate. The
	 * execution time is the maximum over those entries, and the coverage units are their union.
	 */
	private static SequencedMap<UniformPath, TestCandidate> resolveCandidates(
			TestImplementationIndex implementationIndex, TestLinksIndex testLinksIndex,
			List<TestHistoryEntry> historyEntries, @Nullable Set<String> partitionFilter) throws StorageException {
		List<@Nullable UniformPath> implementationPaths = bulkResolveImplementationPaths(
				testLinksIndex, historyEntries);

		SequencedSet<UniformPath> orderedPaths = new LinkedHashSet<>();
		Map<UniformPath, Long> executionTimesByPath = new HashMap<>();
		Map<UniformPath, Set<PartitionAndPath>> coverageUnitsByPath = new HashMap<>();
		// Walks each history entry together with the implementation path resolved for it; entries
		// with a null path add nothing to any of the three collections.
		CollectionUtils.forEach(historyEntries, implementationPaths, (historyEntry, implementationPath) -> {
			updateMaxExecutionTime(executionTimesByPath, implementationPath, historyEntry, partitionFilter);
			recordCoverageUnits(coverageUnitsByPath, implementationPath, historyEntry, partitionFilter);
			if (implementationPath != null) {
				orderedPaths.add(implementationPath);
			}
		});
		
		// Implementations missing from the index get no location here, so their candidate carries
		// a null location and later gets no source text.
		Map<UniformPath, TextRegionLocation> locationsByPath = bulkResolveLocations(implementationIndex, orderedPaths);

		SequencedMap<UniformPath, TestCandidate> candidatesByPath = new LinkedHashMap<>();
		for (UniformPath path : orderedPaths) {
			// Defaults apply when no duration survived the partition filter (0) or when no entry
			// named a coverage unit path (empty set).
			candidatesByPath.put(path, new TestCandidate(locationsByPath.get(path),
					executionTimesByPath.getOrDefault(path, 0L),
					coverageUnitsByPath.getOrDefault(path, Set.of())));
		}
		return candidatesByPath;
	}

	/**
	 * Filters out candidates without a location while keeping candidate order; those candidates
	 * still stay in the inputs for execution times and coverage.
	 */
	private static SequencedMap<UniformPath, TextRegionLocation> sourceLocations(
			SequencedMap<UniformPath, TestCandidate> candidatesByPath) {
		SequencedMap<UniformPath, TextRegionLocation> locationsByPath = new LinkedHashMap<>();
		candidatesByPath.forEach((path, candidate) -> {
			TextRegionLocation location = candidate.location();
			if (location != null) {
				locationsByPath.put(path, location);
			}
		});
		return locationsByPath;
	}

	/**
	 * A null partitionFilter means every partition is kept. For example, an entry in partitions A
	 * and B with filter {A} records only the unit for A.
	 */
	private static void recordCoverageUnits(Map<UniformPath, Set<PartitionAndPath>> coverageUnitsByPath,
			@Nullable UniformPath implementationPath, TestHistoryEntry historyEntry,
			@Nullable Set<String> partitionFilter) {
		if (implementationPath == null) {
			return;
		}
		// Use the execution unit path if present, falling back to the test's own path; only coverage unit paths
		// are recorded
		String coverageUnitPath = historyEntry.getExecutionUnitUniformPath();
		if (coverageUnitPath == null) {
			coverageUnitPath = historyEntry.getUniformPath();
		}
		// Entries whose path is not a coverage unit path contribute no coverage, so their test
		// later counts as having no testwise coverage.
		if (!TestUniformPathUtils.isCoverageUnitPath(coverageUnitPath)) {
			return;
		}
		for (String partition : historyEntry.getPartitions()) {
			if (partitionFilter != null && !partitionFilter.contains(partition)) {
				continue;
			}
			// Sets are created lazily, so an implementation appears in the map only once a unit
			// was actually recorded.
			coverageUnitsByPath
					.computeIfAbsent(implementationPath, path -> new HashSet<>())
					.add(PartitionAndPath.forCoverageUnit(partition, coverageUnitPath));
		}
	}

	/**
	 * Returns source text only for implementations whose file element and offsets yield a
	 * non-empty region; the others are left out.
	 */
	private Map<UniformPath, String> readSourcesInParallelBatches(BasicTokenElementIndex tokenElementIndex,
			SequencedMap<UniformPath, TextRegionLocation> locationsByPath) throws StorageException, InterruptedException {
		// group the implementation paths by the source files they are defined in, so we only have to
		// look up each source file once.
		SequencedMap<String, List<UniformPath>> implementationPathsByFile = new LinkedHashMap<>();
		locationsByPath.forEach((implementationPath, location) ->
				implementationPathsByFile
						.computeIfAbsent(location.getUniformPath(), s -> new ArrayList<>())
						.add(implementationPath));

		// Batches may run concurrently and write to this map at the same time, which is why a
		// concurrent map is used here.
		Map<UniformPath, String> sourcesByPath = new ConcurrentHashMap<>();
		List<String> sourceFilePaths = new ArrayList<>(implementationPathsByFile.keySet());
		try {
			// Each batch makes one bulk lookup for its file paths and then cuts every
			// implementation's region out of the shared file text. The grouping map is only read
			// inside the batches.
			parallelTaskExecutor.processInParallelBatches(sourceFilePaths, batch -> {
				Map<String, BasicTokenElementInfo> elementsByFilePath = tokenElementIndex
						.getTokenElementsByPath(batch);

				for (String sourceFilePath : batch) {
					// A file missing from the lookup gives a null element, which extractSource
					// turns into no source for every implementation in that file.
					BasicTokenElementInfo elementInfo = elementsByFilePath.get(sourceFilePath);
					for (UniformPath implementationPath : implementationPathsByFile.get(sourceFilePath)) {
						String source = extractSource(elementInfo, locationsByPath.get(implementationPath));
						if (source != null) {
							sourcesByPath.put(implementationPath, source);
						}
					}
				}
			});
		} catch (ExecutionException e) {
			// Failures inside a batch arrive wrapped; they are rethrown as a storage failure so
			// callers handle a single exception type.
			throw new StorageException("Failed to read test source code for embedding.", e);
		}
		// The concurrent map has no defined order, so the result is rebuilt in location order to
		// keep the embedding input order stable.
		return mapImplementationToSources(new ArrayList<>(locationsByPath.keySet()), sourcesByPath);
	}

	/**
	 * Copies the sources into a LinkedHashMap in the given path order, skipping paths that have no
	 * source.
	 */
	private static @NonNull Map<UniformPath, String> mapImplementationToSources(List<UniformPath> implementationPaths,
			Map<UniformPath, String> sourcesByPath) {
		Map<UniformPath, String> textsByPath = new LinkedHashMap<>();
		for (UniformPath implementationPath : implementationPaths) {
			String source = sourcesByPath.get(implementationPath);
			if (source != null) {
				textsByPath.put(implementationPath, source);
			}
		}
		return textsByPath;
	}

	/**
	 * Resolves the implementation path of every matched test entry with a single bulk lookup. Entries whose test
	 * implementation cannot be resolved are kept but carry no implementation path.
	 */
	private static List<@Nullable UniformPath> bulkResolveImplementationPaths(TestLinksIndex testLinksIndex,
			List<TestHistoryEntry> historyEntries) throws StorageException {
		List<String> testExecutionPaths = CollectionUtils.map(historyEntries, TestHistoryEntry::getUniformPath);
		// The links list is expected to line up position by position with the history entries, so
		// the mapped result stays aligned with historyEntries.
		List<@Nullable TestLinks> links = testLinksIndex.getTestLinks(testExecutionPaths, false);
		return CollectionUtils.map(links, EmbeddingClusteringSuggestionJobProcessor::toImplementationPath);
	}

	/**
	 * Returns null both for an unknown test and for a test whose links carry no implementation; in
	 * both cases the entry is ignored downstream.
	 */
	private static @Nullable UniformPath toImplementationPath(@Nullable TestLinks links) {
		if (links == null) {
			return null;
		}
		String implementationPath = links.getTestImplementation();
		if (implementationPath == null) {
			return null;
		}
		return UniformPath.parse(implementationPath);
	}

	/**
	 * The results are paired with the paths by position; a null implementation leaves that path
	 * without a location.
	 */
	private static Map<UniformPath, TextRegionLocation> bulkResolveLocations(
			TestImplementationIndex implementationIndex, SequencedSet<UniformPath> implementationPaths)
			throws StorageException {
		List<UniformPath> paths = new ArrayList<>(implementationPaths);
		List<@Nullable TestImplementation> implementations = implementationIndex.getTestImplementationsForPaths(paths);
		Map<UniformPath, TextRegionLocation> locationsByPath = HashMap.newHashMap(paths.size());
		CollectionUtils.forEach(paths, implementations, (path, implementation) -> {
			if (implementation != null) {
				// The location including the comment is used, so the extracted text and its
				// embedding cover the test's preceding comment as well.
				locationsByPath.put(path, implementation.getLocationWithComment());
			}
		});
		return locationsByPath;
	}


	/**
	 * The maximum is taken both across the partitions of one entry and across all entries of the
	 * same implementation. For example, durations 4 and 9 in two allowed partitions give 9.
	 */
	private static void updateMaxExecutionTime(Map<UniformPath, Long> executionTimesByPath,
			@Nullable UniformPath path, TestHistoryEntry historyEntry, @Nullable Set<String> partitionFilter) {
		if (path == null) {
			return;
		}
		for (Map.Entry<String, Long> entry : historyEntry.getDurations().entrySet()) {
			if (partitionFilter != null && !partitionFilter.contains(entry.getKey())) {
				continue;
			}
			Long duration = entry.getValue();
			// Null durations are skipped, so an implementation with only null durations gets no
			// entry and defaults to 0.
			if (duration != null) {
				executionTimesByPath.merge(path, duration, Math::max);
			}
		}
	}

	/**
	 * Maps a test implementation location to its source text via the element's source text and the raw character
	 * offsets of the location.
	 */
	private static @Nullable String extractSource(@Nullable BasicTokenElementInfo elementInfo, TextRegionLocation location) {
		// Returns null when the file element or its text is missing, so the implementation drops
		// out of embedding and random ranking.
		if (elementInfo == null) {
			return null;
		}
		String text = elementInfo.getText();
		if (text == null) {
			return null;
		}
		int fromInclusive = Math.max(0, location.getRawStartOffset());
		// The raw end offset is inclusive, hence the + 1. For example, offsets 10 to 19 give
		// substring(10, 20), which is ten characters. Both ends are clamped to the text bounds.
		int toExclusive = Math.min(text.length(), location.getRawEndOffset() + 1);
		// An empty or inverted region, for example an offset beyond the text length, yields no
		// source rather than an empty string.
		if (fromInclusive >= toExclusive) {
			return null;
		}
		return text.substring(fromInclusive, toExclusive);
	}

	/**
	 * Embeds the matched tests' implementations. The random baseline needs no embeddings, so the embedding model
	 * is not resolved for it.
	 */
	private EmbeddingResult computeEmbeddingsIfNeeded(EmbeddingClusteringSuggestionJobOptions jobOptions,
			EmbeddingInputs inputs) throws StorageException, AiModelResolutionException, InterruptedException {
		// Returning early here also means a project without a configured embedding model can still
		// run the random baseline.
		if (jobOptions.getAlgorithm() == EEmbeddingTestSelectionAlgorithm.RANDOM_BASELINE) {
			return new EmbeddingResult(Map.of(), EmbeddingStatistics.none());
		}
		return computeEmbeddings(inputs);
	}

	private EmbeddingResult computeEmbeddings(EmbeddingInputs inputs)
			throws StorageException, AiModelResolutionException, InterruptedException {
		// Returns before the model is resolved, so an empty test set never fails because no model
		// is configured.
		if (inputs.textsByPath().isEmpty()) {
			// create empty embeddings
			return new EmbeddingResult(Map.of(), EmbeddingStatistics.none());
		}

		EmbeddingModel embeddingModel = resolveEmbeddingModel();
		// A global index is used, so cached embeddings can be reused across projects for identical
		// texts and the same model.
		EmbeddingCacheIndex cacheIndex = context.getIndexLayer().openGlobalIndex(EmbeddingCacheIndex.class);
		
		// embed texts, reusing cached embeddings
		SplittingEmbedderWithCaching embedder = new SplittingEmbedderWithCaching(cacheIndex);

		// keep the texts in the same order as their paths
		List<UniformPath> orderedPaths = new ArrayList<>(inputs.textsByPath().keySet());
		// Texts are built as a list parallel to orderedPaths, so index i of both refers to the
		// same test.
		List<String> orderedTexts = new ArrayList<>(orderedPaths.size());
		for (UniformPath path : orderedPaths) {
			orderedTexts.add(inputs.textsByPath().get(path));
		}
		
		SplittingEmbedderWithCaching.EmbeddingComputationResult embedded;
		// The try-with-resources block closes the embedding subprocess progress even when
		// embedding throws.
		try (JobProgressCallback embeddingProgress = callback.processStarts("Embedding test sources")) {
			embedded = embedder.computeEmbeddings(embeddingModel, orderedTexts, embeddingProgress::reportProgress);
		}
		Map<UniformPath, float[]> embeddingsByPath = new LinkedHashMap<>(orderedPaths.size());
		// map them back onto the uniform paths again + remove entries that failed to embed
		for (UniformPath path : orderedPaths) {
			// The lookup goes by text, so tests with identical source share one embedding. Texts
			// that failed to embed have no entry and their tests are dropped from the ranking.
			float[] embedding = embedded.embeddingsByText().get(inputs.textsByPath().get(path));
			if (embedding != null) {
				embeddingsByPath.put(path, embedding);
			}
		}
		
		EmbeddingStatistics statistics = new EmbeddingStatistics(embeddingModel.modelName(),
				embedded.cacheHits(),
				embedded.cacheMisses(), 
				embedded.failedEmbeddings());
		return new EmbeddingResult(embeddingsByPath, statistics);
	}

	/**
	 * Resolves the embedding model configured for test clustering in this project.
	 */
	private EmbeddingModel resolveEmbeddingModel() throws AiModelResolutionException {
		IAiModelProvider aiModelProvider = lookupAiModelProvider();
		EmbeddingModelParameters parameters = EmbeddingModelParameters.builder(EAiTask.TEST_CLUSTERING)
				.setProject(publicProjectId.toString())
				.build();
		Optional<IAiModelSession<EmbeddingModel>> embeddingModel;
		try {
			// The lookup is keyed by the test clustering task and this project's id.
			embeddingModel = aiModelProvider.getEmbeddingModel(parameters);
		} catch (OidcStepUpAuthenticationRequiredException e) {
			// A background job cannot answer an OIDC step-up challenge, so the challenge is turned
			// into a model resolution failure.
			throw new AiModelResolutionException("Can't perform OIDC authentication in non-interactive context", e);
		}
		// An empty result means no routing is configured for the task; this fails the whole job
		// instead of producing an empty ranking.
		if (embeddingModel.isEmpty()) {
			throw new AiModelResolutionException("No valid embedding model configured for test clustering. "
					+ "Contact your administrator to configure model routing with a valid model accordingly.");
		}
		return embeddingModel.get().getModel();
	}

	/**
	 * Retrieves an {@link IAiModelProvider} service implementation from the CDI context.
	 */
	private static IAiModelProvider lookupAiModelProvider() {
		// The provider is looked up from CDI on every model resolution, since this processor
		// receives no injected provider.
		return CDI.current().select(IAiModelProvider.class).get();
	}

	private List<UniformPath> runRanker(EmbeddingClusteringSuggestionJobOptions jobOptions,
			Map<UniformPath, float[]> embeddingsByPath, EmbeddingInputs inputs) throws StorageException, InterruptedException {
		// The execution times cover every candidate, including those without embeddings; the
		// rankers receive this map alongside the embeddings.
		Map<UniformPath, Long> executionTimes = inputs.executionTimesByPath();
		try (JobProgressCallback rankingProgress = callback.processStarts("Ranking Tests")) {
			return switch (jobOptions.getAlgorithm()) {
				// The greedy and hierarchical rankers only see tests that have an embedding, so
				// tests without source or embedding never appear in their ranking.
				case GREEDY_DIVERSE -> new GreedyDiverseTestRanker(embeddingsByPath, executionTimes,
						jobOptions.getDistanceMetric(), jobOptions.isUseExecutionTimeNormalization())
						.rank(rankingProgress::reportProgress);
				case HIERARCHICAL_CLUSTERING -> new HierarchicalClusterTestSelector(embeddingsByPath, executionTimes,
						jobOptions.getDistanceMetric(), jobOptions.isUseExecutionTimeNormalization(),
						jobOptions.getHacTargetClusterCount()).rank(rankingProgress::reportProgress);
				// The random baseline ranks every test with source text and ignores the
				// embeddings; the seed comes from the job options.
				case RANDOM_BASELINE -> new RandomBaselineTestRanker(inputs.textsByPath().keySet(),
						jobOptions.getRandomSeed())
						.rank();
            };
		}
	}

	/**
	 * Writes the ranking into the prioritized test list index of the job, together with the additionally covered
	 * methods per test.
	 */
	private void persistRanking(String jobId, List<UniformPath> rankedPaths, EmbeddingInputs inputs,
			HistoryAccessOption historyOption) throws StorageException {
		CoverageUnitToMethodsMapIndex coverageIndex = 
				context.openProjectIndex(CoverageUnitToMethodsMapIndex.class, historyOption);
		// The result index is opened with a null history option, so the ranking is stored by job
		// id and not tied to the end commit.
		PrioritizedTestListIndex resultIndex = context.openProjectIndex(PrioritizedTestListIndex.class, null);
		// Clearing first makes a rerun of the job replace its earlier list instead of appending to
		// it.
		resultIndex.clearRankingResult(jobId);
		List<Set<PartitionAndPath>> coverageUnitsPerRank = CollectionUtils.map(rankedPaths, inputs::coverageUnits);
		// The coverage results are computed in one call for all ranks, in the same order as
		// rankedPaths, so the additionally covered methods depend on the rank order.
		List<AdditionallyCoveredUtils.TestCoverage> coveragePerRank = AdditionallyCoveredUtils
				.resolveCoveragePerTest(coverageIndex, coverageUnitsPerRank);
		List<SelectedTest> tests = new ArrayList<>(rankedPaths.size());
		long suiteDuration = 0L;
		// Ranks are 1-based and suiteDuration is cumulative, e.g. durations 5, 3, 7 give suite
		// durations 5, 8, 15. coveragePerRank is indexed in the same order as rankedPaths.
		for (int i = 0; i < rankedPaths.size(); i++) {
			UniformPath path = rankedPaths.get(i);
			// Uses the merged maximum duration of the candidate; a path without any recorded
			// duration adds 0 to the suite duration.
			long duration = inputs.maxExecutionTime(path);
			suiteDuration += duration;
			AdditionallyCoveredUtils.TestCoverage coverage = coveragePerRank.get(i);
			tests.add(new SelectedTest(path, null, duration, i + 1, suiteDuration,
					coverage.additionallyCoveredMethods(), 0, coverage.hasTestwiseCoverage()));
		}
		resultIndex.appendToList(jobId, tests);
	}

	/**
	 * A matched test implementation: its source location (absent if the implementation could not be resolved), its
	 * maximum execution time over the considered partitions and the coverage units it covers.
	 */
	private record TestCandidate(@Nullable TextRegionLocation location, long maxExecutionTime,
			Set<PartitionAndPath> coverageUnits) {
	}

	/**
	 * All inputs for the embedding computation: the resolved test implementation texts for embedding and the
	 * candidate metadata for the ranking (execution time, coverage units) in a deterministic order.
	 */
	private record EmbeddingInputs(Map<UniformPath, String> textsByPath,
							SequencedMap<UniformPath, TestCandidate> candidatesByPath) {

		/**
		 * Builds a new map on each call with one entry per candidate, including candidates that
		 * have no source text.
		 */
		Map<UniformPath, Long> executionTimesByPath() {
			Map<UniformPath, Long> executionTimesByPath = HashMap.newHashMap(candidatesByPath.size());
			candidatesByPath.forEach((path, candidate) -> executionTimesByPath.put(path, candidate.maxExecutionTime()));
			return executionTimesByPath;
		}

		/**
		 * Returns 0 for a path that is not a candidate, as well as for a candidate without
		 * recorded durations.
		 */
		long maxExecutionTime(UniformPath path) {
			TestCandidate candidate = candidatesByPath.get(path);
			if (candidate == null) {
				return 0;
			}
			return candidate.maxExecutionTime();
		}

		/**
		 * Returns an empty set for a path that is not a candidate, so countTestsWithCoverage and
		 * persistRanking treat it as having no coverage.
		 */
		Set<PartitionAndPath> coverageUnits(UniformPath path) {
			TestCandidate candidate = candidatesByPath.get(path);
			if (candidate == null) {
				return Set.of();
			}
			return candidate.coverageUnits();
		}
	}

	/** Diagnostics of the embedding step, reported in the result summary. */
	private record EmbeddingStatistics(String embeddingModelName, int cacheHits, int cacheMisses,
									   int failedEmbeddings) {

		/**
		 * Used when no embedding ran, either for the random baseline or when there are no texts;
		 * the model name is then empty.
		 */
		static EmbeddingStatistics none() {
			return new EmbeddingStatistics("", 0, 0, 0);
		}
	}

	/** The embeddings per test (tests whose source could not be read or embedded get no entry) and the step statistics. */
	private record EmbeddingResult(Map<UniformPath, float[]> embeddingsByPath, EmbeddingStatistics statistics) {
	}
}
