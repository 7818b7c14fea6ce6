package eu.galriro.check.framework.abap;

import java.util.Locale;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * The name of an ABAP repository object that is unique within a system: its type and its (upper-case) name, written
 * as {@code CLAS/CL_EXAMPLE}.
 */
public final class UniqueAbapElementName {

	private final String objectName;

	private final EAbapObjectType objectType;

	/** The type as given in the source, kept for unknown types. */
	private final String typeName;

	/** Constructor. */
	public UniqueAbapElementName(String objectName, EAbapObjectType objectType) {
		this(objectName, objectType, objectType.name());
	}

	/** Constructor for an object of an unknown type, keeping the type's name. */
	public UniqueAbapElementName(String objectName, EAbapObjectType objectType, @Nullable String typeName) {
		this.objectName = objectName.toUpperCase(Locale.ROOT);
		this.objectType = objectType;
		this.typeName = typeName == null ? objectType.name() : typeName;
	}

	/** Returns the (upper-case) name of the object. */
	public String getObjectName() {
		return objectName;
	}

	/** Returns the type of the object. */
	public EAbapObjectType getObjectType() {
		return objectType;
	}

	/** Returns the unique name, e.g. {@code CLAS/CL_EXAMPLE}. */
	public String getUniqueName() {
		return typeName + "/" + objectName;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof UniqueAbapElementName name && objectName.equals(name.objectName)
				&& typeName.equals(name.typeName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(objectName, typeName);
	}

	@Override
	public String toString() {
		return getUniqueName();
	}
}
