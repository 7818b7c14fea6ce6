package org.solmerio.engine.index.shared.element_details;

/** This tag identifies if an element is part of test code. */
public class PartOfTestCodeDetail extends TokenElementDetailBase {

	/** Identifier for serialization. */
	private static final long serialVersionUID = 1L;

}
