package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.region.LineBasedRegion;

/** The methods of a test gap request with their change and test information, before they are assessed. */
public class UnassessedTestGapData {

	/** Marks a method that was never tested. */
	public static final long NOT_TESTED = -1;

	/** The methods. */
	private final List<UnassessedMethodData> methods = new ArrayList<>();

	/** Adds a method. */
	public void addMethod(UnassessedMethodData method) {
		methods.add(method);
	}

	/** Returns the methods. */
	public List<UnassessedMethodData> getMethods() {
		return Collections.unmodifiableList(methods);
	}

	/**
	 * A method with the timestamps of its creation, last change and last test ({@link #NOT_TESTED} if never
	 * tested).
	 */
	public record UnassessedMethodData(MethodLocation location, String methodName, LineBasedRegion lineBasedRegion,
			long creationTimestamp, long lastChangeTimestamp, long lastTestTimestamp, boolean trivial,
			boolean testCode, @Nullable MelnevoIssueId lastChangedInIssueId) {

		/** Returns the location of the method. */
		public MethodLocation getLocation() {
			return location;
		}

		/** Returns a copy with the given last change timestamp. */
		public UnassessedMethodData withLastChangeTimestamp(long timestamp) {
			return new UnassessedMethodData(location, methodName, lineBasedRegion, creationTimestamp, timestamp,
					lastTestTimestamp, trivial, testCode, lastChangedInIssueId);
		}

		/** Returns a copy with the given last test timestamp. */
		public UnassessedMethodData withLastTestTimestamp(long timestamp) {
			return new UnassessedMethodData(location, methodName, lineBasedRegion, creationTimestamp,
					lastChangeTimestamp, timestamp, trivial, testCode, lastChangedInIssueId);
		}

		/** Returns a copy naming the issue in which the method was last changed. */
		public UnassessedMethodData withLastChangedInIssueId(@Nullable MelnevoIssueId issueId) {
			return new UnassessedMethodData(location, methodName, lineBasedRegion, creationTimestamp,
					lastChangeTimestamp, lastTestTimestamp, trivial, testCode, issueId);
		}
	}
}
