/*
 * Lists the five check ids that AnalysisProfileVersion163Migrator deletes from every group
 * containing them; all five are among the ids that the 160 migration moved into Potential
 * Injection.
 */
package com.melnevo.migration.impl.analysis_profile.v163;

import java.util.HashSet;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Old SecurityCodeScan checks that were deleted.
 */
public class V163RemoveDeletedSecurityCodeScanChecks {

	/** All checks to remove. */
	public static final UnmodifiableSet<String> SECURITY_CODE_SCAN_CHECKS_TO_DELETE = CollectionUtils.asUnmodifiable(
			new HashSet<>() {{
				add("SCS0014");
				add("SCS0020");
				add("SCS0025");
				add("SCS0035");
				add("SCS0036");
			}}
	);

}
