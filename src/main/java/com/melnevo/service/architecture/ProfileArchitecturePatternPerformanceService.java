/*
 * Measures how long each include and exclude pattern of one architecture takes to match against
 * the project's type names at a given branch and timestamp. The GET handler first rejects
 * non-architecture paths, then reads and parses the architecture text from the content index. Next
 * it collects the names to match through either a file-based or a type-based dependency
 * calculator. Finally it times every distinct pattern over all those names. All index reads share
 * one HistoryAccessOption, so the architecture and the types come from the same point in history,
 * and the ten slowest patterns are returned as plain text, slowest first.
 */
package com.melnevo.service.architecture;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.architecture.incremental.FileDependencyCalculator;
import com.melnevo.index.architecture.incremental.TypeDependencyCalculator;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ArchitectureDefinitionReader;
import com.melnevo.index.dependencies.ProjectModuleIndex;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Exposed service to test the performance of the include/exclude patterns of the components in an architecture.
 */
@Path("api/projects/{project}/architectures")
public class ProfileArchitecturePatternPerformanceService extends ApiBase {

	@GET
	@Path("{architecture}/performance")
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	@Produces(MediaType.TEXT_PLAIN)
	@Operation(summary = "Profile architecture pattern performance", description = """
			Measures the performance of every include/exclude pattern of the provided architecture, by matching it \
			against all available types.
			Reports the 10 slowest patterns and their runtime.
			Can be used to detect slow patterns in the architecture analysis.""", tags = { "Architecture",
			"Debugging" })
	public String getArchitecturePerformanceStatistics(
			@PathParam("architecture") UniformPath architecturePath,
			@QueryParam("branch") String branch,
			@QueryParam("timestamp") long timestamp) throws SolmeRioException {
		// Checked before any index is opened, so a wrong path costs only a 400.
		if (!architecturePath.isArchitecturePath()) {
			throw new BadRequestException("Provided path '%s' is not an architecture path".formatted(architecturePath));
		}

		// The timestamp is a primitive long, so an absent query parameter arrives as 0, and an
		// absent branch arrives as null; both are passed through unchanged.
		var historyAccessOption = HistoryAccessOption.readTimestamp(branch, timestamp);
		ArchitectureDefinition architectureDefinition = getArchitectureDefinition(architecturePath,
				historyAccessOption);
		Set<String> types = getTypes(architectureDefinition, historyAccessOption);

		PairList<Pattern, Duration> profilingResult = performProfiling(architectureDefinition, types);
		// Sorts by duration in descending order and keeps at most ten. For example, durations of 3
		// ms, 7 ms and 1 ms come out as 7, 3, 1. Fewer than ten patterns are all kept, and ties
		// keep their profiling order because sorted is stable on this ordered stream.
		List<Pair<Pattern, Duration>> mostExpensivePatterns = profilingResult.stream()
				.sorted(Comparator.<Pair<Pattern, Duration>, Duration> comparing(ImmutablePair::getSecond).reversed())
				.limit(10)
				.toList();

		// Each line reads as the ISO-8601 Duration text, an arrow, and then the regex. With no
		// patterns, joining yields an empty string, so only the header line with its trailing
		// newline is returned.
		return "List of most expensive patterns:\n" + mostExpensivePatterns.stream()
				.map(p -> p.getSecond() + " -> " + p.getFirst())
				.collect(Collectors.joining("\n"));
	}

	private ArchitectureDefinition getArchitectureDefinition(
			UniformPath architecturePath,
			HistoryAccessOption historyAccessOption
	) throws SolmeRioException {
		// Opens the index named "content" at the requested point in history, which holds the
		// stored text of the architecture file.
		var contentIndex = openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);

		TokenElementInfo architecture = contentIndex.getTokenElement(
				architecturePath.resolveToCodePath());
		// A missing architecture becomes a 404 rather than an empty result.
		if (architecture == null) {
			throw new NotFoundException("Could not find architecture for path '%s'".formatted(architecturePath));
		}

		// The path string is passed along with the text, so parse errors refer to the requested
		// architecture.
		return ArchitectureDefinitionReader.read(architecturePath.toString(), architecture.getText());
	}

	private Set<String> getTypes(ArchitectureDefinition architectureDefinition,
								 HistoryAccessOption historyAccessOption) throws StorageException {
		TypeDependencyIndex typeDependencyIndex = openProjectIndex(TypeDependencyIndex.class, historyAccessOption);
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);
		ProjectModuleIndex projectModuleIndex = openProjectIndex(ProjectModuleIndex.class, historyAccessOption);
		// The first list of all type dependencies supplies the type names both calculators start
		// from.
		UnmodifiableList<String> types = typeDependencyIndex.getAllTypeDependencies().getFirstList();

		// File-based architectures regroup the dependencies per uniform path before calculating.
		// In both branches, only the keys of the resulting map are returned, and these are the
		// strings the patterns are matched against.
		if (architectureDefinition.isFileBased()) {
			FileDependencyCalculator calculator = new FileDependencyCalculator(typeDependencyIndex, typeIndex,
					projectModuleIndex);
			PairList<String, ArrayList<TypeDependencies>> typeDependencies = typeDependencyIndex
					.getTypeDependenciesPerUniformPath(types);
			return calculator.createDependencies(typeDependencies).keySet();
		}
		TypeDependencyCalculator calculator = new TypeDependencyCalculator(
				typeDependencyIndex,
				typeIndex);
		// The type-based branch uses the flat dependency list and needs no module index.
		List<TypeDependencies> typeDependencies = typeDependencyIndex.getTypeDependencies(types);
		return calculator.createDependencies(typeDependencies).keySet();
	}

	private static PairList<Pattern, Duration> performProfiling(ArchitectureDefinition architectureDefinition,
																Set<String> types) {
		PairList<Pattern, Duration> timePerPattern = new PairList<>();

		// distinct drops only repeated Pattern instances, because Pattern compares by identity.
		// The same regex compiled separately by two components is therefore timed twice.
		for (Iterator<Pattern> iter = architectureDefinition.getAllComponents().stream()
				.flatMap(component -> Stream.concat(component.getIncludePatterns().stream(),
						component.getExcludePatterns().stream()))
				.distinct().iterator(); iter.hasNext(); ) {
			Pattern pattern = iter.next();
			// Start and end are taken around the whole loop, so a pattern's duration is the total
			// for all types, not a per-type average.
			Instant start = DateTimeUtils.now();
			for (String type : types) {
				var matcher = pattern.matcher(type);
				// The boolean result is discarded; only the cost of a full-string match is
				// measured.
				matcher.matches();
			}
			Instant end = DateTimeUtils.now();
			// One entry is added per pattern in iteration order. With an empty type set, every
			// duration is close to zero.
			timePerPattern.add(pattern, Duration.between(start, end));
		}
		return timePerPattern;

	}

}
