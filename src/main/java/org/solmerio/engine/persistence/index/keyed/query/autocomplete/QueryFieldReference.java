package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import java.util.List;

/**
 * The field a value is being typed for.
 *
 * @param attributeName
 *            the field name as typed
 * @param arguments
 *            the arguments of a map accessor ({@code field(key)}), empty for plain fields
 */
public record QueryFieldReference(String attributeName, List<String> arguments) {
}
