package com.melnevo.index.ai.tool;

import com.melnevo.index.dependencies.DependencyListIndex;

import dev.langchain4j.agent.tool.P;
import dev.langchain4j.agent.tool.Tool;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A Melnevo-specific agent tool: look up the outgoing (depends on) and incoming (depended on by) dependencies of a
 * file at a given commit, as pre-computed by Melnevo. Because these edges are already computed, the agent can answer
 * "what does this changed file touch?" and "who depends on it?" in a single call instead of grepping for imports
 * across the codebase.
 *
 * <p>
 * The two directions are backed by two dependency index storages: the forward {@code dependencies} storage and the
 * {@code inverse-dependencies} storage (see {@link #forCommit}).
 */
@NullMarked
public class DependencyLookupTool {


	public static final String USAGE_INSTRUCTION =
			"To understand how a changed file relates to the rest of the project, prefer the dependency lookup tools "
					+ "(which return Melnevo's precomputed outgoing and incoming dependencies) over grepping for "
					+ "import statements.";

	/** Default number of paths returned when the caller does not restrict the result further. */
	private static final int DEFAULT_LIMIT = 200;
	/**
	 * Maximum number of example edges returned by {@link #countDependenciesBetween}; the full count is returned
	 * regardless. Small enough that even a dependency-dense match stays a compact tool result.
	 */
	@VisibleForTesting
	static final int MAX_EXAMPLE_EDGES = 20;
	/**
	 * Maximum number of source files whose dependencies {@link #countDependenciesBetween} counts in one tool call.
	 * Further matching source files are skipped, which is reported via {@code sourceFilesTruncated}.
	 */
	@VisibleForTesting
	static final int MAX_COUNTED_SOURCE_FILES = 10000;

	private final DependencyListIndex forwardDependencyIndex;
	private final DependencyListIndex inverseDependencyIndex;

	/** All uniform paths of the forward index, fetched once; {@code countDependenciesBetween} filters them per call. */
	private @Nullable List<String> cachedUniformPaths;

	@VisibleForTesting
	DependencyLookupTool(DependencyListIndex forwardDependencyIndex, DependencyListIndex inverseDependencyIndex) {
		this.forwardDependencyIndex = forwardDependencyIndex;
		this.inverseDependencyIndex = inverseDependencyIndex;
	}

	/**
	 * Opens the dependency indices at the given commit. Both directions of the dependency graph are stored as two
	 * separate index storages, so both are opened at that commit and presented as one object.
	 */
	public static DependencyLookupTool forCommit(ProjectStorageSystem projectStorageSystem, CommitDescriptor commit)
			throws StorageException {
		// One access option is shared so both directions read the same commit and cannot disagree
		// about which edges exist.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		return new DependencyLookupTool(
				projectStorageSystem.openProjectIndex(
						DependencyListIndex.class,
						"dependencies", historyAccessOption
				),
				projectStorageSystem.openProjectIndex(
						DependencyListIndex.class,
						"inverse-dependencies", historyAccessOption
				)
		);
	}

	@Tool("Returns the paths of the files that the given file depends on (its outgoing dependencies), "
			+ "as computed by Melnevo's dependency analysis. Prefer this over grepping for import "
			+ "statements when you want to understand how files relate to each other.")
	public DependencyResult getOutgoingDependencies(
			@P("Path of the file whose dependencies to look up.") String uniformPath,
			@P("Maximum number of results. 0 or negative uses a sensible default.") int limit)
			throws StorageException {
		return lookup(forwardDependencyIndex, uniformPath, limit);
	}

	@Tool("Returns the paths of the files that depend on the given file (its incoming dependencies / "
			+ "dependents), as computed by Melnevo's dependency analysis.")
	public DependencyResult getIncomingDependencies(
			@P("Path of the file whose dependents to look up.") String uniformPath,
			@P("Maximum number of results. 0 or negative uses a sensible default.") int limit)
			throws StorageException {
		return lookup(inverseDependencyIndex, uniformPath, limit);
	}

	@Tool("Counts the file-level dependencies that go from files matching the source pattern to files matching the "
			+ "target pattern. Both patterns are Java regular expressions matched against the full uniform path, like "
			+ "the include patterns of component code-mappings. Use this to decide or verify a dependency policy "
			+ "between two components in one call. Returns the number of dependencies, how many distinct source and "
			+ "target files are involved, and a few example edges. If the source pattern matches more files than one "
			+ "call may process, the counts cover only a subset and sourceFilesTruncated is true; narrow the source "
			+ "pattern in that case.")
	public AggregatedDependencyResult countDependenciesBetween(
			@P("Java regex matched against the full uniform path identifying the source component's files.") String sourcePattern,
			@P("Java regex matched against the full uniform path identifying the target component's files.") String targetPattern)
			throws StorageException {
		Pattern sourceRegex = compileRegex(sourcePattern);
		Pattern targetRegex = compileRegex(targetPattern);

		List<String> sourcePaths = new ArrayList<>();
		boolean sourceFilesTruncated = false;
		// Paths come from the forward index only, so a file with no outgoing entry there can never
		// be a source.
		for (String path : getUniformPaths()) {
			if (!sourceRegex.matcher(path).matches()) {
				continue;
			}
			// The size check runs only after a match, so truncation is flagged only when at least
			// one more matching path exists beyond the cap of MAX_COUNTED_SOURCE_FILES.
			if (sourcePaths.size() >= MAX_COUNTED_SOURCE_FILES) {
				sourceFilesTruncated = true;
				break;
			}
			sourcePaths.add(path);
		}

		// Entry i of the returned list belongs to sourcePaths.get(i); aggregateEdges relies on
		// that positional pairing, and a null entry means the source has no stored dependencies.
		List<@Nullable ArrayList<String>> dependenciesPerSource =
				forwardDependencyIndex.getDependencies(sourcePaths);

		return aggregateEdges(sourcePaths, dependenciesPerSource, targetRegex, sourceFilesTruncated);
	}

	/**
	 * Synchronized so concurrent tool calls fetch the path list at most once; the list is then
	 * shared unchanged across calls for the lifetime of this tool.
	 */
	private synchronized List<String> getUniformPaths() throws StorageException {
		if (cachedUniformPaths == null) {
			cachedUniformPaths = forwardDependencyIndex.getAllUniformPaths();
		}
		return cachedUniformPaths;
	}

	/**
	 * Tallies, per source file, the dependencies that lead to a file matching {@code targetRegex}.
	 */
	private static AggregatedDependencyResult aggregateEdges(List<String> sourcePaths,
															 List<@Nullable ArrayList<String>> dependenciesPerSource, Pattern targetRegex,
															 boolean sourceFilesTruncated) {
		int dependencyCount = 0;
		Set<String> involvedSourceFiles = new LinkedHashSet<>();
		Set<String> involvedTargetFiles = new LinkedHashSet<>();
		List<String> exampleEdges = new ArrayList<>();
		for (int i = 0; i < sourcePaths.size(); i++) {
			List<String> dependencies = dependenciesPerSource.get(i);
			if (dependencies == null) {
				continue;
			}
			String sourcePath = sourcePaths.get(i);
			for (String targetPath : dependencies) {
				if (!targetRegex.matcher(targetPath).matches()) {
					continue;
				}
				dependencyCount++;
				// Sets count each file once even when it takes part in several edges, so the file
				// counts can be smaller than dependencyCount.
				involvedSourceFiles.add(sourcePath);
				involvedTargetFiles.add(targetPath);
				if (exampleEdges.size() < MAX_EXAMPLE_EDGES) {
					exampleEdges.add(sourcePath + " -> " + targetPath);
				}
			}
		}
		// moreEdgesExist compares the full count with the examples kept: 25 matching edges with a
		// cap of 20 gives true, while exactly 20 gives false.
		return new AggregatedDependencyResult(
				dependencyCount, involvedSourceFiles.size(), involvedTargetFiles.size(), exampleEdges,
				dependencyCount > exampleEdges.size(), sourceFilesTruncated
		);
	}

	private static DependencyResult lookup(DependencyListIndex index, String uniformPath, int limit)
			throws StorageException {
		List<String> dependencies = index.getDependencies(uniformPath);
		// A path absent from the index yields an empty, untruncated result instead of an error.
		if (dependencies == null) {
			return new DependencyResult(List.of(), false);
		}
		// Any non-positive limit falls back to DEFAULT_LIMIT, so a request for 0 returns up to 200
		// paths rather than none.
		int effectiveLimit = limit > 0 ? limit : DEFAULT_LIMIT;
		if (dependencies.size() <= effectiveLimit) {
			return new DependencyResult(dependencies, false);
		}
		// The sublist is a view backed by the index's list, not a copy.
		return new DependencyResult(dependencies.subList(0, effectiveLimit), true);
	}

	/**
	 * A bad regex surfaces as IllegalArgumentException carrying the pattern, so the agent sees
	 * what to correct instead of a raw syntax error.
	 */
	private static Pattern compileRegex(String pattern) {
		try {
			return Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			throw new IllegalArgumentException("Invalid uniform path regex '" + pattern + "': " + e.getDescription(),
					e);
		}
	}

	/**
	 * A set of dependency paths, possibly truncated to a requested limit.
	 */
	public record DependencyResult(List<String> paths, boolean truncated) {
	}

	/**
	 * The aggregated result of {@link DependencyLookupTool#countDependenciesBetween}. When
	 * {@code sourceFilesTruncated} is true the source pattern matched more files than one call may process, so the
	 * count, file counts and examples cover only a subset and the agent should narrow the pattern and call again.
	 */
	public record AggregatedDependencyResult(int dependencyCount, int sourceFileCount, int targetFileCount,
											 List<String> exampleEdges, boolean moreEdgesExist,
											 boolean sourceFilesTruncated) {
	}
}
