package com.melnevo.index.check;

import java.io.Serializable;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

import eu.galriro.check.framework.core.CheckInstance;

/**
 * The values of the check options of a code scope, by check identifier and option name. It is handed to the
 * {@link CheckProcessor} as trigger parameter, serialized to a Base64 string.
 */
public class CheckOptionStore implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Option values by option name, by check identifier. */
	private final HashMap<String, HashMap<String, Object>> optionValuesByCheckIdentifier = new HashMap<>();

	/** Sets the value of the option of the check. */
	public void setOptionValue(String checkIdentifier, String optionName, Object value) {
		optionValuesByCheckIdentifier.computeIfAbsent(checkIdentifier, identifier -> new HashMap<>()).put(optionName,
				value);
	}

	/** Sets the stored option values of the instance's check on the instance. */
	public void applyCheckOptions(CheckInstance checkInstance) {
		Map<String, Object> values = optionValuesByCheckIdentifier
				.get(checkInstance.getCheckInfo().getIdentifier());
		if (values != null) {
			values.forEach(checkInstance::setOption);
		}
	}

	/** Returns the store serialized as Base64 string. */
	public String serializeToBase64String() {
		return Base64.getEncoder().encodeToString(StorageUtils.serialize(this));
	}

	/**
	 * Returns the store serialized by {@link #serializeToBase64String()}.
	 *
	 * @throws IllegalArgumentException
	 *             if the string is no serialized store.
	 */
	public static CheckOptionStore deserializeFromBase64String(String serialized) {
		try {
			return StorageUtils.deserialize(Base64.getDecoder().decode(serialized));
		} catch (StorageException e) {
			throw new IllegalArgumentException("Invalid serialized check options: " + e.getMessage(), e);
		}
	}
}
