package com.melnevo.index.utils;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;

/** Validates all elements of collections, reporting every failure as {@link ConnectorValidationException}. */
public final class CollectionValidationUtils {

	private CollectionValidationUtils() {
		// utility class
	}

	/** Applies the validator to each element; the first failure is thrown. */
	public static <T> void validateCollection(Collection<T> elements,
			ConsumerWithException<? super T, ? extends Exception> validator) throws ConnectorValidationException {
		validateAndMap(elements, element -> {
			validator.accept(element);
			return element;
		});
	}

	/** Maps each element with the given function and returns the results; the first failure is thrown. */
	public static <T, R> List<R> validateAndMap(Collection<T> elements,
			FunctionWithException<? super T, ? extends R, ? extends Exception> mapper)
			throws ConnectorValidationException {
		List<R> results = new ArrayList<>(elements.size());
		for (T element : elements) {
			try {
				results.add(mapper.apply(element));
			} catch (Exception e) {
				if (e instanceof ConnectorValidationException connectorValidationException) {
					throw connectorValidationException;
				}
				throw new ConnectorValidationException("Invalid value '" + element + "': " + e.getMessage(), e);
			}
		}
		return results;
	}
}
