package org.solmerio.engine.index.shared.element_details;

import java.io.Serializable;

/**
 * Base class of the details that can be attached to a token element, e.g. that it is test code or hidden. Details are
 * stored with the element.
 */
public abstract class TokenElementDetailBase implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
