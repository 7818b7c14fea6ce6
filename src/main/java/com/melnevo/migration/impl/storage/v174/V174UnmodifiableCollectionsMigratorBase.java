package com.melnevo.migration.impl.storage.v174;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;

/**
 * Base of the migrators of storage version 174, which replace the immutable lists ({@code List.of}, serialized
 * through the proxy class {@code java.util.CollSer}) in the serialized values of a store by array lists with the same
 * elements.
 */
public abstract class V174UnmodifiableCollectionsMigratorBase extends SerializedValueMigratorBase {

	/** The class by which the JDK serializes its immutable collections. */
	private static final String IMMUTABLE_COLLECTION_PROXY_CLASS = "java.util.CollSer";

	/** The bits of the proxy's tag that hold the kind of collection. */
	private static final int KIND_MASK = 0xff;

	/** The kind of an immutable list. */
	private static final int IMMUTABLE_LIST = 1;

	/** The kind of an immutable list that may contain null. */
	private static final int IMMUTABLE_LIST_WITH_NULLS = 4;

	/** Constructor. */
	protected V174UnmodifiableCollectionsMigratorBase(boolean compressed) {
		super(compressed);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V174;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		doMigrate(entityPool);
	}

	/**
	 * Turns every immutable list of the pool into an array list with the same elements. The entities keep their
	 * handles, so all references to them stay valid.
	 */
	public static void doMigrate(SerializedEntityPool entityPool) {
		SerializedClass proxyClass = entityPool.findClass(IMMUTABLE_COLLECTION_PROXY_CLASS);
		if (proxyClass == null) {
			return;
		}
		for (SerializedObject proxy : entityPool.getEntities(proxyClass)) {
			int kind = (Integer) proxy.getFieldValue("tag") & KIND_MASK;
			if (kind != IMMUTABLE_LIST && kind != IMMUTABLE_LIST_WITH_NULLS) {
				continue;
			}
			// the proxy writes the number of elements as block data, followed by the elements
			List<Integer> elementHandles = new ArrayList<>();
			for (Object data : proxy.getFieldSet(0).getPostFieldData()) {
				if (data instanceof Integer handle) {
					elementHandles.add(handle);
				}
			}
			SerializedObject list = SerializationMigrationUtils.createSerializedArrayListObject(elementHandles,
					entityPool);
			proxy.setClassHandle(list.getClassHandle());
			proxy.removeFieldSet(0);
			proxy.addFieldSet(list.getFieldSet(0), 0);
		}
	}
}
