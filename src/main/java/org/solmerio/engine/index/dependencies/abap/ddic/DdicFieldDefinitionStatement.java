package org.solmerio.engine.index.dependencies.abap.ddic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * One semicolon-terminated statement inside the braces of a DDIC {@code define} statement, e.g.
 * {@code key carrid : s_carr_id not null with foreign key scarr where ...}, {@code kind : domain} or
 * {@code include zstructure}. It holds the field name and the locations of the assigned type and of the foreign key
 * table in the element's text.
 */
public class DdicFieldDefinitionStatement {

	/** {@code [key] name : type [... with foreign key table ...]} */
	private static final Pattern FIELD_PATTERN = Pattern.compile(
			"^\\s*(?:key\\s+)?([\\w/.$]+)\\s*:\\s*([\\w/.$]+)(?:.*?\\bwith\\s+foreign\\s+key\\s+(?:\\[[^]]*]\\s*)?([\\w/$]+))?",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** {@code include structure [...]} */
	private static final Pattern INCLUDE_PATTERN = Pattern.compile("^\\s*include\\s+([\\w/$]+)",
			Pattern.CASE_INSENSITIVE);

	private final @Nullable String fieldName;

	private final @Nullable TextRegionLocation assignedType;

	private final @Nullable TextRegionLocation foreignKeyTable;

	/** Parses the statement in the text between the start and end offsets. */
	public DdicFieldDefinitionStatement(String uniformPath, String text, int startOffset, int endOffset) {
		String statement = text.substring(startOffset, endOffset);
		Matcher field = FIELD_PATTERN.matcher(statement);
		Matcher include = INCLUDE_PATTERN.matcher(statement);
		if (field.find()) {
			fieldName = field.group(1).toLowerCase();
			assignedType = createLocation(uniformPath, text, startOffset + field.start(2), startOffset + field.end(2));
			foreignKeyTable = field.group(3) == null ? null
					: createLocation(uniformPath, text, startOffset + field.start(3), startOffset + field.end(3));
		} else if (include.find()) {
			fieldName = "include";
			assignedType = createLocation(uniformPath, text, startOffset + include.start(1),
					startOffset + include.end(1));
			foreignKeyTable = null;
		} else {
			fieldName = null;
			assignedType = null;
			foreignKeyTable = null;
		}
	}

	private static TextRegionLocation createLocation(String uniformPath, String text, int start, int end) {
		return new TextRegionLocation(uniformPath, start, end, lineAt(text, start), lineAt(text, end));
	}

	/** Returns the (1-based) line of the offset. */
	private static int lineAt(String text, int offset) {
		int line = 1;
		for (int i = 0; i < offset; i++) {
			if (text.charAt(i) == '\n') {
				line++;
			}
		}
		return line;
	}

	/** Returns the (lower-case) name of the defined field, or {@code null} if the statement defines none. */
	public @Nullable String getFieldName() {
		return fieldName;
	}

	/** Returns the location of the type assigned to the field. */
	public @Nullable TextRegionLocation getAssignedType() {
		return assignedType;
	}

	/** Returns the location of the table the field refers to with a foreign key. */
	public @Nullable TextRegionLocation getForeignKeyTable() {
		return foreignKeyTable;
	}
}
