/*
 * Reads the "max" query parameter and applies it to either churn DTO type, truncating each
 * findings category through withMaxSize.
 */
package com.melnevo.service.findings;

import com.melnevo.index.merge_request.MergeRequestFindingChurnListDto;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/**
 * Parameter for restricting the number of entries returned for the
 * {@link MergeRequestFindingChurnListDto} or {@link FindingChurnListDto}.
 */
public class FindingChurnTruncationParameter {
		@QueryParam("max")
		@Parameter(description = "Maximum number of findings to return per category. If set to 0 all entries will be omitted "
				+ "and only relevant metadata is returned. If set to a negative value, all relevant entries are returned.")
		@DefaultValue("-1")
		int maxFindings = -1;

		public FindingChurnListDto truncated(FindingChurnListDto findingChurn) {
			// Negative values, including the default -1, return the DTO unchanged;
			// FindingChurnListDto's constructor would throw on a negative size. With max=0, every
			// list stream is limited to nothing, while the Count getters still report full sizes.
			if (maxFindings >= 0) {
				return findingChurn.withMaxSize(maxFindings);
			}
			return findingChurn;
		}

		public MergeRequestFindingChurnListDto truncated(MergeRequestFindingChurnListDto findingChurn) {
			if (maxFindings >= 0) {
				return findingChurn.withMaxSize(maxFindings);
			}
			return findingChurn;
		}
	}
