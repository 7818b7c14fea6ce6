package eu.galriro.check.framework.core.phase;

import java.io.Serializable;

/**
 * A value a {@link IGlobalExtractionPhase} extracts from one file, with additional information.
 *
 * @param <D>
 *            the type of the additional information.
 */
public interface IExtractedValue<D extends Serializable> extends Serializable {

	/** Returns the uniform path of the file the value was extracted from. */
	String getUniformPath();

	/** Returns the extracted value, under which it is looked up. */
	String getValue();

	/** Returns the additional information about the value. */
	D getAdditionalInformation();
}
