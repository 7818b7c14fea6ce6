/*
 * Exposes issues to a keyed-object index by mapping a fixed set of field names to string-valued
 * accessors, plus whatever extra field names each issue carries. getKeys lists the fixed names
 * followed by the issue's own extra names. getValueAccessor looks a key up in the fixed map first,
 * so an extra field sharing a fixed name is never read through it. Whole objects are stored via
 * StorageUtils serialization.
 */
package org.solmerio.engine.index.issue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An {@link IKeyedObjectDescriber} for keyed objects of type {@link MelnevoIssue}.
 */
public class IssueDescriber<T extends MelnevoIssue> implements IKeyedObjectDescriber<T> {

	/**
	 * Filled once in the constructor and only read afterwards; HashMap order is unspecified, so
	 * the fixed keys come back from getKeys in no set order.
	 */
	private final Map<String, Function<T, String>> defaultValueAccessors = new HashMap<>();

	public IssueDescriber() {
		defaultValueAccessors.put("subject", MelnevoIssue::getSubject);
		defaultValueAccessors.put("id", MelnevoIssue::getId);
		defaultValueAccessors.put("assignee", MelnevoIssue::getAssignee);
		defaultValueAccessors.put("author", MelnevoIssue::getAuthor);
		// Stored as a formatted date string, which matches the DATE type getType reports for this
		// key.
		defaultValueAccessors.put("created",
				(T issue) -> EKeyedObjectType.timestampToDateString(issue.getCreated()));
		defaultValueAccessors.put("updated",
				(T issue) -> EKeyedObjectType.timestampToDateString(issue.getUpdated()));
		defaultValueAccessors.put("status", MelnevoIssue::getStatus);
		defaultValueAccessors.put("closed", (T issue) -> Boolean.toString(issue.isClosed()));
		// A missing parent id is returned as an empty string rather than null.
		defaultValueAccessors.put("parent", (T issue) -> StringUtils.emptyIfNull(issue.getParentId()));
	}

	@Override
	public String getId(T object) {
		return object.getId();
	}

	@Override
	public List<String> getKeys(T content) {
		List<String> result = new ArrayList<>();
		result.addAll(defaultValueAccessors.keySet());
		// No de-duplication: an extra field named, for example, "status" makes that key appear
		// twice.
		result.addAll(content.getAdditionalFieldNames());
		return result;
	}

	/**
	 * Returns the accessor for the given key, falling back to the issue's additional fields for non-default keys.
	 */
	@Override
	public Function<T, @Nullable Object> getValueAccessor(String key) {
		Function<T, String> accessor = defaultValueAccessors.get(key);
		if (accessor != null) {
			// Wraps the string accessor so it fits the wider Object-returning function type.
			return accessor::apply;
		}
		return (T t) -> t.getAdditionalFieldValue(key);
	}

	/**
	 * Only "created" and "updated" are dates; every other key, extra fields included, is treated
	 * as a string.
	 */
	public EKeyedObjectType getType(String key) {
		switch (key) {
		case "created":
		case "updated":
			return EKeyedObjectType.DATE;
		default:
			return EKeyedObjectType.STRING;
		}
	}

	@Override
	public byte[] serialize(T content) throws StorageException {
		return StorageUtils.serialize(content);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T deserialize(byte[] data) throws StorageException {
		// Unchecked cast: bytes holding some other type are not caught here but fail later where
		// the result is used as T.
		return (T) StorageUtils.deserialize(data);
	}
}
