package eu.galriro.check.framework.core.option;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Representation of a single option as read from an option mappings TSV file.
 */
public class ToolCheckOption implements Comparable<ToolCheckOption> {

	/** Header for the TSV */
	public static final String TSV_FILE_HEADER =
			"Check ID" + "\t" + "Option ID" + "\t" + "Readable Name" + "\t" + "Description" + "\t"
					+ "Type" + "\t" + "Default Value";

	/** The full qualified ID of the option */
	public final String fullQualifiedID;

	/** ID of the check */
	public final String checkId;

	/** ID of the option */
	public final String optionId;

	/** Human readable name of this option */
	private String readableOptionName;

	/** Description of this option */
	private String description;

	/** Default value of this option */
	private @Nullable String defaultValue;

	/** Type of this option {@link EToolCheckOptionType} */
	public final EToolCheckOptionType type;

	/** Separates IDs of the check option */
	public static final String ID_SEPARATOR = "#";


	/** Constructor for {@link ToolCheckOption} */
	public ToolCheckOption(String checkId, String optionId, String readableOptionName, String description,
			EToolCheckOptionType type, @Nullable String defaultValue) {
		this.checkId = checkId;
		this.optionId = optionId;
		// For example, check "A" and option "b" give "A#b"; the ID is computed once, so both parts
		// are fixed when the object is built.
		this.fullQualifiedID = this.checkId + ID_SEPARATOR + this.optionId;
		this.readableOptionName = readableOptionName;
		this.description = description;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	@Override
	public int compareTo(@NonNull ToolCheckOption toolCheckOption) {
		// Orders and deduplicates by fully qualified ID only. If a check ID contains '#',
		// different pairs can collide, for example "A#b"+"c" and "A"+"b#c".
		return this.fullQualifiedID.compareTo(toolCheckOption.fullQualifiedID);
	}

	public void setReadableName(String readableOptionName) {
		this.readableOptionName = readableOptionName;
	}

	public String getReadableName() {
		return readableOptionName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Null means no default value. The TSV writer outputs null as an empty column.
	 */
	public void setDefaultValue(@Nullable String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public @Nullable String getDefaultValue() {
		return defaultValue;
	}
}
