package eu.galriro.check.framework.core.phase;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;

/**
 * A phase that runs over all files before the checks and extracts values from them; checks then access the
 * values of all files (see the check context's {@code accessPhaseResult}).
 *
 * @param <T>
 *            the type of the extracted values.
 * @param <D>
 *            the type of their additional information.
 */
public interface IGlobalExtractionPhase<T extends IExtractedValue<D>, D extends Serializable> {

	/** Extracts the values from the file of the context. */
	List<T> extract(ITokenElementContext fileContext) throws CheckException;

	/** Returns the languages of the files the phase extracts from. */
	EnumSet<ELanguage> getLanguages();

	/** Returns the context parameters the phase needs. */
	EnumSet<ECheckParameter> getRequiredContextParameters();

	/**
	 * Whether checks look up the extracted values by their value (and not only by the file they were extracted
	 * from). The storage of the phase results then keeps an index by value.
	 */
	default boolean needsAccessByValue() {
		return false;
	}

	/**
	 * Recreates an extracted value from its stored parts (e.g. when reading phase results back from a store).
	 */
	T createValue(String uniformPath, String value, D additionalInformation);
}
