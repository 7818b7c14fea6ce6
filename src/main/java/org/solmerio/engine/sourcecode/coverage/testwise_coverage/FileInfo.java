package org.solmerio.engine.sourcecode.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Objects;

import org.solmerio.engine.commons.util.LineRangeDeserializer;
import org.solmerio.engine.commons.util.LineRangeSerializer;
import org.solmerio.lib.commons.collections.CompactLines;
import org.jspecify.annotations.Nullable;

/** Describes a file (specifically an abstract file on the server), and its related attributes. */
public class FileInfo {
	@JsonProperty
	public final String path;

	/**
	 * Holds the lines that can be covered in the given file in a more compact format than as
	 * a simple array. E.g the lines "1,2,3,5,6,7,9" will be represented as "1-3,5-7,9".
	 * May be null, indicating that information about coverable lines is not available.
	 */
	@JsonProperty
	@JsonSerialize(using = LineRangeSerializer.class)
	@JsonDeserialize(using = LineRangeDeserializer.class)
	public final @Nullable CompactLines coverableLines;

	/** Creates static instance. */
	@JsonCreator
	public FileInfo(@JsonProperty String path, @JsonProperty @Nullable CompactLines coverableLines) {
		// A null value is kept to mean coverable lines are not known, as distinct from none.
		this.path = path;
		this.coverableLines = coverableLines;
	}

	@Override
	public final boolean equals(Object o) {
		if (o instanceof FileInfo) {
			FileInfo other = (FileInfo) o;
			return Objects.equals(path, other.path)
					&& Objects.equals(coverableLines, other.coverableLines);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(path, coverableLines);
	}
}
