/*
 * Project option that decides which finding exclusions must go through approval. It holds flags
 * for red findings, yellow findings and composition violations, flags for self-approval and mail
 * suppression, and a comma-separated string of quality-indicator names. Jackson builds instances
 * through the annotated constructor, and getInstance reads the stored option for a project,
 * falling back to every flag false and no categories. shouldUseApprovalWorkflow picks the flag
 * matching a finding's assessment and then narrows the result by category, using a set that is
 * parsed from the string once and cached.
 */
package com.melnevo.index.blacklisting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/** Options defining what kind of exclusions should require approval. */
@ExportToTypeScript
@Option(id = FindingExclusionApprovalOption.OPTION_ID, name = "Approval workflow for tolerations and false positives",
		description = """
				For information on the approval workflow see the [docs](documentation/reference/ui/findings/#exclusion-approval-workflow)
				""",
		type = EOptionType.PROJECT, category = EOptionCategory.EXCLUSION_WORKFLOW)
@IndexValueClass(containedInBackup = true)
public class FindingExclusionApprovalOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** ID of the option. */
	@VisibleForTesting
	public static final String OPTION_ID = "finding.exclusion.approval";

	@JsonProperty
	@OptionFieldDescription(name = "Enable workflow for red findings")
	private final boolean workflowEnabledRedFindings;

	@JsonProperty
	@OptionFieldDescription(name = "Enable workflow for yellow findings")
	private final boolean workflowEnabledYellowFindings;

	@JsonProperty
	@OptionFieldDescription(name = "Enable workflow for violations for Software Composition Analysis")
	private final boolean workflowEnabledForSoftwareCompositionViolations;

	@JsonProperty
	@OptionFieldDescription(name = "Allow self-approval (or self-reject) of pending finding/violation exclusions", description = """
			Whether it should be possible for someone with both the "Mark" and "Approve" permissions to approve/reject \
			their own pending exclusions.
			""")
	private final boolean allowSelfApproval;

	@JsonProperty
	@OptionFieldDescription(name = "Suppress e-mail notifications for rejected finding/violation exclusions")
	private final boolean suppressMailNotifications;

	@JsonProperty
	@OptionFieldDescription(name = "Apply workflow only to the following quality indicators", description = """
			Comma-separated list of finding quality indicators (e.g., "Structure" or "Security"). \
			Only findings in these quality indicators will require the finding exclusion approval workflow. \
			Defaults to all quality indicators if empty.""")
	private final String findingCategories;

	/**
	 * Derived cache of findingCategories. Because it is transient and ignored by Jackson, it is
	 * null after either kind of deserialization and is rebuilt on first use by
	 * getFindingCategories.
	 */
	@JsonIgnore
	private transient UnmodifiableSet<String> parsedFindingCategories;

	/**
	 * Every flag is false and no categories are set, so no finding or violation requires approval.
	 */
	public FindingExclusionApprovalOption() {
		this(false, false, false, false, false, "");
	}

	/**
	 * The parameter order differs from the field order: allowSelfApproval comes third, before the
	 * composition-violation flag. Positional callers must follow the parameters, not the fields.
	 */
	@JsonCreator
	public FindingExclusionApprovalOption(@JsonProperty boolean workflowEnabledRedFindings,
										  @JsonProperty boolean workflowEnabledYellowFindings,
										  @JsonProperty boolean allowSelfApproval,
										  @JsonProperty boolean workflowEnabledForSoftwareCompositionViolations,
										  @JsonProperty boolean suppressMailNotifications,
										  @JsonProperty String findingCategories) {
		this.workflowEnabledRedFindings = workflowEnabledRedFindings;
		this.workflowEnabledYellowFindings = workflowEnabledYellowFindings;
		this.allowSelfApproval = allowSelfApproval;
		this.workflowEnabledForSoftwareCompositionViolations = workflowEnabledForSoftwareCompositionViolations;
		this.suppressMailNotifications = suppressMailNotifications;
		// Null becomes the empty string, so the later split never sees null; the empty string
		// parses to an empty set, which means all categories.
		this.findingCategories = Objects.requireNonNullElse(findingCategories, "");
	}

	@TestOnly
	public static FindingExclusionApprovalOption of(
			boolean workflowEnabledRedFindings,
			boolean workflowEnabledYellowFindings,
			boolean allowSelfApproval,
			boolean workflowEnabledForSoftwareCompositionViolations,
			boolean suppressMailNotifications,
			Set<String> findingCategories) {
		// Joins the set with commas. For example, {"Structure", "Security"} becomes
		// "Structure,Security", in the set's iteration order.
		return new FindingExclusionApprovalOption(
				workflowEnabledRedFindings,
				workflowEnabledYellowFindings,
				allowSelfApproval,
				workflowEnabledForSoftwareCompositionViolations,
				suppressMailNotifications,
				String.join(",", findingCategories));
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		return null;
	}

	/**
	 * Returns the effective instance for the global option, possibly overridden by the given
	 * project.
	 */
	public static FindingExclusionApprovalOption getInstance(ProjectOptionIndex projectOptionIndex) throws StorageException {
		// Looks the option up by OPTION_ID through the registry for the given project option
		// index; the lookup may yield null.
		FindingExclusionApprovalOption storedOption = ProjectOptionRegistry.getInstance().getOption(
				"<p>", OPTION_ID, null, FindingExclusionApprovalOption.class, projectOptionIndex);
		// With no stored value, the result matches the no-argument constructor: all flags false
		// and no categories.
		return Objects.requireNonNullElseGet(storedOption, () -> new FindingExclusionApprovalOption(false, false, false, false, false, ""));
	}

	public boolean isAllowSelfApproval() {
		return allowSelfApproval;
	}

	public boolean shouldSuppressMailNotifications() {
		return suppressMailNotifications;
	}

	private UnmodifiableSet<String> getFindingCategories() {
		// The set is parsed only once per instance; later calls return the cached set.
		if (parsedFindingCategories != null) {
			return parsedFindingCategories;
		}

		// Splits on commas, trims each part and drops blanks. For example, " Structure, ,Security"
		// gives {"Structure", "Security"}, and "" splits to [""], which is filtered out to leave
		// an empty set.
		parsedFindingCategories = UnmodifiableSet.of(Arrays.stream(this.findingCategories.split(","))
				.map(String::trim)
				.filter(part -> !part.isEmpty())
				.collect(Collectors.toSet()));

		return parsedFindingCategories;
	}

	public boolean shouldUseApprovalWorkflow(TrackedFinding finding) {
		// Only RED and YELLOW map to a flag. A null assessment or any other value throws
		// UnsupportedOperationException instead of returning false.
		boolean shouldUseApprovalWorkflow = switch (finding.getAssessment()) {
			case RED -> workflowEnabledRedFindings;
			case YELLOW -> workflowEnabledYellowFindings;
			case null, default -> throw new UnsupportedOperationException("Unexpected assessment: "
					+ String.valueOf(finding.getAssessment()));
		};
		// Category matching is exact and case-sensitive. With the red flag on and categories
		// "Security", a red Security finding gives true and a red Structure finding gives false.
		// With no categories, every red finding gives true.
		return shouldUseApprovalWorkflow && (getFindingCategories().isEmpty() || getFindingCategories().contains(finding.getCategoryName()));
	}

	/**
	 * Only the flag is read here; the category list does not apply to composition violations.
	 */
	public boolean shouldUseApprovalWorkFlowForCompositionViolations() {
		return workflowEnabledForSoftwareCompositionViolations;
	}
}
