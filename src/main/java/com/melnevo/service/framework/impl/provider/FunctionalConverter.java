package com.melnevo.service.framework.impl.provider;

import java.lang.annotation.Annotation;

import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Generic parameter converter that only needs a single conversion function, which possibly throws an exception on
 * invalid values.
 */
/* package */ final class FunctionalConverter<T> extends GenericConverterBase<T> {

	/** The function that receives the incoming parameter value and convert it into Java object. */
	private final FunctionWithException<String, T, InvalidValueException> converter;

	/** Constructor. */
	/* package */ FunctionalConverter(Annotation[] annotations,
			FunctionWithException<String, T, InvalidValueException> converter) {
		// The parameter name used in error messages comes from the annotations handled by the base
		// class.
		super(annotations);
		this.converter = converter;
	}

	@Override
	protected T convert(String value) throws InvalidValueException {
		// Any InvalidValueException from the function is turned into a bad request by the base
		// class.
		return converter.apply(value);
	}
}
