package org.solmerio.engine.index.core.trigger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.step.AnalysisStepBranchingLayerAccess;
import org.solmerio.engine.index.core.step.AnalysisStepDeltaSource;
import org.solmerio.engine.index.core.step.AnalysisStepGlobalIndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepIndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepInitializer;
import org.solmerio.engine.index.core.step.AnalysisStepParameter;
import org.solmerio.engine.index.util.PropertyUtils;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.reflect.ClassType;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Compiler class for triggers. Triggers are formulated in files, which are preprocessed and analyzed before being used
 * in a job.
 */
public class TriggerCompiler {

	/** The prefix for the first character of special commands. */
	public static final String BLOCK_IDENTIFIER_PREFIX = "#!";

	/** Schema of the project stores. */
	private final IndexSchema projectSchema;

	/** Schema of the global stores. */
	private final IndexSchema globalSchema;

	/** Constructor. */
	public TriggerCompiler(IndexSchema projectSchema, IndexSchema globalSchema) {
		this.projectSchema = projectSchema;
		this.globalSchema = globalSchema;
	}

	/**
	 * Processes a list of trigger descriptions and calculates the execution order of the compiled triggers using
	 * {@link TriggerTopSorter}.
	 * 
	 * @see #compile(String, String)
	 * 
	 * @param triggerDescriptions
	 *            Pairs of trigger name and trigger description. In each description, the first line is the encoding of
	 *            the trigger, and the rest of the lines, the trigger content.
	 */
	public List<AnalysisTrigger> compile(PairList<String, String> triggerDescriptions)
			throws TriggerCompilationException {
		List<AnalysisTrigger> compiledTriggers = new ArrayList<>();
		for (int i = 0; i < triggerDescriptions.size(); i++) {
			// Triggers compile in input order, and the first failure aborts the whole batch
			// without returning anything.
			compiledTriggers.add(compile(triggerDescriptions.getFirst(i), triggerDescriptions.getSecond(i)));
		}

		// The sort runs only after every trigger is compiled, because it needs the complete set
		// together with the project schema.
		new TriggerTopSorter(compiledTriggers, projectSchema).calculateExecutionOrder();

		return compiledTriggers;
	}

	/**
	 * Compiles a single trigger from an input string.
	 * 
	 * @param triggerName
	 *            A unique name for this trigger.
	 * @param triggerDescription
	 *            The trigger content. The first line is the encoding of the trigger, and the rest of the lines, the
	 *            trigger content.
	 */
	public AnalysisTrigger compile(String triggerName, String triggerDescription) throws TriggerCompilationException {

		// get trigger meta information from first line (and basic validation)
		List<String> lines = StringUtils.splitLinesAsList(triggerDescription);
		// The first line must name the step class, and every later line is a scheduling, rename,
		// hide or property line.
		Class<?> stepClass = createStepClassFromIdentifierLine(triggerName, lines.get(0));

		Map<String, String> triggerParameters = new HashMap<>();
		Map<String, String> indexRenameMap = new HashMap<>();
		Set<String> hiddenIndexes = new HashSet<>();
		// Renames must be known before store checks, because fillFromIndexAccess resolves store
		// names through them.
		parseTriggerParameters(triggerName, lines.subList(1, lines.size()), triggerParameters, indexRenameMap,
				hiddenIndexes);

		// get step meta-data via reflection
		// we do this late to have already done some basic sanity checks
		if (!AnalysisStepBase.class.isAssignableFrom(stepClass)) {
			throw new TriggerCompilationException(
					"Expected step class " + stepClass + " to extend " + AnalysisStepBase.class);
		}
		// The unchecked cast is backed by the isAssignableFrom check above.
		AnalysisStepInitializer blockInitializer = new AnalysisStepInitializer(
				(Class<? extends AnalysisStepBase>) stepClass);

		AnalysisTrigger trigger = new AnalysisTrigger(triggerName, blockInitializer, stepClass.getName(),
				triggerParameters, indexRenameMap, hiddenIndexes);

		// Receives all lines, including the identifier line and the lines starting with the block
		// prefix.
		fillStoresAndDeltas(trigger, lines);
		// Must follow fillStoresAndDeltas, because the checks read the store and delta sets it
		// fills.
		checkParameterConsistency(trigger);

		return trigger;
	}

	/**
	 * Collects all data for the given trigger from metainformation of the implemented analysis step class.
	 * 
	 * @param compiledTrigger
	 *            The trigger to be modified
	 * @param lines
	 *            Option specifications from the trigger file
	 * @throws TriggerCompilationException
	 *             if a mandatory non-specified parameter was found
	 */
	private void fillStoresAndDeltas(AnalysisTrigger compiledTrigger, List<String> lines)
			throws TriggerCompilationException {
		AnalysisStepInitializer analysisStepInitializer = compiledTrigger.getAnalysisStepInitializer();

		for (AnalysisStepIndexAccess indexAccess : analysisStepInitializer.getIndexAccesses()) {
			fillFromIndexAccess(compiledTrigger, indexAccess);
		}
		for (AnalysisStepGlobalIndexAccess globalIndexAccess : analysisStepInitializer.getGlobalIndexAccesses()) {
			fillFromGlobalIndexAccess(compiledTrigger, globalIndexAccess);
		}
		for (AnalysisStepBranchingLayerAccess branchingLayerAccess : analysisStepInitializer
				.getBranchingLayerAccesses()) {
			compiledTrigger.addStorageAccess(EStorageAccessAttribute.BRANCHING_LAYER_ATTRIBUTE_NAME,
					branchingLayerAccess.getIndexName());
		}
		for (AnalysisStepDeltaSource source : analysisStepInitializer.getDeltaSources()) {
			compiledTrigger.addStorageAccess(EStorageAccessAttribute.DELTA_ATTRIBUTE_NAME, source.getIndexName());
		}

		ListMap<String, String> properties;
		try {
			properties = PropertyUtils.parseProperties(lines);
		} catch (IOException e) {
			throw new TriggerCompilationException(e);
		}
		for (AnalysisStepParameter parameter : analysisStepInitializer.getAnalysisStepParameters()) {
			List<String> values = properties.getCollection(parameter.getName());
			// A missing key and an empty value list are treated the same: optional parameters are
			// skipped, and mandatory ones fail.
			if (CollectionUtils.isNullOrEmpty(values)) {
				if (parameter.isOptional()) {
					continue;
				}
				throw new TriggerCompilationException(
						"Expected parameter for " + parameter + " in " + compiledTrigger.getName());
			}
			parameter.parseValues(values);
		}
	}

	/**
	 * Used by {@link #fillStoresAndDeltas(AnalysisTrigger, List)} method to process AnalysisStepIndexAccess objects.
	 */
	private void fillFromIndexAccess(AnalysisTrigger compiledTrigger, AnalysisStepIndexAccess indexAccess)
			throws TriggerCompilationException {
		// Project stores are checked under their renamed name, so the target of a rename must
		// exist in the project schema.
		String storeName = compiledTrigger.renameStoreName(indexAccess.getIndexName());
		checkStoreExistenceAndType(storeName, new ClassType(indexAccess.getIndexClass()), compiledTrigger.getName(),
				projectSchema);

		switch (indexAccess.getAccessMode()) {
		case READ_ONLY:
			compiledTrigger.addStorageAccess(EStorageAccessAttribute.READ_ONLY_INDEX_ATTRIBUTE_NAME, storeName);
			break;
		case READ_WRITE:
			// With delta creation skipped, a read-write access counts as read-only, so the overlap
			// check treats it as a read.
			if (indexAccess.isSkipDeltaCreation()) {
				compiledTrigger.addStorageAccess(EStorageAccessAttribute.READ_ONLY_INDEX_ATTRIBUTE_NAME, storeName);
				break;
			}
			compiledTrigger.addStorageAccess(EStorageAccessAttribute.READ_WRITE_INDEX_ATTRIBUTE_NAME, storeName);
			break;
		case PREVIOUS_REVISION_READ_ONLY:
			// Previous-revision access needs history. The schema entry is known to exist here
			// because checkStoreExistenceAndType ran above.
			ensureHistorized(compiledTrigger, storeName);
			compiledTrigger.addStorageAccess(EStorageAccessAttribute.READ_ONLY_PREVIOUS_INDEX_ATTRIBUTE_NAME,
					storeName);
			break;
		case ALL_PARENT_REVISIONS_READ_ONLY:
			ensureHistorized(compiledTrigger, storeName);
			compiledTrigger.addStorageAccess(EStorageAccessAttribute.READ_ONLY_ALL_PARENT_INDEXES_ATTRIBUTE_NAME,
					storeName);
			break;
		default:
			throw new AssertionError("Unknown mode: " + indexAccess.getAccessMode());
		}

	}

	/** Aborts if the given store is not historized. Otherwise, does nothing. */
	private void ensureHistorized(AnalysisTrigger compiledTrigger, String storeName)
			throws TriggerCompilationException {
		if (!projectSchema.getEntry(storeName).isHistorized()) {
			throw new TriggerCompilationException("Store " + storeName + " is accessed by trigger "
					+ compiledTrigger.getName() + " in the previous revision but is not historized!");
		}
	}

	/**
	 * Used by {@link #fillStoresAndDeltas(AnalysisTrigger, List)} method to process AnalysisStepGlobalIndexAccess
	 * objects.
	 */
	private void fillFromGlobalIndexAccess(AnalysisTrigger compiledTrigger,
			AnalysisStepGlobalIndexAccess globalIndexAccess) throws TriggerCompilationException {
		// Global stores ignore the trigger's rename map.
		String storeName = globalIndexAccess.getIndexName();
		checkStoreExistenceAndType(storeName, new ClassType(globalIndexAccess.getIndexClass()),
				compiledTrigger.getName(), globalSchema);

		switch (globalIndexAccess.getAccessMode()) {
		case READ_ONLY:
			compiledTrigger.addStorageAccess(EStorageAccessAttribute.READ_ONLY_GLOBAL_STORE_ATTRIBUTE_NAME, storeName);
			break;
		case READ_WRITE:
			compiledTrigger.addStorageAccess(EStorageAccessAttribute.READ_WRITE_GLOBAL_STORE_ATTRIBUTE_NAME, storeName);
			break;
		case PREVIOUS_REVISION_READ_ONLY:
		// Global stores accept only current-revision access, so both previous-revision modes are
		// rejected.
		case ALL_PARENT_REVISIONS_READ_ONLY:
			throw new TriggerCompilationException("Unsupported mode " + globalIndexAccess.getAccessMode()
					+ " for global index access of " + storeName);
		default:
			throw new AssertionError("Unknown mode: " + globalIndexAccess.getAccessMode());
		}

	}

	/**
	 * Check whether the parameter set is consistent: periodic triggers may not depend on deltas, run to exhaustion is
	 * only allowed for periodic triggers, and stores may not be accessed in different ways.
	 * 
	 * @throws TriggerCompilationException
	 *             if a consistency condition is violated
	 */
	private static void checkParameterConsistency(AnalysisTrigger compiledTrigger) throws TriggerCompilationException {
		if (compiledTrigger.isPeriodic()) {
			// A periodic trigger with any delta source fails to compile.
			assertCondition(compiledTrigger, compiledTrigger.getExpectedDeltaStoreNames().isEmpty(),
					"A periodic trigger may not depend on deltas!");
		}
		if (compiledTrigger.isRunToExhaustion()) {
			// This enforces the rule that run to exhaustion is only valid for periodic triggers.
			assertCondition(compiledTrigger, compiledTrigger.isPeriodic(),
					ESchedulingParameter.RUN_TO_EXHAUSTION.getParameterName()
							+ " may only be set for periodic triggers!");
		}
		checkOverlappingStoreAccess(compiledTrigger);
	}

	/**
	 * Check that single store is accessed only once in different ways. A single store can still be accessed more often
	 * but all of these accesses must be of the same access type.
	 */
	private static void checkOverlappingStoreAccess(AnalysisTrigger compiledTrigger)
			throws TriggerCompilationException {
		// Each store name should appear in exactly one category. For example, store "a" as
		// read-only and as write gives expectedSize 2 but a set of size 1, so compilation fails.
		int expectedSize = 0;
		Set<String> allStores = new HashSet<>();

		expectedSize += compiledTrigger.getReadOnlyStores().size();
		allStores.addAll(compiledTrigger.getReadOnlyStores());

		expectedSize += compiledTrigger.getReadBranchingLayerStores().size();
		allStores.addAll(compiledTrigger.getReadBranchingLayerStores());

		expectedSize += compiledTrigger.getWriteStores().size();
		allStores.addAll(compiledTrigger.getWriteStores());

		assertCondition(compiledTrigger, allStores.size() == expectedSize,
				"Some stores are accessed using different read/write access!");
	}

	/** Assert a condition for a trigger, if it fails throw a {@link TriggerCompilationException}. */
	private static void assertCondition(AnalysisTrigger compiledTrigger, boolean condition, String message)
			throws TriggerCompilationException {
		if (!condition) {
			throw new TriggerCompilationException(
					"Trigger " + compiledTrigger.getName() + " violates consistency condition: " + message);
		}
	}

	/**
	 * Loads the step class named in the identifier line of a trigger description.
	 * 
	 * @param triggerName
	 *            The name of the trigger instance
	 * @param processorIdentifierLine
	 *            The first line of a trigger description, which contains the step class name
	 */
	private static Class<?> createStepClassFromIdentifierLine(String triggerName, String processorIdentifierLine)
			throws TriggerCompilationException {
		String stepIdentifier;
		try {
			stepIdentifier = parseTriggerClassExpression(processorIdentifierLine);
		} catch (IOException e) {
			throw new TriggerCompilationException(
					"Invalid trigger description format for trigger " + triggerName + ": " + e.getMessage(), e);
		}
		try {
			return Thread.currentThread().getContextClassLoader().loadClass(stepIdentifier);
		} catch (ClassNotFoundException e) {
			throw new TriggerCompilationException(
					"Did not find step class " + stepIdentifier + " for trigger " + triggerName + ": " + e.getMessage(),
					e);
		}
	}

	/** Parse the rest of the trigger file (apart from codelines specifying the trigger to execute). */
	private static void parseTriggerParameters(String triggerName, List<String> lines,
			Map<String, String> triggerParameters, Map<String, String> indexRenameMap, Set<String> hiddenIndexes)
			throws TriggerCompilationException {
		for (String line : lines) {
			// A scheduling line without "=" falls through to the generic prefix branch and fails.
			// The split keeps any further "=" in the value, both sides are trimmed, and a repeated
			// key keeps its last value.
			if (line.startsWith(BLOCK_IDENTIFIER_PREFIX + "scheduling:") && line.contains("=")) {
				String[] parts = StringUtils.stripPrefix(line, BLOCK_IDENTIFIER_PREFIX + "scheduling:").split("=", 2);
				triggerParameters.put(parts[0].trim(), parts[1].trim());
			} else if (line.startsWith(BLOCK_IDENTIFIER_PREFIX + "rename:") && line.contains("=")) {
				String[] parts = StringUtils.stripPrefix(line, BLOCK_IDENTIFIER_PREFIX + "rename:").split("=", 2);
				indexRenameMap.put(parts[0].trim(), parts[1].trim());
			} else if (line.startsWith(BLOCK_IDENTIFIER_PREFIX + "hide:")) {
				// The hidden name is taken without trimming, so trailing spaces remain part of it.
				hiddenIndexes.add(StringUtils.stripPrefix(line, BLOCK_IDENTIFIER_PREFIX + "hide:"));
			} else if (line.startsWith(BLOCK_IDENTIFIER_PREFIX)) {
				throw new TriggerCompilationException(
						"Found line starting with " + BLOCK_IDENTIFIER_PREFIX + " in trigger " + triggerName
								+ ". Probably should start with " + BLOCK_IDENTIFIER_PREFIX + "scheduling:");
			}
		}
	}

	/**
	 * Checks whether a given store exists in the project with the given type and aborts if either is not true.
	 * 
	 * @param storeName
	 *            The store name to be checked (after applying any rename of the trigger)
	 * @param indexType
	 *            The class and interfaces that the store is required to implement.
	 * @param triggerName
	 *            The name of the trigger for debug messages
	 * @param schema
	 *            Proper schema to be checked for compatibility
	 */
	private static void checkStoreExistenceAndType(String storeName, ClassType indexType, String triggerName,
			IndexSchema schema) throws TriggerCompilationException {
		SchemaEntry schemaEntry = schema.getEntry(storeName);
		if (schemaEntry == null) {
			throw new TriggerCompilationException(
					"Store " + storeName + " required by trigger " + triggerName + " not found in project");
		}
		if (indexType == null) {
			// null type means any type is OK
			return;
		}
		// Types that combine a store class with extra interfaces are rejected outright.
		if (indexType.hasInterfaces()) {
			throw new TriggerCompilationException("Trigger " + triggerName + " has index parameter " + storeName
					+ " that expects a store plus additional interfaces.");
		}
		String requiredIndexClass = indexType.getBaseClass().getName();
		// The class names must match exactly, so a subclass of the required index class is
		// rejected.
		if (!schemaEntry.getIndexClass().equals(requiredIndexClass)) {
			throw new TriggerCompilationException(
					"Trigger " + triggerName + " required index " + storeName + " to be of type " + requiredIndexClass
							+ ", but project provides type " + schemaEntry.getIndexClass());
		}
	}

	/**
	 * Parse trigger lines that specify what trigger class to execute.
	 */
	public static String parseTriggerClassExpression(String line) throws IOException {
		// An empty first line means the whole description is treated as empty.
		if (StringUtils.isEmpty(line)) {
			throw new IOException("Empty file.");
		}
		// Leading whitespace is allowed before the prefix.
		if (!line.trim().startsWith(BLOCK_IDENTIFIER_PREFIX)) {
			throw new IOException("Block identifier not found.");
		}
		// Takes the text after the first prefix, trimmed: "  #! a.b.Step " gives "a.b.Step".
		return line.split(BLOCK_IDENTIFIER_PREFIX, 2)[1].trim();
	}
}
