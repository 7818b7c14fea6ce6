/*
 * Finds every struct in the file's syntax tree and reports those whose members could be reordered
 * to save more padding than the configured tolerance. For each struct, checkStruct gets the
 * alignment data from StructAlignmentInfoExtractor. It then compares the struct's actual size with
 * the minimal size of the extractor's suggested member order, and stores a finding with padding
 * properties. A per-file FileDebugInformation collects one StructDebugInformation per struct while
 * checking. After all structs are done, it writes one debug log summary of ignored structs and
 * types whose size is unknown.
 */
package eu.galriro.check.cpp.binary_size;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.cpp.alignment.ContainerTypeDataAlignmentInfo;
import eu.galriro.check.framework.util.cpp.alignment.DataAlignmentInfo;
import eu.galriro.check.framework.util.cpp.alignment.StructAlignmentInfoExtractor;
import eu.galriro.check.framework.util.cpp.alignment.TypeEntityAlignmentInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * This detector checks for misaligned data structures, as they
 * result in unnecessary padding that wastes memory (binary size)
 * at runtime.
 */
@Check(id = "cqse-data-structure-alignment",
	languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.OBJECTIVE_C,
			ELanguage.OBJECTIVE_CPP }, parameters = {
					ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class DataStructureAlignmentCheck extends CheckImplementationBase {

	// Converted to bytes by integer division in checkStruct, so 32 gives 4 and 64 gives 8, while a
	// value such as 12 truncates to 1.
	@CheckOption(
			name = "Data Structure Alignment - Architecture's word size (in bits)",
			description = "The maximum word size (in bits) that is supported by the architecture on which the application runs on (e.g., 32).\n" +
					"This option is required to accurately calculate the amount of padding a struct contains.\n")
	private int architectureWordSizeInBits = 32;

	// Compared with a strict greater-than, so excess padding exactly equal to this value produces
	// no finding.
	@CheckOption(name = "Data Structure Alignment - Tolerated excess padding (in bytes)",
	description = "The amount of excess padding (in bytes) that a data structure is allowed to have.\n")
	private int allowedExcessPaddingInBytes = 4;

	private static final String FINDING_MESSAGE = "This `struct` should be rearranged to remove unnecessary padding";
	private static final String FINDING_MESSAGE_WITH_SUGGESTED_ORDER =
			"This `struct` should be rearranged to remove unnecessary padding. Suggested order: %s";
	private static final String FINDING_MESSAGE_WITH_MEMBERS =
			"Members %s of this `struct` should be rearranged to remove unnecessary padding";
	private static final String TOTAL_PADDING_FINDING_PROPERTY = "Total padding (in bytes)";
	private static final String EXCESS_PADDING_FINDING_PROPERTY = "Excess padding (in bytes)";
	private static final String SUGGESTED_ORDER_FINDING_PROPERTY = "Suggested member order [important]";
	private static final String CHECK_NAME = "Data Structure Alignment";

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> structs = ShallowEntityTraversalUtils
				.listEntitiesOfTypesWithSubtypes(context.getAbstractSyntaxTree(getCodeViewOption()),
						EnumSet.of(EShallowEntityType.TYPE), Set.of("struct"));
		
		// Fetched once per file and handed to the extractor for every struct, rather than re-read
		// per struct.
		List<IToken> nonPreprocessedTokens = context.getTokens(ECodeViewOption.FILTERED);
		
		// Created per execute call, filled by checkStruct, and logged only after every struct has
		// been checked.
		FileDebugInformation debugInfo = new FileDebugInformation(context.getUniformPath());

		for(ShallowEntity struct : structs) {
			checkStruct(struct, nonPreprocessedTokens, debugInfo);
		}
		
		debugInfo.log();
	}

	// An empty list gives the plain message. More than three names switches to the members
	// template with only the first three plus ", and others"; for example, five names show the
	// first three. Otherwise the whole suggested order is shown.
	private static String buildFindingMessage(List<String> orderedNames) {
		if (orderedNames.isEmpty()) {
			return FINDING_MESSAGE;
		}
		if (orderedNames.size() > 3) {
			String nameList = MarkupUtils.formatAsSourceCode(orderedNames.subList(0, 3)) + ", and others";
			return String.format(FINDING_MESSAGE_WITH_MEMBERS, nameList);
		}

		return String.format(FINDING_MESSAGE_WITH_SUGGESTED_ORDER, MarkupUtils.formatAsSourceCode(orderedNames));
	}
	
	// Returns without a finding when the struct's alignment is unknown, when reordering cannot
	// shrink it, or when the saving is within the tolerance.
	private void checkStruct(ShallowEntity structEntity, List<IToken> nonPreprocessedTokens, FileDebugInformation debugInfo) {
		TypeEntityAlignmentInfo structEntityAlignmentInfo =
				StructAlignmentInfoExtractor.getInstance().extract(structEntity,
						nonPreprocessedTokens, architectureWordSizeInBits / 8);
		
		// Attached before the known-alignment test so that structs skipped below still appear in
		// the debug summary as ignored.
		debugInfo.attach(structEntityAlignmentInfo);

		ContainerTypeDataAlignmentInfo structAlignmentInfo =
				structEntityAlignmentInfo.getDefinedTypeDataAlignmentInfo();

		if (!structAlignmentInfo.hasKnownAlignment()) {
			return;
		}
		
		int actualSize = structAlignmentInfo.getSize();
		// The sorted order is reused both for the minimal size and for the names shown to the
		// user.
		List<DataAlignmentInfo> sortedMembers = StructAlignmentInfoExtractor.findOptimalPaddingOrder(structAlignmentInfo);
		
		int minimalSize = StructAlignmentInfoExtractor.calculateMinimalSize(structAlignmentInfo, sortedMembers);
		// Guards against an actual size already at or below the computed minimum, so excessPadding
		// below is always positive.
		if (actualSize <= minimalSize) {
			return;
		}
		
		// For example, an actual size of 24 bytes and a minimal size of 16 give an excess of 8,
		// which exceeds the default tolerance of 4 and yields a finding.
		int excessPadding = actualSize - minimalSize;
		if (excessPadding <= allowedExcessPaddingInBytes) {
			return;
		}
		
		// Only members with known alignment are kept here. This list serves solely as a test of
		// whether any named member could be placed, which decides if an order is suggested.
		List<String> orderedNames = sortedMembers.stream()
				.filter(DataAlignmentInfo::hasKnownAlignment)
				.map(DataAlignmentInfo::getName)
				.filter(Objects::nonNull)
				.toList();
		
		// Unlike the list above, this keeps members of unknown alignment too, so the suggested
		// order lists every named member; null names are dropped from both.
		List<String> allOrderedNames = sortedMembers.stream()
				.map(DataAlignmentInfo::getName)
				.filter(Objects::nonNull)
				.toList();
		
		FindingPropertyList findingPropertyList = new FindingPropertyList();
		findingPropertyList.addProperty(EXCESS_PADDING_FINDING_PROPERTY, excessPadding);
		// The struct's full padding is reported alongside the excess, so the two properties can
		// differ.
		findingPropertyList.addProperty(TOTAL_PADDING_FINDING_PROPERTY, structAlignmentInfo.getPadding());
		
		String findingMessage;
		// When no named member has known alignment, neither the suggested-order property nor a
		// name-bearing message is added.
		if (!orderedNames.isEmpty()) {
			findingPropertyList.addProperty(SUGGESTED_ORDER_FINDING_PROPERTY,
					MarkupUtils.formatAsSourceCode(allOrderedNames));
			findingMessage = buildFindingMessage(allOrderedNames);
		} else {
			findingMessage = FINDING_MESSAGE;
		}
		
		buildFinding(findingMessage, buildLocation().forEntity(structEntity))
				.addFindingProperties(findingPropertyList).createAndStore();
	}

	// Accumulates debug records for one file in attach order; log is a no-op when no struct was
	// attached.
	private static class FileDebugInformation {
		
		private final String fileName;
		
		private final List<StructDebugInformation> structsDebugInformation;		
		
		private FileDebugInformation(String fileName) {
			this.fileName = fileName;
			this.structsDebugInformation = new ArrayList<>();
		}
		
		/**
		 * Each helper appends tab-indented bullet lines. An empty builder afterwards means no
		 * problem was found, and trim removes the final newline.
		 */
		private void log() {
			int numberOfStructs = structsDebugInformation.size();
			
			if (numberOfStructs == 0) {
				return;
			}
			
			StringBuilder debugInfo = new StringBuilder();
			
			addInfoAboutStructsWithUnknownSizes(debugInfo);
			addInfoAboutUnknownTypes(debugInfo);
			
			StringBuilder message = new StringBuilder("Debug information for structs in file " + fileName + ":");
			
			if (debugInfo.isEmpty()) {
				message.append(" Handled " + numberOfStructs + " structs without any problems");
			} else {
				message.append(" Problems discovered\n").append(debugInfo);
			}
			
			LOGGER.debug(message.toString().trim());
		}
		
		/**
		 * Emits bullets only when at least one struct has a member of unknown size. The
		 * ignored-struct bullet is also written only then, via the call below. Percentages divide
		 * by the struct count, which log guarantees is non-zero; for example, 2 affected of 8
		 * gives 25.00 %.
		 */
		private void addInfoAboutStructsWithUnknownSizes(StringBuilder message) {
			List<StructDebugInformation> affectedStructs = structsDebugInformation.stream()
					.filter(struct -> !struct.typesWithUnknownSize.isEmpty())
					.toList();
			
			long numberOfAffectedStructs = affectedStructs.size();
			if (numberOfAffectedStructs == 0) {
				return;
			}

			int numberOfStructs = structsDebugInformation.size();
			float percentageOfAffectedStructs = (numberOfAffectedStructs * 100f) / numberOfStructs;

			List<ShallowEntity> entitiesWithUnknownTypeSizes = affectedStructs.stream()
					.map(struct -> struct.structAlignmentInfo.getEntity())
					.toList();
			List<String> affectedMemberLocations = getLocations(entitiesWithUnknownTypeSizes);
			
			addInfoAboutUnhandledStructs(message);
			addBulletPoint(message, String.format("%d of %d structs (%.2f %%) contained types with unknown size (see structs in lines %s)",
					numberOfAffectedStructs, numberOfStructs, percentageOfAffectedStructs,
					affectedMemberLocations));
		}
		
		/**
		 * Counts structs whose own alignment is unknown, that is, those checkStruct skipped. There
		 * is no zero test, so it may print "0 of N" when it is reached.
		 */
		private void addInfoAboutUnhandledStructs(StringBuilder message) {
			int numberOfStructs = structsDebugInformation.size();

			List<StructDebugInformation> affectedStructs = structsDebugInformation.stream()
					.filter(struct -> !struct.structAlignmentInfo.getDefinedTypeDataAlignmentInfo()
							.hasKnownAlignment())
					.toList();
			
			List<ShallowEntity> unhandledStructEntities = affectedStructs.stream()
					.map(struct -> struct.structAlignmentInfo.getEntity())
					.toList();
			List<String> unhandledStructLocations = getLocations(unhandledStructEntities);
			
			long numberOfAffectedStructs = affectedStructs.size();
			float percentageOfAffectedStructs = (numberOfAffectedStructs * 100f) / numberOfStructs;
			
			addBulletPoint(message, String.format("%d of %d structs (%.2f %%) were completely ignored (see structs in lines %s)",
					numberOfAffectedStructs, numberOfStructs, percentageOfAffectedStructs,
					unhandledStructLocations));
		}
		
		/**
		 * Merges every struct's type counts to get the number of distinct types seen in the file.
		 * Unknown-size types from all structs are de-duplicated and sorted by name before they are
		 * listed.
		 */
		private void addInfoAboutUnknownTypes(StringBuilder message) {
			CounterSet<String> allTypesDiscovered = new CounterSet<>();
			structsDebugInformation.forEach(debugInfo -> allTypesDiscovered.add(debugInfo.allTypesDiscovered));
			
			List<String> typesWithUnknownSize = structsDebugInformation.stream()
					.map(debugInfo -> debugInfo.typesWithUnknownSize)
					.flatMap(Collection::stream)
					.distinct()
					.sorted()
					.toList();
			long numberOfUnknownTypes = typesWithUnknownSize.size();
			
			if (numberOfUnknownTypes == 0) {
				return;
			}
			
			long numberOfTypes = allTypesDiscovered.getKeys().size();
			float percentageOfUnknownTypes = (numberOfUnknownTypes * 100f) / numberOfTypes;
			
			addBulletPoint(message, String.format("%d of %d types (%.2f %%) have unknown alignment: %s",
					numberOfUnknownTypes, numberOfTypes, percentageOfUnknownTypes,
					typesWithUnknownSize));
		}
		
		private static void addBulletPoint(StringBuilder message, String content) {
			message.append("\t- ").append(content).append("\n");
		}
		
		private static List<String> getLocations(List<ShallowEntity> entities) {
			return entities.stream()
					.sorted(Comparator.comparing(ShallowEntity::getStartLine))
					.map(entity -> entity.getStartLine() + "-" + entity.getEndLine())
					.distinct()
					.toList();
		}
		
		/**
		 * The wrapped record scans the struct's members at once, so the counts reflect the
		 * alignment data at attach time.
		 */
		public void attach(TypeEntityAlignmentInfo struct) {
			structsDebugInformation.add(new StructDebugInformation(struct));
		}
		
	}
	
	// Per-struct snapshot of the member types encountered and of those whose alignment could not
	// be determined.
	private static class StructDebugInformation {
		
		private final TypeEntityAlignmentInfo structAlignmentInfo;
		
		private final CounterSet<String> allTypesDiscovered;
		private final Set<String> typesWithUnknownSize;
		
		private StructDebugInformation(TypeEntityAlignmentInfo structAlignmentInfo) {
			this.structAlignmentInfo = structAlignmentInfo;
			
			this.allTypesDiscovered = new CounterSet<>();
			this.typesWithUnknownSize = new HashSet<>();
			
			// Only the direct members of the struct's defined type are visited.
			for (DataAlignmentInfo member : structAlignmentInfo.getDefinedTypeDataAlignmentInfo().getMembers()) {
				foundType(member);
			}
		}
		
		/**
		 * Every member's type is counted, including unknown ones, so the file-wide total in
		 * addInfoAboutUnknownTypes includes the unknown types as well.
		 */
		private void foundType(DataAlignmentInfo member) {
			String type = member.getType();
			allTypesDiscovered.inc(type);
			if (!member.hasKnownAlignment()) {
				typesWithUnknownSize.add(type);
			}
		}
		
	}

}
