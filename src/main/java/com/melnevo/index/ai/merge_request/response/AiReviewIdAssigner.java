package com.melnevo.index.ai.merge_request.response;

import com.melnevo.core.utils.XXHashUtils;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * Stamps consolidated {@link AttributedLlmFinding}s with ids. Consolidation ends in this shared step, so
 * every finding's provenance — its producing agents — travels with it.
 */
@NullMarked
public final class AiReviewIdAssigner {

	private AiReviewIdAssigner() {
	}

	public static List<AiReviewFinding> assignIds(List<AttributedLlmFinding> findings) {
		List<AiReviewFinding> findingsWithIds = new ArrayList<>(findings.size());
		// The position i is part of the hashed content, so ids depend on the sorted order given by
		// the caller.
		for (int i = 0; i < findings.size(); i++) {
			findingsWithIds.add(assignFindingId(findings.get(i), i));
		}
		return findingsWithIds;
	}

	/**
	 * Assigns a content-derived identifier to a finding. The id is a hash of the finding's list position
	 * together with its file path, line range, and description. Including the position ensures that two
	 * identical findings at different list positions receive different ids.
	 */
	private static AiReviewFinding assignFindingId(AttributedLlmFinding attributed, int listIndex) {
		LlmAiReviewFinding finding = attributed.finding();
		// Severity and agent names are not hashed, so changing only those keeps the id.
		String content = listIndex + ":" + finding.filePath() + ":" + finding.startLine() + ":" + finding.endLine()
				+ ":" + finding.description();
		// The hex string has no leading zeros, so ids can vary in length.
		String id = Long.toHexString(XXHashUtils.xxhash64(content));
		return new AiReviewFinding(id, finding.description(), finding.filePath(),
				finding.startLine(), finding.endLine(), finding.severity(), attributed.agentNames());
	}

}
