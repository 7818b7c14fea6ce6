/*
 * Converts request parameter strings for parameters declared as UnresolvedBaseline or a supertype
 * by handing them straight to UnresolvedBaseline.parse, with no empty check or exception mapping
 * of its own.
 */
package com.melnevo.service.framework.impl.provider;

import com.melnevo.index.code_change.UnresolvedBaseline;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Provides {@link UnresolvedBaseline} parameter converter.
 */
@Provider
public class UnresolvedBaselineConverterProvider implements ParamConverterProvider {

    @SuppressWarnings("unchecked")
    @Override
    public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
        if (rawType.isAssignableFrom(UnresolvedBaseline.class)) {
            return new FunctionalConverter<>(annotations, input -> (P) UnresolvedBaseline.parse(input));
        }
        return null;
    }
}
