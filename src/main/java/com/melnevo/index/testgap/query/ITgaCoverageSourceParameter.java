package com.melnevo.index.testgap.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Selects the coverage a test gap analysis considers: the coverage partitions of the project (or all of them) and
 * further projects whose coverage is cross-annotated.
 */
public interface ITgaCoverageSourceParameter {

	/** Returns whether all coverage partitions are considered. */
	boolean useAllPartitions();

	/** Returns the partitions to consider (if not all are used); may be {@code null} if none were given. */
	@Nullable
	List<String> getPartitions();

	/** Returns the projects whose coverage is cross-annotated, as given (ids or patterns). */
	@Nullable
	List<String> getCrossAnnotationProjectPatterns();

	/** Returns the ids of the projects whose coverage is cross-annotated. */
	default Set<PublicProjectId> getCrossAnnotationProjectIds() {
		Set<PublicProjectId> result = new LinkedHashSet<>();
		for (String project : CollectionUtils.emptyIfNull(getCrossAnnotationProjectPatterns())) {
			result.add(new PublicProjectId(project));
		}
		return result;
	}

	/**
	 * Returns the partitions to consider among the available ones: all of them if all partitions are used, otherwise
	 * the requested ones that are available.
	 */
	default List<String> getPartitions(Collection<String> availablePartitions) {
		if (useAllPartitions()) {
			return new ArrayList<>(availablePartitions);
		}
		List<String> result = new ArrayList<>(new LinkedHashSet<>(CollectionUtils.emptyIfNull(getPartitions())));
		result.retainAll(availablePartitions);
		return result;
	}
}
