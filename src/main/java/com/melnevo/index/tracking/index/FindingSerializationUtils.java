package com.melnevo.index.tracking.index;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;

/** Writes and reads lists of {@link TrackedFinding}s in the externalized form of index values. */
public final class FindingSerializationUtils {

	private FindingSerializationUtils() {
		// utility class
	}

	/** Writes the number of findings followed by the findings. */
	public static void serializeFindingsList(List<TrackedFinding> findings, ObjectOutput out) throws IOException {
		out.writeInt(findings.size());
		for (TrackedFinding finding : findings) {
			out.writeObject(finding);
		}
	}

	/** Reads a list written by {@link #serializeFindingsList(List, ObjectOutput)}. */
	public static List<TrackedFinding> deserializeFindingsList(ObjectInput in)
			throws IOException, ClassNotFoundException {
		int size = in.readInt();
		List<TrackedFinding> findings = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			findings.add((TrackedFinding) in.readObject());
		}
		return findings;
	}
}
