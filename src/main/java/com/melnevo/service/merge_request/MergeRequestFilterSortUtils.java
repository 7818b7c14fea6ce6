package com.melnevo.service.merge_request;

import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.ExtendedMergeRequest;
import com.melnevo.index.merge_request.ExtendedMergeRequestsInfo;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestUser;
import com.melnevo.index.merge_request.MergeRequestsSummary;
import com.melnevo.service.merge_request.MergeRequestOptions.EMergeRequestStatusFilter;

import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/** Filters, sorts and paginates the merge request list according to {@link MergeRequestOptions}. */
public final class MergeRequestFilterSortUtils {

	private MergeRequestFilterSortUtils() {
		// utility class
	}

	/**
	 * Returns the merge requests of the requested status partition that match the text filter, sorted and paginated.
	 * The summary holds the number of matching merge requests before pagination.
	 *
	 * @throws jakarta.ws.rs.BadRequestException if the requested sort field is unknown.
	 */
	public static ExtendedMergeRequestsInfo sortedFilteredMergeRequests(MergeRequestOptions options,
			List<ExtendedMergeRequest> mergeRequests) {
		EMergeRequestStatusFilter statusFilter = options.getStatusFilter();
		String filter = normalize(options.getFilter());
		List<ExtendedMergeRequest> filtered = mergeRequests.stream()
				.filter(mergeRequest -> matchesStatus(mergeRequest.getMergeRequest(), statusFilter))
				.filter(mergeRequest -> filter == null || matchesText(mergeRequest.getMergeRequest(), filter))
				.toList();

		List<ExtendedMergeRequest> page = options.getSortAndPaginationOptions().sortAndPaginate(filtered,
				ExtendedMergeRequest::getComparatorForField);
		boolean isOpen = statusFilter == EMergeRequestStatusFilter.OPEN;
		return new ExtendedMergeRequestsInfo(page,
				new MergeRequestsSummary(filtered.size(), isOpen, !isOpen));
	}

	/** Returns whether the merge request belongs to the status partition. */
	static boolean matchesStatus(MergeRequest mergeRequest, @Nullable EMergeRequestStatusFilter statusFilter) {
		if (statusFilter == null) {
			return true;
		}
		boolean isOpen = mergeRequest.status == EMergeRequestStatus.OPEN;
		return isOpen == (statusFilter == EMergeRequestStatusFilter.OPEN);
	}

	/** Returns whether the ID, title, branches or author of the merge request contain the (lower-case) filter. */
	static boolean matchesText(MergeRequest mergeRequest, String lowerCaseFilter) {
		Stream<@Nullable String> fields = Stream.of(String.valueOf(mergeRequest.getId()), mergeRequest.title,
				mergeRequest.sourceBranch, mergeRequest.targetBranch);
		MergeRequestUser author = mergeRequest.author;
		if (author != null) {
			fields = Stream.concat(fields, Stream.of(author.username(), author.displayName(), author.email()));
		}
		return fields.anyMatch(field -> field != null && field.toLowerCase(Locale.ROOT).contains(lowerCaseFilter));
	}

	private static @Nullable String normalize(@Nullable String filter) {
		if (StringUtils.isEmpty(filter) || filter.isBlank()) {
			return null;
		}
		return filter.trim().toLowerCase(Locale.ROOT);
	}
}
