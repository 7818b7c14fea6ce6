package com.melnevo.service.portfolio.calc;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.melnevo.index.portfolio.IPortfolioCellSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Lookup of {@link IPortfolioCellHandler}s by their {@link IPortfolioCellSource} subtype class.
 *
 * Construction validates completeness: every {@link IPortfolioCellSource} subtype declared by the
 * {@link JsonSubTypes}-annotation must have exactly one handler, and no handler may claim a class outside the
 * registered set.
 */
public class PortfolioCellHandlerRegistry {

	private final Map<Class<? extends IPortfolioCellSource>, IPortfolioCellHandler<?, ?>> handlersBySourceClass = new HashMap<>();

	/**
	 * Builds the registry, asserting that every {@link IPortfolioCellSource} subtype declared in
	 * {@code IPortfolioCellSource} is covered exactly once.
	 */
	public PortfolioCellHandlerRegistry(List<IPortfolioCellHandler<?, ?>> handlers) {
		this(handlers, declaredSourceClasses());
	}

	@VisibleForTesting
	PortfolioCellHandlerRegistry(List<IPortfolioCellHandler<?, ?>> handlers,
								 Set<Class<? extends IPortfolioCellSource>> expectedSources) {
		for (IPortfolioCellHandler<?, ?> handler : handlers) {
			Class<? extends IPortfolioCellSource> sourceClass = handler.sourceClass();
			// Duplicates are checked before the declared-set check, so a class claimed twice
			// reports the duplicate even if it is undeclared.
			if (handlersBySourceClass.containsKey(sourceClass)) {
				throw new IllegalStateException("Two handlers registered for " + sourceClass.getSimpleName());
			}
			if (!expectedSources.contains(sourceClass)) {
				throw new IllegalStateException(
						"Handler claims source class " + sourceClass.getSimpleName()
								+ " which is not declared in IPortfolioCellSource @JsonSubTypes");
			}
			handlersBySourceClass.put(sourceClass, handler);
		}
		// Runs after all handlers are registered; any declared subtype left without a handler
		// fails construction, so lookups of declared subtypes cannot miss later.
		for (Class<? extends IPortfolioCellSource> declared : expectedSources) {
			if (!handlersBySourceClass.containsKey(declared)) {
				throw new IllegalStateException("No handler registered for " + declared.getSimpleName());
			}
		}
	}

	/** Returns the handler that can compute the cell for the given source instance. */
	@SuppressWarnings("unchecked")
	public <S extends IPortfolioCellSource> IPortfolioCellHandler<S, ?> lookup(S source) {
		// Matches the exact runtime class only; an instance of a subclass of a registered source
		// class finds no handler.
		IPortfolioCellHandler<?, ?> handler = handlersBySourceClass.get(source.getClass());
		if (handler == null) {
			throw new IllegalStateException("No handler for source class " + source.getClass().getSimpleName());
		}
		// Unchecked but consistent: the map only ever pairs a class with the handler whose
		// sourceClass() returned it.
		return (IPortfolioCellHandler<S, ?>) handler;
	}

	// Looks up the declared subtypes directly from the annotation, so a new subtype cannot be added without the
	// registry also requiring a matching handler.
	private static Set<Class<? extends IPortfolioCellSource>> declaredSourceClasses() {
		JsonSubTypes annotation = IPortfolioCellSource.class.getAnnotation(JsonSubTypes.class);
		if (annotation == null) {
			throw new IllegalStateException("IPortfolioCellSource must declare @JsonSubTypes");
		}
		Set<Class<? extends IPortfolioCellSource>> result = new HashSet<>();
		// Each declared subtype appears once in the set, even if listed under several names.
		for (JsonSubTypes.Type type : annotation.value()) {
			@SuppressWarnings("unchecked")
			Class<? extends IPortfolioCellSource> sourceClass =
					(Class<? extends IPortfolioCellSource>) type.value();
			result.add(sourceClass);
		}
		return result;
	}
}
