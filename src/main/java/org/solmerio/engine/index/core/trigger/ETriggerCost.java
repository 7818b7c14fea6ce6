package org.solmerio.engine.index.core.trigger;

/** The expected cost of a run of a trigger, used to estimate the progress of an analysis. */
public enum ETriggerCost {

	/** A trigger that is cheap to run. */
	CHEAP(1),

	/** A trigger of normal cost. */
	NORMAL(10),

	/** A trigger that is expensive to run. */
	EXPENSIVE(100);

	/** The cost in abstract units of work. */
	private final int cost;

	/** Constructor. */
	ETriggerCost(int cost) {
		this.cost = cost;
	}

	/** Returns the cost in abstract units of work. */
	public int getCost() {
		return cost;
	}
}
