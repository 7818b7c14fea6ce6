package com.melnevo.core.runtime.impl.analysis.step;

import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.core.trigger.TriggerCompilationException;

/**
 * The name of the index an annotated field of an analysis step accesses: either a fixed name (from the index
 * class's {@code @Index} annotation or given explicitly) or a placeholder that the trigger's configuration resolves
 * to the real name (see {@code TriggerBuilder#resolveIndexNamePlaceholder}).
 */
public sealed interface IIndexName {

	/**
	 * Returns the real index name, using the given placeholder resolutions of the trigger.
	 *
	 * @throws TriggerCompilationException if a placeholder is not resolved
	 */
	String resolve(Map<String, String> placeholderResolutions) throws TriggerCompilationException;

	/** Returns the fixed index name with the given name. */
	static IIndexName fixed(String name) {
		return new Fixed(name);
	}

	/** Returns the index name given by the given placeholder. */
	static IIndexName placeholder(String placeholder) {
		return new Placeholder(placeholder);
	}

	/**
	 * A fixed index name. A trigger may still rename the index (resolutions apply to fixed names as well).
	 *
	 * @param name the name
	 */
	record Fixed(String name) implements IIndexName {

		/** Constructor. */
		public Fixed {
			Objects.requireNonNull(name, "name");
		}

		@Override
		public String resolve(Map<String, String> placeholderResolutions) {
			return placeholderResolutions.getOrDefault(name, name);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * A placeholder that each trigger must resolve to the real index name.
	 *
	 * @param placeholder the placeholder
	 */
	record Placeholder(String placeholder) implements IIndexName {

		/** Constructor. */
		public Placeholder {
			Objects.requireNonNull(placeholder, "placeholder");
		}

		@Override
		public String resolve(Map<String, String> placeholderResolutions) throws TriggerCompilationException {
			String name = placeholderResolutions.get(placeholder);
			if (name == null) {
				throw new TriggerCompilationException("Index name placeholder '" + placeholder
						+ "' is not resolved by the trigger (resolved placeholders: " + placeholderResolutions.keySet()
						+ ")");
			}
			return name;
		}

		@Override
		public String toString() {
			return "<" + placeholder + ">";
		}
	}
}
