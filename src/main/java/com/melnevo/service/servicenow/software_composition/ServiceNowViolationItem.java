package com.melnevo.service.servicenow.software_composition;

import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.CompositionVulnerability;
import com.melnevo.index.repository.sca.IgnoreViolationRule;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A tuple of information on the violation, a maybe related
 * vulnerability, and the {@link IgnoreViolationRule}s matching this violation.
 */
public record ServiceNowViolationItem(CompositionViolation violation, @Nullable CompositionVulnerability vulnerability,
									  List<IgnoreViolationRule> matchingIgnoreRules) {
}
