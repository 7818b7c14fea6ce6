/*
 * Assembles the plain-text prompts and messages for an AI agent that creates or revises a Melnevo
 * architecture definition as XML. The XSD schema is read once, when the class is initialised, and
 * every system prompt ends with it. The recovery prompt fills a policy placeholder, then appends
 * the schema, a matching example response and any user hints. The refinement workflow pairs a
 * fixed system prompt with a user message that embeds the current XML and the text from
 * describeAssessment. If a produced definition fails validation, the correction message can be
 * sent afterwards to ask for a corrected response.
 */
package com.melnevo.index.ai.architecture;

import com.melnevo.index.architecture.ArchitectureAssessmentInfo;
import com.melnevo.index.architecture.DependencyPolicyInfo;
import com.melnevo.index.architecture.TypeDependencyInfo;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import com.melnevo.index.architecture.format.ArchitectureFormats;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Builds the system and user prompts for the AI-assisted architecture modeling
 * workflows (architecture recovery and refinement). For that it loads the XSD
 * schema from {@link ArchitectureFormats} and creates condensed descriptions of
 * architecture assessments.
 */
@NullMarked
public final class ArchitectureModelingPrompts {

	/**
	 * Initialised during class initialisation by reading the bundled XSD, so the file is read only
	 * once. A read failure is thrown from the initializer, which makes the first use of this class
	 * fail rather than produce a prompt without a schema.
	 */
	private static final String ARCHITECTURE_SCHEMA = loadArchitectureSchema();

	/**
	 * Caps how many unmatched type names are printed. The full count is still reported in the
	 * header line.
	 */
	private static final int MAX_LISTED_UNMATCHED_TYPES = 100;
	/**
	 * Caps how many violated component pairs are printed. The pairs with the most violations are
	 * kept, and the header still reports the full number of pairs.
	 */
	private static final int MAX_LISTED_POLICIES = 50;
	/**
	 * Caps how many example dependencies are printed under each listed component pair.
	 */
	private static final int MAX_LISTED_VIOLATIONS_PER_POLICY = 5;

	/**
	 * The text block begins with two newlines, so the hints start after a blank line below the
	 * example response. It ends with a colon and a blank line, so the stripped hints follow
	 * directly as their own paragraph.
	 */
	private static final String USER_HINTS_INTRODUCTION =
			"""


					The user provided the following hints about how they expect the architecture to be modeled. \
					Take them into account and follow them where reasonable, but stay faithful to the actual code \
					structure if a hint clearly contradicts it:

					""";

	/**
	 * Marker inside RECOVERY_PROMPT_TEMPLATE that is swapped for one of the two policy guidelines.
	 * String.replace does not fail when the marker is absent, so renaming it in only one place
	 * would leave the raw marker in the prompt.
	 */
	private static final String POLICY_GUIDELINE_PLACEHOLDER = "__POLICY_GUIDELINE__";

	/**
	 * Shared verbatim by the recovery and refinement templates, so both agents get the same
	 * instructions on exploring the code and on preferring the dependency tools over grepping
	 * imports.
	 */
	private static final String TOOLS_GUIDANCE =
			"""
					The full source code of the project at a single commit is available through the provided search \
					tools (glob, grep, read). The user message gives an overview of the project's directory structure, \
					annotated with file counts, as a starting point. Use the tools to explore further: glob into \
					directories and read representative files. To understand how parts of the system depend on each \
					other, prefer the dependency tools (getOutgoingDependencies and getIncomingDependencies), which \
					return Melnevo's precomputed, analysis-resolved dependencies for a file -- this is faster and \
					more accurate than grepping for import statements. To check the dependencies between whole \
					components at once -- for example to decide or verify a dependency policy -- use \
					countDependenciesBetween with the components' code-mapping patterns. Explore enough to make \
					informed decisions, but do not browse gratuitously.
					""";

	/**
	 * The template's last line introduces the schema, because buildRecoveryPrompt appends the
	 * schema text directly after it. The policy marker sits on its own line among the bulleted
	 * guidelines, so whichever guideline replaces it becomes one bullet in that list.
	 */
	private static final String RECOVERY_PROMPT_TEMPLATE =
			"""
					You are an expert software architect. Your task is "architecture recovery": deriving an initial \
					component architecture for a software project from its existing code structure.

					"""
					+ TOOLS_GUIDANCE
					+ """

					Produce a Melnevo architecture definition as an XML document conforming to the schema given \
					below. Follow these guidelines:

					- Identify the components that reflect the real structure of the system (layers, modules, \
					services, ...): typically between 5 and 20, scaled to the size of the code base, and fewer when \
					a small project does not justify more. Nest components where there is a natural hierarchy (a \
					component may contain sub-components). Each component name must be unique across the whole \
					architecture.
					- Start from exactly this empty architecture definition (the same one the architecture editor \
					starts with), keep the root element and its attributes unchanged, and add your components \
					inside it:
					<?xml version="1.0" encoding="UTF-8"?>
					<solmerio-architecture xmlns="http://solmerio.cs.tum.edu/ns/architecture" policy="deny" \
					file-based="true" legacy-code-mapping="false">
					</solmerio-architecture>
					- Map code to components with <code-mapping type="include" regex="..."/> elements, where the \
					regex is a Java regular expression matched against a file's full uniform path (for example \
					"src/main/java/com/acme/billing/.*"). Use type="exclude" to carve out files that should not \
					belong to a component.
					- Give every component a short <comment> describing its responsibility.
					__POLICY_GUIDELINE__
					- Every component requires pos and dim attributes describing a readable diagram layout. Use \
					pos="x, y" and dim="width, height" in pixels, relative to the parent component (top-level \
					components are relative to the canvas origin). Arrange top-level components on a grid, e.g. \
					300px apart horizontally and 240px apart vertically, with leaf components sized around \
					dim="240, 120". Size container components large enough to hold their children with about 20px \
					padding and a 40px header at the top. These coordinates only need to be approximate; the user \
					can rearrange the diagram afterwards.

					Begin your response with a very brief summary of the architecture you created, wrapped exactly \
					in <architecture-summary> and </architecture-summary> tags: bullet points only (lines starting \
					with "- "), at most 7 bullets and 70 words in total. \
					After the summary, output the architecture XML document and nothing else (no Markdown code \
					fences, no other commentary).

					The architecture XML must conform to the following XSD schema:

					""";

	/**
	 * The text block closes on its last content line, so it has no trailing newline. The newline
	 * after the marker in the template ends this bullet, so inserting it keeps the list layout
	 * intact.
	 */
	private static final String POLICY_GUIDELINE_WITH_POLICIES =
			"""
					- Add <allow source="A" target="B"/> elements for dependencies between components that you \
					observe are intended (based on the imports and usages you find). Do not add a policy between a \
					component and one of its own ancestors or descendants, do not add duplicate policies, and do \
					not add self-loops.""";

	/**
	 * One-line alternative used when the caller wants a structure-only architecture. It also
	 * forbids deny and tolerate elements, not just allow.
	 */
	private static final String POLICY_GUIDELINE_COMPONENTS_ONLY =
			"- Do NOT add any <allow>, <deny> or <tolerate> dependency policies; model the component structure only.";

	/**
	 * Appended after the schema when policies are requested. It starts with a blank line, and its
	 * root element repeats the empty definition that the template tells the agent to start from.
	 */
	private static final String EXAMPLE_WITH_POLICIES =
			"""


					Example response:

					<architecture-summary>
					- Created a UI component for the REST endpoints and a Core component for the domain logic.
					- Allowed the UI dependency on Core, which the imports show is intended.
					</architecture-summary>
					<?xml version="1.0" encoding="UTF-8"?>
					<solmerio-architecture xmlns="http://solmerio.cs.tum.edu/ns/architecture" policy="deny" \
					file-based="true" legacy-code-mapping="false">
						<component name="UI" pos="0, 0" dim="240, 120">
							<comment>User interface and REST endpoints.</comment>
							<code-mapping regex="src/main/java/com/acme/ui/.*" type="include"/>
						</component>
						<component name="Core" pos="300, 0" dim="240, 120">
							<comment>Domain logic.</comment>
							<code-mapping regex="src/main/java/com/acme/core/.*" type="include"/>
						</component>
						<allow source="UI" target="Core"/>
					</solmerio-architecture>""";

	/**
	 * The same example as EXAMPLE_WITH_POLICIES but without the allow element and the second
	 * summary bullet. This keeps the example consistent with POLICY_GUIDELINE_COMPONENTS_ONLY.
	 */
	private static final String EXAMPLE_COMPONENTS_ONLY =
			"""


					Example response:

					<architecture-summary>
					- Created a UI component for the REST endpoints and a Core component for the domain logic.
					</architecture-summary>
					<?xml version="1.0" encoding="UTF-8"?>
					<solmerio-architecture xmlns="http://solmerio.cs.tum.edu/ns/architecture" policy="deny" \
					file-based="true" legacy-code-mapping="false">
						<component name="UI" pos="0, 0" dim="240, 120">
							<comment>User interface and REST endpoints.</comment>
							<code-mapping regex="src/main/java/com/acme/ui/.*" type="include"/>
						</component>
						<component name="Core" pos="300, 0" dim="240, 120">
							<comment>Domain logic.</comment>
							<code-mapping regex="src/main/java/com/acme/core/.*" type="include"/>
						</component>
					</solmerio-architecture>""";

	/**
	 * Unlike the recovery template, this one has no placeholder and no example. Its last line
	 * introduces the schema, which buildRefinementPrompt appends directly.
	 */
	private static final String REFINEMENT_PROMPT_TEMPLATE =
			"""
					You are an expert software architect. Your task is "architecture refinement": applying the \
					changes a user requests to an existing Melnevo architecture definition.

					"""
					+ TOOLS_GUIDANCE
					+ """

					The user message contains the current architecture definition as XML, the result of assessing \
					it against the code at this commit, and the requested changes. The assessment lists the types \
					that no component matches and the dependencies that violate the architecture's policies; use it \
					when the request refers to them instead of deriving them yourself. Apply the requested changes \
					and output the complete revised architecture. Follow these guidelines:

					- Only make changes the request calls for. Keep everything else exactly as it is, including \
					component names, nesting, code mappings, comments, dependency policies, layout positions, and \
					the root element's attributes. The file-based, legacy-code-mapping, and structure-only \
					attributes must never change.
					- New or restructured components must follow the conventions of the existing ones: a unique \
					name, <code-mapping> elements whose regexes match the files' full uniform paths, a short \
					<comment> describing the responsibility, and pos/dim attributes that fit into the existing \
					layout without overlapping other components.
					- Only add, change, or remove dependency policies if the request asks for it or a requested \
					change makes it necessary (for example, policies referring to a removed component must be \
					removed).
					- If a requested change cannot be applied as stated (for example, it refers to a component \
					that does not exist), satisfy its intent as far as possible and explain the deviation in the \
					summary.

					Begin your response with a very brief summary of the changes you made, wrapped exactly in \
					<architecture-summary> and </architecture-summary> tags: bullet points only (lines starting \
					with "- "), at most 7 bullets and 70 words in total. \
					After the summary, output the complete revised architecture XML document and nothing else (no \
					Markdown code fences, no other commentary).

					The architecture XML must conform to the following XSD schema:

					""";

	private ArchitectureModelingPrompts() {
		// Throwing here also rejects instantiation through reflection, not only through ordinary
		// code.
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Builds the system prompt for the architecture recovery agent.
	 *
	 * @param includeDependencyPolicies whether the agent should add dependency
	 *                                  policies or leave the architecture
	 *                                  structure-only
	 * @param userHints                 additional guidance from the user
	 *                                  (e.g. how they expect the architecture
	 *                                  to be modeled), appended to the system
	 *                                  prompt; ignored if empty
	 */
	public static String buildRecoveryPrompt(boolean includeDependencyPolicies, @Nullable String userHints) {
		// The same flag selects both the guideline and the example, so the example never
		// contradicts the guideline it illustrates.
		String policyGuideline = includeDependencyPolicies
				? POLICY_GUIDELINE_WITH_POLICIES
				: POLICY_GUIDELINE_COMPONENTS_ONLY;
		String example = includeDependencyPolicies ? EXAMPLE_WITH_POLICIES : EXAMPLE_COMPONENTS_ONLY;
		// The method call binds tighter than +, so replace scans only the template. The schema and
		// example are concatenated afterwards and are never searched for the marker. The resulting
		// order is template with guideline, schema, example.
		String prompt = RECOVERY_PROMPT_TEMPLATE
				.replace(POLICY_GUIDELINE_PLACEHOLDER, policyGuideline)
				+ ARCHITECTURE_SCHEMA + example;
		// Hints that StringUtils.isEmpty reports as empty add nothing. Otherwise they are stripped
		// of surrounding whitespace and appended last, after the example response.
		if (!StringUtils.isEmpty(userHints)) {
			prompt += USER_HINTS_INTRODUCTION + userHints.strip();
		}
		return prompt;
	}

	/**
	 * Builds the system prompt for the architecture refinement agent.
	 */
	public static String buildRefinementPrompt() {
		// No guideline substitution or example is needed here, because the refinement output
		// format is described entirely in the template text.
		return REFINEMENT_PROMPT_TEMPLATE + ARCHITECTURE_SCHEMA;
	}

	/**
	 * Builds the user message describing the project's directory structure and
	 * presenting the current architecture, its assessment and the requested
	 * changes.
	 *
	 * @param fileOverview             a text overview of the project's directory
	 *                                 structure, annotated with file counts
	 * @param currentArchitectureXml   the current architecture definition
	 * @param assessmentDescription    a description of how the current
	 *                                 architecture fares against the code (see
	 *                                 {@link #describeAssessment})
	 * @param changeRequest            the user's requested changes
	 */
	public static String buildRefinementUserMessage(String fileOverview, String currentArchitectureXml,
			String assessmentDescription, String changeRequest) {
		// Sections appear in the order the refinement prompt describes: overview, current XML,
		// assessment, requested changes. They are separated by blank lines and short headings.
		// Only the change request is stripped; the other parts are inserted exactly as given.
		return fileOverview
				+ "\n\nThe current architecture definition:\n\n"
				+ currentArchitectureXml
				+ "\n\nThe assessment of the current architecture:\n\n"
				+ assessmentDescription
				+ "\n\nThe requested changes:\n\n"
				+ changeRequest.strip();
	}

	/**
	 * Describes an assessment of an architecture against the code: the types no
	 * component matches and the dependencies that violate the architecture's
	 * policies. The listing is condensed: only the first unmatched types are
	 * listed, only the pairs with most violations are shown, and for each of them
	 * only a few example violations.
	 */
	public static String describeAssessment(ArchitectureAssessmentInfo assessment) {
		StringBuilder builder = new StringBuilder();
		// getOrphans supplies the names that appendUnmatchedTypes reports as matched by no
		// component.
		appendUnmatchedTypes(builder, assessment.getOrphans());
		// Each section already ends with a newline, so this extra one leaves a blank line between
		// the unmatched-types section and the violations section.
		builder.append("\n");
		appendViolations(builder, assessment.getPolicies());
		return builder.toString();
	}

	private static void appendUnmatchedTypes(StringBuilder builder, List<String> unmatchedTypes) {
		// With no unmatched types, one sentence replaces the whole section, so the agent is told
		// explicitly that coverage is complete.
		if (unmatchedTypes.isEmpty()) {
			builder.append("Every type in the architecture's scope is matched by a component.\n");
			return;
		}
		builder.append("Unmatched types (in the architecture's scope, but matched by no component's code mapping): ")
				.append(unmatchedTypes.size()).append(" in total");
		// Sorting happens before truncation, so the printed subset is the alphabetically first
		// names. For example, 250 orphans give "250 in total, the first 100 in alphabetical
		// order:" followed by 100 bullet lines.
		List<String> listedTypes = CollectionUtils.sort(unmatchedTypes);
		if (listedTypes.size() > MAX_LISTED_UNMATCHED_TYPES) {
			// A view of the first 100 sorted entries; it is only read by the loop below.
			listedTypes = listedTypes.subList(0, MAX_LISTED_UNMATCHED_TYPES);
			builder.append(", the first ").append(MAX_LISTED_UNMATCHED_TYPES).append(" in alphabetical order");
		}
		builder.append(":\n");
		for (String unmatchedType : listedTypes) {
			builder.append("- ").append(unmatchedType).append("\n");
		}
	}

	private static void appendViolations(StringBuilder builder, List<DependencyPolicyInfo> policies) {
		List<ViolatedPolicy> violatedPolicies = new ArrayList<>();
		// Sums the violations of every violated pair, including pairs later cut off by
		// MAX_LISTED_POLICIES, so the reported total is never reduced by the listing cap.
		int violationCount = 0;
		for (DependencyPolicyInfo policy : policies) {
			// Only policies assessed as INVALID can contribute violations; policies with any other
			// assessment type are skipped entirely.
			if (policy.getAssessmentType() != EAssessmentType.INVALID) {
				continue;
			}
			// A set makes each tolerated check a hash lookup. The match relies on the equals and
			// hashCode of TypeDependencyInfo.
			Set<TypeDependencyInfo> tolerated = new HashSet<>(policy.getToleratedDependencies());
			List<TypeDependencyInfo> violations = policy.getDependencies().stream()
					.filter(dependency -> !tolerated.contains(dependency))
					.toList();
			// A policy whose dependencies are all tolerated produces no entry and does not count
			// as a violated pair.
			if (!violations.isEmpty()) {
				violatedPolicies.add(new ViolatedPolicy(policy, violations));
				violationCount += violations.size();
			}
		}
		// Reached when no policy is INVALID or every INVALID policy's dependencies are tolerated.
		if (violatedPolicies.isEmpty()) {
			builder.append("No dependency violates the architecture's policies.\n");
			return;
		}
		builder.append("Dependency violations: ").append(violationCount).append(" in total, between ")
				.append(violatedPolicies.size()).append(" pairs of components");
		// For example, 60 violated pairs give "between 60 pairs of components, the 50 pairs with
		// the most violations:", and only 50 entries follow.
		if (violatedPolicies.size() > MAX_LISTED_POLICIES) {
			builder.append(", the ").append(MAX_LISTED_POLICIES).append(" pairs with the most violations");
		}
		builder.append(":\n");
		// The comparator is reversed so the pairs with the most violations come first, and limit
		// then keeps the top MAX_LISTED_POLICIES of them.
		List<ViolatedPolicy> listedPolicies =
				CollectionUtils.sort(violatedPolicies, Comparator.comparingInt(ViolatedPolicy::violationCount).reversed())
						.stream().limit(MAX_LISTED_POLICIES).toList();
		for (ViolatedPolicy violatedPolicy : listedPolicies) {
			appendPolicyViolations(builder, violatedPolicy);
		}
	}

	private static void appendPolicyViolations(StringBuilder builder, ViolatedPolicy violatedPolicy) {
		DependencyPolicyInfo policy = violatedPolicy.policy();
		// The header states the pair's full violation count, not the number of examples printed
		// beneath it.
		builder.append("- ").append(violatedPolicy.violationCount()).append(" from component '")
				.append(policy.getFrom()).append("' to component '").append(policy.getTo())
				.append("' (policy: ").append(policy.getPolicyType()).append(")");
		// The phrase "for example" appears only when examples are omitted. For instance, 8
		// violations print "- 8 from component 'A' to component 'B' (policy: ...), for example:"
		// and then 5 tab-indented lines, while 3 violations print all 3 without the phrase.
		if (violatedPolicy.violationCount() > MAX_LISTED_VIOLATIONS_PER_POLICY) {
			builder.append(", for example");
		}
		builder.append(":\n");
		for (TypeDependencyInfo violation : violatedPolicy.violations().stream()
				.limit(MAX_LISTED_VIOLATIONS_PER_POLICY).toList()) {
			// Each example shows the source and target type with their file paths in parentheses,
			// so the agent can relate a violation to the path regexes in the code mappings.
			builder.append("\t- ").append(violation.getFrom()).append(" (").append(violation.getFromPath())
					.append(") -> ").append(violation.getTo()).append(" (").append(violation.getToPath())
					.append(")\n");
		}
	}

	/**
	 * Pairs a policy with its non-tolerated dependencies, which are filtered once in
	 * appendViolations. The count is then reused both for sorting and for the printed headers.
	 */
	private record ViolatedPolicy(DependencyPolicyInfo policy, List<TypeDependencyInfo> violations) {

		private int violationCount() {
			return violations.size();
		}
	}

	/**
	 * Builds the follow-up user message asking the agent to correct a response whose
	 * architecture definition was found to be invalid.
	 */
	public static String buildCorrectionUserMessage(String previousResponse, String validationError) {
		// Echoing the rejected response next to the validation error lets the agent correct it in
		// place. Restating the output format asks it to repeat the summary and the complete XML,
		// not just the changed parts.
		return "The architecture definition you produced is invalid: " + validationError
				+ "\n\nThis was your response:\n\n" + previousResponse
				+ "\n\nOutput the corrected response in the same format: the summary wrapped in "
				+ "<architecture-summary> tags, followed by the complete corrected architecture XML document.";
	}

	private static String loadArchitectureSchema() {
		// The schema is read from the URL that ArchitectureFormats provides, rather than from a
		// separately maintained copy inside this class.
		URL schemaUrl = ArchitectureFormats.getArchitectureDefinitionSchema();
		// Try-with-resources closes the stream whether reading succeeds or fails. The whole schema
		// is read at once and decoded as UTF-8.
		try (InputStream stream = schemaUrl.openStream()) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Wrapping the IOException in an unchecked exception is needed because this method
			// runs from a static field initializer, which cannot throw checked exceptions.
			throw new IllegalStateException("Failed to load the bundled architecture XSD schema.", e);
		}
	}
}
