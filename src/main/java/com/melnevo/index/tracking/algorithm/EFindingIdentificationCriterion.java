package com.melnevo.index.tracking.algorithm;

import java.util.Optional;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.region.Region;

import com.melnevo.index.tracking.FindingDeltaUtils;

/**
 * Criteria that characterize a finding independently of its ID. Findings of unrelated histories (e.g. other branches)
 * sharing enough criteria with a new finding are candidates for giving their ID to it.
 */
public enum EFindingIdentificationCriterion {

	/** The finding type and the exact message. */
	TYPE_AND_MESSAGE {
		@Override
		public Optional<String> calculateCriterion(TrackedFinding finding, TrackedElement element) {
			return Optional.of(finding.getTypeId() + ":" + finding.getMessage());
		}
	},

	/** The finding type, the normalized message and the uniform path. */
	NORMALIZED_MESSAGE_AND_PATH {
		@Override
		public Optional<String> calculateCriterion(TrackedFinding finding, TrackedElement element) {
			return Optional.of(finding.getTypeId() + ":" + FindingDeltaUtils.getNormalizedFindingMessage(finding) + ":"
					+ finding.getLocation().getUniformPath());
		}
	},

	/** The finding type and the (whitespace-normalized) code covered by a text region finding. */
	CONTENT {
		@Override
		public Optional<String> calculateCriterion(TrackedFinding finding, TrackedElement element) {
			if (!(finding.getLocation() instanceof TextRegionLocation)) {
				return Optional.empty();
			}
			Region region = element.getUnitRegion(finding.getLocation());
			return Optional.of(finding.getTypeId() + ":" + element.getContent(region.getStart(), region.getEnd()));
		}
	},

	/** The finding type and the code before a text region finding. */
	CONTEXT_BEFORE {
		@Override
		public Optional<String> calculateCriterion(TrackedFinding finding, TrackedElement element) {
			if (!(finding.getLocation() instanceof TextRegionLocation)) {
				return Optional.empty();
			}
			Region region = element.getUnitRegion(finding.getLocation());
			if (region.getStart() == 0) {
				return Optional.empty();
			}
			return Optional.of(finding.getTypeId() + ":"
					+ element.getContent(region.getStart() - CONTEXT_UNITS, region.getStart() - 1));
		}
	},

	/** The finding type and the code after a text region finding. */
	CONTEXT_AFTER {
		@Override
		public Optional<String> calculateCriterion(TrackedFinding finding, TrackedElement element) {
			if (!(finding.getLocation() instanceof TextRegionLocation)) {
				return Optional.empty();
			}
			Region region = element.getUnitRegion(finding.getLocation());
			if (region.getEnd() >= element.getUnits().size() - 1) {
				return Optional.empty();
			}
			return Optional.of(finding.getTypeId() + ":"
					+ element.getContent(region.getEnd() + 1, region.getEnd() + CONTEXT_UNITS));
		}
	},

	/** The finding type and the qualified name of a finding located at a named element. */
	QUALIFIED_NAME {
		@Override
		public Optional<String> calculateCriterion(TrackedFinding finding, TrackedElement element) {
			if (finding.getLocation() instanceof QualifiedNameLocation location) {
				return Optional.of(finding.getTypeId() + ":" + location.getQualifiedName());
			}
			return Optional.empty();
		}
	};

	/** The number of criteria. */
	public static final int SIZE = values().length;

	/** The number of units taken as context before and after a finding. */
	private static final int CONTEXT_UNITS = 3;

	/** Calculates the value of this criterion for the given finding, if the criterion applies to it. */
	public abstract Optional<String> calculateCriterion(TrackedFinding finding, TrackedElement element);

	/** Returns the criterion a key (see the finding identification index) was created for; its first byte. */
	public static EFindingIdentificationCriterion extractCriterion(byte[] key) {
		return values()[key[0]];
	}
}
