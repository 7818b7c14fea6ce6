package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.utils.StringPool;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Holds coverage information for several files, specified in line ranges.
 */
@IndexValueClass(containedInBackup = true)
public class MultiFileRangeCoverageInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Line coverage per file/test. */
	@JsonProperty
	private Map<String, CompactLines> uniformPathToRanges;

	/**
	 * The timestamp at which this coverage was measured/obtained.
	 */
	@JsonProperty
	private long timestamp;

	/** The coverable lines for each file. Not restored by Java deserialization. */
	@JsonProperty("coverableLines")
	private Map<String, CompactLines> uniformPathToCoverableLineRanges;

	/**
	 * Create empty coverage, for deserialization.
	 */
	@JsonCreator
	public MultiFileRangeCoverageInfo() {
		// A timestamp of -1 marks coverage whose measurement time is not known.
		this(-1);
	}

	/**
	 * Creates empty coverage with the given timestamp.
	 */
	public MultiFileRangeCoverageInfo(long timestamp) {
		this.timestamp = timestamp;
		uniformPathToRanges = new HashMap<>();
		uniformPathToCoverableLineRanges = new HashMap<>();
	}

	/**
	 * Add information about file-wide code coverage to this object.
	 */
	public void addLineCoverage(MultiFileRangeCoverageInfo newCoverage) {
		Set<Entry<String, CompactLines>> newTestCoverage = newCoverage.uniformPathToRanges.entrySet();

		for (Entry<String, CompactLines> testCoverage : newTestCoverage) {
			// Lines are united with those already stored for the path, in a set of this object's own.
			addLineCoverage(testCoverage.getKey(), testCoverage.getValue());
		}
	}

	public void addLineCoverage(String uniformPath, CompactLines lines) {
		// Lines are added to any lines already stored for the path.
		uniformPathToRanges.computeIfAbsent(uniformPath, k -> new CompactLines()).addAll(lines);
	}

	public void addCoverableLines(String uniformPath, CompactLines lines) {
		uniformPathToCoverableLineRanges
				.computeIfAbsent(uniformPath, k -> new CompactLines())
				.addAll(lines);
	}

	/** Returns timestamp of measurement/fetching. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Sets timestamp. */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Returns coverage per file.*/
	public Map<String, CompactLines> getCoverage() {
		return uniformPathToRanges;
	}

	/** Returns coverable lines per file. The result may be empty but not <code>null</code>.*/
	public Map<String, CompactLines> getCoverableLines() {
		// The constructors and readObject always set the field; this guards against a null from JSON.
		if (uniformPathToCoverableLineRanges == null) {
			return new HashMap<>();
		}
		return uniformPathToCoverableLineRanges;
	}

	@Override
	public String toString() {
		return "Covered: " + uniformPathToRanges.entrySet().stream().sorted(Entry.comparingByKey())
				.map(pair -> pair.getKey() + " " + pair.getValue()).collect(Collectors.joining(", ")) + "; timestamp: "
				+ timestamp;
	}

	/**
	 * Move coverage information from the given report path to the target file in Melnevo.
	 */
	public void changeFilePath(String reportPath, String pathInMelnevo) {
		// Nothing moves when the source is absent or equal to the target; an existing entry at the
		// target is overwritten.
		if (!uniformPathToRanges.containsKey(reportPath) || reportPath.equals(pathInMelnevo)) {
			return;
		}
		CompactLines ranges = uniformPathToRanges.remove(reportPath);
		uniformPathToRanges.put(pathInMelnevo, ranges);
	}

	/**
	 * Stable deserialization.
	 */
	private void readObject(ObjectInputStream inputStream) throws ClassNotFoundException, IOException {
		// Must read in exactly the order writeObject writes: timestamp, entry count, then path and
		// lines per entry.
		timestamp = inputStream.readLong();

		uniformPathToRanges = new HashMap<>();
		uniformPathToCoverableLineRanges = new HashMap<>();
		int entries = inputStream.readInt();
		for (int i = 0; i < entries; i++) {
			// Paths are interned to share equal strings across many deserialized objects.
			String path = StringPool.intern(inputStream.readUTF());
			CompactLines list = (CompactLines) inputStream.readObject();
			uniformPathToRanges.put(path, list);
		}
	}

	/**
	 * Stable serialization.
	 */
	private void writeObject(ObjectOutputStream outputStream) throws IOException {
		// Coverable lines are not written, so they are lost on a Java serialization round trip.
		outputStream.writeLong(timestamp);

		outputStream.writeInt(uniformPathToRanges.size());
		for (Entry<String, CompactLines> entry : uniformPathToRanges.entrySet()) {
			outputStream.writeUTF(entry.getKey());
			outputStream.writeObject(entry.getValue());
		}
	}

	/**
	 * Estimates the size of the covered lines in bytes.
	 * Note, this only includes the content of the lines and file names (~ for compactLines normal int size per entry * number of entries)
	 * and not any additional object overhead required by the JVM.
	 */
	public long getEstimatedSizeBytes() {
		// Counts one unit per path character plus 4 bytes per line entry; "a/B.java" with 10
		// entries gives 8 + 40 = 48.
		return uniformPathToRanges.entrySet().stream()
				.mapToLong(entry -> entry.getKey().length() + entry.getValue().size() * 4L).sum();
	}

}
