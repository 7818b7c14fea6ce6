/*
 * Carries the distinct usernames, projects, models, tasks and task details found in usage data,
 * each as a sorted list. The collector gathers values into hash sets, so repeated values collapse
 * to one. Its build call turns each set into a sorted list.
 */
package com.melnevo.service.ai.usage;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.usage.AiUsageCriteria;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NullMarked;

@NullMarked
public record AiUsageFacets(@JsonProperty List<String> usernames, @JsonProperty List<String> projects,
                            @JsonProperty List<String> models, @JsonProperty List<String> tasks,
                            @JsonProperty List<String> taskDetails) {

	/** Collects the distinct ai usage criteria values seen by {@link AiUsageService}. */
	public static final class AIUsageFacetsCollector {
		private final Set<String> usernames = new HashSet<>();
		private final Set<String> projects = new HashSet<>();
		private final Set<String> models = new HashSet<>();
		private final Set<String> tasks = new HashSet<>();
		private final Set<String> taskDetails = new HashSet<>();

		/** Adds all dimension values of the given criteria to the collected facets. */
		public void addFrom(AiUsageCriteria criteria) {
			// Empty usernames, projects and task details are stored under the service's none
			// label, the same form the filters and group labels use, so a facet value can be sent
			// back as a filter; models and task names go in unchanged.
			usernames.add(AiUsageService.orNone(criteria.username()));
			projects.add(AiUsageService.orNone(criteria.project()));
			models.add(criteria.model());
			tasks.add(criteria.task().name());
			taskDetails.add(AiUsageService.orNone(criteria.taskDetails()));
		}

		/** Returns the collected values, each sorted. */
		public AiUsageFacets build() {
			return new AiUsageFacets(CollectionUtils.sort(usernames), CollectionUtils.sort(projects),
				CollectionUtils.sort(models), CollectionUtils.sort(tasks), CollectionUtils.sort(taskDetails));
		}
	}
}
