package com.melnevo.index.external.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The {@link ExternalProperties} (due date and generic properties) that external systems set for findings and for
 * software composition violations, by ID of the finding or violation. These properties do not depend on a commit.
 */
@Index(name = ExternalPropertiesIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK }, valueClasses = String.class)
public class ExternalPropertiesIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-properties";

	/** The properties of findings. */
	private final SimpleCrudIndex<String, ExternalProperties> findingProperties;

	/** The properties of violations. */
	private final SimpleCrudIndex<String, ExternalProperties> violationProperties;

	/** Constructor. */
	public ExternalPropertiesIndex(IStore store) {
		ISerializer<ExternalProperties, byte[]> serializer = ISerializer.of(
				properties -> StringUtils.stringToBytes(JsonUtils.serializeToJSON(properties)),
				bytes -> JsonUtils.deserializeFromJson(StringUtils.bytesToString(bytes), ExternalProperties.class));
		findingProperties = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "f"), ISerializer.forString(),
				serializer);
		violationProperties = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "v"), ISerializer.forString(),
				serializer);
	}

	/** Returns the properties of the findings; findings without stored properties get empty ones. */
	public Map<String, ExternalProperties> getFindingGenericPropertiesAndDueDates(Collection<String> findingIds)
			throws StorageException {
		return getProperties(findingProperties, findingIds);
	}

	/** Returns the generic properties of the findings; findings without stored properties get empty ones. */
	public Map<String, Map<String, String>> getFindingGenericPropertiesMultiple(Collection<String> findingIds)
			throws StorageException {
		return getGenericProperties(findingProperties, findingIds);
	}

	/** Sets the due dates of the findings, keeping their generic properties. */
	public void setFindingDueDates(Map<String, Long> dueDatesById) throws StorageException {
		setDueDates(findingProperties, dueDatesById);
	}

	/** Sets the generic properties of the findings, keeping their due dates. */
	public void setFindingGenericPropertiesMultiple(Map<String, Map<String, String>> propertiesById)
			throws StorageException {
		setGenericProperties(findingProperties, propertiesById);
	}

	/** Returns the properties of the violations; violations without stored properties get empty ones. */
	public Map<String, ExternalProperties> getViolationProperties(Collection<String> violationIds)
			throws StorageException {
		return getProperties(violationProperties, violationIds);
	}

	/** Returns the generic properties of the violations; violations without stored properties get empty ones. */
	public Map<String, Map<String, String>> getViolationGenericProperties(Collection<String> violationIds)
			throws StorageException {
		return getGenericProperties(violationProperties, violationIds);
	}

	/** Sets the due dates of the violations, keeping their generic properties. */
	public void setViolationDueDates(Map<String, Long> dueDatesById) throws StorageException {
		setDueDates(violationProperties, dueDatesById);
	}

	/** Sets the generic properties of the violations, keeping their due dates. */
	public void setViolationGenericPropertiesMultiple(Map<String, Map<String, String>> propertiesById)
			throws StorageException {
		setGenericProperties(violationProperties, propertiesById);
	}

	private static Map<String, ExternalProperties> getProperties(SimpleCrudIndex<String, ExternalProperties> index,
			Collection<String> ids) throws StorageException {
		List<String> idList = new ArrayList<>(ids);
		List<@Nullable ExternalProperties> values = index.get(idList);
		Map<String, ExternalProperties> result = new LinkedHashMap<>();
		for (int i = 0; i < idList.size(); i++) {
			ExternalProperties properties = values.get(i);
			if (properties == null) {
				properties = new ExternalProperties(null, new HashMap<>());
			}
			result.put(idList.get(i), properties);
		}
		return result;
	}

	private static Map<String, Map<String, String>> getGenericProperties(
			SimpleCrudIndex<String, ExternalProperties> index, Collection<String> ids) throws StorageException {
		Map<String, Map<String, String>> result = new LinkedHashMap<>();
		getProperties(index, ids).forEach((id, properties) -> result.put(id, properties.genericProperties()));
		return result;
	}

	private static void setDueDates(SimpleCrudIndex<String, ExternalProperties> index, Map<String, Long> dueDatesById)
			throws StorageException {
		for (Map.Entry<String, Long> entry : dueDatesById.entrySet()) {
			index.compute(entry.getKey(), (id, old) -> new ExternalProperties(entry.getValue(),
					old == null ? new HashMap<>() : old.genericProperties()));
		}
	}

	private static void setGenericProperties(SimpleCrudIndex<String, ExternalProperties> index,
			Map<String, Map<String, String>> propertiesById) throws StorageException {
		for (Map.Entry<String, Map<String, String>> entry : propertiesById.entrySet()) {
			index.compute(entry.getKey(), (id, old) -> new ExternalProperties(old == null ? null : old.dueDate(),
					new HashMap<>(entry.getValue())));
		}
	}
}
