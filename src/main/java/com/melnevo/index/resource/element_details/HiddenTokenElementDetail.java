package com.melnevo.index.resource.element_details;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Indicates that a token element is hidden (e.g. by a preprocessor).
 */
@IndexValueClass
public class HiddenTokenElementDetail extends TokenElementDetailBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * Returns true if the given token element info wraps a token that is hidden.
	 */
	public static boolean isHidden(BasicTokenElementInfo element) {
		// Only the presence of a detail of this type matters; it has no fields to inspect.
		return element.getFirstDetailOfType(HiddenTokenElementDetail.class).isPresent();
	}

}
