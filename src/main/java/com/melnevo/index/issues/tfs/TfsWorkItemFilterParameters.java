package com.melnevo.index.issues.tfs;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.tfs.wiql.EWiqlWhereClauseCombinator;
import com.melnevo.core.tfs.wiql.IWiqlWhereOperator;
import com.melnevo.core.tfs.wiql.WiqlWhereClause;
import com.melnevo.index.issues.WorkItemChangeSynchronizerBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Parameters to filter which work items are considered and which aren't.
 * <p>
 * The filter has two components:
 * <ul>
 *     <li>{@link IncludeExcludeFilterParameters}: Simple includes and excludes semantics</li>
 *     <li>{@link IncludeExcludeRecursiveFilterParameters}: Like standard includes and excludes, one can additionaly mark
 *     them to include possible sub artifacts.<br>
 *         Sub artifacts in this case are defined by TFS's notation as providing the
 *         fully/recursively qualified name as a path using backslashes, e.g. <code>MySprint\Dev\Childsprint</code>
 *         is a sub sprint of <code>MySprint</code></li>
 * </ul>
 * Filters are applied to work items based on a retrieved set of fields of the work item. If a filter
 * parameters is specified, the work item must match its logic to be retained.
 */
public class TfsWorkItemFilterParameters {

	/** Prefix for {@link StepParameter}. */
	private static final String AREA_PREFIX = "area.";

	/** Prefix for {@link StepParameter}. */
	private static final String ITERATION_PREFIX = "iteration.";

	/** Prefix for {@link StepParameter}. */
	private static final String TAG_PREFIX = "tag.";

	/** Filter parameters for the AreaPath field. */
	@StepParameterObject(namePrefix = AREA_PREFIX)
	private final IncludeExcludeRecursiveFilterParameters areaFilter;

	/** Filter parameters for the IterationPath field. */
	@StepParameterObject(namePrefix = ITERATION_PREFIX)
	private final IncludeExcludeRecursiveFilterParameters iterationFilter;

	/** Filter parameters for the Tags field. */
	@StepParameterObject(namePrefix = TAG_PREFIX)
	private final IncludeExcludeFilterParameters tagFilter;

	/**
	 * All three filters start empty so that unset step parameters leave each filter without
	 * included or excluded values.
	 */
	public TfsWorkItemFilterParameters() {
		this.areaFilter = new IncludeExcludeRecursiveFilterParameters();
		this.iterationFilter = new IncludeExcludeRecursiveFilterParameters();
		this.tagFilter = new IncludeExcludeFilterParameters();
	}

	/**
	 * The given filters are stored as they are, not copied, so later changes to them show through
	 * here.
	 */
	public TfsWorkItemFilterParameters(IncludeExcludeRecursiveFilterParameters areaFilter,
			IncludeExcludeRecursiveFilterParameters iterationFilter, IncludeExcludeFilterParameters tagFilter) {
		this.areaFilter = areaFilter;
		this.iterationFilter = iterationFilter;
		this.tagFilter = tagFilter;
	}

	/** Sets all parameters of this object in the provided {@link TriggerBuilder}. */
	public void setTriggerParameters(
			TriggerBuilder<? extends WorkItemChangeSynchronizerBase<?>> issueTrackerTriggerBuilder) {
		// Each filter writes its keys under its own prefix, e.g. "area.included" and
		// "iteration.included", so two path filters of the same type do not overwrite each other.
		areaFilter.setTriggerParameters(issueTrackerTriggerBuilder, AREA_PREFIX);
		iterationFilter.setTriggerParameters(issueTrackerTriggerBuilder, ITERATION_PREFIX);
		tagFilter.setTriggerParameters(issueTrackerTriggerBuilder, TAG_PREFIX);
	}

	/** Sets all parameters of this object in the provided {@link Map} of trigger parameters. */
	@VisibleForTesting
	public void setTriggerParameters(Map<String, Object> triggerParameters) {
		// Uses the same prefixes as the builder variant, so the map keys match the step parameter
		// names declared by the annotated fields.
		areaFilter.setTriggerParameters(triggerParameters, AREA_PREFIX);
		iterationFilter.setTriggerParameters(triggerParameters, ITERATION_PREFIX);
		tagFilter.setTriggerParameters(triggerParameters, TAG_PREFIX);
	}

	/**
	 * Converts this {@link TfsWorkItemFilterParameters} into an {@link WiqlWhereClause} logic that implements the
	 * specified filter.
	 */
	public WiqlWhereClause buildWiqlClause() {
		// The area, iteration and tag clauses are joined with AND, so a work item must pass every
		// filter to be retained.
		List<WiqlWhereClause> clauses = new ArrayList<>();
		clauses.add(buildIncludeExcludeClause("System.AreaPath", areaFilter));
		clauses.add(buildIncludeExcludeClause("System.IterationPath", iterationFilter));
		// Tags are matched with CONTAINS rather than IN because the tags field holds all tags of a
		// work item in one value.
		clauses.add(buildContainsClauses("System.Tags", tagFilter));
		return WiqlWhereClause.combine(EWiqlWhereClauseCombinator.AND, clauses);
	}

	/**
	 * For the field, checks that the value contains one of the included values and does not contain any of the
	 * excluded values.
	 */
	private static WiqlWhereClause buildContainsClauses(String field, IncludeExcludeFilterParameters filter) {
		// The work item must contain an included tag and must not contain any excluded tag; how an
		// empty include or exclude set combines is decided by WiqlWhereClause.combine.
		return WiqlWhereClause.combine(EWiqlWhereClauseCombinator.AND, List.of(
				buildContainsClause(field, filter.getIncluded()),
				buildContainsClause(field, filter.getExcluded()).negated()
		));
	}

	/**
	 * For the field, checks that any of the values of included contains it.
	 */
	private static WiqlWhereClause buildContainsClause(String field, Collection<String> included) {
		// Each tag gives one CONTAINS clause, and the clauses are joined with OR, so matching any
		// single tag is enough.
		return WiqlWhereClause.combine(EWiqlWhereClauseCombinator.OR, included.stream()
				.map(tag -> WiqlWhereClause.simple(field, IWiqlWhereOperator.EWiqlSimpleOperator.CONTAINS, tag))
				.toList());
	}

	/**
	 * For the field, checks that the value matches one of the included values and does not match any of the
	 * excluded values.
	 */
	private static WiqlWhereClause buildIncludeExcludeClause(String field,
			IncludeExcludeRecursiveFilterParameters filter) {
		// The include and exclude sides each have their own recursive flag, so sub paths can be
		// included while only exact paths are excluded, or the other way round.
		return WiqlWhereClause.combine(EWiqlWhereClauseCombinator.AND, List.of(
				buildPathClause(field, filter.isIncludeRecursive(), filter.getIncluded()),
				buildPathClause(field, filter.isExcludeRecursive(), filter.getExcluded()).negated()
		));
	}

	/**
	 * For the field, checks that the value exactly matches one of the included values. If recursive is set, all
	 * possible sub elements with the same prefix value are checked.
	 */
	private static WiqlWhereClause buildPathClause(String field, boolean recursive, Collection<String> values) {
		// UNDER matches the path itself and every path below it, e.g. "MySprint" also matches
		// "MySprint\Dev\Childsprint"; that needs one clause per value, joined with OR.
		if (recursive) {
			return WiqlWhereClause.combine(EWiqlWhereClauseCombinator.OR, values.stream()
					.map(value -> WiqlWhereClause.simple(field, IWiqlWhereOperator.EWiqlSimpleOperator.UNDER, value))
					.toList());
		}
		// Without recursion a single IN clause over all values gives an exact match on any of
		// them.
		return WiqlWhereClause.collection(field, IWiqlWhereOperator.EWiqlCollectionOperator.IN, values);
	}

	@Override
	public String toString() {
		return "TfsWorkItemFilterParameters{" +
				"areaFilter=" + areaFilter +
				", iterationFilter=" + iterationFilter +
				", tagFilter=" + tagFilter +
				'}';
	}

	/**
	 * {@link StepParameter}s to filter included and/or excluded values.
	 */
	public static class IncludeExcludeFilterParameters {

		/** Name of the included parameter. */
		private static final String INCLUDED_PARAMETER_NAME = "included";

		/** Name of the excluded parameter. */
		private static final String EXCLUDED_PARAMETER_NAME = "excluded";

		@StepParameter(value = INCLUDED_PARAMETER_NAME, optional = true)
		private final Set<String> included;

		@StepParameter(value = EXCLUDED_PARAMETER_NAME, optional = true)
		private final Set<String> excluded;

		/**
		 * Defaults to empty sets, so an unconfigured optional parameter leaves this filter without
		 * values.
		 */
		public IncludeExcludeFilterParameters() {
			this(Collections.emptySet(), Collections.emptySet());
		}

		public IncludeExcludeFilterParameters(Collection<String> included, Collection<String> excluded) {
			// The inputs are copied into HashSets, so duplicates collapse and later changes by the
			// caller have no effect here.
			this.included = new HashSet<>(included);
			this.excluded = new HashSet<>(excluded);
		}

		/**
		 * Callers get an unmodifiable view, so the filter can only be changed through its
		 * constructor.
		 */
		public UnmodifiableSet<String> getIncluded() {
			return CollectionUtils.asUnmodifiable(included);
		}

		public UnmodifiableSet<String> getExcluded() {
			return CollectionUtils.asUnmodifiable(excluded);
		}

		void setTriggerParameters(TriggerBuilder<? extends WorkItemChangeSynchronizerBase<?>> issueTrackerTriggerBuilder,
								  String prefix) {
			// Keys are the prefix followed by the parameter name, e.g. "tag." + "included" gives
			// "tag.included", which matches the @StepParameterObject prefix.
			issueTrackerTriggerBuilder.setTriggerParameter(prefix + INCLUDED_PARAMETER_NAME,
					ITriggerParameter.of(included));
			issueTrackerTriggerBuilder.setTriggerParameter(prefix + EXCLUDED_PARAMETER_NAME,
					ITriggerParameter.of(excluded));
		}

		@VisibleForTesting
		public void setTriggerParameters(Map<String, Object> triggerParameters, String prefix) {
			// The map receives the internal sets themselves rather than copies.
			triggerParameters.put(prefix + INCLUDED_PARAMETER_NAME, included);
			triggerParameters.put(prefix + EXCLUDED_PARAMETER_NAME, excluded);
		}

		@Override
		public String toString() {
			return "IncludeExcludeFilterParameters{" +
					"included=" + included +
					", excluded=" + excluded +
					'}';
		}

	}

	/**
	 * {@link StepParameter}s to filter included and/or excluded values as well as giving the option to further check
	 * for derived values represented as path structure.
	 */
	public static class IncludeExcludeRecursiveFilterParameters extends IncludeExcludeFilterParameters {

		/** Name of the includeRecursive parameter. */
		private static final String INCLUDE_RECURSIVE_PARAMETER_NAME = "include-recursive";

		/** Name of the excludeRecursive parameter. */
		private static final String EXCLUDE_RECURSIVE_PARAMETER_NAME = "exclude-recursive";

		@StepParameter(value = INCLUDE_RECURSIVE_PARAMETER_NAME, optional = true)
		private boolean includeRecursive;

		@StepParameter(value = EXCLUDE_RECURSIVE_PARAMETER_NAME, optional = true)
		private boolean excludeRecursive;

		/**
		 * Both recursive flags default to false, so by default only exact path matches are used.
		 */
		public IncludeExcludeRecursiveFilterParameters() {
		}

		public IncludeExcludeRecursiveFilterParameters(Collection<String> included, boolean includeRecursive,
				Collection<String> excluded, boolean excludeRecursive) {
			super(included, excluded);
			this.includeRecursive = includeRecursive;
			this.excludeRecursive = excludeRecursive;
		}

		public boolean isIncludeRecursive() {
			return includeRecursive;
		}

		public boolean isExcludeRecursive() {
			return excludeRecursive;
		}

		@Override
		void setTriggerParameters(TriggerBuilder<? extends WorkItemChangeSynchronizerBase<?>> issueTrackerTriggerBuilder,
								  String prefix) {
			// The include and exclude sets are written first, and then the recursive flags are
			// added under the same prefix.
			super.setTriggerParameters(issueTrackerTriggerBuilder, prefix);
			issueTrackerTriggerBuilder.setTriggerParameter(prefix + INCLUDE_RECURSIVE_PARAMETER_NAME, includeRecursive);
			issueTrackerTriggerBuilder.setTriggerParameter(prefix + EXCLUDE_RECURSIVE_PARAMETER_NAME, excludeRecursive);
		}

		@Override
		public void setTriggerParameters(Map<String, Object> triggerParameters, String prefix) {
			super.setTriggerParameters(triggerParameters, prefix);
			triggerParameters.put(prefix + INCLUDE_RECURSIVE_PARAMETER_NAME, includeRecursive);
			triggerParameters.put(prefix + EXCLUDE_RECURSIVE_PARAMETER_NAME, excludeRecursive);
		}

		@Override
		public String toString() {
			return "IncludeExcludeRecursiveFilterParameters{" +
					"includeRecursive=" + includeRecursive +
					", excludeRecursive=" + excludeRecursive +
					"} " + super.toString();
		}
	}

}
