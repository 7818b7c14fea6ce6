/*
 * Parses CommitDescriptor parameters through CommitDescriptor.fromStringRepresentation. Parse
 * errors are rethrown as InvalidValueException, which GenericConverterBase turns into a
 * BadRequestException carrying the parameter name, the value and the original message.
 */
package com.melnevo.service.framework.impl.provider;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Provider to convert {@link CommitDescriptor} strings to {@link CommitDescriptor} objects.
 */
@Provider
public class CommitDescriptorConverterProvider implements ParamConverterProvider {
	@Override
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// Exact class equality means that neither subclasses nor supertypes such as Object are
		// handled here, unlike the isAssignableFrom checks of the other providers.
		if (rawType.equals(CommitDescriptor.class)) {
			return (ParamConverter<P>) new FunctionalConverter<>(annotations, value -> convert(value));
		}

		return null;
	}

	private static CommitDescriptor convert(String commitString) throws InvalidValueException {
		try {
			// The input reaches the parser without the empty check that the color and internal
			// project ID converters apply.
			return CommitDescriptor.fromStringRepresentation(commitString);
		} catch (IllegalArgumentException e) {
			throw new InvalidValueException(e.getMessage(), e);
		}
	}
}
