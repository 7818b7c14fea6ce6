package com.melnevo.core.migration.migrators;

import com.google.common.base.CaseFormat;
import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;

import java.io.IOException;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * Updates the raw type ID of Pylint findings in the external analysis
 * results store so that it uses the readable rule name. Additionally, the
 * cleaned up group name of the finding is updated accordingly.
 */
public class MigrateVersion85PylintFindingTypeId extends BranchBasedStoreBatchMigratorBase {

	/** Constructor. */
	public MigrateVersion85PylintFindingTypeId() {
		// The second argument is passed as true; its meaning is defined in the base class.
		super(EStorageSystemVersion.STORAGE_SYSTEM_V85, true);
	}

	@Override
	protected byte[] migrateValue(byte[] key, byte[] value) throws StorageException {
		try {
			boolean foundPylintFinding = false;

			// The whole value is parsed into a pool of entities, so that string objects can be
			// edited in place and written back.
			SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
			SerializedClass indexFindingClass = entityPool.findClass("org.solmerio.engine.index.shared.IndexFinding");
			Iterable<SerializedObject> indexFindingClassInstances = SerializedEntityUtils
					.findInstancesOf(indexFindingClass, entityPool);
			// Type ID and group name are handles into the pool, so they are resolved as string
			// objects before reading or changing them.
			for (SerializedObject finding : indexFindingClassInstances) {
				SerializedStringObject typeIdObject = entityPool.getEntity(
						(Integer) finding.getFieldValue("typeId"), SerializedStringObject.class);

				String typeId = typeIdObject.getValue();
				if (!typeId.startsWith("Pylint/")) {
					continue;
				}
				foundPylintFinding = true;

				SerializedStringObject groupObject = entityPool.getEntity(
						(Integer) finding.getFieldValue("groupName"), SerializedStringObject.class);

				// Expects "Pylint/<rule name> (<rule id>)": for "Pylint/unused-import (W0611)" the
				// rule name is "unused-import" (the character before '(' is skipped as the space)
				// and the rule ID is "W0611".
				String ruleName = typeId.substring(typeId.indexOf('/') + 1, typeId.lastIndexOf('(') - 1);
				String ruleId = typeId.substring(typeId.lastIndexOf('(') + 1, typeId.length() - +1);

				// A value that was already migrated, such as "Pylint/Unused Import (W0611)", has no
				// hyphen in its rule name, so only entries whose rule name holds a hyphen are rewritten.
				if (ruleName.indexOf('-') == -1) {
					// rule names without a hyphen are left unchanged
					continue;
				}

				// "unused-import" becomes "UnusedImport", and the following replacement turns that
				// into "Unused Import".
				ruleName = CaseFormat.LOWER_HYPHEN.to(CaseFormat.UPPER_CAMEL, ruleName);
				// we add a space to camel case
				ruleName = ruleName.replaceAll("([a-z])([A-Z])", "$1 $2");

				// Type ID and group name get the same suffix, so both stay consistent after the
				// rewrite.
				typeIdObject.setValue("Pylint/" + ruleName + " (" + ruleId + ")");
				groupObject.setValue(ruleName + " (" + ruleId + ")");
			}

			// Returning the original bytes avoids reserializing values that hold no Pylint
			// finding.
			if (!foundPylintFinding) {
				return value;
			}

			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

}
