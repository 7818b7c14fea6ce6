package com.melnevo.index.tracking.algorithm;

import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.region.Region;

import com.melnevo.index.tracking.FindingDeltaUtils;

/**
 * A {@link TrackedFinding} together with the element it is located in and the range of units it covers. Findings of
 * a previous version additionally know the branch (parent) they stem from and the elements of the new version that
 * correspond to their element, per branch (the peer elements).
 */
public final class TrackedFindingWithContext {

	private final TrackedFinding finding;

	private final TrackedElement element;

	private final int branchIndex;

	private final Map<Integer, TrackedElement> peerElementsByBranch;

	private final int contentStartUnitIndex;

	private final int contentLength;

	private final String normalizedMessage;

	/**
	 * Constructor.
	 *
	 * @param branchIndex          index of the parent commit the finding stems from (0 for findings of the new version)
	 * @param peerElementsByBranch elements of the new version corresponding to the finding's element, by branch index
	 */
	public TrackedFindingWithContext(TrackedFinding finding, TrackedElement element, int branchIndex,
			Map<Integer, TrackedElement> peerElementsByBranch) {
		this.finding = finding;
		this.element = element;
		this.branchIndex = branchIndex;
		this.peerElementsByBranch = peerElementsByBranch;
		Region region = element.getUnitRegion(finding.getLocation());
		this.contentStartUnitIndex = region.getStart();
		this.contentLength = region.getEnd() - region.getStart() + 1;
		this.normalizedMessage = FindingDeltaUtils.getNormalizedFindingMessage(finding);
	}

	/** Returns the finding. */
	public TrackedFinding getFinding() {
		return finding;
	}

	/** Returns the element the finding is located in. */
	public TrackedElement getElement() {
		return element;
	}

	/** Returns the index of the branch (parent commit) the finding stems from. */
	public int getBranchIndex() {
		return branchIndex;
	}

	/** Returns the element of the new version corresponding to this finding's element for the given branch. */
	public @Nullable TrackedElement getPeerElementForBranch(Integer branch) {
		return peerElementsByBranch.get(branch);
	}

	/** Returns the index of the first unit covered by the finding. */
	public int getContentStartUnitIndex() {
		return contentStartUnitIndex;
	}

	/** Returns the number of units covered by the finding. */
	public int getContentLength() {
		return contentLength;
	}

	/** Returns the normalized message of the finding. */
	public String getNormalizedMessage() {
		return normalizedMessage;
	}

	/**
	 * Returns the uniform path under which the finding is matched: the path of the peer element of its own branch if
	 * there is one (so findings in moved files are matched at the new path), else the path of its element.
	 */
	public String getUniformPath() {
		TrackedElement peer = peerElementsByBranch.get(branchIndex);
		if (peer != null) {
			return peer.getUniformPath();
		}
		return element.getUniformPath();
	}

	@Override
	public String toString() {
		return finding + " @" + branchIndex;
	}
}
