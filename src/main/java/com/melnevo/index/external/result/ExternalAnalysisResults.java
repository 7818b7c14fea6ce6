package com.melnevo.index.external.result;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * All {@link ExternalAnalysisResult}s uploaded for one file, grouped by the canonical name of their result class.
 */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisResults implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The results by the canonical name of their class. */
	private final LinkedHashMap<String, ArrayList<ExternalAnalysisResult<?>>> resultsByType = new LinkedHashMap<>();

	/** Creates an empty instance. */
	public ExternalAnalysisResults() {
	}

	/** Creates an instance holding the given results. */
	public ExternalAnalysisResults(Collection<? extends ExternalAnalysisResult<?>> results) {
		results.forEach(this::add);
	}

	/** Adds a result. */
	public void add(ExternalAnalysisResult<?> result) {
		resultsByType.computeIfAbsent(result.getClass().getCanonicalName(), type -> new ArrayList<>()).add(result);
	}

	/** Returns the results of the given class. */
	public <T extends ExternalAnalysisResult<?>> List<T> getByType(Class<T> type) {
		List<T> results = new ArrayList<>();
		for (ExternalAnalysisResult<?> result : getByType(type.getCanonicalName())) {
			results.add(type.cast(result));
		}
		return results;
	}

	/** Returns the results whose class has the given canonical name. */
	public List<ExternalAnalysisResult<?>> getByType(String canonicalTypeName) {
		return List.copyOf(resultsByType.getOrDefault(canonicalTypeName, new ArrayList<>()));
	}

	/** Returns the canonical names of the classes of the contained results. */
	public Set<String> getCanonicalTypeNames() {
		return Set.copyOf(resultsByType.keySet());
	}

	/** Returns the classes of the contained results. */
	public Stream<Class<?>> getContainedTypes() {
		return resultsByType.values().stream().filter(results -> !results.isEmpty())
				.map(results -> results.getFirst().getClass());
	}

	/** Returns whether no result is contained. */
	public boolean isEmpty() {
		return resultsByType.values().stream().allMatch(List::isEmpty);
	}

	@Override
	public String toString() {
		return "ExternalAnalysisResults" + resultsByType;
	}
}
