package com.melnevo.core.ai;

import com.melnevo.core.ai.pricing.TokenUsage;

/**
 * A model selected by model routing for a request, with the name under which it was selected. The session sums up the
 * usage of all requests made with the model.
 */
public interface IAiModelSession<T> {

	/** Returns the model. */
	T getModel();

	/** Returns the (fully qualified) name of the model. */
	String getModelName();

	/** Returns the id identifying the interactions of this session (e.g. in the provider's logs and in costs). */
	String getInteractionId();

	/** Returns the tokens used by the requests of this session so far. */
	TokenUsage getTokenUsage();

	/** Returns the cost of the requests of this session so far. */
	double getCost();
}
