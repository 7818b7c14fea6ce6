package com.melnevo.service.framework.impl.provider;

import com.melnevo.service.framework.impl.util.JerseyParameterNameProvider;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ext.ParamConverter;

import java.lang.annotation.Annotation;

/**
 * Base implementation of a parameter converter that throws a {@link BadRequestException} on invalid parameter values.
 */
abstract class GenericConverterBase<T> implements ParamConverter<T> {

	/** The name of the parameter to convert. Used in the exception message. */
	private final String parameterName;

	/**
	 * Constructor.
	 *
	 * @param annotations the annotations by which the parameter name can be extracted from.
	 */
	GenericConverterBase(Annotation[] annotations) {
		// Resolved once per converter, as the annotations of a parameter do not change.
		this.parameterName = JerseyParameterNameProvider.getParameterNameFromAnnotations(annotations);
	}

	@Override
	public T fromString(String value) {
		try {
			return convert(value);
		} catch (InvalidValueException e) {
			// Wrapping into BadRequestException makes invalid values a client error with the
			// parameter name and value in the message.
			throw new BadRequestException(parameterName + " " + value + " is invalid: " + e.getMessage(), e);
		}
	}

	/**
	 * Converts the input string to Java type.
	 *
	 * @param value the incoming parameter value
	 * @return the converted value
	 * @throws InvalidValueException if the value cannot be converted, e.g. on inconsistent value.
	 */
	protected abstract T convert(String value) throws InvalidValueException;

	@Override
	public String toString(T object) {
		// Throws NullPointerException on a null object.
		return object.toString();
	}

}
