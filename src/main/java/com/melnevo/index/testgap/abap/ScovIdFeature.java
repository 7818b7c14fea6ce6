package com.melnevo.index.testgap.abap;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Identifies an ABAP processing block as the SAP coverage analyzer (SCOV) reports it: the object name, the class (for
 * methods), the block type and the block name.
 */
@IndexValueClass
public class ScovIdFeature implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Separates the parts of the method key. */
	public static final String KEY_SEPARATOR = "|";

	private final String objectName;

	private final String className;

	private final String type;

	private final String name;

	/** Constructor. */
	public ScovIdFeature(String objectName, @Nullable String className, String type, String name) {
		this.objectName = StringUtils.emptyIfNull(objectName).trim();
		this.className = StringUtils.emptyIfNull(className).trim();
		this.type = StringUtils.emptyIfNull(type).trim();
		this.name = StringUtils.emptyIfNull(name).trim();
	}

	/** Parses a feature from its method key. */
	public static ScovIdFeature fromMethodKey(String methodKey) {
		String[] parts = methodKey.split("\\" + KEY_SEPARATOR, -1);
		if (parts.length != 4) {
			throw new IllegalArgumentException("Not an ABAP method key: " + methodKey);
		}
		return new ScovIdFeature(parts[0], parts[1], parts[2], parts[3]);
	}

	/** Returns the key of the block: object name, class, type and name, separated by {@value #KEY_SEPARATOR}. */
	public String getMethodKey() {
		return String.join(KEY_SEPARATOR, objectName, className, type, name);
	}

	/** Returns the name of the object (program, class pool or function group). */
	public String getObjectName() {
		return objectName;
	}

	/** Returns the name of the class of a method (empty for other blocks). */
	public String getClassName() {
		return className;
	}

	/** Returns the type of the block (e.g. method, function module, form). */
	public String getType() {
		return type;
	}

	/** Returns the name of the block. */
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof ScovIdFeature feature && getMethodKey().equals(feature.getMethodKey());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getMethodKey());
	}

	@Override
	public String toString() {
		return getMethodKey();
	}
}
