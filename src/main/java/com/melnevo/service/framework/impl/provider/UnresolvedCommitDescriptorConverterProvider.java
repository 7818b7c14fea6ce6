/*
 * Converts request parameter strings into UnresolvedCommitDescriptor values for parameters
 * declared as that type or a supertype, parsing through
 * UnresolvedCommitDescriptorUtils.parseCommit.
 */
package com.melnevo.service.framework.impl.provider;

import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * Provides {@link UnresolvedCommitDescriptor} parameter converter.
 */
@Provider
public class UnresolvedCommitDescriptorConverterProvider implements ParamConverterProvider {

    @SuppressWarnings("unchecked")
    @Override
    public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
        if (rawType.isAssignableFrom(UnresolvedCommitDescriptor.class)) {
            return new FunctionalConverter<>(annotations, input -> (P) convert(input));
        }
        return null;
    }

    /**
     * Converts the given string to a {@link UnresolvedCommitDescriptor}.
     */
    private static UnresolvedCommitDescriptor convert(String commitString) throws InvalidValueException {
        // The input reaches the parser as given, including null or empty strings, since no check
        // precedes it.
        try {
            return UnresolvedCommitDescriptorUtils.parseCommit(commitString);
        } catch (BadRequestException | IllegalArgumentException e) {
            throw new InvalidValueException(e.getMessage(), e);
        }
    }
}
