package com.melnevo.service.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.List;

/** Selected tests together with the total number of tests. */
public record SelectedTestsWithCount(@JsonProperty("tests") List<PrioritizableTest> tests,
									 @JsonProperty("totalTestCount") int totalTestCount) {
}
