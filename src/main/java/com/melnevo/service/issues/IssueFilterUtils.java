package com.melnevo.service.issues;

import com.melnevo.service.SortAndPaginationOptions;
import com.melnevo.service.testgap.MelnevoIssueWithTgaInfo;
import com.melnevo.wia.MelnevoIssue;

import jakarta.ws.rs.BadRequestException;

import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Parameter handling for issue queries and its filter and sorting utilities.
 */
public final class IssueFilterUtils {

	/**
	 * Query parameter with a freetext search query.
	 */
	public static final String QUERY_PARAMETER = "query";

	/**
	 * Query parameter with a filter for test gap metrics.
	 */
	public static final String TGA_FILTER_PARAMETER = "tga-filter";

	/**
	 * Name of the field corresponding to the number of changed methods associated with an issue.
	 */
	public static final String CHANGED_METHODS_COUNT = "changed-methods-count";

	/**
	 * Field name corresponding to how many changed methods for an issue are not covered in correlated test
	 * executions compared to the number of changed methods.
	 */
	public static final String TEST_GAP_RATIO = "test-gap-ratio";

	/**
	 * Field name corresponding to the number of method changes that where not covered in correlated test runs.
	 */
	public static final String NUMBER_OF_TEST_GAPS = "number-of-test-gaps";

	/**
	 * Ascending ordering on issue ids. Used as additional criterion to ensure the ordering is fully deterministic!
	 */
	private static final Comparator<MelnevoIssue> ISSUE_ID_COMPARATOR = Comparator.comparing(MelnevoIssue::getId);

	/**
	 * Sort and paginate using the {@code describer} as backing for describer metrics and field conditions.
	 */
	public static <T extends MelnevoIssue> List<T> sortAndPaginate(List<T> issues,
                                                                     SortAndPaginationOptions parameters,
                                                                     IKeyedObjectDescriber<? super T> describer) {
		// Plain issues carry no test gap data, so a test gap sort field is rejected with a 400
		// instead of falling back.
		return parameters.sortAndPaginate(issues, sortBy -> {
			if (isTgaSortField(sortBy)) {
				throw new BadRequestException("Sorting by \"" + sortBy + "\" needs test gap data, which this query " +
						"does not provide.");
			}
			return describerComparatorFor(describer, sortBy);
		});
	}

	/**
	 * Sort with TGA-aware fields on {@link MelnevoIssueWithTgaInfo} before falling back to the describer's fields.
	 */
	public static List<MelnevoIssueWithTgaInfo> sortAndPaginateWithTgaFields(
			List<MelnevoIssueWithTgaInfo> issues, SortAndPaginationOptions parameters,
			IKeyedObjectDescriber<? super MelnevoIssueWithTgaInfo> describer) {
		return parameters.sortAndPaginate(issues, sortBy -> {
			Comparator<MelnevoIssueWithTgaInfo> tgaComparator = tgaComparatorForField(sortBy);
			if (tgaComparator == null) {
				return describerComparatorFor(describer, sortBy);
			}
			// Issue ID as the final criterion keeps the order stable when metric values tie.
			return tgaComparator.thenComparing(ISSUE_ID_COMPARATOR);
		});
	}

	/**
	 * Returns {@code true} when {@code sortBy} is one of the test-gap metrics ordering fields
	 * ({@link #CHANGED_METHODS_COUNT}, {@link #TEST_GAP_RATIO}, {@link #NUMBER_OF_TEST_GAPS}).
	 */
	public static boolean isTgaSortField(String sortBy) {
		return tgaComparatorForField(sortBy) != null;
	}

	/**
	 * Field names match case-insensitively; null means the field is not a test gap field.
	 */
	private static @Nullable Comparator<MelnevoIssueWithTgaInfo> tgaComparatorForField(String sortBy) {
		if (CHANGED_METHODS_COUNT.equalsIgnoreCase(sortBy)) {
			return Comparator.comparingInt(issue -> issue.getTgaSummary().getTotalStates());
		}
		if (TEST_GAP_RATIO.equalsIgnoreCase(sortBy)) {
			// Orders by the summary's own comparison, then by the number of test gaps.
			return Comparator.comparing(MelnevoIssueWithTgaInfo::getTgaSummary).
					thenComparing(issue -> issue.getTgaSummary().getNumberOfTestGaps());
		}
		if (NUMBER_OF_TEST_GAPS.equalsIgnoreCase(sortBy)) {
			return Comparator.comparingInt(issue -> issue.getTgaSummary().getNumberOfTestGaps());
		}
		return null;
	}

	private static <T extends MelnevoIssue> Comparator<T> describerComparatorFor(IKeyedObjectDescriber<? super T> describer, String sortBy) {
		Comparator<T> comparator = describer.getValueComparator(sortBy);
		// Issue ID breaks ties so pages do not overlap or skip issues between requests.
		return comparator.thenComparing(ISSUE_ID_COMPARATOR);
	}

	private IssueFilterUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}


}
