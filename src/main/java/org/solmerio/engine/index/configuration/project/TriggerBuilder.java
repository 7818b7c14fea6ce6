package org.solmerio.engine.index.configuration.project;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.core.step.AnalysisStepParameter;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Builds trigger block descriptions. */
public class TriggerBuilder {

	/**
	 * Written as the header line "#!" + blockName, so it comes before every parameter line in the
	 * description.
	 */
	private final String blockName;

	/**
	 * A PairList keeps insertion order and allows repeated names, so one parameter can carry
	 * several values. They are emitted in the order they were added.
	 */
	private final PairList<String, String> blockParameters = new PairList<>();

	/**
	 * EnumMap iterates in enum declaration order, so scheduling lines come out in a fixed order.
	 * Setting the same parameter again replaces its earlier value.
	 */
	private final Map<ESchedulingParameter, String> schedulingParameters = new EnumMap<>(
			ESchedulingParameter.class);

	/**
	 * Renaming the same source index again replaces the earlier target.
	 */
	private final Map<String, String> indexRenameMap = new HashMap<>();

	/**
	 * Create a new trigger builder for the given block name (i.e., the fully
	 * qualified name of the processor or named pipeline).
	 */
	public TriggerBuilder(String blockName) {
		this.blockName = blockName;
	}

	/**
	 * Create a new trigger builder for the given block name with the given
	 * concurrency setting.
	 */
	public TriggerBuilder(String blockName, ETriggerConcurrency concurrency) {
		this.blockName = blockName;
		// The enum constant's name becomes the value. A later setSchedulingParameter for
		// CONCURRENCY overrides it.
		setSchedulingParameter(ESchedulingParameter.CONCURRENCY,
				concurrency.name());
	}

	/** Create a new trigger builder for the given processor class. */
	public TriggerBuilder(Class<?> processorClass) {
		this(processorClass.getName());
	}

	/**
	 * Create a new trigger builder for the given processor class with the
	 * given concurrency setting.
	 */
	public TriggerBuilder(Class<?> processorClass, ETriggerConcurrency concurrency) {
		this(processorClass.getName(), concurrency);
	}

	/**
	 * Add a parameter to the block.
	 */
	public TriggerBuilder addBlockParameter(String name, String value) {
		blockParameters.add(name, value);
		return this;
	}

	/**
	 * Add a parameter to the block using an attribute.
	 */
	public TriggerBuilder addBlockParameter(String parameter, String attribute,
			String value) {
		// The name is joined with a dot: ("input", "ref", "x") produces the line "input.ref=x".
		blockParameters.add(parameter + "." + attribute, value);
		return this;
	}

	/**
	 * Add multiple values to the block under the same parameter.
	 */
	public TriggerBuilder addBlockParameters(String name,
			Collection<String> values) {
		for (String value : values) {
			addBlockParameter(name, value);
		}
		return this;
	}

	/**
	 * Add multiple values to the block under the same parameter using an
	 * attribute.
	 */
	public TriggerBuilder addBlockParameters(String parameter, String attribute,
			Collection<String> values) {
		addBlockParameters(parameter + "." + attribute, values);
		return this;
	}

	/**
	 * Add a pair list as parameters of the block, where every first element is
	 * transformed into a parameter with the first name and each second element
	 * into a parameter with the second name.
	 *
	 * Parameters with the same name are added in the order the pairs appear in
	 * the list.
	 */
	public TriggerBuilder addPairListBlockParameter(String firstName,
			String secondName, PairList<String, String> values) {
		// First and second values are interleaved, so each pair stays adjacent. For (a,1),(b,2):
		// firstName=a, secondName=1, firstName=b, secondName=2.
		for (int i = 0; i < values.size(); i++) {
			addBlockParameter(firstName, values.getFirst(i));
			addBlockParameter(secondName, values.getSecond(i));
		}
		return this;
	}

	/**
	 * Add a pair list as step parameters, where every pair is combined into a
	 * single value of the parameter with the given name.
	 *
	 * Values are added in the order the pairs appear in the list.
	 */
	public TriggerBuilder addPairListStepParameter(String parameterName,
			PairList<String, String> values) {
		for (int i = 0; i < values.size(); i++) {
			String parameterValue = AnalysisStepParameter.buildParameterPair(
					values.getFirst(i), values.getSecond(i));
			addBlockParameter(parameterName, parameterValue);
		}
		return this;
	}

	/**
	 * Add a scheduling parameter.
	 */
	public TriggerBuilder setSchedulingParameter(ESchedulingParameter name,
			String value) {
		schedulingParameters.put(name, value);
		return this;
	}

	/**
	 * Set the cost scheduling parameter.
	 */
	public TriggerBuilder setCost(ETriggerCost cost) {
		return setSchedulingParameter(ESchedulingParameter.COST, cost.name());
	}

	/**
	 * Add a mapping to rename an index.
	 */
	public TriggerBuilder renameIndex(String from, String to) {
		indexRenameMap.put(from, to);
		return this;
	}

	/** Returns the trigger description. */
	public String toTriggerDescription() {
		StringBuilder builder = new StringBuilder();
		// Output order is fixed: the header, then block parameters, then scheduling lines, then
		// rename lines. Names and values are written as given.
		builder.append("#!" + blockName + "\n");
		for (int i = 0; i < blockParameters.size(); i++) {
			builder.append(blockParameters.getFirst(i) + "="
					+ blockParameters.getSecond(i) + "\n");
		}
		for (Map.Entry<ESchedulingParameter, String> entry : schedulingParameters
				.entrySet()) {
			builder.append("#!scheduling:"
					+ entry.getKey().getParameterName() + "=" + entry.getValue()
					+ "\n");
		}
		// Keys are sorted so the rename lines do not depend on HashMap iteration order.
		for (String fromIndexName : CollectionUtils.sort(indexRenameMap.keySet())) {
			builder.append(
					"#!rename:" + fromIndexName + "="
							+ indexRenameMap.get(fromIndexName) + "\n");
		}
		return builder.toString();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return toTriggerDescription();
	}

	/** Returns the simple name (last dot-separated part) of the block that is being built. */
	public String getSimpleBlockName() {
		return StringUtils.getLastPart(blockName, '.');
	}

	/** Builds a trigger name from the given parts. */
	public static String buildTriggerName(String prefix, String blockName) {
		return StringUtils.surroundWith("-", prefix, blockName);
	}
}
