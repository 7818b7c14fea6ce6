package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.util.Map;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;

/**
 * Renames enum constants in the serialized values of a store: every serialized constant with an old name gets the
 * new name (whatever its enum class).
 */
public abstract class EnumRenameMigratorBase extends SerializedValueMigratorBase {

	/** The new names by the old names of the constants. */
	private final Map<String, String> renames;

	/** Constructor. */
	protected EnumRenameMigratorBase(boolean compressed, Map<String, String> renames) {
		super(compressed);
		this.renames = Map.copyOf(renames);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		for (SerializedEnumLiteral literal : entityPool.getEntities(SerializedEnumLiteral.class)) {
			String newName = renames.get(literal.getLiteralName());
			if (newName != null) {
				literal.setLiteralName(newName);
			}
		}
	}
}
