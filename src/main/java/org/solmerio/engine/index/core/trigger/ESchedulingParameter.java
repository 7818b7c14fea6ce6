package org.solmerio.engine.index.core.trigger;

/**
 * Declaration of scheduling parameters for {@link AnalysisTrigger}s.
 * 
 */
public enum ESchedulingParameter {

	/** Delta limit for index outputs (in KiB). */
	MAX_DELTA_SIZE("maxDeltaSize"),

	/**
	 * Delta limit for index outputs for a single store (in KiB). This can be more
	 * restrictive than the default {@link #MAX_DELTA_SIZE} limit.
	 */
	MAX_DELTA_SIZE_PER_STORE("maxDeltaSizePerStore"),

	/** Rescheduling period in seconds. */
	PERIOD_SECONDS("periodSeconds"),

	/**
	 * Number of warm up iterations, during which the effective period is set to
	 * one second.
	 */
	WARM_UP_ITERATIONS("warmup"),

	/** Concurrency model of the trigger. */
	CONCURRENCY("concurrency"),

	/** Comparative High/Normal/Low classification for the computational effort */
	COST("cost"),

	/**
	 * Whether the trigger explicitly allows continuing analysis when the input
	 * delta exceeds the local or global limit (default is to only run on full
	 * consolidated input).
	 */
	RUN_TO_EXHAUSTION("runToExhaustion"),

	/** Work around for sending multiple merged deltas. */
	MERGE_INPUT_DELTAS("mergeInputDeltas"),

	/**
	 * Option to disable the generation of delta information during rollbacks
	 * and avoid the trigger to be taken into consideration during rollbacks.
	 * Defaults to false.
	 */
	IGNORE_FOR_ROLLBACK("ignoreForRollback"),

	/** Option to schedule triggers at lower priority */
	LOW_PRIO("lowPrio");

	/** The name of the parameter, as used in a trigger declaration. */
	private final String parameterName;

	/** Constructor. */
	private ESchedulingParameter(String parameterName) {
		// The name is the key written in a trigger declaration, which can differ from the constant
		// name, for example "warmup" for WARM_UP_ITERATIONS.
		this.parameterName = parameterName;
	}

	/**
	 * Returns the parameter's name, which is used to identify the parameter in
	 * the analysis source code.
	 */
	public String getParameterName() {
		return parameterName;
	}

	/** Returns the parameter, when given its declared name. */
	public static ESchedulingParameter getParameter(String parameterName) {
		for (ESchedulingParameter value : values()) {
			// The match is exact and case-sensitive, unlike the case-insensitive parsing of
			// concurrency and cost values; a null name matches nothing.
			if (value.parameterName.equals(parameterName)) {
				return value;
			}
		}
		// Returning null lets AnalysisTrigger report the unknown key together with the trigger
		// name.
		return null;
	}
}
