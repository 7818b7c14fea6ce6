/*
 * Converts prioritizable tests into an older serialized form of plain Jackson-annotated fields.
 * The static from keeps only entries whose uniform path is a test execution path and copies each
 * one through the private constructor. The public no-argument constructor lets Jackson rebuild
 * instances from JSON.
 */
package com.melnevo.service.testimpact.prioritization.legacy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.List;

import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * Older non-int-based version of {@link PrioritizableTest}.
 */
public class PrioritizableTestPre80 {

	@JsonProperty
	private String uniformPath;

	@JsonProperty
	private ETestSelectionReason selectionReason;

	@JsonProperty
	private String partition;

	@JsonProperty(value = "coveredMethodCount")
	private int numberOfCoveredMethods = 0;

	@JsonProperty
	protected @Nullable Long durationInMs = null;

	@JsonProperty
	private double currentScore;

	@JsonProperty(value = "additionallyCoveredMethodCount")
	private int numberOfAdditionallyCoveredMethods = 0;

	@JsonProperty
	private Integer rank;

	/** Default constructor required for Jackson deserialization. */
	@JsonCreator
	public PrioritizableTestPre80() {
	}

	private PrioritizableTestPre80(PrioritizableTest prioritizableTest) {
		// The coverage unit path becomes a test name string rather than staying a path object.
		this.uniformPath = TestUniformPathUtils.convertCoverageUnitPathToTestName(prioritizableTest.getUniformPath().toString());
		// Only one selection reason is kept, so when the source test has several, the others are
		// dropped.
		this.selectionReason = CollectionUtils.getAny(prioritizableTest.getSelectionReasons());
		this.partition = prioritizableTest.getPartition();
		this.numberOfCoveredMethods = (int) prioritizableTest.getNumberOfCoveredMethods();
		// Without a set duration the field stays null, so the 0 fallback passed below is never
		// what gets stored.
		if(prioritizableTest.isDurationSet()) {
			this.durationInMs = prioritizableTest.getDurationInMs(0);
		}
		this.currentScore = prioritizableTest.getCurrentScore();
		this.numberOfAdditionallyCoveredMethods = prioritizableTest.getNumberOfAdditionallyCoveredMethods();
		this.rank = prioritizableTest.getRank();
	}

	/**
	 * Converts a list of {@link PrioritizableTest} to a list of {@link PrioritizableTestPre80}.
	 */
	public static List<PrioritizableTestPre80> from(List<PrioritizableTest> prioritizableTests) {
		// Entries that fail the execution-path check are skipped, so the result can be shorter
		// than the input.
		return CollectionUtils.filterAndMap(prioritizableTests, prioritizableTest -> prioritizableTest.getUniformPath().isTestExecutionPath(), PrioritizableTestPre80::new);
	}
}
