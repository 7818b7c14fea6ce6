package com.melnevo.index.binary_size.common_substrings;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.index.architecture.IndexBasedArchitectureAnalysis;
import com.melnevo.index.architecture.assessment.TypeToComponentMapper;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.binary_size.common_substrings.StringLiteralSubstringCloneIndex.StringLiteral;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.core.QualityModel;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Finds substring clones in string literals, whose extraction into a shared constant would reduce the size of the
 * compiled binary. A substring clone is a maximal common substring (of at least the minimum length) of different
 * string literals. The saving of a clone class is estimated as follows: the common substring is stored once (with a
 * null terminator) instead of once per literal, and each literal that is split by the extraction needs one more null
 * terminator per additional part. Clone classes below the minimum saving are not reported. Optionally, only clone
 * classes whose literals all lie in the same component of an architecture are reported.
 */
public class CommonSubstringsAnalysisStep extends ChangeProcessorAnalysisStep {

	/** The languages whose string literals are analyzed. */
	public static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.C, ELanguage.CPP);

	/** The category of the findings. */
	public static final String FINDING_CATEGORY = QualityModel.Categories.EFFICIENCY;

	/** The group of the findings (the name of their finding descriptor). */
	private static final String FINDING_GROUP = "Substring clone";

	/** The findings partition of substring clones. */
	public static final String FINDINGS_PARTITION = "string-literal-substring-clones";

	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private StringLiteralSubstringCloneIndex literalIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	/** The minimum length of reported clones (in characters). */
	@StepParameter("minimum-substring-clone-length")
	private int minimumCloneLength;

	/** The minimum estimated saving of a reported clone class (in bytes). */
	@StepParameter("minimum-potential-savings")
	private int minimumPotentialSavings;

	/** The path of the architecture whose components clone classes must not cross, or empty. */
	@StepParameter("architecture-path-for-intra-component-analysis")
	private String architecturePath;

	/** A literal and the file it is in. */
	private record LiteralInstance(String uniformPath, StringLiteral literal) {
	}

	/** An instance of a clone: the literal and the offset of the substring in its content. */
	private record CloneInstance(LiteralInstance literal, int offset) {
	}

	@Override
	public void execute() throws StorageException {
		updateLiterals();
		if (contentDelta.isEmpty()) {
			return;
		}
		List<LiteralInstance> literals = new ArrayList<>();
		PairList<String, ArrayList<StringLiteral>> allLiterals = literalIndex.getAllLiterals();
		for (int i = 0; i < allLiterals.size(); i++) {
			for (StringLiteral literal : allLiterals.getSecond(i)) {
				if (literal.content().length() >= minimumCloneLength) {
					literals.add(new LiteralInstance(allLiterals.getFirst(i), literal));
				}
			}
		}
		Map<String, ArrayList<IndexFinding>> findingsByPath = new LinkedHashMap<>();
		Optional<Map<String, String>> components = determineComponents(literals);
		if (components.isPresent()) {
			for (Map.Entry<String, List<CloneInstance>> cloneClass : detectCloneClasses(literals).entrySet()) {
				createFindings(cloneClass.getKey(), cloneClass.getValue(), components.get(), findingsByPath);
			}
		}
		findingsIndex.removeFindingsForPartitions(List.of(FINDINGS_PARTITION));
		findingsIndex.setFindings(FINDINGS_PARTITION, new PairList<>(findingsByPath),
				findingsSchemaIndex.getFindingsSchema());
	}

	/** Updates the stored string literals of the changed files. */
	private void updateLiterals() throws StorageException {
		List<String> removed = new ArrayList<>(contentDelta.getDeletedKeysAsStrings());
		PairList<String, ArrayList<StringLiteral>> literalsByPath = new PairList<>();
		List<String> changed = contentDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> elements = contentIndex.getTokenElements(changed);
		for (int i = 0; i < changed.size(); i++) {
			TokenElementInfo element = elements.get(i);
			if (element == null || !SUPPORTED_LANGUAGES.contains(element.getLanguage())) {
				removed.add(changed.get(i));
			} else {
				literalsByPath.add(element.getUniformPath(), extractLiterals(element));
			}
		}
		literalIndex.removeLiterals(removed);
		literalIndex.setLiterals(literalsByPath);
	}

	/** Returns the string literals of the element. */
	private static ArrayList<StringLiteral> extractLiterals(TokenElementInfo element) {
		ArrayList<StringLiteral> literals = new ArrayList<>();
		LineOffsetConverter converter = new LineOffsetConverter(element.getText());
		for (IToken token : element.getRawTokens()) {
			String text = token.getText();
			if (token.getType() == ETokenType.STRING_LITERAL && text.length() >= 2 && text.startsWith("\"")
					&& text.endsWith("\"")) {
				literals.add(new StringLiteral(text.substring(1, text.length() - 1), token.getOffset() + 1,
						converter.getLine(token.getOffset()), converter.getLine(token.getEndOffset())));
			}
		}
		return literals;
	}

	/**
	 * Returns the maximal common substrings of at least the minimum length that occur in at least two different
	 * literal texts, with their instances. Candidates are found through common substrings of the minimum length and
	 * extended as far as all their instances agree.
	 */
	private Map<String, List<CloneInstance>> detectCloneClasses(List<LiteralInstance> literals) {
		Map<String, List<CloneInstance>> seeds = new HashMap<>();
		for (LiteralInstance literal : literals) {
			String content = literal.literal().content();
			Set<String> seen = new HashSet<>();
			for (int offset = 0; offset + minimumCloneLength <= content.length(); offset++) {
				String seed = content.substring(offset, offset + minimumCloneLength);
				if (seen.add(seed)) {
					seeds.computeIfAbsent(seed, key -> new ArrayList<>()).add(new CloneInstance(literal, offset));
				}
			}
		}
		Map<String, List<CloneInstance>> cloneClasses = new LinkedHashMap<>();
		for (List<CloneInstance> instances : seeds.values()) {
			if (countDistinctTexts(instances) < 2) {
				continue;
			}
			int start = 0;
			while (allEqualAt(instances, start - 1)) {
				start--;
			}
			int end = minimumCloneLength;
			while (allEqualAt(instances, end)) {
				end++;
			}
			CloneInstance first = instances.get(0);
			String clone = first.literal().literal().content().substring(first.offset() + start, first.offset() + end);
			if (!cloneClasses.containsKey(clone)) {
				int shift = start;
				cloneClasses.put(clone, instances.stream()
						.map(instance -> new CloneInstance(instance.literal(), instance.offset() + shift)).toList());
			}
		}
		return cloneClasses;
	}

	/** Returns whether all instances have the same character at the position relative to their offset. */
	private static boolean allEqualAt(List<CloneInstance> instances, int relativePosition) {
		Character character = null;
		for (CloneInstance instance : instances) {
			String content = instance.literal().literal().content();
			int position = instance.offset() + relativePosition;
			if (position < 0 || position >= content.length()) {
				return false;
			}
			if (character == null) {
				character = content.charAt(position);
			} else if (character != content.charAt(position)) {
				return false;
			}
		}
		return true;
	}

	private static long countDistinctTexts(List<CloneInstance> instances) {
		return instances.stream().map(instance -> instance.literal().literal().content()).distinct().count();
	}

	/** Returns the estimated saving (in bytes) of extracting the clone from its instances. */
	private static int estimateSavings(String clone, List<CloneInstance> instances) {
		int savings = -(clone.length() + 1);
		Set<String> countedTexts = new HashSet<>();
		for (CloneInstance instance : instances) {
			String content = instance.literal().literal().content();
			if (!countedTexts.add(content)) {
				// equal literals are stored only once anyway
				continue;
			}
			savings += clone.length();
			if (instance.offset() > 0) {
				savings--;
			}
			if (instance.offset() + clone.length() < content.length()) {
				savings--;
			}
		}
		return savings;
	}

	/**
	 * Returns the (alphabetically first) component of each file with literals, or empty if an architecture is
	 * configured but cannot be read (then no findings are reported). Without a configured architecture, all files
	 * belong to the same (empty) component.
	 */
	private Optional<Map<String, String>> determineComponents(List<LiteralInstance> literals)
			throws StorageException {
		Map<String, String> components = new HashMap<>();
		Set<String> paths = new HashSet<>();
		literals.forEach(literal -> paths.add(literal.uniformPath()));
		if (StringUtils.isEmpty(architecturePath)) {
			paths.forEach(path -> components.put(path, ""));
			return Optional.of(components);
		}
		ArchitectureDefinition architecture = IndexBasedArchitectureAnalysis.readArchitecture(contentIndex,
				architecturePath);
		if (architecture == null) {
			return Optional.empty();
		}
		TypeToComponentMapper.MappingResult mapping = new TypeToComponentMapper(architecture,
				getParallelTaskExecutor()).map(paths);
		for (String path : paths) {
			mapping.getMappedComponentsForType(path).stream().map(ComponentNode::getName).sorted().findFirst()
					.ifPresent(component -> components.put(path, component));
		}
		return Optional.of(components);
	}

	/** Creates a finding per instance of the clone class if it saves enough and does not cross components. */
	private void createFindings(String clone, List<CloneInstance> instances, Map<String, String> components,
			Map<String, ArrayList<IndexFinding>> findingsByPath) {
		int savings = estimateSavings(clone, instances);
		if (savings < minimumPotentialSavings) {
			return;
		}
		String component = components.get(instances.get(0).literal().uniformPath());
		if (component == null || instances.stream()
				.anyMatch(instance -> !component.equals(components.get(instance.literal().uniformPath())))) {
			return;
		}
		List<TextRegionLocation> locations = instances.stream().map(instance -> toLocation(clone, instance)).toList();
		for (int i = 0; i < instances.size(); i++) {
			IndexFinding finding = new IndexFinding(FINDING_GROUP, FINDING_CATEGORY,
					"Substring of " + clone.length() + " characters is repeated in " + instances.size()
							+ " string literals (estimated saving: " + savings + " bytes)",
					locations.get(i));
			finding.setAssessment(ETrafficLightColor.YELLOW);
			finding.setProperty("Length", clone.length());
			finding.setProperty("Instances", instances.size());
			finding.setProperty("Potential savings", savings);
			for (int j = 0; j < locations.size(); j++) {
				if (j != i) {
					finding.addSiblingLocation(locations.get(j));
				}
			}
			findingsByPath.computeIfAbsent(instances.get(i).literal().uniformPath(), path -> new ArrayList<>())
					.add(finding);
		}
	}

	/** Returns the location of the clone instance (the substring within the literal). */
	private static TextRegionLocation toLocation(String clone, CloneInstance instance) {
		StringLiteral literal = instance.literal().literal();
		int start = literal.rawStartOffset() + instance.offset();
		return new TextRegionLocation(instance.literal().uniformPath(), start, start + clone.length() - 1,
				literal.startLine(), literal.endLine());
	}
}
