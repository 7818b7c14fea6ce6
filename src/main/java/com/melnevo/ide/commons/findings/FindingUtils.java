package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;

/** Converts the findings the server sends into the plug-in's {@link Finding}s. */
public class FindingUtils {

	/**
	 * Converts the server's finding in the given file. Findings with a text region get its lines, others (on a whole
	 * file) get line 0. Empty if the finding has no location or message.
	 */
	public static Optional<Finding> extractFinding(TrackedFinding finding, @Nullable String baseBranch,
			ResourceReference localResource, RemoteResourceReference remoteResource) {
		ElementLocation location = finding.getLocation();
		if (location == null || finding.getMessage() == null) {
			return Optional.empty();
		}
		int firstLine = 0;
		int lastLine = 0;
		if (location instanceof TextRegionLocation textRegion) {
			firstLine = textRegion.getRawStartLine();
			lastLine = textRegion.getRawEndLine();
		}
		return Optional.of(new Finding(finding.getId(), finding.getCategoryName(), finding.getGroupName(),
				finding.getMessage(), finding.getAssessment(), firstLine, lastLine, baseBranch, localResource,
				remoteResource));
	}
}
